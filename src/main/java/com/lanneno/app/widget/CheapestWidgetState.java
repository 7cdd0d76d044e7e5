/*
 * Persists the latest cheapest-fuel snapshot in a private SharedPreferences file;
 * CheapestWidgetPlugin writes it, and the widget provider and the Quick Settings tile read it.
 * write() stores every field and sets has_price. writeNoCurrentPrice() only turns has_price off
 * and leaves the earlier fields in place. Whether the has_price key exists at all is what
 * separates "never told" from "told, nothing current".
 */
package com.lanneno.app.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain, never-expiring snapshot of "the cheapest fuel nearby as of
 * reportedAt". It records no freshness verdict of its own; the age is judged
 * when the snapshot is rendered.
 */
public final class CheapestWidgetState {
    private CheapestWidgetState() {}

    private static final String PREFS = "wb_cheapest_widget";
    private static final String KEY_HAS_PRICE = "has_price";
    private static final String KEY_PRICE = "price_cpl";
    private static final String KEY_FUEL = "fuel_type";
    private static final String KEY_STATION = "station";
    private static final String KEY_SUBURB = "suburb";
    private static final String KEY_DISTANCE = "distance_km";
    private static final String KEY_REPORTED_AT = "reported_at";

    /**
     * Uses the application context so that every caller, whichever Context it holds, reaches the
     * same preferences file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void write(Context c, double priceCpl, String fuelType, String station, String suburb, double distanceKm, long reportedAtMs) {
        // All fields go through one editor so they are saved together. apply() updates the
        // in-memory copy at once and writes to disk later, so a refresh broadcast sent right after
        // sees the new values. Price and distance are stored as floats.
        prefs(c).edit()
            .putBoolean(KEY_HAS_PRICE, true)
            .putFloat(KEY_PRICE, (float) priceCpl)
            .putString(KEY_FUEL, fuelType)
            .putString(KEY_STATION, station)
            .putString(KEY_SUBURB, suburb)
            .putFloat(KEY_DISTANCE, (float) distanceKm)
            .putLong(KEY_REPORTED_AT, reportedAtMs)
            .apply();
    }

    public static void writeNoCurrentPrice(Context c) {
        // Leaves price, station and timestamp untouched. The readers shown ignore them while
        // has_price is false.
        prefs(c).edit().putBoolean(KEY_HAS_PRICE, false).apply();
    }

    public static final class Snapshot {
        public final boolean hasPrice;
        public final double priceCpl;
        public final String fuelType;
        public final String station;
        public final String suburb;
        public final double distanceKm;
        public final long reportedAt;

        Snapshot(boolean hasPrice, double priceCpl, String fuelType, String station, String suburb, double distanceKm, long reportedAt) {
            this.hasPrice = hasPrice;
            this.priceCpl = priceCpl;
            this.fuelType = fuelType;
            this.station = station;
            this.suburb = suburb;
            this.distanceKm = distanceKm;
            this.reportedAt = reportedAt;
        }
    }

    public static Snapshot read(Context c) {
        SharedPreferences p = prefs(c);
        // Absent keys fall back to defaults: hasPrice false, price 0, fuel type diesel, empty
        // station and suburb, distance 0 and timestamp 0.
        return new Snapshot(
            p.getBoolean(KEY_HAS_PRICE, false),
            p.getFloat(KEY_PRICE, 0f),
            p.getString(KEY_FUEL, "diesel"),
            p.getString(KEY_STATION, ""),
            p.getString(KEY_SUBURB, ""),
            p.getFloat(KEY_DISTANCE, 0f),
            p.getLong(KEY_REPORTED_AT, 0L)
        );
    }

    /** Distinguishes "never told" (key absent entirely) from "told, and there
     *  is no current price" (key present, hasPrice false) -
     *  CheapestWidgetProvider shows a different prompt for each. */
    public static boolean neverWritten(Context c) {
        return !prefs(c).contains(KEY_HAS_PRICE);
    }
}
