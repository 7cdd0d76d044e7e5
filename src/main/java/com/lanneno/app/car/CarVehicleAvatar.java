package com.lanneno.app.car;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** Which icon the car itself is drawn with.
 *
 * <p>A separate choice from the vehicle type. Three shapes: a sedan, a truck and a plain arrow.
 */
final class CarVehicleAvatar {

    /**
     * These strings are what is persisted. Renaming one turns a stored choice into DEFAULT through
     * normalise.
     */
    static final String SEDAN = "sedan";
    static final String TRUCK = "truck";
    static final String CHEVRON = "chevron";

    static final String DEFAULT = SEDAN;

    static final float HALF_LENGTH_DP = 28.0f;

    private static final String PREFS = "wb_car";
    static final String KEY = "vehicle_avatar";

    /**
     * normalise accepts only these values. A new avatar must be added here as well as to the
     * switches.
     */
    static final String[] ALL = {SEDAN, TRUCK, CHEVRON};

    private CarVehicleAvatar() {}

    static String selected(Context context) {
        // A null context yields the default instead of throwing. select has no such guard.
        if (context == null) {
            return DEFAULT;
        }
        try {
            String v = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, DEFAULT);
            return normalise(v);
        } catch (RuntimeException ignored) {
            return DEFAULT;
        }
    }

    /**
     * An unknown value is stored as DEFAULT, never as given.
     */
    static void select(Context context, String avatar) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, normalise(avatar))
                .apply();
    }

    /** An unknown value from prefs must degrade to the default, never to a crash on launch. */
    static String normalise(String avatar) {
        if (avatar == null) {
            return DEFAULT;
        }
        for (String a : ALL) {
            if (a.equals(avatar)) {
                return a;
            }
        }
        return DEFAULT;
    }

    static String label(String avatar) {
        switch (normalise(avatar)) {
            case TRUCK:
                return "Truck";
            case CHEVRON:
                return "Arrow";
            case SEDAN:
            default:
                return "Sedan";
        }
    }

    /**
     * Draw the chosen avatar at ({@code cx},{@code cy}), rotated by {@code heading} degrees
     * clockwise.
     *
     * @param size roughly the half-length of the shape in pixels
     */
    static void draw(
            Canvas c,
            String avatar,
            float cx,
            float cy,
            float heading,
            float size,
            Paint body,
            Paint edge,
            Paint shade,
            Paint rim,
            Paint glass) {

        // save and restore bracket the rotation so it does not carry over into later drawing on
        // the same canvas.
        c.save();
        // The shapes are built nose-up, toward negative y, so a heading of 0 points up and 90
        // points right.
        c.rotate(heading, cx, cy);

        String a = normalise(avatar);
        switch (a) {
            case TRUCK:
                drawTruck(c, cx, cy, size, body, edge, shade, rim, glass);
                break;
            case CHEVRON:
                drawChevron(c, cx, cy, size, body, edge, shade, rim);
                break;
            case SEDAN:
            default:
                drawSedan(c, cx, cy, size, body, edge, shade, rim, glass);
                break;
        }

        c.restore();
    }

    /** Sedan: a rounded body with a windscreen and a second pane toward the rear. */
    private static void drawSedan(
            Canvas c,
            float cx,
            float cy,
            float s,
            Paint body,
            Paint edge,
            Paint shade,
            Paint rim,
            Paint glass) {
        float w = s * 0.56f;
        Path p = new Path();
        // Nose up, rounded front, straight sides, rounded rear.
        p.moveTo(cx - w * 0.78f, cy - s * 0.62f);
        p.quadTo(cx - w * 0.55f, cy - s * 1.0f, cx, cy - s * 1.0f);
        p.quadTo(cx + w * 0.55f, cy - s * 1.0f, cx + w * 0.78f, cy - s * 0.62f);
        p.lineTo(cx + w, cy - s * 0.10f);
        p.lineTo(cx + w, cy + s * 0.70f);
        p.quadTo(cx + w, cy + s * 1.0f, cx + w * 0.7f, cy + s * 1.0f);
        p.lineTo(cx - w * 0.7f, cy + s * 1.0f);
        p.quadTo(cx - w, cy + s * 1.0f, cx - w, cy + s * 0.70f);
        p.lineTo(cx - w, cy - s * 0.10f);
        p.close();

        // The four paints go over the same path in this order, each drawn on top of the previous
        // one.
        c.drawPath(p, body);
        c.drawPath(p, edge);
        c.drawPath(p, shade);
        c.drawPath(p, rim);

        RectF glassRect = new RectF(cx - w * 0.62f, cy - s * 0.50f, cx + w * 0.62f, cy - s * 0.08f);
        c.drawRoundRect(glassRect, s * 0.12f, s * 0.12f, glass);

        // Second pane toward the rear.
        RectF rearPane = new RectF(cx - w * 0.58f, cy + s * 0.42f, cx + w * 0.58f, cy + s * 0.72f);
        c.drawRoundRect(rearPane, s * 0.1f, s * 0.1f, glass);
    }

    /** Truck: a cab ahead of a load box. */
    private static void drawTruck(
            Canvas c,
            float cx,
            float cy,
            float s,
            Paint body,
            Paint edge,
            Paint shade,
            Paint rim,
            Paint glass) {
        // The truck is narrower than the sedan. With s = 28 px, w = 14 px and the cab spans y from
        // cy-28 to cy-9.8.
        float w = s * 0.50f;
        RectF cab = new RectF(cx - w * 0.90f, cy - s * 1.0f, cx + w * 0.90f, cy - s * 0.35f);
        RectF bed = new RectF(cx - w, cy - s * 0.28f, cx + w, cy + s * 1.0f);
        // For each paint, the bed is drawn before the cab. The gap between -0.35s and -0.28s
        // separates the two boxes.
        for (Paint ink : new Paint[]{body, edge, shade, rim}) {
            c.drawRoundRect(bed, s * 0.1f, s * 0.1f, ink);
            c.drawRoundRect(cab, s * 0.16f, s * 0.16f, ink);
        }
        RectF windscreen = new RectF(cx - w * 0.65f, cy - s * 0.90f, cx + w * 0.65f, cy - s * 0.62f);
        c.drawRoundRect(windscreen, s * 0.08f, s * 0.08f, glass);
    }

    /** Arrow: shows only which way the vehicle is heading, a position marker rather than an image
     * of the car. */
    private static void drawChevron(
            Canvas c,
            float cx,
            float cy,
            float s,
            Paint body,
            Paint edge,
            Paint shade,
            Paint rim) {
        Path p = new Path();
        // The tip reaches 1.4s, further forward than the other shapes' 1.0s. The rear notch sits
        // at 0.4s. This shape takes no glass paint.
        p.moveTo(cx, cy - s * 1.4f);
        p.lineTo(cx + s * 1.0f, cy + s * 1.0f);
        p.lineTo(cx, cy + s * 0.4f);
        p.lineTo(cx - s * 1.0f, cy + s * 1.0f);
        p.close();
        c.drawPath(p, body);
        c.drawPath(p, edge);
        c.drawPath(p, shade);
        c.drawPath(p, rim);
    }
}
