package com.lanneno.app.car;

import com.lanneno.app.widget.CheapestWidgetAge;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The trip's fuel line: the cheapest priced servo beside the road ahead, and its wording.
 */
final class CarFuelLine {

    /** How far from the route line a servo may stand and still count. */
    static final double CORRIDOR_M = 500.0;
    /** How far ahead along the route a servo may lie and still count. */
    static final double REACH_KM = 50.0;
    /** Over a grade's floor by more than this, a servo is not worth pointing out. */
    static final double WINDOW_CPL = 15.0;

    private CarFuelLine() {
    }

    /** The chosen servo and how far along the route it is. */
    static final class Pick {
        final CarFuelPins.Pin pin;
        final double aheadKm;

        Pick(CarFuelPins.Pin pin, double aheadKm) {
            this.pin = pin;
            this.aheadKm = aheadKm;
        }
    }

    /** The primary and secondary lines for the trip view. */
    static final class Line {
        final String line;
        final String detail;

        Line(String line, String detail) {
            this.line = line;
            this.detail = detail;
        }
    }

    /**
     * The cheapest servo ahead within reach, the nearer one on a tie; a servo priced more than
     * {@link #WINDOW_CPL} over its grade's floor is passed over. Null when none qualifies.
     */
    static Pick pick(List<CarRoute.Point> points, double lat, double lng,
            List<CarFuelPins.Pin> pins, Map<String, Double> floors, long now) {
        if (points == null || points.size() < 2 || pins == null) {
            return null;
        }
        double here = CarRoute.alongM(points, lat, lng);
        if (Double.isNaN(here)) {
            return null;
        }
        Pick best = null;
        for (CarFuelPins.Pin pin : pins) {
            if (!CarFuelPins.showsPrice(pin, now) || overFloor(pin, floors)) {
                continue;
            }
            double aheadKm = CarRoute.aheadKm(points, here, pin.lat, pin.lng, CORRIDOR_M);
            if (Double.isNaN(aheadKm) || aheadKm > REACH_KM) {
                continue;
            }
            if (best == null || pin.priceCpl < best.pin.priceCpl
                    || (pin.priceCpl.equals(best.pin.priceCpl) && aheadKm < best.aheadKm)) {
                best = new Pick(pin, aheadKm);
            }
        }
        return best;
    }

    private static boolean overFloor(CarFuelPins.Pin pin, Map<String, Double> floors) {
        if (floors == null || pin.prices == null) {
            return false;
        }
        for (CarFuelPins.Price p : pin.prices) {
            Double floor = floors.get(p.type);
            if (p.cpl == pin.priceCpl && floor != null) {
                return pin.priceCpl > floor + WINDOW_CPL;
            }
        }
        return false;
    }

    /** "DIESEL 189.9 in 4.2 km" and "Station · reported 5 minutes ago". */
    static Line format(String type, double priceCpl, double aheadKm, long reportedAtMs, long now,
            String name) {
        String grade = type == null || type.isEmpty() ? "Fuel" : type.toUpperCase(Locale.ROOT);
        String line = grade + " " + String.format(Locale.ROOT, "%.1f", priceCpl) + " in "
                + CarNearby.distanceLabel(aheadKm);
        String age = "reported " + CheapestWidgetAge.describe(reportedAtMs, now);
        String detail = name == null || name.trim().isEmpty() ? age : name.trim() + " · " + age;
        return new Line(line, detail);
    }
}
