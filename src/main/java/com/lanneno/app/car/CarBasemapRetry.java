package com.lanneno.app.car;

/**
 * Retry timing for the Car surface's basemap backdrop: exponential backoff between attempts and a
 * timeout window. Pure and Android-free.
 */
final class CarBasemapRetry {

    /** First retry delay. */
    static final long FIRST_BACKOFF_MS = 2_000L;
    /** Growth cap: never sleep past this between attempts. */
    static final long MAX_BACKOFF_MS = 60_000L;
    /** How long after {@code sinceMs} an attempt counts as timed out. */
    static final long TIMEOUT_MS = 25_000L;

    private CarBasemapRetry() {}

    /** Backoff to sleep before attempt {@code attempt} (1-based). 2/4/8/16/32s, then {@link #MAX_BACKOFF_MS}. */
    static long backoffMs(int attempt) {
        // An attempt of 0 or below is treated as the first.
        if (attempt <= 1) return FIRST_BACKOFF_MS;
        long ms = FIRST_BACKOFF_MS;
        // Attempt 3 doubles twice: 2000, 4000, 8000. Attempt 6 would reach 64000 and is capped at
        // 60000. The early return also keeps ms from overflowing.
        for (int i = 1; i < attempt; i++) {
            ms *= 2;
            if (ms >= MAX_BACKOFF_MS) return MAX_BACKOFF_MS;
        }
        return ms;
    }

    /**
     * True once at least {@link #TIMEOUT_MS} has passed since {@code sinceMs}. A {@code sinceMs} of
     * 0 (or negative) means nothing is pending and never times out.
     */
    static boolean timedOut(long sinceMs, long nowMs) {
        // Exactly 25000 ms after sinceMs already counts as timed out.
        return sinceMs > 0 && nowMs - sinceMs >= TIMEOUT_MS;
    }
}
