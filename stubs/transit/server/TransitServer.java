/*
 * Stand-in for the transit API server (https://api.transit.example/v2), which can't be had here.
 * It serves every endpoint the app calls from one small data file of Santiago (santiago.json):
 * it builds the map database from that data with the app's own schema, works out arrivals from the
 * buses' positions along their routes, and plans trips by bus, bicycle, rented bicycle, taxi and on
 * foot, ordered by the optimization asked for. Plain Java on
 * com.sun.net.httpserver; start it on a free loopback port and point the "transit.api" system
 * property at url().
 */
package transit.server;

import com.sqlite.helper.SQLiteHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TransitServer {
    /** Buses run at 20 km/h, so 333 m take a minute. */
    private static final double METRES_PER_MINUTE = 20000.0 / 60;
    /**
     * At 80 m a minute, or 4.8 km/h, step gives every WALKING step its time, so a 400 m walk takes
     * 5 minutes.
     */
    private static final double WALK_METRES_PER_MINUTE = 80;
    /** Bicycles ride at 15 km/h and taxis drive at 30 km/h. */
    private static final double BIKE_METRES_PER_MINUTE = 250;
    private static final double CAR_METRES_PER_MINUTE = 500;

    /**
     * Holds the whole parsed data file, which list reads on every request. The constructor writes
     * each notification's created_at into it, so all later replies share those values.
     */
    private final JSONObject data;
    private final HttpServer http;
    /** Every feedback and registration received, as path plus query parameters. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    /** The path of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Reads the data file as UTF-8 JSON and binds to the loopback address on port 0, so the system
     * picks a free port, which url() reports. Nothing is served until start is called. A missing
     * file or malformed JSON throws from here.
     */
    public TransitServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        // Each notification is created once, when the server starts, and keeps that time.
        long now = System.currentTimeMillis();
        // created_at is minutes_ago before now; for example, minutes_ago 90 gives a time an hour
        // and a half before startup.
        for (JSONObject n : list("notifications")) {
            n.put("created_at", isoTime(now - n.getLong("minutes_ago") * 60000L));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under /v2/ goes to handle; the HttpServer itself answers 404 for any other
        // path.
        http.createContext("/v2/", this::handle);
    }

    /** The data file kept beside this class in stubs/. */
    public static TransitServer withSantiago() throws IOException, JSONException {
        // The path is relative, so it resolves against the process's working directory, which must
        // be the folder that holds stubs/.
        return new TransitServer("stubs/transit/server/santiago.json");
    }

    /**
     * Starts serving and returns this, so construction, start and url can be chained.
     */
    public TransitServer start() {
        http.start();
        return this;
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress to finish.
        http.stop(0);
    }

    public String url() {
        // The returned base already ends in /v2, the prefix that handle strips from each path.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v2";
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The raw path keeps its percent escapes, and once the /v2 prefix is cut it starts with a
        // slash, as in /locations; the planner branch decodes its own segments.
        String path = exchange.getRequestURI().getRawPath().substring("/v2".length());
        // The path is logged before routing, so requests that end in 404 or 500 are recorded too.
        requests.add(path);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                // Splitting at the first '=' only keeps any '=' inside the value. A key with no
                // '=' maps to an empty string, and a key given twice keeps its last value.
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        int status = 200;
        byte[] body;
        try {
            // route returns a JSONObject or JSONArray, sent as its JSON text; a byte[], the zipped
            // database, sent as is; or null when nothing matched.
            Object reply = route(exchange.getRequestMethod(), path, query);
            if (reply == null) {
                status = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any exception from routing, such as a bad integer or a missing JSON key, becomes a
            // 500 whose JSON error field holds the exception's text.
            status = 500;
            body = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        // A positive length sends a fixed Content-Length, so the body written below must be
        // exactly that many bytes.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space. The UnsupportedEncodingException it declares
            // is an IOException, which is why this catch is allowed, and Java always supports
            // UTF-8.
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            return text;
        }
    }

    private static Matcher match(String regex, String path) {
        // Compiles the pattern on each call and requires the whole path to match. It returns the
        // Matcher so callers can read its groups, or null when the match fails.
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /**
     * Checks run in order and the first match answers; null from any branch means 404. Only
     * /locations and /devices/register stand outside /location/{id}; every other branch matches
     * against the part after that id.
     */
    private Object route(String method, String path, Map<String, String> query) throws Exception {
        Matcher m;
        if (path.equals("/locations")) {
            JSONArray groups = new JSONArray();
            // Each group in the data becomes {name, locations}, with its locations array passed
            // through unchanged.
            for (JSONObject group : list("locations")) {
                groups.put(new JSONObject().put("name", group.getString("group")).put("locations", group.getJSONArray("locations")));
            }
            return groups;
        }
        if (path.equals("/devices/register")) {
            // The registration is recorded even when it is incomplete. The reply says ok only if
            // application, phone_id and os were all given, even as empty values, and it always
            // carries a new random security value.
            Map<String, String> registration = new HashMap<>(query);
            registration.put("path", path);
            received.add(registration);
            boolean complete = query.containsKey("application") && query.containsKey("phone_id") && query.containsKey("os");
            return new JSONObject().put("status", complete ? "ok" : "error").put("security", UUID.randomUUID().toString());
        }
        // The location id must be all digits and be followed by at least a slash, so /location/3
        // alone gives 404.
        if ((m = match("/location/(\\d+)(/.*)", path)) == null) {
            return null;
        }
        int location = Integer.parseInt(m.group(1));
        String rest = m.group(2);
        // Reports the rental's bike and dock counts as kept in the data; an unknown rental id
        // gives 404.
        if ((m = match("/bike/rentals/(\\d+)", rest)) != null) {
            JSONObject rental = byId("bike_rentals", Integer.parseInt(m.group(1)));
            return rental == null ? null : new JSONObject().put("bikes_available", rental.getInt("bikes")).put("docks_available", rental.getInt("docks"));
        }
        // The stop code is matched ignoring case. An unknown code gives an empty array rather than
        // 404, because linesAt returns no lines for a null stop.
        if ((m = match("/bus/stops/code/([^/]+)/lines", rest)) != null) {
            JSONArray lines = new JSONArray();
            for (JSONObject line : linesAt(stopByCode(m.group(1)))) {
                lines.put(new JSONObject().put("id", line.getInt("id")).put("code", line.getString("code"))
                        .put("color", line.getString("color")).put("operator_id", line.getInt("operator_id")));
            }
            return lines;
        }
        if ((m = match("/bus/stops/code/([^/]+)/arrives", rest)) != null) {
            // As with lines, an unknown code gives a reply with an empty recorrido list, not 404.
            return arrivals(stopByCode(m.group(1)));
        }
        if ((m = match("/buses/line/(\\d+)(?:/route/([IR]))?", rest)) != null) {
            return buses(Integer.parseInt(m.group(1)), m.group(2));
        }
        if ((m = match("/bus/lines/(\\d+)/direction/stop/(\\d+)", rest)) != null) {
            JSONObject line = byId("lines", Integer.parseInt(m.group(1)));
            int stop = Integer.parseInt(m.group(2));
            for (String direction : new String[]{"I", "R"}) {
                if (line != null && route(line, direction).contains(stop)) {
                    return new JSONObject().put("direction", direction).put("polyline", encode(stopPoints(route(line, direction))));
                }
            }
            return null;
        }
        if ((m = match("/bus/lines/(\\d+)/route/([IR])", rest)) != null) {
            JSONObject line = byId("lines", Integer.parseInt(m.group(1)));
            if (line == null) {
                return null;
            }
            JSONObject reply = new JSONObject();
            // The reply holds both directions, whatever letter the path gives, under route_i and
            // route_r, each with its stop ids as strings and the line's long name.
            for (String direction : new String[]{"I", "R"}) {
                JSONArray stops = new JSONArray();
                for (int id : route(line, direction)) {
                    stops.put(new JSONObject().put("id", String.valueOf(id)));
                }
                reply.put("route_" + direction.toLowerCase(Locale.ROOT), new JSONObject().put("stops", stops)
                        .put("line_info", new JSONObject().put("long_name", line.getString("long_name"))));
            }
            return reply;
        }
        if ((m = match("/updates/version/from/([^/]+)", rest)) != null) {
            return updates(m.group(1), location);
        }
        // The reply is the byte[] of a zip, so handle sends it as raw bytes.
        if (rest.equals("/updates/database")) {
            return database(location);
        }
        if (rest.equals("/notifications/push/list")) {
            JSONArray notifications = new JSONArray();
            for (JSONObject n : list("notifications")) {
                // Each notification carries the created_at fixed in the constructor. location_id
                // is added only when the data has one, so every location gets the same list of
                // notifications.
                JSONObject item = new JSONObject().put("title", n.getString("title")).put("message", n.getString("message"))
                        .put("url", n.getString("url")).put("created_at", n.getString("created_at"));
                if (n.has("location_id")) {
                    item.put("location_id", n.getInt("location_id"));
                }
                notifications.put(item);
            }
            return notifications;
        }
        if ((m = match("/planner/type/otp/origin/([^/]+)/destination/([^/]+)/optimization/([^/]+)/mode/(.+)", rest)) != null) {
            // The origin and destination segments are URL-decoded here because the path was left
            // raw. The mode segment may hold several modes separated by slashes, such as
            // transit/walk.
            return plan(decode(m.group(1)), decode(m.group(2)), m.group(3), m.group(4).split("/"));
        }
        if (rest.equals("/feedback/bus/lines/evaluation") || rest.equals("/feedback/bus/complaints/new")) {
            Map<String, String> feedback = new HashMap<>(query);
            feedback.put("path", rest);
            received.add(feedback);
            // A path ending in evaluation is a line rating; the other path is a complaint, and
            // each has its own required keys.
            boolean rating = rest.endsWith("evaluation");
            String[] required = rating ? new String[]{"bus_line", "frequency", "driver", "cleaning", "security"}
                    : new String[]{"plate", "in_transit", "did_stop"};
            boolean complete = true;
            for (String key : required) {
                // A key counts only if it is present, not empty and not the text null. For
                // example, plate=null makes the complaint an error, though the complaint is still
                // recorded above.
                complete &= query.containsKey(key) && !query.get(key).isEmpty() && !query.get(key).equals("null");
            }
            return new JSONObject().put("status", complete ? "ok" : "error");
        }
        return null;
    }

    // ---- the data ----

    private List<JSONObject> list(String name) throws JSONException {
        // Each call builds a new list over the same JSONObject instances stored in data, so a
        // change to an item reaches the data and every later call. A missing array throws.
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    /**
     * A linear search by integer id: the first match wins, and no match gives null.
     */
    private JSONObject byId(String name, int id) throws JSONException {
        for (JSONObject item : list(name)) {
            if (item.getInt("id") == id) {
                return item;
            }
        }
        return null;
    }

    private JSONObject stopByCode(String code) throws JSONException {
        for (JSONObject stop : list("stops")) {
            if (stop.getString("code").equalsIgnoreCase(code)) {
                return stop;
            }
        }
        return null;
    }

    /**
     * Reads routes.I or routes.R of a line as stop ids in riding order. A position in this list is
     * what a bus's next field, and the planner's a and b, index.
     */
    private static List<Integer> route(JSONObject line, String direction) throws JSONException {
        List<Integer> stops = new ArrayList<>();
        JSONArray ids = line.getJSONObject("routes").getJSONArray(direction);
        for (int i = 0; i < ids.length(); i++) {
            stops.add(ids.getInt(i));
        }
        return stops;
    }

    private List<JSONObject> linesAt(JSONObject stop) throws JSONException {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : list("lines")) {
            // A null stop yields no lines; a line counts if the stop is on either of its
            // directions.
            if (stop != null && (route(line, "I").contains(stop.getInt("id")) || route(line, "R").contains(stop.getInt("id")))) {
                lines.add(line);
            }
        }
        return lines;
    }

    private double[] stopPoint(int id) throws JSONException {
        // For an unknown stop id, byId returns null and at then fails, so the request ends in 500.
        return at(byId("stops", id));
    }

    private List<double[]> stopPoints(List<Integer> ids) throws JSONException {
        List<double[]> points = new ArrayList<>();
        for (int id : ids) {
            points.add(stopPoint(id));
        }
        return points;
    }

    /**
     * Haversine distance in metres on a sphere of radius 6,371 km; for example, 0.001 degree of
     * latitude gives about 111 m.
     */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** A bus lies on the way from the stop before its next one to that next stop, at its progress. */
    private double[] busPoint(JSONObject bus, List<Integer> route) throws JSONException {
        // next indexes the route list; with next 0, the bus sits on the first stop whatever its
        // progress.
        int next = bus.getInt("next");
        double[] to = stopPoint(route.get(next));
        double[] from = next == 0 ? to : stopPoint(route.get(next - 1));
        double p = bus.getDouble("progress");
        // Interpolates in a straight line in degrees: progress 0.25 puts the bus a quarter of the
        // way from the previous stop to the next one.
        return new double[]{from[0] + (to[0] - from[0]) * p, from[1] + (to[1] - from[1]) * p};
    }

    private static String isoTime(long millis) {
        // A new formatter is made on each call. Times are written in UTC with milliseconds and a
        // literal Z, so isoTime(0) gives 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---- arrivals and buses ----

    /** Each line at the stop with its two nearest buses still on their way to it, by route distance. */
    private JSONObject arrivals(JSONObject stop) throws JSONException {
        JSONArray services = new JSONArray();
        for (JSONObject line : linesAt(stop)) {
            List<double[]> coming = new ArrayList<>();
            for (JSONObject bus : list("buses")) {
                if (bus.getInt("line") != line.getInt("id")) {
                    continue;
                }
                List<Integer> route = route(line, bus.getString("direction"));
                // indexOf gives -1 when the stop is not on the bus's direction, and a target below
                // next means the bus has already passed the stop; in both cases the bus is
                // skipped.
                int target = route.indexOf(stop.getInt("id"));
                int next = bus.getInt("next");
                if (target < next) {
                    continue;
                }
                // Distance follows the route: what is left of the current hop, plus every hop from
                // next to the target. A bus halfway from stop 2 to stop 3 (next 3) counts half of
                // hop 2 to 3, then hops 3 to 4 and 4 to 5 to reach stop 5.
                double metres = metres(busPoint(bus, route), stopPoint(route.get(next)));
                for (int k = next; k < target; k++) {
                    metres += metres(stopPoint(route.get(k)), stopPoint(route.get(k + 1)));
                }
                // Each entry is {metres, index of the bus in the data, load}. The index finds the
                // bus again for its plate, since list returns the same objects on every call.
                coming.add(new double[]{metres, list("buses").indexOf(bus), bus.getDouble("load")});
            }
            // Nearest first. The sort is stable, so buses at equal distance keep their data order.
            coming.sort((a, b) -> Double.compare(a[0], b[0]));
            // codigorespuesta is 10 when no bus is coming and 00 otherwise; real_time_info is
            // always true.
            JSONObject service = new JSONObject().put("servicio", line.getString("code")).put("color", line.getString("color"))
                    .put("operator_id", line.getInt("operator_id")).put("real_time_info", true)
                    .put("codigorespuesta", coming.isEmpty() ? "10" : "00");
            JSONArray times = new JSONArray(), distances = new JSONArray(), loads = new JSONArray();
            for (int i = 0; i < Math.min(2, coming.size()); i++) {
                double[] bus = coming.get(i);
                // Minutes are rounded but never go below 1: at 333 m a minute, 1000 m gives 3 min
                // and 100 m gives 1 min.
                times.put(Math.max(1, Math.round(bus[0] / METRES_PER_MINUTE)) + " min");
                distances.put(Math.round(bus[0]) + " mts.");
                loads.put(bus[2]);
                // ppubus1 and ppubus2 hold the plates of the nearest and second-nearest buses;
                // with only one bus coming, only ppubus1 is set.
                service.put("ppubus" + (i + 1), list("buses").get((int) bus[1]).getString("plate"));
            }
            services.put(service.put("horaprediccionbus", times).put("distanciabus", distances).put("cargabus", loads));
        }
        return new JSONObject().put("servicios", new JSONObject().put("recorrido", services));
    }

    private JSONArray buses(int lineId, String direction) throws JSONException {
        JSONArray buses = new JSONArray();
        JSONObject line = byId("lines", lineId);
        for (JSONObject bus : list("buses")) {
            // An unknown line gives an empty array, because every bus is skipped.
            if (line == null || bus.getInt("line") != lineId || (direction != null && !direction.equals(bus.getString("direction")))) {
                continue;
            }
            double[] point = busPoint(bus, route(line, bus.getString("direction")));
            // gps_datetime is now minus the bus's seconds_ago, so it moves forward with each
            // request while the position stays fixed.
            buses.put(new JSONObject().put("latitude", point[0]).put("longitude", point[1])
                    .put("license_plate", bus.getString("plate")).put("direction", bus.getString("direction"))
                    .put("holding_time", bus.getDouble("holding_time")).put("aceleration_time", bus.getDouble("aceleration_time"))
                    .put("gps_datetime", isoTime(System.currentTimeMillis() - bus.getLong("seconds_ago") * 1000))
                    .put("load", bus.getDouble("load")));
        }
        return buses;
    }

    // ---- updates and the map database ----

    /** A device without a version downloads the database; one with a version gets the later operations. */
    private JSONObject updates(String from, int location) throws JSONException {
        // Any from that is not all digits, such as a version label with letters, gets the download
        // answer. A digit string too large for an int makes parseInt throw, and handle answers
        // 500.
        if (!from.matches("\\d+")) {
            return new JSONObject().put("method", "download").put("url", "/updates/database");
        }
        JSONArray versions = new JSONArray();
        for (JSONObject update : list("updates")) {
            // Only updates with an id above the device's version are sent, in data order; for
            // example, from 3 with updates 2, 4 and 5 sends 4 and 5.
            if (update.getInt("id") <= Integer.parseInt(from)) {
                continue;
            }
            // The info is copied through its JSON text, so the edits below never change the stored
            // data.
            JSONObject info = new JSONObject(update.getJSONObject("info").toString());
            if (info.has("points")) {
                // The list of [lat, lng] pairs is sent as one encoded polyline string in place of
                // points.
                info.put("polyline", encode(points(info.getJSONArray("points"))));
                info.remove("points");
            }
            // Every version gets the requested location, with both timestamps set to the epoch.
            info.put("location_id", location).put("created_at", isoTime(0)).put("updated_at", isoTime(0));
            versions.put(new JSONObject(update.toString()).put("info", info));
        }
        return new JSONObject().put("method", "operations").put("versions", versions);
    }

    private static List<double[]> points(JSONArray array) throws JSONException {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            points.add(new double[]{array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)});
        }
        return points;
    }

    /** The map database of the data, with the app's schema, as the first entry of a zip. */
    private byte[] database(int location) throws Exception {
        // The database is built in a temporary file, read back into the zip, and deleted in
        // finally, even when a step throws.
        File file = File.createTempFile("transit-db", ".sqlite");
        try {
            // This needs an SQLite JDBC driver on the classpath. The connection closes before the
            // file is read back, so every write is on disk by then.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
                try (Statement statement = db.createStatement()) {
                    // Tables come from the app's own schema list, so the rows inserted below must
                    // keep to its columns.
                    for (String sql : SQLiteHelper.SCHEMA) {
                        statement.execute(sql);
                    }
                    statement.execute("PRAGMA user_version = 1");
                }
                // configurations holds the data's base_version and the requested location, both
                // stored as text.
                insert(db, "INSERT INTO configurations (name, value) VALUES (?, ?)", "version", data.getInt("base_version") + "");
                insert(db, "INSERT INTO configurations (name, value) VALUES (?, ?)", "location", location + "");
                // Every point row gets the requested location_id rather than one from the data, so
                // the same data serves any location.
                for (JSONObject s : list("stops")) {
                    insert(db, "INSERT INTO bus_stops (id, latitude, longitude, location_id, code, name) VALUES (?, ?, ?, ?, ?, ?)",
                            s.getInt("id"), s.getDouble("lat"), s.getDouble("lng"), location, s.getString("code"), s.getString("name"));
                }
                for (JSONObject s : list("metro")) {
                    insert(db, "INSERT INTO subway_stops (id, latitude, longitude, location_id, code, name) VALUES (?, ?, ?, ?, ?, ?)",
                            s.getInt("id"), s.getDouble("lat"), s.getDouble("lng"), location, s.getString("code"), s.getString("name"));
                }
                for (JSONObject s : list("bip_points")) {
                    insert(db, "INSERT INTO payment_points (id, latitude, longitude, location_id, address) VALUES (?, ?, ?, ?, ?)",
                            s.getInt("id"), s.getDouble("lat"), s.getDouble("lng"), location, s.getString("address"));
                }
                for (String table : new String[]{"bike_shops", "bike_stops"}) {
                    for (JSONObject s : list(table)) {
                        insert(db, "INSERT INTO " + table + " (id, latitude, longitude, location_id, name) VALUES (?, ?, ?, ?, ?)",
                                s.getInt("id"), s.getDouble("lat"), s.getDouble("lng"), location, s.getString("name"));
                    }
                }
                for (JSONObject s : list("bike_rentals")) {
                    insert(db, "INSERT INTO bike_rentals (id, latitude, longitude, location_id, name, operator) VALUES (?, ?, ?, ?, ?, ?)",
                            s.getInt("id"), s.getDouble("lat"), s.getDouble("lng"), location, s.getString("name"), s.getString("operator"));
                }
                for (JSONObject c : list("cycleways")) {
                    // A cycleway's row takes its first point as its position, so a cycleway with
                    // no points throws and the request ends in 500; each point also gets its own
                    // row.
                    List<double[]> points = points(c.getJSONArray("points"));
                    insert(db, "INSERT INTO bike_cycleways (id, latitude, longitude, location_id, name, polyline) VALUES (?, ?, ?, ?, ?, ?)",
                            c.getInt("id"), points.get(0)[0], points.get(0)[1], location, c.getString("name"), encode(points));
                    for (double[] p : points) {
                        insert(db, "INSERT INTO bike_cycleway_points (bike_cycleway_id, latitude, longitude) VALUES (?, ?, ?)",
                                c.getInt("id"), p[0], p[1]);
                    }
                }
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                // The zip has a single entry, named database, that holds the raw SQLite file.
                out.putNextEntry(new ZipEntry("database"));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
            return zip.toByteArray();
        } finally {
            file.delete();
        }
    }

    /**
     * Binds values to the ? marks in order, counting from 1, so the values must match the SQL's
     * columns one for one.
     */
    private static void insert(Connection db, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /** The encoded polyline format: each delta of 1e-5 degrees in 5-bit chunks offset by 63. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        // Each point is sent as its difference from the point before; the first point is measured
        // from (0, 0).
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                // Zigzag step: the value is doubled, and a negative one is also inverted, so -1
                // becomes 1 and 1 becomes 2, which keeps small magnitudes small.
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    // The low 5 bits go first, with 0x20 set while more chunks follow.
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                // Example: the single point (0.00001, -0.00001) gives deltas 1 and -1, which
                // become 2 and 1, so the output is A followed by @.
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    // ---- the planner ----

    /** "lat,lng", or a place or stop name in the data. */
    private double[] locate(String where) throws JSONException {
        // A '+' counts as a space. Coordinates must be plain decimals with an optional minus, such
        // as -33.45,-70.66, and spaces are allowed after the comma.
        String text = where.replace('+', ' ').trim();
        if (text.matches("-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?")) {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1].trim())};
        }
        String wanted = text.toLowerCase(Locale.ROOT);
        // Places are searched before stops, each in data order. The first name that contains the
        // text, or is contained in it, wins, ignoring case, so a text holding a place's full name
        // plus extra words still finds that place; empty text matches nothing.
        for (String name : new String[]{"places", "stops"}) {
            for (JSONObject place : list(name)) {
                String candidate = place.getString("name").toLowerCase(Locale.ROOT);
                if (!wanted.isEmpty() && (wanted.contains(candidate) || candidate.contains(wanted))) {
                    return new double[]{place.getDouble("lat"), place.getDouble("lng")};
                }
            }
        }
        // Null, from empty text or no match, makes plan answer with an empty array.
        return null;
    }

    /**
     * One walk-only route, and a route for each mode asked for: with a transit mode the
     * walk/bus/walk route over the line that brings the traveller nearest to the destination,
     * boarding at the stop nearest the origin; with a rental mode the walk/rented bicycle/walk route
     * between the rentals nearest the two ends; a bicycle ride; a taxi ride. The routes come ordered
     * by the optimization.
     */
    private JSONArray plan(String from, String to, String optimization, String[] modes) throws JSONException {
        double[] origin = locate(from), destination = locate(to);
        JSONArray itineraries = new JSONArray();
        // An unknown origin or destination gives an empty array, with no walk route either.
        if (origin == null || destination == null) {
            return itineraries;
        }
        List<JSONObject> routes = new ArrayList<>();
        boolean transit = false, rental = false, bicycle = false, taxi = false;
        // Modes are matched loosely: any mode containing transit or rent turns those on, while
        // bicycle and taxi must match exactly. Any other mode is ignored.
        for (String mode : modes) {
            transit |= mode.contains("transit");
            rental |= mode.contains("rent");
            bicycle |= mode.equals("bicycle");
            taxi |= mode.equals("taxi");
        }
        if (transit) {
            JSONObject best = null;
            double bestWalk = Double.MAX_VALUE;
            for (JSONObject line : list("lines")) {
                for (String direction : new String[]{"I", "R"}) {
                    List<Integer> route = route(line, direction);
                    // Tries every pair of stops, a before b, along each direction of each line,
                    // and keeps the pair with the least straight-line walking to a and from b. On
                    // a tie, the pair found first stays.
                    for (int a = 0; a < route.size(); a++) {
                        for (int b = a + 1; b < route.size(); b++) {
                            double walk = metres(origin, stopPoint(route.get(a))) + metres(stopPoint(route.get(b)), destination);
                            if (walk < bestWalk) {
                                bestWalk = walk;
                                best = new JSONObject().put("line", line.getInt("id")).put("direction", direction).put("a", a).put("b", b);
                            }
                        }
                    }
                }
            }
            // The bus route is offered only if its two walks together are shorter than walking
            // straight from origin to destination.
            if (best != null && bestWalk < metres(origin, destination)) {
                routes.add(busRoute(origin, destination, best));
            }
        }
        if (rental) {
            JSONObject rentalRoute = rentalRoute(origin, destination);
            if (rentalRoute != null) {
                routes.add(rentalRoute);
            }
        }
        if (bicycle) {
            routes.add(leg(origin, destination, Collections.singletonList(step("BICYCLE", origin, destination, null))));
        }
        if (taxi) {
            routes.add(leg(origin, destination, Collections.singletonList(step("DRIVING", origin, destination, null))));
        }
        // The walk-only route is always included, so a plan with both ends found holds at least
        // one route.
        routes.add(leg(origin, destination, Collections.singletonList(step("WALKING", origin, destination, null))));
        // The sort is stable, so routes with equal scores keep the order bus, rental, bicycle,
        // taxi, walk.
        routes.sort(Comparator.comparingDouble(route -> score(route, optimization)));
        JSONArray ordered = new JSONArray();
        for (JSONObject route : routes) {
            ordered.put(route);
        }
        // The reply is an array holding one itinerary, whose routes field holds the ordered
        // routes.
        return itineraries.put(new JSONObject().put("routes", ordered));
    }

    /** Walk to the rental nearest the origin, ride to the one nearest the destination, walk on. */
    private JSONObject rentalRoute(double[] origin, double[] destination) throws JSONException {
        JSONObject pick = nearest("bike_rentals", origin), drop = nearest("bike_rentals", destination);
        // The same rental at both ends means no rental route; this includes the case where the
        // data has no rentals and both lookups give null.
        if (pick == drop) {
            return null;
        }
        double[] pickPoint = at(pick), dropPoint = at(drop);
        JSONObject ride = step("BICYCLE_RENTAL", pickPoint, dropPoint, null).put("rental_details", new JSONObject()
                .put("departure_stop", new JSONObject().put("name", pick.getString("name")).put("location", latLng(pickPoint)))
                .put("arrival_stop", new JSONObject().put("name", drop.getString("name")).put("location", latLng(dropPoint))));
        return leg(origin, destination, java.util.Arrays.asList(step("WALKING", origin, pickPoint, null), ride,
                step("WALKING", dropPoint, destination, null)));
    }

    /** Lower is better: minutes, cost, vehicles boarded, CO2, or calories burnt, most first. */
    private static double score(JSONObject route, String optimization) {
        // Reads the first leg that leg built. Its steps field is an array of one-element arrays,
        // so each step sits at index 0 of its own array.
        JSONObject leg = route.optJSONArray("legs").optJSONObject(0);
        JSONArray steps = leg.optJSONArray("steps");
        double minutes = 0, vehicles = 0;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONArray(i).optJSONObject(0);
            minutes += step.optDouble("minutes");
            // vehicles counts each step that is not walking, so for transfers a walk/bus/walk
            // route scores 1 and a taxi ride also scores 1.
            vehicles += step.optString("travel_mode").equals("WALKING") ? 0 : 1;
        }
        // cost and co2 read the leg's totals; calories is negated so the route that burns the most
        // sorts first; transfers counts vehicles; and any other name sorts by minutes.
        switch (optimization) {
            case "cost":
                return leg.optDouble("cost");
            case "transfers":
                return vehicles;
            case "co2":
                return leg.optDouble("co2");
            case "calories":
                return -leg.optDouble("calories");
            default:
                return minutes;
        }
    }

    private JSONObject nearest(String name, double[] point) throws JSONException {
        JSONObject best = null;
        for (JSONObject item : list(name)) {
            // Returns the first of the nearest items, so ties keep data order; an empty list gives
            // null.
            if (best == null || metres(point, at(item)) < metres(point, at(best))) {
                best = item;
            }
        }
        return best;
    }

    private static double[] at(JSONObject item) throws JSONException {
        return new double[]{item.getDouble("lat"), item.getDouble("lng")};
    }

    private JSONObject busRoute(double[] origin, double[] destination, JSONObject choice) throws JSONException {
        JSONObject line = byId("lines", choice.getInt("line"));
        List<Integer> route = route(line, choice.getString("direction"));
        // subList includes both the boarding stop a and the alighting stop b, so the bus step's
        // distance follows every stop in between rather than a straight line.
        List<Integer> ridden = route.subList(choice.getInt("a"), choice.getInt("b") + 1);
        JSONObject board = byId("stops", ridden.get(0)), alight = byId("stops", ridden.get(ridden.size() - 1));
        double[] boardPoint = stopPoint(board.getInt("id")), alightPoint = stopPoint(alight.getInt("id"));
        JSONObject bus = step("TRANSIT", boardPoint, alightPoint, stopPoints(ridden));
        bus.put("transit_details", new JSONObject()
                .put("line", new JSONObject().put("short_name", line.getString("code")).put("name", line.getString("long_name"))
                        .put("vehicle", new JSONObject().put("type", "BUS")))
                .put("departure_stop", stopJson(board)).put("arrival_stop", stopJson(alight)));
        List<JSONObject> steps = new ArrayList<>();
        steps.add(step("WALKING", origin, boardPoint, null));
        steps.add(bus);
        steps.add(step("WALKING", alightPoint, destination, null));
        return leg(origin, destination, steps);
    }

    private static JSONObject stopJson(JSONObject stop) throws JSONException {
        // The stop name shown is its code and its name joined by a space.
        return new JSONObject().put("name", stop.getString("code") + " " + stop.getString("name"))
                .put("location", latLng(new double[]{stop.getDouble("lat"), stop.getDouble("lng")}));
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    private static JSONObject step(String mode, double[] from, double[] to, List<double[]> path) throws JSONException {
        // Without a path, the step is a straight line from start to end; with one, its metres add
        // up every hop between consecutive points.
        List<double[]> points = path != null ? path : java.util.Arrays.asList(from, to);
        double metres = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            metres += metres(points.get(i), points.get(i + 1));
        }
        // A bus ride costs a fare and a taxi one that grows every 200 m; walking and cycling burn
        // calories, buses and taxis give off CO2 (grams a km).
        double speed = METRES_PER_MINUTE, cost = 800, co2PerKm = 50, caloriesPerKm = 0;
        // The defaults are the bus values, which TRANSIT keeps: a 2 km bus ride takes 6 minutes,
        // costs 800 and gives off 100 g of CO2.
        if (mode.equals("WALKING")) {
            speed = WALK_METRES_PER_MINUTE;
            cost = co2PerKm = 0;
            caloriesPerKm = 60;
        } else if (mode.startsWith("BICYCLE")) {
            speed = BIKE_METRES_PER_MINUTE;
            cost = co2PerKm = 0;
            caloriesPerKm = 30;
        } else if (mode.equals("DRIVING")) {
            speed = CAR_METRES_PER_MINUTE;
            // The taxi fare starts at 300 and adds 150 for each 200 m or part of 200 m: 1000 m
            // costs 1050, and 1050 m costs 1200.
            cost = 300 + 150 * Math.ceil(metres / 200);
            co2PerKm = 150;
        }
        double minutes = metres / speed;
        // The distance and duration texts are rounded for display, while metres and minutes keep
        // full precision for leg to sum.
        return new JSONObject().put("travel_mode", mode).put("metres", metres).put("minutes", minutes)
                .put("cost", cost).put("co2", metres / 1000 * co2PerKm).put("calories", metres / 1000 * caloriesPerKm)
                .put("distance", new JSONObject().put("text", Math.round(metres) + " m"))
                .put("duration", new JSONObject().put("text", Math.round(minutes) + " min"))
                .put("polyline", new JSONObject().put("points", encode(points)))
                .put("start_location", latLng(from)).put("end_location", latLng(to));
    }

    /** A route of one leg, its totals those of its steps. */
    private static JSONObject leg(double[] origin, double[] destination, List<JSONObject> steps) throws JSONException {
        double metres = 0, minutes = 0, cost = 0, co2 = 0, calories = 0;
        JSONArray stepArrays = new JSONArray();
        // The bounds start as the box around origin and destination and widen to take in every
        // step's start and end; points inside a step's path are not counted.
        double north = Math.max(origin[0], destination[0]), south = Math.min(origin[0], destination[0]);
        double east = Math.max(origin[1], destination[1]), west = Math.min(origin[1], destination[1]);
        for (JSONObject step : steps) {
            // The bounds hold every step, as a route's bounds do.
            for (String end : new String[]{"start_location", "end_location"}) {
                JSONObject p = step.getJSONObject(end);
                north = Math.max(north, p.getDouble("lat"));
                south = Math.min(south, p.getDouble("lat"));
                east = Math.max(east, p.getDouble("lng"));
                west = Math.min(west, p.getDouble("lng"));
            }
            metres += step.getDouble("metres");
            minutes += step.getDouble("minutes");
            cost += step.getDouble("cost");
            co2 += step.getDouble("co2");
            calories += step.getDouble("calories");
            // Each step is wrapped in its own one-element array, the shape that score reads back.
            stepArrays.put(new JSONArray().put(step));
        }
        // The distance text has one decimal in km, so 2345 m shows as 2.3 km; the duration is in
        // whole minutes, and the cost is rounded to a whole number.
        JSONObject leg = new JSONObject()
                .put("duration", new JSONObject().put("text", Math.round(minutes) + " min"))
                .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f km", metres / 1000)))
                .put("cost", Math.round(cost)).put("co2", co2).put("calories", calories)
                .put("start_location", latLng(origin)).put("end_location", latLng(destination)).put("steps", stepArrays);
        return new JSONObject().put("legs", new JSONArray().put(leg)).put("bounds", new JSONObject()
                .put("northeast", latLng(new double[]{north, east})).put("southwest", latLng(new double[]{south, west})));
    }
}
