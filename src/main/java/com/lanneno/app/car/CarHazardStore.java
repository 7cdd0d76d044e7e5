/*
 * Stores the car screen's hazards, their total and the vehicle height in the private "wb_car"
 * preferences. Hazards are stored through CarHazards.encode and read back through
 * CarHazards.decode. Road hazards sit under their own key, which save and clear leave alone. Every
 * method swallows RuntimeException, so a failed read gives an empty list, 0 or null, and a failed
 * write is dropped.
 */
package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hazards kept in the car app's preferences. */
final class CarHazardStore {
    private static final String PREFS = "wb_car";
    private static final String KEY_HAZARDS = "hazards";
    private static final String KEY_ROAD = "road_hazards";
    private static final String KEY_TOTAL = "hazards_total";
    private static final String KEY_HEIGHT = "vehicle_height_m";

    private CarHazardStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the hazard string and the total, and stores a negative total as 0.
     */
    static void save(Context c, List<CarHazards.Hazard> hazards, int total, Double height) {
        try {
            SharedPreferences.Editor editor = prefs(c).edit()
                    .putString(KEY_HAZARDS, CarHazards.encode(hazards))
                    .putInt(KEY_TOTAL, Math.max(0, total));
            // Only a finite, positive height is kept; null, NaN, infinite or non-positive values
            // remove any earlier height instead of leaving it in place.
            if (height != null && !Double.isNaN(height) && !Double.isInfinite(height)
                    && height > 0d) {
                // The height is stored as a float, so precision drops: 4.3 reads back through
                // loadHeight as about 4.3000002.
                editor.putFloat(KEY_HEIGHT, (float) height.doubleValue());
            } else {
                editor.remove(KEY_HEIGHT);
            }
            editor.apply();
        } catch (RuntimeException ignored) {
        }
    }

    /** Forgets the saved hazards, their total and the vehicle height; road hazards are kept. */
    static void clear(Context c) {
        try {
            prefs(c).edit().remove(KEY_HAZARDS).remove(KEY_TOTAL).remove(KEY_HEIGHT).apply();
        } catch (RuntimeException ignored) {
        }
    }

    static List<CarHazards.Hazard> load(Context c) {
        try {
            List<CarHazards.Hazard> hazards = new ArrayList<>(
                    CarHazards.decode(prefs(c).getString(KEY_HAZARDS, null)));
            // The road hazards come after the saved ones, and the same hazard under both keys
            // appears twice.
            hazards.addAll(CarHazards.decode(prefs(c).getString(KEY_ROAD, null)));
            return hazards;
        } catch (RuntimeException ignored) { }
        return Collections.emptyList();
    }

    static void saveRoadHazards(Context c, List<CarHazards.Hazard> hazards) {
        try {
            prefs(c).edit().putString(KEY_ROAD, CarHazards.encode(hazards)).apply();
        } catch (RuntimeException ignored) { }
    }

    static int loadTotal(Context c) {
        try { return prefs(c).getInt(KEY_TOTAL, 0); }
        catch (RuntimeException ignored) { return 0; }
    }

    static Double loadHeight(Context c) {
        try {
            SharedPreferences p = prefs(c);
            // The contains check tells a height that was never saved apart from the 0f default,
            // though both give null.
            if (!p.contains(KEY_HEIGHT)) return null;
            float h = p.getFloat(KEY_HEIGHT, 0f);
            return Float.isNaN(h) || Float.isInfinite(h) || h <= 0f ? null : (double) h;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
