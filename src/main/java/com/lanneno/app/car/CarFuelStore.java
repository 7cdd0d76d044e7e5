package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * The fuel layer, Android Auto side. The phone pushes the area's servos while
 * it has signal; this store keeps the last push so the car can draw pump icons
 * and offer a fuel-grade list without reception.
 *
 * <p>Everything lives in the {@code wb_car} preferences file. Every access is
 * guarded: a failing read yields an empty result, a failing write is dropped.
 */
final class CarFuelStore {

    private static final String PREFS = "wb_car";
    private static final String KEY_PINS = "fuel_pins";
    /**
     * When the phone last wrote {@link #KEY_PINS}. Stamped on save, so the
     * reader can tell a fresh phone push from a stale one and fall back to the
     * car's own discoveries.
     */
    private static final String KEY_PINS_PUSHED_AT = "fuel_pins_pushed_at";
    /** Car-local discoveries. The car writes here and never to {@link #KEY_PINS},
     *  so the two sources cannot overwrite each other. */
    private static final String KEY_CAR_PINS = "fuel_pins_car";
    private static final String KEY_TYPES = "fuel_types";
    private static final String KEY_PHONE_TYPE = "fuel_type_phone";
    private static final String KEY_DRIVER_TYPE = "fuel_type_driver";

    private CarFuelStore() {}

    /**
     * Always goes through the application context, so every caller reaches the same wb_car file
     * whatever context it passes in.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Store a pushed fuel set and stamp the time of the push. */
    static void save(Context context, List<CarFuelPins.Pin> pins) {
        try {
            // Pins and their push stamp share one editor and are applied together. apply() writes
            // to disk asynchronously, but a read right after already sees the new values.
            prefs(context).edit()
                    .putString(KEY_PINS, CarFuelPins.encode(pins))
                    .putLong(KEY_PINS_PUSHED_AT, System.currentTimeMillis())
                    .apply();
        } catch (RuntimeException ignored) {}
    }

    /** Every held servo, before the type filter. */
    static List<CarFuelPins.Pin> loadAll(Context context) {
        try {
            SharedPreferences p = prefs(context);
            List<CarFuelPins.Pin> phone =
                    CarFuelPins.decode(p.getString(KEY_PINS, null));
            // A fresh phone push owns the map; when the push is missing or
            // older than 15 minutes, the car's own discoveries take over if
            // there are any.
            if (phone.isEmpty() || !phonePushedWithin(context, 15 * 60_000L)) {
                // Car pins win only when there are some. Otherwise the phone set is returned even when stale, and an empty list when
                // neither source holds pins.
                List<CarFuelPins.Pin> car =
                        CarFuelPins.decode(p.getString(KEY_CAR_PINS, null));
                if (!car.isEmpty()) return car;
            }
            return phone;
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /** Did the phone push a set within the last {@code windowMs}? */
    static boolean phonePushedWithin(Context context, long windowMs) {
        try {
            // A missing stamp reads 0 and is never within the window. A stamp ahead of the clock
            // gives a negative age, which is below any positive window and so counts as within it.
            long at = prefs(context).getLong(KEY_PINS_PUSHED_AT, 0L);
            return at > 0 && System.currentTimeMillis() - at < windowMs;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Store car-found servos. They never overwrite a phone push;
     *  {@link #loadAll} prefers the phone's while it is current. */
    static void saveCarPins(Context context, List<CarFuelPins.Pin> pins) {
        try {
            // Only KEY_CAR_PINS is written and the push stamp is left alone, so saving car pins
            // never makes a stale phone push look fresh.
            prefs(context).edit()
                    .putString(KEY_CAR_PINS, CarFuelPins.encode(pins))
                    .apply();
        } catch (RuntimeException ignored) {}
    }

    /** Servos of the selected type, as resolved by {@link #selectedType(Context)}. */
    static List<CarFuelPins.Pin> load(Context context) {
        // The filter runs on whichever source loadAll chose. With no selected type, null is handed
        // to forType.
        return CarFuelPins.forType(loadAll(context), selectedType(context));
    }

    /** The phone's cached fuel vocabulary. Empty until a phone push lands. */
    static List<String> loadTypes(Context context) {
        try {
            return CarFuelTypes.decodeVocabulary(prefs(context).getString(KEY_TYPES, null));
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Store the phone's fuel-type push: the vocabulary and the phone's own
     * fuel pick. A null phone pick is stored as an empty string.
     */
    static void saveTypes(Context context, List<String> types, String phoneType) {
        try {
            // The empty string stands for "no phone pick". CarFuelTypes.selected treats it like
            // null.
            prefs(context).edit()
                    .putString(KEY_TYPES, CarFuelTypes.encodeVocabulary(types))
                    .putString(KEY_PHONE_TYPE,
                            phoneType == null ? "" : CarPrefsCodec.clean(phoneType))
                    .apply();
        } catch (RuntimeException ignored) {}
    }

    /** The driver's in-car pick, or null when they have made none. */
    static String driverType(Context context) {
        try {
            // An empty string is how saveDriverType records a cleared pick, so it maps back to
            // null here.
            String raw = prefs(context).getString(KEY_DRIVER_TYPE, null);
            return raw == null || raw.isEmpty() ? null : raw;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Persist the driver's pick. Null clears back to following the phone. */
    static void saveDriverType(Context context, String type) {
        try {
            prefs(context).edit()
                    .putString(KEY_DRIVER_TYPE,
                            type == null ? "" : CarPrefsCodec.clean(type))
                    .apply();
        } catch (RuntimeException ignored) {}
    }

    /** Effective fuel type — driver override, else the phone's grade. */
    static String selectedType(Context context) {
        // A failed read leaves the phone pick null, so the driver pick, or null, still decides.
        String phone = null;
        try {
            phone = prefs(context).getString(KEY_PHONE_TYPE, null);
        } catch (RuntimeException ignored) {}
        return CarFuelTypes.selected(driverType(context), phone);
    }
}
