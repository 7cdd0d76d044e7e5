package com.lanneno.app.car;

/**
 * The fuel chip on the map during a trip: the trip's fuel line, when it has one.
 */
final class CarFuelAhead {

    private CarFuelAhead() {
    }

    static String lineFor(CarNavState.Snapshot snapshot) {
        if (snapshot == null || snapshot.fuelLine == null || snapshot.fuelLine.trim().isEmpty()) {
            return null;
        }
        return snapshot.fuelLine.trim();
    }
}
