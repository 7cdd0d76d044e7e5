/*
 * Reads road hazards from map data on daemon threads, one read around the car and one along a
 * route, each keeping its latest list in a static field. The read around the car is paced by a
 * shared gate and reports each outcome back to it, so staleness can be shown. The route read has
 * no gate and runs on every call with at least two points. After either read succeeds, store
 * merges both lists with the low bridges, saves them and notifies navigation state; field swaps
 * and store share the class lock.
 */
package com.lanneno.app.car;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The car's own read of road hazards (closures, roadworks, floods and the rest that
 * {@link CarPoiKinds} gives this reader), around the car and along a new route. Reads land in
 * {@link CarHazardStore#saveRoadHazards}, beside the low bridges {@link CarBridges} found.
 */
final class CarRoadHazards {

    private static final String TAG = "CarRoadHazards";
    /**
     * Kilometres; loadAround multiplies by 1000 because the query takes metres.
     */
    static final double AROUND_KM = 20.0;
    static final double ROUTE_M = 100.0;
    /**
     * A new read may start after five minutes or a 5 km move, whichever comes first, and never
     * while one is in flight.
     */
    static final CarReadGate AROUND_GATE = new CarReadGate(5 * 60_000L, 5.0);

    private static List<CarHazards.Hazard> sAround = Collections.emptyList();
    private static List<CarHazards.Hazard> sRoute = Collections.emptyList();

    private CarRoadHazards() {
    }

    static void loadAround(Context context, double lat, double lng) {
        // The coordinate is checked first, so a bad fix never reaches tryStart and never takes the
        // gate's start slot.
        if (!CarNearby.isRealCoordinate(lat, lng)
                || !AROUND_GATE.tryStart(System.currentTimeMillis(), lat, lng)) {
            return;
        }
        // The thread keeps the application context rather than the caller's.
        Context app = context.getApplicationContext();
        run("car-hazards-around", () -> {
            boolean ok = false;
            try {
                List<CarHazards.Hazard> read = read(CarOverpass.around(AROUND_KM * 1000,
                        Collections.singletonList(new CarRoute.Point(lat, lng))));
                synchronized (CarRoadHazards.class) {
                    sAround = read;
                }
                store(app);
                ok = true;
            } catch (Exception e) {
                Log.i(TAG, "Hazard read around the car failed: " + e);
            } finally {
                AROUND_GATE.finished(System.currentTimeMillis(), ok);
            }
        });
    }

    static void loadForRoute(Context context, List<CarRoute.Point> points) {
        if (points == null || points.size() < 2) {
            return;
        }
        Context app = context.getApplicationContext();
        run("car-hazards-route", () -> {
            try {
                // A failed route read leaves the previous route list in place, so stale route
                // hazards stay stored.
                List<CarHazards.Hazard> read = read(CarOverpass.around(ROUTE_M,
                        CarBridges.sample(points)));
                synchronized (CarRoadHazards.class) {
                    sRoute = read;
                }
                store(app);
            } catch (Exception e) {
                Log.i(TAG, "Hazard read along the route failed: " + e);
            }
        });
    }

    static List<CarHazards.Hazard> read(String around) throws Exception {
        List<CarHazards.Hazard> out = new ArrayList<>();
        for (CarOverpass.Element e : CarOverpass.query(around, "[hazard]")) {
            String kind = kindFor(e.tag("hazard"));
            out.add(new CarHazards.Hazard(kind, CarPoiKinds.LABEL.get(kind),
                    e.tag("description") != null ? e.tag("description") : e.tag("name"),
                    e.lat, e.lng, null));
        }
        return out;
    }

    /** A map hazard value to the car's kind; unknown values stay unclassified. */
    static String kindFor(String value) {
        if (value == null) {
            return "unclassified_hazard";
        }
        // For example "road_closed" and "closure" both become "closure"; other values survive only
        // when CarPoiKinds groups them as hazards.
        switch (value) {
            case "road_closed":
            case "closure":
                return "closure";
            case "roadworks":
            case "roadwork":
                return "roadwork";
            case "flooding":
            case "flood":
                return "flood";
            case "accident":
            case "incident":
                return "incident";
            default:
                return "hazard".equals(CarPoiKinds.GROUP.get(value)) ? value : "unclassified_hazard";
        }
    }

    /** Writes what the car has read: hazards around it, along the route and low bridges. */
    static synchronized void store(Context context) {
        // A fresh list is built, so the stored lists are read but never changed here.
        List<CarHazards.Hazard> all = new ArrayList<>(sAround);
        all.addAll(sRoute);
        all.addAll(CarBridges.sBridges);
        CarHazardStore.saveRoadHazards(context, all);
        CarNavState.notifyChanged();
    }

    private static void run(String name, Runnable work) {
        Thread t = new Thread(work, name);
        t.setDaemon(true);
        t.start();
    }
}
