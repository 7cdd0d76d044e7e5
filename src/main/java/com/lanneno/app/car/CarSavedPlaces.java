package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved places for the car: label, kind and coordinate.
 *
 * <p>Stored with U+001F between fields and U+001E between rows; rows without a label or with an
 * unusable coordinate are dropped at encode and decode. At most {@link #MAX_SHOWN} places are
 * shown, known kinds first in {@link #KIND_ORDER}.
 */
final class CarSavedPlaces {

    /** At most this many places are shown. */
    static final int MAX_SHOWN = 8;

    /** Preferred row order for the find list; unknown kinds sort after the known ones. */
    static final String[] KIND_ORDER = {"home", "work", "customer", "other"};

    /** Row label for a stored kind word. */
    static String kindLabel(String kind) {
        // Null and unknown kinds both get "Other", the same label as the stored kind "other".
        if ("home".equals(kind)) {
            return "Home";
        }
        if ("work".equals(kind)) {
            return "Work / depot";
        }
        if ("customer".equals(kind)) {
            return "Customer site";
        }
        return "Other";
    }

    /** One saved place, glass-safe strings plus its coordinate. */
    static final class Place {
        final String label;
        final String kind;
        final double lat;
        final double lng;

        Place(String label, String kind, double lat, double lng) {
            this.label = label == null ? "" : label;
            this.kind = kind == null ? "" : kind;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private CarSavedPlaces() {
    }

    /**
     * Known kinds first in {@link #KIND_ORDER}, unknown kinds after that, all in arrival order,
     * capped at {@link #MAX_SHOWN}.
     */
    static List<Place> toShow(List<Place> all) {
        List<Place> out = new ArrayList<>();
        if (all == null) {
            return out;
        }
        // One scan per known kind, so places of the same kind keep their arrival order; "other" is
        // known and comes before unknown kinds.
        for (String preferred : KIND_ORDER) {
            for (Place p : all) {
                if (p != null && preferred.equals(p.kind)) {
                    out.add(p);
                }
            }
        }
        for (Place p : all) {
            // Null places are dropped here as well as in the loop above.
            if (p == null || isKnownKind(p.kind)) {
                continue;
            }
            out.add(p);
        }
        if (out.size() > MAX_SHOWN) {
            // Copies the sublist so the returned list is not a view onto out.
            return new ArrayList<>(out.subList(0, MAX_SHOWN));
        }
        return out;
    }

    static boolean isKnownKind(String kind) {
        for (String preferred : KIND_ORDER) {
            if (preferred.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /** The note when more places exist than fit the list; {@code null} when everything fits. */
    static String omittedNote(int total) {
        // For example, a total of 11 gives "3 more places on your phone"; 8 or fewer gives null.
        int omitted = total - MAX_SHOWN;
        if (omitted <= 0) {
            return null;
        }
        return omitted + (omitted == 1 ? " more place" : " more places") + " on your phone";
    }

    /** A real Earth coordinate that is not the 0,0 placeholder. */
    static boolean isUsablePoint(double lat, double lng) {
        if (!CarNearby.isRealCoordinate(lat, lng)) {
            return false;
        }
        // Excludes exactly 0,0, on top of the range check.
        return !(lat == 0.0 && lng == 0.0);
    }

    /** Encode for storage, skipping places without a label or a usable coordinate. */
    static String encode(List<Place> places) {
        StringBuilder b = new StringBuilder();
        int rows = 0;
        if (places == null) {
            return "";
        }
        for (Place p : places) {
            if (p == null || p.label.trim().isEmpty()) {
                continue;
            }
            if (!isUsablePoint(p.lat, p.lng)) {
                continue;
            }
            // The row separator goes only between rows, so an empty or fully filtered list encodes
            // as "".
            if (rows > 0) {
                b.append('\u001e');
            }
            // Label and kind are passed through CarPrefsCodec.clean before storage; the label is
            // not trimmed here but is trimmed on decode.
            b.append(CarPrefsCodec.clean(p.label))
                    .append('\u001f')
                    .append(CarPrefsCodec.clean(p.kind))
                    .append('\u001f').append(p.lat)
                    .append('\u001f').append(p.lng);
            rows++;
        }
        return b.toString();
    }

    /** Decode, dropping any row without a usable coordinate or a label. */
    static List<Place> decode(String raw) {
        List<Place> out = new ArrayList<>();
        for (String row : CarPrefsCodec.rows(raw)) {
            List<String> cells = CarPrefsCodec.split(row, '\u001f');
            // A row needs exactly four cells; anything else is skipped rather than guessed at.
            if (cells.size() != 4) {
                continue;
            }
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(cells.get(2));
                lng = Double.parseDouble(cells.get(3));
            } catch (NumberFormatException e) {
                continue;
            }
            if (!isUsablePoint(lat, lng)) {
                continue;
            }
            String label = cells.get(0).trim();
            if (label.isEmpty()) {
                continue;
            }
            // The kind is kept as stored, so an unknown kind survives and sorts after the known
            // kinds in toShow.
            out.add(new Place(label, cells.get(1), lat, lng));
        }
        return out;
    }
}
