package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.List;

/**
 * Stops beside the road ahead: priced servos within {@link #FUEL_KM} of the route and stored
 * places within {@link #PLACE_KM}, in the order the route reaches them.
 */
final class CarRouteAhead {

    static final double FUEL_KM = 5.0;
    static final double PLACE_KM = 3.0;

    private CarRouteAhead() {
    }

    /** One stop and how far along the route it lies from the car. */
    static final class Stop {
        final String label;
        final double lat;
        final double lng;
        final double alongKm;
        final String detail;

        Stop(String label, double lat, double lng, double alongKm, String detail) {
            this.label = label;
            this.lat = lat;
            this.lng = lng;
            this.alongKm = alongKm;
            this.detail = detail;
        }
    }

    /**
     * The stops ahead of the position, nearest along the route first; without a position they are
     * measured from the route's start.
     */
    static List<Stop> stopsAhead(List<CarRoute.Point> route, double lat, double lng,
            List<CarFuelPins.Pin> pins, List<CarNearby.Place> places, long nowMs) {
        List<Stop> out = new ArrayList<>();
        if (route == null || route.size() < 2) {
            return out;
        }
        double here = Double.isNaN(lat) ? 0 : CarRoute.alongM(route, lat, lng);
        if (Double.isNaN(here)) {
            here = 0;
        }
        if (pins != null) {
            for (CarFuelPins.Pin pin : pins) {
                if (!CarFuelPins.showsPrice(pin, nowMs)) {
                    continue;
                }
                add(out, route, here, FUEL_KM, pin.name, pin.lat, pin.lng,
                        CarFuelPins.priceLabel(pin, nowMs) + " c/L");
            }
        }
        if (places != null) {
            for (CarNearby.Place place : places) {
                add(out, route, here, PLACE_KM, place.name, place.lat, place.lng,
                        place.detail != null ? place.detail : CarPoiKinds.LABEL.get(place.kind));
            }
        }
        out.sort((a, b) -> Double.compare(a.alongKm, b.alongKm));
        return out;
    }

    private static void add(List<Stop> out, List<CarRoute.Point> route, double here,
            double reachKm, String label, double lat, double lng, String detail) {
        if (!CarNearby.isRealCoordinate(lat, lng)) {
            return;
        }
        double along = CarRoute.aheadKm(route, here, lat, lng, reachKm * 1000);
        if (!Double.isNaN(along)) {
            out.add(new Stop(label, lat, lng, along, detail));
        }
    }

    /** "800 m", "4.2 km" or "15 km". */
    static String alongLabel(double km) {
        return CarNearby.distanceLabel(km);
    }
}
