/* Stand-in for MapLibre's LatLng: a coordinate pair, which only the camera's builder takes. */
package org.maplibre.android.geometry;

public class LatLng {
    public LatLng(double latitude, double longitude) {
    }
}
