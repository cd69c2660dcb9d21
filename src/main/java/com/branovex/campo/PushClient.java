/*
 * Sets up Firebase messaging and a notification channel, registers this device's messaging token
 * with the server for administrator sessions, and posts local notifications that open
 * NotificationsActivity. register checks the session, marks adminPush and makes sure Firebase is
 * set up. It asks for the notification permission once on API 33 and later, then passes the
 * fetched token to save. Errors are swallowed throughout, so a failure leaves push silently
 * unavailable.
 */
package com.branovex.campo;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PushClient {
    private static final String CHANNEL = "movimientos";
    /**
     * A shared single thread for token uploads, kept for the whole process.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * FirebaseApp is created only when none exists, so the repeated calls from register and show
     * do not set it up twice. Creating a channel with an id that already exists only updates its
     * name and description.
     */
    static void initialize(Context context) {
        try {
            if ("YOUR_FIREBASE_APPLICATION_ID".isEmpty()) return;
            if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .build());
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Visitas y avisos", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Movimientos de cobradores y avisos del servicio");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        } catch (Exception ignored) {}
    }

    static void register(Activity activity) {
        Vault vault = new Vault(activity);
        // Only administrator-mode sessions with a stored token take part.
        if (!vault.get("mode").equals("administrador") || vault.token().isEmpty()) return;
        vault.put("adminPush", "1");
        initialize(activity);
        // The asked flag is saved before the request, so the prompt appears at most once. If it is
        // denied, show returns without posting anything.
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !vault.get("notificationPermissionAsked").equals("1")) {
            vault.put("notificationPermissionAsked", "1");
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 811);
        }
        try {
            // Uses the application context because the success callback may fire after the
            // activity is gone.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> save(activity.getApplicationContext(), token));
        } catch (Exception ignored) {}
    }

    static void save(Context context, String token) {
        // The token is always stored locally, but it is sent to the server only for an
        // administrator session with a token.
        Vault vault = new Vault(context); vault.put("fcmToken", token);
        if (vault.token().isEmpty() || !vault.get("mode").equals("administrador")) return;
        IO.execute(() -> { try { Api.request(vault, "POST", "/../api/avisos/dispositivos", new JSONObject().put("token", token).put("paquete", context.getPackageName())); } catch (Exception ignored) {} });
    }

    static void logout(Context context) {
        // Clears adminPush and deletes the Firebase token, so a later register fetches a fresh
        // one.
        new Vault(context).put("adminPush", "");
        try { FirebaseMessaging.getInstance().deleteToken(); } catch (Exception ignored) {}
    }

    static void show(Context context, String title, String body, String routeId, String messageId, String stableKey) {
        initialize(context);
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        // CLEAR_TOP with SINGLE_TOP sends the intent to an existing NotificationsActivity through
        // onNewIntent. There, render reads mensaje_id and opens that message.
        Intent intent = new Intent(context, NotificationsActivity.class).putExtra("mensaje_id", messageId).putExtra("ruta_id", routeId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Masking clears the sign bit so the id is never negative. The same stableKey reuses the
        // id, so a repeat replaces the earlier notification, and FLAG_UPDATE_CURRENT refreshes the
        // extras of the pending intent.
        int id = stableKey.hashCode() & 0x7fffffff; PendingIntent open = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification).setColor(AppColors.BRAND)
                .setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_EVENT);
        context.getSystemService(NotificationManager.class).notify(id, notification.build());
    }
}
