package com.lanneno.app.car;

import android.util.DisplayMetrics;

import com.lanneno.app.widget.CheapestWidgetAge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Encoding, grading and drawing rules for the fuel layer. Drawing is capped to
 * keep the driver's map readable.
 */
final class CarFuelPins {

    private CarFuelPins() {
    }

    /**
     * Cheapest-first storage/render cap. Small screens must never draw below 8
     * pins; Android Auto's measured 800dp × 480dp surface gets MAX_PINS.
     */
    static final int MIN_CAPACITY = 8;
    static final int MAX_CAPACITY = 48;
    static final int MEASURED_WIDTH_DP = 800;
    static final int MEASURED_HEIGHT_DP = 480;
    static final int MAX_PINS = 12;
    /**
     * A price older than a week is shown as unknown, not as current.
     */
    static final long MAX_PRICE_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Converts pixels to dp, then scales MAX_PINS by screen area against the 800 × 480 dp surface
     * and clamps the result to [MIN_CAPACITY, MAX_CAPACITY]. For example, 1600 × 960 px at 320 dpi
     * is 800 × 480 dp, giving 12 pins. 1920 × 1080 px at 160 dpi gives 64.8, which rounds to 65
     * and is clamped to 48. A quarter-size surface gives 3, which is raised to 8.
     */
    static int capacityFor(int widthPixels, int heightPixels, int densityDpi) {
        // A zero or negative dimension has no area to scale, so the floor is used.
        if (widthPixels <= 0 || heightPixels <= 0) return MIN_CAPACITY;
        // A missing or non-positive dpi is treated as the platform default, so the pixel counts
        // are read as dp unchanged.
        float density = densityDpi > 0 ? densityDpi : DisplayMetrics.DENSITY_DEFAULT;
        float widthDp = widthPixels * (float) DisplayMetrics.DENSITY_DEFAULT / density;
        float heightDp = heightPixels * (float) DisplayMetrics.DENSITY_DEFAULT / density;
        // Scale the pin count by screen area relative to the measured surface.
        long scaled = Math.round(
                (double) widthDp * heightDp * MAX_PINS / ((double) MEASURED_WIDTH_DP * MEASURED_HEIGHT_DP));
        if (scaled < MIN_CAPACITY) return MIN_CAPACITY;
        if (scaled > MAX_CAPACITY) return MAX_CAPACITY;
        return (int) scaled;
    }

    static final class Price {
        /** Fuel type these figures are for. */
        final String type;
        final double cpl;
        final long reportedAtMs;

        Price(String type, double cpl, long reportedAtMs) {
            // A null type is stored as "" so later equals() calls on it cannot throw. encodePrices
            // drops such a price.
            this.type = type == null ? "" : type;
            this.cpl = cpl;
            this.reportedAtMs = reportedAtMs;
        }
    }

    static final class Pin {
        final String state;
        final String name;
        final double lat;
        final double lng;
        /** Cents per litre for the selected fuel, or null when unknown. */
        final Double priceCpl;
        /** Epoch millis the winning price was reported, 0 when unknown. */
        final long reportedAtMs;
        /**
         * Every grade this site reported, so switching fuel re-grades without a
         * new download. Null for a site with nothing on sale there.
         */
        final List<Price> prices;
        /** Brand name, or null. */
        final String brand;

        Pin(String name, double lat, double lng, Double priceCpl, long reportedAtMs) {
            this(name, lat, lng, priceCpl, reportedAtMs, null, null);
        }

        Pin(String name, double lat, double lng, Double priceCpl, long reportedAtMs,
                List<Price> prices) {
            this(name, lat, lng, priceCpl, reportedAtMs, prices, null);
        }

        Pin(String name, double lat, double lng, Double priceCpl, long reportedAtMs,
                List<Price> prices, String brand) {
            this(name, lat, lng, priceCpl, reportedAtMs, prices, brand, null);
        }

        Pin(String name, double lat, double lng, Double priceCpl, long reportedAtMs,
                List<Price> prices, String brand, String state) {
            this.state = state;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.priceCpl = priceCpl;
            this.reportedAtMs = reportedAtMs;
            this.prices = prices;
            this.brand = brand;
        }
    }

    /**
     * Keep pins for one fuel. Pins that carry the full price list are re-graded
     * to that grade without another network call. A pin with no price for the
     * grade is kept at null so it is still drawn as an unknown one.
     */
    static List<Pin> forType(List<Pin> pins, String type) {
        // Null pins are dropped. Every kept pin is a new Pin that still holds the original prices
        // list.
        if (pins == null) return Collections.emptyList();
        List<Pin> out = new ArrayList<>();
        for (Pin pin : pins) {
            if (pin == null) continue;
            // With no type selected, pins pass through with their current price and are not
            // re-graded.
            if (type == null || type.isEmpty()) {
                out.add(pin);
                continue;
            }
            Price hit = null;
            if (pin.prices != null) {
                for (Price price : pin.prices) {
                    // The first price of the matching type wins, and later duplicates are ignored.
                    if (price != null && price.type.equals(type)) {
                        hit = price;
                        break;
                    }
                }
            }
            // A pin without a price list comes out unpriced, even if it arrived with a priceCpl.
            out.add(new Pin(pin.name, pin.lat, pin.lng,
                    hit == null ? null : hit.cpl,
                    hit == null ? 0 : hit.reportedAtMs,
                    pin.prices, pin.brand, pin.state));
        }
        return out;
    }

    /** Whether this pin's price is shown as a label, or refused as unfit to trust. */
    static boolean showsPrice(Pin pin, long nowMs) {
        if (pin == null || pin.priceCpl == null) return false;
        double cpl = pin.priceCpl;
        // A NaN, infinite, zero or negative price is never labelled.
        if (Double.isNaN(cpl) || Double.isInfinite(cpl) || cpl <= 0) return false;
        // A price with no report time is refused, because its age cannot be judged.
        if (pin.reportedAtMs <= 0) return false;
        long age = nowMs - pin.reportedAtMs;
        // A report time in the future gives a negative age and is refused. A price exactly a week
        // old is still shown.
        return age >= 0 && age <= MAX_PRICE_AGE_MS;
    }

    /** Cents per litre to one decimal, e.g. "212.9". Null when there is no trustworthy price. */
    static String priceLabel(Pin pin, long nowMs) {
        if (!showsPrice(pin, nowMs)) return null;
        // Locale.US keeps the decimal point as '.' whatever the device locale, so 212.94 becomes
        // "212.9".
        return String.format(Locale.US, "%.1f", pin.priceCpl);
    }

    static String ageLabel(Pin pin, long nowMs) {
        // Uses the same test as priceLabel, so an age appears only beside a shown price.
        if (!showsPrice(pin, nowMs)) return null;
        return CheapestWidgetAge.describe(pin.reportedAtMs, nowMs);
    }

    /**
     * Priced stations beside the road ahead, nearest the start of the route
     * first. Without a usable route the first priced stations are returned.
     */
    static List<Pin> onCorridor(List<Pin> pins, List<CarRoute.Point> route,
            long nowMs, double halfWidthM, int cap) {
        List<Pin> out = new ArrayList<>();
        // A non-positive cap returns an empty list.
        if (pins == null || cap <= 0) return out;
        List<Pin> priced = new ArrayList<>();
        for (Pin pin : pins) {
            if (pin != null && showsPrice(pin, nowMs)) priced.add(pin);
        }
        // With fewer than two points there is no line to measure against, so priced pins are kept
        // in input order up to the cap.
        if (route == null || route.size() < 2) {
            for (Pin pin : priced) {
                if (out.size() >= cap) break;
                out.add(pin);
            }
            return out;
        }
        CarRoute.Point car = route.get(0);
        List<Pin> near = new ArrayList<>();
        for (Pin pin : priced) {
            if (CarBridges.distanceToLineM(route, pin.lat, pin.lng) <= halfWidthM) {
                near.add(pin);
            }
        }
        // Sorted by straight-line distance from the route's first point, not by distance along the
        // route.
        near.sort((a, b) -> Double.compare(
                CarFuelAround.distanceKm(car.lat, car.lng, a.lat, a.lng),
                CarFuelAround.distanceKm(car.lat, car.lng, b.lat, b.lng)));
        for (Pin pin : near) {
            if (out.size() >= cap) break;
            out.add(pin);
        }
        return out;
    }

    /** How many pins carry a trustworthy price. */
    static int labelledCount(List<Pin> pins, long nowMs) {
        if (pins == null) return 0;
        int n = 0;
        for (Pin pin : pins) {
            if (showsPrice(pin, nowMs)) n++;
        }
        return n;
    }

    /** The cheapest station with a trustworthy price, or null. */
    static Pin cheapest(List<Pin> pins, long nowMs) {
        if (pins == null) return null;
        Pin best = null;
        for (Pin pin : pins) {
            if (!showsPrice(pin, nowMs)) continue;
            // A strict less-than keeps the first of equally cheap pins.
            if (best == null || pin.priceCpl < best.priceCpl) best = pin;
        }
        return best;
    }

    /**
     * The subset worth drawing: priced stations cheapest-first, then unpriced
     * ones to fill any room left. An unpriced servo is still shown because it
     * is somewhere to stop.
     */
    static List<Pin> toDraw(List<Pin> pins, long nowMs) {
        return toDraw(pins, nowMs, MAX_PINS);
    }

    static List<Pin> toDraw(List<Pin> pins, long nowMs, int cap) {
        // The cap is at least 1, so a zero or negative cap still draws one pin.
        cap = Math.max(1, cap);
        if (pins == null) return Collections.emptyList();
        List<Pin> priced = new ArrayList<>();
        List<Pin> unpriced = new ArrayList<>();
        for (Pin pin : pins) {
            if (pin == null) continue;
            if (showsPrice(pin, nowMs)) priced.add(pin);
            else unpriced.add(pin);
        }
        // Every priced pin is kept and sorted before trimming, so the cap keeps the cheapest ones.
        // Unpriced pins only fill leftover room. With 15 priced pins and a cap of 12, the 12
        // cheapest are drawn and no unpriced ones.
        priced.sort((a, b) -> Double.compare(a.priceCpl, b.priceCpl));
        List<Pin> out = new ArrayList<>(priced);
        for (Pin pin : unpriced) {
            if (out.size() >= cap) break;
            out.add(pin);
        }
        return out.size() <= cap ? out : new ArrayList<>(out.subList(0, cap));
    }

    /** Row separator and field separator. */
    private static final char ROW = '\u001E';
    private static final char FIELD = '\u001F';

    /**
     * Writes eight fields per row: name, lat, lng, price, report time, prices, brand, state.
     * decode reads them back in that order.
     */
    static String encode(List<Pin> pins) {
        StringBuilder out = new StringBuilder();
        if (pins == null) return "";
        int written = 0;
        for (Pin pin : pins) {
            if (pin == null) continue;
            // A NaN or out-of-range coordinate drops the pin. The range checks also exclude
            // infinities.
            if (Double.isNaN(pin.lat) || Double.isNaN(pin.lng)
                    || pin.lat < -90 || pin.lat > 90 || pin.lng < -180 || pin.lng > 180) {
                continue;
            }
            // The separator goes only after a written row, so a skipped first pin leaves no
            // leading separator.
            if (written > 0) out.append(ROW);
            out.append(CarPrefsCodec.clean(pin.name)).append(FIELD)
                    .append(pin.lat).append(FIELD)
                    .append(pin.lng).append(FIELD)
                    .append(pin.priceCpl == null ? "" : pin.priceCpl).append(FIELD)
                    .append(Math.max(0, pin.reportedAtMs)).append(FIELD)
                    .append(encodePrices(pin.prices)).append(FIELD)
                    .append(pin.brand == null ? "" : CarPrefsCodec.clean(pin.brand)).append(FIELD)
                    .append(pin.state == null ? "" : CarPrefsCodec.clean(pin.state));
            written++;
        }
        return out.toString();
    }

    // Group Separator inside a pin field separates the parts of its prices.
    private static final char PRICE = '\u001D';

    /**
     * Prices are flattened into type, cpl, time triples, with the same separator between parts and
     * between prices. decodePrices regroups them in threes.
     */
    private static String encodePrices(List<Price> prices) {
        if (prices == null || prices.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (Price price : prices) {
            // A price with an empty type or a non-finite cpl is skipped whole, so the triples stay
            // aligned.
            if (price == null || price.type.isEmpty()
                    || Double.isNaN(price.cpl) || Double.isInfinite(price.cpl)) continue;
            if (out.length() > 0) out.append(PRICE);
            out.append(CarPrefsCodec.clean(price.type)).append(PRICE)
                    .append(price.cpl).append(PRICE)
                    .append(Math.max(0, price.reportedAtMs));
        }
        return out.toString();
    }

    private static List<Price> decodePrices(String field) {
        if (field == null || field.isEmpty()) return null;
        // Each price is three parts: type, cents per litre, report time.
        List<String> parts = CarPrefsCodec.split(field, PRICE);
        // A part count that is not a multiple of three cannot be realigned, so the whole list is
        // dropped.
        if (parts.size() % 3 != 0) return null;
        List<Price> out = new ArrayList<>();
        for (int i = 0; i < parts.size(); i += 3) {
            String type = parts.get(i);
            if (type.isEmpty()) continue;
            try {
                out.add(new Price(type,
                        Double.parseDouble(parts.get(i + 1)),
                        Long.parseLong(parts.get(i + 2))));
            } catch (NumberFormatException ignored) {
                // A malformed price is skipped; the others are kept.
            }
        }
        // An empty result becomes null, matching the Pin rule of null for nothing on sale.
        return out.isEmpty() ? null : out;
    }

    static List<Pin> decode(String encoded) {
        List<Pin> out = new ArrayList<>();
        for (String row : CarPrefsCodec.rows(encoded)) {
            List<String> fields = CarPrefsCodec.split(row, FIELD);
            // Rows with 5 to 8 fields are accepted, so rows without the trailing prices, brand or
            // state fields still load.
            if (fields.size() < 5 || fields.size() > 8) continue;
            try {
                double lat = Double.parseDouble(fields.get(1));
                double lng = Double.parseDouble(fields.get(2));
                // Out-of-range rows are discarded.
                if (lat < -90 || lat > 90 || lng < -180 || lng > 180) continue;
                String price = fields.get(3);
                // An empty brand or state field is read back as null.
                out.add(new Pin(fields.get(0), lat, lng,
                        price.isEmpty() ? null : Double.parseDouble(price),
                        Long.parseLong(fields.get(4)),
                        fields.size() >= 6 ? decodePrices(fields.get(5)) : null,
                        fields.size() >= 7 && !fields.get(6).isEmpty() ? fields.get(6) : null,
                        fields.size() >= 8 && !fields.get(7).isEmpty() ? fields.get(7) : null));
            } catch (NumberFormatException ignored) {
                // Corrupt rows are skipped.
            }
        }
        return out;
    }
}
