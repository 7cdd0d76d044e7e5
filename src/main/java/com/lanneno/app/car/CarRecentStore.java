package com.lanneno.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Persists the recent destinations the phone pushed, so the car's lists can show them.
 */
final class CarRecentStore {

    private static final String PREFS = "wb_car";
    private static final String KEY_RECENTS = "recent_destinations";

    private CarRecentStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the entries, dropping those without a label or a real coordinate. */
    static void save(Context context, List<CarRecentDestinations.Entry> entries) {
        StringBuilder out = new StringBuilder();
        if (entries != null) {
            for (CarRecentDestinations.Entry e : entries) {
                if (e == null || e.label.trim().isEmpty()
                        || !CarNearby.isRealCoordinate(e.lat, e.lng)) {
                    continue;
                }
                if (out.length() > 0) {
                    out.append('\u001e');
                }
                out.append(CarPrefsCodec.clean(e.label)).append('\u001f').append(e.lat)
                        .append('\u001f').append(e.lng).append('\u001f').append(e.at);
            }
        }
        try {
            prefs(context).edit().putString(KEY_RECENTS, out.toString()).apply();
        } catch (RuntimeException ignored) {
            // Persistence is best-effort.
        }
    }

    /** The stored entries in the order saved; empty when none or on storage trouble. */
    static List<CarRecentDestinations.Entry> load(Context context) {
        try {
            List<CarRecentDestinations.Entry> out = new ArrayList<>();
            for (String row : CarPrefsCodec.rows(prefs(context).getString(KEY_RECENTS, null))) {
                List<String> cells = CarPrefsCodec.split(row, '\u001f');
                if (cells.size() != 4) {
                    continue;
                }
                try {
                    out.add(new CarRecentDestinations.Entry(cells.get(0),
                            Double.parseDouble(cells.get(1)), Double.parseDouble(cells.get(2)),
                            Long.parseLong(cells.get(3))));
                } catch (NumberFormatException ignored) {
                    // A malformed row is skipped.
                }
            }
            return out;
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }
}
