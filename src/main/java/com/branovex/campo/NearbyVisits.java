/*
 * Opens a dialog for recording a cash collection or a visit without collection at a nearby client,
 * using one of the client's cards and one of the session's sessions. Registrar checks GPS
 * freshness and accuracy and the form, builds a payload and asks for confirmation. It then posts
 * the payload on a background thread to /rutas/{sessionId}/visita-adicional. On success, the
 * dialog closes and refresh runs.
 */
package com.branovex.campo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NearbyVisits {
    private NearbyVisits() {}

    public static void show(Activity activity, Vault vault, JSONObject session,
            JSONObject client, Location location, long sessionId, Runnable refresh) {
        JSONArray cards = client.optJSONArray("tarjetas");
        JSONArray sessions = session.optJSONArray("sesiones");
        // If there are no cards, the method returns without any message, while missing sessions
        // get an explanatory dialog.
        if (cards == null || cards.length() == 0) return;
        if (sessions == null || sessions.length() == 0) {
            new AlertDialog.Builder(activity)
                    .setMessage("Necesita una sesión individual activa para registrar movimientos.")
                    .setPositiveButton("Aceptar", null).show();
            return;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(28, 16, 28, 16);
        TextView status = new TextView(activity);
        status.setText(client.optString("direccion") + "\n" +
                client.optString("telefono") + "\n" +
                Math.round(client.optDouble("distancia_metros")) + " m · cartera propia");
        box.addView(status);
        Spinner cardSelector = new Spinner(activity);
        Spinner sessionSelector = new Spinner(activity);
        Spinner actionSelector = new Spinner(activity);
        EditText amount = new EditText(activity);
        amount.setHint("Importe recibido (solo números)");
        amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER |
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText notes = new EditText(activity);
        notes.setHint("Motivo / observaciones de la visita");
        TextView errorText = new TextView(activity);
        ArrayList<String> cardLabels = new ArrayList<>();
        ArrayList<String> sessionLabels = new ArrayList<>();
        for (int index = 0; index < cards.length(); index++) {
            // Labels are added in array order, so a selector position indexes cards and sessions
            // directly when the payload is built.
            JSONObject card = cards.optJSONObject(index);
            cardLabels.add("Tarjeta " + card.optString("numero_tarjeta") +
                " · Saldo " + card.optString("saldo") +
                (card.isNull("ruta_cliente_id") ? " · Fuera del recorrido" : " · En ruta"));
        }
        for (int index = 0; index < sessions.length(); index++)
            sessionLabels.add(sessions.optJSONObject(index).optString("numero_sesion"));
        SelectorStyle.configure(cardSelector, cardLabels);
        SelectorStyle.configure(sessionSelector, sessionLabels);
        SelectorStyle.configure(actionSelector, new ArrayList<>(Arrays.asList(
                "Cobro en efectivo", "Visita sin cobro")));
        box.addView(cardSelector);
        box.addView(sessionSelector);
        box.addView(actionSelector);
        box.addView(amount);
        box.addView(notes);
        box.addView(errorText);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(client.optString("nombre"))
                .setView(box)
                .setNeutralButton("Cómo llegar", (ignoredDialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" +
                            client.optDouble("lat") + "," + client.optDouble("lng") +
                            "&travelmode=driving&dir_action=navigate")));
                    } catch (Exception ignoredError) {}
                })
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Registrar", null).create();
        // Created once per dialog, so every submission from it, including retries after an error,
        // carries the same evento_uuid.
        String eventId = UUID.randomUUID().toString();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    // A fix is required that is at most 120 000 ms old by ServerClock.age and
                    // accurate to 50 m, so an accuracy of 60 m is rejected.
                    if (location == null ||
                            ServerClock.age(location) > 120_000 ||
                            location.getAccuracy() > 50) {
                        errorText.setText("Actualice el GPS: precisión de hasta 50 m y posición actual.");
                        return;
                    }
                    JSONObject payload;
                    try {
                        boolean collection = actionSelector.getSelectedItemPosition() == 0;
                        // An empty or non-numeric amount throws and reaches the generic message
                        // below, as do amounts of 0 or less. A visit without collection instead
                        // needs a reason of at least 3 characters.
                        double importe = collection ? Double.parseDouble(amount.getText().toString()) : 0;
                        if (collection && (!Double.isFinite(importe) || importe <= 0)) throw new IllegalArgumentException();
                        if (!collection && notes.getText().toString().trim().length() < 3) {
                            errorText.setText("Indique el motivo de no cobro.");
                            return;
                        }
                        // getJSONObject and getLong throw when venta_id or id is missing, which
                        // also ends in the generic error.
                        payload = new JSONObject()
                            .put("evento_uuid", eventId)
                            .put("venta_id", cards.getJSONObject(cardSelector.getSelectedItemPosition()).getLong("venta_id"))
                            .put("sesion_id", sessions.getJSONObject(sessionSelector.getSelectedItemPosition()).getLong("id"))
                            .put("accion", collection ? "cobrar" : "no_cobro")
                            .put("monto", collection ? importe : JSONObject.NULL)
                            .put("observaciones", notes.getText().toString())
                            .put("latitud", location.getLatitude())
                            .put("longitud", location.getLongitude())
                            .put("precision_metros", location.getAccuracy())
                            .put("ocurrido_en", ServerClock.timestamp(vault, location));
                    } catch (Exception error) {
                        errorText.setText("Revise el importe y los datos seleccionados.");
                        return;
                    }
                    new AlertDialog.Builder(activity)
                        .setTitle("Confirmar movimiento")
                        .setMessage(payload.optString("accion").equals("cobrar")
                            ? "¿Confirmar efectivo recibido: " + payload.optString("monto") + "?"
                            : "¿Registrar esta visita sin cobro?")
                        .setNegativeButton("Volver", null)
                        .setPositiveButton("Confirmar", (confirmation, value) -> {
                    // The button stays disabled until the request ends, so a second tap cannot
                    // post the same movement twice.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    // The network call runs off the UI thread, and every dialog update is posted
                    // back to it.
                    new Thread(() -> {
                        try {
                            Api.request(vault, "POST", "/rutas/" + sessionId +
                                "/visita-adicional", payload);
                            activity.runOnUiThread(() -> {
                                dialog.dismiss();
                                Toast.makeText(activity, "Movimiento registrado en ruta y sesión", Toast.LENGTH_LONG).show();
                                refresh.run();
                            });
                        } catch (Exception error) {
                            activity.runOnUiThread(() -> {
                                // The server's error is shown and the button is re-enabled, so a
                                // retry rebuilds the payload with the same event id.
                                errorText.setText(error.getMessage());
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            });
                        }
                    }).start();
                        }).show();
                }));
        dialog.show();
    }
}
