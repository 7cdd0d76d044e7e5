package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

/**
 * Where the situation map opens.
 *
 * The last remembered fix is used first, then the capital for the device's time zone, then the
 * whole country.
 */
final class CarLaunchViewport {

    private static final String PREFS = "wb_car";
    private static final String KEY_LAT = "last_fix_lat";
    private static final String KEY_LNG = "last_fix_lng";
    private static final String KEY_AT = "last_fix_at";

    /** Used when there is neither a remembered fix nor a known time zone: the whole country. */
    static final double COUNTRY_LAT = -25.6;
    static final double COUNTRY_LNG = 134.4;
    static final double COUNTRY_ZOOM = 4.0;

    /** Zoom for a capital picked from the time zone. */
    static final double REGION_ZOOM = 10.0;

    /** Minimum time between two remembered fixes. */
    static final long WRITE_EVERY_MS = 30_000L;

    private CarLaunchViewport() {}

    /** Where to open, and whether to say so. */
    static final class Start {
        final double lat;
        final double lng;
        final double zoom;
        final boolean fromLastFix;
        /** Epoch ms the remembered fix was calculated; 0 when there is none. */
        final long fixedAtMillis;

        Start(double lat, double lng, double zoom, boolean fromLastFix, long fixedAtMillis) {
            this.lat = lat;
            this.lng = lng;
            this.zoom = zoom;
            this.fromLastFix = fromLastFix;
            this.fixedAtMillis = fixedAtMillis;
        }
    }

    static Start resolve(Context context) {
        // Coordinates are stored as raw long bits to keep full double precision. The NaN default
        // makes a missing fix fail the check in resolve.
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return resolve(
                Double.longBitsToDouble(p.getLong(KEY_LAT, Double.doubleToLongBits(Double.NaN))),
                Double.longBitsToDouble(p.getLong(KEY_LNG, Double.doubleToLongBits(Double.NaN))),
                p.getLong(KEY_AT, 0L),
                TimeZone.getDefault().getID());
    }

    static Start resolve(double lat, double lng, long fixedAtMillis, String timeZoneId) {
        // A remembered fix is used only when both coordinates are present, the time is positive,
        // latitude is within ±CarMapViewport.MAX_LAT and longitude within ±180.
        if (!Double.isNaN(lat) && !Double.isNaN(lng)
                && fixedAtMillis > 0L && Math.abs(lat) <= CarMapViewport.MAX_LAT && Math.abs(lng) <= 180d) {
            // The age of the fix is not checked here, so any remembered fix wins over the time
            // zone.
            return new Start(lat, lng, 15.0, true, fixedAtMillis);
        }
        double[] c = capitalFor(timeZoneId);
        if (c != null) return new Start(c[0], c[1], REGION_ZOOM, false, 0L);
        return new Start(COUNTRY_LAT, COUNTRY_LNG, COUNTRY_ZOOM, false, 0L);
    }

    /** Capital for the given time zone ID as {lat, lng}, or null when the zone is not known. */
    static double[] capitalFor(String timeZoneId) {
        if (timeZoneId == null) return null;
        // Alias IDs share coordinates with their canonical zone. Any other ID, including other
        // Australian zones, gives null and the country view.
        switch (timeZoneId) {
            case "Australia/Sydney":
            case "Australia/NSW":
            case "Australia/Canberra":
            case "Australia/ACT":
                return new double[] {-33.8688, 151.2093};
            case "Australia/Melbourne":
            case "Australia/Victoria":
                return new double[] {-37.8136, 144.9631};
            case "Australia/Brisbane":
            case "Australia/Queensland":
                return new double[] {-27.4698, 153.0251};
            case "Australia/Adelaide":
            case "Australia/South":
                return new double[] {-34.9285, 138.6007};
            case "Australia/Perth":
            case "Australia/West":
                return new double[] {-31.9523, 115.8613};
            case "Australia/Hobart":
            case "Australia/Tasmania":
                return new double[] {-42.8821, 147.3272};
            case "Australia/Darwin":
            case "Australia/North":
                return new double[] {-12.4634, 130.8456};
            case "Pacific/Auckland":
            case "NZ":
                return new double[] {-36.8485, 174.7633};
            default:
                return null;
        }
    }

    /**
     * Remember a fresh position, at most once every {@link #WRITE_EVERY_MS}.
     */
    static void remember(Context context, CarPosition position) {
        // Stale positions are never remembered.
        if (position == null || position.isStale(System.currentTimeMillis())) return;
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long at = p.getLong(KEY_AT, 0L);
        // The throttle compares fix times. A fix older than the stored one gives a negative
        // difference and is skipped, so the stored fix never moves back in time.
        if (position.fixedAtMillis - at < WRITE_EVERY_MS) return;
        p.edit()
                .putLong(KEY_LAT, Double.doubleToLongBits(position.lat))
                .putLong(KEY_LNG, Double.doubleToLongBits(position.lng))
                .putLong(KEY_AT, position.fixedAtMillis)
                .apply();
    }
}
