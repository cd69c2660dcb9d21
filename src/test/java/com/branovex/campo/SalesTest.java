/*
 * Drives the admin screens through complete sales workflows and checks the records the server ends
 * up holding. Each test logs in as admin, opens a module, picks a record by its visible text and
 * works through dialogs, confirming each save. Network answers arrive asynchronously, so every
 * step that depends on one waits with await before reading screens or tables. The assertions
 * compare both the confirmation texts the user sees and the numbers stored in the server's ventas,
 * cobranzas and notas tables.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SalesTest extends AppHarness {
    /**
     * Reads a sale row from the server's ventas table by position; 0 is card 1001 and 1 is card
     * 1002 in these tests.
     */
    private JSONObject sale(int index) { return table("ventas").optJSONObject(index); }

    /**
     * Opens a module, taps the row showing the given text and waits until the detail view with
     * "Información" is on screen.
     */
    private void record(AdminActivity admin, String module, String row) {
        module(admin, module); click(root(admin), row); await(() -> text(root(admin), "Información"));
    }
    /**
     * Fills one field of the newest dialog, saves and confirms; it leaves other fields as they
     * are, so callers set them first when needed.
     */
    private static void save(String label, String value) {
        View editor = latestDialog(); input(editor, label).setText(value); click(editor, "Guardar"); confirm();
    }

    @Test public void newSaleWithProductsAndTotals() throws Exception {
        AdminActivity admin = admin();
        module(admin, "Ventas");
        click(root(admin), "＋ Nueva venta");
        View editor = latestDialog();
        click(editor, "Seleccionar…"); choose("María López");
        input(editor, "Número de tarjeta").setText("2001");
        // Four instalments, 10 % interest and a 20,000 down payment drive the totals checked after
        // creation.
        input(editor, "Cantidad de cuotas").setText("4"); input(editor, "Interés (%)").setText("10"); input(editor, "Entrega inicial").setText("20000");
        click(editor, "Guardar"); confirm();
        await(() -> text(root(admin), "Agregá los productos de la venta"));
        click(root(admin), "＋ Agregar producto"); choose("Ropero 6 puertas");
        View item = latestDialog(); input(item, "Cantidad").setText("2"); input(item, "Precio").setText("50000"); click(item, "Guardar"); confirm();
        // The product line shows quantity and unit price as entered.
        await(() -> text(root(admin), "Ropero 6 puertas · 2 × 50000"));
        click(root(admin), "＋ Agregar producto"); choose("Heladera 300 L");
        // Quantity is left blank here, so it counts as one.
        item = latestDialog(); input(item, "Precio").setText("100000"); click(item, "Guardar"); confirm();
        click(root(admin), "Crear venta"); await(() -> true);
        // Products add up to 2 × 50,000 + 100,000 = 200,000; 10 % interest gives 220,000, the
        // amount the confirmation asks about.
        assertEquals("¿Registrar la venta por 220.000?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        // The new sale appears as the fifth record, so it sits at index 4 in the table.
        await(() -> text(root(admin), "5 registros"));
        JSONObject created = sale(4);
        assertEquals(200000, created.getDouble("subtotal"), 0);
        // 220,000 less the 20,000 down payment leaves 200,000 pending, split into 4 instalments of
        // 50,000.
        assertEquals(50000, created.getDouble("monto_cuota"), 0.001);
        assertEquals(200000, created.getDouble("total_pendiente"), 0.001);
        assertEquals(2, created.getJSONArray("productos").length());
        assertEquals("María López", created.getString("cliente_nombre"));

        click(root(admin), "＋ Nueva venta"); // interest and down payment left blank
        View blank = latestDialog(); click(blank, "Seleccionar…"); choose("María López"); click(blank, "Guardar"); confirm();
        await(() -> text(root(admin), "Agregá los productos de la venta"));
        click(root(admin), "＋ Agregar producto"); choose("Heladera 300 L"); click(latestDialog(), "Guardar"); confirm();
        click(root(admin), "Crear venta"); await(() -> true);
        // With interest and down payment blank, the total is just the form's offered price for one
        // Heladera, with nothing added.
        assertEquals("¿Registrar la venta por 3.600.000?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void editFinancingVoidAndAdjustBalance() throws Exception {
        AdminActivity admin = admin();
        record(admin, "Ventas", "1002");
        click(root(admin), "Editar cuenta");
        View editor = latestDialog();
        // The edit form opens prefilled with the sale's stored subtotal.
        assertEquals("1500000", input(editor, "Subtotal").getText().toString());
        input(editor, "Código del administrador autorizado").setText("x"); save("Cantidad de cuotas", "4");
        // A wrong authorization code is refused with a toast and the dialog stays open for another
        // try.
        await(() -> "✕ El código de autorización no es válido.".equals(toast()));
        input(editor, "Código del administrador autorizado").setText("admin123"); click(editor, "Guardar"); confirm();
        await(() -> requested("POST /movil/admin/acciones/editar-venta/2"));
        // The 1,500,000 subtotal over 4 instalments gives 375,000 each.
        await(() -> sale(1).optDouble("monto_cuota") == 375000);

        // After the action the screen returns to the paged list, so the sale is reopened before
        // the next action.
        await(() -> text(root(admin), "registros · página")); click(root(admin), "1002"); await(() -> text(root(admin), "Información"));
        click(root(admin), "Ajustar saldo");
        // Adjusting the balance also needs the authorization code, set before save fills the new
        // balance.
        input(latestDialog(), "Código del administrador autorizado").setText("admin123"); save("Nuevo saldo", "900000");
        await(() -> sale(1).optDouble("total_pendiente") == 900000);

        await(() -> text(root(admin), "registros · página")); click(root(admin), "1002"); await(() -> text(root(admin), "Información"));
        click(root(admin), "Anular venta");
        save("Motivo de anulación", "Devolución del producto");
        // Voiding with a reason marks the sale "anulada".
        await(() -> sale(1).optString("estado").equals("anulada"));
    }

    @Test public void paymentNotCollectedAndVoidedCollection() throws Exception {
        AdminActivity admin = admin();
        record(admin, "Ventas", "1001");
        click(root(admin), "Cobrar");
        View editor = latestDialog();
        // The amount is prefilled with the sale's full pending balance.
        assertEquals("2400000", input(editor, "Monto a cobrar").getText().toString());
        input(editor, "Monto a cobrar").setText("0"); click(editor, "Seleccionar…"); choose("S-0001");
        click(editor, "Guardar"); confirm();
        // Zero is refused with a toast while the dialog stays open, so the amount is corrected and
        // saved again.
        await(() -> "✕ El monto debe ser mayor a cero.".equals(toast()));
        input(editor, "Monto a cobrar").setText("300000"); click(editor, "Guardar"); confirm();
        // 2,400,000 less the 300,000 collected leaves 2,100,000.
        await(() -> sale(0).optDouble("total_pendiente") == 2100000);
        // The request body must carry "sesion_id":1 and "cobrador_id":2 from the chosen session.
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("POST /movil/admin/acciones/cobrar/0") && line.contains("\"sesion_id\":1") && line.contains("\"cobrador_id\":2")));

        await(() -> text(root(admin), "registros · página")); click(root(admin), "1001"); await(() -> text(root(admin), "Información"));
        click(root(admin), "No cobrado");
        editor = latestDialog(); click(editor, "Seleccionar…"); choose("S-0001");
        input(editor, "Observaciones").setText("Cliente ausente"); click(editor, "Guardar"); confirm();
        await(() -> requested("POST /movil/admin/acciones/no-cobrado/0"));
        // A not-collected visit still adds a row, bringing the collections table to four.
        await(() -> table("cobranzas").length() == 4);

        record(admin, "Cobranzas", "R-0001");
        click(root(admin), "Anular cobro");
        save("Motivo", "Duplicado");
        // Voiding the collection restores the 300,000, returning the balance to 2,400,000.
        await(() -> sale(0).optDouble("total_pendiente") == 2400000);
    }

    @Test public void creditNoteCreatedEditedAppliedAndVoided() throws Exception {
        AdminActivity admin = admin();
        record(admin, "Ventas", "1001");
        click(root(admin), "Nota de crédito");
        save("Descuento", "100000");
        // The new note becomes the second row, NC-0002.
        await(() -> table("notas").length() == 2);

        record(admin, "Notas de crédito", "NC-0002");
        click(root(admin), "Editar");
        save("Descuento", "150000");
        // The detail refreshes with the edited discount of 150,000.
        await(() -> text(root(admin), "Información") && text(root(admin), "150000"));
        // The three steps run inside one block on the server object's monitor, so the screen has
        // already gone back to the list when the apply answer comes in.
        synchronized (server) { click(root(admin), "Aplicar"); confirm(); click(root(admin), "← Volver"); } // the answer finds another page
        // Applying the 150,000 note lowers 2,400,000 to 2,250,000 even though its detail screen
        // was left.
        await(() -> sale(0).optDouble("total_pendiente") == 2250000);
        await(() -> text(root(admin), "registros · página")); click(root(admin), "NC-0002"); await(() -> text(root(admin), "aplicada"));
        click(root(admin), "Anular nota");
        save("Motivo de anulación", "Error de carga");
        // Voiding an applied note gives the discount back, restoring 2,400,000.
        await(() -> sale(0).optDouble("total_pendiente") == 2400000);
    }
}
