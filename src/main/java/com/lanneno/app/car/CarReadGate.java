package com.lanneno.app.car;

/**
 * Paces one of the car's own readers and remembers how its reads went, so the map can say when
 * what it shows is out of date.
 */
final class CarReadGate {

    /** Data older than this, with the latest read failed, counts as stale. */
    static final long STALE_AFTER_MS = 15 * 60_000L;

    private final long mMinIntervalMs;
    private final double mMinMoveKm;
    private long mLastStartMs;
    private double mLastLat = Double.NaN;
    private double mLastLng = Double.NaN;
    private long mLastSuccessMs;
    private boolean mLastFailed;
    private boolean mInFlight;

    CarReadGate(long minIntervalMs, double minMoveKm) {
        mMinIntervalMs = minIntervalMs;
        mMinMoveKm = minMoveKm;
    }

    /**
     * Whether a read around this point may start now: none is running, and either the interval
     * has passed or the car moved far enough since the last read.
     */
    synchronized boolean tryStart(long nowMs, double lat, double lng) {
        if (mInFlight) {
            return false;
        }
        boolean first = mLastStartMs == 0;
        boolean waited = nowMs - mLastStartMs >= mMinIntervalMs;
        boolean moved = !Double.isNaN(mLastLat)
                && CarNearby.distanceKm(mLastLat, mLastLng, lat, lng) >= mMinMoveKm;
        if (!first && !waited && !moved) {
            return false;
        }
        mInFlight = true;
        mLastStartMs = nowMs;
        mLastLat = lat;
        mLastLng = lng;
        return true;
    }

    synchronized void finished(long nowMs, boolean ok) {
        mInFlight = false;
        mLastFailed = !ok;
        if (ok) {
            mLastSuccessMs = nowMs;
        }
    }

    /**
     * Minutes since the last good read, while the latest read failed and that data is older than
     * {@link #STALE_AFTER_MS}; -1 otherwise (fresh, never read, or still succeeding).
     */
    synchronized long staleMinutes(long nowMs) {
        if (!mLastFailed || mLastSuccessMs == 0 || nowMs - mLastSuccessMs < STALE_AFTER_MS) {
            return -1;
        }
        return (nowMs - mLastSuccessMs) / 60_000L;
    }

    /** "Fuel prices 20 min old" for a stale read, null for -1. */
    static String staleNotice(String label, long minutes) {
        if (minutes < 0) {
            return null;
        }
        if (minutes >= 120) {
            return label + " " + (minutes / 60) + " h old";
        }
        return label + " " + minutes + " min old";
    }
}
