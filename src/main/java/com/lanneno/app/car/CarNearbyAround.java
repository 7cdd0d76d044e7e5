/*
 * Reads the places around one point from Overpass on a background thread and stores them for the
 * car's nearby lists. refresh rejects unreal points and lets GATE decide whether a read may start.
 * read then builds one union query from the FILTER entries that CarPoiKinds.READER assigns to this
 * class, plus fuel stations, sorts the matched places by distance and writes both the snapshot and
 * the charging sites. CarNavState is notified only after a read completes, while GATE is told on
 * every finish whether the read succeeded.
 */
package com.lanneno.app.car;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The car's own read of the places around it for the kinds {@link CarPoiKinds} gives this reader.
 * Reads land in {@link CarNearbyStore#saveCarRead}, and charging-only servos in
 * {@link CarNearbyStore#saveChargingSites}.
 */
final class CarNearbyAround {

    private static final String TAG = "CarNearbyAround";
    static final double RADIUS_KM = 15.0;
    static final CarReadGate GATE = new CarReadGate(5 * 60_000L, 5.0);

    /** The map tags that make a place of each kind, tried in this order. */
    static final Map<String, String> FILTER = new LinkedHashMap<>();

    static {
        // Order matters because kindOf takes the first match: a lot tagged amenity=parking and
        // hgv=designated becomes truck_parking, since that entry comes before parking. Each value
        // must be [key=value] pairs, because kindOf parses these strings.
        FILTER.put("ev_charger", "[amenity=charging_station]");
        FILTER.put("truck_parking", "[amenity=parking][hgv=designated]");
        FILTER.put("rest_area", "[highway=rest_area]");
        FILTER.put("weigh_station", "[amenity=weighbridge]");
        FILTER.put("truck_repair", "[shop=truck_repair]");
        FILTER.put("truck_wash", "[amenity=car_wash][hgv=yes]");
        FILTER.put("parking", "[amenity=parking]");
        FILTER.put("toilet", "[amenity=toilets]");
        FILTER.put("water", "[amenity=drinking_water]");
        FILTER.put("dump_point", "[amenity=sanitary_dump_station]");
    }

    private CarNearbyAround() {
    }

    /** Starts a read around the point when the gate allows one. */
    static void refresh(Context context, double lat, double lng) {
        if (!CarNearby.isRealCoordinate(lat, lng)
                || !GATE.tryStart(System.currentTimeMillis(), lat, lng)) {
            return;
        }
        // The thread holds the application context, so it does not keep the caller's context, such
        // as a screen, alive.
        Context app = context.getApplicationContext();
        Thread t = new Thread(() -> {
            boolean ok = false;
            try {
                read(app, lat, lng);
                // Reached only when read returned without throwing, so listeners hear only of data
                // that was saved.
                CarNavState.notifyChanged();
                ok = true;
            } catch (Exception e) {
                Log.i(TAG, "Nearby read failed: " + e);
            } finally {
                GATE.finished(System.currentTimeMillis(), ok);
            }
        }, "car-nearby-around");
        // A daemon thread does not keep the process's JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    static void read(Context context, double lat, double lng) throws Exception {
        List<String> kinds = new ArrayList<>();
        List<String> filters = new ArrayList<>();
        for (Map.Entry<String, String> k : FILTER.entrySet()) {
            if ("CarNearbyAround".equals(CarPoiKinds.READER.get(k.getKey()))) {
                kinds.add(k.getKey());
                filters.add(k.getValue());
            }
        }
        // Fuel stations are always queried even though no kind exists for them; they are only
        // checked for EV-only brands below and are never stored as places.
        filters.add("[amenity=fuel]");
        // A single point makes around() produce a plain radius around the car: 15 km is sent as
        // 15000 m.
        List<CarRoute.Point> at = Collections.singletonList(new CarRoute.Point(lat, lng));
        List<CarNearby.Place> places = new ArrayList<>();
        List<CarNearby.Place> charging = new ArrayList<>();
        for (CarOverpass.Element e : CarOverpass.query(CarOverpass.around(RADIUS_KM * 1000, at),
                filters.toArray(new String[0]))) {
            // The name falls back to the brand, and for kind places then to the kind's label.
            String name = e.tag("name") != null ? e.tag("name") : e.tag("brand");
            if ("fuel".equals(e.tag("amenity"))) {
                // A servo of an EV-only network is a charging site, as CarSiteKind decides.
                if (CarSiteKind.isChargingSite(e.tag("brand"), false)) {
                    charging.add(new CarNearby.Place("ev_charger", name, e.lat, e.lng, null));
                }
                continue;
            }
            String kind = kindOf(e, kinds);
            if (kind != null) {
                places.add(new CarNearby.Place(kind, name == null ? CarPoiKinds.LABEL.get(kind) : name,
                        e.lat, e.lng, e.tag("description")));
            }
        }
        // Sorted nearest first from the read point, so stored places are ordered by distance from
        // where the read was made.
        places.sort((a, b) -> Double.compare(CarNearby.distanceKm(lat, lng, a.lat, a.lng),
                CarNearby.distanceKm(lat, lng, b.lat, b.lng)));
        List<CarNearby.Kind> present = new ArrayList<>();
        // A kind is listed only when at least one of its places was found, in FILTER order, with
        // no caveat.
        for (String kind : kinds) {
            for (CarNearby.Place p : places) {
                if (p.kind.equals(kind)) {
                    present.add(new CarNearby.Kind(kind, CarPoiKinds.LABEL.get(kind), null));
                    break;
                }
            }
        }
        CarNearbyStore.saveCarRead(context,
                new CarNearby.Snapshot(lat, lng, System.currentTimeMillis(), present, places));
        CarNearbyStore.saveChargingSites(context, charging);
    }

    /** The first kind whose tags the element carries. */
    private static String kindOf(CarOverpass.Element e, List<String> kinds) {
        for (String kind : kinds) {
            boolean all = true;
            // Strips the outer brackets and splits between pairs:
            // "[amenity=parking][hgv=designated]" gives amenity=parking and hgv=designated, and
            // the element's tag must equal each value.
            for (String pair : FILTER.get(kind).substring(1, FILTER.get(kind).length() - 1).split("\\]\\[")) {
                String[] kv = pair.split("=", 2);
                if (!kv[1].equals(e.tag(kv[0]))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return kind;
            }
        }
        return null;
    }
}
