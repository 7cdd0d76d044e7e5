/*
 * Writes car lifecycle lines to logcat under one tag, each stamped with the process id and the
 * time since boot.
 */
package com.lanneno.app.car;

import android.os.SystemClock;
import android.util.Log;

/** Logs car lifecycle events with the process id and uptime. */
final class CarLifecycleLog {
    static final String TAG = "CarLife";
    static final long TEMPLATE_QUIET_MS = 5_000L;
    private static long sLastTemplateMs = -1L;

    private CarLifecycleLog() {}

    /**
     * detail must not be null; pass "" when there is none.
     */
    static void event(String event, String detail) {
        Log.i(TAG, event + " pid=" + android.os.Process.myPid()
                + " t=" + SystemClock.elapsedRealtime()
                + (detail.isEmpty() ? "" : " " + detail));
    }

    /**
     * Logs only the first call or a call made 5 s or more after the one before it. The time is
     * saved on every call, even one that is not logged, so calls at 0, 3000 and 9000 ms log the
     * first and the third, "after 6000 ms".
     */
    static synchronized void template(String detail) {
        long now = SystemClock.elapsedRealtime();
        if (sLastTemplateMs < 0L || now - sLastTemplateMs >= TEMPLATE_QUIET_MS) {
            event("template", detail
                    + (sLastTemplateMs < 0L ? " first"
                    : " after " + (now - sLastTemplateMs) + " ms"));
        }
        sLastTemplateMs = now;
    }
}
