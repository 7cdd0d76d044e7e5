package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * Small on-disk cache for the saved places shown in the car, so the list can appear before the
 * phone answers.
 */
final class CarSavedStore {

    private static final String PREFS = "wb_car";
    private static final String KEY_PLACES = "saved_places";
    private static final String KEY_TOTAL = "saved_places_total";

    private CarSavedStore() {
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so no activity or car-screen context is held by the
        // preferences.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context context, List<CarSavedPlaces.Place> places, int total) {
        try {
            // apply writes asynchronously; any runtime failure is swallowed, because the cache
            // only speeds up the first display.
            prefs(context).edit()
                    .putString(KEY_PLACES, CarSavedPlaces.encode(places))
                    .putInt(KEY_TOTAL, Math.max(0, total)).apply();
        } catch (RuntimeException ignored) {
        }
    }

    /** Cached places (unusables dropped at decode); empty when nothing cached or on I/O trouble. */
    static List<CarSavedPlaces.Place> load(Context context) {
        try {
            return CarSavedPlaces.decode(prefs(context).getString(KEY_PLACES, null));
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /** The total at cache time, for the "more on your phone" note. */
    static int loadTotal(Context context) {
        try {
            // 0 when nothing was cached, which makes omittedNote return null.
            return prefs(context).getInt(KEY_TOTAL, 0);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
