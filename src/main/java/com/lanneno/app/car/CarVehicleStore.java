package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored vehicle profile. It lives in the {@code wb_car} SharedPreferences file and touches
 * only its own keys.
 */
final class CarVehicleStore {

    /** Accepted bounds in metres and tonnes. */
    static final double HEIGHT_MIN_M = 1.5;
    /**
     * All bounds are inclusive at both ends. Field uses the same values, so the voice band and the
     * stored band agree.
     */
    static final double HEIGHT_MAX_M = 6.0;
    static final double WEIGHT_MIN_T = 0.5;
    static final double WEIGHT_MAX_T = 200.0;
    static final double LENGTH_MIN_M = 3.0;
    static final double LENGTH_MAX_M = 60.0;
    static final double WIDTH_MIN_M = 1.5;
    static final double WIDTH_MAX_M = 5.0;
    static final double AXLE_LOAD_MIN_T = 0.5;
    static final double AXLE_LOAD_MAX_T = 25.0;

    /** The axle load used when none is stored or the stored one is out of bounds. */
    static final double DEFAULT_AXLE_LOAD_T = 9.0;

    /** The width used when none is stored or the stored one is out of bounds. */
    static final double DEFAULT_WIDTH_M = 2.5;

    /** The car-class line: exceeding this height or weight leaves the car class. */
    static final double CAR_MAX_HEIGHT_M = 2.0;

    /**
     * This is compared with <=, so exactly 3.5 t stays in the car class.
     */
    static final double CAR_MAX_WEIGHT_T = 3.5;

    /** The car-class length line. */
    static final double CAR_MAX_LENGTH_M = 5.5;

    /**
     * A vehicle profile: its dimensions, the hazmat flag, the preset it started from and the time
     * it was last updated.
     */
    static final class Dims {
        final double heightM;

        final double lengthM;
        final double weightT;
        /** Vehicle width in metres. */
        final double widthM;
        /** Carrying dangerous goods. */
        final boolean hazmat;
        /** The catalogue preset this vehicle started from, or null for hand-set dimensions. */
        final String presetId;
        final double axleLoadT;
        final long updatedAt;

        /**
         * The argument order is height, width, length, weight, axle load. This differs from the
         * field order and from the three-argument constructor.
         */
        Dims(
                double heightM,
                double widthM,
                double lengthM,
                double weightT,
                double axleLoadT,
                boolean hazmat,
                String presetId,
                long updatedAt) {
            this.heightM = heightM;
            this.widthM = widthM;
            this.lengthM = lengthM;
            this.weightT = weightT;
            this.axleLoadT = axleLoadT;
            this.hazmat = hazmat;
            this.presetId = presetId;
            this.updatedAt = updatedAt;
        }

        /** A profile from the three required dimensions; width and axle load default, hazmat off. */
        Dims(double heightM, double weightT, double lengthM) {
            // The argument order here is height, weight, length. Stamp 0 makes this profile lose
            // any sync tie-break on time against a stamped one.
            this(heightM, DEFAULT_WIDTH_M, lengthM, weightT, DEFAULT_AXLE_LOAD_T, false, null, 0L);
        }
    }

    private static final String PREFS = "wb_car";
    private static final String KEY_HEIGHT = "vehicle_profile_height_m";
    private static final String KEY_WEIGHT = "vehicle_profile_weight_t";
    private static final String KEY_LENGTH = "vehicle_profile_length_m";
    private static final String KEY_WIDTH = "vehicle_profile_width_m";
    private static final String KEY_AXLE_LOAD = "vehicle_profile_axle_load_t";
    private static final String KEY_HAZMAT = "vehicle_profile_hazmat";
    private static final String KEY_PRESET_ID = "vehicle_profile_preset_id";
    private static final String KEY_UPDATED_AT = "vehicle_profile_updated_at";

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used so no car-session context is held. All saves and loads
        // share this one file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean inBand(double v, double min, double max) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && v >= min && v <= max;
    }

    /** True when all three required dimensions are present and within bounds. */
    static boolean valid(Double heightM, Double weightT, Double lengthM) {
        // Nulls are checked first, because unboxing a null in inBand would throw.
        return heightM != null
                && weightT != null
                && lengthM != null
                && inBand(heightM, HEIGHT_MIN_M, HEIGHT_MAX_M)
                && inBand(weightT, WEIGHT_MIN_T, WEIGHT_MAX_T)
                && inBand(lengthM, LENGTH_MIN_M, LENGTH_MAX_M);
    }

    /** True when {@code widthM} sits within the width bounds. */
    static boolean validWidth(double widthM) {
        return inBand(widthM, WIDTH_MIN_M, WIDTH_MAX_M);
    }

    /**
     * True when a vehicle stays in the car class: not hazmat, and height, weight and length inside
     * the car-class lines. Width and axle load are irrelevant to the class.
     */
    static boolean isCarClass(Dims d) {
        // Null counts as not car class. Each line is inclusive, so 2.0 m, 3.5 t and 5.5 m all stay
        // in the class.
        return d != null
                && !d.hazmat
                && d.heightM <= CAR_MAX_HEIGHT_M
                && d.weightT <= CAR_MAX_WEIGHT_T
                && d.lengthM <= CAR_MAX_LENGTH_M;
    }

    /**
     * True when {@code a} and {@code b} route identically: height, width, length, weight, axle load
     * and hazmat all equal, or both absent. The preset id and stamp are not compared.
     */
    static boolean sameRouting(Dims a, Dims b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        // This is exact double equality. Values reloaded from storage are float-rounded, so 4.1
        // set in memory and 4.1 loaded back do not compare equal.
        return a.heightM == b.heightM
                && a.widthM == b.widthM
                && a.lengthM == b.lengthM
                && a.weightT == b.weightT
                && a.axleLoadT == b.axleLoadT
                && a.hazmat == b.hazmat;
    }

    /** True when {@code axleLoadT} sits within the axle-load bounds. */
    static boolean validAxleLoad(double axleLoadT) {
        return inBand(axleLoadT, AXLE_LOAD_MIN_T, AXLE_LOAD_MAX_T);
    }

    private static void removeAll(SharedPreferences.Editor ed) {
        // Only profile keys are removed; other keys in the same file stay.
        ed.remove(KEY_HEIGHT)
                .remove(KEY_WEIGHT)
                .remove(KEY_LENGTH)
                .remove(KEY_WIDTH)
                .remove(KEY_AXLE_LOAD)
                .remove(KEY_HAZMAT)
                .remove(KEY_PRESET_ID)
                .remove(KEY_UPDATED_AT);
    }

    /**
     * Writes the profile when all three dimensions are in bounds, clearing the rest; removes
     * everything otherwise. A save carries no hazmat, no width, no axle load and no preset id.
     */
    static void save(Context ctx, Double heightM, Double weightT, Double lengthM) {
        try {
            SharedPreferences.Editor ed = prefs(ctx).edit();
            if (valid(heightM, weightT, lengthM)) {
                // Values are stored as float. 4.1 reads back as 4.099999904632568.
                ed.putFloat(KEY_HEIGHT, heightM.floatValue())
                        .putFloat(KEY_WEIGHT, weightT.floatValue())
                        .putFloat(KEY_LENGTH, lengthM.floatValue())
                        .remove(KEY_WIDTH)
                        .remove(KEY_AXLE_LOAD)
                        .remove(KEY_HAZMAT)
                        .remove(KEY_PRESET_ID)
                        .putLong(KEY_UPDATED_AT, System.currentTimeMillis());
            } else {
                removeAll(ed);
            }
            // apply updates the in-memory copy at once, so a load right after sees the change
            // while the disk write finishes later.
            ed.apply();
        } catch (RuntimeException ignored) {
            // Storage fault: nothing is written.
        }
    }

    /**
     * Writes a whole profile when its required dimensions are in bounds, clearing it otherwise.
     * Width and axle load are written when in bounds and removed otherwise; the hazmat flag and
     * stamp are always written, and the preset id is removed when absent.
     */
    static void saveProfile(Context ctx, Dims d) {
        try {
            SharedPreferences.Editor ed = prefs(ctx).edit();
            // One out-of-band required dimension wipes the whole profile rather than saving part
            // of it.
            if (d != null && valid(d.heightM, d.weightT, d.lengthM)) {
                ed.putFloat(KEY_HEIGHT, (float) d.heightM)
                        .putFloat(KEY_WEIGHT, (float) d.weightT)
                        .putFloat(KEY_LENGTH, (float) d.lengthM);
                if (validWidth(d.widthM)) ed.putFloat(KEY_WIDTH, (float) d.widthM);
                else ed.remove(KEY_WIDTH);
                if (validAxleLoad(d.axleLoadT)) ed.putFloat(KEY_AXLE_LOAD, (float) d.axleLoadT);
                else ed.remove(KEY_AXLE_LOAD);
                ed.putBoolean(KEY_HAZMAT, d.hazmat);
                if (d.presetId != null) ed.putString(KEY_PRESET_ID, d.presetId);
                else ed.remove(KEY_PRESET_ID);
                // The caller's stamp is kept, so a profile received in a sync keeps its original
                // time instead of looking newer.
                ed.putLong(KEY_UPDATED_AT, d.updatedAt);
            } else {
                removeAll(ed);
            }
            ed.apply();
        } catch (RuntimeException ignored) {
            // see save()
        }
    }

    /** Deletes the vehicle profile, leaving other keys untouched. */
    static void clear(Context ctx) {
        try {
            SharedPreferences.Editor ed = prefs(ctx).edit();
            removeAll(ed);
            ed.apply();
        } catch (RuntimeException ignored) {
            // see save()
        }
    }

    /**
     * The stored vehicle, or null when invalid, absent or unreadable. All three required
     * dimensions must be present and in bounds; a missing or out-of-bounds width or axle load falls
     * back to its default, hazmat defaults to false, and the preset id reads null when absent.
     */
    static Dims load(Context ctx) {
        try {
            SharedPreferences sp = prefs(ctx);
            // A missing required key means there is no profile, whatever the other keys hold.
            if (!sp.contains(KEY_HEIGHT) || !sp.contains(KEY_WEIGHT) || !sp.contains(KEY_LENGTH))
                return null;
            double heightM = sp.getFloat(KEY_HEIGHT, 0f);
            double weightT = sp.getFloat(KEY_WEIGHT, 0f);
            double lengthM = sp.getFloat(KEY_LENGTH, 0f);
            if (!valid(heightM, weightT, lengthM)) return null;
            double width =
                    sp.contains(KEY_WIDTH) ? sp.getFloat(KEY_WIDTH, (float) DEFAULT_WIDTH_M) : DEFAULT_WIDTH_M;
            // An out-of-band width falls back to the default rather than rejecting the profile;
            // axle load below works the same way.
            if (!validWidth(width)) width = DEFAULT_WIDTH_M;
            double axle =
                    sp.contains(KEY_AXLE_LOAD)
                            ? sp.getFloat(KEY_AXLE_LOAD, (float) DEFAULT_AXLE_LOAD_T)
                            : DEFAULT_AXLE_LOAD_T;
            if (!validAxleLoad(axle)) axle = DEFAULT_AXLE_LOAD_T;
            // A key holding another type makes the getter throw ClassCastException, which the
            // catch turns into null.
            boolean hazmat = sp.getBoolean(KEY_HAZMAT, false);
            String presetId = sp.getString(KEY_PRESET_ID, null);
            long stamp = sp.getLong(KEY_UPDATED_AT, 0L);
            return new Dims(heightM, width, lengthM, weightT, axle, hazmat, presetId, stamp);
        } catch (RuntimeException e) {
            return null; // unreadable storage installs nothing
        }
    }

    private CarVehicleStore() {}
}
