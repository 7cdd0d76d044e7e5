package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The route line as the car keeps it: its points, where a position falls on it, what lies ahead,
 * and the compact text form the stores write.
 */
final class CarRoute {

    private CarRoute() {
    }

    /** One point of the line. */
    static final class Point {
        final double lat;
        final double lng;

        Point(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** The nearest point on the line to a position, the segment it lies on and how far off it is. */
    static final class Snap {
        final double lat;
        final double lng;
        final double offsetM;
        /** Index of the point that starts the segment holding the snapped point. */
        final int segment;

        Snap(double lat, double lng, double offsetM, int segment) {
            this.lat = lat;
            this.lng = lng;
            this.offsetM = offsetM;
            this.segment = segment;
        }
    }

    /** Snaps a position onto the line; null without points or without a position. */
    static Snap snap(List<Point> points, double lat, double lng) {
        if (points == null || points.isEmpty() || Double.isNaN(lat) || Double.isNaN(lng)) {
            return null;
        }
        if (points.size() == 1) {
            Point only = points.get(0);
            return new Snap(only.lat, only.lng, metres(lat, lng, only.lat, only.lng), 0);
        }
        Snap best = null;
        double cos = Math.cos(Math.toRadians(lat));
        for (int i = 0; i + 1 < points.size(); i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            // A flat projection around the position is exact enough over one segment.
            double ax = (a.lng - lng) * cos;
            double ay = a.lat - lat;
            double bx = (b.lng - lng) * cos;
            double by = b.lat - lat;
            double dx = bx - ax;
            double dy = by - ay;
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            double sLat = a.lat + (b.lat - a.lat) * t;
            double sLng = a.lng + (b.lng - a.lng) * t;
            double off = metres(lat, lng, sLat, sLng);
            if (best == null || off < best.offsetM) {
                best = new Snap(sLat, sLng, off, i);
            }
        }
        return best;
    }

    /** Index of the point nearest the position; -1 without points or without a position. */
    static int nearestIndex(List<Point> points, double lat, double lng) {
        if (points == null || Double.isNaN(lat) || Double.isNaN(lng)) {
            return -1;
        }
        int best = -1;
        double bestM = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            double m = metres(lat, lng, points.get(i).lat, points.get(i).lng);
            if (m < bestM) {
                bestM = m;
                best = i;
            }
        }
        return best;
    }

    /**
     * The line from the position's snapped point to the end; the whole line when there is no
     * position to snap.
     */
    static List<Point> ahead(List<Point> points, double lat, double lng) {
        if (points == null) {
            return Collections.emptyList();
        }
        Snap snap = snap(points, lat, lng);
        if (snap == null || points.size() < 2) {
            return points;
        }
        List<Point> out = new ArrayList<>();
        out.add(new Point(snap.lat, snap.lng));
        out.addAll(points.subList(snap.segment + 1, points.size()));
        return out;
    }

    /**
     * Compass bearing from the snapped point to the point {@code metresAhead} further along the
     * line (or the line's end when it is shorter); NaN when the line goes nowhere.
     */
    static double bearingAhead(List<Point> points, Snap snap, double metresAhead) {
        if (points == null || snap == null || points.size() < 2) {
            return Double.NaN;
        }
        double lat = snap.lat;
        double lng = snap.lng;
        double left = metresAhead;
        Point target = null;
        for (int i = snap.segment + 1; i < points.size(); i++) {
            Point p = points.get(i);
            double m = metres(lat, lng, p.lat, p.lng);
            target = p;
            if (m >= left && m > 0) {
                double t = left / m;
                target = new Point(lat + (p.lat - lat) * t, lng + (p.lng - lng) * t);
                break;
            }
            left -= m;
            lat = p.lat;
            lng = p.lng;
        }
        if (target == null || (target.lat == snap.lat && target.lng == snap.lng)) {
            return Double.NaN;
        }
        return bearing(snap.lat, snap.lng, target.lat, target.lng);
    }

    /** Douglas-Peucker: drops points closer than {@code toleranceKm} to the simplified line. */
    static List<Point> simplify(List<Point> points, double toleranceKm) {
        if (points == null || points.size() < 3 || !(toleranceKm > 0)) {
            return points == null ? Collections.<Point>emptyList() : points;
        }
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;
        simplify(points, 0, points.size() - 1, toleranceKm * 1000.0, keep);
        List<Point> out = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (keep[i]) {
                out.add(points.get(i));
            }
        }
        return out;
    }

    private static void simplify(List<Point> points, int from, int to, double toleranceM,
            boolean[] keep) {
        if (to - from < 2) {
            return;
        }
        double worst = -1;
        int at = -1;
        List<Point> chord = points.subList(from, to + 1);
        List<Point> ends = new ArrayList<>();
        ends.add(chord.get(0));
        ends.add(chord.get(chord.size() - 1));
        for (int i = from + 1; i < to; i++) {
            Snap s = snap(ends, points.get(i).lat, points.get(i).lng);
            if (s.offsetM > worst) {
                worst = s.offsetM;
                at = i;
            }
        }
        if (worst > toleranceM) {
            keep[at] = true;
            simplify(points, from, at, toleranceM, keep);
            simplify(points, at, to, toleranceM, keep);
        }
    }

    /** Metres along the line from its start to the point's snapped position; NaN without one. */
    static double alongM(List<Point> points, double lat, double lng) {
        Snap snap = snap(points, lat, lng);
        return snap == null ? Double.NaN : alongM(points, snap);
    }

    /**
     * Kilometres along the line from {@code hereM} ahead to the point; NaN when the point lies
     * more than {@code corridorM} off the line, or behind. One snap serves both tests.
     */
    static double aheadKm(List<Point> points, double hereM, double lat, double lng,
            double corridorM) {
        Snap snap = snap(points, lat, lng);
        if (snap == null || snap.offsetM > corridorM) {
            return Double.NaN;
        }
        double aheadM = alongM(points, snap) - hereM;
        return aheadM >= 0 ? aheadM / 1000.0 : Double.NaN;
    }

    private static double alongM(List<Point> points, Snap snap) {
        double along = 0;
        for (int i = 0; i < snap.segment && i + 1 < points.size(); i++) {
            along += metres(points.get(i).lat, points.get(i).lng,
                    points.get(i + 1).lat, points.get(i + 1).lng);
        }
        Point start = points.get(snap.segment);
        return along + metres(start.lat, start.lng, snap.lat, snap.lng);
    }

    /** "lat,lng" pairs joined by ';'. */
    static String encode(List<Point> points) {
        StringBuilder out = new StringBuilder();
        if (points == null) {
            return "";
        }
        for (Point p : points) {
            if (p == null) {
                continue;
            }
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(p.lat).append(',').append(p.lng);
        }
        return out.toString();
    }

    /** Reads {@link #encode}'s form back, skipping malformed or out-of-range pairs. */
    static List<Point> decode(String raw) {
        List<Point> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split(";")) {
            double[] ll = CarNavIntent.pair(pair);
            if (ll != null) {
                out.add(new Point(ll[0], ll[1]));
            }
        }
        return out;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        return CarNearby.distanceKm(lat1, lng1, lat2, lng2) * 1000.0;
    }

    /** Initial compass bearing in degrees, 0 to 360. */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
