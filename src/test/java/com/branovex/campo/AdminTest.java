/*
 * Drives the administrator screens end to end against the local server: logging in, the dashboard
 * and drawer, module lists with their filters and pages, the client sheet and record, and
 * creating, editing and deleting records. Each test logs in through AppHarness and then acts only
 * through visible texts, hints, dialogs and the sheet's bridge. It checks both the screen and the
 * server's request log or tables. The data is fresh for each test, so counts such as 3 clients or
 * 4 sales hold only for the data a test starts with.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminTest extends AppHarness {
    /**
     * Searches depth first for the first view of the given class, the root included, and answers
     * null when there is none.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) root).getChildAt(i), type); if (found != null) return found;
        }
        return null;
    }

    /** Opens a client's sheet from the list and its record from there. */
    private static void sheet(AdminActivity admin, String name) throws Exception {
        // The row click opens a dialog holding a WebView. The test waits for it, then calls the
        // page's Customer bridge the way its detail action would.
        click(root(admin), name); await(() -> web(latestDialog()) != null);
        bridge(web(latestDialog()), "Customer", "action", "detalle");
    }

    @Test public void dashboardDrawerEdgeSwipeAndBack() {
        AdminActivity admin = admin();
        // The dashboard loads in the background, so the test waits for the per-collector block,
        // here with 2 collectors.
        await(() -> text(root(admin), "Cobrado por cobrador · 2"));
        assertTrue(text(root(admin), "300.000"));
        assertTrue(text(root(admin), "Carlos Duarte"));
        java.util.ArrayList<View> chart = new java.util.ArrayList<>();
        // The chart is looked up by content description, and exactly one view may carry it.
        root(admin).findViewsWithText(chart, "Evolución mensual de cobros", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, chart.size());

        // ☰ opens the drawer, whose texts give the company, the user, the upper-cased group
        // headings and the marked current item.
        click(root(admin), "☰");
        View drawer = latestDialog();
        assertTrue(texts(drawer).containsAll(java.util.Arrays.asList("Comercial Ñandutí", "Ana Benítez", "PRINCIPAL", "● Dashboard", "OPERACIÓN", "Ventas", "Cerrar sesión")));
        assertFalse(text(drawer, "Configuración"));
        // The view just before Cerrar sesión in the same list must be Usuarios.
        android.view.ViewGroup items = (android.view.ViewGroup) view(drawer, "Cerrar sesión").getParent();
        assertEquals("Usuarios", ((android.widget.TextView) items.getChildAt(items.indexOfChild(view(drawer, "Cerrar sesión")) - 1)).getText().toString());
        choose("Clientes");
        await(() -> text(root(admin), "3 registros · página 1 de 1"));

        float density = admin.getResources().getDisplayMetrics().density; long now = SystemClock.uptimeMillis();
        // A swipe that starts 10 dp from the left edge and moves to 100 dp must be consumed and
        // open the drawer with Clientes marked. Coordinates are scaled by density.
        admin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10 * density, 300, 0));
        assertTrue(admin.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 * density, 310, 0)));
        assertTrue(text(latestDialog(), "● Clientes"));
        ShadowDialog.getLatestDialog().dismiss();

        // The first back returns from a module to the dashboard greeting. A second back on the
        // dashboard shows a notice dialog and leaves the activity open.
        admin.onBackPressed();
        await(() -> text(root(admin), "Hola, Ana Benítez"));
        admin.onBackPressed();
        assertEquals("Use el menú para cambiar de módulo o cerrar sesión.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(admin.isFinishing());
    }

    @Test public void moduleListFiltersPagesRecordsAndClientSheet() throws Exception {
        JSONArray clients = server.data.getJSONObject("tablas").getJSONArray("clientes");
        // Eleven extra clients raise the table from 3 to 14, enough for a second page.
        for (int i = 0; i < 11; i++) clients.put(new JSONObject().put("id", 10 + i).put("nombres", "Extra " + i).put("apellidos", "Prueba").put("telefono", "").put("ciudad", "Capiatá"));
        AdminActivity admin = admin();
        module(admin, "Ventas");
        assertTrue(text(root(admin), "4 registros · página 1 de 1"));
        // The search shows one match and a success notice, and the logged request carries the
        // search with an empty estado and page 1.
        field(root(admin), "Buscar…").setText("Jorge"); click(root(admin), "Buscar");
        await(() -> text(root(admin), "1 registros"));
        assertEquals("✓ Búsqueda completada: 1 coincidencias.", toast());
        assertTrue(requested("GET /movil/admin/modulos/ventas?search=Jorge&estado=&page=1"));
        field(root(admin), "Buscar…").setText(""); click(root(admin), "Buscar"); await(() -> text(root(admin), "4 registros"));
        // Picking a collector adds cobrador_id. The status picker's third item, completada,
        // narrows the list further.
        click(root(admin), "Cobrador"); choose("Rosa Giménez");
        await(() -> text(root(admin), "Cobrador #3") && text(root(admin), "2 registros"));
        click(root(admin), "Estado: Todos"); await(() -> true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await(() -> text(root(admin), "Estado: completada") && text(root(admin), "1 registros"));
        // A month with no sales empties the list. The logged request shows every filter together,
        // with mes and cobrador_id after page.
        field(root(admin), "Mes · AAAA-MM").setText("2000-01"); click(root(admin), "Filtrar");
        await(() -> text(root(admin), "0 registros"));
        assertTrue(requested("GET /movil/admin/modulos/ventas?search=&estado=completada&page=1&mes=2000-01&cobrador_id=3"));
        module(admin, "Clientes"); assertTrue(text(root(admin), "12 registros"));
        module(admin, "Ventas");
        // After leaving Ventas and coming back, ↺ reloads it with estado completada still set and
        // 1 record listed.
        click(root(admin), "↺"); await(() -> text(root(admin), "Estado: completada") && text(root(admin), "1 registros"));

        module(admin, "Clientes");
        assertTrue(text(root(admin), "14 registros · página 1 de 2"));
        // Siguiente and Anterior move between the two pages of 14 clients.
        click(root(admin), "Siguiente"); await(() -> text(root(admin), "página 2 de 2") && text(root(admin), "Extra 10"));
        click(root(admin), "Anterior"); await(() -> text(root(admin), "página 1 de 2"));

        click(root(admin), "María");
        await(() -> web(latestDialog()) != null);
        WebView sheet = web(latestDialog());
        String script = loaded(sheet);
        // The sheet's script must carry opciones true and the client's photo path under the
        // domain, with slashes escaped the way org.json writes them.
        assertTrue(script, script.contains("\"opciones\":true") && script.contains(domain().replace("/", "\\/") + "\\/img\\/clients\\/casa-1.png"));
        bridge(sheet, "Customer", "action", "detalle");
        await(() -> text(root(admin), "Información") && text(root(admin), "0971 222333"));
        await(() -> ((android.widget.ImageView) find(root(admin), android.widget.ImageView.class)).getDrawable() != null);
        // WhatsApp opens a wa.me address built from prefix 595 and the phone's digits without the
        // leading 0: "0971 222333" becomes 595971222333. Llamar dials the phone exactly as stored.
        click(root(admin), "WhatsApp");
        Intent whatsapp = shadowOf(admin).getNextStartedActivity();
        assertEquals("https://wa.me/595971222333", whatsapp.getDataString());
        click(root(admin), "Llamar");
        assertEquals("tel:0971 222333", shadowOf(admin).getNextStartedActivity().getDataString());
    }

    @Test public void clientsUsersAndCategoriesAreCreatedEditedAndDeleted() throws Exception {
        AdminActivity admin = admin();
        module(admin, "Clientes");
        // A new client is saved only after the confirmation. The count goes from 3 to 4, and the
        // POST goes to the REST clients path.
        click(root(admin), "＋ Nuevo");
        View editor = latestDialog();
        input(editor, "Nombres").setText("Pedro"); input(editor, "Apellidos").setText("Rojas"); input(editor, "Teléfono").setText("0985 111222");
        click(editor, "Guardar"); confirm();
        await(() -> text(root(admin), "4 registros"));
        assertTrue(requested("POST /api/clientes {"));
        assertEquals("✓ Registro creado.", toast());

        sheet(admin, "Pedro");
        await(() -> text(root(admin), "Información"));
        click(root(admin), "Editar");
        editor = latestDialog();
        assertEquals("0985 111222", input(editor, "Teléfono").getText().toString());
        input(editor, "Teléfono").setText(""); input(editor, "Ciudad").setText("Lambaré");
        click(editor, "Guardar"); confirm();
        await(() -> requested("PUT /api/clientes/4"));
        // Index 3 is the fourth row, the client just created, which the PUT to id 4 updated.
        JSONObject saved = table("clientes").getJSONObject(3);
        assertEquals("Lambaré", saved.getString("ciudad"));
        assertEquals("0985 111222", saved.getString("telefono")); // a cleared field is not sent
        await(() -> text(root(admin), "4 registros"));

        sheet(admin, "María");
        await(() -> text(root(admin), "Información"));
        // Deleting a client with linked operations fails, and the server's message appears in an
        // error notice.
        click(root(admin), "Eliminar"); confirm();
        await(() -> toast().startsWith("✕"));
        assertEquals("✕ El cliente tiene operaciones vinculadas y no se puede eliminar.", toast());

        module(admin, "Usuarios");
        click(root(admin), "＋ Nuevo"); editor = latestDialog();
        input(editor, "Nombre").setText("Luis Paredes"); input(editor, "Correo").setText("luis@campo.test");
        input(editor, "Contraseña").setText("luis123"); input(editor, "Confirmar contraseña").setText("luis124");
        // A mismatched confirmation is rejected with an error notice while the editor stays open,
        // so the test corrects it in place and saves again. A new user posts to the save action
        // with id 0.
        click(editor, "Guardar"); confirm();
        await(() -> "✕ La confirmación no coincide con la contraseña.".equals(toast()));
        input(editor, "Confirmar contraseña").setText("luis123"); click(editor, "Guardar"); confirm();
        await(() -> text(root(admin), "4 registros"));
        assertTrue(requested("POST /movil/admin/acciones/guardar-usuarios/0 {"));

        module(admin, "Categorías");
        click(root(admin), "＋ Nuevo"); editor = latestDialog();
        // A new category raises the count to 3, and deleting it from its record posts the delete
        // action for id 3.
        input(editor, "Nombre").setText("Celulares");
        click(editor, "Guardar"); confirm();
        await(() -> text(root(admin), "3 registros"));
        click(root(admin), "Celulares"); await(() -> text(root(admin), "Información"));
        click(root(admin), "Eliminar"); confirm();
        await(() -> text(root(admin), "2 registros"));
        assertTrue(requested("POST /movil/admin/acciones/eliminar-categoria/3"));
        // Relocking the process and logging in as the new user lands on the collector route list,
        // which shows that the account works and is not an administrator.
        AppSession.unlocked = false; android.app.Activity luis = login("luis@campo.test", "luis123");
        await(() -> text(root(luis), "0 rutas asignadas"));
    }
}
