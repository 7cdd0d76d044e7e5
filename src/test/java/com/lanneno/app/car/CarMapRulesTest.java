/*
 * Checks the map helpers directly, without a session. The camera follow rules and the source of
 * its positions are tested step by step. So are marker selection, badges and price bands,
 * bridge-fit verdicts, and the surface recovery state machine with its fault modes and
 * system-property switches. The tests also cover the finish guard's window and framing a route in
 * the visible area. Each step feeds a value and asserts the returned verdict, so the order of
 * calls within a test is part of what is checked.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The map surface's rules: camera modes, marker budgets, bridge fit, faults and recovery. */
@RunWith(RobolectricTestRunner.class)
public class CarMapRulesTest {

    private static CarPosition at(double lat, double lng, long t) {
        // A position where only latitude, longitude and time vary. The other fields are fixed at
        // zero or false.
        return new CarPosition(lat, lng, 0f, false, 0f, false, t);
    }

    @Test
    public void cameraFollowsUntilPannedAndAgainOnRecentreOrNavigation() {
        CarMapCamera camera = new CarMapCamera();
        CarMapViewport viewport = new CarMapViewport(-25.6, 134.4, 4.0);
        viewport.setSize(800, 480);
        // The first fix moves the camera and centres on it. A second fix at the same place reports
        // no move.
        assertTrue(camera.onPosition(at(-33.75, 150.70, 1), viewport));
        assertEquals(-33.75, viewport.centreLat(), 1e-9);
        assertFalse("same place, no move", camera.onPosition(at(-33.75, 150.70, 2), viewport));
        // A pan gesture or a zoom stops follow, so later fixes leave the centre alone until
        // recentre.
        camera.onUserGesture();
        assertFalse(camera.onPosition(at(-33.70, 150.70, 3), viewport));
        assertEquals(-33.75, viewport.centreLat(), 1e-9);
        camera.onUserZoom();
        assertFalse(camera.isFollowing());
        camera.recentre(at(-33.70, 150.70, 3), viewport);
        assertTrue(camera.isFollowing());
        assertEquals(-33.70, viewport.centreLat(), 1e-9);
        camera.onUserGesture();
        // onNavigating returns true only when it changes state: it resumes follow even after a
        // gesture, and repeating the same value returns false.
        assertTrue(camera.onNavigating(true, viewport));
        assertTrue(camera.isFollowing() && camera.isNavigating());
        assertFalse(camera.onNavigating(true, viewport));
        assertTrue(camera.onNavigating(false, viewport));

        CarCameraSource source = new CarCameraSource();
        CarPosition[] got = new CarPosition[1];
        // A live fix is dropped while the first argument is true.
        source.applyLiveFix(true, at(1, 1, 1), p -> got[0] = p);
        assertNull("a simulated trip owns the map", got[0]);
        // After a simulated position, live fixes are still dropped until SIMULATION_GRACE_MS has
        // passed on the system clock.
        source.onSimulatedPosition();
        source.applyLiveFix(false, at(1, 1, 1), p -> got[0] = p);
        assertNull("a fix queued before the simulation stopped", got[0]);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(CarCameraSource.SIMULATION_GRACE_MS));
        source.applyLiveFix(false, at(1, 1, 1), p -> got[0] = p);
        assertEquals(1, got[0].lat, 0);
    }

    @Test
    public void markersKeepToTheirBudgetNearestFirst() {
        List<CarNearby.Place> places = Arrays.asList(
                new CarNearby.Place("toilet", "Far", -33.80, 150.70, null),
                new CarNearby.Place("toilet", "Near", -33.751, 150.70, null),
                new CarNearby.Place("water", "Off", -33.751, 150.70, null),
                new CarNearby.Place("rest_area", "Bay", -33.76, 150.70, null));
        // With kinds toilet and rest_area and a budget of 2, water is filtered out. Near (~110 m)
        // and Bay (~1.1 km) are kept in that order, and Far (~5.5 km) misses the budget.
        List<CarNearby.Place> shown = CarPoiMarkers.toDraw(places, Arrays.asList("toilet", "rest_area"),
                -33.75, 150.70, 2);
        assertEquals("Near", shown.get(0).name);
        assertEquals("Bay", shown.get(1).name);
        assertTrue(CarPoiMarkers.toDraw(places, Arrays.asList("toilet"), -33.75, 150.70, 0).isEmpty());
        assertEquals(0, CarPoiMarkers.capacityFor(5, 9));
        // 5 places with 3 shown gives 2 omitted. When none are omitted there is no note.
        assertEquals("2 more places here, not shown", CarPoiMarkers.omittedNote(5, 3));
        assertNull(CarPoiMarkers.omittedNote(3, 3));
        assertEquals(Arrays.asList("rest_area"), CarPoiMarkers.navigationKinds(Arrays.asList("toilet", "rest_area")));
        // Badges are taken from the labels: "Truck rest" gets U and an empty label gets ?.
        assertEquals(Arrays.asList("T", "R", "U", "?"), CarPoiMarkers.badgesFor(Arrays.asList("Toilets", "Rest", "Truck rest", "")));
        // Prices fall into bands 0 to 2 across the 170–200 range. The low end is band 0, and a
        // range of zero width gives the middle band 1.
        assertEquals(0, CarPriceBand.bandFor(170.0, 170, 200));
        assertEquals(1, CarPriceBand.bandFor(185.0, 170, 200));
        assertEquals(2, CarPriceBand.bandFor(199.0, 170, 200));
        assertEquals(1, CarPriceBand.bandFor(180.0, 180, 180));
    }

    @Test
    public void bridgeFitTellsTooLowFromTightFromClear() {
        CarHazards.Hazard bridge = new CarHazards.Hazard("low_bridge", "", null, -33.7, 150.7, 4.4);
        // Against a 4.4 m bridge, 4.5 m won't fit, 4.2 m is tight and 4.1 m clears. An unknown
        // height, or a hazard that is not a low bridge, gives UNKNOWN.
        assertEquals(CarBridgeFit.WONT_FIT, CarBridgeFit.verdict(bridge, 4.5));
        assertEquals(CarBridgeFit.TIGHT, CarBridgeFit.verdict(bridge, 4.2));
        assertEquals(CarBridgeFit.CLEARS, CarBridgeFit.verdict(bridge, 4.1));
        assertEquals(CarBridgeFit.UNKNOWN, CarBridgeFit.verdict(bridge, null));
        assertEquals(CarBridgeFit.UNKNOWN, CarBridgeFit.verdict(
                new CarHazards.Hazard("flood", "", null, -33.7, 150.7, 1.0), 4.5));
        assertEquals(1, CarBridgeFit.tightCount(Arrays.asList(bridge), 4.2));
    }

    @Test
    public void recoveryAsksOneAtATimeThenGivesUpAndFaultsRefuseAsArmed() {
        CarSurfaceRecovery recovery = new CarSurfaceRecovery();
        // In each attempt the first refusal asks to recover and a second is ignored while the
        // attempt is open. A timeout for another attempt number is stale, and only the current one
        // counts.
        for (int attempt = 1; attempt <= CarSurfaceRecovery.ATTEMPTS_MAX; attempt++) {
            assertEquals(CarSurfaceRecovery.Verdict.RECOVER, recovery.onRefused(0));
            assertEquals(CarSurfaceRecovery.Verdict.NONE, recovery.onRefused(0));
            assertFalse("a stale timer", recovery.onAttemptTimeout(attempt + 1));
            assertTrue(recovery.onAttemptTimeout(attempt));
            recovery.onNewSurface();
        }
        // Past ATTEMPTS_MAX the verdict is UNAVAILABLE once, then NONE.
        assertEquals(CarSurfaceRecovery.Verdict.UNAVAILABLE, recovery.onRefused(0));
        assertEquals(CarSurfaceRecovery.Verdict.NONE, recovery.onRefused(0));
        recovery.reset();
        recovery.onDrawn();
        assertEquals("a surface that worked is not torn down", CarSurfaceRecovery.Verdict.NONE, recovery.onRefused(0));

        // REFUSE_UNTIL_RECOVERED refuses only for argument 0. DRAW_THEN_REFUSE lets its first draw
        // through, then turns into REFUSE.
        assertTrue(CarSurfaceFault.refuses(CarSurfaceFault.Mode.REFUSE_UNTIL_RECOVERED, 0));
        assertFalse(CarSurfaceFault.refuses(CarSurfaceFault.Mode.REFUSE_UNTIL_RECOVERED, 1));
        assertFalse(CarSurfaceFault.refuses(CarSurfaceFault.Mode.DRAW_THEN_REFUSE, 0));
        assertEquals(CarSurfaceFault.Mode.REFUSE, CarSurfaceFault.afterLetThrough(CarSurfaceFault.Mode.DRAW_THEN_REFUSE));
        // The properties are taken once: a second take returns OFF and 0.
        System.setProperty("lanneno.surfaceFault", "REFUSE");
        System.setProperty("lanneno.stampBackdateMs", "3000");
        assertEquals(CarSurfaceFault.Mode.REFUSE, CarSurfaceFault.takeForNewSurface());
        assertEquals(CarSurfaceFault.Mode.OFF, CarSurfaceFault.takeForNewSurface());
        assertEquals(3000L, CarSurfaceFault.takeStampBackdate());
        assertEquals(0L, CarSurfaceFault.takeStampBackdate());
        // -1 means no earlier finish, so finishing is allowed. Otherwise it is allowed only once
        // WINDOW_MS has passed, and exactly WINDOW_MS later already counts.
        assertTrue(CarSurfaceFinishGuard.mayFinish(5_000L, -1L));
        assertFalse(CarSurfaceFinishGuard.mayFinish(5_000L, 4_000L));
        assertTrue(CarSurfaceFinishGuard.mayFinish(4_000L + CarSurfaceFinishGuard.WINDOW_MS, 4_000L));
    }

    @Test
    public void routeFitFramesTheWholeRouteInTheVisibleArea() {
        List<CarRoute.Point> route = Arrays.asList(new CarRoute.Point(-33.75, 150.69),
                new CarRoute.Point(-33.73, 150.71));
        CarMapViewport viewport = new CarMapViewport(-25.6, 134.4, 4.0);
        viewport.setSize(800, 480);
        viewport.zoomTo(10);
        // fit returns centre latitude, longitude and zoom that frame both points in the 800×480
        // area. One more zoom level loses a point, and a single point gives null.
        double[] fit = CarRouteFit.fit(route, 800, 480, 0, 0, 800, 480, viewport.zoom(), viewport.metresPerPixel());
        viewport.centreOn(fit[0], fit[1]);
        viewport.zoomTo(fit[2]);
        for (CarRoute.Point p : route) {
            assertTrue(viewport.isVisible(p.lat, p.lng, 0));
        }
        viewport.zoomBy(1);
        assertFalse(viewport.isVisible(-33.75, 150.69, 0));
        assertNull(CarRouteFit.fit(route.subList(0, 1), 800, 480, 0, 0, 800, 480, 10, 100));
    }
}
