/*
 * Stand-in for MapLibre's CameraPosition, built as the real one is; the plain snapshot needs only
 * that there is one.
 */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    private CameraPosition() {
    }

    public static final class Builder {
        public Builder target(LatLng target) {
            return this;
        }

        public Builder zoom(double zoom) {
            return this;
        }

        public Builder bearing(double bearing) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition();
        }
    }
}
