/*
 * Runs as a foreground service that follows the device's location for one route and posts filtered
 * fixes to the server. Each start names the route. GPS and network updates feed onLocationChanged,
 * which keeps the newest acceptable fix, broadcasts it within the app and tries an upload, while a
 * 15-second heartbeat on the main looper retries the same fix. Uploads run one at a time on a
 * single background thread and report their outcome through a SYNC broadcast and vault entries.
 */
package com.branovex.campo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while an upload is queued or running; the compare-and-set keeps at most one in flight.
     */
    private final java.util.concurrent.atomic.AtomicBoolean uploading = new java.util.concurrent.atomic.AtomicBoolean();
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LocationManager manager;
    private volatile long route;
    private volatile long lastUpload;
    /**
     * Set by the location callbacks registered in onStartCommand and read by the heartbeat.
     * Uploads work on a copy, so a later fix cannot change a body that is being sent.
     */
    private Location latest;
    private volatile boolean destroyed;
    private final Runnable heartbeat = new Runnable() { public void run() {
        if (destroyed) return; uploadLatest(); handler.postDelayed(this, 15000); } };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getLongExtra("route", 0) <= 0) { stopSelf(); return START_NOT_STICKY; }
        long incoming = intent.getLongExtra("route", 0);
        // Switching to another route drops the previous fix and throttle, so the new route's first
        // fix uploads at once. Repeating the same route keeps both.
        if (route != incoming) { lastUpload = 0; latest = null; } route = incoming;
        // The channel and the notification must exist before startForeground. START_NOT_STICKY
        // means the system does not restart the service by itself after killing it.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "route", "Ruta en curso", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "route")
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("Ruta en curso")
                .setContentText("Ubicación activa para el monitoreo de su recorrido")
                .setContentIntent(open).setOngoing(true);
        startForeground(1, builder.build());
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Removing the listener first keeps a repeated start from stacking duplicate
            // listeners. GPS is requested every 10 s and network every 15 s, each only if its
            // provider is on, and an optional starting fix in the intent is handled at once.
            manager.removeUpdates(this);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, this);
            Location initial = intent.getParcelableExtra("position");
            if (initial != null) onLocationChanged(initial);
        } catch (SecurityException e) {
            sync(false, "Permita el acceso a ubicación para monitorear la ruta.");
            stopSelf();
        }
        handler.removeCallbacks(heartbeat);
        handler.post(heartbeat);
        return START_NOT_STICKY;
    }

    @Override public void onLocationChanged(Location location) {
        // Ignores fixes that have no accuracy, an accuracy of 0, or an age of more than two
        // minutes.
        if (destroyed || !location.hasAccuracy() || location.getAccuracy() <= 0
                || ServerClock.age(location) > 2 * 60 * 1000) return;
        latest = new Location(location);
        Intent intent = new Intent(getPackageName() + ".LOCATION").setPackage(getPackageName())
                .putExtra("lat", location.getLatitude()).putExtra("lng", location.getLongitude())
                .putExtra("accuracy", location.getAccuracy()).putExtra("time", location.getTime())
                .putExtra("elapsedNanos", location.getElapsedRealtimeNanos());
        sendBroadcast(intent);
        uploadLatest();
    }

    private void uploadLatest() {
        // Returns early when there is no fix, the fix is more than two minutes old, fewer than 15
        // s have passed since the last accepted upload, or another upload holds the flag. Example:
        // an upload accepted at 100,000 ms blocks every attempt until 115,000 ms.
        Location location = latest; if (destroyed || location == null || ServerClock.age(location) > 2 * 60 * 1000
                || (lastUpload > 0 && android.os.SystemClock.elapsedRealtime() - lastUpload < 15000)
                || !uploading.compareAndSet(false, true)) return;
        // The route id is captured here, so a route switch during an upload still sends to the old
        // route and does not reset the new route's throttle.
        Location copy = new Location(location); long routeId = route;
        io.execute(() -> {
            try {
                Vault vault = new Vault(this);
                // timestamp throws when the clock has never been synced; that lands in the catch
                // as a sync error carrying its message.
                JSONObject body = new JSONObject().put("evento_uuid", UUID.randomUUID().toString())
                        .put("latitud", copy.getLatitude()).put("longitud", copy.getLongitude())
                        .put("precision_metros", Math.max(1, copy.getAccuracy()))
                        .put("ocurrido_en", ServerClock.timestamp(vault, copy));
                JSONObject response = Api.request(vault, "POST", "/rutas/" + routeId + "/ubicacion", body);
                // The server may answer aceptado as true or as 1; any other answer is a failure
                // carrying motivo.
                if (!response.optBoolean("aceptado") && response.optInt("aceptado", 0) != 1)
                    throw new IOException(response.optString("motivo", "El servidor no aceptó la ubicación."));
                if (route == routeId) lastUpload = android.os.SystemClock.elapsedRealtime();
                vault.put("lastSync", String.valueOf(System.currentTimeMillis())); vault.put("syncError", "");
                sync(true, "Monitoreo sincronizado · GPS ±" + Math.round(copy.getAccuracy()) + " m");
            } catch (Exception e) {
                // A failure stores its message under syncError and leaves lastUpload unchanged, so
                // the next fix or heartbeat tries again.
                new Vault(this).put("syncError", e.getMessage() == null ? "Sin conexión" : e.getMessage());
                sync(false, "Monitoreo sin sincronizar: " + e.getMessage());
            } finally { uploading.set(false); }
        });
    }

    /**
     * Broadcasts are limited to this package and stop once the service is destroyed.
     */
    private void sync(boolean ok, String message) { if (!destroyed) sendBroadcast(new Intent(getPackageName() + ".SYNC")
            .setPackage(getPackageName()).putExtra("ok", ok).putExtra("message", message)); }

    @Override public void onProviderDisabled(String provider) { sync(false,
            "Ubicación desactivada. Active el GPS para monitorear su recorrido."); }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Swiping the app away locks the session and ends tracking.
     */
    @Override public void onTaskRemoved(Intent root) { AppSession.lock(this); stopSelf(); super.onTaskRemoved(root); }

    @Override public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(heartbeat);
        if (manager != null) manager.removeUpdates(this);
        io.shutdown();
        super.onDestroy();
    }
}
