package com.lanneno.app.widget;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Instant;

/**
 * Stores the cheapest nearby fuel price for the home-screen widget and the
 * Quick Settings tile. Every publish() or clear() triggers an explicit
 * widget refresh.
 */
@CapacitorPlugin(name = "CheapestWidget")
public class CheapestWidgetPlugin extends Plugin {
    @PluginMethod
    public void publish(PluginCall call) {
        Double priceCpl = call.getDouble("priceCpl");
        String reportedAtIso = call.getString("reportedAt");
        Long reportedAtMs = parseMs(reportedAtIso);

        // A missing price or an unparseable reportedAt is stored as "no current price" and the
        // call still resolves. LogbookWidgetPlugin rejects instead.
        if (priceCpl == null || reportedAtMs == null) {
            CheapestWidgetState.writeNoCurrentPrice(getContext());
            refresh();
            call.resolve();
            return;
        }

        // Optional fields default to fuel "diesel", empty station and suburb, and distance 0,
        // which describePlace omits.
        CheapestWidgetState.write(
            getContext(),
            priceCpl,
            call.getString("fuelType", "diesel"),
            call.getString("station", ""),
            call.getString("suburb", ""),
            call.getDouble("distanceKm", 0d),
            reportedAtMs
        );
        refresh();
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        CheapestWidgetState.writeNoCurrentPrice(getContext());
        refresh();
        call.resolve();
    }

    private void refresh() {
        // The explicit component means only CheapestWidgetProvider receives the refresh.
        Intent intent = new Intent(getContext(), CheapestWidgetProvider.class);
        intent.setAction(CheapestWidgetProvider.ACTION_REFRESH);
        getContext().sendBroadcast(intent);
    }

    /** Returns null for a missing or malformed ISO string rather than letting
     *  the parse exception propagate out of the @PluginMethod. */
    private static Long parseMs(String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        try {
            // The string must be a full instant. A bare date or local time throws a
            // DateTimeParseException and yields null.
            return Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException error) {
            return null;
        }
    }
}
