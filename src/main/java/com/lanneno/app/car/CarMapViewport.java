/*
 * Keeps the live map camera (centre, zoom, bearing, size, pixel ratio) and converts between
 * latitude/longitude and screen pixels through Mercator world coordinates on 512-pixel tiles. Zoom
 * is raised by log2 of the pixel ratio before projecting, and the map turns by the bearing about
 * the screen centre. Every setter clamps latitude, wraps longitude and limits zoom.
 * framePlacement, placeFramePixel and frameMatrix reuse screen to stretch and turn an older
 * CarMapFrame so it lines up with the live view.
 */
package com.lanneno.app.car;

import android.graphics.Matrix;

final class CarMapViewport {

    static final double TILE = 512.0;

    static final double MAX_LAT = 85.05112878;

    static final double MIN_ZOOM = 3.0;

    static final double MAX_ZOOM = 18.0;

    static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

    private double mCentreLat;
    private double mCentreLng;
    private double mZoom;
    private double mBearingDeg;
    private int mWidthPx;
    private int mHeightPx;

    /**
     * Starts at 1, so until setPixelRatio is called pixelZoom equals zoom.
     */
    private float mPixelRatio = 1f;

    CarMapViewport(double lat, double lng, double zoom) {
        mCentreLat = clampLat(lat);
        mCentreLng = wrapLng(lng);
        mZoom = clampZoom(zoom);
    }

    void setSize(int widthPx, int heightPx) {
        mWidthPx = Math.max(0, widthPx);
        mHeightPx = Math.max(0, heightPx);
    }

    int widthPx() {
        return mWidthPx;
    }

    int heightPx() {
        return mHeightPx;
    }

    double centreLat() {
        return mCentreLat;
    }

    double centreLng() {
        return mCentreLng;
    }

    double zoom() {
        return mZoom;
    }

    void setPixelRatio(float pixelRatio) {
        mPixelRatio = pixelRatio > 0f && !Float.isInfinite(pixelRatio)
                ? pixelRatio : 1f;
    }

    float pixelRatio() {
        return mPixelRatio;
    }

    double pixelZoom() {
        return pixelZoom(mZoom, mPixelRatio);
    }

    /**
     * A ratio of 2 adds one zoom level; a ratio of zero or less adds nothing.
     */
    static double pixelZoom(double zoom, float pixelRatio) {
        return zoom + (pixelRatio > 0f ? log2(pixelRatio) : 0.0);
    }

    void centreOn(double lat, double lng) {
        mCentreLat = clampLat(lat);
        mCentreLng = wrapLng(lng);
    }

    static double worldX(double lng, double zoom) {
        return (wrapLng(lng) + 180.0) / 360.0 * TILE * Math.pow(2.0, zoom);
    }

    /**
     * Y grows southward from 0 at the north limit to the world size at the south; clamping first
     * keeps the tangent finite.
     */
    static double worldY(double lat, double zoom) {
        double rad = Math.toRadians(clampLat(lat));
        return (1.0 - Math.log(Math.tan(rad)
                + 1.0 / Math.cos(rad)) / Math.PI) / 2.0
                * TILE * Math.pow(2.0, zoom);
    }

    static double latAtWorldY(double y, double zoom) {
        double n = Math.PI - 2.0 * Math.PI * y / (TILE * Math.pow(2.0, zoom));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static double lngAtWorldX(double x, double zoom) {
        return x / (TILE * Math.pow(2.0, zoom)) * 360.0 - 180.0;
    }

    double bearingDeg() {
        return mBearingDeg;
    }

    /**
     * Normalised into [0, 360), so -90 becomes 270 and NaN becomes 0; returns true only when the
     * stored bearing changed.
     */
    boolean setBearing(double bearingDeg) {
        double normalised = Double.isNaN(bearingDeg)
                ? 0.0
                : ((bearingDeg % 360.0) + 360.0) % 360.0;
        if (normalised == mBearingDeg) {
            return false;
        }
        mBearingDeg = normalised;
        return true;
    }

    double[] screen(double lat, double lng) {
        double z = pixelZoom();
        double worldSize = TILE * Math.pow(2.0, z);
        double dx = worldX(lng, z) - worldX(mCentreLng, z);
        // The short way round, so a point just across the antimeridian lies beside the centre.
        dx -= worldSize * Math.round(dx / worldSize);
        double dy = worldY(lat, z) - worldY(mCentreLat, z);
        // Minus the bearing turns world offsets into screen offsets; placeAt and panByPixels
        // rotate by plus the bearing to go back.
        double[] rotated = rotate(dx, dy, -mBearingDeg);
        return new double[]{
                rotated[0] + mWidthPx / 2.0,
                rotated[1] + mHeightPx / 2.0
        };
    }

    double screenX(double lat, double lng) {
        return screen(lat, lng)[0];
    }

    double screenY(double lat, double lng) {
        return screen(lat, lng)[1];
    }

    double[] placeAt(double screenX, double screenY) {
        double z = pixelZoom();
        double[] unrotated = rotate(
                screenX - mWidthPx / 2.0,
                screenY - mHeightPx / 2.0,
                mBearingDeg);
        double worldX = worldX(mCentreLng, z) + unrotated[0];
        double worldY = worldY(mCentreLat, z) + unrotated[1];
        return new double[]{
                clampLat(latAtWorldY(worldY, z)),
                wrapLng(lngAtWorldX(worldX, z))
        };
    }

    /**
     * Returns {x, y, scale, rotation}: the frame centre on the live screen, 2 to the pixel-zoom
     * difference (a frame one level below is drawn twice as large), and the residual bearing.
     */
    double[] framePlacement(CarMapFrame frame) {
        double[] siteOnLive = screen(frame.lat, frame.lng);
        double scale = Math.pow(2.0,
                pixelZoom() - pixelZoom(frame.zoom, frame.pixelRatio));
        double rotation = frame.residualDeg(mBearingDeg);
        return new double[]{siteOnLive[0], siteOnLive[1], scale, rotation};
    }

    double[] placeFramePixel(CarMapFrame frame, double pixelX, double pixelY) {
        double[] placement = framePlacement(frame);
        double[] pinned = rotate(
                (pixelX - frame.widthPx / 2.0) * placement[2],
                (pixelY - frame.heightPx / 2.0) * placement[2],
                placement[3]);
        return new double[]{
                pinned[0] + placement[0],
                pinned[1] + placement[1]
        };
    }

    Matrix frameMatrix(CarMapFrame frame) {
        double[] placement = framePlacement(frame);
        Matrix matrix = new Matrix();

        // Centre to origin first so scale and rotation pivot on it, then move to the live
        // position; placeFramePixel does the same for one point.
        matrix.postTranslate(-frame.widthPx / 2f, -frame.heightPx / 2f);
        matrix.postScale((float) placement[2], (float) placement[2]);
        matrix.postRotate((float) placement[3]);
        matrix.postTranslate((float) placement[0], (float) placement[1]);
        return matrix;
    }

    static double[] rotate(double dx, double dy, double angleDeg) {
        if (angleDeg == 0.0) {
            return new double[]{dx, dy};
        }
        double rad = Math.toRadians(angleDeg);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        return new double[]{
                dx * cos - dy * sin,
                dx * sin + dy * cos
        };
    }

    boolean isVisible(double lat, double lng, double marginPx) {
        double[] xy = screen(lat, lng);
        return xy[0] >= -marginPx
                && xy[0] <= mWidthPx + marginPx
                && xy[1] >= -marginPx
                && xy[1] <= mHeightPx + marginPx;
    }

    /**
     * The centre moves against the drag after undoing the bearing; x wraps round the world and y
     * is clamped to the Mercator limits.
     */
    void panByPixels(double deltaX, double deltaY) {
        double z = pixelZoom();
        double[] screenDelta = rotate(deltaX, deltaY, mBearingDeg);
        double worldX = worldX(mCentreLng, z) - screenDelta[0];
        double worldY = worldY(mCentreLat, z) - screenDelta[1];

        double worldSize = TILE * Math.pow(2.0, z);
        worldX = ((worldX % worldSize) + worldSize) % worldSize;
        double minY = worldY(MAX_LAT, z);
        double maxY = worldY(-MAX_LAT, z);
        worldY = Math.max(minY, Math.min(maxY, worldY));
        mCentreLng = wrapLng(lngAtWorldX(worldX, z));
        mCentreLat = clampLat(latAtWorldY(worldY, z));
    }

    /**
     * Factor 2 adds one level and 0.5 removes one; non-positive, infinite or NaN factors are
     * ignored.
     */
    void scaleBy(double factor) {
        if (!(factor > 0.0) || Double.isInfinite(factor)) {
            return;
        }
        mZoom = clampZoom(mZoom + log2(factor));
    }

    boolean zoomTo(double zoom) {
        double clamped = clampZoom(zoom);
        if (clamped == mZoom) {
            return false;
        }
        mZoom = clamped;
        return true;
    }

    void zoomBy(double delta) {
        mZoom = clampZoom(mZoom + delta);
    }

    /**
     * Shrinks with cos(latitude); at zoom 0, ratio 1, on the equator it is about 78271 m per
     * pixel.
     */
    double metresPerPixel() {
        return EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(mCentreLat))
                / (TILE * Math.pow(2.0, pixelZoom()));
    }

    static double clampLat(double lat) {
        if (Double.isNaN(lat)) {
            return 0.0;
        }
        return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
    }

    /**
     * Java's % keeps the dividend's sign, so negatives are shifted up; 190 becomes -170 and 180
     * maps to -180.
     */
    static double wrapLng(double lng) {
        if (Double.isNaN(lng)) {
            return 0.0;
        }
        double wrapped = (lng + 180.0) % 360.0;
        if (wrapped < 0) {
            wrapped += 360.0;
        }
        return wrapped - 180.0;
    }

    static double clampZoom(double zoom) {
        if (Double.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
