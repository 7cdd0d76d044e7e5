/*
 * Persists the last logbook summary published by LogbookWidgetPlugin in its own private
 * SharedPreferences file and hands it back to LogbookWidgetProvider. Each write replaces all
 * fields at once and sets has_data. No method here removes or resets that key, so a written
 * snapshot stays until the next write.
 */
package com.lanneno.app.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain, never-expiring snapshot of "what today's logbook looks like, as of
 * updatedAt". The values are computed elsewhere and only stored here.
 */
public final class LogbookWidgetState {
    private LogbookWidgetState() {}

    private static final String PREFS = "wb_logbook_widget";
    private static final String KEY_HAS_DATA = "has_data";
    private static final String KEY_TODAY_KM = "today_km";
    private static final String KEY_TRIPS_TODAY = "trips_today";
    private static final String KEY_LOGGING = "logging_enabled";
    private static final String KEY_UPDATED_AT = "updated_at";

    /**
     * Uses the application context so that every caller reaches the same preferences file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void write(Context c, double todayKm, int tripsToday, boolean loggingEnabled, long updatedAtMs) {
        // apply() makes the values visible in memory immediately, so the refresh broadcast that
        // LogbookWidgetPlugin sends right after reads them. todayKm is kept as a float.
        prefs(c).edit()
            .putBoolean(KEY_HAS_DATA, true)
            .putFloat(KEY_TODAY_KM, (float) todayKm)
            .putInt(KEY_TRIPS_TODAY, tripsToday)
            .putBoolean(KEY_LOGGING, loggingEnabled)
            .putLong(KEY_UPDATED_AT, updatedAtMs)
            .apply();
    }

    public static final class Snapshot {
        /**
         * write() always sets this to true, so it is false only when read() falls back on an empty
         * store.
         */
        public final boolean hasData;
        public final double todayKm;
        public final int tripsToday;
        public final boolean loggingEnabled;
        public final long updatedAt;

        Snapshot(boolean hasData, double todayKm, int tripsToday, boolean loggingEnabled, long updatedAt) {
            this.hasData = hasData;
            this.todayKm = todayKm;
            this.tripsToday = tripsToday;
            this.loggingEnabled = loggingEnabled;
            this.updatedAt = updatedAt;
        }
    }

    public static Snapshot read(Context c) {
        SharedPreferences p = prefs(c);
        // Absent keys give defaults: no data, 0 km, 0 trips, logging off and timestamp 0.
        return new Snapshot(
            p.getBoolean(KEY_HAS_DATA, false),
            p.getFloat(KEY_TODAY_KM, 0f),
            p.getInt(KEY_TRIPS_TODAY, 0),
            p.getBoolean(KEY_LOGGING, false),
            p.getLong(KEY_UPDATED_AT, 0L)
        );
    }

    /** True until the first snapshot has been written (key absent). A
     *  written snapshot with a zero total still counts as written. */
    public static boolean neverWritten(Context c) {
        return !prefs(c).contains(KEY_HAS_DATA);
    }
}
