/*
 * Robolectric tests of AdminActivity's route screens. They cover creating a route restricted to
 * its collector's cards, the route panel WebView with its customer sheet, point visit, live
 * monitor and navigation, and the all-routes monitor map that polls for new events. Each WebView
 * is driven through bridge calls named as the page would call them, and the results are read from
 * the injected script, the last evaluated JavaScript, the server log or the server tables.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.time.YearMonth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest extends AppHarness {
    @Test public void routeIsCreatedOnlyWithTheCollectorsCards() throws Exception {
        AdminActivity admin = admin();
        module(admin, "Rutas");
        click(root(admin), "＋ Crear ruta");
        View editor = latestDialog();
        input(editor, "Nombre de la ruta").setText("Tarde");
        click(editor, "Seleccionar…"); choose("Carlos Duarte");
        click(editor, "Guardar"); confirm();
        // Saving the header moves the editor on to picking cards that belong to the chosen
        // collector.
        await(() -> text(root(admin), "Seleccioná las tarjetas del cobrador asignado"));
        click(root(admin), "＋ Agregar tarjeta"); choose("Tarjeta 1004");
        // A card of another collector is refused. A card picked twice is refused with its own
        // toast.
        await(() -> "✕ Esta tarjeta no pertenece al cobrador asignado a la ruta.".equals(toast()));
        click(root(admin), "＋ Agregar tarjeta"); choose("Tarjeta 1001");
        await(() -> text(root(admin), "Tarjeta 1001 · María López"));
        click(root(admin), "＋ Agregar tarjeta"); choose("Tarjeta 1001");
        assertEquals("✕ La tarjeta ya está seleccionada", toast());
        click(root(admin), "Crear ruta"); confirm();
        // Two seeded routes plus the new one make 3 records. The new row stores the collector's
        // user id 2 and the sale id 1 behind card 1001.
        await(() -> text(root(admin), "3 registros"));
        JSONObject route = table("rutas").getJSONObject(2);
        assertEquals(2, route.getLong("user_id"));
        assertEquals(1, route.getJSONArray("clientes").getJSONObject(0).getLong("venta_id"));
    }

    @Test public void routePanelActionsAndAPointsVisit() throws Exception {
        // An event for route 1 is added before the admin screen loads, so the monitor payload must
        // contain it.
        table("eventos").put(new JSONObject().put("id", 3).put("ruta_id", 1));
        AdminActivity admin = admin();
        module(admin, "Rutas");
        click(root(admin), "Centro mañana"); await(() -> web(root(admin)) != null);
        WebView panel = web(root(admin));
        String script = loaded(panel);
        // propia is false because this route is not the admin's own; the panel for the admin's own
        // route below ends with true.
        assertTrue(script, script.startsWith("showRoutePanel({\"ruta\":{") && script.endsWith("\"propia\":false})"));
        // Bridge arguments are the action name and the point id.
        bridge(panel, "RoutePanel", "action", "cliente", "1");
        await(() -> web(latestDialog()) != null && web(latestDialog()) != panel);
        WebView sheet = web(latestDialog());
        assertTrue(loaded(sheet).contains("\"visitas\":true"));
        bridge(sheet, "Customer", "action", "visitado"); confirm();
        await(() -> table("rutas").optJSONObject(0).optJSONArray("clientes").optJSONObject(0).optString("estado_visita").equals("visitado"));
        // Matches the exact logged body: route 1, point 1, state visitado.
        assertTrue(server.log.stream().anyMatch(line -> line.equals("POST /movil/admin/acciones/visita-ruta/0 {\"ruta_id\":1,\"punto_id\":1,\"estado\":\"visitado\"}")));

        bridge(panel, "RoutePanel", "action", "monitorear", "1"); await(() -> true);
        WebView map = web(latestDialog());
        loaded(map);
        await(() -> String.valueOf(shadowOf(map).getLastEvaluatedJavascript()).contains("\"nombre\":\"Centro mañana\""));
        assertTrue(shadowOf(map).getLastEvaluatedJavascript().contains("\"eventos\":[{\"id\":3,\"ruta_id\":1}]"));
        // Counts route fetches before advancing the looper five seconds; at least one more must
        // follow while the monitor map stays open.
        int polls = (int) server.log.stream().filter(line -> line.startsWith("GET /movil/admin/modulos/rutas/1")).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> server.log.stream().filter(line -> line.startsWith("GET /movil/admin/modulos/rutas/1")).count() > polls);

        // Closes the monitor dialog before going back to the route list.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        click(root(admin), "← Volver"); await(() -> text(root(admin), "2 registros"));
        click(root(admin), "Supervisión Luque"); await(() -> web(root(admin)) != null);
        WebView own = web(root(admin));
        assertTrue(loaded(own).endsWith("\"propia\":true})"));
        // navegar on the admin's own route starts MainActivity with route_id 2.
        bridge(own, "RoutePanel", "action", "navegar", "2"); await(() -> true);
        Intent route = shadowOf(admin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(2L, route.getLongExtra("route_id", 0));
    }

    @Test public void liveMonitorOfAllRoutesPollsAndOpensAPoint() throws Exception {
        table("eventos").put(new JSONObject().put("id", 7).put("ruta_id", 1).put("latitud", -25.281).put("longitud", -57.635).put("precision_metros", 8).put("ocurrido_en", "2026-01-01T10:00:00Z"));
        AdminActivity admin = admin();
        module(admin, "Monitoreo");
        click(root(admin), "Todos los recorridos"); await(() -> true);
        WebView map = web(latestDialog());
        loaded(map);
        await(() -> String.valueOf(shadowOf(map).getLastEvaluatedJavascript()).startsWith("showRoute(\"\",{\"rutas\":["));
        assertTrue(shadowOf(map).getLastEvaluatedJavascript().contains("\"eventos\":[{\"id\":7"));
        // The first monitor request asks from event 0. After event 7 has arrived, the next poll
        // asks with desde=7.
        assertTrue(requested("GET /movil/admin/monitoreo?mes=" + YearMonth.now() + "&desde=0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> requested("GET /movil/admin/monitoreo?mes=" + YearMonth.now() + "&desde=7"));
        // Simulates a click on a map point. The sheet that opens must be for card 1002.
        bridge(map, "AndroidMonitor", "point", "2", "2", "1");
        await(() -> web(latestDialog()) != map);
        assertTrue(loaded(web(latestDialog())).contains("\"_tarjeta\":\"1002\""));
        // Destroys the activity while the map dialog is still open, then advances the looper. A
        // poll still pending must not throw once the activity is gone.
        new android.app.Instrumentation().callActivityOnDestroy(admin); // with the map open
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
