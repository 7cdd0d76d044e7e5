/*
 * Draws one notice chip straight onto a canvas: the text is measured at 14 dp, a rounded plate as
 * wide as that text plus 8 dp of padding on each side is filled, and the text is drawn inside it.
 * FILL and INK are indexed by the same style number, so the two arrays must keep the same length
 * and order.
 */
package com.lanneno.app.car;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One notice chip on the map: a rounded plate with a line of text, coloured by its style
 * (0 fuel, 1 hazard, 2 places, 3 position and brief notices).
 */
final class CarMapChip {

    private static final int[] FILL = {
            CarPalette.BRAND_SURFACE, CarPalette.DANGER_RED, CarPalette.POI_NEUTRAL,
            CarPalette.BRAND_SURFACE};
    private static final int[] INK = {
            CarPalette.BRAND_AMBER, 0xFFFFFFFF, CarPalette.BRAND_ON_SURFACE,
            CarPalette.BRAND_ON_SURFACE};

    private CarMapChip() {
    }

    static void draw(Canvas canvas, float left, float top, int style, String text, int dpi) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // An out-of-range style, such as -1 or 7, falls back to the last entry, the position and
        // brief-notice style.
        int s = style < 0 || style >= FILL.length ? FILL.length - 1 : style;
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTextSize(CarMapChrome.dp(14, dpi));
        ink.setColor(INK[s]);
        float pad = CarMapChrome.dp(8, dpi);
        Paint.FontMetrics m = ink.getFontMetrics();
        float height = m.descent - m.ascent + pad;
        RectF plate = new RectF(left, top, left + ink.measureText(text) + 2 * pad, top + height);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(FILL[s]);
        float corner = CarMapChrome.dp(8, dpi);
        canvas.drawRoundRect(plate, corner, corner, fill);
        // Ascent is negative, so the baseline sits half a pad plus the text's ascent below top,
        // which centres the text in a plate one pad taller than the text.
        canvas.drawText(text, left + pad, top + pad / 2 - m.ascent, ink);
    }
}
