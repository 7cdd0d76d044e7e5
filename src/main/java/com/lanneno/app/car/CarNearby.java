/*
 * Holds the nearby catalogue as plain value types and converts it to and from the text the car's
 * stores write. Rows are joined by ROW and fields by FIELD, and each text is run through
 * CarPrefsCodec.clean so it cannot hold a separator. Kinds and places are encoded separately. The
 * decoders drop any row whose field count, key or coordinate is wrong instead of failing, so a
 * damaged stored value yields fewer entries rather than an exception. distanceKm and distanceLabel
 * serve the screens that sort places and caption them by distance from the car.
 */
package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The nearby catalogue the car shows: the kinds on offer, the places of each kind, the point they
 * were read around, and the stored form of both lists.
 */
final class CarNearby {

    /**
     * The row separator must be the one CarPrefsCodec.rows splits on, and both must be characters
     * that clean removes.
     */
    private static final char ROW = '\u001e';
    private static final char FIELD = '\u001f';

    private CarNearby() {
    }

    /** One category with its label and an optional caveat, such as "prices not shown". */
    static final class Kind {
        final String kind;
        final String label;
        final String caveat;

        Kind(String kind, String label, String caveat) {
            // A null key or label becomes "" so callers can compare and show them without null
            // checks; the caveat stays nullable because null means no caveat line.
            this.kind = kind == null ? "" : kind;
            this.label = label == null ? "" : label;
            this.caveat = caveat;
        }
    }

    /** One place of a kind, with an optional detail line. */
    static final class Place {
        final String kind;
        final String name;
        final double lat;
        final double lng;
        final String detail;

        Place(String kind, String name, double lat, double lng, String detail) {
            this.kind = kind == null ? "" : kind;
            this.name = name == null ? "" : name;
            this.lat = lat;
            this.lng = lng;
            this.detail = detail;
        }
    }

    /** The catalogue as read around an anchor at a time. */
    static final class Snapshot {
        final double anchorLat;
        final double anchorLng;
        final long fetchedAtMs;
        final List<Kind> kinds;
        final List<Place> places;

        Snapshot(double anchorLat, double anchorLng, long fetchedAtMs, List<Kind> kinds,
                List<Place> places) {
            this.anchorLat = anchorLat;
            this.anchorLng = anchorLng;
            this.fetchedAtMs = fetchedAtMs;
            // Null lists become empty immutable lists, so loops over kinds and places need no null
            // check.
            this.kinds = kinds == null ? Collections.<Kind>emptyList() : kinds;
            this.places = places == null ? Collections.<Place>emptyList() : places;
        }
    }

    /** The snapshot's kind with that key, or null. */
    static Kind kindFor(Snapshot snapshot, String kind) {
        if (snapshot == null || kind == null) {
            return null;
        }
        for (Kind k : snapshot.kinds) {
            if (k != null && kind.equals(k.kind)) {
                return k;
            }
        }
        return null;
    }

    /** A finite, in-range coordinate that is not the 0,0 placeholder. */
    static boolean isRealCoordinate(double lat, double lng) {
        // NaN fails every comparison, so it is tested explicitly; an infinite value fails the
        // range check.
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return false;
        }
        return !(lat == 0.0 && lng == 0.0);
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // Haversine formula on a sphere of radius 6371 km: for example, two points one degree of
        // latitude apart come out at about 111.2 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "350 m" under a kilometre, "4.2 km" under ten, whole kilometres beyond; "" when unknown. */
    static String distanceLabel(double km) {
        if (Double.isNaN(km) || km < 0) {
            return "";
        }
        if (km < 1) {
            // Metres are rounded: 0.3504 km gives "350 m", and 0.9996 km gives "1000 m".
            return Math.round(km * 1000) + " m";
        }
        if (km < 10) {
            // Locale.UK keeps a full stop as the decimal mark whatever the device locale; 9.96 km
            // prints as "10.0 km".
            return String.format(Locale.UK, "%.1f km", km);
        }
        return Math.round(km) + " km";
    }

    static String encodeKinds(List<Kind> kinds) {
        StringBuilder out = new StringBuilder();
        if (kinds == null) {
            return "";
        }
        for (Kind k : kinds) {
            // The key is cleaned before the empty test, so a key made only of separator characters
            // is skipped as well, and decodeKinds never meets an empty first cell from this
            // writer.
            if (k == null || CarPrefsCodec.clean(k.kind).isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(ROW);
            }
            // A null caveat is written as an empty third field, which decodeKinds turns back into
            // null, so an empty-string caveat also reads back as null.
            out.append(CarPrefsCodec.clean(k.kind)).append(FIELD)
                    .append(CarPrefsCodec.clean(k.label)).append(FIELD)
                    .append(CarPrefsCodec.clean(k.caveat));
        }
        return out.toString();
    }

    static List<Kind> decodeKinds(String raw) {
        List<Kind> out = new ArrayList<>();
        for (String row : CarPrefsCodec.rows(raw)) {
            List<String> cells = CarPrefsCodec.split(row, FIELD);
            // Exactly three cells are required; a label or caveat cannot add a cell, because clean
            // strips the separators on write.
            if (cells.size() != 3 || cells.get(0).isEmpty()) {
                continue;
            }
            out.add(new Kind(cells.get(0), cells.get(1), cells.get(2).isEmpty() ? null : cells.get(2)));
        }
        return out;
    }

    /** Places without a kind or a real coordinate are dropped. */
    static String encodePlaces(List<Place> places) {
        StringBuilder out = new StringBuilder();
        if (places == null) {
            return "";
        }
        for (Place p : places) {
            // Places that fail isRealCoordinate are not written; decodePlaces applies the same
            // test on read.
            if (p == null || p.kind.isEmpty() || !isRealCoordinate(p.lat, p.lng)) {
                continue;
            }
            if (out.length() > 0) {
                out.append(ROW);
            }
            // Coordinates use Double's default string form, which Double.parseDouble reads back to
            // the same value.
            out.append(CarPrefsCodec.clean(p.kind)).append(FIELD)
                    .append(CarPrefsCodec.clean(p.name)).append(FIELD)
                    .append(p.lat).append(FIELD)
                    .append(p.lng).append(FIELD)
                    .append(CarPrefsCodec.clean(p.detail));
        }
        return out.toString();
    }

    static List<Place> decodePlaces(String raw) {
        List<Place> out = new ArrayList<>();
        for (String row : CarPrefsCodec.rows(raw)) {
            List<String> cells = CarPrefsCodec.split(row, FIELD);
            // The five cells are kind, name, lat, lng and detail, in the order encodePlaces writes
            // them.
            if (cells.size() != 5 || cells.get(0).isEmpty()) {
                continue;
            }
            try {
                double lat = Double.parseDouble(cells.get(2));
                double lng = Double.parseDouble(cells.get(3));
                if (!isRealCoordinate(lat, lng)) {
                    continue;
                }
                out.add(new Place(cells.get(0), cells.get(1), lat, lng,
                        cells.get(4).isEmpty() ? null : cells.get(4)));
            } catch (NumberFormatException ignored) {
                // A malformed row is skipped; the others are kept.
            }
        }
        return out;
    }
}
