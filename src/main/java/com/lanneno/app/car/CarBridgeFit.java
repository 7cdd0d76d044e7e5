package com.lanneno.app.car;

import java.util.List;
import java.util.Locale;

/**
 * Whether the vehicle fits under a low bridge: too low, tight (clears by under
 * {@link #MARGIN_M}), or clear.
 */
final class CarBridgeFit {

    /** Under this much spare height a clearing bridge still counts as tight. */
    static final double MARGIN_M = 0.3;

    static final int UNKNOWN = 0;
    static final int CLEARS = 1;
    static final int WONT_FIT = 2;
    static final int TIGHT = 3;

    private CarBridgeFit() {
    }

    /** {@link #UNKNOWN} unless the hazard is a low bridge with a clearance and a height is set. */
    static int verdict(CarHazards.Hazard hazard, Double heightM) {
        if (hazard == null || !CarHazards.LOW_BRIDGE.equals(hazard.kind)) {
            return UNKNOWN;
        }
        return verdict(hazard.clearanceM, heightM);
    }

    /** The same verdict for a bare clearance; {@link #UNKNOWN} without both numbers. */
    static int verdict(Double clearanceM, Double heightM) {
        if (clearanceM == null || heightM == null || !(heightM > 0)) {
            return UNKNOWN;
        }
        double spare = clearanceM - heightM;
        if (spare < 0) {
            return WONT_FIT;
        }
        return spare < MARGIN_M ? TIGHT : CLEARS;
    }

    static int wontFitCount(List<CarHazards.Hazard> hazards, Double heightM) {
        return count(hazards, heightM, WONT_FIT);
    }

    static int tightCount(List<CarHazards.Hazard> hazards, Double heightM) {
        return count(hazards, heightM, TIGHT);
    }

    private static int count(List<CarHazards.Hazard> hazards, Double heightM, int verdict) {
        int n = 0;
        if (hazards != null) {
            for (CarHazards.Hazard h : hazards) {
                if (verdict(h, heightM) == verdict) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The margin as the legend words it, e.g. "30 cm". */
    static String marginLabel() {
        return String.format(Locale.ROOT, "%d cm", Math.round(MARGIN_M * 100));
    }
}
