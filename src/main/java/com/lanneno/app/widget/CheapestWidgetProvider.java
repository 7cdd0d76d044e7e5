/*
 * Draws the cheapest-fuel widget from the snapshot in CheapestWidgetState. The plugin's refresh
 * broadcast and the system's own update broadcasts both end in onUpdate, which rebuilds every
 * placed instance. build chooses between three states: never told, told with no current price, and
 * a price shown with its fuel type, place and an age measured against nowMs.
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
 * Home-screen "Cheapest fuel" widget. Renders the snapshot stored in
 * CheapestWidgetState; the age is computed against the current time at render.
 */
public class CheapestWidgetProvider extends AppWidgetProvider {

    /**
     * Sent by CheapestWidgetPlugin.refresh(). It is a different string from the logbook provider's
     * refresh action.
     */
    public static final String ACTION_REFRESH = "com.lanneno.app.widget.REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts. The custom refresh action is
        // not one of them, so it is handled below.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Looks up every placed instance of this widget. With none placed the array is empty
            // and onUpdate redraws nothing.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, CheapestWidgetProvider.class));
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
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_cheapest);

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every instance.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        CheapestWidgetState.Snapshot s = CheapestWidgetState.read(context);

        // This check must come before the hasPrice test. With no keys stored, read() also reports
        // hasPrice false, so without it a never-told widget would show the no-current-price
        // prompt.
        if (CheapestWidgetState.neverWritten(context)) {
            views.setTextViewText(R.id.widget_label, context.getString(R.string.widget_label_idle));
            views.setTextViewText(R.id.widget_price, "—");
            views.setTextViewText(R.id.widget_station, context.getString(R.string.widget_never_told));
            views.setTextViewText(R.id.widget_age, "");
            return views;
        }
        if (!s.hasPrice) {
            views.setTextViewText(R.id.widget_label, context.getString(R.string.widget_label_idle));
            views.setTextViewText(R.id.widget_price, "—");
            views.setTextViewText(R.id.widget_station, context.getString(R.string.widget_no_current));
            views.setTextViewText(R.id.widget_age, "");
            return views;
        }

        views.setTextViewText(R.id.widget_label, context.getString(R.string.widget_label_price, s.fuelType.toUpperCase()));
        views.setTextViewText(R.id.widget_price, formatCents(s.priceCpl));
        views.setTextViewText(R.id.widget_station, describePlace(s));
        views.setTextViewText(R.id.widget_age, context.getString(R.string.widget_age, CheapestWidgetAge.describe(s.reportedAt, nowMs)));
        return views;
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so 189.94 gives "189.9".
     */
    static String formatCents(double cents) {
        return String.format(Locale.US, "%.1f", cents);
    }

    /**
     * Joins only the non-empty parts, adding a separator only after existing text. For example,
     * station "Main St", suburb "Northside" and distance 2.46 give "Main St, Northside · 2.5 km".
     * A distance of 0 or less is left out.
     */
    static String describePlace(CheapestWidgetState.Snapshot s) {
        StringBuilder place = new StringBuilder(s.station == null ? "" : s.station);
        if (s.suburb != null && !s.suburb.isEmpty()) {
            if (place.length() > 0) {
                place.append(", ");
            }
            place.append(s.suburb);
        }
        if (s.distanceKm > 0) {
            if (place.length() > 0) {
                place.append(" · ");
            }
            place.append(String.format(Locale.US, "%.1f km", s.distanceKm));
        }
        return place.toString();
    }
}
