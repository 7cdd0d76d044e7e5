package com.lanneno.app.car;

/**
 * Handoff semantics shared by the car screens. Pure and platform-free.
 */
final class CarHandoff {

    /** A pending tap older than this is stale. */
    static final long MAX_PENDING_AGE_MS = 15L * 60L * 1000L;

    /**
     * The toast after a trip tap: null when the phone is listening, otherwise
     * a note telling the driver to open the phone.
     */
    static String tapNote(boolean listening) {
        return listening ? null
                : "Truck route not started. Open LanneNo on your phone";
    }

    /**
     * Empty-list message for data only the phone can send: "{what}. Open
     * LanneNo on your phone {reason}", with defaults for a blank subject or
     * reason.
     */
    static String nothingSentNote(String what, String reason) {
        // The subject is kept as given and the reason is trimmed. (null, "  ") gives "Nothing.
        // Open LanneNo on your phone and it will appear here".
        String subject = (what == null || what.trim().isEmpty()) ? "Nothing" : what;
        String cause = (reason == null || reason.trim().isEmpty())
                ? "and it will appear here" : reason.trim();
        return subject + ". Open LanneNo on your phone " + cause;
    }

    private CarHandoff() {}

    /**
     * Is a stored tap still fresh? A missing stamp is never fresh, and a
     * stamp in the future is rejected too.
     */
    static boolean pendingIsFresh(long stampedAtMs, long nowMs) {
        // Zero or negative means no tap was stored.
        if (stampedAtMs <= 0) return false;
        long age = nowMs - stampedAtMs;
        // Both bounds are inclusive: age 0 and age exactly 900,000 ms (15 × 60 × 1000) are fresh.
        // A negative age, from a stamp ahead of now, is not.
        return age >= 0 && age <= MAX_PENDING_AGE_MS;
    }
}
