package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Which nearby places get a marker on the map, within the screen's marker budget, and the letter
 * badge that stands for a category without a glyph.
 */
final class CarPoiMarkers {

    private CarPoiMarkers() {
    }

    /**
     * One distinct letter per label, in order: the first letter of the label not already taken,
     * else "?" for a label with none left.
     */
    static List<String> badgesFor(List<String> labels) {
        List<String> out = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        if (labels == null) {
            return out;
        }
        for (String label : labels) {
            String badge = "?";
            String letters = label == null ? "" : label.toUpperCase(Locale.ROOT);
            for (int i = 0; i < letters.length(); i++) {
                String c = String.valueOf(letters.charAt(i));
                if (Character.isLetterOrDigit(letters.charAt(i)) && !taken.contains(c)) {
                    badge = c;
                    break;
                }
            }
            taken.add(badge);
            out.add(badge);
        }
        return out;
    }

    /**
     * The enabled kinds' places with a real coordinate, nearest the gate point first when it is
     * real, at most {@code budget} of them.
     */
    static List<CarNearby.Place> toDraw(List<CarNearby.Place> places, List<String> enabled,
            double gateLat, double gateLng, int budget) {
        List<CarNearby.Place> out = new ArrayList<>();
        if (places == null || enabled == null || budget <= 0) {
            return out;
        }
        for (CarNearby.Place p : places) {
            if (p != null && enabled.contains(p.kind) && CarNearby.isRealCoordinate(p.lat, p.lng)) {
                out.add(p);
            }
        }
        if (CarNearby.isRealCoordinate(gateLat, gateLng)) {
            out.sort((a, b) -> Double.compare(
                    CarNearby.distanceKm(gateLat, gateLng, a.lat, a.lng),
                    CarNearby.distanceKm(gateLat, gateLng, b.lat, b.lng)));
        }
        return out.size() > budget ? new ArrayList<>(out.subList(0, budget)) : out;
    }

    /** "3 more places here, not shown", or null when every place in view was drawn. */
    static String omittedNote(int inView, int drawn) {
        if (inView <= drawn) {
            return null;
        }
        int n = inView - drawn;
        return n + (n == 1 ? " more place" : " more places") + " here, not shown";
    }

    /** Only the kinds marked for navigation, in the given order. */
    static List<String> navigationKinds(List<String> enabled) {
        List<String> out = new ArrayList<>();
        for (String kind : enabled) {
            if (CarPoiKinds.NAVIGATION.contains(kind)) {
                out.add(kind);
            }
        }
        return out;
    }

    /** What the screen holds less the labelled price pins, never below zero. */
    static int capacityFor(int screenBudget, int labelledCount) {
        return Math.max(0, screenBudget - Math.max(0, labelledCount));
    }
}
