/*
 * Produces the map key, adding each explanation only when the map has something it explains: price
 * band glyphs when any fuel price is labelled, a cluster note when more than one is, the hazard
 * kinds present, and bridge notes when CarBridgeFit counts bridges the vehicle fails to clear or
 * clears tightly. Null symbol or meaning is stored as empty, so callers can test isEmpty.
 */
package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class CarMapLegend {

    private CarMapLegend() {
    }

    /**
     * Only 0 and 2 have their own wording; any other value, 1 included, reads as average.
     */
    static String bandMeaning(int band) {
        if (band == 0) {
            return "cheaper than most nearby";
        }
        if (band == 2) {
            return "dearer than most nearby";
        }
        return "about average nearby";
    }

    static List<Row> rowsFor(int labelledCount,
            List<CarHazards.Hazard> hazards, Double clearanceM) {
        List<Row> rows = new ArrayList<>();
        if (labelledCount > 0) {
            rows.add(new Row(CarPriceBand.glyph(0),
                    bandMeaning(0)));
            // The middle band has no glyph, so it shows as a title-only row.
            rows.add(new Row("", bandMeaning(1)));
            rows.add(new Row(CarPriceBand.glyph(2),
                    bandMeaning(2)));
        }
        if (labelledCount > 1) {
            rows.add(new Row("4", "a number beside a price means that many "
                    + "servos are together there, and the price is the "
                    + "cheapest of them"));
        }
        List<String> kinds = hazardKindsPresent(hazards);
        if (!kinds.isEmpty()) {
            rows.add(new Row("▲", "hazard ahead: " + joinKinds(kinds)));
        }
        if (CarBridgeFit.wontFitCount(hazards, clearanceM) > 0) {
            rows.add(new Row("◎", "a ring means your vehicle does not clear "
                    + "that bridge"));
        }
        if (CarBridgeFit.tightCount(hazards, clearanceM) > 0) {
            rows.add(new Row("", "a bridge number with no ring, you clear "
                    + "by under " + CarBridgeFit.marginLabel()));
        }
        return rows;
    }

    /**
     * Trimmed, non-blank labels kept once each in first-seen order; null list, hazards and labels
     * are skipped.
     */
    static List<String> hazardKindsPresent(List<CarHazards.Hazard> hazards) {
        Set<String> kinds = new LinkedHashSet<>();
        if (hazards == null) {
            return new ArrayList<>(kinds);
        }
        for (CarHazards.Hazard hazard : hazards) {
            if (hazard == null || hazard.label == null) {
                continue;
            }
            String label = hazard.label.trim();
            if (!label.isEmpty()) {
                kinds.add(label);
            }
        }
        return new ArrayList<>(kinds);
    }

    /**
     * Up to three kinds read "A, B and C"; with more, the first three are comma-separated and the
     * rest counted, so five give "A, B, C and 2 more".
     */
    static String joinKinds(List<String> kinds) {
        if (kinds == null || kinds.isEmpty()) {
            return "";
        }
        int limit = 3;
        int shown = Math.min(limit, kinds.size());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                out.append(i == shown - 1 && kinds.size() <= limit
                        ? " and " : ", ");
            }
            out.append(kinds.get(i));
        }
        int hidden = kinds.size() - shown;
        if (hidden > 0) {
            out.append(" and ").append(hidden).append(" more");
        }
        return out.toString();
    }

    static final class Row {
        final String symbol;
        final String meaning;

        Row(String symbol, String meaning) {
            this.symbol = symbol == null ? "" : symbol;
            this.meaning = meaning == null ? "" : meaning;
        }
    }
}
