package com.lanneno.app.car;

/**
 * The ladder for a host surface that refuses its locks before it was ever drawn: ask the host for
 * a new surface, one ask at a time, and after {@link #ATTEMPTS_MAX} asks call it unavailable.
 */
final class CarSurfaceRecovery {

    static final int ATTEMPTS_MAX = 3;

    /** What a refused lock leads to. */
    enum Verdict {
        /** Nothing to do: the surface worked before, an ask is pending, or it is already given up. */
        NONE,
        /** Ask the host for a new surface. */
        RECOVER,
        /** Every ask failed: show the map as unavailable. */
        UNAVAILABLE
    }

    private int mAttempts;
    private int mPending;
    private boolean mDrawn;
    private boolean mGivenUp;

    Verdict onRefused(long nowElapsedMs) {
        if (mDrawn || mPending != 0 || mGivenUp) {
            return Verdict.NONE;
        }
        if (mAttempts >= ATTEMPTS_MAX) {
            mGivenUp = true;
            return Verdict.UNAVAILABLE;
        }
        mAttempts++;
        mPending = mAttempts;
        return Verdict.RECOVER;
    }

    /** The ask now pending, 0 for none. */
    int currentAttempt() {
        return mPending;
    }

    int attempts() {
        return mAttempts;
    }

    /** A lock succeeded: the surface works, so the ladder starts again. */
    void onDrawn() {
        mDrawn = true;
        mAttempts = 0;
        mPending = 0;
        mGivenUp = false;
    }

    void onAttemptDone(int attempt) {
        if (mPending == attempt) {
            mPending = 0;
        }
    }

    /** True when that ask was still pending and is now ended unanswered. */
    boolean onAttemptTimeout(int attempt) {
        if (attempt == 0 || mPending != attempt) {
            return false;
        }
        mPending = 0;
        return true;
    }

    /** A new surface is not yet drawn; after one that worked, its ladder starts at the bottom. */
    void onNewSurface() {
        if (mDrawn) {
            mAttempts = 0;
        }
        mDrawn = false;
        mPending = 0;
        mGivenUp = false;
    }

    /** The driver asked to try again from the unavailable card. */
    void reset() {
        mAttempts = 0;
        mPending = 0;
        mDrawn = false;
        mGivenUp = false;
    }
}
