package com.lanneno.app.car;

/**
 * One position fix of the car: where it is, which way it heads, how fast it moves and when the
 * fix was taken.
 */
final class CarPosition {

    /** A fix older than this no longer counts as the car's current position. */
    static final long STALE_MS = 10_000L;

    final double lat;
    final double lng;
    final float bearingDeg;
    final boolean hasBearing;
    final float speedMps;
    final boolean hasSpeed;
    final long fixedAtMillis;

    CarPosition(double lat, double lng, float bearingDeg, boolean hasBearing, float speedMps,
            boolean hasSpeed, long fixedAtMillis) {
        this.lat = lat;
        this.lng = lng;
        this.bearingDeg = bearingDeg;
        this.hasBearing = hasBearing;
        this.speedMps = speedMps;
        this.hasSpeed = hasSpeed;
        this.fixedAtMillis = fixedAtMillis;
    }

    /** True when the fix is older than {@link #STALE_MS} at {@code nowMs}. */
    boolean isStale(long nowMs) {
        return nowMs - fixedAtMillis > STALE_MS;
    }

    /** The heading to draw the vehicle with; null when the fix carries no bearing. */
    Float drawBearing() {
        return hasBearing ? bearingDeg : null;
    }

    /**
     * Whether {@code candidate} should replace {@code held}: any fix replaces none, and a fix never
     * replaces a newer one, so a late delivery cannot move the car backwards.
     */
    static boolean supersedes(CarPosition candidate, CarPosition held) {
        if (candidate == null) {
            return false;
        }
        return held == null || candidate.fixedAtMillis >= held.fixedAtMillis;
    }
}
