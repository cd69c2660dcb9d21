/*
 * Covers what happens around an admin session: push token registration, incoming push messages,
 * logout and the forced-update gate. The push tests build PushService directly and hand it
 * messages, then follow the resulting notification into NotificationsActivity. Logout is checked
 * on both ends: the server loses the device and the session, while a second session opened for the
 * same user stays valid. The update test feeds a higher minimum version from the server and drives
 * both buttons of the blocking dialog.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppHarness {
    /**
     * A push payload with title, body, notice id 7 and a key; the id is what the read receipt
     * below posts.
     */
    private static Map<String, String> message() {
        Map<String, String> data = new HashMap<>();
        data.put("titulo", "Cobro R-0002"); data.put("cuerpo", "₲ 180.000 de la tarjeta 1003."); data.put("mensaje_id", "7"); data.put("clave", "aviso-7");
        return data;
    }

    @Test public void pushTokenIsRegisteredAndAMessageOpensItsNotice() throws Exception {
        AdminActivity admin = admin();
        // Logging in registers this install's push token once with the server.
        await(() -> table("dispositivos").length() == 1);
        Vault vault = new Vault(admin);
        // The stored row must hold the same token the vault keeps under fcmToken.
        assertEquals(vault.get("fcmToken"), table("dispositivos").getJSONObject(0).getString("token"));
        // adminPush is set to "1" once registration is done.
        assertEquals("1", vault.get("adminPush"));

        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message()));
        NotificationManager notifications = admin.getSystemService(NotificationManager.class);
        // One message produces exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Cobro R-0002", shadowOf(notification).getContentTitle());
        // The notification's tap intent must target NotificationsActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        NotificationsActivity notices = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        // Opening that intent shows the notice in a dialog titled with the message title.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Cobro R-0002".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Showing the notice marks id 7 as read on the server.
        await(() -> requested("POST /api/avisos/7/leido"));

        PushClient.logout(admin);
        service.onMessageReceived(new RemoteMessage(message()));
        // After logout the same message must not add a notification, so the count stays at one.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        notices.finish();
    }

    @Test public void logoutRemovesTheDeviceEndsTheSessionAndReturnsToLogin() throws Exception {
        AdminActivity admin = admin();
        // A second login for the same user gives another token, used below to show logout ends
        // only this session.
        Vault vault = new Vault(admin); String mine = vault.token(), other = Api.request(vault, "POST", "/../movil/login", new org.json.JSONObject().put("usuario", "admin").put("password", "admin123")).getString("token");
        await(() -> table("dispositivos").length() == 1);
        click(root(admin), "☰"); choose("Cerrar sesión"); confirm();
        await(() -> admin.isFinishing());
        // Logout unregisters the device, sending its push token in the DELETE body.
        assertTrue(requested("DELETE /api/avisos/dispositivos {\"token\":\"" + new Vault(admin).get("fcmToken") + "\"}"));
        assertTrue(requested("POST /movil/logout"));
        assertEquals(0, table("dispositivos").length());
        // The in-memory unlock flag and the stored token are both cleared.
        assertFalse(AppSession.unlocked);
        assertEquals("", new Vault(admin).token());
        // The second session still answers normally.
        vault.put("token", other); Api.request(vault, "GET", "/../movil/admin/catalogo", null); // the other session lives on
        vault.put("token", mine);
        // The logged-out token is now refused with the session-expired message.
        try { Api.request(vault, "GET", "/../movil/admin/catalogo", null); org.junit.Assert.fail(); } catch (java.io.IOException e) { assertEquals("La sesión venció. Ingrese nuevamente.", e.getMessage()); }
        Intent next = shadowOf(admin).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Logout hands over to MainActivity, which shows the login screen.
        assertTrue(text(root(main), "Ingresar"));
    }

    @Test public void newerVersionBlocksWithDownloadOrClose() throws Exception {
        // The server now reports a minimum of 25 with version name 1.9.0, above what this build
        // accepts.
        server.data.getJSONObject("informacion").put("version", 23).put("minima", 25).put("version_nombre", "1.9.0");
        AdminActivity admin = (AdminActivity) login("admin", "admin123");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Actualización disponible", shadowOf(gate).getTitle().toString());
        assertTrue(shadowOf(gate).getMessage().toString().startsWith("Para continuar, descargá Sistema de Cobranzas 1.9.0."));
        // The gate dialog cannot be dismissed by back or an outside tap, and the static blocked
        // flag is set.
        assertFalse(shadowOf(gate).isCancelable());
        assertTrue(UpdateGate.blocked);
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); await(() -> true);
        // The download link appends the required minimum as the v parameter.
        assertEquals(domain() + "/actualizaciones-apk/sistema-cobranzas.apk?v=25", shadowOf(admin).getNextStartedActivity().getDataString());

        // Resuming the activity must raise the gate again as a new dialog.
        new android.app.Instrumentation().callActivityOnResume(admin);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != gate && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Choosing close locks the session and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); await(() -> true);
        assertFalse(AppSession.unlocked);
        assertTrue(admin.isFinishing());
    }
}
