package com.lanneno.app.car;

/**
 * A price's band among the prices drawn: 0 cheap (lowest third), 1 middle, 2 dear (top third).
 */
final class CarPriceBand {

    private CarPriceBand() {
    }

    static int bandFor(Double cpl, double minCpl, double maxCpl) {
        if (cpl == null || !(maxCpl > minCpl)) {
            return 1;
        }
        double share = (cpl - minCpl) / (maxCpl - minCpl);
        if (share <= 1.0 / 3) {
            return 0;
        }
        return share >= 2.0 / 3 ? 2 : 1;
    }

    /** The mark before a price: "▼" cheap, "▲" dear, nothing for the middle band. */
    static String glyph(int band) {
        if (band == 0) {
            return "\u25BC";
        }
        return band == 2 ? "\u25B2" : "";
    }
}
