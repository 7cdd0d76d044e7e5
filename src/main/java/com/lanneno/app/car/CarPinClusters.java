package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.List;

/**
 * Where pins overlap on screen, collapse them into one with a count, and thin out
 * markers that sit too close together.
 */
final class CarPinClusters {
    private CarPinClusters() {}

    /** At or above this zoom pins are not clustered. */
    static final double CLUSTER_OFF_ZOOM = 13.0;

    /** One pin's position, in view-local pixels. */
    static final class Placed {
        final CarFuelPins.Pin pin;
        final float x;
        final float y;
        Placed(CarFuelPins.Pin pin, float x, float y) { this.pin = pin; this.x = x; this.y = y; }
    }

    static final class Cluster {
        final CarFuelPins.Pin head;
        final float x;
        final float y;
        final int count;
        Cluster(CarFuelPins.Pin head, float x, float y, int count) {
            this.head = head; this.x = x; this.y = y; this.count = count;
        }
    }

    /** Clustering applies below {@link #CLUSTER_OFF_ZOOM}, and while the zoom is unknown. */
    static boolean clusteringApplies(double zoom) {
        // NaN fails every comparison, so it is handled before the zoom test.
        if (Double.isNaN(zoom)) return true;   // unknown zoom: cluster
        return zoom < CLUSTER_OFF_ZOOM;
    }

    /**
     * Greedy: walk the pins in order; each pin not yet taken becomes a head and takes every
     * later pin within {@code radius}. The head keeps its own position.
     */
    static List<Cluster> cluster(List<Placed> pins, double radius, double zoom) {
        List<Cluster> out = new ArrayList<>();
        if (pins == null || pins.isEmpty()) return out;
        // The negated test also catches a NaN radius and falls back to one cluster per pin.
        if (!clusteringApplies(zoom) || !(radius > 0.0)) {
            // Null entries are dropped on this path too.
            for (Placed p : pins) if (p != null && p.pin != null) out.add(new Cluster(p.pin, p.x, p.y, 1));
            return out;
        }
        boolean[] used = new boolean[pins.size()];
        double r2 = radius * radius;
        for (int i = 0; i < pins.size(); i++) {
            if (used[i]) continue;
            Placed head = pins.get(i);
            // A null entry is marked used and never becomes a head or a member.
            if (head == null || head.pin == null) { used[i] = true; continue; }
            used[i] = true;
            int count = 1;
            for (int j = i + 1; j < pins.size(); j++) {
                if (used[j]) continue;
                Placed cand = pins.get(j);
                if (cand == null || cand.pin == null) continue;
                double dx = cand.x - head.x;
                double dy = cand.y - head.y;
                // Squared distances avoid a square root. A pin exactly at the radius joins.
                // Distance is measured to the head only, so a pin 1.5 radii from the head stays
                // separate even when it touches a member.
                if (dx * dx + dy * dy <= r2) { used[j] = true; count++; }
            }
            // The count includes the head, so a lone pin has a count of 1.
            out.add(new Cluster(head.pin, head.x, head.y, count));
        }
        return out;
    }

    /**
     * Which markers keep their place: a marker is kept only if it lies further than
     * {@code minSpacing} from every marker already kept, so earlier candidates win.
     *
     * <p>Returns one flag per candidate, aligned with the input arrays.
     */
    static boolean[] keepSpaced(float[] xs, float[] ys, double minSpacing) {
        if (xs == null || ys == null) return new boolean[0];
        // When the arrays differ in length, the extra entries in the longer one are ignored.
        int n = Math.min(xs.length, ys.length);
        boolean[] keep = new boolean[n];
        if (n == 0) return keep;
        // No usable spacing: keep everything.
        if (!(minSpacing > 0.0)) { for (int i = 0; i < n; i++) keep[i] = true; return keep; }
        double min2 = minSpacing * minSpacing;
        for (int i = 0; i < n; i++) {
            boolean ok = true;
            for (int j = 0; j < i; j++) {
                if (!keep[j]) continue;
                double dx = xs[i] - xs[j];
                double dy = ys[i] - ys[j];
                // Only kept markers block a candidate. A marker exactly at minSpacing from one of
                // them is dropped.
                if (dx * dx + dy * dy <= min2) { ok = false; break; }
            }
            keep[i] = ok;
        }
        return keep;
    }

    /** The digits to draw on a cluster, or null when it is a single real pin. */
    static String countLabel(int count) {
        // A count of 1, 0 or below gives no label.
        return count > 1 ? String.valueOf(count) : null;
    }

    /** Total pins represented, for auditing that the fold neither drops nor invents. */
    static int representedCount(List<Cluster> clusters) {
        if (clusters == null) return 0;
        int n = 0;
        // Each non-null cluster counts for at least one pin, even with a count of 0 or less.
        for (Cluster c : clusters) if (c != null) n += Math.max(1, c.count);
        return n;
    }
}
