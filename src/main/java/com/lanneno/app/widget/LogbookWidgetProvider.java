/*
 * Draws the Today logbook widget from LogbookWidgetState. A refresh broadcast from
 * LogbookWidgetPlugin and the system's own update broadcasts both reach onUpdate, which rebuilds
 * every placed instance. build shows a placeholder until the first snapshot exists. After that it
 * shows the distance, the logging state with the trip count, and the age of updatedAt measured
 * against nowMs.
 */
package com.lanneno.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lanneno.app.MainActivity;
import com.lanneno.app.R;

import java.util.Locale;

/**
 * Home-screen "Today" logbook-summary widget. Mirrors CheapestWidgetProvider:
 * reads the snapshot stored in LogbookWidgetState and renders it.
 */
public class LogbookWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_REFRESH = "com.lanneno.app.widget.LOGBOOK_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the custom action is handled here, because super.onReceive already dispatches the
        // standard widget broadcasts.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The array is empty when no widget is placed, and then nothing is redrawn.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, LogbookWidgetProvider.class));
            onUpdate(context, manager, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            manager.updateAppWidget(id, build(context, System.currentTimeMillis()));
        }
    }

    static RemoteViews build(Context context, long nowMs) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_logbook);

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.logbook_widget_root, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        LogbookWidgetState.Snapshot s = LogbookWidgetState.read(context);

        // Only the never-written case gets a placeholder. There is no separate no-data branch,
        // because every write marks the snapshot as present.
        if (LogbookWidgetState.neverWritten(context)) {
            views.setTextViewText(R.id.logbook_widget_label, context.getString(R.string.logbook_widget_label));
            views.setTextViewText(R.id.logbook_widget_km, "—");
            views.setTextViewText(R.id.logbook_widget_status, context.getString(R.string.logbook_widget_never));
            views.setTextViewText(R.id.logbook_widget_age, "");
            return views;
        }

        views.setTextViewText(R.id.logbook_widget_label, context.getString(R.string.logbook_widget_label));
        views.setTextViewText(R.id.logbook_widget_km, formatKm(s.todayKm));
        views.setTextViewText(R.id.logbook_widget_status, describeStatus(context, s));
        // Reuses the cheapest widget's age wording inside the logbook_widget_age format. For
        // example, an update 90 minutes old reads "1 hour ago".
        views.setTextViewText(R.id.logbook_widget_age, context.getString(R.string.logbook_widget_age, CheapestWidgetAge.describe(s.updatedAt, nowMs)));
        return views;
    }

    static String formatKm(double todayKm) {
        // Locale.US keeps a dot as the separator, so 12.34 gives "12.3 km" and a zero total shows
        // "0.0 km".
        return String.format(Locale.US, "%.1f km", todayKm);
    }

    static String describeStatus(Context context, LogbookWidgetState.Snapshot s) {
        String stateText = context.getString(s.loggingEnabled ? R.string.logbook_widget_logging_on : R.string.logbook_widget_logging_off);
        // tripsToday is both the plural quantity and the format argument. The resource therefore
        // picks the singular or plural wording and inserts the count.
        String tripsText = context.getResources().getQuantityString(R.plurals.logbook_widget_trips, s.tripsToday, s.tripsToday);
        return stateText + " · " + tripsText;
    }
}
