/*
 * Draws a small flat pictogram for a POI kind string onto an Android Canvas, centred on (cx, cy),
 * and reports whether it drew anything. hasGlyph acts as the gate, so draw returns false at once
 * for any kind it rejects, including null. Otherwise draw works out a scale, offers the kind to
 * drawHazardGlyph first, and uses its own switch only when that call returns false. Shapes use the
 * caller's fill paint or copies of it, and the two text marks resize the caller's text paint and
 * draw with it. Cut-outs are painted over a shape in a background colour rather than cleared from
 * the canvas.
 */
package com.lanneno.app.car;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Flat POI pin glyphs made of filled shapes, with a short text mark for a
 * few kinds.
 */
final class CarPoiGlyph {
    private CarPoiGlyph() {}

    /**
     * Besides the registry names, this accepts alias spellings such as ev_chargers, car_park,
     * car_parks and toilets. Each name listed here has a case in draw or drawHazardGlyph, so a
     * true result means draw will paint something.
     */
    static boolean hasGlyph(String kind) {
        if (kind == null) return false;
        switch (kind) {
            case "fuel_station":
            case "ev_charger":
            case "ev_chargers":
            case "rest_area":
            case "truck_parking":
            case "weigh_station":
            case "truck_repair":
            case "truck_wash":
            case "parking":
            case "car_park":
            case "car_parks":
            case "toilet":
            case "toilets":
            case "water":
            case "dump_point":
            case "closure":
            case "roadwork":
            case "incident":
            case "flood":
            case "restriction":
            case "alpine":
            case "event":
            case "unclassified_hazard":
            case "low_bridge":
                return true;
            default:
                return false;
        }
    }

    /**
     * Same as the full overload, with CarPalette.BRAND_SURFACE as the paper colour for wheel
     * centres and cut-outs.
     */
    static boolean draw(Canvas canvas, String kind, float cx, float cy, float size, Paint fill, Paint text) {
        return draw(canvas, kind, cx, cy, size, fill, text, CarPalette.BRAND_SURFACE);
    }

    static boolean draw(Canvas canvas, String kind, float cx, float cy, float size,
                        Paint fill, Paint text, int paperColor) {
        if (!hasGlyph(kind)) return false;
        // Shapes are laid out in units of scale, so most glyphs span about 2 * scale. For example,
        // size 40 gives scale 24.8, and the lightning bolt then runs from cy - 24.8 to cy + 24.8.
        float scale = size * 0.62f;
        // Hazard kinds, low_bridge and fuel_station are drawn there. A false return means the kind
        // belongs to the switch below.
        if (drawHazardGlyph(canvas, kind, cx, cy, scale, fill)) {
            return true;
        }

        // One path is shared by the cases, and each case draws it at most once.
        Path p = new Path();
        switch (kind) {
            case "ev_charger":
            case "ev_chargers":
                // A lightning bolt.
                p.moveTo(cx + scale * 0.15f, cy - scale);
                p.lineTo(cx - scale * 0.55f, cy + scale * 0.1f);
                p.lineTo(cx - scale * 0.05f, cy + scale * 0.1f);
                p.lineTo(cx - scale * 0.2f, cy + scale);
                p.lineTo(cx + scale * 0.55f, cy - scale * 0.15f);
                p.lineTo(cx + scale * 0.05f, cy - scale * 0.15f);
                p.close();
                canvas.drawPath(p, fill);
                return true;
            case "rest_area":
                // A triangle standing on a short stem.
                p.moveTo(cx, cy - scale);
                p.lineTo(cx + scale * 0.95f, cy + scale * 0.35f);
                p.lineTo(cx - scale * 0.95f, cy + scale * 0.35f);
                p.close();
                canvas.drawPath(p, fill);
                // The stem's top (0.3 * scale) sits just above the triangle's base (0.35 * scale),
                // so the two fills overlap with no seam between them.
                canvas.drawRect(cx - scale * 0.16f, cy + scale * 0.3f, cx + scale * 0.16f, cy + scale, fill);
                return true;
            case "truck_parking":
                // Trailer and cab on two wheels.
                canvas.drawRoundRect(new RectF(cx - scale, cy - scale * 0.55f, cx + scale * 0.25f, cy + scale * 0.45f),
                        scale * 0.12f, scale * 0.12f, fill);
                canvas.drawRoundRect(new RectF(cx + scale * 0.2f, cy - scale * 0.2f, cx + scale, cy + scale * 0.45f),
                        scale * 0.12f, scale * 0.12f, fill);
                // Each wheel is first filled in the paper colour and then outlined with the ring.
                // Painting the disc after the ring would cover the inner half of the centred
                // stroke.
                Paint wheel = new Paint(fill);
                wheel.setColor(paperColor);
                canvas.drawCircle(cx - scale * 0.55f, cy + scale * 0.55f, scale * 0.22f, wheel);
                canvas.drawCircle(cx + scale * 0.6f, cy + scale * 0.55f, scale * 0.22f, wheel);
                canvas.drawCircle(cx - scale * 0.55f, cy + scale * 0.55f, scale * 0.22f, ring(fill, scale * 0.1f));
                canvas.drawCircle(cx + scale * 0.6f, cy + scale * 0.55f, scale * 0.22f, ring(fill, scale * 0.1f));
                return true;
            case "weigh_station":
                // A platform on a post with a base.
                canvas.drawRect(cx - scale, cy - scale * 0.75f, cx + scale, cy - scale * 0.45f, fill);
                canvas.drawRect(cx - scale * 0.14f, cy - scale * 0.45f, cx + scale * 0.14f, cy + scale * 0.6f, fill);
                canvas.drawRect(cx - scale * 0.7f, cy + scale * 0.6f, cx + scale * 0.7f, cy + scale * 0.95f, fill);
                return true;
            case "truck_repair":
                // A spanner: handle, round head and a cut-out jaw.
                canvas.save();
                canvas.rotate(-45f, cx, cy);
                canvas.drawRoundRect(new RectF(cx - scale * 0.18f, cy - scale * 0.3f, cx + scale * 0.18f, cy + scale),
                        scale * 0.1f, scale * 0.1f, fill);
                canvas.drawCircle(cx, cy - scale * 0.45f, scale * 0.42f, fill);
                Paint jaw = new Paint(fill);
                jaw.setColor(paperColor);
                // The jaw slot runs from 1.0 * scale above centre down to the head's centre at
                // 0.45 * scale. That start is past the head's top edge at 0.87 * scale, so the
                // slot cuts a full notch into the head.
                canvas.drawRect(cx - scale * 0.12f, cy - scale * 1.0f, cx + scale * 0.12f, cy - scale * 0.45f, jaw);
                canvas.restore();
                return true;
            case "truck_wash":
                // Three drops above a bar.
                for (int i = -1; i <= 1; i++) {
                    drop(canvas, cx + scale * (i * 0.6f), cy - scale * 0.25f, scale * 0.28f, fill);
                }
                canvas.drawRoundRect(new RectF(cx - scale, cy + scale * 0.5f, cx + scale, cy + scale * 0.8f),
                        scale * 0.15f, scale * 0.15f, fill);
                return true;
            case "parking":
            case "car_park":
            case "car_parks":
                // A bare letter P.
                text.setTextSize(size * 1.35f);
                canvas.drawText("P", cx, cy + size * 0.48f, text);
                return true;
            case "toilet":
            case "toilets":
                // The baseline-to-size ratio here is 0.34 / 0.95 ≈ 0.36, which matches the P case
                // (0.48 / 1.35 ≈ 0.36), so both marks sit at the same relative height.
                text.setTextSize(size * 0.95f);
                canvas.drawText("WC", cx, cy + size * 0.34f, text);
                return true;
            case "water":
                // drop treats its size argument as a half-height, so this drop is 1.7 * scale
                // tall.
                drop(canvas, cx, cy, scale * 0.85f, fill);
                return true;
            case "dump_point": {
                canvas.drawRoundRect(new RectF(cx - scale * 0.7f, cy - scale * 0.5f, cx + scale * 0.7f, cy + scale),
                        scale * 0.15f, scale * 0.15f, fill);
                // The lid bar is wider than the body (0.85 against 0.7 * scale each side), and its
                // lower edge meets the body's top at -0.5 * scale.
                canvas.drawRect(cx - scale * 0.85f, cy - scale * 0.8f, cx + scale * 0.85f, cy - scale * 0.5f, fill);
                // The down arrow is painted over the body in the paper colour. Its shaft runs from
                // -0.25 to 0.15 * scale, and its head widens to 0.35 * scale each side before
                // meeting at a tip 0.65 * scale below centre.
                Paint spout = new Paint(fill);
                spout.setColor(paperColor);
                p.moveTo(cx, cy + scale * 0.65f);
                p.lineTo(cx - scale * 0.35f, cy + scale * 0.15f);
                p.lineTo(cx - scale * 0.12f, cy + scale * 0.15f);
                p.lineTo(cx - scale * 0.12f, cy - scale * 0.25f);
                p.lineTo(cx + scale * 0.12f, cy - scale * 0.25f);
                p.lineTo(cx + scale * 0.12f, cy + scale * 0.15f);
                p.lineTo(cx + scale * 0.35f, cy + scale * 0.15f);
                p.close();
                canvas.drawPath(p, spout);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Draws the hazard kinds plus low_bridge and fuel_station, using fill or stroking copies from
     * ring. It returns false for every other kind, so draw can fall back to its own switch.
     */
    private static boolean drawHazardGlyph(Canvas canvas, String kind, float cx, float cy, float scale,
                                           Paint fill) {
        Path p = new Path();
        switch (kind) {
            case "unclassified_hazard":
                p.moveTo(cx, cy - scale);
                p.lineTo(cx + scale, cy + scale * 0.85f);
                p.lineTo(cx - scale, cy + scale * 0.85f);
                p.close();
                // The triangle is stroked, not filled. A 0.2 * scale stroke is centred on the
                // path, so the outline extends 0.1 * scale beyond the triangle's edges.
                canvas.drawPath(p, ring(fill, scale * 0.2f));
                // The bar and dot inside the triangle form an exclamation mark.
                canvas.drawRect(cx - scale * 0.1f, cy - scale * 0.35f, cx + scale * 0.1f, cy + scale * 0.25f, fill);
                canvas.drawCircle(cx, cy + scale * 0.5f, scale * 0.13f, fill);
                return true;
            case "restriction":
                canvas.drawRoundRect(new RectF(cx - scale * 0.85f, cy - scale * 0.2f, cx + scale * 0.85f,
                        cy + scale), scale * 0.12f, scale * 0.12f, fill);
                canvas.drawRoundRect(new RectF(cx - scale * 0.35f, cy - scale * 0.75f, cx + scale * 0.35f,
                        cy - scale * 0.1f), scale * 0.1f, scale * 0.1f, ring(fill, scale * 0.18f));
                return true;
            case "alpine":
                // Three full-length bars at 0, 60 and 120 degrees give six arms. Saving and
                // restoring around each bar keeps the rotations from adding up; without that the
                // angles would be 0, 60 and 180, and the third bar would land on the first.
                for (int i = 0; i < 3; i++) {
                    canvas.save();
                    canvas.rotate(i * 60f, cx, cy);
                    canvas.drawRect(cx - scale * 0.12f, cy - scale, cx + scale * 0.12f, cy + scale, fill);
                    canvas.restore();
                }
                return true;
            case "roadwork":
                canvas.save();
                // The handle and the blade are both drawn inside the same 35-degree rotation, with
                // restore after both, so the two parts stay joined.
                canvas.rotate(35f, cx, cy);
                canvas.drawRoundRect(new RectF(cx - scale * 0.14f, cy - scale, cx + scale * 0.14f, cy + scale * 0.2f),
                        scale * 0.1f, scale * 0.1f, fill);
                p.moveTo(cx - scale * 0.5f, cy + scale * 0.15f);
                p.lineTo(cx + scale * 0.5f, cy + scale * 0.15f);
                p.lineTo(cx + scale * 0.4f, cy + scale);
                p.lineTo(cx - scale * 0.4f, cy + scale);
                p.close();
                canvas.drawPath(p, fill);
                canvas.restore();
                return true;
            case "low_bridge": {
                // One closed contour goes up the left leg, over the outer arch, down the right
                // leg, then back along the inner arch. Filling it yields an arch band with legs
                // 0.35 * scale thick and an open span beneath.
                p.moveTo(cx - scale, cy + scale);
                p.lineTo(cx - scale, cy - scale * 0.2f);
                p.quadTo(cx, cy - scale * 1.3f, cx + scale, cy - scale * 0.2f);
                p.lineTo(cx + scale, cy + scale);
                p.lineTo(cx + scale * 0.65f, cy + scale);
                p.lineTo(cx + scale * 0.65f, cy);
                p.quadTo(cx, cy - scale * 0.8f, cx - scale * 0.65f, cy);
                p.lineTo(cx - scale * 0.65f, cy + scale);
                p.close();
                canvas.drawPath(p, fill);
                // This bar sits in the open span, reaching 0.5 * scale each side, inside the legs'
                // inner edges at 0.65 * scale.
                canvas.drawRect(cx - scale * 0.5f, cy + scale * 0.35f, cx + scale * 0.5f, cy + scale * 0.6f, fill);
                return true;
            }
            case "fuel_station": {
                // Pump body with a punched-out display.
                canvas.drawRoundRect(new RectF(cx - scale * 0.8f, cy - scale, cx + scale * 0.3f, cy + scale),
                        scale * 0.15f, scale * 0.15f, fill);
                // The display window is painted in CarPalette.BRAND_SURFACE over the pump body.
                Paint hole = new Paint(fill);
                hole.setColor(CarPalette.BRAND_SURFACE);
                canvas.drawRect(cx - scale * 0.6f, cy - scale * 0.8f, cx + scale * 0.1f, cy - scale * 0.25f, hole);
                // Hose and nozzle on the side of the pump.
                canvas.drawRect(cx + scale * 0.45f, cy - scale * 0.6f, cx + scale * 0.65f, cy + scale * 0.3f, fill);
                canvas.drawRect(cx + scale * 0.3f, cy - scale * 0.75f, cx + scale * 0.65f, cy - scale * 0.55f, fill);
                return true;
            }
            case "closure":
                // The bar ends at ±0.65 * scale, which stops short of the ring's inner edge at
                // 0.89 * scale (scale minus half of the 0.22 * scale stroke).
                canvas.drawCircle(cx, cy, scale, ring(fill, scale * 0.22f));
                canvas.drawRect(cx - scale * 0.65f, cy - scale * 0.16f, cx + scale * 0.65f, cy + scale * 0.16f, fill);
                return true;
            case "incident":
                // Two rounded blocks sit either side of centre with a 0.2 * scale gap between
                // them, and a small triangle points up above that gap.
                canvas.drawRoundRect(new RectF(cx - scale, cy - scale * 0.35f, cx - scale * 0.1f, cy + scale * 0.35f),
                        scale * 0.15f, scale * 0.15f, fill);
                canvas.drawRoundRect(new RectF(cx + scale * 0.1f, cy - scale * 0.35f, cx + scale, cy + scale * 0.35f),
                        scale * 0.15f, scale * 0.15f, fill);
                p.moveTo(cx, cy - scale);
                p.lineTo(cx + scale * 0.25f, cy - scale * 0.55f);
                p.lineTo(cx - scale * 0.25f, cy - scale * 0.55f);
                p.close();
                canvas.drawPath(p, fill);
                return true;
            case "flood":
                // Three waves are drawn at y offsets of -0.55, 0 and +0.55 * scale. Each wave is
                // an open S curve, so it is stroked; a fill would close it with a straight line
                // and paint two humps instead.
                for (int i = -1; i <= 1; i++) {
                    Path wave = new Path();
                    float y = cy + scale * 0.55f * i;
                    wave.moveTo(cx - scale, y);
                    wave.quadTo(cx - scale * 0.5f, y - scale * 0.35f, cx, y);
                    wave.quadTo(cx + scale * 0.5f, y + scale * 0.35f, cx + scale, y);
                    canvas.drawPath(wave, ring(fill, scale * 0.2f));
                }
                return true;
            case "event":
                // A pole stands on the left, with a triangular flag from its top whose tip reaches
                // 0.9 * scale right of centre.
                canvas.drawRect(cx - scale * 0.7f, cy - scale, cx - scale * 0.5f, cy + scale, fill);
                p.moveTo(cx - scale * 0.5f, cy - scale);
                p.lineTo(cx + scale * 0.9f, cy - scale * 0.55f);
                p.lineTo(cx - scale * 0.5f, cy - scale * 0.1f);
                p.close();
                canvas.drawPath(p, fill);
                return true;
            default:
                return false;
        }
    }

    /**
     * Draws a drop whose half-height is size. Two quadratic curves run from the top point to the
     * bottom point on either side, with control points 0.95 * size out, so the widest point lies
     * about 0.475 * size from cx.
     */
    private static void drop(Canvas canvas, float cx, float cy, float size, Paint fill) {
        Path p = new Path();
        p.moveTo(cx, cy - size);
        p.quadTo(cx + size * 0.95f, cy + size * 0.05f, cx, cy + size);
        p.quadTo(cx - size * 0.95f, cy + size * 0.05f, cx, cy - size);
        p.close();
        canvas.drawPath(p, fill);
    }

    /**
     * Returns a stroking copy, so the caller's fill paint keeps its own style and width while
     * colour and other settings carry over.
     */
    private static Paint ring(Paint fill, float width) {
        Paint paint = new Paint(fill);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        return paint;
    }
}
