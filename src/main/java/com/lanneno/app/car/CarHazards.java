/*
 * Holds the hazard records the car screen draws and the compact text form they are stored in.
 * toDraw picks what is drawn: hazards with a real position, nearest first when the reference point
 * is real, at most MAX_DRAWN of them. omittedNote and clearanceLabel give the texts that go with
 * them. encode and decode are the two ends of the stored form, and both drop hazards whose
 * position CarNearby.isRealCoordinate rejects.
 */
package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Hazards the car screen draws, and their stored form. */
final class CarHazards {
    static final String LOW_BRIDGE = "low_bridge";

    static final int MAX_DRAWN = 12;

    private CarHazards() {}

    /** The clearance of a low bridge in metres with one decimal, or null when there is none. */
    static String clearanceLabel(Hazard hazard) {
        double clearance;
        if (hazard == null
                || hazard.clearanceM == null
                || !LOW_BRIDGE.equals(hazard.kind)
                || Double.isNaN(clearance = hazard.clearanceM)
                || Double.isInfinite(clearance)
                || clearance <= 0d) {
            return null;
        }
        // Locale.US keeps a dot as the decimal mark on every device; a clearance of 3.96 gives
        // "4.0".
        return String.format(Locale.US, "%.1f", clearance);
    }

    static List<Hazard> toDraw(List<Hazard> hazards, double refLat, double refLng) {
        List<Hazard> out = new ArrayList<>();
        if (hazards == null) return out;
        for (Hazard hazard : hazards) {
            if (hazard != null && CarNearby.isRealCoordinate(hazard.lat, hazard.lng)) out.add(hazard);
        }
        // Without a real reference point the input order is kept; Collections.sort is stable, so
        // hazards at equal distance also keep their input order.
        if (CarNearby.isRealCoordinate(refLat, refLng)) {
            Collections.sort(out, (a, b) -> Double.compare(
                    CarNearby.distanceKm(refLat, refLng, a.lat, a.lng),
                    CarNearby.distanceKm(refLat, refLng, b.lat, b.lng)));
        }
        // The sublist is copied, so the result does not share storage with the full filtered list.
        return out.size() > MAX_DRAWN ? new ArrayList<>(out.subList(0, MAX_DRAWN)) : out;
    }

    /** Says how many hazards were left out, or null when none were. */
    static String omittedNote(int total, int shown) {
        if (total <= shown) return null;
        int n = total - shown;
        // With total 15 and shown 12 this gives "3 more hazards on this route, not shown"; with 13
        // and 12 it gives "1 more hazard".
        return n + (n == 1 ? " more hazard" : " more hazards") + " on this route, not shown";
    }

    static String encode(List<Hazard> hazards) {
        StringBuilder sb = new StringBuilder();
        if (hazards == null) return "";
        int written = 0;
        for (Hazard h : hazards) {
            if (h == null || !CarNearby.isRealCoordinate(h.lat, h.lng)) continue;
            // Records are joined by U+001E and fields by U+001F; written counts only the records
            // kept, so a skipped hazard leaves no stray separator.
            if (written++ > 0) sb.append('\u001e');
            // Six fields in this order: kind, label, detail, lat, lng, clearance; a null detail or
            // clearance becomes an empty field.
            sb.append(CarPrefsCodec.clean(h.kind)).append('\u001f')
                    .append(CarPrefsCodec.clean(h.label)).append('\u001f')
                    .append(h.detail == null ? "" : CarPrefsCodec.clean(h.detail))
                    .append('\u001f').append(h.lat)
                    .append('\u001f').append(h.lng)
                    .append('\u001f')
                    .append(h.clearanceM == null ? "" : String.valueOf(h.clearanceM));
        }
        return sb.toString();
    }

    static List<Hazard> decode(String s) {
        List<Hazard> out = new ArrayList<>();
        for (String row : CarPrefsCodec.rows(s)) {
            List<String> f = CarPrefsCodec.split(row, '\u001f');
            // A row must have exactly the six fields that encode writes; any other row is skipped
            // and the rest still decode.
            if (f.size() != 6) continue;
            try {
                double lat = Double.parseDouble(f.get(3));
                double lng = Double.parseDouble(f.get(4));
                // Rows without a usable position are skipped.
                if (!CarNearby.isRealCoordinate(lat, lng)) continue;
                // An empty detail or clearance field becomes null, so a detail saved as an empty
                // string comes back as null.
                out.add(new Hazard(f.get(0), f.get(1), f.get(2).isEmpty() ? null : f.get(2),
                        lat, lng, f.get(5).isEmpty() ? null : Double.parseDouble(f.get(5))));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    static final class Hazard {
        final String kind;
        final String label;
        final String detail;
        final double lat;
        final double lng;
        final Double clearanceM;
        Hazard(String kind, String label, String detail, double lat, double lng, Double clearanceM) {
            this.kind = kind; this.label = label; this.detail = detail; this.lat = lat; this.lng = lng;
            this.clearanceM = clearanceM;
        }
    }
}
