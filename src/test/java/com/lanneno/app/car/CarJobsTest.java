package com.lanneno.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.car.app.HostInfo;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Trip;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import replacement.ReplacementServer;

/** The car jobs C1-C13, each from the car app's start with app-testing playing the host. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {
    /** Near node B of the replacement server's road grid, on High Street. */
    static final double B_LAT = -33.750, B_LNG = 150.700;
    /** Node H, on the Great Western Highway. */
    static final double H_LAT = -33.730, H_LNG = 150.700;

    private CarHost mHost;

    @Before
    public void start() throws Exception {
        ReplacementServer.ensureStarted();
        CarNavState.phoneStopped();
        CarNavState.clear();
        mHost = new CarHost(new Intent(), true);
        mHost.giveSurface(800, 480);
    }

    @After
    public void end() {
        mHost.controller.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED);
        CarHost.idle();
    }

    @Test
    public void sessionStartsOnTheMapForValidHostsOnly() {
        assertFalse(mHost.validator.isValidHost(new HostInfo("com.example.notahost", 4321)));
        assertTrue(mHost.top() instanceof NavigationScreen);
        NavigationTemplate browse = (NavigationTemplate) mHost.template();
        assertNull(browse.getNavigationInfo());
        assertNotNull(CarHost.action(browse.getActionStrip(), "Where to?"));
        assertFalse(mHost.map().isNavFollowing());
    }

    @Test
    public void phoneCueBecomesTheTemplateAndTheHostTrip() throws Exception {
        CarNavState.set(CarNavState.snapshotFrom(new JSONObject().put("maneuver", "right")
                .put("cue", "Turn right onto Station Road").put("road", "Station Road")
                .put("distanceToTurnM", 437).put("remainingKm", 2.5).put("remainingSeconds", 240)
                .put("destination", "Depot")));
        CarHost.idle();
        NavigationTemplate nav = (NavigationTemplate) mHost.template();
        RoutingInfo routing = (RoutingInfo) nav.getNavigationInfo();
        assertEquals("Turn right onto Station Road", routing.getCurrentStep().getCue().toString());
        assertEquals(425, routing.getCurrentDistance().getDisplayDistance(), 0.01);
        assertEquals(1, mHost.navigation().getNavigationStartedCount());
        Trip trip = mHost.navigation().getTripsSent().get(mHost.navigation().getTripsSent().size() - 1);
        assertEquals("Turn right onto Station Road", trip.getSteps().get(0).getCue().toString());

        CarNavState.clear();
        CarHost.idle();
        assertEquals(1, mHost.navigation().getNavigationEndedCount());
        ActionStrip map = ((NavigationTemplate) mHost.template()).getMapActionStrip();
        double zoom = mHost.viewport().zoom();
        CarHost.click(map.getActions().get(0));
        assertEquals(zoom + 1, mHost.viewport().zoom(), 1e-9);
        CarHost.click(map.getActions().get(1));
        assertEquals(zoom, mHost.viewport().zoom(), 1e-9);
        mHost.map().setPanMode(true);
        assertFalse(mHost.map().isFollowing());
        CarHost.click(map.getActions().get(2));
        assertTrue(mHost.map().isFollowing());
    }

    @Test
    public void whereToListsSavedAndRecentPlacesAndPreviewsOne() {
        CarSavedStore.save(mHost.app, Arrays.asList(
                new CarSavedPlaces.Place("Depot", "work", H_LAT, H_LNG)), 1);
        CarRecentStore.save(mHost.app, Arrays.asList(
                new CarRecentDestinations.Entry("Kingswood rest area", -33.7303, 150.7003, 1L)));
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        CarHost.click(CarHost.action(((NavigationTemplate) mHost.template()).getActionStrip(), "Where to?"));
        assertTrue(mHost.top() instanceof CarDestinationsScreen);
        Template list = mHost.template();
        assertEquals(Arrays.asList("Search", "Depot", "Kingswood rest area"), CarHost.rowTitles(list));
        CarHost.click(CarHost.row(list, "Depot"));
        assertTrue(mHost.top() instanceof CarRoutePreviewScreen);
        assertEquals("Depot", ((RoutePreviewNavigationTemplate) mHost.template()).getTitle().toString());
    }

    @Test
    public void previewRoutesAroundALowBridgeAndStartHandsOver() throws Exception {
        CarVehicleStore.saveProfile(mHost.app,
                new CarVehicleStore.Dims(4.3, 2.5, 12.5, 22.5, 9.0, false, null, 1L));
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        mHost.screens().push(new CarRoutePreviewScreen(mHost.car, null, H_LAT, H_LNG, "Highway"));
        assertTrue(((RoutePreviewNavigationTemplate) mHost.template()).isLoading());
        CarHost.awaitMain(() -> !((RoutePreviewNavigationTemplate) mHost.template()).isLoading());
        RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) mHost.template();
        Row summary = (Row) preview.getItemList().getItems().get(0);
        assertTrue(summary.getTexts().get(1).toString(), summary.getTexts().get(1).toString().contains(" high, 22.5"));
        // Straight up Castlereagh Road is 2.2 km; the detour round the 3.8 m bridge is longer.
        java.util.List<CarRoute.Point> previewed = org.robolectric.util.ReflectionHelpers.getField(mHost.map(), "mPreview");
        assertTrue(CarBridges.distanceToLineM(previewed, -33.745, 150.700) > 100);

        CarNavCommands.setListener(null);
        CarHost.click(preview.getNavigateAction());
        assertTrue(org.robolectric.util.ReflectionHelpers.<CarTrip>getField(mHost.session, "mTrip").isActive());
        assertTrue(CarNavCommands.consumePendingNavigate().uri.startsWith("geo:-33.730000,150.700000"));
        assertTrue(mHost.top() instanceof NavigationScreen);
    }
}
