package com.lanneno.app.car;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Low bridges near a route, which of them a vehicle of a given height cannot pass, and the
 * exclusion list a routing request takes to go around them.
 */
final class CarBridgeAvoidance {

    private static final String TAG = "CarBridgeAvoidance";
    /** Bridges are searched this far either side of the line. */
    static final double SEARCH_M = 30.0;
    /** A bridge this close to the line is taken to carry or span the route. */
    static final double ON_ROUTE_M = 20.0;

    private static final Pattern METRES = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*(?:m)?\\s*$");
    private static final Pattern FEET = Pattern.compile("^\\s*(\\d+)\\s*'\\s*(?:(\\d+)\\s*\")?\\s*$");

    private CarBridgeAvoidance() {
    }

    /** One bridge with the clearance its signs give in metres, null when unknown. */
    static final class Bridge {
        final String id;
        final String name;
        final double lat;
        final double lng;
        final Double clearanceM;

        Bridge(String id, String name, double lat, double lng, Double clearanceM) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.clearanceM = clearanceM;
        }
    }

    /**
     * Bridges with a height limit along the line; null when the read failed, so a caller can tell
     * "none" from "unknown". {@code heightM} is the vehicle's, for the log.
     */
    static List<Bridge> fetchBridges(List<CarRoute.Point> points, double heightM) {
        if (points == null || points.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<Bridge> out = new ArrayList<>();
            for (CarOverpass.Element e : CarOverpass.query(
                    CarOverpass.around(SEARCH_M, CarBridges.sample(points)), "[maxheight]")) {
                out.add(new Bridge(e.id, e.tag("name"), e.lat, e.lng, clearance(e.tag("maxheight"))));
            }
            return out;
        } catch (Exception e) {
            Log.i(TAG, "Bridge read failed (vehicle " + heightM + " m): " + e);
            return null;
        }
    }

    /** A maxheight value in metres: "4.2", "4.2 m" or feet and inches (14'6"); null otherwise. */
    static Double clearance(String raw) {
        if (raw == null) {
            return null;
        }
        Matcher m = METRES.matcher(raw);
        if (m.matches()) {
            return Double.parseDouble(m.group(1));
        }
        m = FEET.matcher(raw);
        if (m.matches()) {
            int inches = Integer.parseInt(m.group(1)) * 12
                    + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
            return inches * 0.0254;
        }
        return null;
    }

    /** Bridges on the line whose known clearance is below the vehicle's height. */
    static List<Bridge> confidentBlockers(List<CarRoute.Point> points, List<Bridge> bridges,
            double heightM) {
        List<Bridge> out = new ArrayList<>();
        if (bridges == null) {
            return out;
        }
        for (Bridge b : bridges) {
            if (b != null && b.clearanceM != null && b.clearanceM < heightM
                    && CarBridges.distanceToLineM(points, b.lat, b.lng) <= ON_ROUTE_M) {
                out.add(b);
            }
        }
        return out;
    }

    /** The bridges as a routing request's {@code exclude_locations} array. */
    static String excludeLocationsJson(List<Bridge> bridges) {
        StringBuilder out = new StringBuilder("[");
        if (bridges != null) {
            for (Bridge b : bridges) {
                if (out.length() > 1) {
                    out.append(',');
                }
                out.append(String.format(Locale.ROOT, "{\"lat\":%.7f,\"lon\":%.7f}", b.lat, b.lng));
            }
        }
        return out.append(']').toString();
    }
}
