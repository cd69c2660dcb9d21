/*
 * Robolectric tests of the collector side of MainActivity. Each test logs in as the collector and
 * opens the one assigned route through openRoute. From there a test works a customer's sheet, the
 * TrackingService started from the route screen, or the nearby-customers visit dialog. The helpers
 * fix and track feed a GPS provider through the LocationManager shadow, so the service and the map
 * bridge see the same coordinates. Assertions read back what the harness server logged or stored
 * in its tables, and rely on its seeded route 1 and card 1001.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CollectorTest extends AppHarness {
    /**
     * Logs in with the collector credentials and waits for the route list before clicking. The
     * count assertion pins the seed to exactly one assigned route. The final wait on a customer
     * name confirms that the route's customer list has replaced the route list.
     */
    private MainActivity openRoute() {
        MainActivity main = (MainActivity) login("cobrador", "cobro123");
        await(() -> text(root(main), "Centro mañana"));
        assertTrue(text(root(main), "1 rutas asignadas"));
        click(root(main), "Centro mañana");
        await(() -> text(root(main), "María López"));
        return main;
    }

    @Test public void routeListsItsCustomersAndOpensTheirSheet() throws Exception {
        MainActivity main = openRoute();
        // The message argument dumps every visible text, so a failed match shows what the screen
        // held. The expected line joins card status and amounts with a newline inside one text.
        assertTrue(texts(root(main)).toString(), text(root(main), "Tarjeta 1001 · pendiente\nSaldo ₲ 2.400.000 · Cuota ₲ 300.000"));
        click(root(main), "María López");
        // Clicking a customer opens a dialog that hosts a WebView. loaded returns the script the
        // app injected into it, which must call showCustomer with the card number and visitas
        // false; the admin route panel's sheet in RoutesTest carries true instead.
        WebView sheet = web(latestDialog());
        String script = loaded(sheet);
        assertTrue(script, script.startsWith("showCustomer(") && script.contains("\"_tarjeta\":\"1001\"") && script.contains("\"visitas\":false"));
        // Calls the sheet's JavaScript bridge as the page would. The always-true await only lets
        // the resulting work run before the started activity intent is read.
        bridge(sheet, "Customer", "action", "llamar"); await(() -> true);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:595971222333", dial.getDataString());
        bridge(sheet, "Customer", "action", "mapa"); await(() -> true);
        WebView map = web(latestDialog());
        // The map dialog must call showClientMap with an empty first argument followed by a JSON
        // object.
        assertTrue(loaded(map).startsWith("showClientMap(\"\",{"));
        Application app = RuntimeEnvironment.getApplication();
        // Permission, an enabled GPS provider and a last known fix are all set before locate;
        // without them there is no position to hand to the page.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-25.281, -57.635, 8));
        bridge(map, "ClientMap", "locate"); await(() -> true);
        // The float accuracy 8 from the fix is printed as 8.0 in the evaluated script, so the
        // coordinates reached the page unchanged.
        assertEquals("setPosition(-25.281,-57.635,8.0)", shadowOf(map).getLastEvaluatedJavascript());

        // A route_id hand-off (AdminActivity "navegar", NotificationsActivity "Ver ruta") opens the route directly.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("route_id", 1L));
        await(() -> text(root(main), "Jorge Ortiz"));
    }

    /**
     * Builds a GPS Location stamped with both the wall-clock time and the elapsed-realtime clock,
     * so the fix carries a current timestamp on either clock.
     */
    private Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat); location.setLongitude(lng); location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Starts the route from its screen and runs the TrackingService it asked for, with one GPS fix. */
    private ServiceController<TrackingService> track(MainActivity main) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(root(main), "Iniciar ruta");
        // The click only asks for the service. The test reads the started intent, checks that it
        // targets TrackingService for route 1, and then builds the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(1L, started.getLongExtra("route", 0));
        // create runs before startCommand so the service is set up before it receives the intent,
        // here with no flags and start id 1.
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
        // The fix is simulated only after the service has started, so the listener it registered
        // receives it.
        shadowOf(locations).simulateLocation(fix(-25.281, -57.635, 8));
        return service;
    }

    @Test public void trackingUploadsServerStampedFixesAndSpeaksTheStatus() throws Exception {
        MainActivity main = openRoute();
        // The engine is initialised by hand: the Spanish (PY) locale is registered as available
        // and onInit is fired with SUCCESS from the test.
        ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("es", "PY"));
        android.speech.tts.TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        ((android.widget.CheckBox) view(root(main), "Indicaciones por voz")).setChecked(true);
        ServiceController<TrackingService> service = track(main);
        assertEquals("Ruta iniciada. Próximo cliente: María López, Mcal. López 1200", shadowOf(voice).getLastSpokenText());
        await(() -> text(root(main), "Monitoreo sincronizado · GPS ±8 m"));
        // Takes the first location POST for route 1. Its body must hold the latitude and an
        // ocurrido_en key, and the server table must then hold exactly one event row.
        String upload = server.log.stream().filter(line -> line.startsWith("POST /api/rutas/1/ubicacion")).findFirst().orElse("");
        assertTrue(upload, upload.contains("\"latitud\":-25.281") && upload.contains("\"ocurrido_en\""));
        assertEquals(1, server.data.getJSONObject("tablas").getJSONArray("eventos").length());
        assertTrue(shadowOf(voice).getLastSpokenText().startsWith("Monitoreo sincronizado"));
        // After a good sync, the vault's syncError is the empty string.
        assertEquals("", new Vault(main).get("syncError"));

        // Stopping must ask to stop the same service class. destroy then ends the controller the
        // test built in track.
        click(root(main), "Detener ruta");
        assertEquals(TrackingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test public void nearbyCashCollectionIsPostedAndAVisitWithoutReasonRefused() throws Exception {
        MainActivity main = openRoute();
        track(main);
        await(() -> text(root(main), "Monitoreo sincronizado"));
        click(root(main), "Clientes cercanos");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The first nearby entry shows the customer with the distance computed from the simulated
        // fix.
        assertEquals("María López · 111 m", list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0); await(() -> true);
        AlertDialog visit = ShadowAlertDialog.getLatestAlertDialog();
        View form = visit.getWindow().getDecorView();
        field(form, "Importe recibido (solo números)").setText("150000");
        // Saving the visit opens a second confirmation dialog, and only its positive button sends
        // the POST.
        visit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.log.stream().anyMatch(line -> line.startsWith("POST /api/rutas/1/visita-adicional")));
        await(() -> !visit.isShowing());
        // The card's balance drops by the cash entered: 2,400,000 minus 150,000 gives 2,250,000.
        assertEquals(2250000.0, server.data.getJSONObject("tablas").getJSONArray("ventas").getJSONObject(0).getDouble("total_pendiente"), 0);

        click(root(main), "Clientes cercanos");
        // Waits for a new list dialog, not the earlier visit dialog, before clicking the second
        // customer.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != visit && ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); await(() -> true);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // The outcome spinner is found as the fourth child (index 3) of the amount field's parent,
        // so this depends on the form's layout order.
        android.widget.Spinner action = (android.widget.Spinner) ((android.view.ViewGroup) field(second.getWindow().getDecorView(), "Importe recibido (solo números)").getParent()).getChildAt(3);
        // Picks the second outcome and submits with no reason. The dialog stays open and shows the
        // reason prompt instead of posting.
        action.setSelection(1);
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(second.getWindow().getDecorView(), "Indique el motivo de no cobro."));
    }
}
