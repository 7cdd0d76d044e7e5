package com.lanneno.app.car;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Place-name lookup for the car's route entry, using the Photon (Komoot)
 * service. Proposals are biased by the driver's position so a common name
 * finds its nearest instance.
 */
final class CarGeocoder {

    private static final String TAG = "CarGeocoder";

    private CarGeocoder() {}

    /** Maximum number of proposals returned, and the biased call's limit. */
    static final int LIMIT = 6;

    /** How many results the unbiased companion call asks for. */
    static final int GLOBAL_LIMIT = 3;

    static final int NEAR_PLACE_MAX = 3;

    /** Highest distance band still counted as "near" for an exact-name match. */
    static final int EXACT_REGION_BAND = 1;

    /** The place lookup; the system property {@code lanneno.geocoder} points it elsewhere. */
    static final String ENDPOINT = System.getProperty("lanneno.geocoder", "https://photon.komoot.io/api");
    /**
     * Applied separately to connect and to read, so one fetch can wait up to about 16 s before
     * timing out.
     */
    static final int TIMEOUT_MS = 8000;

    static final String NO_CONNECTION = "Search needs a data connection. Try again when you have signal.";
    static final String BAD_ANSWER = "The place search did not answer. Try again in a moment.";

    /** Within this distance a place counts as local (distance band 0). */
    static final double LOCAL_KM = 50.0;

    /** Two same-named places closer than this are treated as one. */
    static final double SAME_PLACE_KM = 0.3;

    static interface Callback {
        void onPlaces(List<Place> places);
        /** A user-facing failure message. */
        void onError(String message);
    }

    static final class Place {
        final String name;
        final String detail;
        final double lat;
        final double lng;
        /** OSM classification from Photon's properties; empty when absent. */
        final String osmKey;
        final String osmValue;
        /** Photon feature type ("house", "street", "district", …); empty
         *  when absent. */
        final String type;

        Place(String name, String detail, double lat, double lng) {
            this(name, detail, lat, lng, "", "", "");
        }

        Place(String name, String detail, double lat, double lng,
                String osmKey, String osmValue, String type) {
            this.name = name;
            this.detail = detail;
            this.lat = lat;
            this.lng = lng;
            // Absent classification fields become empty strings. This lets prominence compare and
            // switch on them without null checks, since a switch on a null String throws.
            this.osmKey = osmKey == null ? "" : osmKey;
            this.osmValue = osmValue == null ? "" : osmValue;
            this.type = type == null ? "" : type;
        }
    }

    /**
     * Rank tier by OSM class; lower is more prominent. Cities and towns
     * rank 0, major landmarks (airports, stations, hospitals, universities,
     * attractions) 1, other places and administrative areas 2, other
     * features 3, roads and streets 4, and non-driveable ways 5.
     */
    static int prominence(Place place) {
        String key = place.osmKey;
        String value = place.osmValue;
        if ("place".equals(key) && ("city".equals(value) || "town".equals(value))) {
            return 0;
        }
        // Photon may type a major result "city" without a place osm_key.
        if ("city".equals(place.type) && !"place".equals(key)) {
            return 0;
        }
        if ("aeroway".equals(key) && ("aerodrome".equals(value)
                || "terminal".equals(value))) {
            return 1;
        }
        if ("railway".equals(key) && "station".equals(value)) return 1;
        if ("public_transport".equals(key) && "station".equals(value)) return 1;
        if ("amenity".equals(key) && ("hospital".equals(value)
                || "university".equals(value))) {
            return 1;
        }
        if ("tourism".equals(key) && "attraction".equals(value)) return 1;
        if ("place".equals(key)) return 2;
        if ("district".equals(place.type) || "locality".equals(place.type)
                || "county".equals(place.type) || "state".equals(place.type)) {
            return 2;
        }
        if ("highway".equals(key)) {
            // Ways a car cannot take rank below driveable roads.
            switch (value) {
                case "bridleway": case "cycleway": case "footway":
                case "path": case "pedestrian": case "steps": case "track":
                    return 5;
                default:
                    return 4;
            }
        }
        if ("street".equals(place.type)) return 4;
        return 3;
    }

    /**
     * Distance band from the viewer: 0 within {@link #LOCAL_KM} (or when the
     * viewer position is unknown), 1 within 1000 km, 2 within 10000 km,
     * else 3.
     */
    static int distanceBand(Place place, double viewerLat, double viewerLng) {
        // An unknown viewer puts every place in band 0, so distance adds nothing to the ranking.
        // Example: 300 km is band 1, and exactly 1000 km is still band 1.
        if (!CarNearby.isRealCoordinate(viewerLat, viewerLng)) return 0;
        double km = CarNearby.distanceKm(viewerLat, viewerLng, place.lat, place.lng);
        if (km <= LOCAL_KM) return 0;
        if (km <= 1000.0) return 1;
        if (km <= 10000.0) return 2;
        return 3;
    }

    /** Match score of a name against the query words: 2 per query word that
     *  equals a name word, 1 per query word that only prefixes one. */
    static int relevance(String name, String[] queryWords) {
        // Name words are folded the same way merge folds the query, so both sides compare alike.
        // Example: query words [main, st] against name words [main, street] score 2 + 1 = 3.
        String[] words = CarSearch.fold(name).split(" ");
        int hits = 0;
        for (String query : queryWords) {
            if (query.isEmpty()) continue;
            int best = 0;
            for (String word : words) {
                // An exact word ends the search for this query word. A prefix only holds 1, so a
                // later exact word can still raise it to 2.
                if (word.equals(query)) { best = 2; break; }
                if (word.startsWith(query)) best = 1;
            }
            hits += best;
        }
        return hits;
    }

    /**
     * Tier for single-word queries: a nearby, non-exact place of prominence
     * 3 or better is 0, an exact name match is 1, everything else 2.
     */
    static int farExactTier(Place place, double viewerLat, double viewerLng, String query) {
        // Nearby means band 1 or less: within 1000 km, or position unknown. Nearby roads and
        // non-driveable ways (prominence 4 and 5) drop to tier 2 alongside far non-matches.
        boolean nearby = distanceBand(place, viewerLat, viewerLng) <= 1;
        boolean exact = CarSearch.fold(place.name).equals(query);
        if (nearby && !exact) {
            return prominence(place) <= 3 ? 0 : 2;
        }
        // merge already sorts exact matches within EXACT_REGION_BAND first, so there this tier
        // orders only the exact matches farther out.
        if (exact) return 1;
        return 2;
    }

    /**
     * Order and de-duplicate the combined biased and global proposals.
     * Exact-name matches within {@link #EXACT_REGION_BAND} come first; then
     * multi-word queries sort by {@link #relevance} and single-word queries by
     * {@link #farExactTier}; then by prominence plus distance band, and
     * finally by distance when the viewer position is known. Same-named
     * places within {@link #SAME_PLACE_KM} collapse to the first, and at most
     * {@link #LIMIT} are kept.
     */
    static List<Place> merge(String query, List<Place> biased,
                             List<Place> global, double viewerLat, double viewerLng) {
        List<Place> out = new ArrayList<>();
        // Biased results go first. Collections.sort is stable, so among equal keys biased
        // proposals stay ahead of global ones.
        if (biased != null) out.addAll(biased);
        if (global != null) out.addAll(global);
        String q = CarSearch.fold(query);
        // An empty folded query gives no words, which takes the single-word path through
        // farExactTier.
        String[] queryWords = q.isEmpty() ? new String[0] : q.split(" ");
        boolean multiWord = queryWords.length >= 2;
        boolean hasLocation = CarNearby.isRealCoordinate(viewerLat, viewerLng);
        Collections.sort(out, (a, b) -> {
            // Exact means the whole folded name equals the whole folded query.
            boolean aName = CarSearch.fold(a.name).equals(q)
                    && distanceBand(a, viewerLat, viewerLng) <= EXACT_REGION_BAND;
            boolean bName = CarSearch.fold(b.name).equals(q)
                    && distanceBand(b, viewerLat, viewerLng) <= EXACT_REGION_BAND;
            // Negated so that true sorts before false.
            int cmp = Boolean.compare(!aName, !bName);
            if (cmp != 0) return cmp;
            if (multiWord) {
                // b comes before a here so that higher relevance sorts first.
                cmp = Integer.compare(relevance(b.name, queryWords),
                                        relevance(a.name, queryWords));
            } else {
                cmp = Integer.compare(farExactTier(a, viewerLat, viewerLng, q),
                                        farExactTier(b, viewerLat, viewerLng, q));
            }
            if (cmp != 0) return cmp;
            // Prominence and band add up, so a city 800 km away (0 + 1) ties a local landmark (1 +
            // 0).
            cmp = Integer.compare(
                    prominence(a) + distanceBand(a, viewerLat, viewerLng),
                    prominence(b) + distanceBand(b, viewerLat, viewerLng));
            if (cmp != 0) return cmp;
            // Returning 0 keeps the incoming order for ties.
            if (!hasLocation) return 0; // no location: no distance order
            return Double.compare(CarNearby.distanceKm(viewerLat, viewerLng, a.lat, a.lng),
                    CarNearby.distanceKm(viewerLat, viewerLng, b.lat, b.lng));
        });
        List<Place> kept = new ArrayList<>();
        for (Place p : out) {
            boolean dup = false;
            for (Place keep : kept) {
                // Dedup runs after sorting, so the better-ranked copy of a name survives.
                // Same-named places 0.3 km apart still count as one.
                if (CarSearch.fold(keep.name).equals(CarSearch.fold(p.name))
                        && CarNearby.distanceKm(keep.lat, keep.lng, p.lat, p.lng)
                        <= SAME_PLACE_KM) {
                    dup = true;
                    break;
                }
            }
            if (!dup) kept.add(p);
            // The cap counts kept places, not scanned ones, so duplicates never use up slots.
            if (kept.size() >= LIMIT) break;
        }
        return kept;
    }

    /**
     * Look up {@code query} on a background thread; the callback runs on the
     * main looper. With a known position, a second unbiased call fetches the
     * globally best-ranked results so a well-known place still shows up; its
     * failure is only logged. The biased call's failure reports an error.
     */
    static void lookup(String query, double viewerLat, double viewerLng,
                       Callback callback) {
        // Network work stays off the main thread. Every outcome is posted back through
        // mainHandler.
        Thread thread = new Thread(() -> {
            String body;
            try {
                body = CarNetRetry.call("Geocode", () ->
                        fetch(url(query, viewerLat, viewerLng)));
            } catch (IOException e) {
                // An IOException reads as lost signal. Any other failure reaching here, such as
                // fetch's non-200 IllegalStateException, reads as a bad answer.
                Log.i(TAG, "Geocode failed: " + e);
                mainHandler.post(() -> callback.onError(NO_CONNECTION));
                return;
            } catch (Exception e) {
                Log.i(TAG, "Geocode failed: " + e);
                mainHandler.post(() -> callback.onError(BAD_ANSWER));
                return;
            }
            List<Place> biased = parse(body);
            // Null means the payload had no features list. An empty list is a valid "no places"
            // answer and goes on to merge.
            if (biased == null) {
                mainHandler.post(() -> callback.onError(BAD_ANSWER));
                return;
            }
            List<Place> global = null;
            // Only with a position, since without one the first call was already unbiased. A
            // failure or a null parse leaves global null, which merge skips.
            if (!Double.isNaN(viewerLat) && !Double.isNaN(viewerLng)) {
                try {
                    global = parse(fetch(url(query, Double.NaN, Double.NaN,
                            GLOBAL_LIMIT)));
                } catch (Exception e) {
                    Log.i(TAG, "Unbiased geocode failed: " + e);
                }
            }
            final List<Place> merged = merge(query, biased, global, viewerLat, viewerLng);
            mainHandler.post(() -> callback.onPlaces(merged));
        }, "car-geocode");
        // A daemon thread, so a hanging lookup does not keep the VM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    static String url(String query, double viewerLat, double viewerLng) {
        return url(query, viewerLat, viewerLng, LIMIT);
    }

    static String url(String query, double viewerLat, double viewerLng, int limit) {
        StringBuilder url = new StringBuilder(ENDPOINT);
        try {
            url.append("?q=").append(URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            url.append("?q=").append(query.replace(' ', '+'));
        }
        url.append("&limit=").append(limit).append("&lang=en");
        // NaN in either coordinate omits the position bias. lookup passes NaN to request the
        // unbiased call.
        if (!Double.isNaN(viewerLat) && !Double.isNaN(viewerLng)) {
            url.append("&lat=").append(viewerLat).append("&lon=").append(viewerLng);
        }
        return url.toString();
    }

    private static String fetch(String queryUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(queryUrl).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "LanneNo/1.3 (Android Auto)");
        conn.setRequestProperty("Accept", "application/json");
        try {
            CarNetRetry.connect(conn);
            // Any status other than 200 throws before the body is read.
            if (conn.getResponseCode() != 200) {
                throw new IllegalStateException("http " + conn.getResponseCode());
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine strips line breaks. JSON treats them as whitespace, so the joined body
                // parses the same.
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            return body.toString();
        } finally {
            // Runs on every exit, including the non-200 throw.
            conn.disconnect();
        }
    }

    /** Photon FeatureCollection → places; null when the payload carries no
     *  features list. Malformed features are skipped, not fatal. */
    static List<Place> parse(String json) {
        Object root = CarJson.parse(json);
        if (!(root instanceof Map)) return null;
        List<Object> features = CarJson.arr(root, "features");
        // Null only when the features key is absent. An empty features array yields an empty list.
        if (features.isEmpty() && !((Map<?, ?>) root).containsKey("features")) return null;
        List<Place> places = new ArrayList<>();
        for (Object feature : features) {
            List<Object> coords = CarJson.arr(CarJson.obj(feature, "geometry"), "coordinates");
            if (coords.size() < 2
                    || !(coords.get(0) instanceof Double)
                    || !(coords.get(1) instanceof Double)) continue;
            // GeoJSON puts longitude first, then latitude.
            double lng = (Double) coords.get(0);
            double lat = (Double) coords.get(1);
            Map<String, Object> props = CarJson.obj(feature, "properties");
            String name = CarJson.str(props, "name");
            // Unnamed features fall back to the street, e.g. housenumber 12 and street High Street
            // give "12 High Street". With neither a name nor a street, the feature is skipped.
            if (name == null || name.isEmpty()) {
                String street = CarJson.str(props, "street");
                if (street != null) {
                    String number = CarJson.str(props, "housenumber");
                    name = number != null ? number + " " + street : street;
                }
            }
            if (name == null || name.isEmpty()) continue;
            StringBuilder detail = new StringBuilder();
            String city = CarJson.str(props, "city");
            // City falls back to locality, then to county.
            if (city == null) city = CarJson.str(props, "locality");
            if (city == null) city = CarJson.str(props, "county");
            String state = CarJson.str(props, "state");
            // Parts equal to the name are left out, so a place named Berlin with state Berlin gets
            // no state in its detail.
            if (city != null && !city.equals(name)) detail.append(city);
            if (state != null && !state.equals(name)) {
                if (detail.length() > 0) detail.append(", ");
                detail.append(state);
            }
            places.add(new Place(name, detail.toString(), lat, lng,
                    CarJson.str(props, "osm_key"), CarJson.str(props, "osm_value"),
                    CarJson.str(props, "type")));
        }
        return places;
    }

    /**
     * Bound to the main looper at class load, so callbacks run on the main thread whichever thread
     * calls lookup.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
