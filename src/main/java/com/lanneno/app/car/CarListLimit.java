package com.lanneno.app.car;

/**
 * How many rows a head unit list may hold.
 *
 * <p>A list never gets more rows than the limit, and when rows were cut one more row inside the
 * limit says so, as long as the limit leaves room for it.</p>
 */
final class CarListLimit {

    /** Used when the host reports a limit of 0 or less. */
    static final int FALLBACK = 6;

    /** Upper bound applied to any host-reported limit. */
    static final int SANE_MAX = 100;

    private CarListLimit() {}

    /** The limit a list is built against. */
    static int sanitise(int hostLimit) {
        if (hostLimit <= 0) return FALLBACK;
        // Example: a host limit of 250 gives 100.
        return Math.min(hostLimit, SANE_MAX);
    }

    /**
     * How many real rows fit. When rows have to be cut and the limit allows it, one slot is kept
     * for the overflow row.
     */
    static int slotsFor(int limit, int count) {
        // Examples: limit 6 with 10 rows gives 5 rows plus the note; 6 rows give 6 with no note;
        // limit 1 with 10 rows gives 1 row and no note.
        if (limit <= 0 || count <= 0) return 0;
        if (count <= limit || !canDiscloseWithin(limit)) return Math.min(limit, count);
        return limit - 1;
    }

    /**
     * The row that says rows were cut, or null when nothing was cut or the limit leaves no room
     * for it.
     */
    static String overflowNote(int limit, int shown, int total) {
        // With shown taken from slotsFor, the note fits in the slot slotsFor kept free.
        if (!canDiscloseWithin(limit)) return null;
        int hidden = total - shown;
        return hidden > 0 ? hidden + " more not shown" : null;
    }

    /** Where the limit came from. */
    enum Cap {
        /** The host stated a limit. */
        HOST,
        /** The host stated a limit above {@link #SANE_MAX}, so that bound applies. */
        OURS,
        /** The host stated no usable limit. */
        HOST_UNAVAILABLE
    }

    /** The list limit read once from the host, with where it came from. */
    static final class Budget {
        final int limit;
        final Cap cap;

        Budget(int limit, Cap cap) {
            this.limit = limit;
            this.cap = cap;
        }

        static Budget fromHost(int hostValue) {
            return new Budget(sanitise(hostValue), capFor(hostValue));
        }

        static Budget unavailable() {
            return new Budget(FALLBACK, Cap.HOST_UNAVAILABLE);
        }
    }

    /**
     * Uses the same thresholds as sanitise; change both together.
     */
    static Cap capFor(int hostValue) {
        if (hostValue <= 0) return Cap.HOST_UNAVAILABLE;
        return hostValue > SANE_MAX ? Cap.OURS : Cap.HOST;
    }

    /** The text shown under the overflow row, explaining where the limit came from. */
    static String overflowDetail(Cap cap) {
        if (cap == Cap.OURS) return "LanneNo keeps this list short enough to scroll while driving";
        if (cap == Cap.HOST_UNAVAILABLE) {
            return "This head unit did not say how long a list can be, so we kept it short";
        }
        return "This head unit limits how long a list can be";
    }

    /** Whether the limit leaves room for at least one real row and the overflow row. */
    static boolean canDiscloseWithin(int limit) {
        // 2 leaves room for one real row and the overflow row.
        return limit >= 2;
    }
}
