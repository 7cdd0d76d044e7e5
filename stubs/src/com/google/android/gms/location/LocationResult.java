/* Stand-in for Play services' LocationResult: the fixes of one delivery. */
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/**
 * Holds one delivery's fixes; the last counts as latest, null when none.
 */
public final class LocationResult {
    private final List<Location> mLocations;

    LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations == null ? Collections.<Location>emptyList() : locations);
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
