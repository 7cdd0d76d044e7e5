package com.lanneno.app.car;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Vehicle routing for Android Auto navigation against a Valhalla route endpoint (POST, compact
 * JSON body, {@link #TIMEOUT_MS} ceilings).
 *
 * A rig that is not car-class is routed with Valhalla's truck costing (height/weight/length/
 * width/axle load/hazmat) and then checked for low bridges. When truck costing gives no route,
 * the request is repeated with auto costing; the result is marked {@link Costing#AUTO_DIMENSIONS}
 * when Valhalla said no path exists at the rig's dimensions, {@link Costing#AUTO} otherwise.
 *
 * All failures come back as ONE glove-friendly sentence for the car.
 */
final class CarRouter {

    private static final String TAG = "CarRouter";
    /** The route service; the system property {@code lanneno.routing} points it elsewhere. */
    static final String ENDPOINT = System.getProperty("lanneno.routing",
            "https://valhalla1.openstreetmap.de/route");
    static final int TIMEOUT_MS = 12000;
    /** Australian general-access axle load, in tonnes. */
    static final double AU_GENERAL_ACCESS_AXLE_LOAD_T = 9.0;
    /** Australian general-access width, in metres. */
    static final double AU_GENERAL_ACCESS_WIDTH_M = 2.5;
    /** Bridge-avoidance passes before a route is reported as blocked. */
    static final int MAX_AVOID_PASSES = 4;
    /** Valhalla's error code for no path at the requested dimensions. */
    static final int NO_PATH_CODE = 442;

    /** A drive route, already snapped to roads and reduced to what the car has to show. */
    static final class Route {
        /** Decoded route shape, all legs joined. */
        final List<CarRoute.Point> points;
        final List<Maneuver> maneuvers;
        final double lengthKm;
        final long seconds;
        final String destinationLabel;
        /** How this route was costed. */
        final Costing costing;
        /**
         * The lowest-clearance confident blocker when bridge avoidance found no route that
         * clears the rig's height; null otherwise.
         */
        final CarBridgeAvoidance.Bridge blockedBy;

        Route(List<CarRoute.Point> points, List<Maneuver> maneuvers, double lengthKm, long seconds,
              String destinationLabel, Costing costing, CarBridgeAvoidance.Bridge blockedBy) {
            this.points = points;
            this.maneuvers = maneuvers;
            this.lengthKm = lengthKm;
            this.seconds = seconds;
            this.destinationLabel = destinationLabel;
            this.costing = costing;
            this.blockedBy = blockedBy;
        }

        Route(List<CarRoute.Point> points, List<Maneuver> maneuvers, double lengthKm, long seconds,
              String destinationLabel, Costing costing) {
            this(points, maneuvers, lengthKm, seconds, destinationLabel, costing, null);
        }

        Route(List<CarRoute.Point> points, List<Maneuver> maneuvers, double lengthKm, long seconds,
              String destinationLabel) {
            this(points, maneuvers, lengthKm, seconds, destinationLabel, Costing.AUTO, null);
        }

        Route withCosting(Costing costing) {
            return new Route(points, maneuvers, lengthKm, seconds, destinationLabel, costing, blockedBy);
        }

        Route withBlockedBy(CarBridgeAvoidance.Bridge blockedBy) {
            return new Route(points, maneuvers, lengthKm, seconds, destinationLabel, costing, blockedBy);
        }
    }

    static final class Maneuver {
        /** Already translated from the Valhalla type -- see {@link CarManeuvers#nameForValhallaType}. */
        final String type;
        final String instruction;
        final String road;
        /** Index into {@link Route#points} where this manoeuvre begins. */
        final int beginIndex;
        final double lengthKm;
        final long seconds;

        Maneuver(String type, String instruction, String road, int beginIndex,
                 double lengthKm, long seconds) {
            this.type = type;
            this.instruction = instruction;
            this.road = road;
            this.beginIndex = beginIndex;
            this.lengthKm = lengthKm;
            this.seconds = seconds;
        }
    }

    /** How the route was costed. */
    enum Costing {
        /** Truck costing with the rig's dimensions. */
        TRUCK,
        /** Auto costing after truck costing found no path at the rig's dimensions. */
        AUTO_DIMENSIONS,
        /** Plain auto costing. */
        AUTO
    }

    /** One bridge-avoidance pass's route. {@code null} when no route was found around the excluded bridges. */
    interface RoutePlanner {
        Route routeExcluding(List<CarBridgeAvoidance.Bridge> excluded);
    }

    /** Where an avoidance pass looks for low bridges. {@code null} is treated as no bridges. */
    interface BridgeSource {
        List<CarBridgeAvoidance.Bridge> bridgesFor(List<CarRoute.Point> points);
    }

    /** {@link #avoidBridgesBounded}'s answer. {@code blockedBy} is non-null when no clear route was found. */
    static final class AvoidResult {
        final Route route;
        final CarBridgeAvoidance.Bridge blockedBy;
        final int passes;

        AvoidResult(Route route, CarBridgeAvoidance.Bridge blockedBy, int passes) {
            this.route = route;
            this.blockedBy = blockedBy;
            this.passes = passes;
        }
    }

    static final String NO_ROUTE = "No route found to that place.";
    static final String BAD_ANSWER = "The route service did not answer. Try again in a moment.";
    static final String NO_CONNECTION =
            "Directions need a data connection. Try again when you have signal.";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CarRouter() {
    }

    interface Callback {
        /** Called on the main thread. */
        void onRoute(Route route);

        /** Called on the main thread, with one sentence fit for the car. */
        void onError(String message);
    }

    /**
     * Route between the two points with the rig's profile, if it has one.
     * Network off the main thread, delivery on it.
     *
     * @param destinationLabel label carried on the returned route
     * @param dims             the rig's dimensions, or {@code null} for none; car-class rigs
     *                         are routed with auto costing
     */
    static void route(double fromLat, double fromLng, double toLat, double toLng,
                       String destinationLabel, CarVehicleStore.Dims dims,
                       Callback callback) {
        Thread t = new Thread(() -> {
            Log.i(TAG, "Route requested: " + dimensionsLog(dims));
            // Car-class rigs and a missing profile both leave truckDims null, so they skip truck
            // costing and bridge checks and go straight to the auto request.
            CarVehicleStore.Dims truckDims = CarVehicleStore.isCarClass(dims) ? null : dims;
            boolean noPathAtDimensions = false;
            if (truckDims != null) {
                String[] truck;
                // A network failure on the truck request ends the attempt with NO_CONNECTION; it
                // does not fall back to auto costing.
                try {
                    truck = request(fromLat, fromLng, toLat, toLng, truckDims);
                } catch (Exception e) {
                    Log.i(TAG, "Truck route request failed: " + e);
                    MAIN.post(() -> callback.onError(NO_CONNECTION));
                    return;
                }
                int truckStatus = Integer.parseInt(truck[0]);
                // A non-200 status or a body with no drive gives null, so the request is retried
                // with auto costing instead of failing.
                Route truckRoute = truckStatus == HttpURLConnection.HTTP_OK
                        ? parse(truck[1], destinationLabel) : null;
                if (truckRoute != null) {
                    // withCosting keeps blockedBy, so a route marked by bridge avoidance stays
                    // marked once it is labelled TRUCK.
                    Route delivered = avoidBridges(truckRoute, fromLat, fromLng, toLat, toLng, truckDims)
                            .withCosting(Costing.TRUCK);
                    MAIN.post(() -> callback.onRoute(delivered));
                    return;
                }
                // No truck route: fall through to auto costing, labelled when the rig's
                // dimensions were what ruled out every path.
                noPathAtDimensions = isNoPathAtDimensions(truckStatus, truck[1]);
            }
            String[] answer;
            try {
                answer = request(fromLat, fromLng, toLat, toLng, null);
            } catch (Exception e) {
                // UnknownHostException, timeouts, connection refused
                Log.i(TAG, "Route request failed: " + e);
                MAIN.post(() -> callback.onError(NO_CONNECTION));
                return;
            }
            int status = Integer.parseInt(answer[0]);
            // Valhalla answers "no route" with an HTTP client error rather than 200.
            if (status == HttpURLConnection.HTTP_BAD_REQUEST
                    || status == HttpURLConnection.HTTP_NOT_FOUND
                    || status == 422) {
                MAIN.post(() -> callback.onError(NO_ROUTE));
                return;
            }
            // Any other status, such as a 5xx, or a 200 whose body has no drive, is reported as
            // BAD_ANSWER rather than NO_ROUTE.
            Route r = status == HttpURLConnection.HTTP_OK
                    ? parse(answer[1], destinationLabel) : null;
            if (r == null) {
                MAIN.post(() -> callback.onError(BAD_ANSWER));
                return;
            }
            Costing delivered = noPathAtDimensions
                    ? Costing.AUTO_DIMENSIONS
                    : Costing.AUTO;
            MAIN.post(() -> callback.onRoute(r.withCosting(delivered)));
        }, "car-route");
        // Daemon, so a slow request never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** {status, body}; network failures throw instead. */
    private static String[] request(double fromLat, double fromLng, double toLat, double toLng,
                                     CarVehicleStore.Dims dims) throws Exception {
        // Network exceptions reach the caller, which turns them into NO_CONNECTION; HTTP error
        // statuses come back as {status, body}.
        return CarNetRetry.call("Route request",
                () -> post(ENDPOINT, requestBody(fromLat, fromLng, toLat, toLng, dims)));
    }

    /** True for a client-error answer carrying Valhalla's no-path-at-dimensions error code. */
    static boolean isNoPathAtDimensions(int status, String body) {
        // Needs a 4xx status and the error code in the JSON body; a missing error_code reads as 0
        // and does not match.
        return status >= HttpURLConnection.HTTP_BAD_REQUEST
                && status < HttpURLConnection.HTTP_INTERNAL_ERROR
                && (int) CarJson.num(CarJson.parse(body), "error_code", 0) == NO_PATH_CODE;
    }

    /** Compact single-line request body without excluded locations. */
    static String requestBody(double fromLat, double fromLng, double toLat, double toLng,
                               CarVehicleStore.Dims dims) {
        return requestBody(fromLat, fromLng, toLat, toLng, dims, null);
    }

    /**
     * Truck costing with the rig's dimensions when {@code dims} is given, auto costing otherwise.
     *
     * <p>{@code excludeLocationsJson} is added as a top-level {@code exclude_locations} member
     * unless it is null, empty or {@code []}.
     */
    static String requestBody(double fromLat, double fromLng, double toLat, double toLng,
                               CarVehicleStore.Dims dims, String excludeLocationsJson) {
        // `double` formats locale-safely (no dot-vs-comma question).
        String common = "{\"locations\":[{\"lat\":" + fromLat + ",\"lon\":" + fromLng + "},"
                + "{\"lat\":" + toLat + ",\"lon\":" + toLng + "}],";
        // Null, empty and "[]" all omit the member, so a pass with nothing to exclude sends the
        // same body as a plain truck request.
        String excludeJson = excludeLocationsJson == null || excludeLocationsJson.isEmpty()
                || "[]".equals(excludeLocationsJson)
                ? ""
                : "\"exclude_locations\":" + excludeLocationsJson + ",";
        if (dims == null) {
            // Auto costing sends no costing_options, so none of the rig's dimensions reach the
            // service.
            return common + "\"costing\":\"auto\"," + excludeJson
                    + "\"units\":\"kilometers\",\"directions_options\":{\"language\":\"en-AU\"}}";
        }
        // Member order is costing, costing_options, then exclude_locations, units and
        // directions_options; hazmat is written only when true.
        return common + "\"costing\":\"truck\"," + new StringBuilder(
                "\"costing_options\":{\"truck\":{\"height\":").append(dims.heightM)
                .append(",\"weight\":").append(dims.weightT)
                .append(",\"length\":").append(dims.lengthM)
                .append(",\"width\":").append(dims.widthM)
                .append(",\"axle_load\":").append(dims.axleLoadT)
                .append(",").append(dims.hazmat ? "\"hazmat\":true," : "")
                .append("\"use_truck_route\":1}},").toString()
                + excludeJson + "\"units\":\"kilometers\",\"directions_options\":{\"language\":\"en-AU\"}}";
    }

    /**
     * Re-routes a truck route around confident low-bridge blockers for the rig's height.
     * When no clear route is found the original route comes back marked with its worst blocker.
     */
    private static Route avoidBridges(Route truckRoute, double fromLat, double fromLng,
                                      double toLat, double toLng, CarVehicleStore.Dims dims) {
        double heightM = dims.heightM;
        // The negated test also catches NaN, so an unknown or non-positive height skips the bridge
        // lookup entirely.
        if (!(heightM > 0.0)) {
            return truckRoute;
        }
        AvoidResult avoided = avoidBridgesBounded(
                truckRoute,
                heightM,
                points -> CarBridgeAvoidance.fetchBridges(points, heightM),
                excluded -> {
                    String[] withExclusions;
                    try {
                        // Each avoidance pass re-requests the same endpoint with truck costing and
                        // the accumulated exclusions.
                        withExclusions = CarNetRetry.call("Route re-request (bridge avoidance)",
                                () -> post(ENDPOINT, requestBody(fromLat, fromLng,
                                toLat, toLng, dims,
                                CarBridgeAvoidance.excludeLocationsJson(excluded))));
                    } catch (Exception e) {
                        Log.i(TAG, "Bridge avoidance re-request failed; no route around the excluded set: " + e);
                        // Returning null tells avoidBridgesBounded that no route exists around
                        // this set, which ends the passes.
                        return null;
                    }
                    // Any non-200 answer, including no path around the exclusions, is treated as
                    // no route.
                    if (Integer.parseInt(withExclusions[0]) == HttpURLConnection.HTTP_OK) {
                        return parse(withExclusions[1], truckRoute.destinationLabel);
                    }
                    return null;
                });
        if (avoided.blockedBy != null) {
            Log.i(TAG, "Bridge avoidance: NO route clears " + heightM
                    + " m after " + avoided.passes + " pass(es); keeping the original"
                    + " route and marking it blocked by " + avoided.blockedBy.name
                    + " (the preview says so, the low-bridge warning stands)");
            // The original route is still delivered, carrying its lowest-clearance blocker, rather
            // than failing the request.
            return avoided.route.withBlockedBy(avoided.blockedBy);
        }
        // Reference comparison: avoidBridgesBounded hands back the same instance whenever it did
        // not switch routes.
        if (avoided.route != truckRoute) {
            Log.i(TAG, "Bridge avoidance: routed around low bridge(s) in "
                    + avoided.passes + " pass(es), " + truckRoute.lengthKm
                    + " km to " + avoided.route.lengthKm + " km");
        } else {
            Log.i(TAG, "Bridge avoidance: no confident under-clearance blocker on the route");
        }
        return avoided.route;
    }

    /**
     * Up to {@link #MAX_AVOID_PASSES} avoid-and-retry passes, each excluding every confident
     * blocker seen so far. Returns the first alternate route with no confident blocker. When a
     * pass adds no new exclusion, no route comes back, or every pass ran, the original route is
     * returned with the worst of its own blockers.
     */
    static AvoidResult avoidBridgesBounded(Route truckRoute, double heightM,
                                           BridgeSource bridgeSource, RoutePlanner router) {
        // Same NaN-catching test as avoidBridges, for callers that reach this method directly.
        if (!(heightM > 0.0)) {
            return new AvoidResult(truckRoute, null, 0);
        }
        List<CarBridgeAvoidance.Bridge> initialBlockers;
        List<CarBridgeAvoidance.Bridge> fetched = bridgeSource.bridgesFor(truckRoute.points);
        // A null bridge list means no bridges, so the route is kept unmarked.
        if (fetched == null) {
            initialBlockers = Collections.emptyList();
        } else {
            initialBlockers = CarBridgeAvoidance.confidentBlockers(
                    truckRoute.points, fetched, heightM);
        }
        if (initialBlockers.isEmpty()) {
            return new AvoidResult(truckRoute, null, 0);
        }
        // all accumulates every exclusion across passes; blockers holds only the latest route's
        // confident blockers.
        List<CarBridgeAvoidance.Bridge> all = new ArrayList<>();
        List<CarBridgeAvoidance.Bridge> blockers = initialBlockers;
        for (int pass = 1; pass <= MAX_AVOID_PASSES; pass++) {
            int beforeCount = all.size();
            for (CarBridgeAvoidance.Bridge b : blockers) {
                if (!containsBridge(all, b)) {
                    all.add(b);
                }
            }
            // For example, pass 1 excludes A and the alternate meets B; pass 2 excludes A and B
            // and the alternate still meets B; pass 3 adds nothing and returns with 2 passes.
            if (all.size() == beforeCount) {
                // Nothing new to exclude: another request would return the same route.
                return new AvoidResult(truckRoute, worstBlocker(initialBlockers), pass - 1);
            }
            // A copy, so the planner gets a snapshot and cannot change the accumulated list.
            Route alternate = router.routeExcluding(new ArrayList<>(all));
            if (alternate == null) {
                // Failure reports the worst of the original route's blockers, not the alternate's,
                // because the original route is what gets delivered.
                return new AvoidResult(truckRoute, worstBlocker(initialBlockers), pass - 1);
            }
            fetched = bridgeSource.bridgesFor(alternate.points);
            if (fetched == null) {
                blockers = Collections.emptyList();
            } else {
                blockers = CarBridgeAvoidance.confidentBlockers(
                        alternate.points, fetched, heightM);
            }
            if (blockers.isEmpty()) {
                // The first alternate with no confident blocker wins, even if it is longer than
                // the original.
                return new AvoidResult(alternate, null, pass);
            }
        }
        // All passes ran without a clear alternate.
        return new AvoidResult(truckRoute, worstBlocker(initialBlockers), MAX_AVOID_PASSES);
    }

    private static boolean containsBridge(List<CarBridgeAvoidance.Bridge> existing,
                                           CarBridgeAvoidance.Bridge candidate) {
        for (CarBridgeAvoidance.Bridge b : existing) {
            // An id match needs a non-empty id on the stored bridge; otherwise only exactly equal
            // coordinates make a duplicate.
            if (b.id != null && !b.id.isEmpty() && b.id.equals(candidate.id)) {
                return true;
            }
            if (b.lat == candidate.lat && b.lng == candidate.lng) {
                // Same coordinates count as the same bridge.
                return true;
            }
        }
        return false;
    }

    private static CarBridgeAvoidance.Bridge worstBlocker(
            List<CarBridgeAvoidance.Bridge> blockers) {
        // Expects a non-empty list; get(0) throws on an empty one. Callers pass initialBlockers
        // only after checking it is non-empty.
        CarBridgeAvoidance.Bridge worst = blockers.get(0);
        for (CarBridgeAvoidance.Bridge b : blockers) {
            // An unknown clearance counts as the highest, so any bridge with a known clearance is
            // preferred; on ties the earlier bridge is kept.
            double bc = b.clearanceM == null ? Double.MAX_VALUE : b.clearanceM;
            double wc = worst.clearanceM == null ? Double.MAX_VALUE : worst.clearanceM;
            if (bc < wc) {
                worst = b;
            }
        }
        return worst;
    }


    /** The costing and dimensions sent on the wire, for the log. */
    static String dimensionsLog(CarVehicleStore.Dims dims) {
        if (dims == null) {
            return "auto costing, no rig profile";
        }
        if (CarVehicleStore.isCarClass(dims)) {
            return "auto costing, car-class profile (height " + dims.heightM + " m)";
        }
        StringBuilder line = new StringBuilder("truck costing, height ").append(dims.heightM)
                .append(" m, weight ").append(dims.weightT).append(" t, length ")
                .append(dims.lengthM).append(" m, width ").append(dims.widthM)
                .append(" m, axle load ").append(dims.axleLoadT).append(" t");
        if (dims.hazmat) {
            line.append(", hazmat");
        }
        return line.toString();
    }

    /** {status, body}. */
    private static String[] post(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "LanneNo/1.3 (Android Auto)");
        try {
            CarNetRetry.connect(c);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // Error statuses are read from the error stream, which can be null; the body is then
            // empty.
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? c.getErrorStream() : c.getInputStream();
            StringBuilder out = new StringBuilder();
            if (in != null) {
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        // readLine drops line breaks and lines are joined with no separator, which
                        // leaves a JSON body intact.
                        out.append(line);
                    }
                }
            }
            return new String[]{String.valueOf(status), out.toString()};
        } finally {
            // Disconnects on every path, including exceptions from connect, write or read.
            c.disconnect();
        }
    }

    /** Parse Valhalla's trip. Null when there is no drive. */
    static Route parse(String body, String destinationLabel) {
        Map<String, Object> trip = CarJson.obj(CarJson.parse(body), "trip");
        if (trip == null) {
            return null;
        }
        List<Object> legs = CarJson.arr(trip, "legs");
        // A trip with no legs counts as no drive.
        if (legs.isEmpty()) {
            return null;
        }
        List<CarRoute.Point> shape = new ArrayList<>();
        List<Maneuver> maneuvers = new ArrayList<>();
        for (Object legObj : legs) {
            String poly = CarJson.str(legObj, "shape");
            // Valhalla's begin_shape_index is per leg; adding legStart makes it index the joined
            // shape. If leg 1 has 120 points, index 5 in leg 2 becomes 125.
            int legStart = shape.size();
            List<CarRoute.Point> legShape = decodePolyline6(poly);
            // One undecodable leg discards the whole route rather than returning a shape with a
            // gap.
            if (legShape.isEmpty()) {
                return null;
            }
            shape.addAll(legShape);
            for (Object mObj : CarJson.arr(legObj, "maneuvers")) {
                int type = (int) CarJson.num(mObj, "type", 0);
                String instruction = CarJson.str(mObj, "instruction");
                List<Object> streets = CarJson.arr(mObj, "street_names");
                // Only the first street name is used, and only when it is a string.
                String road = streets.isEmpty() ? null
                        : streets.get(0) instanceof String ? (String) streets.get(0) : null;
                int begin = (int) CarJson.num(mObj, "begin_shape_index", 0) + legStart;
                maneuvers.add(new Maneuver(
                        CarManeuvers.nameForValhallaType(type),
                        instruction == null ? "" : instruction,
                        road,
                        Math.min(begin, shape.size() - 1),
                        CarJson.num(mObj, "length", 0),
                        (long) CarJson.num(mObj, "time", 0)));
            }
        }
        Map<String, Object> summary = CarJson.obj(trip, "summary");
        // A missing summary reads as 0 km and 0 s rather than rejecting the route.
        double lengthKm = CarJson.num(summary, "length", 0);
        long seconds = (long) CarJson.num(summary, "time", 0);
        // Checked after the shape is decoded; a trip with a shape but no manoeuvres still counts
        // as no drive.
        if (maneuvers.isEmpty()) {
            return null;
        }
        // Logs the source, shape size, manoeuvre count and length, no coordinates.
        Log.i(TAG, "Route source: " + ENDPOINT + ", " + shape.size()
                + " points, " + maneuvers.size() + " manoeuvres, " + lengthKm + " km");
        return new Route(shape, maneuvers, lengthKm, seconds, destinationLabel);
    }

    /**
     * Encoded polyline at precision 6, lat then lon. A point whose latitude ends the string is
     * dropped; a longitude cut short by the end of the string is still used.
     */
    static List<CarRoute.Point> decodePolyline6(String encoded) {
        List<CarRoute.Point> rows = new ArrayList<>();
        if (encoded == null) {
            return rows;
        }
        int pos = 0;
        int lat = 0;
        int lon = 0;
        while (pos < encoded.length()) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // Each character carries a value offset by 63; the low five bits are data and 0x20
                // marks that more chunks follow.
                b = encoded.charAt(pos++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20 && pos < encoded.length());
            // Zig-zag sign decoding: 4 gives +2 and 3 gives -2. Values are deltas added to the
            // running total.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            if (pos >= encoded.length()) {
                return rows;
            }
            result = 0;
            shift = 0;
            do {
                b = encoded.charAt(pos++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20 && pos < encoded.length());
            lon += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            // Running totals are in millionths of a degree: -33868800 becomes -33.8688.
            rows.add(new CarRoute.Point(lat / 1e6, lon / 1e6));
        }
        return rows;
    }
}
