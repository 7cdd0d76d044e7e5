package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Persists the nearby catalogue, its charging sites and the POI kinds the user has hidden.
 */
final class CarNearbyStore {
    private CarNearbyStore() {}

    private static final String PREFS = "wb_car";
    private static final String KEY_KINDS = "nearby_kinds";
    private static final String KEY_PLACES = "nearby_places";
    private static final String KEY_ANCHOR_LAT = "nearby_anchor_lat";
    private static final String KEY_ANCHOR_LNG = "nearby_anchor_lng";
    private static final String KEY_FETCHED_AT = "nearby_fetched_at";
    // When the phone last pushed its catalogue. The car's own reads stand down while one is fresh.
    private static final String KEY_PUSHED_AT = "nearby_pushed_at";
    private static final String KEY_HIDDEN = "poi_hidden_kinds";
    /**
     * Two charging sites closer than this are treated as one.
     */
    static final double SAME_SITE_M = 150.0;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True while the phone pushed its catalogue within {@code withinMs}.
     */
    static boolean phonePushedWithin(Context c, long withinMs) {
        try {
            long at = prefs(c).getLong(KEY_PUSHED_AT, 0L);
            // A stored time of 0 means the phone never pushed. If the clock is set back below the
            // stamp, the age goes negative and still counts as within the window.
            return at > 0 && System.currentTimeMillis() - at < withinMs;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Writes the car's own read, unless the phone pushed a catalogue within the last 15 minutes.
     */
    static void saveCarRead(Context c, CarNearby.Snapshot snapshot) {
        if (phonePushedWithin(c, 15 * 60_000L)) return;   // phone is authoritative
        write(c, snapshot, false);
    }

    /**
     * The phone's own push. Stamps the time so the car's reads stand down for a window after it.
     */
    static void save(Context c, CarNearby.Snapshot s) {
        write(c, s, true);
    }

    private static void write(Context c, CarNearby.Snapshot s, boolean fromPhone) {
        try {
            SharedPreferences.Editor e = prefs(c).edit();
            // The stamp is written even when the snapshot is null, so a phone push that clears the
            // catalogue still holds the car's reads off for the window.
            if (fromPhone) e.putLong(KEY_PUSHED_AT, System.currentTimeMillis());
            if (s == null) {
                // The charging sites under their own key are left in place. load ignores them
                // until a catalogue is stored again, because it returns null when kinds and places
                // are both absent.
                e.remove(KEY_KINDS).remove(KEY_PLACES).remove(KEY_ANCHOR_LAT)
                        .remove(KEY_ANCHOR_LNG).remove(KEY_FETCHED_AT).apply();
                return;
            }
            e.putString(KEY_KINDS, CarNearby.encodeKinds(s.kinds))
                    .putString(KEY_PLACES, CarNearby.encodePlaces(s.places))
                    .putFloat(KEY_ANCHOR_LAT, (float) s.anchorLat)
                    .putFloat(KEY_ANCHOR_LNG, (float) s.anchorLng)
                    .putLong(KEY_FETCHED_AT, s.fetchedAtMs)
                    .apply();
        } catch (RuntimeException ignored) { /* persistence is best-effort */ }
    }

    /** The last persisted catalogue, with the stored charging sites merged in, or null when none. */
    static CarNearby.Snapshot load(Context c) {
        try {
            SharedPreferences p = prefs(c);
            String kinds = p.getString(KEY_KINDS, null);
            String places = p.getString(KEY_PLACES, null);
            // Either key alone is enough to build a snapshot. The missing one is decoded from
            // null.
            if (kinds == null && places == null) return null;
            CarNearby.Snapshot base = new CarNearby.Snapshot(
                    p.getFloat(KEY_ANCHOR_LAT, 200.0F),
                    p.getFloat(KEY_ANCHOR_LNG, 200.0F),
                    p.getLong(KEY_FETCHED_AT, 0L),
                    CarNearby.decodeKinds(kinds),
                    CarNearby.decodePlaces(places));
            // The merge runs on every load, so sites saved by saveChargingSites appear without
            // rewriting the catalogue.
            return withChargingSites(base, CarNearby.decodePlaces(p.getString(KEY_CHARGING, null)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Charging sites are kept under their own key, apart from the main catalogue. */
    private static final String KEY_CHARGING = "nearby_charging_sites";

    static void saveChargingSites(Context c, List<CarNearby.Place> sites) {
        try { prefs(c).edit().putString(KEY_CHARGING, CarNearby.encodePlaces(sites)).apply(); }
        catch (RuntimeException ignored) { /* best-effort */ }
    }

    /**
     * Merge the charging read into the catalogue, by site: a charger within {@link #SAME_SITE_M}
     * of one already listed is skipped.
     */
    static CarNearby.Snapshot withChargingSites(CarNearby.Snapshot base, List<CarNearby.Place> sites) {
        // Returns the same instance when there is nothing to merge.
        if (base == null || sites == null || sites.isEmpty()) return base;
        List<CarNearby.Place> places = new ArrayList<>(base.places);
        int added = 0;
        for (CarNearby.Place c : sites) {
            if (c == null || !CarNearby.isRealCoordinate(c.lat, c.lng)) continue;
            boolean duplicate = false;
            // A charger is checked only against the catalogue's own places, not against chargers
            // added earlier in this loop. Two new chargers 100 m apart are both added. Only listed
            // places of kind ev_charger can make a duplicate.
            for (CarNearby.Place p : base.places) {
                if (p != null && "ev_charger".equals(p.kind)
                        && CarFuelAround.distanceKm(p.lat, p.lng, c.lat, c.lng) * 1000.0 <= SAME_SITE_M) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) { places.add(c); added++; }
        }
        // When every site was invalid or a duplicate, the original snapshot is returned unchanged.
        if (added == 0) return base;
        List<CarNearby.Kind> kinds = new ArrayList<>(base.kinds);
        boolean present = false;
        for (CarNearby.Kind k : kinds) if (k != null && "ev_charger".equals(k.kind)) present = true;
        // Add the EV kind when the catalogue lacks it, so the added sites have a category.
        if (!present) kinds.add(new CarNearby.Kind("ev_charger", CarPoiKinds.LABEL.get("ev_charger"), null));
        return new CarNearby.Snapshot(base.anchorLat, base.anchorLng, base.fetchedAtMs, kinds, places);
    }

    static List<CarNearby.Place> loadPlaces(Context c) {
        CarNearby.Snapshot s = load(c);
        // The empty list is immutable, so callers must not add to it.
        return s == null ? Collections.<CarNearby.Place>emptyList() : s.places;
    }

    /** Kinds the user has switched off, as {@code CarPoiKinds} keys. */
    static Set<String> hiddenKinds(Context c) {
        // The set keeps the stored order, so setKindShown writes the kinds back in the same order.
        Set<String> out = new LinkedHashSet<>();
        try {
            String raw = prefs(c).getString(KEY_HIDDEN, null);
            if (raw != null && !raw.isEmpty()) {
                // This separator must match the one setKindShown joins with.
                for (String k : CarPrefsCodec.split(raw, '\u001d')) {
                    if (!k.isEmpty()) out.add(k);
                }
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    /** True when a kind is meant to be showing. Unknown kinds show, so a new POI set is visible by default. */
    static boolean isKindShown(Context c, String kind) {
        // A null or empty kind never shows.
        if (kind == null || kind.isEmpty()) return false;
        return !hiddenKinds(c).contains(kind);
    }

    static void setKindShown(Context c, String kind, boolean shown) {
        if (kind == null || kind.isEmpty()) return;
        kind = CarPrefsCodec.clean(kind);
        // The kind is checked again after cleaning, so an empty result is never stored.
        if (kind.isEmpty()) return;
        Set<String> hidden = hiddenKinds(c);
        if (shown) hidden.remove(kind);
        else hidden.add(kind);
        StringBuilder sb = new StringBuilder();
        for (String k : hidden) {
            // The separator goes only between entries. With nothing hidden, an empty string is
            // stored, which hiddenKinds reads as no hidden kinds.
            if (sb.length() > 0) sb.append('\u001d');
            sb.append(k);
        }
        try {
            prefs(c).edit().putString(KEY_HIDDEN, sb.toString()).apply();
        } catch (RuntimeException ignored) { /* best-effort */ }
    }

    /** Kind keys to hand the map layer — empty means "show nothing", null never appears. */
    static List<String> shownKinds(Context c, List<CarNearby.Kind> available) {
        List<String> out = new ArrayList<>();
        if (available == null) return out;
        Set<String> hidden = hiddenKinds(c);
        for (CarNearby.Kind k : available) {
            // The output follows the order of available. Kinds that are null, empty or hidden are
            // left out.
            if (k != null && k.kind != null && !k.kind.isEmpty() && !hidden.contains(k.kind)) out.add(k.kind);
        }
        return out;
    }
}
