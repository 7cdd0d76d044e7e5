package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * Day/night at car host start, and the last answer remembered across restarts.
 *
 * The night bits have three states (NO/YES/UNDEFINED); UNDEFINED is kept apart rather
 * than folded into day.
 */
final class CarNight {
    private CarNight() {}

    static final long ALIVE_EVERY_MS = 30_000L;
    static final long DEAD_WINDOW_MS = 5 * 60_000L;

    private static final String PREFS = "car_night";
    private static final String KEY_NIGHT = "night";
    private static final String KEY_AT = "at";
    private static final String KEY_ALIVE = "alive";

    enum Bits { YES, NO, UNDEFINED }

    /**
     * The night bits of a ui mode, with UNDEFINED read as its own state.
     */
    static Bits bits(int uiMode) {
        switch (uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES: return Bits.YES;
            case Configuration.UI_MODE_NIGHT_NO:  return Bits.NO;
            default:                              return Bits.UNDEFINED;
        }
    }

    /**
     * True when the configuration gives a defined answer that differs from the
     * application info's.
     */
    static boolean unambiguousAtStart(int configurationUiMode, int applicationInfoDarkUiMode) {
        Bits fromConfig = bits(configurationUiMode);
        // The config's answer counts only if it is defined and disagrees with the application
        // info. When the two agree, the answer is treated as ambiguous.
        return fromConfig != Bits.UNDEFINED && fromConfig != bits(applicationInfoDarkUiMode);
    }

    /**
     * The night call at host start. When the host's answer is unambiguous it is used.
     *
     * Otherwise the remembered answer is used, if the screen was alive within
     * {@link #DEAD_WINDOW_MS}; failing that, the configuration's bits decide (day unless YES).
     */
    static boolean atStart(int configurationUiMode, int applicationInfoDarkUiMode,
                           Boolean remembered, long rememberedAt, long lastAliveAt, long now) {
        if (unambiguousAtStart(configurationUiMode, applicationInfoDarkUiMode)) {
            return bits(configurationUiMode) == Bits.YES;
        }
        // An alive time of 0 means none was recorded. A negative age means the clock moved back,
        // and it is rejected. DEAD_WINDOW_MS is 5 × 60000 = 300000 ms.
        boolean recentlyAlive = lastAliveAt > 0 && now - lastAliveAt >= 0
                && now - lastAliveAt <= DEAD_WINDOW_MS;
        // The remembered answer is used only when the screen was alive recently, however old
        // rememberedAt is.
        if (remembered != null && recentlyAlive) return remembered;
        // Both NO and UNDEFINED fall to day here.
        return bits(configurationUiMode) == Bits.YES;
    }

    /** Night from a host configuration change, or null when its bits are undefined. */
    static Boolean fromHostChange(int onCarConfigurationUiMode) {
        Bits b = bits(onCarConfigurationUiMode);
        return b == Bits.UNDEFINED ? null : b == Bits.YES;
    }

    static void remember(Context c, boolean night, long at) {
        // Remembering also refreshes the alive time, so a freshly settled answer counts as alive.
        prefs(c).edit().putBoolean(KEY_NIGHT, night).putLong(KEY_AT, at).putLong(KEY_ALIVE, at).apply();
    }

    /** Records that the screen is still alive, without changing the remembered night. */
    static void touchAlive(Context c, long at) {
        prefs(c).edit().putLong(KEY_ALIVE, at).apply();
    }

    static long lastAlive(Context c) {
        return prefs(c).getLong(KEY_ALIVE, 0L);
    }

    /** The last night we settled, or null before anyone has. */
    static Boolean remembered(Context c) {
        SharedPreferences p = prefs(c);
        // contains separates "never set" (null) from a stored false.
        return p.contains(KEY_NIGHT) ? p.getBoolean(KEY_NIGHT, false) : null;
    }

    static long rememberedAt(Context c) {
        return prefs(c).getLong(KEY_AT, 0L);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
