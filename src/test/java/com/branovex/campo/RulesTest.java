/*
 * Checks the app's smaller rules directly against their classes, without driving whole screens:
 * how Api resolves paths and handles expired sessions, how ServerClock stamps fixes, how
 * DomainPolicy accepts domains, the Streams size cap, EdgeMenu swipes, RouteCustomer display
 * fields and UpdateGate. Several tests share one Vault built on the application context. A login
 * through Api is what makes later ServerClock stamps possible, so the order inside the first test
 * matters. The packaged HTML pages are also read and matched against the bridge names their Java
 * side registers.
 */
package com.branovex.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHarness {
    /**
     * Returns the message of the RuntimeException the call throws, so callers can compare
     * user-facing refusals; a call that completes instead fails the test with "accepted".
     */
    private static String refused(Runnable call) {
        try { call.run(); } catch (RuntimeException e) { return e.getMessage(); }
        throw new AssertionError("accepted");
    }

    @Test public void apiResolvesPathsSyncsTheClockAndReportsErrors() throws Exception {
        Vault vault = new Vault(RuntimeEnvironment.getApplication()); vault.put("domain", domain());
        Location fix = new Location("gps"); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // No exchange with the server has happened yet on this vault, so there is no clock anchor
        // and stamping is refused.
        assertEquals("Conecte con el servidor para sincronizar la hora antes de registrar la ubicación.", refused(() -> ServerClock.timestamp(vault, fix)));
        // Leading "/../" climbs out of the API prefix, so this reaches the login endpoint; the
        // wrong password must surface as an IOException carrying the server's message.
        try { Api.request(vault, "POST", "/../movil/login", new JSONObject().put("usuario", "admin").put("password", "x")); fail(); }
        catch (IOException e) { assertEquals("Usuario o contraseña incorrectos.", e.getMessage()); }
        // Even the failed login synced the clock, so stamping now succeeds and must land within
        // five seconds of the device's wall time.
        long stamp = Instant.parse(ServerClock.timestamp(vault, fix)).toEpochMilli();
        assertTrue(Math.abs(stamp - System.currentTimeMillis()) < 5000);

        vault.put("token", Api.request(vault, "POST", "/../movil/login", new JSONObject().put("usuario", "admin").put("password", "admin123")).getString("token"));
        // A bare path like "/rutas" is resolved under "/api", as the requested() check below
        // confirms with "GET /api/rutas".
        assertEquals(1, Api.request(vault, "GET", "/rutas", null).getJSONArray("rutas").length());
        Api.request(vault, "GET", "/../movil/admin/catalogo", null);
        // The query string must survive path resolution unchanged.
        Api.request(vault, "GET", "/../api/avisos/?page=2", null);
        assertTrue(requested("GET /api/rutas") && requested("GET /movil/admin/catalogo") && requested("GET /api/avisos/?page=2"));

        // An unknown token makes the server refuse; Api must turn that into the session-expired
        // message and clear the stored token to "".
        vault.put("token", "vencido");
        try { Api.request(vault, "GET", "/rutas", null); fail(); } catch (IOException e) { assertEquals("La sesión venció. Ingrese nuevamente.", e.getMessage()); }
        assertEquals("", vault.token());
    }

    /** Each packaged page defines what its Java caller evaluates and calls only the bridge that caller registers. */
    @Test public void pagesKeepTheirContractWithTheBridges() throws Exception {
        // Each row is asset file, bridge name, bridge methods the page may call, and JS functions
        // the Java side evaluates; both lists are space-separated.
        String[][] pages = {{"customer.html", "Customer", "action", "showCustomer"}, {"customer-map.html", "ClientMap", "close locate", "showClientMap setPosition showLocationMessage locationTimeout"},
                {"route-panel.html", "RoutePanel", "action", "showRoutePanel"}, {"monitor.html", "AndroidMonitor", "point", "showRoute showMonitorError"}};
        for (String[] page : pages) {
            String html = new String(Streams.read(RuntimeEnvironment.getApplication().getAssets().open(page[0])), java.nio.charset.StandardCharsets.UTF_8);
            // Each function the Java caller evaluates must be declared with "function name(" in
            // the page.
            for (String function : page[3].split(" ")) assertTrue(page[0] + " " + function, html.contains("function " + function + "("));
            java.util.TreeSet<String> calls = new java.util.TreeSet<>();
            // Collects calls to any of the four bridges, so a page that calls another page's
            // bridge shows up as an extra entry.
            java.util.regex.Matcher call = java.util.regex.Pattern.compile("\\b(Customer|ClientMap|RoutePanel|AndroidMonitor)\\.(\\w+)\\(").matcher(html);
            while (call.find()) calls.add(call.group(1) + "." + call.group(2));
            java.util.TreeSet<String> expected = new java.util.TreeSet<>();
            for (String method : page[2].split(" ")) expected.add(page[1] + "." + method);
            // Comparing sorted sets makes both a missing call and an unexpected one fail, naming
            // the page.
            assertEquals(page[0], expected, calls);
        }
        // The admin menu asset must hold exactly 14 entries.
        assertEquals(14, new org.json.JSONArray(new String(Streams.read(RuntimeEnvironment.getApplication().getAssets().open("admin-menu.json")), "UTF-8")).length());
    }

    @Test public void domainPolicyBranches() {
        // Surrounding spaces and trailing slashes are dropped and a bare host gets the https
        // scheme.
        assertEquals("https://cobranzas.example.com", DomainPolicy.normalize(" cobranzas.example.com// "));
        // With the second argument true, plain HTTP is allowed for private LAN ranges, shown here
        // for 192.168, 172.20 and 10.x addresses.
        assertEquals("http://192.168.1.5:8000", DomainPolicy.normalize("http://192.168.1.5:8000", true));
        assertEquals("http://172.20.0.1", DomainPolicy.normalize("http://172.20.0.1", true));
        assertEquals("http://10.0.2.2", DomainPolicy.normalize("http://10.0.2.2", true));
        String https = "Use HTTPS. HTTP solo está disponible para pruebas en red local.";
        // Without the flag even localhost over HTTP is refused.
        assertEquals(https, refused(() -> DomainPolicy.normalize("http://localhost")));
        // 172.32 lies outside the 172.16 to 172.31 private block, so it is refused even with the
        // flag.
        assertEquals(https, refused(() -> DomainPolicy.normalize("http://172.32.0.1", true)));
        // A public host over HTTP stays refused with the flag on.
        assertEquals(https, refused(() -> DomainPolicy.normalize("http://cobranzas.example.com", true)));
        // User info before the host and a query string are both rejected with the same message.
        assertEquals("Ingrese un dominio válido, sin usuario ni parámetros.", refused(() -> DomainPolicy.normalize("https://ana@cobranzas.example.com")));
        assertEquals("Ingrese un dominio válido, sin usuario ni parámetros.", refused(() -> DomainPolicy.normalize("https://cobranzas.example.com/?x=1")));
        // An unparsable host must also be refused with some message.
        assertTrue(refused(() -> DomainPolicy.normalize("https://bad host")) != null);
    }

    @Test public void streamsAcceptEightMebibytesAndCloseTheSource() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // Exactly 8 MiB is accepted; the next case adds one byte to prove the cap is inclusive at
        // that size.
        byte[] full = new byte[8 * 1024 * 1024];
        assertEquals(full.length, Streams.read(new ByteArrayInputStream(full) { @Override public void close() { closed.set(true); } }).length);
        // The overridden close records that read closes the source after a full read.
        assertTrue(closed.get());
        closed.set(false);
        try { Streams.read(new ByteArrayInputStream(new byte[full.length + 1]) { @Override public void close() { closed.set(true); } }); fail(); }
        catch (IOException e) { assertEquals("Respuesta demasiado grande.", e.getMessage()); }
        // The source is closed on the oversize failure too.
        assertTrue(closed.get());
    }

    @Test public void edgeMenuFiresOncePerSwipeFromTheEdgeOnly() {
        EdgeMenu menu = new EdgeMenu(); AtomicInteger opened = new AtomicInteger();
        // At density 2, a press at x=90 counts as starting from the edge; the press at 97 below
        // does not.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 90, 400, 0);
        assertFalse(menu.handle(down, 2, opened::incrementAndGet));
        // This move travels 150 px across and 80 down and does not yet open the menu.
        assertFalse(menu.handle(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 240, 480, 0), 2, opened::incrementAndGet));
        // Travelling 151 across and 89 down opens it, so the handler returns true and the callback
        // runs.
        assertTrue(menu.handle(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 241, 489, 0), 2, opened::incrementAndGet));
        // Later moves in the same swipe must not fire again.
        assertFalse(menu.handle(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 400, 400, 0), 2, opened::incrementAndGet));
        assertEquals(1, opened.get());
        menu.handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 97, 400, 0), 2, opened::incrementAndGet);
        // The press at x=97 is outside the edge zone, so a long swipe after it is ignored.
        assertFalse(menu.handle(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 400, 0), 2, opened::incrementAndGet));
        menu.handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0), 2, opened::incrementAndGet);
        // From x=10 this move drifts 90 px down, which is refused while 89 was accepted above.
        assertFalse(menu.handle(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 490, 0), 2, opened::incrementAndGet));
        assertEquals(1, opened.get());
    }

    @Test public void routeCustomerFallbacksAndCopy() throws Exception {
        // A route point with client, underscored state and monto_total but no sale or card number
        // exercises the fallbacks.
        JSONObject point = new JSONObject().put("cliente", new JSONObject().put("nombres", "Ana")).put("estado", "en_curso").put("monto_total", 1500.5);
        JSONObject shown = RouteCustomer.data(point, new JSONObject().put("moneda", new JSONObject().put("simbolo", "US$")));
        // A missing card number shows as a dash.
        assertEquals("—", shown.getString("_tarjeta"));
        // Underscores in the state become spaces.
        assertEquals("en curso", shown.getString("_estado"));
        // With no sale, the balance comes from monto_total and uses the configured symbol, with
        // "." for thousands and "," for decimals: 1500.5 shows as "1.500,5".
        assertEquals("US$ 1.500,5", shown.getString("_saldo"));
        // A missing instalment amount shows as zero.
        assertEquals("US$ 0", shown.getString("_cuota"));
        // The display fields go on a copy; the input client object is left untouched.
        assertFalse(point.getJSONObject("cliente").has("_ruta"));
        point.put("venta", new JSONObject().put("total_pendiente", 2000000).put("numero_tarjeta", "77")).put("estado_visita", "visitado");
        shown = RouteCustomer.data(point, new JSONObject());
        // A sale's total_pendiente takes over from monto_total, and with no currency configured
        // the symbol defaults to ₲: 2000000 shows as "2.000.000".
        assertEquals("₲ 2.000.000", shown.getString("_saldo"));
        // estado_visita wins over estado when both are present.
        assertEquals("visitado", shown.getString("_estado"));
        assertEquals("pendiente", RouteCustomer.data(new JSONObject().put("cliente", new JSONObject()), new JSONObject()).getString("_estado"));
        // A point without a client yields null.
        assertNull(RouteCustomer.data(new JSONObject(), new JSONObject()));
    }

    @Test public void serverClockStampsFromTheAnchorAndRefusesAfterARestart() {
        Vault vault = new Vault(RuntimeEnvironment.getApplication());
        // Advancing the looper clock ten seconds keeps the anchor and fix times below from going
        // negative.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        long now = SystemClock.elapsedRealtime();
        // Anchors server epoch 1,000,000 ms at elapsed time now minus 3000 ms.
        vault.setClock(1_000_000, now - 3000);
        Location fix = new Location("gps"); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 500_000_000L);
        // The fix is 500 ms old, so it sits 2500 ms after the anchor: 1,000,000 + 2500 =
        // 1,002,500.
        assertEquals(Instant.ofEpochMilli(1_002_500).toString(), ServerClock.timestamp(vault, fix));
        // An anchor later than the current elapsed clock is what a device restart looks like, so
        // stamping must be refused.
        vault.setClock(1_000_000, now + 1);
        assertTrue(refused(() -> ServerClock.timestamp(vault, fix)).startsWith("Conecte con el servidor"));
        ServerClock.sync(vault, "2026-01-01T00:00:00Z");
        // Syncing stores the server's ISO time as epoch milliseconds under serverEpoch.
        assertEquals("1767225600000", vault.get("serverEpoch"));
    }

    @Test public void updateGateBlocksAboveTheBuiltInVersionOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Vault vault = new Vault(activity);
        // Info without version fields never blocks.
        assertFalse(UpdateGate.require(activity, vault, new JSONObject()));
        // A minimum of 20 is at or below the built-in version, so there is no block and no dialog.
        assertFalse(UpdateGate.require(activity, vault, new JSONObject().put("version", 24).put("minima", 20)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A minimum of 25 is above it, so require returns true and shows a dialog.
        assertTrue(UpdateGate.require(activity, vault, new JSONObject().put("version", 23).put("minima", 25)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
