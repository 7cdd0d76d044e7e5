/*
 * Static helpers that size and place the overlay drawn over the car map: the scale bar, the
 * basemap status notice and a layout inset from the safe area. scaleBarFor reads a CarMapViewport
 * and passes its ground distance through niceDistanceMetres and labelFor. layoutFor yields a
 * Layout whose methods place the attribution, scale bar, notice rows and chips as offsets from its
 * edges, all sized through dp.
 */
package com.lanneno.app.car;

import java.util.Locale;

final class CarMapChrome {

    static final float MARGIN_DP = 8f;

    static final float BASE_DPI = 160f;

    static final float NOTICE_ROW_DP = 14f;

    static final float ATTRIBUTION_DP = 11f;

    static final double SCALE_BAR_TARGET_FRACTION = 0.25;

    static final String ATTRIBUTION = "OpenFreeMap © OpenMapTiles Data from OpenStreetMap";

    static final String STYLE_URL = "https://tiles.openfreemap.org/styles/liberty";

    static final String STYLE_SOURCE_NIGHT = "car/lanneno-car-night.json";

    static final String TILES_LOADING = "Loading map…";

    static final String TILES_STALE = "Map may be out of date";

    static final String TILES_UNAVAILABLE = "Map unavailable: no data connection";

    private CarMapChrome() {
    }

    /**
     * Rounds down to 1, 2 or 5 times a power of ten; e.g. 3700 gives power 1000, 5000 is too big,
     * so 2000. Zero, negative, infinite or NaN input yields 1.
     */
    static double niceDistanceMetres(double metres) {
        if (!(metres > 0.0) || Double.isInfinite(metres) || Double.isNaN(metres)) {
            return 1.0;
        }
        double power = Math.pow(10.0, Math.floor(Math.log10(metres)));
        if (5.0 * power <= metres) {
            return 5.0 * power;
        }
        if (2.0 * power <= metres) {
            return 2.0 * power;
        }
        return power;
    }

    /**
     * The target is at least 40 px wide, and the bar never exceeds it. Example: 800 px wide gives
     * 200 px; at 10 m per pixel that is 2000 m, drawn 200 px long. Zero metres per pixel gives
     * length 0.
     */
    static ScaleBar scaleBarFor(CarMapViewport viewport) {
        double mpp = viewport.metresPerPixel();
        double around = Math.max(40.0, viewport.widthPx() * SCALE_BAR_TARGET_FRACTION);
        double nice = niceDistanceMetres(around * mpp);
        double lengthPx = mpp > 0.0 ? nice / mpp : 0.0;
        return new ScaleBar(nice, lengthPx, labelFor(nice));
    }

    static String labelFor(double metres) {
        if (metres < 1000.0) {
            return Math.round(metres) + " m";
        }
        double km = metres / 1000.0;
        if (Math.abs(km - Math.rint(km)) < 1.0e-9) {
            return Math.round(km) + " km";
        }
        return String.format(Locale.UK, "%.1f km", km);
    }

    static String styleFor(boolean night) {
        return CarStyleAssets.nameFor(night);
    }

    static String basemapMessage(boolean tilesLoaded, boolean offline) {
        if (tilesLoaded) {
            return offline ? TILES_STALE : null;
        }
        return offline ? TILES_UNAVAILABLE : TILES_LOADING;
    }

    /**
     * If right is not past left or bottom is not past top, the fallback size from the origin is
     * used. At 320 dpi the margin is 16 px, so 0,0,800,480 becomes 16,16,784,464.
     */
    static Layout layoutFor(int left, int top, int right, int bottom,
            int fallbackW, int fallbackH, int dpi) {
        int safeLeft;
        int safeTop;
        int safeRight;
        int safeBottom;
        if (right <= left || bottom <= top) {
            safeLeft = 0;
            safeTop = 0;
            safeRight = fallbackW;
            safeBottom = fallbackH;
        } else {
            safeLeft = left;
            safeTop = top;
            safeRight = right;
            safeBottom = bottom;
        }
        float margin = dp(MARGIN_DP, dpi);
        return new Layout(safeLeft + margin, safeTop + margin,
                safeRight - margin, safeBottom - margin);
    }

    /**
     * Counts needed entries before index, so {true,false,true} puts index 2 on row 1; a null
     * array, bad index or unneeded entry gives -1.
     */
    static int packedRow(boolean[] needed, int index) {
        if (needed == null || index < 0 || index >= needed.length
                || !needed[index]) {
            return -1;
        }
        int row = 0;
        for (int i = 0; i < index; i++) {
            if (needed[i]) {
                row++;
            }
        }
        return row;
    }

    /**
     * Scales by dpi over 160, so 8 dp is 24 px at 480 dpi; dpi of zero or less leaves the value
     * unchanged.
     */
    static float dp(float value, int dpi) {
        return value * (dpi <= 0 ? BASE_DPI : dpi) / BASE_DPI;
    }

    static final class ScaleBar {
        final double metres;
        final double lengthPx;
        final String label;

        ScaleBar(double metres, double lengthPx, String label) {
            this.metres = metres;
            this.lengthPx = lengthPx;
            this.label = label;
        }
    }

    static final class Layout {
        final float left;
        final float top;
        final float right;
        final float bottom;

        Layout(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        float attributionBaseline() {
            return bottom;
        }

        float scaleBarBaseline(int dpi) {
            return bottom - dp(18f, dpi);
        }

        float optionalBottom(int dpi) {
            return bottom - dp(NOTICE_ROW_DP, dpi);
        }

        Layout below(float yInset) {
            float lifted = top + Math.max(0f, yInset);
            return new Layout(left, Math.min(lifted, bottom), right, bottom);
        }

        float noticeBaseline(int row, int dpi) {
            return top + dp(12f, dpi) + row * dp(NOTICE_ROW_DP, dpi);
        }

        float chipTop(int column, int dpi) {
            return top + column * dp(36f, dpi);
        }
    }
}
