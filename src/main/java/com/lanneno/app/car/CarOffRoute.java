package com.lanneno.app.car;

/**
 * Decides that the driver has left the route from cross-track distance alone: three
 * consecutive fixes at least {@link #ENTER_OFFSET_M} off confirm it, coming back within
 * {@link #RETURN_OFFSET_M} clears it, and replans are at most one per
 * {@link #REPLAN_THROTTLE_MS}.
 */
final class CarOffRoute {
    static final int ENTER_CONSECUTIVE = 3;
    static final double ENTER_OFFSET_M = 50.0;
    static final long REPLAN_THROTTLE_MS = 15_000L;
    static final double RETURN_OFFSET_M = 25.0;

    private int mConsecutiveOff;
    private boolean mHasReplanned;
    private long mLastReplanMs;
    private boolean mOffRoute;

    /** A new route starts clean — nothing carried over from the one before. */
    void reset() { mConsecutiveOff = 0; mOffRoute = false; mHasReplanned = false; mLastReplanMs = 0L; }

    boolean isOffRoute() { return mOffRoute; }

    /**
     * @return true when a replan should start: the off-route run is confirmed and the
     *         last replan is older than the throttle.
     */
    boolean offer(double crossTrackM, long nowMs) {
        // A fix at or under 25 m clears both the run and the off-route state.
        if (crossTrackM <= RETURN_OFFSET_M) { mConsecutiveOff = 0; mOffRoute = false; return false; }
        // Between the two thresholds nothing changes.
        if (crossTrackM < ENTER_OFFSET_M) return false;
        // Inside the throttle after a replan, the run restarts from zero. After 15 s, three fresh
        // fixes at 50 m or more are needed again.
        if (mHasReplanned && nowMs - mLastReplanMs < REPLAN_THROTTLE_MS) { mConsecutiveOff = 0; return false; }
        if (++mConsecutiveOff < ENTER_CONSECUTIVE) return false;
        mOffRoute = true;
        mHasReplanned = true;
        mLastReplanMs = nowMs;
        // mOffRoute stays true after a replan until a fix comes back within 25 m.
        mConsecutiveOff = 0;
        return true;
    }
}
