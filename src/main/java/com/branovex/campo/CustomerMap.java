/*
 * Shows a full-screen dialog holding a WebView that loads the bundled customer-map.html against
 * the server domain, then passes the page the Maps key and the customer JSON once loading
 * finishes. The page calls back through the "ClientMap" bridge. close dismisses the dialog. locate
 * checks location permission, pushes a recent last-known fix, subscribes to GPS and network
 * updates and arms a 20-second timeout. Fixes reach the page as setPosition(lat,lng,accuracy)
 * calls. Dismissal is the one cleanup point: it cancels the timeout, stops location updates,
 * removes the bridge and destroys the WebView, so the callbacks that touch the page first check
 * dialog.isShowing.
 */
package com.branovex.campo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class CustomerMap {
    private CustomerMap() {}

    static void show(Activity activity, String domain, String googleMapsKey, JSONObject data) {
        Dialog dialog = new Dialog(activity);
        WebView mapView = new WebView(activity);
        mapView.setBackgroundColor(AppColors.BACKGROUND);
        // JavaScript must run for the page to draw the map and call the bridge, while file access,
        // content access and mixed content stay disabled.
        mapView.getSettings().setJavaScriptEnabled(true);
        mapView.getSettings().setAllowFileAccess(false);
        mapView.getSettings().setAllowContentAccess(false);
        mapView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        LocationManager locationManager = (LocationManager)
                activity.getSystemService(Context.LOCATION_SERVICE);
        // Main-looper handler that only ever holds the location timeout, so
        // removeCallbacksAndMessages(null) clears exactly that timer.
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Updates can still arrive between dismissal and removeUpdates, and skipping them
                // avoids evaluating script on a destroyed WebView.
                if (!dialog.isShowing()) return;
                // The numbers are joined straight into the script text, e.g.
                // setPosition(-34.6,-58.4,12.0).
                mapView.evaluateJavascript("setPosition(" + location.getLatitude() + "," +
                    location.getLongitude() + "," + location.getAccuracy() + ")", null);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        mapView.addJavascriptInterface(new Object() {
            @JavascriptInterface public void close() {
                // Bridge methods are called off the UI thread, so dialog and WebView work is
                // posted to it.
                activity.runOnUiThread(dialog::dismiss);
            }
            @JavascriptInterface public void locate() {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing()) return;
                    // Either the fine or the coarse grant is enough to continue.
                    boolean hasPermission = activity.checkSelfPermission(
                            Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED ||
                            activity.checkSelfPermission(
                            Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED;
                    if (!hasPermission) {
                        // The permission result is not awaited here, so the page tells the user to
                        // tap the location button again after granting.
                        activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 808);
                        mapView.evaluateJavascript(
                            "showLocationMessage('Permití la ubicación y tocá Mi ubicación nuevamente.')",
                            null);
                        return;
                    }
                    try {
                        // Dropping the previous subscription first keeps repeated taps from
                        // stacking duplicate registrations of the same listener.
                        locationManager.removeUpdates(locationListener);
                        boolean active = false;
                        // When both providers are enabled, both feed the same listener, so the
                        // page can receive interleaved fixes from each.
                        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                                LocationManager.NETWORK_PROVIDER}) {
                            if (!locationManager.isProviderEnabled(provider)) continue;
                            active = true;
                            Location lastKnown = locationManager.getLastKnownLocation(provider);
                            // A cached fix is used only if it is under 60 s old. A fix 45 000 ms
                            // old is sent at once, while one 90 000 ms old is skipped and the page
                            // waits for a live update.
                            if (lastKnown != null &&
                                    System.currentTimeMillis() - lastKnown.getTime() < 60000) {
                                locationListener.onLocationChanged(lastKnown);
                            }
                            // Updates use a 5000 ms minimum interval and a 5 m minimum distance
                            // and are delivered on the main looper.
                            locationManager.requestLocationUpdates(provider, 5000, 5,
                                locationListener, Looper.getMainLooper());
                        }
                        // active stays false only when neither provider is enabled.
                        if (!active) mapView.evaluateJavascript(
                            "showLocationMessage('Activá la ubicación del teléfono para trazar el recorrido.')",
                            null);
                        // Restarting the timer means only the latest tap's timeout fires, 20 000
                        // ms later, whether or not fixes have arrived meanwhile.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(() -> {
                            if (dialog.isShowing()) mapView.evaluateJavascript(
                                "locationTimeout()", null);
                        }, 20000);
                    } catch (Exception error) {
                        // Any failure while subscribing, such as a permission revoked after the
                        // check, produces this generic message.
                        mapView.evaluateJavascript(
                            "showLocationMessage('No se pudo obtener la ubicación. Revisá los permisos del teléfono.')",
                            null);
                    }
                });
            }
        }, "ClientMap");
        mapView.setWebViewClient(new WebViewClient() {
            // Every navigation request is refused, keeping the WebView on the loaded page.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) { return true; }
            @Override public void onPageFinished(WebView view, String url) {
                // The key is quoted as a JS string literal, and data is inserted as its JSON text,
                // which reads as a JS object literal.
                view.evaluateJavascript("showClientMap(" + JSONObject.quote(googleMapsKey) +
                    "," + data + ")", null);
            }
        });
        dialog.setContentView(mapView);
        dialog.setOnDismissListener(ignored -> {
            handler.removeCallbacksAndMessages(null);
            try { locationManager.removeUpdates(locationListener); } catch (Exception ignoredError) {}
            mapView.removeJavascriptInterface("ClientMap");
            mapView.destroy();
        });
        // The window is widened to full screen after show(), once the dialog window exists.
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            // The HTML comes from the app's assets, but the domain-based base URL makes the page's
            // origin and relative URLs resolve against the server.
            byte[] html = Streams.read(activity.getAssets().open("customer-map.html"));
            mapView.loadDataWithBaseURL(domain + "/movil/mapa-cliente",
                new String(html, StandardCharsets.UTF_8), "text/html",
                "UTF-8", null);
        } catch (Exception error) {
            // Dismissing here also runs the cleanup listener before the notice is shown.
            dialog.dismiss();
            AppNotice.show(activity, "No se pudo abrir el mapa interno." , false);
        }
    }
}
