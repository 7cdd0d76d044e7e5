package com.lanneno.app.car;

/**
 * Injected surface faults for trying the recovery ladder from inside the app's process (a test or
 * the start example): a mode armed through the system property {@code lanneno.surfaceFault} is
 * taken by the next map surface, and {@code lanneno.stampBackdateMs} backdates the next
 * trip-interruption stamp. Both are taken once.
 */
final class CarSurfaceFault {

    enum Mode {
        /** No fault. */
        OFF,
        /** Every draw is refused, so the ladder runs to unavailable. */
        REFUSE,
        /** Draws are refused until the host was asked once for a new surface. */
        REFUSE_UNTIL_RECOVERED,
        /** The first draw goes through, every later one is refused. */
        DRAW_THEN_REFUSE
    }

    private static final String MODE_KEY = "lanneno.surfaceFault";
    private static final String BACKDATE_KEY = "lanneno.stampBackdateMs";

    private CarSurfaceFault() {
    }

    /** The armed mode, disarmed by taking it; OFF when none or unreadable. */
    static synchronized Mode takeForNewSurface() {
        String armed = System.getProperty(MODE_KEY);
        System.clearProperty(MODE_KEY);
        try {
            return armed == null ? Mode.OFF : Mode.valueOf(armed);
        } catch (IllegalArgumentException e) {
            return Mode.OFF;
        }
    }

    /** The armed backdate in milliseconds, disarmed by taking it; 0 when none. */
    static synchronized long takeStampBackdate() {
        String armed = System.getProperty(BACKDATE_KEY);
        System.clearProperty(BACKDATE_KEY);
        try {
            return armed == null ? 0L : Math.max(0L, Long.parseLong(armed));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Whether the mode refuses a draw after {@code attempts} asks for a new surface. */
    static boolean refuses(Mode mode, int attempts) {
        if (mode == null) {
            return false;
        }
        switch (mode) {
            case REFUSE:
                return true;
            case REFUSE_UNTIL_RECOVERED:
                return attempts < 1;
            default:
                return false;
        }
    }

    /** The mode after a draw it let through. */
    static Mode afterLetThrough(Mode mode) {
        return mode == Mode.DRAW_THEN_REFUSE ? Mode.REFUSE : mode == null ? Mode.OFF : mode;
    }
}
