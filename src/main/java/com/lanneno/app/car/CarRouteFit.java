package com.lanneno.app.car;

import java.util.List;

/**
 * The camera that frames a whole route inside the visible part of the surface, north up.
 */
final class CarRouteFit {

    /** The route fills at most this share of the visible area's width and height. */
    static final double FILL = 0.85;
    private static final double M_PER_DEG_LAT = 111_320.0;

    private CarRouteFit() {
    }

    /**
     * {lat, lng, zoom} of a camera that shows the route in the visible rectangle; null without a
     * route of two points, a sized surface or a known scale.
     */
    static double[] fit(List<CarRoute.Point> route, int widthPx, int heightPx,
            int visLeft, int visTop, int visRight, int visBottom, double zoom,
            double metresPerPixel) {
        if (route == null || route.size() < 2 || widthPx <= 0 || heightPx <= 0
                || !(metresPerPixel > 0)) {
            return null;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (CarRoute.Point p : route) {
            minLat = Math.min(minLat, p.lat);
            maxLat = Math.max(maxLat, p.lat);
            minLng = Math.min(minLng, p.lng);
            maxLng = Math.max(maxLng, p.lng);
        }
        double visW = visRight > visLeft ? visRight - visLeft : widthPx;
        double visH = visBottom > visTop ? visBottom - visTop : heightPx;
        double midLat = (minLat + maxLat) / 2;
        double cos = Math.cos(Math.toRadians(midLat));
        double spanX = (maxLng - minLng) * M_PER_DEG_LAT * cos;
        double spanY = (maxLat - minLat) * M_PER_DEG_LAT;
        double needed = Math.max(spanX / (visW * FILL), spanY / (visH * FILL));
        double mpp = needed > 0 ? needed : metresPerPixel;
        double fitted = CarMapViewport.clampZoom(zoom + CarMapViewport.log2(metresPerPixel / mpp));
        // Metres per pixel at the clamped zoom, for placing the centre.
        double at = metresPerPixel * Math.pow(2, zoom - fitted);
        // Shift the camera so the route's middle lands in the middle of the visible area.
        double dx = (visLeft + visW / 2) - widthPx / 2.0;
        double dy = (visTop + visH / 2) - heightPx / 2.0;
        if (visRight <= visLeft || visBottom <= visTop) {
            dx = 0;
            dy = 0;
        }
        double lat = midLat + dy * at / M_PER_DEG_LAT;
        double lng = (minLng + maxLng) / 2 - dx * at / (M_PER_DEG_LAT * cos);
        return new double[] {lat, lng, fitted};
    }
}
