package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The car's lookup over stored places only - recent destinations, nearby places, cached fuel
 * stations - so it works offline. It does not do geocoding.
 *
 * <p>Matching is boundary-aligned on purpose: every query term must be the start of a word in the
 * label, so "shell" finds "Shell Monivae North" and "Monivae Shell" without finding
 * "Simpsons Motel Shellharbour".
 */
final class CarSearch {
    private CarSearch() {}

    /** Hard cap on results. */
    static final int MAX_RESULTS = 8;

    /** Two stored places are the same place when the labels match and they sit this close. */
    static final double SAME_PLACE_KM = 0.15;

    /** Lower-cases, keeps letters and digits, and collapses everything else into single spaces. */
    @NonNull
    static String fold(@Nullable String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        // lastSpace starts true so leading separators emit nothing. "  Shell,  Mon" folds to
        // "shell mon".
        boolean lastSpace = true;
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
                lastSpace = false;
            } else if (!lastSpace) {
                sb.append(' ');
                lastSpace = true;
            }
        }
        // trim removes the single space left by a trailing separator, as in "Shell!" which folds
        // to "shell".
        return sb.toString().trim();
    }

    /**
     * True when every whitespace-separated term of the query is a prefix of some word in the label.
     * "shell mon" matches "Shell Monivae North"; a term inside a word does not ("mon" will not reach
     * "Simpsons Motel Shellharbour").
     */
    static boolean matches(@Nullable String label, @Nullable String query) {
        String q = fold(query);
        // An empty or punctuation-only query matches nothing rather than every label.
        if (q.isEmpty()) return false;
        String folded = fold(label);
        if (folded.isEmpty()) return false;
        String[] words = folded.split(" ");
        for (String term : q.split(" ")) {
            if (term.isEmpty()) continue;
            boolean ok = false;
            for (String w : words) {
                if (w.startsWith(term)) { ok = true; break; }
            }
            if (!ok) return false;
        }
        return true;
    }

    /** Labels that start with the query outrank labels matched only by a later word. */
    static int rank(@NonNull String label, @NonNull String query) {
        String f = fold(label);
        String q = fold(query);
        // Compares the whole folded query against the start of the label. "shell mon" ranks 0 for
        // "Shell Monivae North" but 1 for "Monivae Shell".
        return f.startsWith(q) ? 0 : 1;
    }

    /** One stored place the search can return, from any source the phone owns. */
    static final class Candidate {
        final String label;
        final String source;
        final double lat;
        final double lng;

        Candidate(@NonNull String label, @NonNull String source, double lat, double lng) {
            this.label = label;
            this.source = source;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * The full pipeline: real coordinates only, matching labels only, duplicates merged,
     * best first.
     */
    @NonNull
    static List<Candidate> search(@Nullable String query, @Nullable List<Candidate> candidates,
            double fromLat, double fromLng) {
        List<Candidate> out = new ArrayList<>();
        // A blank query returns an empty list, not every stored place.
        if (candidates == null || fold(query).isEmpty()) return out;
        for (Candidate c : candidates) {
            // Nulls and unreal coordinates are dropped before matching, so they never take a
            // result slot or block a duplicate.
            if (c == null || !CarNearby.isRealCoordinate(c.lat, c.lng)) continue;
            if (!matches(c.label, query)) continue;
            // The first kept copy wins, so input order decides which source a merged place shows.
            if (isDuplicateOf(out, c)) continue;
            out.add(c);
        }
        final boolean hasHere = CarNearby.isRealCoordinate(fromLat, fromLng);
        // Collections.sort is stable, so equal entries keep their stored order.
        Collections.sort(out, (a, b) -> {
            int byRank = Integer.compare(rank(a.label, query), rank(b.label, query));
            if (byRank != 0) return byRank;
            if (!hasHere) return 0;
            // Without a position, stored order is the best we have; with one, nearer wins.
            return Double.compare(CarNearby.distanceKm(fromLat, fromLng, a.lat, a.lng),
                    CarNearby.distanceKm(fromLat, fromLng, b.lat, b.lng));
        });
        // Copied so the returned list is not a view over the longer one.
        if (out.size() > MAX_RESULTS) return new ArrayList<>(out.subList(0, MAX_RESULTS));
        return out;
    }

    private static boolean isDuplicateOf(@NonNull List<Candidate> kept, @NonNull Candidate c) {
        for (Candidate k : kept) {
            if (!fold(k.label).equals(fold(c.label))) continue;
            // Same-label places more than 0.15 km apart stay separate results.
            if (CarNearby.distanceKm(k.lat, k.lng, c.lat, c.lng) <= SAME_PLACE_KM) return true;
        }
        return false;
    }

    /** The one-liner telling the driver which stored places the query may match. */
    static String scopeNote(int recentCount, int nearbyCount, int fuelCount) {
        // Negative counts are treated as zero.
        int total = Math.max(0, recentCount) + Math.max(0, nearbyCount) + Math.max(0, fuelCount);
        if (total == 0) {
            return "Nothing stored to search yet. Open LanneNo on your phone while you have signal.";
        }
        return "Searching " + total + " places your phone has stored: recent trips, what is nearby, "
                + "and cached fuel. Not a map-wide search.";
    }
}
