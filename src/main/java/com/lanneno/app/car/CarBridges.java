package com.lanneno.app.car;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Low bridges along the route the car drives, stored as {@code low_bridge} hazards with their
 * clearance so the map and the bridge alert see them.
 */
final class CarBridges {

    private static final String TAG = "CarBridges";
    /** At most this many route points go into one read. */
    static final int MAX_SAMPLES = 60;

    static volatile List<CarHazards.Hazard> sBridges = Collections.emptyList();

    private CarBridges() {
    }

    static void loadForRoute(Context context, List<CarRoute.Point> points) {
        if (points == null || points.size() < 2) {
            return;
        }
        Context app = context.getApplicationContext();
        Thread t = new Thread(() -> {
            List<CarBridgeAvoidance.Bridge> bridges = CarBridgeAvoidance.fetchBridges(points, 0);
            if (bridges == null) {
                Log.i(TAG, "Bridge read along the route failed");
                return;
            }
            List<CarHazards.Hazard> out = new ArrayList<>();
            for (CarBridgeAvoidance.Bridge b : bridges) {
                out.add(new CarHazards.Hazard(CarHazards.LOW_BRIDGE,
                        CarPoiKinds.LABEL.get(CarHazards.LOW_BRIDGE), b.name, b.lat, b.lng,
                        b.clearanceM));
            }
            sBridges = out;
            CarRoadHazards.store(app);
        }, "car-bridges");
        t.setDaemon(true);
        t.start();
    }

    /** Metres from the point to the nearest part of the line; infinity without a line. */
    static double distanceToLineM(List<CarRoute.Point> route, double lat, double lng) {
        CarRoute.Snap snap = CarRoute.snap(route, lat, lng);
        return snap == null ? Double.POSITIVE_INFINITY : snap.offsetM;
    }

    /** The line thinned to at most {@link #MAX_SAMPLES} points, both ends kept. */
    static List<CarRoute.Point> sample(List<CarRoute.Point> points) {
        if (points.size() <= MAX_SAMPLES) {
            return points;
        }
        List<CarRoute.Point> out = new ArrayList<>();
        double step = (points.size() - 1) / (double) (MAX_SAMPLES - 1);
        for (int i = 0; i < MAX_SAMPLES; i++) {
            out.add(points.get((int) Math.round(i * step)));
        }
        return out;
    }
}
