/*
 * Shows a customer card in a full-screen WebView dialog loaded from customer.html. Before showing
 * it, the code builds a normalized copy of the customer JSON with absolute photo URLs and a
 * visitas flag. Page actions come back through the "Customer" bridge. Closing, detail and visit
 * outcomes dismiss the dialog and go to the caller's Action, while whatsapp, llamar and mapa are
 * handled here through phone intents or CustomerMap. Page requests pass only for http or https on
 * the domain's host, and everything else gets an empty response. Dismissal removes the bridge and
 * destroys the WebView.
 */
package com.branovex.campo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CustomerSheet {
    /**
     * Receives "detalle", "visitado", "no_visitado" or "parcial" after the dialog has already been
     * dismissed.
     */
    public interface Action { void run(String action); }
    private CustomerSheet() {}

    /**
     * Shows the customer card in a full-screen WebView and forwards the
     * page's actions to the caller.
     */
    public static void show(Activity activity, JSONObject rawCustomer,
            String domain, String prefix, String googleMapsKey, Action action) {
        Dialog dialog = new Dialog(activity);
        WebView sheet = new WebView(activity);
        sheet.setBackgroundColor(AppColors.BACKGROUND);
        sheet.getSettings().setJavaScriptEnabled(true);
        sheet.getSettings().setAllowFileAccess(false);
        sheet.getSettings().setAllowContentAccess(false);
        sheet.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        JSONObject normalized;
        try {
            // The copy is made by reparsing the JSON text, so the puts below leave rawCustomer
            // untouched for the bridge and the map.
            normalized = new JSONObject(rawCustomer.toString());
            for (String key : new String[]{"foto_casa_url", "foto_cliente_url"}) {
                // The *_url field is preferred, with a fallback to the bare name such as
                // "foto_casa". Both "" and the literal text "null" count as missing.
                String value = rawCustomer.optString(key, "");
                if (value.isEmpty() || value.equals("null"))
                    value = rawCustomer.optString(key.replace("_url", ""), "");
                if (value.isEmpty() || value.equals("null")) {
                    normalized.put(key, "");
                } else {
                    Uri uri = Uri.parse(value);
                    if (uri.getHost() != null) value = uri.getEncodedPath();
                    normalized.put(key, domain.replaceAll("/$", "") +
                            (value.startsWith("/") ? value : "/img/clients/" + value));
                }
            }
            // visitas is true only when the caller gave an action and the customer lacks a true
            // "opciones" flag, since an absent flag reads as false.
            normalized.put("visitas", action != null &&
                    !rawCustomer.optBoolean("opciones"));
        } catch (Exception ignored) { return; }
        final JSONObject customer = normalized;

        sheet.addJavascriptInterface(new Object() {
            @JavascriptInterface public void action(String requested) {
                activity.runOnUiThread(() -> {
                    if (requested.equals("cerrar")) { dialog.dismiss(); return; }
                    // "detalle" is forwarded only when the customer has opciones and an action
                    // exists. Otherwise it falls through to the code below, which does nothing for
                    // it.
                    if (requested.equals("detalle") &&
                            rawCustomer.optBoolean("opciones") && action != null) {
                        dialog.dismiss();
                        action.run("detalle");
                        return;
                    }
                    if (action != null && (requested.equals("visitado") ||
                            requested.equals("no_visitado") || requested.equals("parcial"))) {
                        dialog.dismiss();
                        action.run(requested);
                        return;
                    }
                    // The phone is reduced to digits, a leading "00" is removed, and a remaining
                    // leading 0 is replaced by prefix. For example, "011 4555-1234" gives
                    // "01145551234", which becomes prefix+"1145551234".
                    String phone = rawCustomer.optString("telefono", "")
                            .replaceAll("[^0-9]", "");
                    if (phone.startsWith("00")) phone = phone.substring(2);
                    if (phone.startsWith("0")) phone = prefix + phone.substring(1);
                    Uri target = null;
                    String intentAction = Intent.ACTION_VIEW;
                    // Both whatsapp and llamar need a non-empty phone number, and without one
                    // target stays null and the tap is ignored.
                    if (requested.equals("whatsapp") && !phone.isEmpty()) target = Uri.parse("https://wa.me/" + phone);
                    if (requested.equals("llamar") && !phone.isEmpty()) {
                        intentAction = Intent.ACTION_DIAL;
                        target = Uri.parse("tel:" + phone);
                    }
                    if (requested.equals("mapa")) {
                        // The map opens as a second dialog over this sheet and receives the raw
                        // customer, not the normalized copy.
                        CustomerMap.show(activity, domain, googleMapsKey, rawCustomer);
                    } else if (target != null) try {
                        // A failure to start the intent, for example when no app handles it, is
                        // ignored.
                        activity.startActivity(new Intent(intentAction, target));
                    } catch (Exception ignoredError) {}
                });
            }
        }, "Customer");
        sheet.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) { return true; }
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                // Only the scheme and host are compared with the domain. Returning null lets the
                // WebView load the request normally, while any other request gets an empty
                // text/plain body.
                if (host != null && host.equals(Uri.parse(domain).getHost()) &&
                        (uri.getScheme().equals("https") || uri.getScheme().equals("http")))
                    return null;
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageFinished(WebView view, String url) {
                // The normalized customer JSON text is inserted as a JS object literal.
                view.evaluateJavascript("showCustomer(" + customer + ")", null);
            }
        });
        dialog.setContentView(sheet);
        dialog.setOnDismissListener(ignored -> {
            sheet.removeJavascriptInterface("Customer");
            sheet.destroy();
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            byte[] html = Streams.read(activity.getAssets().open("customer.html"));
            sheet.loadDataWithBaseURL(domain + "/movil/ficha-cliente",
                    new String(html, StandardCharsets.UTF_8),
                    "text/html", "UTF-8", null);
        } catch (Exception ignored) { dialog.dismiss(); }
    }
}
