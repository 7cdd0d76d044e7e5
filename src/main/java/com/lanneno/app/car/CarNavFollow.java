package com.lanneno.app.car;

/**
 * Pure-math speed-tiered auto-zoom + course-up bearing ease for car
 * navigation. Plain Java, no Android, no car-app types — JVM unit-testable.
 *
 * Two outputs, both recomputed per fix:
 *  - a DISCRETE zoom tier (17 / 16.5 / 16 / 15.5, finest → wide) chosen by the
 *    current speed with ±hysteresis, so the camera doesn't hunt at a threshold;
 *  - a continuous BEARING eased toward the GPS course, shortest-arc wrap.
 *
 * The map centre is panned so the user's position sits at an anchor inside the
 * safe area, offset along the direction of travel (anchorFor). The pan uses the
 * rotate + world-px math from CarMapViewport.
 */
final class CarNavFollow {

    /** Resting zoom tiers, finest → wide. */
    static final double ZOOM_TOWN = 17.0;
    static final double ZOOM_SUBURBAN = 16.5;
    static final double ZOOM_ARTERIAL = 16.0;
    static final double ZOOM_HIGHWAY = 15.5;

    /** Speed bands (km/h) for the bare tier choice. km/h = 3.6 × m/s. */
    static final double TOWN_MAX_KMH = 30.0;          // ≤ this → ZOOM_TOWN
    static final double SUBURBAN_MAX_KMH = 65.0;      // ≤ this → ZOOM_SUBURBAN
    static final double ARTERIAL_MAX_KMH = 95.0;      // ≤ this → ZOOM_ARTERIAL, else ZOOM_HIGHWAY

    /** Width (km/h) of the hysteresis band around each speed boundary: the tier
     *  only changes once the speed is half of this past the boundary. */
    static final double HYSTERESIS_KMH = 6.0;
    /** Within this distance (m) of the manoeuvre, zoom is forced up to ≥ ZOOM_TOWN. */
    static final double MANOEUVRE_CLOSE_M = 250.0;

    /** Below this the GPS course is unreliable (stationary jitter) — hold the last
     *  bearing rather than free-spinning. */
    static final double MIN_SPEED_FOR_BEARING_MPS = 2.0;
    /** Easing factor for the follow-bearing — a feel knob, not derived. */
    static final double BEARING_SMOOTHING = 0.45;

    /** Pan anchor: fraction of the way down the usable area where the user's
     *  position is placed. */
    static final double ANCHOR_DOWN = 0.68;
    /** Distance (m) of road considered "ahead" of the user. */
    static final double ROAD_AHEAD_M = 80.0;
    /** km/h added to / subtracted from the current speed for the next-tier prediction. */
    static final double TIER_LOOKAHEAD_KMH = 12.0;

    private double mZoom = ZOOM_SUBURBAN;
    private double mBearing;
    private boolean mHasBearing;

    /** Current eased follow-bearing (deg) — valid once {@link #hasBearing}. */
    double bearingDeg() { return mBearing; }
    boolean hasBearing() { return mHasBearing; }
    double zoom() { return mZoom; }

    /**
     * After reset, the next usable course snaps the bearing again instead of easing.
     */
    void reset() {
        mHasBearing = false;
        mBearing = 0;
        mZoom = ZOOM_SUBURBAN;
    }

    /**
     * Fold one location fix into the eased camera state and return the camera.
     * Speed sets the tier (forced up close to a manoeuvre); the GPS course
     * steers the smoothed bearing (heading override beats GPS course). The
     * returned centre is chosen so the user's position renders at the anchor
     * (see {@link #anchorFor}), rotated by the bearing.
     */
    Camera next(CarPosition position, double headingOverrideDeg, double distanceToManoeuvreM,
                int surfaceW, int surfaceH, int safeLeft, int safeTop, int safeRight, int safeBottom) {
        return next(position, headingOverrideDeg, distanceToManoeuvreM,
                surfaceW, surfaceH, safeLeft, safeTop, safeRight, safeBottom, 1f);
    }

    Camera next(CarPosition position, double headingOverrideDeg, double distanceToManoeuvreM,
                int surfaceW, int surfaceH, int safeLeft, int safeTop, int safeRight, int safeBottom,
                float screenDensity) {
        updateBearing(position, headingOverrideDeg);
        updateZoom(position, distanceToManoeuvreM);
        // The map stays north-up until any course or override has been seen.
        return cameraFor(position.lat, position.lng, mZoom, mHasBearing ? mBearing : 0,
                surfaceW, surfaceH, safeLeft, safeTop, safeRight, safeBottom, screenDensity);
    }

    /** Centre lat/lng for a given GPS position + zoom + course. */
    static Camera cameraFor(double posLat, double posLng, double zoom, double bearingDeg,
                            int surfaceW, int surfaceH, int safeLeft, int safeTop, int safeRight,
                            int safeBottom) {
        return cameraFor(posLat, posLng, zoom, bearingDeg, surfaceW, surfaceH,
                safeLeft, safeTop, safeRight, safeBottom, 1f);
    }

    static Camera cameraFor(double posLat, double posLng, double zoom, double bearingDeg,
                            int surfaceW, int surfaceH, int safeLeft, int safeTop, int safeRight,
                            int safeBottom, float screenDensity) {
        double[] anchor = anchorFor(safeLeft, safeTop, safeRight, safeBottom, surfaceW, surfaceH);
        // This is the offset from the anchor to the surface centre. On an 800×480 surface with a
        // full safe area, the anchor is (400, 326.4), so dy = 240 − 326.4 = −86.4 px.
        double dxScreen = surfaceW / 2.0 - anchor[0];
        double dyScreen = surfaceH / 2.0 - anchor[1];
        double pixelZoom = CarMapViewport.pixelZoom(zoom, screenDensity);
        // The offset is rotated by the bearing so it follows the direction of travel, then added
        // in world px. The position then renders at the anchor, whatever the bearing.
        double[] rotated = CarMapViewport.rotate(dxScreen, dyScreen, bearingDeg);
        double wx = CarMapViewport.worldX(posLng, pixelZoom) + rotated[0];
        double wy = CarMapViewport.worldY(posLat, pixelZoom) + rotated[1];
        return new Camera(CarMapViewport.latAtWorldY(wy, pixelZoom),
                CarMapViewport.lngAtWorldX(wx, pixelZoom), zoom, bearingDeg);
    }

    /** Screen anchor (px): horizontally centred, {@link #ANCHOR_DOWN} of the way
     *  down the safe area, or the whole surface when the safe area is empty. */
    static double[] anchorFor(int safeLeft, int safeTop, int safeRight, int safeBottom,
                              int surfaceW, int surfaceH) {
        // An empty or inverted safe area falls back to the whole surface rather than giving a
        // negative span.
        boolean usable = safeRight > safeLeft && safeBottom > safeTop;
        double cx = ((usable ? safeLeft : 0.0) + (usable ? safeRight : surfaceW)) / 2.0;
        double cy = (usable ? safeTop : 0.0)
                + ((usable ? safeBottom : surfaceH) - (usable ? safeTop : 0.0)) * ANCHOR_DOWN;
        return new double[]{cx, cy};
    }

    private void updateBearing(CarPosition p, double headingOverrideDeg) {
        double target;
        if (!Double.isNaN(headingOverrideDeg)) {
            target = norm(headingOverrideDeg);
        } else if (p.hasBearing && p.hasSpeed && p.speedMps >= MIN_SPEED_FOR_BEARING_MPS) {
            target = norm(p.bearingDeg);
        } else {
            return; // slow / no usable course: hold the last bearing
        }
        // The first usable course is taken as is, so the camera does not sweep in from 0°.
        if (!mHasBearing) {
            mBearing = target;
            mHasBearing = true;
            return;
        }
        // Shortest signed turn in (-180, 180]. From 350° toward 10° it gives +20 rather than -340,
        // so the ease crosses north: norm(350 + 0.45 × 20) = 359.
        double delta = norm(target - mBearing + 180.0) - 180.0;
        mBearing = norm(mBearing + BEARING_SMOOTHING * delta);
    }

    private void updateZoom(CarPosition p, double distanceToManoeuvreM) {
        // A fix without speed, or with negative speed, counts as 0 km/h, which walks the tier
        // toward ZOOM_TOWN.
        double kmh = p.hasSpeed ? Math.max(0, p.speedMps) * 3.6 : 0;
        double next = bandFor(kmh, mZoom);
        // NaN distance means there is no manoeuvre. ZOOM_TOWN is the finest tier, so this lands
        // exactly on it.
        if (!Double.isNaN(distanceToManoeuvreM) && distanceToManoeuvreM <= MANOEUVRE_CLOSE_M) {
            next = Math.max(next, ZOOM_TOWN); // zoom in as the turn approaches
        }
        // A forced ZOOM_TOWN becomes the hysteresis state, so leaving it after the turn needs more
        // than 33 km/h.
        mZoom = next;
    }

    /** Next-tier prediction: the tier at speed + TIER_LOOKAHEAD_KMH, else the tier
     *  at speed − TIER_LOOKAHEAD_KMH. NaN when neither differs from the current zoom. */
    double nextZoomHint(CarPosition p) {
        if (p == null || !p.hasSpeed) return Double.NaN;
        double kmh = Math.max(0, p.speedMps) * 3.6;
        double up = tierFor(kmh + TIER_LOOKAHEAD_KMH);
        // The prediction uses bare tiers, with no hysteresis. At 60 km/h in suburban, tierFor(72)
        // = 16.0 differs, so 16.0 is returned before the downward case is tried.
        if (up != mZoom) return up;
        // Clamped so a slow speed still maps to ZOOM_TOWN.
        double down = tierFor(Math.max(0, kmh - TIER_LOOKAHEAD_KMH));
        return down != mZoom ? down : Double.NaN;
    }

    /** Pure tier choice with hysteresis around the band boundaries. */
    static double bandFor(double kmh, double current) {
        double half = HYSTERESIS_KMH / 2;
        // Exact == on doubles holds because mZoom is only ever assigned one of the four tier
        // constants.
        if (current == ZOOM_TOWN) {
            // The recursion lets one call cross several tiers. From town at 120 km/h it goes
            // through suburban (>68) and arterial (>98) to ZOOM_HIGHWAY.
            return kmh <= TOWN_MAX_KMH + half ? ZOOM_TOWN : bandFor(kmh, ZOOM_SUBURBAN);
        }
        if (current == ZOOM_SUBURBAN) {
            // Suburban holds from 27 to 68 km/h inclusive, so a speed hovering near 30 or 65 does
            // not flip the tier.
            if (kmh < TOWN_MAX_KMH - half) return ZOOM_TOWN;
            if (kmh > SUBURBAN_MAX_KMH + half) return bandFor(kmh, ZOOM_ARTERIAL);
            return ZOOM_SUBURBAN;
        }
        if (current == ZOOM_ARTERIAL) {
            if (kmh < SUBURBAN_MAX_KMH - half) return bandFor(kmh, ZOOM_SUBURBAN);
            if (kmh > ARTERIAL_MAX_KMH + half) return ZOOM_HIGHWAY;
            return ZOOM_ARTERIAL;
        }
        if (current == ZOOM_HIGHWAY) {
            return kmh >= ARTERIAL_MAX_KMH - half ? ZOOM_HIGHWAY : bandFor(kmh, ZOOM_ARTERIAL);
        }
        return tierFor(kmh); // unknown current → plain tier choice
    }

    static double tierFor(double kmh) {
        if (kmh <= TOWN_MAX_KMH) return ZOOM_TOWN;
        if (kmh <= SUBURBAN_MAX_KMH) return ZOOM_SUBURBAN;
        if (kmh <= ARTERIAL_MAX_KMH) return ZOOM_ARTERIAL;
        return ZOOM_HIGHWAY;
    }

    /** Shortest-arc interpolation between two cameras at fraction t∈[0,1]. */
    static Camera lerp(Camera a, Camera b, double t) {
        // Same shortest-arc delta as the follow-bearing, so an animation from 350° to 10° turns
        // 20°.
        double db = norm(b.bearingDeg - a.bearingDeg + 180.0) - 180.0;
        return new Camera(a.lat + (b.lat - a.lat) * t,
                a.lng + (b.lng - a.lng) * t,
                a.zoom + (b.zoom - a.zoom) * t,
                norm(a.bearingDeg + db * t));
    }

    /** Initial great-circle bearing a→b in degrees [0,360). */
    static double bearingBetween(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dl);
        // atan2 yields (−180, 180]; norm maps it onto [0, 360).
        return norm(Math.toDegrees(Math.atan2(y, x)));
    }

    static double norm(double deg) {
        // Java % keeps the sign of the dividend, so −30 % 360 = −30, which the next line shifts to
        // 330.
        double d = deg % 360;
        return d < 0 ? d + 360 : d;
    }

    /** Resolved camera: centre + zoom + bearing. */
    static final class Camera {
        final double lat;
        final double lng;
        final double zoom;
        final double bearingDeg;

        Camera(double lat, double lng, double zoom, double bearingDeg) {
            this.lat = lat;
            this.lng = lng;
            this.zoom = zoom;
            this.bearingDeg = bearingDeg;
        }
    }
}
