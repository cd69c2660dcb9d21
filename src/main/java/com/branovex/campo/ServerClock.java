/*
 * Keeps a server-anchored clock so that location events are stamped in server time, not in the
 * device's wall-clock time. sync and syncEpoch pass the server time to the vault together with the
 * elapsed-realtime reading taken at that moment. timestamp then adds the time elapsed since that
 * reading and subtracts the age of the fix.
 */
package com.branovex.campo;

import android.location.Location;

import java.time.Instant;

public final class ServerClock {
    public static void sync(Vault vault, String serverTime) {
        try { syncEpoch(vault, java.time.OffsetDateTime.parse(serverTime).toInstant().toEpochMilli()); }
        catch (Exception ignored) {}
    }

    public static void syncEpoch(Vault vault, long epochMillis) {
        if (epochMillis > 0) vault.setClock(epochMillis, android.os.SystemClock.elapsedRealtime());
    }

    public static long age(Location location) {
        if (location.getElapsedRealtimeNanos() > 0)
            return Math.max(0, (android.os.SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos()) / 1_000_000);
        return Math.max(0, System.currentTimeMillis() - location.getTime());
    }

    public static String timestamp(Vault vault, Location location) {
        try {
            long base = Long.parseLong(vault.get("serverEpoch"));
            long anchor = Long.parseLong(vault.get("clockAnchor"));
            long now = android.os.SystemClock.elapsedRealtime();
            // elapsedRealtime counts from boot, so a reading below the anchor means the device
            // restarted and the stored pair no longer applies. Example: base 1,000,000, anchor
            // 5,000 and now 8,000 give 1,003,000; a fix 500 ms old is stamped 1,002,500.
            if (base <= 0 || now < anchor) throw new IllegalStateException();
            long serverNow = base + (now - anchor);
            return Instant.ofEpochMilli(serverNow - age(location)).toString();
        } catch (Exception e) {
            throw new IllegalStateException("Conecte con el servidor para sincronizar la hora antes de registrar la ubicación.");
        }
    }
}
