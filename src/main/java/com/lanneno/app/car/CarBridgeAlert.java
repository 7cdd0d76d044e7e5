package com.lanneno.app.car;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The low-bridge alert during a trip: the next bridge on the route ahead, how to word it for the
 * vehicle's height, and when to raise a card rather than only the line.
 */
final class CarBridgeAlert {

    /** A bridge this close to the route line lies on it. */
    static final double ON_ROUTE_M = 30.0;

    static final String WONT_FIT = "too-low";
    static final String TIGHT = "tight";
    static final String CLEARS = "clears";

    private CarBridgeAlert() {
    }

    /** The next low bridge and how far along the route it is. */
    static final class Ahead {
        final CarHazards.Hazard bridge;
        final double aheadKm;

        Ahead(CarHazards.Hazard bridge, double aheadKm) {
            this.bridge = bridge;
            this.aheadKm = aheadKm;
        }
    }

    /** The line for the trip view, and the card's title and subtitle (null: no card). */
    static final class Wording {
        final String line;
        final String title;
        final String subtitle;
        final String verdict;

        Wording(String line, String title, String subtitle, String verdict) {
            this.line = line;
            this.title = title;
            this.subtitle = subtitle;
            this.verdict = verdict;
        }
    }

    /** The nearest low bridge ahead of the position on the route; null when none. */
    static Ahead nextBridge(List<CarRoute.Point> points, double lat, double lng,
            List<CarHazards.Hazard> hazards) {
        if (points == null || points.size() < 2 || hazards == null) {
            return null;
        }
        double here = CarRoute.alongM(points, lat, lng);
        if (Double.isNaN(here)) {
            return null;
        }
        Ahead best = null;
        for (CarHazards.Hazard h : hazards) {
            if (h == null || !CarHazards.LOW_BRIDGE.equals(h.kind)) {
                continue;
            }
            double aheadKm = CarRoute.aheadKm(points, here, h.lat, h.lng, ON_ROUTE_M);
            if (!Double.isNaN(aheadKm) && (best == null || aheadKm < best.aheadKm)) {
                best = new Ahead(h, aheadKm);
            }
        }
        return best;
    }

    /** Words a bridge of {@code clearanceM} for a vehicle {@code truckM} high. */
    static Wording wording(Double clearanceM, double truckM, double aheadKm, String name) {
        if (clearanceM == null) {
            return new Wording(null, null, null, null);
        }
        String where = CarNearby.distanceLabel(aheadKm);
        String clearance = String.format(Locale.ROOT, "%.1f m", clearanceM);
        String called = cleanName(name);
        String at = called == null ? "" : " at " + truncateName(called, 24);
        int fit = CarBridgeFit.verdict(clearanceM, truckM);
        if (fit == CarBridgeFit.WONT_FIT) {
            return new Wording("Too low: " + clearance + " bridge in " + where,
                    "Low bridge ahead", clearance + " clearance, your vehicle is "
                    + String.format(Locale.ROOT, "%.1f m", truckM) + at, WONT_FIT);
        }
        if (fit == CarBridgeFit.TIGHT) {
            return new Wording("Tight: " + clearance + " bridge in " + where,
                    "Tight bridge ahead", clearance + " clearance, under "
                    + CarBridgeFit.marginLabel() + " to spare" + at, TIGHT);
        }
        return new Wording("Bridge " + clearance + " in " + where, null, null, CLEARS);
    }

    /** The notice shown early in a trip when no vehicle height is known. */
    static Wording heightNotSet() {
        return new Wording("Set your vehicle height for low-bridge alerts", null, null, null);
    }

    /** Raises one card per bridge that won't fit or is tight, until reset for a new trip. */
    static final class Tracker {
        private final Set<String> mCarded = new HashSet<>();

        void reset() {
            mCarded.clear();
        }

        boolean shouldCard(Ahead ahead, String verdict) {
            if (ahead == null || !(WONT_FIT.equals(verdict) || TIGHT.equals(verdict))) {
                return false;
            }
            return mCarded.add(ahead.bridge.lat + "," + ahead.bridge.lng + "," + verdict);
        }
    }

    /** The name cut to {@code max} characters with an ellipsis; "" when too little room is left. */
    static String truncateName(String name, int max) {
        if (name == null || max <= 0) {
            return "";
        }
        if (name.length() <= max) {
            return name;
        }
        if (max < 4) {
            return "";
        }
        return name.substring(0, max - 1).trim() + "\u2026";
    }

    /** The name trimmed with runs of whitespace made one space; null when nothing is left. */
    static String cleanName(String name) {
        if (name == null) {
            return null;
        }
        String clean = name.trim().replaceAll("\\s+", " ");
        return clean.isEmpty() ? null : clean;
    }
}
