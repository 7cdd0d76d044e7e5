package com.lanneno.app.car;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure vehicle-profile helpers: formatting, parsing and editing of {@link CarVehicleStore.Dims}.
 */
final class CarVehicleProfile {

    /** The dimension rows a profile holds, in display order. */
    enum Field {
        HEIGHT("Height", "m", CarVehicleStore.HEIGHT_MIN_M, CarVehicleStore.HEIGHT_MAX_M),
        WIDTH("Width", "m", CarVehicleStore.WIDTH_MIN_M, CarVehicleStore.WIDTH_MAX_M),
        LENGTH("Length", "m", CarVehicleStore.LENGTH_MIN_M, CarVehicleStore.LENGTH_MAX_M),
        WEIGHT("Weight", "t", CarVehicleStore.WEIGHT_MIN_T, CarVehicleStore.WEIGHT_MAX_T),
        AXLE_LOAD("Axle load", "t", CarVehicleStore.AXLE_LOAD_MIN_T, CarVehicleStore.AXLE_LOAD_MAX_T);

        final String label;
        final String unit;
        final double min;
        final double max;

        Field(String label, String unit, double min, double max) {
            this.label = label;
            this.unit = unit;
            this.min = min;
            this.max = max;
        }

        /**
         * Returns the stored value for this row. The default branch is reached only if a constant
         * is added without a case here.
         */
        double valueOf(CarVehicleStore.Dims d) {
            switch (this) {
                case HEIGHT:
                    return d.heightM;
                case WIDTH:
                    return d.widthM;
                case LENGTH:
                    return d.lengthM;
                case WEIGHT:
                    return d.weightT;
                case AXLE_LOAD:
                    return d.axleLoadT;
                default:
                    throw new IllegalStateException("unreachable");
            }
        }

        /**
         * Returns a copy of {@code d} with this dimension replaced. An edit is a custom override
         * of any preset, so the preset id is cleared rather than kept.
         */
        CarVehicleStore.Dims withValue(CarVehicleStore.Dims d, double value, long now) {
            // Every field starts from d, so the switch replaces exactly one. Hazmat is carried
            // over, and the stamp becomes now, so this edit wins a sync against any older copy.
            double height = d.heightM;
            double width = d.widthM;
            double length = d.lengthM;
            double weight = d.weightT;
            double axle = d.axleLoadT;
            switch (this) {
                case HEIGHT:
                    height = value;
                    break;
                case WIDTH:
                    width = value;
                    break;
                case LENGTH:
                    length = value;
                    break;
                case WEIGHT:
                    weight = value;
                    break;
                case AXLE_LOAD:
                    axle = value;
                    break;
            }
            return new CarVehicleStore.Dims(
                    height, width, length, weight, axle, d.hazmat, null, now);
        }
    }

    /** The dimension rows, in display order. */
    static final List<Field> FIELDS =
            Arrays.asList(Field.HEIGHT, Field.WIDTH, Field.LENGTH, Field.WEIGHT, Field.AXLE_LOAD);

    static final String NOT_SET_TITLE = "No vehicle set";
    static final String NOT_SET_TEXT =
            "Routing as a car. Pick a vehicle type or set your dimensions.";

    static final String CUSTOM_LABEL = "Custom vehicle";

    static final String HAZMAT_LABEL = "Dangerous goods";

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so 4.12 gives
     * "4.1" everywhere.
     */
    private static String oneDp(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** A metre value formatted for the car, for example {@code 4.1 m}. */
    static String metres(double v) {
        return oneDp(v) + " m";
    }

    /** A tonne value formatted for the car, for example {@code 40.0 t}. */
    static String tonnes(double v) {
        return oneDp(v) + " t";
    }

    /** The chip headline: the preset's name, or a custom label for any other dimensions. */
    static String activeTitle(CarVehicleStore.Dims d) {
        // A profile whose preset id does not resolve to a preset shows the custom label, including
        // every hand-edited profile.
        CarVehiclePresets.Preset p = CarVehiclePresets.byId(d.presetId);
        return p != null ? p.label : CUSTOM_LABEL;
    }

    /** The chip subtitle and the profile row: every dimension, plus hazmat when set. */
    static String activeSummary(CarVehicleStore.Dims d) {
        StringBuilder sb = new StringBuilder();
        sb.append(metres(d.heightM))
                .append(" high, ")
                .append(tonnes(d.weightT))
                .append(", ")
                .append(metres(d.lengthM))
                .append(" long, ")
                .append(metres(d.widthM))
                .append(" wide, axle ")
                .append(tonnes(d.axleLoadT));
        if (d.hazmat) sb.append(", ").append("hazardous goods");
        return sb.toString();
    }

    /** A short line: the title, height and weight, plus hazmat when set. */
    static String previewLine(CarVehicleStore.Dims d) {
        String line = activeTitle(d)
                + ": "
                + metres(d.heightM)
                + " high, "
                + tonnes(d.weightT);
        return d.hazmat ? line + ", hazardous goods" : line;
    }

    /** The hazmat toggle's subtitle in its current state. */
    static String hazmatText(boolean hazmat) {
        return hazmat
                ? "Carrying dangerous goods. Routing avoids restricted roads and tunnels."
                : "Not carrying dangerous goods. Tap to change.";
    }

    /** True when {@code value} is finite and sits in the band for {@code f}. */
    static boolean inBand(Field f, double value) {
        // The band is inclusive at both ends. For height, 6.0 is accepted and 6.01 is rejected.
        return !Double.isNaN(value)
                && !Double.isInfinite(value)
                && value >= f.min
                && value <= f.max;
    }

    /**
     * Anchored at the start, unsigned, with an optional fraction. "4.2 metres" reads 4.2, while
     * "-3", ".5" and "about 4" read nothing.
     */
    private static final Pattern NUMBER = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)");

    /**
     * Reads the leading number out of spoken or typed text, accepting a comma as the decimal
     * separator. Returns null when there is no number to read.
     */
    static Double parse(String raw) {
        if (raw == null) return null;
        // The comma is swapped before matching, so "4,2" reads as 4.2. The trim lets leading
        // spaces through to the anchored pattern.
        String s = raw.trim().replace(',', '.');
        Matcher m = NUMBER.matcher(s);
        if (!m.find()) return null;
        try {
            // Only digits reach here. A very long digit string parses to Infinity rather than
            // throwing, and inBand rejects it later.
            return Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The voice prompt for a row: what to say, the unit, and the accepted band. */
    static String entryHint(Field f) {
        // For HEIGHT this reads "Height in metres, from 1.5 to 6.0 m."
        return f.label
                + " in "
                + unitWord(f)
                + ", from "
                + oneDp(f.min)
                + " to "
                + oneDp(f.max)
                + " "
                + f.unit
                + ".";
    }

    /** The voice reprompt after a spoken value sits outside the band. */
    static String rejected(Field f) {
        return "Enter a "
                + f.label.toLowerCase(Locale.ROOT)
                + " from "
                + oneDp(f.min)
                + " to "
                + oneDp(f.max)
                + " "
                + f.unit
                + ".";
    }

    private static String unitWord(Field f) {
        // Any unit other than "m" is spoken as tonnes.
        return "m".equals(f.unit) ? "metres" : "tonnes";
    }

    /**
     * The vehicle an edit builds on: the stored profile if any, otherwise the Car preset, or
     * fixed car dimensions when that preset is missing.
     */
    static CarVehicleStore.Dims baseFor(CarVehicleStore.Dims current) {
        // A stored profile is returned as is, keeping its preset id and stamp.
        if (current != null) return current;
        CarVehiclePresets.Preset car = CarVehiclePresets.byId("car");
        // The preset gets stamp 0, so any timestamped profile beats it in a sync. The fallback
        // uses the three-argument constructor, whose order is height, weight, length: 1.6 m high,
        // 2.0 t, 4.8 m long.
        return car != null
                ? car.toDims(0L)
                : new CarVehicleStore.Dims(1.6, 2.0, 4.8);
    }

    /** Returns a copy of {@code d} with the hazmat flag set. */
    static CarVehicleStore.Dims withHazmat(CarVehicleStore.Dims d, boolean hazmat, long now) {
        // Unlike a dimension edit, toggling hazmat keeps the preset id.
        return new CarVehicleStore.Dims(
                d.heightM, d.widthM, d.lengthM, d.weightT, d.axleLoadT, hazmat, d.presetId, now);
    }

    private CarVehicleProfile() {}
}
