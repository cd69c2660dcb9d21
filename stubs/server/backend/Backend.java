/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) over an in-memory store seeded from stubs/server/seed.json ("{hoy}" and
 * "{mes}" there become today's date and month). It answers every call the app makes from that data:
 * lists with search, filters and pages of 10, details with their related records, the catalog and
 * dashboard computed from the records, and writes that change them. Every call but login, informacion
 * and the clients' photos (stubs/server/photo.png under each name a client holds) needs a token that
 * login handed out. Exports are PDF or .xlsx (fastexcel). Each request is logged for tests to read.
 * Run alone: java backend.Backend [port].
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    public final JSONObject data;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> tokens = new HashMap<>();
    private final HttpServer server;
    private String base;

    private Backend(int port) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        data = new JSONObject(seed.replace("{hoy}", LocalDate.now().toString()).replace("{mes}", YearMonth.now().toString()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(int port) throws Exception { return new Backend(port); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de prueba en http://127.0.0.1:" + backend.port());
    }

    /** An answer other than JSON: status, content type and bytes. */
    private static final class Reply extends RuntimeException {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { super(null, null, false, false); this.status = status; this.type = type; this.body = body; }
        static Reply error(int status, String message) {
            return new Reply(status, "application/json", ("{\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            log.add(method + " " + path + (raw == null ? "" : "?" + raw) + (text.isEmpty() ? "" : " " + text));
            Object answer = route(method, path.replaceAll("/+$", ""), query, body, exchange.getRequestHeaders().getFirst("Authorization"));
            reply = answer instanceof Reply ? (Reply) answer : new Reply(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Reply error) {
            reply = error;
        } catch (Exception error) {
            reply = Reply.error(500, "Error interno: " + error.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Object route(String method, String path, Map<String, String> query, JSONObject body, String authorization) throws Exception {
        if (path.equals("/movil/login") && method.equals("POST")) return login(body);
        if (path.equals("/movil/informacion")) return data.getJSONObject("informacion");
        if (path.startsWith("/img/clients/")) return photo(path.substring(13));
        Long user = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
        if (user == null) throw Reply.error(401, "La sesión venció. Ingrese nuevamente.");
        JSONObject me = find("usuarios", user);
        String[] p = path.split("/");
        if (path.equals("/movil/logout")) { tokens.remove(authorization.replace("Bearer ", "")); return message("Sesión cerrada."); }
        if (path.equals("/movil/admin/catalogo")) return catalog();
        if (path.equals("/movil/admin/dashboard")) return dashboard();
        if (path.startsWith("/movil/admin/modulos/") && p.length == 5) return list(p[4], query);
        if (path.startsWith("/movil/admin/modulos/") && p.length == 6) return detail(p[4], id(p[5]));
        if (path.equals("/movil/admin/mesa")) return desk(query);
        if (path.equals("/movil/admin/monitoreo")) return monitor(query);
        if (path.startsWith("/movil/admin/acciones/") && p.length == 6) return action(p[4], id(p[5]), body, me);
        if (path.startsWith("/api/movil/admin/exportar/") && p.length == 8) return export(p[5], id(p[6]), p[7]);
        if (path.equals("/api/avisos/dispositivos")) return devices(method, body, user);
        if (path.startsWith("/api/avisos")) return notices(method, p, query);
        if (path.matches("/api/(clientes|productos)(/\\d+)?")) return master(method, p[2], p.length > 3 ? id(p[3]) : 0, body);
        if (path.equals("/api/ventas") && method.equals("POST")) return sale(body);
        if (path.equals("/api/rutas")) return routes(me);
        if (path.matches("/api/rutas/\\d+")) return new JSONObject().put("ruta", routeView(find("rutas", id(p[3]))));
        if (path.matches("/api/rutas/\\d+/cercanos")) return nearby(find("rutas", id(p[3])), query);
        if (path.matches("/api/rutas/\\d+/ubicacion")) return location(find("rutas", id(p[3])), body, user);
        if (path.matches("/api/rutas/\\d+/visita-adicional")) return extraVisit(body, me);
        throw Reply.error(404, "Ruta no disponible: " + path);
    }

    private JSONObject login(JSONObject body) throws Exception {
        for (JSONObject user : table("usuarios"))
            if ((user.optString("usuario").equals(body.optString("usuario")) || user.optString("email").equals(body.optString("usuario"))) && user.optString("password").equals(body.optString("password"))) {
                if (user.optString("estado").equals("inactivo")) throw Reply.error(422, "El usuario está inactivo.");
                String token = UUID.randomUUID().toString(); tokens.put(token, user.getLong("id"));
                return new JSONObject().put("token", token).put("modo", user.optString("rol").equals("administrador") ? "administrador" : "cobrador")
                        .put("empresa", data.getString("empresa")).put("usuario", new JSONObject().put("id", user.getLong("id")).put("name", user.optString("name")));
            }
        throw Reply.error(422, "Usuario o contraseña incorrectos.");
    }

    // ---- the store ----
    private List<JSONObject> table(String name) {
        JSONArray rows = data.optJSONObject("tablas").optJSONArray(name); List<JSONObject> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) list.add(rows.optJSONObject(i));
        return list;
    }
    private JSONObject find(String name, long id) {
        for (JSONObject row : table(name)) if (row.optLong("id") == id) return row;
        throw Reply.error(404, "Registro no encontrado.");
    }
    private JSONObject insert(String name, JSONObject row) throws Exception {
        long next = 1; for (JSONObject item : table(name)) next = Math.max(next, item.optLong("id") + 1);
        data.getJSONObject("tablas").getJSONArray(name).put(row.put("id", next)); return row;
    }
    private void remove(String name, long id) throws Exception {
        JSONArray rows = data.getJSONObject("tablas").getJSONArray(name);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optLong("id") == id) { rows.remove(i); return; }
    }
    private static JSONObject merge(JSONObject target, JSONObject values) throws Exception {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) { String key = keys.next(); if (!key.equals("id")) target.put(key, values.get(key)); }
        return target;
    }
    private static long id(String text) { try { return Long.parseLong(text); } catch (NumberFormatException e) { throw Reply.error(404, "Registro no encontrado."); } }
    private static JSONObject message(String text) throws Exception { return new JSONObject().put("message", text); }
    private static String today() { return LocalDate.now().toString(); }
    /** A row as the app sees it: no password, and a client's photo names as this server's URLs. */
    private JSONObject copy(JSONObject row) throws Exception {
        JSONObject out = new JSONObject(row.toString()); out.remove("password");
        for (String photo : new String[]{"foto_casa", "foto_cliente"}) if (!out.optString(photo).isEmpty()) out.put(photo + "_url", base + "/img/clients/" + out.getString(photo));
        return out;
    }
    /** A photo that a client holds, served without a token from the one placeholder image. */
    private Reply photo(String name) throws Exception {
        if (filter(table("clientes"), c -> c.optString("foto_casa").equals(name) || c.optString("foto_cliente").equals(name)).isEmpty()) throw Reply.error(404, "Imagen no encontrada.");
        return new Reply(200, "image/png", Files.readAllBytes(Paths.get("stubs/server/photo.png")));
    }

    // ---- reads ----
    private JSONObject catalog() throws Exception {
        JSONObject settings = data.getJSONObject("configuracion_app");
        return new JSONObject().put("modulos", data.getJSONArray("modulos")).put("maps_key", settings.optString("maps_key"))
                .put("prefijo_telefono", settings.optString("prefijo_telefono")).put("fecha", today()).put("empresa", data.getString("empresa"));
    }

    private JSONObject dashboard() throws Exception {
        double today = 0, month = 0, balance = 0, overdue = 0; int accounts = 0, sessions = 0;
        Map<String, Double> series = new java.util.TreeMap<>(); Map<Long, Double> collectors = new java.util.TreeMap<>();
        for (JSONObject payment : table("cobranzas")) {
            if (!payment.optString("estado").equals("activo")) continue;
            double amount = payment.optDouble("monto_cobrado", 0); String date = payment.optString("fecha_cobro");
            if (date.equals(today())) today += amount;
            if (date.startsWith(YearMonth.now().toString())) month += amount;
            if (date.length() >= 7) series.merge(date.substring(0, 7), amount, Double::sum);
            collectors.merge(payment.optLong("cobrador_id"), amount, Double::sum);
        }
        for (JSONObject sale : table("ventas")) {
            if (!sale.optString("estado").equals("activa") || sale.optDouble("total_pendiente", 0) <= 0) continue;
            balance += sale.optDouble("total_pendiente"); accounts++;
            if (sale.optString("fecha_primer_vencimiento").compareTo(today()) < 0) overdue += sale.optDouble("monto_cuota", 0);
        }
        for (JSONObject session : table("sesiones")) if (session.optString("estado").equals("activa")) sessions++;
        JSONArray monthly = new JSONArray(), perCollector = new JSONArray();
        for (Map.Entry<String, Double> entry : series.entrySet()) monthly.put(new JSONObject().put("mes", entry.getKey()).put("monto", entry.getValue()));
        for (Map.Entry<Long, Double> entry : collectors.entrySet()) perCollector.put(new JSONObject().put("cobrador", find("usuarios", entry.getKey()).optString("name")).put("cobrado", entry.getValue()));
        return new JSONObject().put("operacion", new JSONObject().put("cobrado_hoy", today).put("cobrado_mes", month).put("saldo", balance)
                .put("vencido", overdue).put("cuentas", accounts).put("sesiones", sessions)).put("serieMensual", monthly).put("recaudacionCobradores", perCollector);
    }

    /** The table and the rows a module lists. */
    private List<JSONObject> rows(String module) throws Exception {
        switch (module) {
            case "cobrar": return filter(table("ventas"), sale -> sale.optString("estado").equals("activa"));
            case "cartera": return filter(table("usuarios"), user -> user.optString("rol").equals("cobrador"));
            case "dia": return filter(table("cobranzas"), payment -> payment.optString("fecha_cobro").equals(today()));
            case "monitoreo": return table("rutas");
            default: return table(module);
        }
    }
    private static List<JSONObject> filter(List<JSONObject> rows, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>(); for (JSONObject row : rows) if (keep.test(row)) out.add(row); return out;
    }

    private JSONObject list(String module, Map<String, String> query) throws Exception {
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT), state = query.getOrDefault("estado", ""),
                month = query.getOrDefault("mes", ""), card = query.getOrDefault("tarjeta", ""), cedula = query.getOrDefault("cedula", "");
        long collector = query.containsKey("cobrador_id") ? id(query.get("cobrador_id")) : 0;
        List<JSONObject> found = filter(rows(module), row -> {
            if (!search.isEmpty() && !row.toString().toLowerCase(Locale.ROOT).contains(search)) return false;
            if (!state.isEmpty() && !row.optString("estado").equals(state)) return false;
            String dates = row.optString("fecha") + row.optString("mes_referencia") + row.optString("fecha_cobro") + row.optString("fecha_nota");
            if (!month.isEmpty() && !dates.isEmpty() && !dates.contains(month)) return false;
            if (collector > 0 && (row.has("cobrador_id") || row.has("user_id")) && row.optLong("cobrador_id", row.optLong("user_id")) != collector) return false;
            if (!card.isEmpty() && !row.optString("numero_tarjeta").equals(card)) return false;
            return cedula.isEmpty() || row.has("cliente_id") && find("clientes", row.optLong("cliente_id")).optString("cedula").equals(cedula);
        });
        int page = Math.max(1, query.containsKey("page") ? (int) id(query.get("page")) : 1), pages = Math.max(1, (found.size() + 9) / 10);
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * 10; i < Math.min(found.size(), page * 10); i++) rows.put(copy(found.get(i)));
        JSONArray columns = data.getJSONObject("columnas").optJSONArray(module);
        return new JSONObject().put("data", rows).put("columnas", columns == null ? new JSONArray() : columns)
                .put("total", found.size()).put("pagina", page).put("paginas", pages);
    }

    private JSONObject detail(String module, long id) throws Exception {
        String name = module.equals("cobrar") ? "ventas" : module.equals("cartera") ? "usuarios" : module.equals("dia") ? "cobranzas" : module.equals("monitoreo") ? "rutas" : module;
        JSONObject record = copy(find(name, id)), detail = new JSONObject();
        if (name.equals("clientes")) detail.put("cliente", record).put("ventas", new JSONArray(filter(table("ventas"), s -> s.optLong("cliente_id") == id)));
        else if (record.has("cliente_id")) detail.put("cliente", copy(find("clientes", record.optLong("cliente_id"))));
        else if (record.has("venta_id")) detail.put("cliente", copy(find("clientes", find("ventas", record.optLong("venta_id")).optLong("cliente_id"))));
        if (name.equals("productos")) detail.put("producto", record);
        if (name.equals("usuarios")) detail.put("usuario", record).put("cartera", new JSONArray(filter(table("ventas"), s -> s.optLong("cobrador_id") == id)));
        if (name.equals("rutas")) detail.put("ruta", routeView(find("rutas", id))).put("eventos", new JSONArray(filter(table("eventos"), e -> e.optLong("ruta_id") == id)));
        if (name.equals("ventas")) detail.put("cobros", new JSONArray(filter(table("cobranzas"), c -> c.optLong("venta_id") == id)))
                .put("notas", new JSONArray(filter(table("notas"), n -> n.optLong("venta_id") == id)));
        if (name.equals("sesiones")) detail.put("cobros", new JSONArray(filter(table("cobranzas"), c -> c.optLong("sesion_id") == id)));
        return new JSONObject().put("registro", record).put("detalle", detail);
    }

    private JSONObject routeView(JSONObject route) throws Exception {
        JSONObject view = new JSONObject(route.toString()); JSONArray points = view.optJSONArray("clientes");
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            point.put("cliente", copy(find("clientes", point.optLong("cliente_id")))).put("venta", copy(find("ventas", point.optLong("venta_id"))));
        }
        return view;
    }

    private JSONObject desk(Map<String, String> query) throws Exception {
        JSONObject session = copy(find("sesiones", id(query.getOrDefault("sesion_id", "0")))); long sessionId = session.getLong("id");
        session.put("usuario", copy(find("usuarios", session.optLong("user_id"))));
        JSONObject answer = new JSONObject().put("sesion", session).put("cobros", new JSONArray(filter(table("cobranzas"), c -> c.optLong("sesion_id") == sessionId)));
        if (!query.getOrDefault("tarjeta", "").isEmpty() || !query.getOrDefault("cedula", "").isEmpty()) {
            JSONArray sales = list("ventas", query).getJSONArray("data"), owing = new JSONArray();
            for (int i = 0; i < sales.length(); i++) if (sales.getJSONObject(i).optString("estado").equals("activa") && sales.getJSONObject(i).optDouble("total_pendiente", 0) > 0) owing.put(sales.getJSONObject(i));
            boolean paid = sales.length() > 0 && owing.length() == 0;
            answer.put("ventas", owing).put("sin_deuda", paid).put("message", paid ? "La cuenta no tiene deuda pendiente." : owing.length() + " cuentas encontradas.");
        }
        return answer;
    }

    private JSONObject monitor(Map<String, String> query) throws Exception {
        String month = query.getOrDefault("mes", ""); long collector = query.containsKey("cobrador_id") ? id(query.get("cobrador_id")) : 0, since = id(query.getOrDefault("desde", "0"));
        JSONArray routes = new JSONArray(); List<Long> ids = new ArrayList<>();
        for (JSONObject route : table("rutas"))
            if (route.optString("fecha").startsWith(month) && (collector == 0 || route.optLong("user_id") == collector)) { routes.put(routeView(route)); ids.add(route.getLong("id")); }
        return new JSONObject().put("rutas", routes).put("eventos", new JSONArray(filter(table("eventos"), e -> ids.contains(e.optLong("ruta_id")) && e.optLong("id") > since)));
    }

    private JSONObject routes(JSONObject me) throws Exception {
        JSONObject settings = data.getJSONObject("configuracion_app");
        return new JSONObject().put("rutas", new JSONArray(filter(table("rutas"), r -> r.optLong("user_id") == me.optLong("id"))))
                .put("sesiones", new JSONArray(filter(table("sesiones"), s -> s.optLong("user_id") == me.optLong("id") && s.optString("estado").equals("activa"))))
                .put("moneda", settings.getJSONObject("moneda")).put("prefijo_telefono", settings.optString("prefijo_telefono")).put("maps_key", settings.optString("maps_key"));
    }

    private JSONObject nearby(JSONObject route, Map<String, String> query) throws Exception {
        double lat = Double.parseDouble(query.get("latitud")), lng = Double.parseDouble(query.get("longitud"));
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject client : filter(table("clientes"), c -> c.optLong("cobrador_id") == route.optLong("user_id"))) {
            double distance = meters(lat, lng, client.optDouble("latitud"), client.optDouble("longitud"));
            if (distance > 2000) continue;
            JSONArray cards = new JSONArray();
            for (JSONObject sale : filter(table("ventas"), s -> s.optLong("cliente_id") == client.optLong("id") && s.optString("estado").equals("activa"))) {
                Object point = JSONObject.NULL; JSONArray points = route.optJSONArray("clientes");
                for (int i = 0; points != null && i < points.length(); i++) if (points.getJSONObject(i).optLong("venta_id") == sale.getLong("id")) point = points.getJSONObject(i).getLong("id");
                cards.put(new JSONObject().put("venta_id", sale.getLong("id")).put("numero_tarjeta", sale.optString("numero_tarjeta")).put("saldo", sale.opt("total_pendiente")).put("ruta_cliente_id", point));
            }
            near.add(new JSONObject().put("nombre", client.optString("nombres") + " " + client.optString("apellidos")).put("direccion", client.optString("direccion"))
                    .put("telefono", client.optString("telefono")).put("distancia_metros", distance).put("lat", client.optDouble("latitud")).put("lng", client.optDouble("longitud")).put("tarjetas", cards));
        }
        near.sort((a, b) -> Double.compare(a.optDouble("distancia_metros"), b.optDouble("distancia_metros")));
        return new JSONObject().put("clientes", new JSONArray(near));
    }
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object notices(String method, String[] p, Map<String, String> query) throws Exception {
        if (p.length == 4 && p[3].equals("leidos")) { for (JSONObject notice : table("avisos")) notice.put("leido", 1); return message("Avisos marcados como leídos."); }
        if (p.length == 5 && p[4].equals("leido")) { find("avisos", id(p[3])).put("leido", 1); return message("Aviso leído."); }
        if (p.length == 5 && p[4].equals("pdf")) return new Reply(200, "application/pdf", pdf(find("avisos", id(p[3])).optString("titulo")));
        String reading = query.getOrDefault("lectura", "todos"), from = query.getOrDefault("desde", ""), to = query.getOrDefault("hasta", ""), kind = query.getOrDefault("tipo", "");
        List<JSONObject> found = filter(table("avisos"), n -> (reading.equals("todos") || (n.optInt("leido") == 1) == reading.equals("leidos"))
                && (from.isEmpty() || n.optString("publicado_en").compareTo(from) >= 0) && (to.isEmpty() || n.optString("publicado_en").substring(0, 10).compareTo(to) <= 0)
                && (kind.isEmpty() || n.optString("tipo").equals(kind)));
        found.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        int page = Math.max(1, (int) id(query.getOrDefault("page", "1"))), unread = filter(table("avisos"), n -> n.optInt("leido") == 0).size();
        JSONArray items = new JSONArray(); for (int i = (page - 1) * 10; i < Math.min(found.size(), page * 10); i++) items.put(found.get(i));
        return new JSONObject().put("total", found.size()).put("sin_leer", unread).put("hay_mas", page * 10 < found.size()).put("mensajes", items);
    }

    private JSONObject devices(String method, JSONObject body, long user) throws Exception {
        remove("dispositivos", table("dispositivos").stream().filter(d -> d.optString("token").equals(body.optString("token"))).mapToLong(d -> d.optLong("id")).findFirst().orElse(0));
        if (method.equals("POST")) insert("dispositivos", new JSONObject().put("token", body.optString("token")).put("paquete", body.optString("paquete")).put("user_id", user));
        return message(method.equals("POST") ? "Dispositivo registrado." : "Dispositivo eliminado.");
    }

    /** An export lists the record's fields, then each list of its detail as a table, in a PDF or an .xlsx workbook. */
    private Reply export(String module, long id, String format) throws Exception {
        JSONObject found = detail(module, id), record = found.getJSONObject("registro"), detail = found.getJSONObject("detalle");
        List<List<Object>> rows = new ArrayList<>();
        rows.add(List.of(module + " " + record.optString("numero_sesion", record.optString("numero_nota", record.optString("name", "#" + id)))));
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) { String key = keys.next(); rows.add(List.of(key, record.get(key))); }
        for (Iterator<String> keys = detail.keys(); keys.hasNext(); ) {
            String name = keys.next(); JSONArray items = detail.optJSONArray(name);
            if (items == null || items.length() == 0) continue;
            List<Object> columns = new ArrayList<>(); items.getJSONObject(0).keys().forEachRemaining(columns::add);
            rows.add(List.of(name)); rows.add(columns);
            for (int i = 0; i < items.length(); i++) { List<Object> cells = new ArrayList<>(); for (Object column : columns) cells.add(items.getJSONObject(i).opt((String) column)); rows.add(cells); }
        }
        if (format.equals("pdf")) return new Reply(200, "application/pdf", pdf(rows.stream().map(row -> row.stream().map(cell -> Objects.toString(cell, "")).collect(Collectors.joining(" · "))).toArray(String[]::new)));
        ByteArrayOutputStream out = new ByteArrayOutputStream(); Workbook book = new Workbook(out, "Campo", "1.0"); Worksheet sheet = book.newWorksheet(module);
        for (int r = 0; r < rows.size(); r++) for (int c = 0; c < rows.get(r).size(); c++) {
            Object cell = rows.get(r).get(c);
            if (cell instanceof Number) sheet.value(r, c, (Number) cell); else if (cell != null) sheet.value(r, c, cell.toString());
        }
        book.finish();
        return new Reply(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
    }
    /** A one-page PDF of the lines, long ones wrapped. */
    private static byte[] pdf(String... lines) throws Exception {
        StringBuilder text = new StringBuilder("BT /F1 9 Tf 12 TL 40 810 Td");
        for (String line : lines) for (int i = 0; i == 0 || i < line.length(); i += 110)
            text.append(" (").append(line.substring(i, Math.min(line.length(), i + 110)).replaceAll("[()\\\\]", "")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream(); StringBuilder xref = new StringBuilder();
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes(("xref\n0 6\n0000000000 65535 f \n" + xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    // ---- writes ----
    private JSONObject master(String method, String name, long id, JSONObject body) throws Exception {
        if (method.equals("DELETE")) {
            if (name.equals("clientes") && !filter(table("ventas"), s -> s.optLong("cliente_id") == id).isEmpty())
                throw Reply.error(422, "El cliente tiene operaciones vinculadas y no se puede eliminar.");
            find(name, id); remove(name, id); return message("Registro eliminado.");
        }
        body.remove("editar_cedula");
        JSONObject record = method.equals("PUT") ? merge(find(name, id), body) : insert(name, merge(new JSONObject(), body));
        return message(method.equals("PUT") ? "Registro actualizado." : "Registro creado.").put("data", record);
    }

    private JSONObject sale(JSONObject body) throws Exception {
        JSONObject client = find("clientes", body.optLong("cliente_id"));
        JSONObject sale = merge(new JSONObject(), body).put("cliente_nombre", client.optString("nombres") + " " + client.optString("apellidos"))
                .put("total_pendiente", body.optDouble("total") - body.optDouble("entrega_inicial", 0)).put("fecha", today()).put("estado", "activa");
        return message("Venta registrada.").put("data", insert("ventas", sale));
    }

    private JSONObject payment(JSONObject body, long collector, String state) throws Exception {
        JSONObject sale = find("ventas", body.optLong("venta_id"));
        if (body.isNull("sesion_id")) throw Reply.error(422, "Seleccione una sesión de cobranza.");
        double amount = body.optDouble("monto", 0);
        if (state.equals("activo") && !(amount > 0)) throw Reply.error(422, "El monto debe ser mayor a cero.");
        for (JSONObject done : table("cobranzas")) if (body.has("operacion_uuid") && done.optString("operacion_uuid").equals(body.optString("operacion_uuid"))) return message("Cobro ya registrado.");
        long number = table("cobranzas").size() + 1;
        insert("cobranzas", new JSONObject().put("numero_recibo", String.format("R-%04d", number)).put("venta_id", sale.getLong("id")).put("numero_tarjeta", sale.optString("numero_tarjeta"))
                .put("cliente_nombre", sale.optString("cliente_nombre")).put("monto_cobrado", state.equals("activo") ? amount : 0).put("estado", state)
                .put("fecha_hora", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).put("fecha_cobro", body.optString("fecha_cobro", today()).isEmpty() ? today() : body.optString("fecha_cobro", today()))
                .put("sesion_id", body.optLong("sesion_id")).put("cobrador_id", body.optLong("cobrador_id", collector)).put("metodo_pago", body.optString("metodo_pago", "efectivo"))
                .put("observaciones", body.optString("observaciones")).put("operacion_uuid", body.optString("operacion_uuid")));
        if (state.equals("activo")) balance(sale, -amount);
        return message(state.equals("activo") ? "Cobro registrado." : "No cobrado registrado.");
    }
    private static void balance(JSONObject sale, double change) throws Exception {
        double left = Math.max(0, sale.optDouble("total_pendiente", 0) + change);
        sale.put("total_pendiente", left).put("estado", left == 0 ? "completada" : "activa");
    }

    private JSONObject action(String action, long id, JSONObject body, JSONObject me) throws Exception {
        switch (action) {
            case "crear-sesion": {
                JSONObject session = insert("sesiones", new JSONObject().put("numero_sesion", String.format("S-%04d", table("sesiones").size() + 1)).put("mes_referencia", body.optString("mes"))
                        .put("tipo", body.optString("tipo", "individual")).put("estado", "activa").put("user_id", body.optLong("cobrador_id", me.getLong("id"))).put("cobrador_id", body.optLong("cobrador_id", me.getLong("id"))));
                return message("Sesión creada.").put("data", session);
            }
            case "finalizar-sesion": find("sesiones", id).put("estado", "finalizada"); return message("Sesión finalizada.");
            case "cobrar": return payment(body, me.getLong("id"), "activo");
            case "no-cobrado": return payment(body, me.getLong("id"), "no_cobrado");
            case "anular-cobro": case "anular-movimiento": {
                JSONObject payment = find("cobranzas", id);
                if (payment.optString("estado").equals("activo")) balance(find("ventas", payment.optLong("venta_id")), payment.optDouble("monto_cobrado", 0));
                payment.put("estado", "anulado").put("motivo_anulacion", body.optString("motivo")); return message("Movimiento anulado.");
            }
            case "crear-nota": {
                if (!(body.optDouble("monto_descuento", 0) + body.optDouble("monto_efectivo", 0) > 0)) throw Reply.error(422, "El monto debe ser mayor a cero.");
                JSONObject note = insert("notas", merge(new JSONObject(), body).put("numero_nota", String.format("NC-%04d", table("notas").size() + 1)).put("estado", "activa").put("fecha_nota", today()));
                if (body.optString("aplicar_automaticamente").equals("1")) applyNote(note);
                return message("Nota de crédito creada.").put("data", note);
            }
            case "editar-nota": merge(find("notas", id), body); return message("Nota actualizada.");
            case "aplicar-nota": applyNote(find("notas", id)); return message("Nota aplicada.");
            case "anular-nota": {
                JSONObject note = find("notas", id);
                if (note.optString("estado").equals("aplicada")) balance(find("ventas", note.optLong("venta_id")), note.optDouble("monto_descuento", 0) + note.optDouble("monto_efectivo", 0));
                note.put("estado", "anulada").put("motivo_anulacion", body.optString("motivo")); return message("Nota anulada.");
            }
            case "anular-venta": find("ventas", id).put("estado", "anulada").put("motivo_anulacion", body.optString("motivo")); return message("Venta anulada.");
            case "editar-venta": {
                authorize(body, me); JSONObject sale = find("ventas", id); double paid = sale.optDouble("total", 0) - sale.optDouble("entrega_inicial", 0) - sale.optDouble("total_pendiente", 0);
                body.remove("password_autorizacion"); merge(sale, body);
                double total = sale.optDouble("subtotal", 0) * (1 + sale.optDouble("interes_porcentaje", 0) / 100), financed = total - sale.optDouble("entrega_inicial", 0);
                sale.put("total", total).put("monto_cuota", financed / Math.max(1, sale.optInt("cantidad_cuotas", 1)))
                        .put("total_pendiente", body.has("saldo_objetivo") ? body.optDouble("saldo_objetivo") : Math.max(0, financed - paid));
                return message("Financiamiento actualizado.");
            }
            case "ajustar-saldo": authorize(body, me); find("ventas", id).put("total_pendiente", body.optDouble("saldo", 0)).put("motivo_ajuste", body.optString("motivo")); return message("Saldo ajustado.");
            case "crear-ruta": {
                JSONArray sales = body.optJSONArray("ventas"), points = new JSONArray(); long next = 1;
                for (JSONObject route : table("rutas")) for (int i = 0; i < route.getJSONArray("clientes").length(); i++) next = Math.max(next, route.getJSONArray("clientes").getJSONObject(i).getLong("id") + 1);
                for (int i = 0; sales != null && i < sales.length(); i++) {
                    JSONObject sale = find("ventas", sales.getLong(i));
                    points.put(new JSONObject().put("id", next++).put("cliente_id", sale.optLong("cliente_id")).put("venta_id", sale.getLong("id")).put("orden", i + 1).put("estado_visita", "pendiente"));
                }
                body.remove("ventas");
                return message("Ruta creada y asignada.").put("data", insert("rutas", merge(new JSONObject(), body).put("estado", "pendiente").put("user_id", body.optLong("cobrador_id")).put("clientes", points)));
            }
            case "visita-ruta": {
                JSONObject route = find("rutas", body.optLong("ruta_id")); JSONArray points = route.getJSONArray("clientes"); boolean found = false, pending = false;
                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = points.getJSONObject(i);
                    if (point.optLong("id") == body.optLong("punto_id")) { point.put("estado_visita", body.optString("estado")); found = true; }
                    pending |= point.optString("estado_visita").equals("pendiente");
                }
                if (!found) throw Reply.error(422, "La visita ya no pertenece a esta ruta.");
                route.put("estado", pending ? "en_proceso" : "completada"); return message("Visita registrada.");
            }
            case "eliminar-categoria": find("categorias", id); remove("categorias", id); return message("Categoría eliminada.");
            default:
                if (!action.startsWith("guardar-")) throw Reply.error(404, "Acción no disponible.");
                if (!body.optString("password_confirmation").equals(body.optString("password"))) throw Reply.error(422, "La confirmación no coincide con la contraseña.");
                String name = action.substring(8); body.remove("password_confirmation");
                return message("Registro guardado.").put("data", id > 0 ? merge(find(name, id), body) : insert(name, merge(new JSONObject(), body)));
        }
    }
    private static void authorize(JSONObject body, JSONObject me) {
        if (!body.optString("password_autorizacion").equals(me.optString("password"))) throw Reply.error(422, "El código de autorización no es válido.");
    }
    private void applyNote(JSONObject note) throws Exception {
        if (!note.optString("estado").equals("activa")) throw Reply.error(422, "La nota no está activa.");
        balance(find("ventas", note.optLong("venta_id")), -(note.optDouble("monto_descuento", 0) + note.optDouble("monto_efectivo", 0)));
        note.put("estado", "aplicada");
    }

    /** A fix is stored as a monitor event when its server-clock stamp lies within five minutes of now. */
    private JSONObject location(JSONObject route, JSONObject body, long user) throws Exception {
        long skew;
        try { skew = Math.abs(OffsetDateTime.parse(body.getString("ocurrido_en")).toInstant().toEpochMilli() - System.currentTimeMillis()); }
        catch (Exception e) { skew = Long.MAX_VALUE; }
        if (skew > 5 * 60 * 1000) return new JSONObject().put("aceptado", false).put("motivo", "La hora de la ubicación no coincide con la del servidor.");
        insert("eventos", new JSONObject().put("ruta_id", route.getLong("id")).put("user_id", user).put("latitud", body.optDouble("latitud")).put("longitud", body.optDouble("longitud"))
                .put("precision_metros", body.optDouble("precision_metros")).put("ocurrido_en", body.optString("ocurrido_en")).put("evento_uuid", body.optString("evento_uuid")).put("aceptado", 1));
        if (route.optString("estado").equals("pendiente")) route.put("estado", "en_proceso");
        return new JSONObject().put("aceptado", true);
    }

    private JSONObject extraVisit(JSONObject body, JSONObject me) throws Exception {
        body.put("operacion_uuid", body.optString("evento_uuid")).put("cobrador_id", me.getLong("id")).put("fecha_cobro", today());
        return payment(body, me.getLong("id"), body.optString("accion").equals("cobrar") ? "activo" : "no_cobrado");
    }
}
