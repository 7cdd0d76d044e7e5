package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cheapest price of each grade among the servos the car holds, the floor the fuel line
 * measures a station ahead against. Worked out from the stored pins at most every few minutes.
 */
final class CarPriceWindow {

    private static final String PREFS = "wb_car";
    private static final String KEY_FLOORS = "price_floors";
    private static final String KEY_AT = "price_floors_at";
    static final long REFRESH_MS = 10 * 60_000L;

    private CarPriceWindow() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Recomputes the floors when the stored ones are older than {@link #REFRESH_MS}. */
    static void refreshIfDue(Context context) {
        long now = System.currentTimeMillis();
        try {
            if (now - prefs(context).getLong(KEY_AT, 0L) < REFRESH_MS) {
                return;
            }
            Map<String, Double> floors = floors(CarFuelStore.loadAll(context));
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, Double> f : floors.entrySet()) {
                if (out.length() > 0) {
                    out.append('\u001e');
                }
                out.append(CarPrefsCodec.clean(f.getKey())).append('\u001f').append(f.getValue());
            }
            prefs(context).edit().putString(KEY_FLOORS, out.toString()).putLong(KEY_AT, now).apply();
        } catch (RuntimeException ignored) {
            // The floors are a refinement; without them every priced station qualifies.
        }
    }

    /** The stored floors by grade; empty when none. */
    static Map<String, Double> load(Context context) {
        Map<String, Double> out = new HashMap<>();
        try {
            for (String row : CarPrefsCodec.rows(prefs(context).getString(KEY_FLOORS, null))) {
                List<String> cells = CarPrefsCodec.split(row, '\u001f');
                if (cells.size() == 2) {
                    out.put(cells.get(0), Double.parseDouble(cells.get(1)));
                }
            }
        } catch (RuntimeException ignored) {
            out.clear();
        }
        return out;
    }

    static Map<String, Double> floors(List<CarFuelPins.Pin> pins) {
        Map<String, Double> out = new HashMap<>();
        for (CarFuelPins.Pin pin : pins) {
            if (pin == null || pin.prices == null) {
                continue;
            }
            for (CarFuelPins.Price p : pin.prices) {
                Double held = out.get(p.type);
                if (p.cpl > 0 && (held == null || p.cpl < held)) {
                    out.put(p.type, p.cpl);
                }
            }
        }
        return out;
    }
}
