package com.lanneno.app.widget;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Instant;

/**
 * Write surface for the "Today" logbook widget: publish() stores the
 * already-computed totals and asks the provider to refresh.
 *
 * Unlike CheapestWidgetPlugin there is no clear() path; until the first
 * publish the provider shows its neverWritten() placeholder.
 */
@CapacitorPlugin(name = "LogbookWidget")
public class LogbookWidgetPlugin extends Plugin {
    @PluginMethod
    public void publish(PluginCall call) {
        Double todayKm = call.getDouble("todayKm");
        String updatedAtIso = call.getString("updatedAt");
        Long updatedAtMs = parseMs(updatedAtIso);

        // Reject rather than store a snapshot without a usable timestamp.
        if (todayKm == null || updatedAtMs == null) {
            call.reject("todayKm and a valid updatedAt are required");
            return;
        }

        // There is no clear path, so a snapshot stays until it is overwritten. A rejected publish
        // leaves the previous snapshot showing.
        LogbookWidgetState.write(
            getContext(),
            todayKm,
            call.getInt("tripCountToday", 0),
            Boolean.TRUE.equals(call.getBoolean("loggingEnabled", false)),
            updatedAtMs
        );
        refresh();
        call.resolve();
    }

    private void refresh() {
        // The explicit component means only LogbookWidgetProvider receives the refresh.
        Intent intent = new Intent(getContext(), LogbookWidgetProvider.class);
        intent.setAction(LogbookWidgetProvider.ACTION_REFRESH);
        getContext().sendBroadcast(intent);
    }

    /** Same as CheapestWidgetPlugin.parseMs: null for a missing or malformed
     *  ISO string instead of throwing out of a @PluginMethod. */
    private static Long parseMs(String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        try {
            // A malformed string throws a DateTimeParseException, a RuntimeException, and yields
            // null.
            return Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException error) {
            return null;
        }
    }
}
