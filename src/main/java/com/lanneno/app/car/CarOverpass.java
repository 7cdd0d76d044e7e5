package com.lanneno.app.car;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The car's own reads of OpenStreetMap data through an Overpass API endpoint: one query in, the
 * elements with a position and their tags out.
 */
final class CarOverpass {

    /** The Overpass interpreter; the system property {@code lanneno.overpass} points it elsewhere. */
    static final String ENDPOINT = System.getProperty("lanneno.overpass",
            "https://overpass-api.de/api/interpreter");
    /** How long a read waits, and how long the server is asked to take at most. */
    static final int TIMEOUT_MS = 15000;

    private CarOverpass() {
    }

    /** One element: its id, position (a way's centre) and tags. */
    static final class Element {
        final String id;
        final double lat;
        final double lng;
        final Map<String, Object> tags;

        Element(String id, double lat, double lng, Map<String, Object> tags) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.tags = tags;
        }

        String tag(String key) {
            Object v = tags.get(key);
            return v instanceof String ? (String) v : null;
        }
    }

    /** {@code (around:R,lat,lng)}, or along a line when several points are given. */
    static String around(double radiusM, List<CarRoute.Point> points) {
        StringBuilder out = new StringBuilder("(around:").append(Math.round(radiusM));
        for (CarRoute.Point p : points) {
            out.append(String.format(Locale.ROOT, ",%.5f,%.5f", p.lat, p.lng));
        }
        return out.append(')').toString();
    }

    /** Runs {@code [out:json];(nwr AROUND FILTER;...);out center;} and returns its elements. */
    static List<Element> query(String around, String... filters) throws Exception {
        StringBuilder union = new StringBuilder();
        for (String filter : filters) {
            union.append("nwr").append(around).append(filter).append(';');
        }
        String ql = "[out:json][timeout:" + TIMEOUT_MS / 1000 + "];(" + union + ");out center;";
        String body = CarNetRetry.call("Overpass read", () -> post(ql));
        List<Element> out = new ArrayList<>();
        for (Object e : CarJson.arr(CarJson.parse(body), "elements")) {
            Map<String, Object> center = CarJson.obj(e, "center");
            Object at = center != null ? center : e;
            double lat = CarJson.num(at, "lat", Double.NaN);
            double lng = CarJson.num(at, "lon", Double.NaN);
            if (!CarNearby.isRealCoordinate(lat, lng)) {
                continue;
            }
            Map<String, Object> tags = CarJson.obj(e, "tags");
            out.add(new Element(CarJson.str(e, "type") + "/" + (long) CarJson.num(e, "id", 0),
                    lat, lng, tags == null ? Collections.<String, Object>emptyMap() : tags));
        }
        return out;
    }

    private static String post(String ql) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            CarNetRetry.connect(c);
            try (OutputStream os = c.getOutputStream()) {
                os.write(("data=" + URLEncoder.encode(ql, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Overpass answered " + status);
            }
            StringBuilder out = new StringBuilder();
            try (InputStream in = c.getInputStream();
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    out.append(line);
                }
            }
            return out.toString();
        } finally {
            c.disconnect();
        }
    }
}
