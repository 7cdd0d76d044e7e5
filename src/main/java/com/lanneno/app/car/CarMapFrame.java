/*
 * Holds one rendered basemap bitmap with the camera and size it was requested for, so the viewport
 * can later scale, rotate and place it against the live camera. of copies a CarBasemap.View and
 * derives the pixel ratio from dpi; residualDeg, ageMs and undersized compare the frame with
 * current state.
 */
package com.lanneno.app.car;

import android.graphics.Bitmap;

import java.util.Locale;

final class CarMapFrame {

    final Bitmap bitmap;

    final boolean owned;

    final double lat;

    final double lng;

    final double zoom;

    final double bearing;

    final double requestedBearing;

    final int requestedWidthPx;

    final int requestedHeightPx;

    final int widthPx;

    final int heightPx;

    final int dpi;

    final float pixelRatio;

    final long seq;

    final long renderedAtMs;

    final long renderMs;

    CarMapFrame(Bitmap bitmap, boolean owned, double lat, double lng,
            double zoom, double bearing, double requestedBearing,
            int requestedWidthPx, int requestedHeightPx, int dpi,
            float pixelRatio, long seq, long renderedAtMs, long renderMs) {
        this.bitmap = bitmap;
        this.owned = owned;
        this.lat = lat;
        this.lng = lng;
        this.zoom = zoom;
        this.bearing = bearing;
        this.requestedBearing = requestedBearing;
        this.requestedWidthPx = requestedWidthPx;
        this.requestedHeightPx = requestedHeightPx;
        // Real size comes from the bitmap when present, so undersized can spot a bitmap smaller
        // than requested.
        this.widthPx = bitmap == null ? requestedWidthPx : bitmap.getWidth();
        this.heightPx = bitmap == null ? requestedHeightPx : bitmap.getHeight();
        this.dpi = dpi;
        this.pixelRatio = pixelRatio;
        this.seq = seq;
        this.renderedAtMs = renderedAtMs;
        this.renderMs = renderMs;
    }

    static CarMapFrame of(Bitmap bitmap, boolean owned,
            CarBasemap.View view, int dpi, long renderedAtMs, long renderMs) {
        return new CarMapFrame(bitmap, owned, view.lat, view.lng,
                view.zoom, view.bearing, view.requestedBearing,
                view.widthPx, view.heightPx, dpi,
                CarBasemap.pixelRatioFor(dpi), view.seq, renderedAtMs, renderMs);
    }

    boolean drawable() {
        return bitmap != null && !bitmap.isRecycled();
    }

    double residualDeg(double bearingDeg) {
        return residualDeg(bearing, bearingDeg);
    }

    /**
     * Reference minus bearing folded into (-180, 180]; e.g. reference 10 and bearing 350 gives 20,
     * and an exact half turn reports 180, not -180.
     */
    static double residualDeg(double referenceDeg, double bearingDeg) {
        double residual = ((referenceDeg - bearingDeg) % 360.0 + 540.0) % 360.0
                - 180.0;
        return residual == -180.0 ? 180.0 : residual;
    }

    /**
     * Clamped at zero so a clock stepping backwards never gives a negative age.
     */
    long ageMs(long nowMs) {
        return Math.max(0L, nowMs - renderedAtMs);
    }

    boolean undersized() {
        return widthPx < requestedWidthPx || heightPx < requestedHeightPx;
    }

    String camera() {
        return String.format(Locale.ROOT, "%.6f,%.6f,%.2f,%.1f",
                lat, lng, zoom, bearing);
    }
}
