/*
 * Runs the app as it is joined: the server stand-in on a loopback port (-Dserver.port, else a free one) with fresh data, a
 * debuggable build (so MainActivity accepts http://127.0.0.1) and helpers that drive the views the
 * way a person would, by their texts and hints.
 */
package com.branovex.campo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public abstract class AppHarness {
    protected Backend server;

    @Before public void startServer() throws Exception {
        server = Backend.start(Integer.getInteger("server.port", 0)); AppSession.unlocked = false; UpdateGate.blocked = false;
        java.lang.reflect.Field checked = UpdateGate.class.getDeclaredField("checked"); checked.setAccessible(true); checked.set(null, -60_000L);
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }
    @After public void stopServer() { server.stop(); }

    /** A table of the stand-in's store, as it is now: once the request in hand, already logged, is done. */
    protected org.json.JSONArray table(String name) { synchronized (server) { return server.data.optJSONObject("tablas").optJSONArray(name); } }
    protected String domain() { return "http://127.0.0.1:" + server.port(); }

    /** Lets background calls finish and their answers reach the views. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Opens MainActivity and logs in; answers the activity that the login hands on to, or MainActivity itself. */
    protected Activity login(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = root(main);
        field(root, "Dominio del servidor").setText(domain()); field(root, "Usuario").setText(user); field(root, "Contraseña").setText(password);
        click(root, "Ingresar");
        await(() -> AppSession.unlocked || !text(root(main), "Ingresando…"));
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) return main;
        return (Activity) Robolectric.buildActivity(forName(next), next).setup().get();
    }
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> forName(Intent intent) {
        try { return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    protected static View root(Activity activity) { return activity.getWindow().getDecorView(); }
    protected static View latestDialog() { return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** The first WebView under the view. */
    protected static WebView web(View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = web(((ViewGroup) root).getChildAt(i)); if (found != null) return found;
        }
        return null;
    }
    /** Finishes loading the page (Robolectric runs no script) and answers the script the app evaluated then. */
    protected static String loaded(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank"); return shadowOf(view).getLastEvaluatedJavascript();
    }
    /** Calls a bridge method as the page's script would. */
    protected static void bridge(WebView view, String name, String method, String... args) throws Exception {
        Object target = shadowOf(view).getJavascriptInterface(name);
        Class<?>[] types = new Class<?>[args.length]; java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method call = target.getClass().getMethod(method, types); call.setAccessible(true); call.invoke(target, (Object[]) args);
    }

    /** Whether a progress bar shows a call in flight. */
    protected static boolean busy(View view) {
        if (view instanceof android.widget.ProgressBar) return view.getVisibility() == View.VISIBLE;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (busy(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** Every text shown under the view, depth first. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
    protected static boolean text(View root, String part) { for (String t : texts(root)) if (t.contains(part)) return true; return false; }

    /** The first view whose text starts with the label. */
    protected static TextView view(View root, String label) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(label) && root.getVisibility() == View.VISIBLE) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = view(((ViewGroup) root).getChildAt(i), label); if (found != null) return found;
        }
        return null;
    }
    /** Clicks the view with that label, or the row or card that holds it. */
    protected static void click(View root, String label) {
        View target = view(root, label); if (target == null) throw new AssertionError("no view " + label + " in " + texts(root));
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }
    /** The input that follows its label in an editor. */
    protected static TextView input(View root, String label) {
        View name = view(root, label); ViewGroup parent = (ViewGroup) name.getParent();
        return (TextView) parent.getChildAt(parent.indexOfChild(name) + 1);
    }
    /** Presses the positive button of the newest alert, such as "Confirmar". */
    protected static void confirm() {
        await(() -> true); android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); await(() -> true);
    }
    /** Waits for an option in the newest dialog (a picker's results) and taps it. */
    protected static void choose(String option) { await(() -> view(latestDialog(), option) != null); click(latestDialog(), option); await(() -> true); }
    protected boolean requested(String start) { return server.log.stream().anyMatch(line -> line.startsWith(start)); }
    protected static String toast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    /** Logs in as the administrator and waits for the dashboard. */
    protected AdminActivity admin() {
        AdminActivity admin = (AdminActivity) login("admin", "admin123"); await(() -> text(root(admin), "Cobrado hoy")); return admin;
    }
    /** Opens a module from the drawer and waits for its list. */
    protected static void module(AdminActivity admin, String title) {
        await(() -> !busy(root(admin)));
        click(root(admin), "☰"); choose(title); await(() -> text(root(admin), " registros · página"));
    }
    protected static EditText field(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = field(((ViewGroup) root).getChildAt(i), hint); if (found != null) return found;
        }
        return null;
    }
}
