package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * The route line's persistence across process death, tagged with its owner. A car-owned route is
 * forgotten at the next car session start; a phone-owned route is kept.
 */
final class CarRouteStore {

    /**
     * Owner tag for routes kept across car session starts.
     */
    static final String OWNER_PHONE = "phone";

    private static final String PREFS = "wb_car";
    private static final String KEY_ROUTE = "route_line";
    private static final String KEY_OWNER = "route_owner";
    /**
     * Owner tag for routes dropped at the next car session start.
     */
    static final String OWNER_CAR = "car";

    private CarRouteStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Persist a phone-planned route line. */
    static void save(Context context, List<CarRoute.Point> points) {
        save(context, points, OWNER_PHONE);
    }

    /** Persist an Android Auto route; it is forgotten at the next car session start. */
    static void saveCarRoute(Context context, List<CarRoute.Point> points) {
        save(context, points, OWNER_CAR);
    }

    /**
     * Route and owner go in one edit, so a stored route always carries the owner it was saved
     * with. apply() writes asynchronously.
     */
    private static void save(Context context, List<CarRoute.Point> points, String owner) {
        try {
            prefs(context).edit()
                    .putString(KEY_ROUTE, CarRoute.encode(points))
                    .putString(KEY_OWNER, owner)
                    .apply();
        } catch (RuntimeException badStorage) {
            // Losing only restart recovery is safer than blocking route consumption.
        }
    }

    /** Forget a persisted route line. */
    static void clear(Context context) {
        try {
            prefs(context).edit().remove(KEY_ROUTE).remove(KEY_OWNER).apply();
        } catch (RuntimeException badStorage) {
            // Nothing to do when storage fails.
        }
    }

    /** Forget a car-owned route at session start; returns whether one was forgotten. */
    static boolean forgetCarRouteAtSessionStart(Context context) {
        try {
            String owner = prefs(context).getString(KEY_OWNER, null);
            // Only the car tag triggers removal. No stored owner or the phone tag leaves
            // everything in place and returns false.
            if (!shouldForgetAtSessionStart(owner)) return false;
            clear(context);
            return true;
        } catch (RuntimeException badStorage) {
            return false;
        }
    }

    static boolean shouldForgetAtSessionStart(String owner) {
        return OWNER_CAR.equals(owner);
    }

    /** The persisted route line, or empty when none survives (or storage is corrupt). */
    static List<CarRoute.Point> load(Context context) {
        try {
            // Any runtime failure while reading or decoding yields an empty list rather than an
            // exception.
            return CarRoute.decode(prefs(context).getString(KEY_ROUTE, null));
        } catch (RuntimeException badStorage) {
            return Collections.emptyList();
        }
    }
}
