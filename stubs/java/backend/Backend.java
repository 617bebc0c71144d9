/*
 * Stand-in for the app's PHP backend (iphone_setpost.php, send_link.php) and for the
 * geocoding service (/maps/api/geocode/json, reverse by latlng= and forward by address=), for
 * local runs and tests.
 * State lives in memory and is loaded from stubs/seed.json (or -Dbackend.seed) at start.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {

    private static final List<String> OPEN = Arrays.asList("1", "2", "5", "6", "8");
    private static final List<String> CLOSED = Arrays.asList("3", "4", "7", "9");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> details = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final List<String> queries = new ArrayList<>();
    private final JsonArray makes;
    private final JsonArray models;
    private final JsonArray shops;
    private final JsonArray addresses;
    private int nextUserId;
    private int nextDetailId;
    private int nextOrderId;
    private HttpServer server;
    private ExecutorService executor;

    private Backend(JsonObject seed) {
        nextUserId = load(seed.getAsJsonArray("users"), users);
        nextDetailId = load(seed.getAsJsonArray("order_details"), details);
        nextOrderId = load(seed.getAsJsonArray("orders"), orders);
        makes = seed.getAsJsonArray("makes");
        models = seed.getAsJsonArray("models");
        shops = seed.getAsJsonArray("shops");
        addresses = seed.getAsJsonArray("addresses");
    }

    public static Backend start(int port) {
        String path = System.getProperty("backend.seed", "stubs/seed.json");
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            Backend backend = new Backend(new Gson().fromJson(reader, JsonObject.class));
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            backend.server.createContext("/", backend::handle);
            backend.executor = Executors.newFixedThreadPool(4);
            backend.server.setExecutor(backend.executor);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized JsonObject user(String id) {
        return users.get(id);
    }

    public synchronized JsonObject order(String id) {
        return orders.get(id);
    }

    public synchronized JsonObject orderDetail(String id) {
        return details.get(id);
    }

    /** The raw query of each request so far, as it travelled in the URL. */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // A form body (the sign-in and sign-up password) adds its fields to the query's.
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String body;
            String type = "application/json";
            synchronized (this) {
                queries.add(ex.getRequestURI().getRawQuery());
                if (path.equals("/iphone_setpost.php")) {
                    JsonArray reply = new JsonArray();
                    reply.add(action(q));
                    body = gson.toJson(reply);
                } else if (path.equals("/send_link.php")) {
                    type = "text/plain";
                    body = findByEmail(q.get("email")) != null ? "success" : "invalid";
                } else if (path.equals("/maps/api/geocode/json")) {
                    // Only address and latlng are read, and a request with both runs the forward
                    // search. Any other parameter, such as the key the Google Geocoding API
                    // requires, is ignored here.
                    body = gson.toJson(q.containsKey("address") ? search(q.get("address")) : geocode(q.get("latlng")));
                } else {
                    send(ex, 404, "text/plain", "Not found");
                    return;
                }
            }
            send(ex, 200, type, body);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "Server error: " + e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            q.put(decode(key), decode(value));
        }
        return q;
    }

    // A value that is not valid percent-encoding is taken as it is.
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ---- actions of iphone_setpost.php ----

    private JsonObject action(Map<String, String> q) {
        switch (value(q, "action")) {
            case "signin": return signin(q);
            case "signup": return signup(q);
            case "edit_player_id": return setUserField(q.get("user_id"), "player_id", q.get("push_device_id"));
            case "update_my_location": return updateLocation(q);
            case "update_availability": return updateAvailability(q);
            case "get_make_model": return makeModel();
            case "get_nearby_shops": return nearbyShops(q);
            case "get_available_drivers": return availableDrivers(q);
            case "create_order_details": return createOrderDetails(q);
            case "ping_to_driver": return pingToDriver(q);
            case "get_my_orders": return myOrders(q);
            case "get_order_from_id": return orderFromId(q);
            case "update_order_status": return updateOrderStatus(q);
            case "give_rating": return giveRating(q);
            default: return status("error");
        }
    }

    private JsonObject signin(Map<String, String> q) {
        JsonObject user = findByEmail(q.get("email"));
        if (user == null || !str(user, "password").equals(q.get("password"))) {
            return status("invalid");
        }
        if (str(user, "act").equals("0")) {
            return status("disabled_user");
        }
        String device = value(q, "device_id");
        String stored = str(user, "device_id");
        if (!stored.isEmpty() && !stored.equals(device)) {
            return status("already_signedin");
        }
        user.addProperty("player_id", value(q, "player_id"));
        user.addProperty("device_id", device);
        return withData(user);
    }

    private JsonObject signup(Map<String, String> q) {
        for (String key : new String[] {"firstname", "lastname", "email", "phone", "password"}) {
            if (value(q, key).isEmpty()) {
                return status("invalid");
            }
        }
        if (findByEmail(q.get("email")) != null) {
            return status("email_exists");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(nextUserId++));
        user.addProperty("utype", "2");
        user.addProperty("password", q.get("password"));
        user.addProperty("firstname", q.get("firstname"));
        user.addProperty("lastname", q.get("lastname"));
        user.addProperty("email", q.get("email").toLowerCase(Locale.ROOT));
        user.addProperty("phone", q.get("phone"));
        user.addProperty("player_id", value(q, "player_id"));
        user.addProperty("device_id", value(q, "device_id"));
        user.addProperty("lat", 0);
        user.addProperty("lon", 0);
        user.addProperty("photo_url", "");
        user.addProperty("average_rating", 0);
        user.addProperty("driver_license", "");
        user.addProperty("company_name", "");
        user.addProperty("company_id", "");
        user.addProperty("is_available", "0");
        user.addProperty("available_update_time", "");
        user.addProperty("avg_user_rating", 0);
        user.addProperty("act", "1");
        user.addProperty("logo_url", "");
        user.addProperty("member_since", now().substring(0, 10));
        user.addProperty("location_enabled", 1);
        user.addProperty("push_enabled", 1);
        users.put(str(user, "id"), user);
        return withData(user);
    }

    private JsonObject setUserField(String userId, String field, String value) {
        JsonObject user = users.get(userId);
        if (user == null || value == null) {
            return status("invalid");
        }
        user.addProperty(field, value);
        return withData(user);
    }

    private JsonObject updateLocation(Map<String, String> q) {
        JsonObject user = users.get(value(q, "userid"));
        Double lat = parse(q.get("lat"));
        Double lon = parse(q.get("lon"));
        if (user == null || lat == null || lon == null) {
            return status("invalid");
        }
        user.addProperty("lat", lat);
        user.addProperty("lon", lon);
        return withData(user);
    }

    private JsonObject updateAvailability(Map<String, String> q) {
        String available = value(q, "available");
        if (!available.equals("0") && !available.equals("1")) {
            return status("invalid");
        }
        return setUserField(q.get("user_id"), "is_available", available);
    }

    private JsonObject makeModel() {
        JsonObject reply = status("success");
        reply.addProperty("make_status", "success");
        reply.add("make_data", makes);
        reply.add("data", models);
        return reply;
    }

    private JsonObject nearbyShops(Map<String, String> q) {
        Double lat = parse(q.get("lat"));
        Double lon = parse(q.get("lon"));
        if (lat == null || lon == null) {
            return status("invalid");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : shops) {
            JsonObject shop = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String key : new String[] {"name", "type", "website_url", "address"}) {
                item.addProperty(key, str(shop, key));
            }
            item.addProperty("distance", km(lat, lon, num(shop, "lat"), num(shop, "lon")));
            found.add(item);
        }
        return withList(byDistance(found));
    }

    private JsonObject availableDrivers(Map<String, String> q) {
        Double lat = parse(q.get("lat"));
        Double lon = parse(q.get("lon"));
        if (lat == null || lon == null) {
            return status("invalid");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : users.values()) {
            if (!str(user, "utype").equals("3") || !str(user, "is_available").equals("1")
                    || !str(user, "act").equals("1")) {
                continue;
            }
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "firstname", "lastname", "photo_url", "player_id", "company_name"}) {
                item.addProperty(key, str(user, key));
            }
            item.addProperty("average_rating", num(user, "average_rating"));
            item.addProperty("distance", km(lat, lon, num(user, "lat"), num(user, "lon")));
            found.add(item);
        }
        return withList(byDistance(found));
    }

    private JsonObject createOrderDetails(Map<String, String> q) {
        Double plat = parse(q.get("plat"));
        Double plon = parse(q.get("plon"));
        if (!users.containsKey(value(q, "user_id")) || plat == null || plon == null) {
            return status("invalid");
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("id", String.valueOf(nextDetailId++));
        for (String key : new String[] {"user_id", "car_year", "car_make", "car_model", "color", "service_str"}) {
            detail.addProperty(key, value(q, key));
        }
        detail.addProperty("plat", plat);
        detail.addProperty("plon", plon);
        detail.addProperty("pickup_addr", value(q, "pickup_addr"));
        detail.addProperty("destination", value(q, "destination"));
        details.put(str(detail, "id"), detail);
        JsonObject reply = status("success");
        reply.addProperty("data", str(detail, "id"));
        return reply;
    }

    private JsonObject pingToDriver(Map<String, String> q) {
        JsonObject detail = details.get(value(q, "detail_id"));
        JsonObject driver = users.get(value(q, "driver_id"));
        if (detail == null || driver == null || !str(driver, "utype").equals("3")
                || !str(detail, "user_id").equals(value(q, "user_id"))) {
            return status("invalid");
        }
        int id = nextOrderId++;
        JsonObject order = new JsonObject();
        order.addProperty("id", String.valueOf(id));
        order.addProperty("dt", now());
        order.addProperty("user_id", str(detail, "user_id"));
        order.addProperty("driver_id", str(driver, "id"));
        order.addProperty("detail_id", str(detail, "id"));
        order.addProperty("status", "1");
        order.addProperty("price", "");
        order.addProperty("eta", "");
        order.addProperty("rate_to_user", 0);
        order.addProperty("rate_to_driver", 0);
        orders.put(String.valueOf(id), order);
        JsonObject reply = status("success");
        reply.addProperty("data", id);
        return reply;
    }

    private JsonObject myOrders(Map<String, String> q) {
        String userId = value(q, "user_id");
        String side = value(q, "utype").equals("3") ? "driver_id" : "user_id";
        List<String> wanted = value(q, "history").equals("yes") ? CLOSED : OPEN;
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject order : orders.values()) {
            if (str(order, side).equals(userId) && wanted.contains(str(order, "status"))) {
                mine.add(order);
            }
        }
        Collections.sort(mine, (a, b) -> {
            int byDate = str(b, "dt").compareTo(str(a, "dt"));
            return byDate != 0 ? byDate : Integer.compare(idNumber(b), idNumber(a));
        });
        List<JsonObject> filled = new ArrayList<>();
        for (JsonObject order : mine) {
            filled.add(fill(order, userId));
        }
        return withList(filled);
    }

    private JsonObject orderFromId(Map<String, String> q) {
        JsonObject order = partyOrder(q);
        return order == null ? status("invalid") : withData(fill(order, value(q, "user_id")));
    }

    private JsonObject updateOrderStatus(Map<String, String> q) {
        JsonObject order = partyOrder(q);
        String status = value(q, "status");
        if (order == null || !OPEN.contains(status) && !CLOSED.contains(status)) {
            return status("invalid");
        }
        order.addProperty("status", status);
        if (!value(q, "price").isEmpty()) {
            order.addProperty("price", q.get("price"));
        }
        if (!value(q, "eta").isEmpty()) {
            order.addProperty("eta", q.get("eta"));
        }
        return withData(fill(order, value(q, "user_id")));
    }

    private JsonObject giveRating(Map<String, String> q) {
        JsonObject order = partyOrder(q);
        Double rate = parse(q.get("rate"));
        if (order == null || rate == null || Math.round(rate) < 1 || Math.round(rate) > 5) {
            return status("invalid");
        }
        boolean fromDriver = value(q, "utype").equals("3");
        if (fromDriver != value(q, "user_id").equals(str(order, "driver_id"))) {
            return status("invalid");
        }
        JsonObject rated;
        if (fromDriver) {
            order.addProperty("rate_to_user", (int) Math.round(rate));
            rated = users.get(str(order, "user_id"));
            rated.addProperty("avg_user_rating", average("rate_to_user", "user_id", str(rated, "id")));
        } else {
            order.addProperty("rate_to_driver", (int) Math.round(rate));
            rated = users.get(str(order, "driver_id"));
            rated.addProperty("average_rating", average("rate_to_driver", "driver_id", str(rated, "id")));
        }
        return withData(rated);
    }

    // ---- geocoding ----

    // The nearest seed address within 1 km of "lat,lon".
    private JsonObject geocode(String latlng) {
        // At most one result comes back, carrying only formatted_address. The Google Geocoding API
        // can return several reverse results, each also holding geometry and address_components.
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        Double lat = parts.length == 2 ? parse(parts[0]) : null;
        Double lon = parts.length == 2 ? parse(parts[1]) : null;
        JsonObject reply = new JsonObject();
        JsonArray results = new JsonArray();
        if (lat == null || lon == null) {
            reply.addProperty("status", "INVALID_REQUEST");
            reply.add("results", results);
            return reply;
        }
        JsonObject nearest = null;
        double best = 1.0;
        for (JsonElement e : addresses) {
            JsonObject address = e.getAsJsonObject();
            double km = km(lat, lon, num(address, "lat"), num(address, "lon"));
            if (km <= best) {
                best = km;
                nearest = address;
            }
        }
        if (nearest != null) {
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", str(nearest, "formatted_address"));
            results.add(result);
        }
        reply.addProperty("status", nearest == null ? "ZERO_RESULTS" : "OK");
        reply.add("results", results);
        return reply;
    }

    // Every seed address whose formatted_address holds the text, ignoring case, with its location.
    private JsonObject search(String text) {
        JsonArray results = new JsonArray();
        for (JsonElement e : addresses) {
            JsonObject address = e.getAsJsonObject();
            // A case-insensitive substring test on the seed addresses decides the matches, and
            // results lack address_components. The Google Geocoding API instead interprets the
            // address text.
            if (str(address, "formatted_address").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                JsonObject location = new JsonObject();
                location.addProperty("lat", num(address, "lat"));
                location.addProperty("lng", num(address, "lon"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject result = new JsonObject();
                result.addProperty("formatted_address", str(address, "formatted_address"));
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        reply.add("results", results);
        return reply;
    }

    // ---- helpers ----

    // The order named by order_id, if user_id is its customer or its driver.
    private JsonObject partyOrder(Map<String, String> q) {
        JsonObject order = orders.get(value(q, "order_id"));
        String userId = value(q, "user_id");
        if (order == null || !userId.equals(str(order, "user_id")) && !userId.equals(str(order, "driver_id"))) {
            return null;
        }
        return order;
    }

    // The order as OrderResponse.OrderData, with the other side's contact relative to viewerId.
    private JsonObject fill(JsonObject order, String viewerId) {
        JsonObject detail = orElseEmpty(details.get(str(order, "detail_id")));
        JsonObject customer = orElseEmpty(users.get(str(order, "user_id")));
        JsonObject driver = orElseEmpty(users.get(str(order, "driver_id")));
        JsonObject other = viewerId.equals(str(order, "driver_id")) ? customer : driver;
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "dt", "user_id", "driver_id", "price", "eta", "status"}) {
            o.addProperty(key, str(order, key));
        }
        for (String key : new String[] {"car_make", "car_model", "car_year", "color", "pickup_addr", "destination", "service_str"}) {
            o.addProperty(key, str(detail, key));
        }
        o.addProperty("pickup_lat", num(detail, "plat"));
        o.addProperty("pickup_lon", num(detail, "plon"));
        o.addProperty("lat", num(driver, "lat"));
        o.addProperty("lon", num(driver, "lon"));
        o.addProperty("rate_to_user", (int) num(order, "rate_to_user"));
        o.addProperty("rate_to_driver", (int) num(order, "rate_to_driver"));
        for (String key : new String[] {"firstname", "lastname", "photo_url", "phone", "player_id"}) {
            o.addProperty(key, str(other, key));
        }
        o.addProperty("company_name", str(driver, "company_name"));
        o.addProperty("company_id", str(driver, "company_id"));
        o.addProperty("average_rating", num(driver, "average_rating"));
        o.addProperty("avg_user_rating", num(customer, "avg_user_rating"));
        return o;
    }

    // Average of the ratings above 0 in field over the orders whose key is userId, to one decimal.
    private double average(String field, String key, String userId) {
        int sum = 0;
        int count = 0;
        for (JsonObject order : orders.values()) {
            int rate = (int) num(order, field);
            if (str(order, key).equals(userId) && rate > 0) {
                sum += rate;
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum * 10.0 / count) / 10.0;
    }

    private JsonObject findByEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (JsonObject user : users.values()) {
            if (str(user, "email").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private static int load(JsonArray list, Map<String, JsonObject> into) {
        int max = 0;
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject record = e.getAsJsonObject();
                into.put(str(record, "id"), record);
                max = Math.max(max, idNumber(record));
            }
        }
        return max + 1;
    }

    // Sorts nearest first, then turns each "distance" from km into miles text with one decimal.
    private static List<JsonObject> byDistance(List<JsonObject> items) {
        Collections.sort(items, (a, b) -> Double.compare(num(a, "distance"), num(b, "distance")));
        for (JsonObject item : items) {
            item.addProperty("distance", String.format(Locale.US, "%.1f", num(item, "distance") / 1.609344));
        }
        return items;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static JsonObject withData(JsonObject item) {
        return withList(Collections.singletonList(item));
    }

    private static JsonObject withList(List<JsonObject> items) {
        JsonObject reply = status("success");
        JsonArray data = new JsonArray();
        for (JsonObject item : items) {
            data.add(item);
        }
        reply.add("data", data);
        return reply;
    }

    private static JsonObject orElseEmpty(JsonObject o) {
        return o == null ? new JsonObject() : o;
    }

    private static String value(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        Double d = parse(str(o, key));
        return d == null ? 0 : d;
    }

    private static int idNumber(JsonObject o) {
        Double d = parse(str(o, "id"));
        return d == null ? 0 : d.intValue();
    }

    private static Double parse(String s) {
        if (s == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
