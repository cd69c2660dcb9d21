/*
 * Robolectric tests of AdminActivity's cashier desk and of its PDF and Excel exports against the
 * harness server. The first test walks one collection session end to end: choosing a session,
 * searching an account, posting a partial payment, viewing and voiding a receipt, finalising the
 * session and opening a new one. The second checks that DownloadManager requests carry the vault's
 * bearer token and that the bytes they fetch are real PDF and XLSX content. download and fetch
 * read the queued requests back through the DownloadManager shadow, because no download runs under
 * Robolectric.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DeskTest extends AppHarness {
    /**
     * Returns the shadow of the queued request with that id. The tests expect ids 0, 1 and 2 in
     * the order the exports are clicked.
     */
    private static ShadowDownloadManager.ShadowRequest download(AdminActivity admin, long id) {
        return (ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(
                shadowOf(admin.getSystemService(DownloadManager.class)).getRequest(id));
    }

    /** What the download manager would fetch: the request's URL with its headers. */
    private static byte[] fetch(ShadowDownloadManager.ShadowRequest request) throws Exception {
        java.net.URLConnection connection = new java.net.URL(request.getUri().toString()).openConnection();
        // Copies every request header onto the connection, so the server receives the same
        // Authorization header the download would send.
        for (android.util.Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        return connection.getInputStream().readAllBytes();
    }

    @Test public void deskSessionAccountMovementsAndFinalize() throws Exception {
        AdminActivity admin = admin();
        click(root(admin), "Cobrar tarjeta");
        assertTrue(text(root(admin), "Seleccioná una sesión de cobranza para comenzar."));
        click(root(admin), "Elegir sesión"); choose("S-0001");
        await(() -> text(root(admin), "ACTIVA") && text(root(admin), "Carlos Duarte") && text(root(admin), "R-0001"));
        click(root(admin), "⌕ Buscar tarjeta o cédula");
        // An empty search is refused with a toast, and no search request is sent.
        assertEquals("✕ Ingresá un número de tarjeta o una cédula.", toast());
        field(root(admin), "Cédula del cliente").setText("1234567"); click(root(admin), "⌕ Buscar tarjeta o cédula");
        await(() -> text(root(admin), "María López") && text(root(admin), "2400000"));
        // The query keeps an empty tarjeta parameter next to the cédula and carries the selected
        // session's id.
        assertTrue(requested("GET /movil/admin/mesa?sesion_id=1&tarjeta=&cedula=1234567"));
        assertEquals("✓ 1 cuentas encontradas.", toast());

        click(root(admin), "2400000"); await(() -> text(latestDialog(), "Registrar pago parcial o total"));
        click(latestDialog(), "Registrar pago parcial o total");
        View editor = latestDialog();
        // The payment editor offers no session choice, yet the posted body below must still carry
        // sesion_id 1 taken from the desk.
        assertFalse(text(editor, "Sesión de cobranza"));
        input(editor, "Monto a cobrar").setText("100000"); click(editor, "Guardar"); confirm();
        // The new payment appears as receipt R-0003 on the desk.
        await(() -> text(root(admin), "R-0003"));
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("POST /movil/admin/acciones/cobrar/0") && line.contains("\"sesion_id\":1")));

        click(root(admin), "R-0001"); await(() -> true);
        // In the receipt menu, item 0 shows the receipt, with the amount grouped by dots; item 1,
        // used next, voids it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); await(() -> true);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Monto: 300.000"));
        click(root(admin), "R-0001"); await(() -> true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); await(() -> true);
        input(latestDialog(), "Motivo de anulación").setText("Recibo duplicado"); click(latestDialog(), "Guardar"); confirm();
        // The void needs a reason and is confirmed once it reaches the first cobranzas row, whose
        // estado becomes anulado.
        await(() -> table("cobranzas").optJSONObject(0).optString("estado").equals("anulado"));

        await(() -> text(root(admin), "Finalizar sesión"));
        click(root(admin), "Finalizar sesión"); confirm();
        await(() -> text(root(admin), "FINALIZADA"));
        // Once the session is finalised, the account search is gone from the desk.
        assertFalse(text(root(admin), "Buscar cuenta"));

        click(root(admin), "＋ Crear sesión");
        editor = latestDialog(); click(editor, "Seleccionar…"); choose("Rosa Giménez");
        click(editor, "Guardar"); confirm();
        // The new session gets the next number, S-0003, and becomes the active one for the chosen
        // collector.
        await(() -> text(root(admin), "S-0003") && text(root(admin), "ACTIVA") && text(root(admin), "Rosa Giménez"));
        field(root(admin), "Número de tarjeta").setText("1003"); click(root(admin), "⌕ Buscar tarjeta o cédula");
        await(() -> "✓ La cuenta no tiene deuda pendiente.".equals(toast()));
    }

    @Test public void exportsCarryTheBearerToken() throws Exception {
        AdminActivity admin = admin();
        module(admin, "Sesiones de cobranza");
        click(root(admin), "S-0001"); await(() -> text(root(admin), "Información"));
        // Each click queues one download, and both URLs carry the same porcentaje=10.0 parameter.
        click(root(admin), "PDF"); click(root(admin), "Excel");
        ShadowDownloadManager.ShadowRequest pdf = download(admin, 0), excel = download(admin, 1);
        assertEquals(domain() + "/api/movil/admin/exportar/sesiones/1/pdf?porcentaje=10.0", pdf.getUri().toString());
        assertEquals(domain() + "/api/movil/admin/exportar/sesiones/1/excel?porcentaje=10.0", excel.getUri().toString());
        assertTrue(pdf.getRequestHeaders().contains(android.util.Pair.create("Authorization", "Bearer " + new Vault(admin).token())));
        assertEquals("Descarga iniciada. Abra la notificación al finalizar.", toast());
        // ISO-8859-1 maps each byte to exactly one character, so the receipt row can be searched
        // in the raw PDF bytes.
        assertTrue(new String(fetch(pdf), "ISO-8859-1").contains("R-0001 · 1 · 1001 · María López · 300000"));
        java.io.File file = java.io.File.createTempFile("sesion", ".xlsx"); java.nio.file.Files.write(file.toPath(), fetch(excel));
        // An XLSX file is a zip archive. The shared-strings part must hold both a column header
        // and the receipt number.
        try (java.util.zip.ZipFile workbook = new java.util.zip.ZipFile(file)) {
            String strings = new String(workbook.getInputStream(workbook.getEntry("xl/sharedStrings.xml")).readAllBytes(), "UTF-8");
            assertTrue(strings.contains("numero_sesion") && strings.contains("R-0001"));
        }

        module(admin, "Notas de crédito");
        click(root(admin), "NC-0001"); await(() -> text(root(admin), "Información"));
        // Credit notes offer only PDF. Its request gets id 2, after the two session exports.
        assertFalse(text(root(admin), "Excel"));
        click(root(admin), "PDF");
        assertEquals(domain() + "/api/movil/admin/exportar/notas/1/pdf?porcentaje=10.0", download(admin, 2).getUri().toString());
    }
}
