/* Stand-in for MapLibre's CameraPosition: target, zoom and bearing, built as the real one is. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;

    CameraPosition(LatLng target, double zoom, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng mTarget;
        private double mZoom;
        private double mBearing;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(double zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder bearing(double bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mBearing);
        }
    }
}
