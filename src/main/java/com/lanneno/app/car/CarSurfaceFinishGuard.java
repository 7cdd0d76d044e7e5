package com.lanneno.app.car;

/**
 * Whether the car app may finish itself over a dead surface again: not within
 * {@link #WINDOW_MS} of the last time, so a host that restarts the app onto the same dead surface
 * cannot make it finish in a loop.
 */
final class CarSurfaceFinishGuard {

    static final long WINDOW_MS = 10 * 60_000L;

    private CarSurfaceFinishGuard() {
    }

    /** {@code lastFinishMs} is -1 when the app never finished; a stamp ahead of now blocks too. */
    static boolean mayFinish(long nowMs, long lastFinishMs) {
        if (lastFinishMs < 0) {
            return true;
        }
        long since = nowMs - lastFinishMs;
        return since < 0 ? false : since >= WINDOW_MS;
    }
}
