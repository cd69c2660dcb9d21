/*
 * Stand-in for Firebase's app registry (Google's servers can't be reached here): keeps the apps that
 * initializeApp made in this process, with their context.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private final Context context;

    private FirebaseApp(Context context) { this.context = context.getApplicationContext(); }

    public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(APPS); }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(context); APPS.add(app); return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) throw new IllegalStateException("FirebaseApp is not initialized.");
        return APPS.get(0);
    }

    public Context getApplicationContext() { return context; }
}
