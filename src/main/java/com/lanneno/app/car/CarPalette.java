package com.lanneno.app.car;

/**
 * The colours the car's own surfaces are painted in, named once, with the contrast
 * checks used on them.
 */
final class CarPalette {
    private CarPalette() {}

    static final int POI_PARKING = 0xFF298646;
    static final int POI_REST_AREA = 0xFF104832;
    static final int POI_EV_CHARGER = 0xFF008546;
    static final int POI_TOILET = 0xFF4075AA;
    static final int POI_WATER = 0xFF006C82;
    static final int POI_WEIGH_STATION = 0xFF565F91;
    /**
     * Dump point and weigh station share one plate colour.
     */
    static final int POI_DUMP_POINT = 0xFF565F91;
    static final int POI_TRUCK_WASH = 0xFF007A8E;
    static final int POI_TRUCK_REPAIR = 0xFFA43C2F;
    static final int POI_TRUCK_PARKING = 0xFF17559B;
    static final int POI_NEUTRAL = 0xFF1B150F;
    static final int POI_INK = 0xFFFFFFFF;

    static final int PRICE_MID = 0xFFDC932E;
    static final int PRICE_CHEAP = 0xFFACFFBD;
    static final int PRICE_DEAR = 0xFF1A83DB;
    static final int PRICE_INK = 0xFF020202;

    static final int BRAND_SURFACE = 0xFF0E0C09;
    static final int BRAND_ON_SURFACE = 0xFFF9F6F2;
    static final int BRAND_AMBER = 0xFFFF971E;

    static final int DANGER_RED = 0xFFEA3C3C;
    static final int GOOD_GREEN = 0xFF42C070;

    /** The lowest contrast ratio accepted for large or thick strokes. */
    static final double LARGE_FLOOR = 3.0;

    /** The lowest contrast ratio accepted for text (4.5:1). */
    static final double TEXT_FLOOR = 4.5;

    /** The day map ground. */
    static final int LIBERTY_BACKGROUND = 0xFFF8F4F0;

    /** The night map ground. */
    static final int DARK_BACKGROUND = 0xFF0C0C0C;

    static final int ROUTE_FLOW = 0xFFF8F5EE;
    static final int ROUTE_CORE = 0xFF00BDF1;
    static final int ROUTE_CASING = 0xFF080503;

    /** A chip's backdrop, day and night. */
    static final int BACKDROP_DAY = 0xFFF8F4F0;
    static final int BACKDROP_NIGHT = 0xFF0C0C0C;

    /** A translucent halo drawn around text. */
    static final int TEXT_HALO = 0xEB0C121C;

    /** The plate colour for a POI kind; unknown or null kinds get the neutral plate. */
    static int poiPlateFor(String kind) {
        // Switching on a null String throws, so null is handled before the switch.
        if (kind == null) return POI_NEUTRAL;
        switch (kind) {
            case "rest_area": return POI_REST_AREA;
            case "weigh_station": return POI_WEIGH_STATION;
            case "truck_repair": return POI_TRUCK_REPAIR;
            // Plural and singular keys map to the same plate.
            case "ev_chargers":
            case "ev_charger": return POI_EV_CHARGER;
            case "toilets":
            case "toilet": return POI_TOILET;
            case "parking":
            case "car_parks":
            case "car_park": return POI_PARKING;
            case "water": return POI_WATER;
            case "truck_parking": return POI_TRUCK_PARKING;
            case "dump_point": return POI_DUMP_POINT;
            case "truck_wash": return POI_TRUCK_WASH;
            default: return POI_NEUTRAL;
        }
    }

    static double relativeLuminance(int argb) {
        // Only the RGB bytes are read. Alpha is ignored, so a translucent colour such as TEXT_HALO
        // is rated as if it were opaque.
        return 0.2126 * ch(argb >> 16 & 0xFF) + 0.7152 * ch(argb >> 8 & 0xFF) + 0.0722 * ch(argb & 0xFF);
    }

    private static double ch(int c8) {
        double c = c8 / 255.0;
        // Converts an 8-bit sRGB channel to linear light. Values at or below the threshold follow
        // the linear segment.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    static double contrastRatio(int colour, int against) {
        double hi = Math.max(relativeLuminance(colour), relativeLuminance(against));
        double lo = Math.min(relativeLuminance(colour), relativeLuminance(against));
        // The ratio runs from 1 to 21. For example, white on black gives (1.0 + 0.05) / (0 + 0.05)
        // = 21.
        return (hi + 0.05) / (lo + 0.05);
    }

    /** True when {@code text} is legible as text against {@code ground} (4.5:1). */
    static boolean readableAsText(int text, int ground) {
        // A ratio of exactly 4.5 passes.
        return contrastRatio(text, ground) >= TEXT_FLOOR;
    }

    /** The chip backdrop for night or day. */
    static int backdropFor(boolean dark) {
        return dark ? BACKDROP_NIGHT : BACKDROP_DAY;
    }

    /** A price pill's fill: 0 is cheap, 2 is dear, anything else mid. */
    static int pillFor(int band) {
        // Any value other than 0 or 2, negatives included, gets the mid fill.
        if (band == 0) return PRICE_CHEAP;
        if (band == 2) return PRICE_DEAR;
        return PRICE_MID;
    }
}
