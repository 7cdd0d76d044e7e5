package com.lanneno.app.car;

/**
 * Pure resolution for vehicle-profile reconciliation: the newest timestamp wins, and a tie is
 * broken by a fixed order on the canonical form so both sides settle on the same profile.
 */
final class CarVehicleSync {

    private CarVehicleSync() {}

    /**
     * The profile both sides should now hold, given what is stored here ({@code local}) and what
     * the other side last reported ({@code incoming}). A null from either side means it has nothing to
     * offer, so the other side's profile is kept.
     */
    static CarVehicleStore.Dims resolve(CarVehicleStore.Dims local, CarVehicleStore.Dims incoming) {
        if (local == null) return incoming;
        if (incoming == null) return local;
        // A newer stamp wins whatever the contents.
        if (incoming.updatedAt > local.updatedAt) return incoming;
        if (local.updatedAt > incoming.updatedAt) return local;
        // On a stamp tie the profile with the smaller canonical string wins. Both sides run this
        // same comparison, so they settle on the same profile; equal strings keep local.
        return canonical(local).compareTo(canonical(incoming)) > 0 ? incoming : local;
    }

    /**
     * Whether two profiles are the same: all dimensions, hazmat and the preset id equal. The stamp
     * is left out, so two copies of one edit with different stamps count as the same profile.
     */
    static boolean sameProfile(CarVehicleStore.Dims a, CarVehicleStore.Dims b) {
        // Two nulls are the same; one null against a profile is not.
        if (a == null || b == null) return a == b;
        return canonical(a).equals(canonical(b));
    }

    /** A stable string form of a profile without its stamp, used for equality and tie-breaks. */
    static String canonical(CarVehicleStore.Dims d) {
        // Tie-breaks compare this string, not the numbers, so a height of "10.0" sorts before
        // "4.0".
        return d.heightM
                + "|"
                + d.widthM
                + "|"
                + d.lengthM
                + "|"
                + d.weightT
                + "|"
                + d.axleLoadT
                + "|"
                + d.hazmat
                + "|"
                + (d.presetId == null ? "" : d.presetId);
    }
}
