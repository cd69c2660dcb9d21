/*
 * Calls the server: the path is resolved against the stored domain plus "/api", dot segments removed,
 * so "/../movil/login" reaches domain/movil/login. JSON goes in and out with the stored token as a
 * bearer header. Every answer's Date header keeps ServerClock synced; a 401 empties the stored token,
 * and any error answer throws with the server's message.
 */
package com.branovex.campo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Api {
    private Api() {}

    public static JSONObject request(Vault vault, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(vault.get("domain") + "/api" + path).normalize().toURL().openConnection();
        try {
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (!vault.token().isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + vault.token());
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            ServerClock.syncEpoch(vault, connection.getHeaderFieldDate("Date", 0));
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = input == null ? "" : new String(Streams.read(input), StandardCharsets.UTF_8).trim();
            JSONObject answer = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (code == 401) vault.put("token", "");
            if (code >= 400) throw new IOException(answer.optString("message", "El servidor respondió con el error " + code + "."));
            return answer;
        } finally { connection.disconnect(); }
    }
}
