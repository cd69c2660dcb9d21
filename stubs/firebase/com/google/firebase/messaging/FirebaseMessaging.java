/*
 * Stand-in for Firebase messaging's token (its real token comes from Google's servers): a random
 * token made once per install, kept in private preferences until deleteToken forgets it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private final SharedPreferences store;

    private FirebaseMessaging(Context context) { store = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE); }

    public static FirebaseMessaging getInstance() { return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext()); }

    public synchronized Task<String> getToken() {
        if (store.getString("token", "").isEmpty()) store.edit().putString("token", UUID.randomUUID().toString()).commit();
        return new Task<>(store.getString("token", ""));
    }

    public Task<Void> deleteToken() { store.edit().remove("token").commit(); return new Task<>(null); }
}
