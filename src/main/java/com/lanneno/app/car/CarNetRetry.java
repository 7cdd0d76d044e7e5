package com.lanneno.app.car;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * A small retry rule for network calls.
 *
 * <p>A {@link SocketTimeoutException} is NOT retried: the request may still be running on
 * the server, and asking again would start a second one. Other I/O failures, including a
 * connect that timed out (see {@link ConnectTimeout}), are retried up to {@link #RETRIES} times.
 */
final class CarNetRetry {
    private CarNetRetry() {}

    static final int CONNECT_TIMEOUT_MS = 3000;
    static final int RETRIES = 2;

    private static final String TAG = "CarNetRetry";

    /**
     * A connect that timed out, rewrapped so {@link #shouldRetry} treats it as a failed
     * connect rather than as a read timeout.
     */
    static final class ConnectTimeout extends IOException {
        ConnectTimeout(SocketTimeoutException cause) {
            super("connect timed out", cause);
        }
    }

    /**
     * @throws ConnectTimeout when the connect itself timed out
     */
    static void connect(HttpURLConnection conn) throws IOException {
        // Only the connect timeout is set here. A read timeout is left to the caller.
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        try {
            conn.connect();
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeout(e);
        }
    }

    /** Retry I/O failures other than a read timeout, while attempts remain. */
    static boolean shouldRetry(Throwable failure, int attempt) {
        // attempt counts from zero. With RETRIES at 2, attempts 0 and 1 may retry and a failure on
        // attempt 2 is thrown, so the action runs at most three times.
        if (attempt >= RETRIES) return false;
        // ConnectTimeout is an IOException but not a SocketTimeoutException, so it passes this
        // check and is retried.
        if (failure instanceof SocketTimeoutException) return false;
        // A refusal, a reset or a connect timeout.
        if (failure instanceof IOException) return true;
        // Failures other than I/O are thrown at once.
        return false;
    }

    /** Waits between attempts. */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    interface Call<T> {
        T run() throws Exception;
    }

    static <T> T call(String what, Call<T> action) throws Exception {
        return call(what, action, new Sleeper() {
            @Override public void sleep(long millis) throws InterruptedException { Thread.sleep(millis); }
        });
    }

    static <T> T call(String what, Call<T> action, Sleeper sleeper) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return action.run();
            } catch (Exception failure) {
                // The original failure is rethrown, not a wrapper.
                if (!shouldRetry(failure, attempt)) throw failure;
                long wait = delayMs(attempt);
                Log.i(TAG, what + " failed (attempt " + (attempt + 1) + "): " + failure
                        + "; asking again in " + wait + " ms");
                // An interrupt during the wait propagates and ends the retries.
                sleeper.sleep(wait);
            }
        }
    }

    /** Wait before the next attempt: short after the first failure, longer after that. */
    static long delayMs(int attempt) {
        // Across both retries the total wait is at most 700 + 1800 = 2500 ms.
        return attempt == 0 ? 700L : 1800L;
    }
}
