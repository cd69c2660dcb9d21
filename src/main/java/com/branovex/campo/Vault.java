/*
 * Keeps the session's string settings (token, mode, domain, clock anchor and the like) in the app's
 * private preferences. A key that was never stored reads as "".
 */
package com.branovex.campo;

import android.content.Context;
import android.content.SharedPreferences;

public final class Vault {
    private final SharedPreferences store;

    public Vault(Context context) { store = context.getSharedPreferences("vault", Context.MODE_PRIVATE); }

    public String get(String key) { return store.getString(key, ""); }
    public void put(String key, String value) { store.edit().putString(key, value).apply(); }
    public String token() { return get("token"); }

    /** Stores the server time and the elapsed-realtime reading taken with it, read back by ServerClock. */
    public void setClock(long serverEpoch, long anchor) {
        store.edit().putString("serverEpoch", String.valueOf(serverEpoch)).putString("clockAnchor", String.valueOf(anchor)).apply();
    }
}
