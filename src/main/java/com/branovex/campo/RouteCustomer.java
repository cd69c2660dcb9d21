/*
 * Builds a display copy of a route's customer object, adding underscore fields for card number,
 * visit state, pending balance and instalment. Amounts are formatted in es-PY with the configured
 * currency symbol.
 */
package com.branovex.campo;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

final class RouteCustomer {
    private RouteCustomer() {}

    static JSONObject data(JSONObject route, JSONObject settings) {
        try {
            // The string round trip makes a separate copy, so the added fields never change the
            // route. If anything throws, such as a missing cliente, the route's own cliente (or
            // null) is returned.
            JSONObject customer = new JSONObject(route.getJSONObject("cliente").toString());
            JSONObject sale = route.optJSONObject("venta"); if (sale == null) sale = new JSONObject();
            String sign = settings.optJSONObject("moneda") == null ? "₲" : settings.optJSONObject("moneda").optString("simbolo", "₲");
            NumberFormat money = NumberFormat.getNumberInstance(new Locale("es", "PY")); money.setMaximumFractionDigits(2);
            // Fallbacks run in order: estado_visita, then estado, then pendiente; total_pendiente,
            // then monto_total, then 0. Underscores become spaces, so en_curso shows as "en
            // curso".
            return customer.put("_ruta", true).put("_tarjeta", sale.optString("numero_tarjeta", "—"))
                    .put("_estado", route.optString("estado_visita", route.optString("estado", "pendiente")).replace('_', ' '))
                    .put("_saldo", sign + " " + money.format(sale.optDouble("total_pendiente", route.optDouble("monto_total", 0))))
                    .put("_cuota", sign + " " + money.format(sale.optDouble("monto_cuota", 0)));
        } catch (Exception error) { return route.optJSONObject("cliente"); }
    }
}
