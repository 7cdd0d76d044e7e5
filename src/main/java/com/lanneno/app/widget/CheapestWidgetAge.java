package com.lanneno.app.widget;

/**
 * Formats how long ago a value was reported:
 * just now / N minutes ago / N hours ago / N days ago.
 */
public final class CheapestWidgetAge {
    private CheapestWidgetAge() {}

    /** Describes the age of {@code reportedAtMs} relative to {@code nowMs};
     *  a timestamp in the future counts as "just now". */
    public static String describe(long reportedAtMs, long nowMs) {
        // Division floors, so 119 seconds is "1 minute ago". The max() clamps future timestamps,
        // such as those from clock skew, to 0.
        long minutes = Math.max(0, (nowMs - reportedAtMs) / 60_000L);
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        // Each unit floors again: 1439 minutes gives "23 hours ago" and 47 hours gives "1 day
        // ago".
        long hours = minutes / 60L;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24L;
        return days + (days == 1 ? " day ago" : " days ago");
    }
}
