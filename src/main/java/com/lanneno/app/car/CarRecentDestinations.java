package com.lanneno.app.car;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Recent destinations the phone hands the car, and the {@code geo:} URI that opens one.
 */
final class CarRecentDestinations {

    private CarRecentDestinations() {
    }

    /** One destination with when it was last used. */
    static final class Entry {
        final String label;
        final double lat;
        final double lng;
        final long at;

        Entry(String label, double lat, double lng, long at) {
            this.label = label == null ? "" : label;
            this.lat = lat;
            this.lng = lng;
            this.at = at;
        }
    }

    /** {@code geo:lat,lng?q=lat,lng(label)}, which CarNavIntent.parse reads back with its label. */
    static String geoUriFor(Entry e) {
        String point = String.format(Locale.ROOT, "%.6f,%.6f", e.lat, e.lng);
        String label = e.label.trim().isEmpty() ? "" : "(" + encode(e.label.trim()) + ")";
        return "geo:" + point + "?q=" + point + label;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
