/* Stand-in for MapLibre's LatLng: a plain coordinate pair. */
package org.maplibre.android.geometry;

public class LatLng {
    private final double mLatitude;
    private final double mLongitude;

    public LatLng(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
