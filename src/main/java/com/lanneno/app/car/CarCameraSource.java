package com.lanneno.app.car;

import android.os.SystemClock;

import java.util.function.Consumer;

/**
 * Decides which fixes move the map: live fixes, except while a simulated trip drives the position
 * (and briefly after its last step, so a fix queued before the stop cannot jump the map back).
 */
final class CarCameraSource {

    /** Live fixes are ignored this long after the last simulated position. */
    static final long SIMULATION_GRACE_MS = 1500L;

    private long mLastSimulatedAt = -1;

    /** Hands a live fix to {@code sink} unless a simulation owns the position. */
    void applyLiveFix(boolean simulating, CarPosition position, Consumer<CarPosition> sink) {
        if (simulating) {
            return;
        }
        if (mLastSimulatedAt >= 0
                && SystemClock.elapsedRealtime() - mLastSimulatedAt < SIMULATION_GRACE_MS) {
            return;
        }
        sink.accept(position);
    }

    /** Notes that the simulation just placed the vehicle. */
    void onSimulatedPosition() {
        mLastSimulatedAt = SystemClock.elapsedRealtime();
    }
}
