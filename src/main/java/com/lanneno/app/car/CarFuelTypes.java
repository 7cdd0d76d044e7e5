package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Fuel-type logic, pure and platform-free. The car keeps a read-only cache of
 * the phone's fuel vocabulary plus the grade the driver picked in the car.
 *
 * The offered grades are the union of the phone's vocabulary and what the held
 * pumps actually carry; each option is priced live from the held pumps.
 */
final class CarFuelTypes {

    private CarFuelTypes() {}

    /** One row of the chooser: a grade, how many held pumps show a price for
     *  it, and the cheapest price among them. */
    static final class Option {
        final String type;
        final int liveCount;
        /** Cheapest shown price in ¢/L, or null when no held pump prices it
         *  right now. */
        final Double cheapestCpl;

        Option(String type, int liveCount, Double cheapestCpl) {
            this.type = type;
            this.liveCount = liveCount;
            this.cheapestCpl = cheapestCpl;
        }
    }

    /**
     * The chooser's rows: the phone's fuel vocabulary followed by any further
     * types the held pumps carry, in first-seen order. The live counts only
     * include pumps that pass {@link CarFuelPins#showsPrice} at {@code nowMs}.
     */
    static List<Option> options(List<CarFuelPins.Pin> pins, List<String> vocabulary,
                                long nowMs) {
        // Insertion order keeps the vocabulary ahead of pump-only grades, and a grade seen twice
        // keeps its first place. Only exact string duplicates merge.
        Set<String> types = new LinkedHashSet<>();
        if (vocabulary != null) {
            for (String v : vocabulary) {
                if (v != null && !v.isEmpty()) types.add(v);
            }
        }
        if (pins != null) {
            for (CarFuelPins.Pin pin : pins) {
                if (pin == null || pin.prices == null) continue;
                for (CarFuelPins.Price p : pin.prices) {
                    if (p != null && !p.type.isEmpty()) types.add(p.type);
                }
            }
        }
        List<Option> out = new ArrayList<>();
        for (String t : types) {
            int live = 0;
            Double cheapest = null;
            // Tally over the pumps the map would show for this grade.
            for (CarFuelPins.Pin p : CarFuelPins.forType(pins, t)) {
                // Pumps without a showable price at nowMs are not counted, so a grade can appear
                // with liveCount 0 and a null cheapest price.
                if (!CarFuelPins.showsPrice(p, nowMs)) continue;
                live++;
                // Keeps the minimum, e.g. prices 181.5 and 179.9 give 179.9.
                if (cheapest == null || p.priceCpl < cheapest) cheapest = p.priceCpl;
            }
            out.add(new Option(t, live, cheapest));
        }
        return out;
    }

    /** The chooser row text: "3 servos · from 179.9", price to one decimal.
     *  Without a live price, only "No live prices nearby". Singular at one. */
    static String subtitle(Option option) {
        // Any of these cases yields the fallback, so a count is never printed without a price.
        if (option == null || option.liveCount <= 0 || option.cheapestCpl == null) {
            return "No live prices nearby";
        }
        // Locale.US fixes the decimal point. 179.94 prints "179.9" even where the device locale
        // uses a comma.
        String price = String.format(Locale.US, "%.1f", option.cheapestCpl);
        // Example: liveCount 3 with 179.94 gives "3 servos · from 179.9".
        String servos = option.liveCount == 1 ? "1 servo" : option.liveCount + " servos";
        return servos + " · from " + price;
    }

    /** Full chooser-row text: count/price, prefixed with "Showing now" on the
     *  active grade. */
    static String rowText(Option option, boolean active) {
        String base = subtitle(option);
        return active ? "Showing now · " + base : base;
    }

    /**
     * The driver's explicit in-car pick wins; otherwise follow the phone.
     * Null means neither has a usable choice.
     */
    static String selected(String override, String phone) {
        // Empty strings count as no choice, because the store writes an empty string for a null
        // pick.
        if (override != null && !override.isEmpty()) return override;
        if (phone != null && !phone.isEmpty()) return phone;
        return null;
    }

    /** Decode the grade vocabulary (0x1D-separated). Empty on null. */
    static List<String> decodeVocabulary(String raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        // Empty segments are dropped, so two adjacent separators never produce a blank grade.
        for (String t : CarPrefsCodec.split(raw, '\u001d')) {
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** Encode a grade vocabulary for storage (0x1D-separated), dropping
     *  empty/null entries. */
    static String encodeVocabulary(List<String> types) {
        if (types == null || types.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String t : types) {
            if (t == null) continue;
            String clean = CarPrefsCodec.clean(t);
            if (clean.isEmpty()) continue;
            // The separator goes only between kept entries. Three entries with a null in the
            // middle encode as two entries joined by one separator, with nothing leading or
            // trailing.
            if (sb.length() > 0) sb.append('\u001d');
            sb.append(clean);
        }
        return sb.toString();
    }
}
