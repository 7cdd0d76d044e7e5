package com.lanneno.app.car;

import java.util.HashSet;
import java.util.Set;

/**
 * Car-side voice dedupe and announcement gate: it decides whether to speak, de-duplicates
 * repeats, and holds the mute state. Pure Java with no Android dependency.
 */
final class CarVoice {

    /** Inside this range a maneuver is spoken without a distance. */
    static final int NEAR_M = 150;

    /** Inside this range the far (distance-ahead) prompt is spoken. */
    static final int FAR_M = 500;

    /**
     * Keys accumulate until reset, so every prompt stays suppressed for the rest of a route.
     */
    private final Set<String> mSpoken = new HashSet<>();
    private boolean mMuted;

    /** Clear dedupe keys, e.g. on a new route or stop. */
    void reset() {
        mSpoken.clear();
    }

    /** Enable or disable all spoken output. */
    void setMuted(boolean muted) {
        mMuted = muted;
    }

    boolean isMuted() {
        return mMuted;
    }

    /**
     * The prompt to speak for a maneuver at {@code distanceM}, or null. Within {@link #NEAR_M}
     * the step text is spoken as is; within {@link #FAR_M} it gives distance ahead; beyond that
     * (or while muted) nothing is spoken. Each far and near prompt is spoken once.
     */
    String maneuver(String kind, String text, int distanceM) {
        // When muted, nothing is recorded, so a prompt still in range can be spoken after
        // unmuting.
        if (mMuted || text == null || text.isEmpty() || distanceM > FAR_M) return null;
        boolean near = distanceM <= NEAR_M;
        // Far and near prompts are keyed apart, so each is spoken once per maneuver.
        String k = kind + "|" + text + "|" + (near ? "near" : "far");
        // add returns false when the key was already present, which is what blocks the repeat.
        if (!mSpoken.add(k)) return null;
        if (near) return text;
        // Rounds to the nearest 100 with a floor of 100: 449 gives 400, 450 gives 500 and 60 gives
        // 100.
        int rounded = Math.max(100, Math.round(distanceM / 100f) * 100);
        return "In " + rounded + " metres, " + text;
    }

    /** The prompt to speak when a reroute begins (once until {@link #reset}). */
    String rerouting() {
        // The mute check comes first, so muting does not use up the once-only key.
        if (mMuted || !mSpoken.add("rerouting")) return null;
        return "Rerouting";
    }

    /** A bridge warning, spoken once per event text. */
    String bridge(String event) {
        if (mMuted || event == null || event.isEmpty()) return null;
        String k = "bridge|" + event;
        return mSpoken.add(k) ? event : null;
    }

    /** The prompt to speak on arrival (once until {@link #reset}). */
    String arrival(String place) {
        if (mMuted || !mSpoken.add("arrived")) return null;
        return (place != null && !place.isEmpty()) ? "You have arrived at " + place : "You have arrived";
    }

}
