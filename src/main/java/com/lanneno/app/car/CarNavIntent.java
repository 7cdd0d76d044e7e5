package com.lanneno.app.car;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Pure parser for <code>geo:</code> deep links and their query categories —
 * Android-free so the grammar is unit-testable.
 */
final class CarNavIntent {

    private CarNavIntent() {}

    /**
     * Parse a {@code geo:} URI:
     * {@code geo:lat,lng} (coordinate pair in the path, anything after ';' ignored),
     * {@code geo:…?q=lat,lng} or {@code geo:…?q=lat,lng(label)} (coordinate pair in
     * the {@code q} param, optionally labelled), and {@code geo:…?q=<text>}
     * (a free-text / category query).
     *
     * @return the parsed request, or {@code null} when the URI can't be honoured
     */
    static Request parse(String raw) {
        if (raw == null) return null;
        String uri = raw.trim();
        // URI schemes are case-insensitive.
        if (!uri.regionMatches(true, 0, "geo:", 0, 4)) return null;
        String body = uri.substring(4);
        int q = body.indexOf('?');
        String locPart = q >= 0 ? body.substring(0, q) : body;
        String queryPart = q >= 0 ? body.substring(q + 1) : null;

        String qValue = null;
        if (queryPart != null) {
            for (String p : queryPart.split("&")) {
                int eq = p.indexOf('=');
                String k = eq < 0 ? p : p.substring(0, eq);
                // The key is compared undecoded and case-sensitively. A later q overrides an
                // earlier one, and a bare "q" without '=' is ignored.
                if (k.equals("q") && eq >= 0) qValue = decode(p.substring(eq + 1));
            }
        }
        if (qValue != null) {
            qValue = qValue.trim();
            if (qValue.isEmpty()) qValue = null; // blank q falls back to the path point
        }

        if (qValue != null) {
            // lat,lng(label): the token before the parenthesis is the coordinate.
            int oParen = qValue.indexOf('(');
            String coordPart;
            String label;
            // oParen > 0 requires text before the parenthesis. A q of only "(label)" falls through
            // as a free-text query.
            if (oParen > 0 && qValue.endsWith(")")) {
                coordPart = qValue.substring(0, oParen).trim();
                String inner = qValue.substring(oParen + 1, qValue.length() - 1).trim();
                label = inner.isEmpty() ? null : inner;
            } else {
                coordPart = qValue;
                label = null;
            }
            double[] qPair = pair(coordPart);
            // Unlike the path point, a q pair of 0,0 is accepted.
            if (qPair != null) return new Request(null, qPair[0], qPair[1], label);
            // The query keeps the whole trimmed text, parenthesis included.
            return new Request(qValue, Double.NaN, Double.NaN, null);
        }

        // Path point (no q). A 0,0 pair is rejected as a placeholder.
        int semi = locPart.indexOf(';');
        double[] point = pair(semi >= 0 ? locPart.substring(0, semi) : locPart);
        if (point == null || (point[0] == 0.0 && point[1] == 0.0)) return null;
        return new Request(null, point[0], point[1], null);
    }

    /** Parses {@code "lat,lng"}, or returns {@code null} when malformed, NaN or
     *  out of range. */
    static double[] pair(String s) {
        if (s == null) return null;
        // split drops trailing empty strings, so "1,2," still yields two parts.
        String[] parts = s.trim().split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            // The range check also rejects "Infinity", which parseDouble accepts.
            if (Double.isNaN(lat) || Double.isNaN(lng)
                    || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The category for a query, or {@code null} if the query
     *  is free-text / a place name. */
    static String categoryFor(String rawQuery) {
        if (rawQuery == null) return null;
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String q = rawQuery.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return null;
        // \b stops short words matching inside longer ones, for example "ev" in "every". Fuel is
        // tested first, so a query naming both fuel and charging maps to "fuel".
        if (q.matches(".*\\b(fuel|petrol|diesel|servo|servos|service station|gas station"
                + "|unleaded|e10|u91|p95|p98)\\b.*")) return "fuel";
        if (q.matches(".*\\b(ev|charger|chargers|charging|electric)\\b.*")) return "ev";
        if (q.matches(".*\\b(parking|car park|carpark|park my)\\b.*")) return "parking";
        if (q.matches(".*\\b(rest area|rest stop|rest areas|truck stop)\\b.*")) return "rest";
        return null;
    }

    /** The registry kind a category maps to, or {@code null} when the category
     *  has no registry counterpart. */
    static String registryKindFor(String category) {
        if (category == null) return null;
        switch (category) {
            case "parking": return "parking";
            case "rest": return "rest_area";
            case "ev": return "ev_charger";
            // "fuel" and unknown categories have no registry kind.
            default: return null;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // With malformed percent escapes, only '+' becomes a space and any other escape stays
            // raw.
            return s.replace('+', ' ');
        }
    }

    /** The action an intent resolves to. */
    static final class Request {
        /** Text query, or {@code null} for a pure coordinate point. */
        final String query;
        /** Coordinate for a point open, else {@link Double#NaN}. */
        final double lat, lng;
        /** Display label for a point open, else {@code null}. */
        final String label;

        Request(String query, double lat, double lng, String label) {
            this.query = query;
            this.lat = lat;
            this.lng = lng;
            this.label = label;
        }

        boolean isQuery() {
            return query != null;
        }
    }
}
