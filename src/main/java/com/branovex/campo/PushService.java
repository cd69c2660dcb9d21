/*
 * The app's messaging service: a message becomes a notification through PushClient while this device
 * takes administrator notices (adminPush), and a new token is saved and registered.
 */
package com.branovex.campo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        if (!new Vault(this).get("adminPush").equals("1")) return;
        Map<String, String> data = message.getData();
        PushClient.show(this, data.get("titulo"), data.get("cuerpo"), data.get("ruta_id"), data.get("mensaje_id"),
                data.getOrDefault("clave", String.valueOf(data.get("mensaje_id"))));
    }

    @Override public void onNewToken(String token) { PushClient.save(this, token); }
}
