/*
 * Each test gets a fresh MainActivity through PhoneBridge in start and closes it in end, so plugin
 * listeners do not carry over between tests. A test posts plugin calls the way the web side does,
 * then reads the results from Robolectric's shadows: the requested permission, the views the
 * shadow AppWidgetManager rendered for each widget, and the quick settings tile's state. Where a
 * result lands on the main thread, the test idles the main looper before reading it.
 */
package com.lanneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.lanneno.app.widget.CheapestFuelTileService;
import com.lanneno.app.widget.CheapestWidgetProvider;
import com.lanneno.app.widget.LogbookWidgetProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The phone's plugins, widgets and tile, each started as the web UI starts it: a call posted to
 * the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    /**
     * Replaced partway through the background location test, so end always closes whichever bridge
     * is current.
     */
    private PhoneBridge mPhone;
    private Application mApp;
    /**
     * Creates widgets for a provider class and returns each widget's current rendered view by its
     * id.
     */
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void start() {
        mApp = ApplicationProvider.getApplicationContext();
        mPhone = new PhoneBridge();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    @After
    public void end() {
        mPhone.close();
    }

    /**
     * The id must name a TextView inside root's tree; a missing id makes findViewById return null
     * and this throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap on a widget opens the app. */
    private void assertTapOpensTheApp(View root) {
        // performClick returns true only when root has a click listener; the launched intent is
        // then read back from the shadow application.
        assertTrue(root.performClick());
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void backgroundLocationAnswersGrantedAndAsksWhenNot() throws Exception {
        assertFalse(mPhone.resolve("BackgroundLocation", "checkAlways", new JSONObject())
                .getBoolean("granted"));
        // Not granted: the system is asked, and a denial still resolves, with granted false.
        List<JSONObject> none = mPhone.call("BackgroundLocation", "requestAlways", new JSONObject());
        // Without the permission, requestAlways sends nothing back yet: the plugin waits for the
        // system's answer to the permission prompt.
        assertTrue(none.isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(mPhone.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked.requestedPermissions[0]);
        // The denial is delivered by calling the activity's result method directly, as the system
        // would after the prompt.
        mPhone.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The answer goes through the bridge thread before it reaches the main looper, so the test
        // waits for that thread first and then drains; the last message is the answer.
        mPhone.awaitBridge();
        List<JSONObject> denied = mPhone.drain();
        assertFalse(denied.get(denied.size() - 1).getJSONObject("data").getBoolean("granted"));

        // Once granted, both calls resolve straight away with granted true, with no prompt in
        // between.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(mPhone.resolve("BackgroundLocation", "checkAlways", new JSONObject())
                .getBoolean("granted"));
        assertTrue(mPhone.resolve("BackgroundLocation", "requestAlways", new JSONObject())
                .getBoolean("granted"));

        // The app's second launch answers as the first did.
        mPhone.close();
        // The grant lives on the shadow application, so a second activity started after close
        // still sees it.
        mPhone = new PhoneBridge();
        assertTrue(mPhone.resolve("BackgroundLocation", "checkAlways", new JSONObject())
                .getBoolean("granted"));
    }

    @Test
    public void cheapestPublishRefreshesTheWidgetAndTheTile() throws Exception {
        // Before any publish, the widget shows the prompt to open the app.
        int id = mWidgets.createWidget(CheapestWidgetProvider.class, R.layout.widget_cheapest);
        // Never told yet.
        assertEquals("Open the app to find fuel nearby", text(mWidgets.getViewFor(id), R.id.widget_station));
        Tile tile = startedTile();
        assertEquals("Open the app to find fuel nearby", tile.getSubtitle().toString());

        // The values are chosen to show rounding: 172.94 shows as "172.9", 1.52 km as "1.5 km",
        // and a report 300 seconds old as "5 minutes ago". The widget's label shows the fuel type
        // in upper case, while the tile shows it in lower case.
        mPhone.resolve("CheapestWidget", "publish", new JSONObject()
                .put("priceCpl", 172.94).put("fuelType", "u91").put("station", "BP Kingswood")
                .put("suburb", "Penrith").put("distanceKm", 1.52)
                .put("reportedAt", Instant.now().minusSeconds(300).toString()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = mWidgets.getViewFor(id);
        assertEquals("Cheapest U91", text(view, R.id.widget_label));
        assertEquals("172.9", text(view, R.id.widget_price));
        assertEquals("BP Kingswood, Penrith · 1.5 km", text(view, R.id.widget_station));
        assertEquals("Reported 5 minutes ago", text(view, R.id.widget_age));
        assertTapOpensTheApp(view.findViewById(R.id.widget_root));
        // The tile shows the price, and its tap opens the app.
        CheapestFuelTileService service =
                Robolectric.buildService(CheapestFuelTileService.class).create().get();
        AtomicReference<PendingIntent> started = new AtomicReference<>();
        // IQSService is hidden, so the test builds a proxy for it. The proxy keeps the
        // PendingIntent passed as startActivity's second argument and returns null for every other
        // method; it is swapped into the service's field so that onClick's launch can be
        // inspected.
        Class<?> qs = Class.forName("android.service.quicksettings.IQSService");
        ReflectionHelpers.setField(service, "mService", Proxy.newProxyInstance(
                qs.getClassLoader(), new Class<?>[] {qs}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivity")) {
                        started.set((PendingIntent) args[1]);
                    }
                    return null;
                }));
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        // Only the start is checked, so anything the tile adds after the age is ignored.
        assertTrue(service.getQsTile().getSubtitle().toString().startsWith("172.9¢ u91 · 5 minutes ago"));
        service.onClick();
        Intent opens = shadowOf(started.get()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // A reportedAt that is not a full instant is stored as no current price.
        mPhone.resolve("CheapestWidget", "publish", new JSONObject()
                .put("priceCpl", 170.0).put("reportedAt", "2026-12-01"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A report time that is not a full instant counts as no price. The widget shows "No
        // current price nearby" with a dash for the price, while the tile falls back to the same
        // prompt it shows before any publish.
        assertEquals("No current price nearby", text(mWidgets.getViewFor(id), R.id.widget_station));
        assertEquals("—", text(mWidgets.getViewFor(id), R.id.widget_price));
        assertEquals("Open the app to find fuel nearby", startedTile().getSubtitle().toString());

        mPhone.resolve("CheapestWidget", "clear", new JSONObject());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clearing leaves the widget in the same no-price state that the bad report time produced.
        assertEquals("No current price nearby", text(mWidgets.getViewFor(id), R.id.widget_station));
    }

    @Test
    public void logbookPublishRendersAndRejectsWithoutItsFields() throws Exception {
        int id = mWidgets.createWidget(LogbookWidgetProvider.class, R.layout.widget_logbook);
        assertEquals("Open the app to start the logbook", text(mWidgets.getViewFor(id), R.id.logbook_widget_status));

        // 12.34 shows as "12.3 km", a count of 1 as "1 trip", and an updatedAt of now as "Updated
        // just now".
        mPhone.resolve("LogbookWidget", "publish", new JSONObject().put("todayKm", 12.34)
                .put("tripCountToday", 1).put("loggingEnabled", true)
                .put("updatedAt", Instant.now().toString()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = mWidgets.getViewFor(id);
        assertEquals("12.3 km", text(view, R.id.logbook_widget_km));
        assertEquals("Logging on · 1 trip", text(view, R.id.logbook_widget_status));
        assertEquals("Updated just now", text(view, R.id.logbook_widget_age));
        assertTapOpensTheApp(view.findViewById(R.id.logbook_widget_root));

        // One payload lacks todayKm and the other has an unreadable updatedAt; both get the same
        // rejection. call is used here because resolve throws on a rejected answer.
        for (JSONObject bad : new JSONObject[] {
                new JSONObject().put("updatedAt", Instant.now().toString()),
                new JSONObject().put("todayKm", 3.0).put("updatedAt", "yesterday")}) {
            List<JSONObject> answer = mPhone.call("LogbookWidget", "publish", bad);
            JSONObject last = answer.get(answer.size() - 1);
            assertFalse(last.getBoolean("success"));
            assertEquals("todayKm and a valid updatedAt are required",
                    last.getJSONObject("error").getString("message"));
        }
        // The rejected publishes left the last snapshot showing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The rejected publishes did not touch the stored snapshot, so the earlier distance still
        // shows.
        assertEquals("12.3 km", text(mWidgets.getViewFor(id), R.id.logbook_widget_km));
    }

    /**
     * Builds a new tile service on each call, so the tile reflects the snapshot stored at that
     * moment; mService is not replaced here, so this tile is only read, never clicked.
     */
    private Tile startedTile() {
        CheapestFuelTileService service =
                Robolectric.buildService(CheapestFuelTileService.class).create().get();
        service.onStartListening();
        return service.getQsTile();
    }
}
