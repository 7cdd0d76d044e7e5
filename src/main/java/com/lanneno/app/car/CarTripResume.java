package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Whether an in-progress route, lost when the process died, can be re-armed after the car
 * reconnects.
 *
 * <p>Two independent things make the restore safe, and neither alone is enough.
 * <ul>
 *   <li><b>The stamp</b> says <em>a navigation was in flight</em>. Without it the trip ended some
 *   other way and nothing about it may be resumed.</li>
 *   <li><b>The stored route</b>, decoded and re-snapped to the live fix ({@link CarRoute#snap}),
 *   says <em>the route is still one the driver is on</em>.</li>
 * </ul>
 *
 * <p>Both must hold: a current stamp with an unusable route restores nothing, and a matching route
 * with no stamp was not an interrupted navigation.
 */
final class CarTripResume {

    /** Own prefs file for the stored route. */
    private static final String PREFS = "car_trip_resume";

    /**
     * Key inside the own prefs file. The interruption stamp lives in the caller's prefs instead,
     * so clearing one file leaves the other alone.
     */
    private static final String KEY_ROUTE = "route";

    /** Key of the interruption stamp in the caller's prefs. */
    static final String KEY_INTERRUPTED = "trip_interrupted_ms";

    /** Largest age of the stamp that still counts as an interruption worth resuming. */
    static final long BOUND_MS = 120_000L;

    /** Largest distance of the fix from the stored line that still restores the route. */
    static final double MAX_OFFSET_M = 300.0;

    /** No stamp was taken: the trip was not interrupted, so there is nothing to resume. */
    static final long NEVER = -1L;

    private CarTripResume() {}

    /**
     * Only RESTORE carries a route. Because decide tests in a fixed order, a record gets the
     * verdict of the first check it fails.
     */
    enum Verdict {
        RESTORE, NO_RECORD, UNREADABLE, NOT_INTERRUPTED, STALE, CLOCK_BACKWARDS, NO_FIX, OFF_ROUTE
    }

    /** The verdict, why, and the route to arm; the route is non-{@code null} only for
     * {@link Verdict#RESTORE}. */
    static final class Decision {
        final Verdict verdict;
        final CarRouter.Route route;
        final String why;

        Decision(Verdict verdict, CarRouter.Route route, String why) {
            this.verdict = verdict;
            this.route = route;
            this.why = why;
        }
    }

    /**
     * The stored record, the stamp, and a fix, reduced to a verdict. Pure: it reads no clock,
     * preference or location itself.
     *
     * @param stored the blob from {@link #encode(CarRouter.Route)}, or {@code null} for none
     * @param finishedAt {@link #NEVER} for none, or the epoch ms of the interruption stamp
     * @param now epoch ms
     * @param lat latitude, or {@link Double#NaN} for none
     * @param lng longitude, or {@link Double#NaN} for none
     */
    static Decision decide(String stored, long finishedAt, long now, double lat, double lng) {
        // The cheap checks run before decoding, so a stale or missing stamp is reported as such
        // even when the blob is also unreadable.
        if (stored == null || stored.isEmpty()) {
            return new Decision(Verdict.NO_RECORD, null, "no stored trip");
        }
        if (finishedAt == NEVER) {
            return new Decision(Verdict.NOT_INTERRUPTED, null, "no finish stamp: the trip ended some other way");
        }
        if (now < finishedAt) {
            // Without this the age below is negative and always inside the bound.
            return new Decision(Verdict.CLOCK_BACKWARDS, null,
                    "clock is " + (finishedAt - now) + " ms before the stamp");
        }
        // Age is never negative here. A stamp exactly 120_000 ms old still passes, and one at
        // 120_001 ms is STALE.
        long age = now - finishedAt;
        if (age > BOUND_MS) {
            return new Decision(Verdict.STALE, null, "stamp " + age + " ms old, bound " + BOUND_MS);
        }
        CarRouter.Route route = decode(stored);
        if (route == null) {
            return new Decision(Verdict.UNREADABLE, null, "stored trip unreadable");
        }
        // NaN never equals itself, so a comparison could not detect a missing fix; isNaN is
        // needed.
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return new Decision(Verdict.NO_FIX, null, "no fix within the bound");
        }
        CarRoute.Snap snap = CarRoute.snap(route.points, lat, lng);
        if (snap == null) {
            return new Decision(Verdict.NO_FIX, null, "fix not usable");
        }
        // The test is strict: a fix exactly 300 m off the line still restores.
        if (snap.offsetM > MAX_OFFSET_M) {
            return new Decision(Verdict.OFF_ROUTE, null,
                    "fix " + Math.round(snap.offsetM) + " m off the line, limit " + Math.round(MAX_OFFSET_M));
        }
        return new Decision(Verdict.RESTORE, route,
                "stamp " + age + " ms old, fix " + Math.round(snap.offsetM) + " m off the line");
    }

    /**
     * The route-following view the session re-arms from. Rows are separated by U+001E, fields by
     * U+001F, and the two halves of a coordinate by U+001D.
     */
    static String encode(CarRouter.Route route) {
        // The head row holds four fields: version, label, length and seconds. decode rejects any
        // other count.
        StringBuilder out = new StringBuilder(VERSION);
        out.append('\u001F').append(CarPrefsCodec.clean(route.destinationLabel))
                .append('\u001F').append(num(route.lengthKm))
                .append('\u001F').append(route.seconds);
        // The geometry row is always the second row and is marked 'P'. decode looks for it only at
        // that position.
        out.append('\u001E').append('P');
        for (CarRoute.Point p : route.points) {
            out.append('\u001F').append(num(p.lat)).append('\u001D').append(num(p.lng));
        }
        for (CarRouter.Maneuver m : route.maneuvers) {
            out.append('\u001E').append('M')
                    .append('\u001F').append(CarPrefsCodec.clean(m.type))
                    .append('\u001F').append(CarPrefsCodec.clean(m.instruction))
                    .append('\u001F').append(m.road == null ? "" : CarPrefsCodec.clean(m.road))
                    .append('\u001F').append(m.road == null ? '0' : '1')
                    .append('\u001F').append(m.beginIndex)
                    .append('\u001F').append(num(m.lengthKm))
                    .append('\u001F').append(m.seconds);
        }
        return out.toString();
    }

    /** Six decimals, about 0.1 m, in a locale-independent format. */
    private static String num(double value) {
        // Locale.US makes the decimal point '.', which Double.parseDouble reads in every locale.
        // For example, 1.5 is written as "1.500000".
        return String.format(Locale.US, "%.6f", value);
    }

    /** {@code null} for anything that was not written by {@link #encode(CarRouter.Route)}: a routed
     * trip needs a line of at least two points, and the version marker is what lets this shape
     * change without reading an old one as this one.
     */
    static CarRouter.Route decode(String blob) {
        try {
            List<String> rows = CarPrefsCodec.rows(blob);
            // Both the head row and the geometry row are required. Maneuver rows are optional.
            if (rows.size() < 2) {
                return null;
            }
            List<String> head = CarPrefsCodec.split(rows.get(0), '\u001F');
            if (head.size() != 4 || !VERSION.equals(head.get(0))) {
                return null;
            }
            List<String> geomRow = CarPrefsCodec.split(rows.get(1), '\u001F');
            if (geomRow.isEmpty() || !"P".equals(geomRow.get(0))) {
                return null;
            }
            List<CarRoute.Point> points = new ArrayList<>();
            // Index 0 is the 'P' marker, so the coordinates start at 1.
            for (int i = 1; i < geomRow.size(); i++) {
                List<String> f = CarPrefsCodec.split(geomRow.get(i), '\u001D');
                if (f.size() != 2) {
                    return null;
                }
                double lat = Double.parseDouble(f.get(0));
                double lng = Double.parseDouble(f.get(1));
                if (!CarNearby.isRealCoordinate(lat, lng)) {
                    return null;
                }
                points.add(new CarRoute.Point(lat, lng));
            }
            if (points.size() < 2) {
                return null;
            }
            List<CarRouter.Maneuver> maneuvers = new ArrayList<>();
            for (int i = 2; i < rows.size(); i++) {
                List<String> f = CarPrefsCodec.split(rows.get(i), '\u001F');
                if (f.size() != 8 || !"M".equals(f.get(0))) {
                    return null;
                }
                int begin = Integer.parseInt(f.get(5));
                // A maneuver must start on an existing point of the line. For example, with 5
                // points, begin may be 0 to 4.
                if (begin < 0 || begin >= points.size()) {
                    return null;
                }
                maneuvers.add(new CarRouter.Maneuver(f.get(1), f.get(2),
                        "1".equals(f.get(4)) ? f.get(3) : null, begin,
                        Double.parseDouble(f.get(6)), Long.parseLong(f.get(7))));
            }
            // The head fields are read by position: 1 is the label, 2 the length in km, 3 the
            // seconds.
            return new CarRouter.Route(points, maneuvers, Double.parseDouble(head.get(2)),
                    Long.parseLong(head.get(3)), head.get(1));
        } catch (RuntimeException e) {
            // A truncated or altered blob reads as no route.
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Best-effort: if the write fails, there is simply nothing to restore later. */
    static void save(Context context, CarRouter.Route route) {
        try {
            // apply() writes asynchronously, so a disk failure after this call is not seen here.
            prefs(context).edit().putString(KEY_ROUTE, encode(route)).apply();
        } catch (RuntimeException ignored) {
            // Best-effort.
        }
    }

    /** Removes the stored route, best-effort. */
    static void delete(Context context) {
        try {
            prefs(context).edit().remove(KEY_ROUTE).apply();
        } catch (RuntimeException ignored) {
            // Best-effort.
        }
    }

    /** The stored route and the interruption stamp, as read by {@link #take}. */
    static final class Taken {
        final String stored;
        final long interruptedAt;

        Taken(String stored, long interruptedAt) {
            this.stored = stored;
            this.interruptedAt = interruptedAt;
        }
    }

    /** Reads the stored route and the stamp, then removes both, so a record is used at most once. */
    static Taken take(Context context, SharedPreferences prefs) {
        String stored = null;
        long interruptedAt = NEVER;
        try {
            stored = prefs(context).getString(KEY_ROUTE, null);
            // The stamp is read from the caller's prefs, not from PREFS.
            interruptedAt = prefs.getLong(KEY_INTERRUPTED, NEVER);
        } catch (RuntimeException ignored) {
            // Reads nothing and restores nothing.
        }
        try {
            // commit() finishes before returning, so a second take right after this one finds
            // neither value. Removal is tried even when the reads threw.
            prefs(context).edit().remove(KEY_ROUTE).commit();
            prefs.edit().remove(KEY_INTERRUPTED).commit();
        } catch (RuntimeException ignored) {
            // The values already read are returned either way.
        }
        return new Taken(stored, interruptedAt);
    }

    /**
     * Changing this makes every blob already stored decode to null, which gives UNREADABLE.
     */
    private static final String VERSION = "v1";
}
