/*
 * Asks the server, at most once a minute, for the current and minimum app version. When either is
 * above the built-in value, a dialog that cannot be cancelled offers a download or closes the app.
 * check runs the request on its own thread and hands the answer to require on the UI thread.
 * blocked stays set for other code to read and also turns off the one-minute throttle.
 */
package com.branovex.campo;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import org.json.JSONObject;

final class UpdateGate {
    static volatile boolean blocked;
    private static long checked;
    private static boolean checking;
    // Evita mostrar dos cuadros sobrepuestos en la misma actividad.
    private static android.app.Activity shown;

    static void check(android.app.Activity activity, Vault vault) {
        synchronized (UpdateGate.class) {
            // Skips while a check is running, or when not blocked and less than 60 s have passed
            // since the last success; a failed request leaves checked unchanged.
            if (checking || (!blocked && SystemClock.elapsedRealtime() - checked < 60_000)) return;
            checking = true;
        }
        new Thread(() -> {
            try {
                JSONObject info = Api.request(vault, "GET", "/../movil/informacion", null);
                checked = SystemClock.elapsedRealtime();
                activity.runOnUiThread(() -> require(activity, vault, info));
            } catch (Exception ignored) {
                // La falla se ignora; la próxima llamada vuelve a consultar.
            } finally {
                synchronized (UpdateGate.class) { checking = false; }
            }
        }, "version-check").start();
    }

    static boolean require(android.app.Activity activity, Vault vault, JSONObject info) {
        // The larger of version and minima decides, and a missing key counts as 0, so an empty
        // answer never blocks. Example: version 23 and minima 25 give 25, which is above 24, so
        // the dialog appears.
        int server = Math.max(info.optInt("version"), info.optInt("minima"));
        int current = 24;
        blocked = server > current;
        if (!blocked) return false;
        if (activity.isFinishing() || activity.isDestroyed() || shown == activity) return true;
        shown = activity;
        new AlertDialog.Builder(activity).setTitle("Actualización disponible")
                .setMessage("Para continuar, descargá Sistema de Cobranzas "
                        + info.optString("version_nombre", String.valueOf(server))
                        + ". Tu versión: 1.8.6.\nAndroid te pedirá confirmar la actualización de la misma app.")
                .setCancelable(false)
                .setPositiveButton("Descargar actualización", (dialog, which) -> {
                    shown = null;
                    // The download address is the stored domain plus a fixed path, with the server
                    // number as the query value.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(vault.get("domain") + "/actualizaciones-apk/sistema-cobranzas.apk?v=" + server)));
                })
                .setNegativeButton("Cerrar aplicación", (dialog, which) -> {
                    shown = null;
                    // Bloquea la sesión y cierra la aplicación.
                    AppSession.lock(activity);
                    activity.finishAffinity();
                })
                .setOnDismissListener(dialog -> shown = null).show();
        return true;
    }

    private UpdateGate() {}
}
