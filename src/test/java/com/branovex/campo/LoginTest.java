/*
 * Tests the MainActivity login screen: an administrator who reaches AdminActivity, and attempts
 * refused for a wrong password, an inactive user, an empty field or a plain-HTTP domain, reading
 * the stored session back through Vault.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {
    @Test public void administratorReachesAdminActivityWithTheSessionStored() {
        Activity next = login("admin", "admin123");
        assertTrue(next instanceof AdminActivity);
        // The Vault holds the role, user id, display name and the domain used for login.
        Vault vault = new Vault(next);
        assertEquals("administrador", vault.get("mode"));
        assertEquals("1", vault.get("userId"));
        assertEquals("Ana Benítez", vault.get("user"));
        assertEquals(domain(), vault.get("domain"));
        await(() -> text(root(next), "Hola, Ana Benítez") && text(root(next), "Cobrado hoy"));
    }

    @Test public void wrongPasswordEmptyFieldAndPublicHttpAreRefused() throws Exception {
        Activity main = login("admin", "wrong");
        assertTrue(main instanceof MainActivity);
        assertTrue(texts(root(main)).toString(), text(root(main), "Usuario o contraseña incorrectos."));
        // A failed login leaves the vault token as the empty string.
        assertEquals("", new Vault(main).token());
        // Marks the third seeded user inactive directly in the server table before logging in as
        // that user.
        table("usuarios").optJSONObject(2).put("estado", "inactivo");
        field(root(main), "Usuario").setText("rosa"); field(root(main), "Contraseña").setText("rosa123"); click(root(main), "Ingresar");
        await(() -> text(root(main), "El usuario está inactivo."));

        field(root(main), "Contraseña").setText("");
        click(root(main), "Ingresar");
        // Checked without waiting, so this message must appear as soon as Ingresar is clicked.
        assertTrue(text(root(main), "Complete el dominio, el usuario y la contraseña."));

        field(root(main), "Dominio del servidor").setText("http://cobranzas.example.com");
        field(root(main), "Contraseña").setText("admin123");
        click(root(main), "Ingresar");
        assertTrue(text(root(main), "Use HTTPS."));
        // A plain-HTTP domain is refused, and AppSession.unlocked stays false.
        assertEquals(false, AppSession.unlocked);
    }
}
