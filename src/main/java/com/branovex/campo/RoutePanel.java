/*
 * Mounts a WebView that renders a route summary from a bundled HTML asset and relays the page's
 * actions back to native code. mount locks the view down, registers a bridge object named
 * RoutePanel, adds the view to the parent and then loads the page. When loading finishes, the
 * route JSON and the ownership flag are passed in through showRoutePanel. Detaching the view from
 * its window removes the bridge and destroys the WebView.
 */
package com.branovex.campo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class RoutePanel {
    interface Action { void run(String action, long id); }
    static void mount(Activity activity, LinearLayout parent, JSONObject route,
                      boolean own, Action callback) {
        WebView view = new WebView(activity); view.setBackgroundColor(AppColors.BACKGROUND);
        view.getSettings().setJavaScriptEnabled(true); view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.addJavascriptInterface(new Object() { @android.webkit.JavascriptInterface
        public void action(String action, String id) { activity.runOnUiThread(() -> {
            // Bridge methods run off the main thread, so the callback is posted to the UI thread.
            // An id that is not a decimal long, such as "abc" or null, drops the action without
            // calling back.
            try { callback.run(action, Long.parseLong(id)); } catch (NumberFormatException ignored) {}
        }); }}, "RoutePanel");
        view.setWebViewClient(new WebViewClient() {
            // Every request routed here gets an empty text/plain body, and the next override
            // cancels all navigation, so the page can use only what its own HTML contains.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(
                    WebView webView, android.webkit.WebResourceRequest request) { return new android.webkit.WebResourceResponse(
                    "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            @Override public boolean shouldOverrideUrlLoading(WebView webView,
                    android.webkit.WebResourceRequest request) { return true; }
            @Override public void onPageFinished(WebView webView, String url) {
                try { webView.evaluateJavascript("showRoutePanel(" + new JSONObject()
                        .put("ruta", route).put("propia", own) + ")", null);
                } catch (Exception ignored) {} }});
        // The height in dp is the screen height minus 150, never less than 480, and is then scaled
        // back to pixels. An 800 dp screen at density 2 gives 650 dp, so 1300 px; a 560 dp screen
        // gives 480 dp.
        int height = Math.max(480, (int) (activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density) - 150);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT,
                (int) (height * activity.getResources().getDisplayMetrics().density)));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                view.removeJavascriptInterface("RoutePanel"); view.destroy();
            }});
        try {
            String html = new String(Streams.read(activity.getAssets().open("route-panel.html")),
                    StandardCharsets.UTF_8);
            view.loadDataWithBaseURL("https://app.cobranzas.invalid/", html, "text/html", "UTF-8", null);
        } catch (Exception e) { AppNotice.show(activity, "No se pudo abrir el resumen de la ruta.", false); }
    }
    private RoutePanel() {}
}
