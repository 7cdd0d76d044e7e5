/*
 * Replacement for the servers the car talks to, which can't be reached here: the routing
 * server (Valhalla's POST /route), the place lookup (Photon's GET /api) and the Overpass API
 * (POST /api/interpreter). It answers on 127.0.0.1 from the small data files in stubs/data,
 * computing each answer from the request. Run it alone with
 * `java replacement.ReplacementServer [port]`, or let the tests start it.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReplacementServer {
    /** The port the tests' settings (the pom's system properties) point at. */
    public static final int PORT = 18931;

    private final Path mData;
    private final HttpServer mServer;

    private ReplacementServer(Path data, int port) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/route", x -> handle(x, this::route));
        mServer.createContext("/api/interpreter", x -> handle(x, this::overpass));
        mServer.createContext("/api", x -> handle(x, this::places));
        mServer.start();
    }

    private static ReplacementServer sStarted;

    /** Starts the server on {@link #PORT} unless one already answers there. */
    public static synchronized void ensureStarted() throws IOException {
        try {
            sStarted = new ReplacementServer(Paths.get("stubs", "data"), PORT);
        } catch (BindException alreadyRunning) {
            // Another test class (or a server started by hand) holds the port already.
        }
    }

    /** Stops the server this class started, as a lost connection would. */
    public static synchronized void stop() {
        if (sStarted != null) {
            sStarted.mServer.stop(0);
            sStarted = null;
        }
    }

    private interface Handler {
        void handle(HttpExchange x) throws Exception;
    }

    /** A request the data can't answer gets a 500, as a failing server would give. */
    private static void handle(HttpExchange x, Handler handler) throws IOException {
        try {
            handler.handle(x);
        } catch (Exception e) {
            // Every failure lands here as a 500, a malformed request body included, where Valhalla
            // answers unparsable input with a 400 and an error code.
            answer(x, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new ReplacementServer(Paths.get("stubs", "data"), port);
        System.out.println("Replacement server on 127.0.0.1:" + port);
    }

    private JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(mData.resolve(name)), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The point of the segment a-b nearest a point, on a flat projection around the point. */
    static double[] project(double lat, double lng, double[] a, double[] b) {
        double cos = Math.cos(Math.toRadians(lat));
        double ax = (a[1] - lng) * cos, ay = a[0] - lat, bx = (b[1] - lng) * cos, by = b[0] - lat;
        double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
        return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
    }

    /** Metres from a point to the segment a-b. */
    static double toSegment(double lat, double lng, double[] a, double[] b) {
        double[] p = project(lat, lng, a, b);
        return metres(lat, lng, p[0], p[1]);
    }

    // ---- Routing: shortest time over the road graph, honouring height and exclusions. ----

    private static final class Edge {
        final String from, to, road;
        final double km, kmh;
        final Double maxheight;

        Edge(String from, String to, String road, double km, double kmh, Double maxheight) {
            this.from = from;
            this.to = to;
            this.road = road;
            this.km = km;
            this.kmh = kmh;
            this.maxheight = maxheight;
        }
    }

    private void route(HttpExchange x) throws Exception {
        JSONObject request = new JSONObject(body(x));
        JSONObject graph = data("roads.json");
        JSONObject nodesJson = graph.getJSONObject("nodes");
        Map<String, double[]> nodes = new HashMap<>();
        for (java.util.Iterator<String> keys = nodesJson.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONArray ll = nodesJson.getJSONArray(id);
            nodes.put(id, new double[] {ll.getDouble(0), ll.getDouble(1)});
        }
        double height = 0;
        JSONObject truck = request.optJSONObject("costing_options") == null ? null
                : request.getJSONObject("costing_options").optJSONObject("truck");
        if ("truck".equals(request.optString("costing")) && truck != null) {
            // Only a truck request that carries a height makes maxheight count; a truck with no
            // height passes under every limit here, while Valhalla falls back on a default truck
            // height.
            height = truck.optDouble("height", 0);
        }
        List<Edge> edges = new ArrayList<>();
        JSONArray roads = graph.getJSONArray("roads");
        for (int i = 0; i < roads.length(); i++) {
            JSONObject road = roads.getJSONObject(i);
            JSONArray ids = road.getJSONArray("nodes");
            Double maxheight = road.has("maxheight") ? road.getDouble("maxheight") : null;
            for (int j = 0; j + 1 < ids.length(); j++) {
                double[] a = nodes.get(ids.getString(j));
                double[] b = nodes.get(ids.getString(j + 1));
                double km = metres(a[0], a[1], b[0], b[1]) / 1000.0;
                for (int dir = 0; dir < 2; dir++) {
                    edges.add(new Edge(ids.getString(dir == 0 ? j : j + 1),
                            ids.getString(dir == 0 ? j + 1 : j), road.getString("name"), km,
                            road.optDouble("kmh", 50), maxheight));
                }
            }
        }
        // Each excluded location removes the road piece nearest it, in both directions.
        Set<String> excluded = new HashSet<>();
        JSONArray exclude = request.optJSONArray("exclude_locations");
        for (int i = 0; exclude != null && i < exclude.length(); i++) {
            JSONObject at = exclude.getJSONObject(i);
            Edge nearest = null;
            double best = 50;
            for (Edge e : edges) {
                double d = toSegment(at.getDouble("lat"), at.getDouble("lon"), nodes.get(e.from), nodes.get(e.to));
                if (d <= best) {
                    best = d;
                    nearest = e;
                }
            }
            if (nearest != null) {
                excluded.add(nearest.from + ">" + nearest.to);
                excluded.add(nearest.to + ">" + nearest.from);
            }
        }
        JSONArray locations = request.getJSONArray("locations");
        // Only the first and last locations are routed and any between them are ignored, where
        // Valhalla would pass through each and return one leg per pair.
        String start = join(nodes, edges, excluded, "start", locations.getJSONObject(0));
        String end = join(nodes, edges, excluded, "end", locations.getJSONObject(locations.length() - 1));
        List<Edge> path = shortest(nodes.keySet(), edges, start, end, height, excluded);
        if (path == null) {
            answer(x, 400, "{\"error_code\":442,\"error\":\"No path could be found for input\",\"status_code\":400}");
            return;
        }
        answer(x, 200, trip(nodes, path, start).toString());
    }

    /**
     * Joins a location to the nearest point on a usable road piece (the junction there when it lies
     * within a metre, else a new node that splits the piece in two), by a link of the same road when
     * the location itself lies off the road.
     */
    private static String join(Map<String, double[]> nodes, List<Edge> edges, Set<String> excluded, String id,
            JSONObject at) throws Exception {
        double lat = at.getDouble("lat"), lng = at.getDouble("lon");
        Edge cut = null;
        double best = Double.MAX_VALUE;
        for (Edge e : edges) {
            double m = toSegment(lat, lng, nodes.get(e.from), nodes.get(e.to));
            if (m < best && !excluded.contains(e.from + ">" + e.to)) {
                best = m;
                cut = e;
            }
        }
        double[] p = project(lat, lng, nodes.get(cut.from), nodes.get(cut.to));
        String[] ends = {cut.from, cut.to};
        String joined = null;
        for (String end : ends) {
            if (metres(p[0], p[1], nodes.get(end)[0], nodes.get(end)[1]) < 1) {
                joined = end;
            }
        }
        if (joined == null) {
            joined = id + "@road";
            nodes.put(joined, p);
            edges.removeIf(e -> (e.from.equals(ends[0]) && e.to.equals(ends[1]))
                    || (e.from.equals(ends[1]) && e.to.equals(ends[0])));
            for (String end : ends) {
                link(nodes, edges, joined, end, cut, cut.maxheight);
            }
        }
        if (best < 1) {
            return joined;
        }
        nodes.put(id, new double[] {lat, lng});
        link(nodes, edges, id, joined, cut, null);
        return id;
    }

    /** Adds the piece a-b, both ways, with the name and speed of the road {@code of}. */
    private static void link(Map<String, double[]> nodes, List<Edge> edges, String a, String b, Edge of,
            Double maxheight) {
        double km = metres(nodes.get(a)[0], nodes.get(a)[1], nodes.get(b)[0], nodes.get(b)[1]) / 1000.0;
        edges.add(new Edge(a, b, of.road, km, of.kmh, maxheight));
        edges.add(new Edge(b, a, of.road, km, of.kmh, maxheight));
    }

    private static List<Edge> shortest(Set<String> nodes, List<Edge> edges, String start, String end,
            double height, Set<String> excluded) {
        Map<String, Double> time = new HashMap<>();
        Map<String, Edge> via = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        time.put(start, 0.0);
        queue.add(new Object[] {start, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String at = (String) head[0];
            if ((Double) head[1] > time.get(at)) {
                continue;
            }
            for (Edge e : edges) {
                if (!e.from.equals(at) || excluded.contains(e.from + ">" + e.to)
                        || (height > 0 && e.maxheight != null && e.maxheight < height)) {
                    continue;
                }
                double t = time.get(at) + e.km / e.kmh;
                if (t < time.getOrDefault(e.to, Double.MAX_VALUE)) {
                    time.put(e.to, t);
                    via.put(e.to, e);
                    queue.add(new Object[] {e.to, t});
                }
            }
        }
        if (!time.containsKey(end) || start.equals(end)) {
            return null;
        }
        List<Edge> path = new ArrayList<>();
        for (String at = end; !at.equals(start); at = via.get(at).from) {
            path.add(0, via.get(at));
        }
        return path;
    }

    private static JSONObject trip(Map<String, double[]> nodes, List<Edge> path, String start)
            throws Exception {
        List<double[]> shape = new ArrayList<>();
        shape.add(nodes.get(start));
        JSONArray maneuvers = new JSONArray();
        double totalKm = 0, totalS = 0;
        int i = 0;
        double previousBearing = Double.NaN;
        while (i < path.size()) {
            int j = i;
            double km = 0, s = 0;
            int begin = shape.size() - 1;
            while (j < path.size() && path.get(j).road.equals(path.get(i).road)) {
                Edge e = path.get(j);
                km += e.km;
                s += e.km / e.kmh * 3600;
                // The shape follows the road with a point every 10 m or less, as a real service's does.
                double[] p = nodes.get(e.from), q = nodes.get(e.to);
                int steps = (int) Math.ceil(e.km * 100);
                for (int k = 1; k <= steps; k++) {
                    shape.add(new double[] {p[0] + (q[0] - p[0]) * k / steps, p[1] + (q[1] - p[1]) * k / steps});
                }
                j++;
            }
            double[] a = nodes.get(path.get(i).from);
            double[] b = nodes.get(path.get(i).to);
            double bearing = bearing(a, b);
            int type;
            String instruction;
            String road = path.get(i).road;
            if (Double.isNaN(previousBearing)) {
                type = 1;
                instruction = "Drive " + compass(bearing) + " on " + road + ".";
            } else {
                double turn = ((bearing - previousBearing) % 360 + 540) % 360 - 180;
                double size = Math.abs(turn);
                boolean right = turn > 0;
                type = size < 20 ? 8 : size < 45 ? (right ? 9 : 16) : size < 135 ? (right ? 10 : 15) : (right ? 11 : 14);
                String words = size < 20 ? "Continue" : size < 45 ? "Bear " + (right ? "right" : "left")
                        : size < 135 ? "Turn " + (right ? "right" : "left") : "Make a sharp " + (right ? "right" : "left");
                instruction = words + (size < 20 ? " on " : " onto ") + road + ".";
            }
            double[] last = nodes.get(path.get(j - 1).from);
            previousBearing = bearing(last, nodes.get(path.get(j - 1).to));
            // Valhalla's maneuvers also carry an end_shape_index and further fields; here the next
            // maneuver's begin_shape_index is the only marker of where one ends.
            maneuvers.put(new JSONObject().put("type", type).put("instruction", instruction)
                    .put("street_names", new JSONArray().put(road))
                    .put("length", round(km)).put("time", Math.round(s)).put("begin_shape_index", begin));
            totalKm += km;
            totalS += s;
            i = j;
        }
        maneuvers.put(new JSONObject().put("type", 4).put("instruction", "You have arrived at your destination.")
                .put("length", 0).put("time", 0).put("begin_shape_index", shape.size() - 1));
        // Each leg carries only its shape and maneuvers, while Valhalla's legs also carry their
        // own summary and its trip lists the locations.
        JSONObject leg = new JSONObject().put("shape", polyline6(shape)).put("maneuvers", maneuvers);
        JSONObject summary = new JSONObject().put("length", round(totalKm)).put("time", Math.round(totalS));
        return new JSONObject().put("trip", new JSONObject().put("legs", new JSONArray().put(leg))
                .put("summary", summary).put("status", 0).put("units", "kilometers"));
    }

    private static double round(double km) {
        return Math.round(km * 1000) / 1000.0;
    }

    private static double bearing(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static String compass(double bearing) {
        // Only four compass words are used, so a bearing of 45 rounds up to east (45 / 90 = 0.5
        // rounds to 1), where Valhalla's start instructions also name diagonals such as northeast.
        String[] names = {"north", "east", "south", "west"};
        return names[(int) Math.round(bearing / 90) % 4];
    }

    static String polyline6(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e6), lng = Math.round(p[1] * 1e6);
            encode(out, lat - lastLat);
            encode(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- Place lookup: the query's words against the place file, nearest first. ----

    private void places(HttpExchange x) throws Exception {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        // A place matches only when every query word appears inside its name plus city, and a
        // blank query gives no hits; none of Photon's relevance ranking applies, only file order
        // or, given both lat and lon, straight distance.
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        double lat = q.containsKey("lat") ? Double.parseDouble(q.get("lat")) : Double.NaN;
        double lon = q.containsKey("lon") ? Double.parseDouble(q.get("lon")) : Double.NaN;
        List<JSONObject> hits = new ArrayList<>();
        JSONArray all = data("places.json").getJSONArray("places");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            String text = (p.optString("name") + " " + p.optString("city")).toLowerCase(Locale.ROOT);
            boolean every = true;
            for (String w : words) {
                every &= !w.isEmpty() && text.contains(w);
            }
            if (every) {
                hits.add(p);
            }
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            hits.sort((a, b) -> Double.compare(metres(lat, lon, a.optDouble("lat"), a.optDouble("lon")),
                    metres(lat, lon, b.optDouble("lat"), b.optDouble("lon"))));
        }
        JSONArray features = new JSONArray();
        for (JSONObject p : hits.subList(0, Math.min(limit, hits.size()))) {
            JSONObject props = new JSONObject();
            // Only these six properties are copied, where Photon also gives ids, country and
            // postcode when it has them.
            for (String key : new String[] {"name", "city", "state", "osm_key", "osm_value", "type"}) {
                if (p.has(key)) {
                    props.put(key, p.get(key));
                }
            }
            features.put(new JSONObject().put("type", "Feature").put("properties", props)
                    .put("geometry", new JSONObject().put("type", "Point")
                            .put("coordinates", new JSONArray().put(p.getDouble("lon")).put(p.getDouble("lat")))));
        }
        answer(x, 200, new JSONObject().put("type", "FeatureCollection").put("features", features).toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    // ---- Overpass: nwr(around:R,lat,lng[,lat,lng...])[k=v][k]; statements over osm.json. ----

    private static final Pattern STATEMENT = Pattern.compile("nwr\\(around:([^)]*)\\)((?:\\[[^\\]]+\\])*);");
    private static final Pattern FILTER = Pattern.compile("\\[([^=\\]]+)(?:=([^\\]]+))?\\]");

    private void overpass(HttpExchange x) throws Exception {
        // Only nwr(around:...) statements with tag filters are read, and any other Overpass QL
        // such as out settings or bbox filters is ignored; the matches of all statements come back
        // as one list in the order found, with no element twice.
        String ql = query(body(x)).getOrDefault("data", "");
        JSONArray all = data("osm.json").getJSONArray("elements");
        JSONArray out = new JSONArray();
        Set<Integer> taken = new HashSet<>();
        Matcher statement = STATEMENT.matcher(ql);
        while (statement.find()) {
            String[] around = statement.group(1).split(",");
            double radius = Double.parseDouble(around[0]);
            List<double[]> line = new ArrayList<>();
            for (int i = 1; i + 1 < around.length; i += 2) {
                line.add(new double[] {Double.parseDouble(around[i]), Double.parseDouble(around[i + 1])});
            }
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (!taken.contains(i) && matches(e.getJSONObject("tags"), statement.group(2))
                        && near(e.getDouble("lat"), e.getDouble("lon"), line, radius)) {
                    taken.add(i);
                    out.put(dated(e));
                }
            }
        }
        answer(x, 200, new JSONObject().put("version", 0.6).put("elements", out).toString());
    }

    private static boolean matches(JSONObject tags, String filters) throws Exception {
        Matcher f = FILTER.matcher(filters);
        while (f.find()) {
            String key = f.group(1);
            if (!tags.has(key) || (f.group(2) != null && !f.group(2).equals(tags.getString(key)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean near(double lat, double lng, List<double[]> line, double radius) {
        if (line.size() == 1) {
            return metres(lat, lng, line.get(0)[0], line.get(0)[1]) <= radius;
        }
        for (int i = 0; i + 1 < line.size(); i++) {
            if (toSegment(lat, lng, line.get(i), line.get(i + 1)) <= radius) {
                return true;
            }
        }
        return false;
    }

    /** A price's age becomes the date it was reported, counted back from today. */
    private static JSONObject dated(JSONObject element) throws Exception {
        JSONObject copy = new JSONObject(element.toString());
        JSONObject tags = copy.getJSONObject("tags");
        if (tags.has("price:age_hours")) {
            long hours = tags.getLong("price:age_hours");
            tags.remove("price:age_hours");
            tags.put("price:date", LocalDate.now(ZoneOffset.UTC).minusDays(hours / 24).toString());
        }
        return copy;
    }
}
