/*
 * Tests routing and trip rules under Robolectric: the route service behind a local
 * ReplacementServer, bridge avoidance with stubbed lookups, and the mapping of numeric manoeuvre
 * types to the host's Maneuver types. It also covers the low-bridge alert with its one-time card,
 * the cheapest-fuel pick, and the stops listed ahead. Most tests use NORTH with the fix at
 * -33.745, halfway up its first leg, so a point counts as ahead when it lies north of that
 * latitude and near longitude 150.70.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.car.app.navigation.model.Maneuver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer;

/** Routing and the trip's rules: the route service, avoidance, manoeuvres, bridges, fuel, stops. */
@RunWith(RobolectricTestRunner.class)
public class CarRoutingRulesTest {
    /**
     * The route runs due north along 150.70 in two legs of 0.01 degrees latitude, about 1.11 km
     * each.
     */
    private static final List<CarRoute.Point> NORTH = Arrays.asList(new CarRoute.Point(-33.75, 150.70),
            new CarRoute.Point(-33.74, 150.70), new CarRoute.Point(-33.73, 150.70));

    @Test
    public void routerReadsTheServiceAndReportsNoRoute() throws Exception {
        ReplacementServer.ensureStarted();
        // A failed route surfaces here as an AssertionError carrying CarRouter.NO_ROUTE, as the
        // catch below shows.
        CarRouter.Route route = CarJobsTest.route(-33.75, 150.69, -33.73, 150.71, null);
        assertEquals(CarRouter.Costing.AUTO, route.costing);
        assertEquals("depart", route.maneuvers.get(0).type);
        assertEquals("destination", route.maneuvers.get(route.maneuvers.size() - 1).type);
        assertEquals(-33.73, route.points.get(route.points.size() - 1).lat, 1e-6);
        // Node C and Nepean Hospital join the grid at one junction, yet are distinct places.
        List<CarRoute.Point> toHospital = CarJobsTest.route(-33.75, 150.71, -33.76, 150.713, null).points;
        assertEquals(-33.76, toHospital.get(toHospital.size() - 1).lat, 1e-6);
        try {
            // Routing a point to itself must fail, so reaching the next line means it did not.
            CarJobsTest.route(-33.75, 150.69, -33.75, 150.69, null);
            throw new IllegalStateException("routed to itself");
        } catch (AssertionError expected) {
            assertEquals(CarRouter.NO_ROUTE, expected.getMessage());
        }
        // Only a 400 status with error code 442 counts as having no path at the vehicle's
        // dimensions, and the same body with a 500 status does not.
        assertTrue(CarRouter.isNoPathAtDimensions(400, "{\"error_code\":442}"));
        assertFalse(CarRouter.isNoPathAtDimensions(500, "{\"error_code\":442}"));
    }

    @Test
    public void avoidanceGivesUpWithTheLowestBlockerWhenEveryRouteMeetsOne() {
        CarRouter.Route route = new CarRouter.Route(NORTH, Collections.emptyList(), 2.2, 200, "H");
        CarBridgeAvoidance.Bridge low = new CarBridgeAvoidance.Bridge("a", "Low", -33.745, 150.70, 3.6);
        CarBridgeAvoidance.Bridge lower = new CarBridgeAvoidance.Bridge("b", "Lower", -33.735, 150.70, 3.4);
        CarBridgeAvoidance.Bridge off = new CarBridgeAvoidance.Bridge("c", "Off", -33.735, 150.71, 2.0);
        // The stubs always return all three bridges and reroute to the same route, so every pass
        // meets a blocker and the original route comes back after one pass.
        CarRouter.AvoidResult result = CarRouter.avoidBridgesBounded(route, 4.3,
                points -> Arrays.asList(low, lower, off), excluded -> route);
        assertSame(route, result.route);
        // blockedBy is the lowest blocker, Lower at 3.4 m rather than Low at 3.6 m.
        assertEquals("Lower", result.blockedBy.name);
        assertEquals(1, result.passes);
        // Each excluded bridge becomes a lat/lon object written with seven decimals.
        assertEquals("[{\"lat\":-33.7450000,\"lon\":150.7000000}]",
                CarBridgeAvoidance.excludeLocationsJson(Arrays.asList(low)));
        // Off lies 0.01 degrees east of the route and is not counted, while Low and Lower, both
        // under 4.3 m, are.
        assertEquals(2, CarBridgeAvoidance.confidentBlockers(NORTH, Arrays.asList(low, lower, off), 4.3).size());
        // At a height of 3.4, a clearance of exactly 3.4 does not block, so neither bridge counts.
        assertTrue(CarBridgeAvoidance.confidentBlockers(NORTH, Arrays.asList(low, lower), 3.4).isEmpty());
    }

    @Test
    public void maneuversMapValhallaTypesToTheHostsTypes() {
        // Type 10 maps to a normal right turn, 14 to a sharp left and 6 to the destination, while
        // 99 names "unknown" and null gives TYPE_UNKNOWN.
        assertEquals(Maneuver.TYPE_TURN_NORMAL_RIGHT, CarManeuvers.typeFor(CarManeuvers.nameForValhallaType(10)));
        assertEquals(Maneuver.TYPE_TURN_SHARP_LEFT, CarManeuvers.typeFor(CarManeuvers.nameForValhallaType(14)));
        assertEquals(Maneuver.TYPE_DESTINATION, CarManeuvers.typeFor(CarManeuvers.nameForValhallaType(6)));
        assertEquals("unknown", CarManeuvers.nameForValhallaType(99));
        assertEquals(Maneuver.TYPE_UNKNOWN, CarManeuvers.typeFor(null));
    }

    @Test
    public void bridgeAlertWordsTheNextBridgeAheadAndCardsItOnce() {
        List<CarHazards.Hazard> hazards = Arrays.asList(
                new CarHazards.Hazard("low_bridge", "", "Behind", -33.748, 150.70, 3.0),
                new CarHazards.Hazard("low_bridge", "", "Beside", -33.740, 150.705, 3.0),
                new CarHazards.Hazard("low_bridge", "", "Ahead", -33.735, 150.70, 4.4));
        // Behind lies south of the fix and Beside sits 0.005 degrees east of the line, so the next
        // bridge is Ahead, 0.01 degrees north, about 1.11 km away.
        CarBridgeAlert.Ahead ahead = CarBridgeAlert.nextBridge(NORTH, -33.745, 150.70, hazards);
        assertEquals("Ahead", ahead.bridge.detail);
        assertEquals(1.11, ahead.aheadKm, 0.01);
        CarBridgeAlert.Wording tight = CarBridgeAlert.wording(4.4, 4.2, ahead.aheadKm, "Ahead");
        // A clearance of 4.4 over a height of 4.2 reads as tight, 4.4 over 4.5 won't fit, and 4.4
        // over 3.0 gets no title; an unknown clearance gets no line.
        assertEquals("Tight: 4.4 m bridge in 1.1 km", tight.line);
        assertEquals(CarBridgeAlert.TIGHT, tight.verdict);
        assertEquals(CarBridgeAlert.WONT_FIT, CarBridgeAlert.wording(4.4, 4.5, 1, null).verdict);
        CarBridgeAlert.Wording clears = CarBridgeAlert.wording(4.4, 3.0, 1, null);
        assertNull(clears.title);
        assertNull(CarBridgeAlert.wording(null, 3.0, 1, null).line);
        CarBridgeAlert.Tracker tracker = new CarBridgeAlert.Tracker();
        // The same bridge cards once for a given verdict, a clearing verdict does not card it, and
        // reset lets it card again.
        assertTrue(tracker.shouldCard(ahead, tight.verdict));
        assertFalse(tracker.shouldCard(ahead, tight.verdict));
        assertFalse(tracker.shouldCard(ahead, clears.verdict));
        tracker.reset();
        assertTrue(tracker.shouldCard(ahead, tight.verdict));
        // With a limit of 7 the name is cut to Castle plus an ellipsis, and with a limit of 3 it
        // becomes empty.
        assertEquals("Castle\u2026", CarBridgeAlert.truncateName("Castlereagh", 7));
        assertEquals("", CarBridgeAlert.truncateName("Castlereagh", 3));
        // cleanName trims the ends and joins inner whitespace runs with single spaces, and a blank
        // name gives null.
        assertEquals("Rail bridge", CarBridgeAlert.cleanName("  Rail \n bridge "));
        assertNull(CarBridgeAlert.cleanName("   "));
    }

    @Test
    public void fuelLinePicksTheCheapestServoAheadWithinItsWindow() {
        long now = 1_000_000_000L;
        CarFuelPins.Pin behind = new CarFuelPins.Pin("Behind", -33.749, 150.70, 150.0, now,
                Arrays.asList(new CarFuelPins.Price("diesel", 150.0, now)));
        CarFuelPins.Pin dear = new CarFuelPins.Pin("Dear", -33.74, 150.70, 199.0, now,
                Arrays.asList(new CarFuelPins.Price("diesel", 199.0, now)));
        CarFuelPins.Pin cheap = new CarFuelPins.Pin("Cheap", -33.735, 150.701, 181.0, now,
                Arrays.asList(new CarFuelPins.Price("diesel", 181.0, now)));
        CarFuelPins.Pin wide = new CarFuelPins.Pin("Off the road", -33.735, 150.72, 160.0, now,
                Arrays.asList(new CarFuelPins.Price("diesel", 160.0, now)));
        Map<String, Double> floors = new HashMap<>();
        floors.put("diesel", 150.0);
        // With a diesel floor of 150, nothing is picked. Behind is south of the fix, Off the road
        // sits 0.02 degrees east, and the prices of 181 and 199 fall outside the window.
        CarFuelLine.Pick pick = CarFuelLine.pick(NORTH, -33.745, 150.70,
                Arrays.asList(behind, dear, cheap, wide), floors, now);
        assertNull("nothing ahead is inside the floor's window", pick);
        floors.put("diesel", 175.0);
        // With a floor of 175, Cheap at 181 falls inside the window while Dear at 199 still does
        // not.
        pick = CarFuelLine.pick(NORTH, -33.745, 150.70, Arrays.asList(behind, dear, cheap, wide), floors, now);
        assertEquals("Cheap", pick.pin.name);
        // A report 120,000 ms before now reads as 2 minutes ago, and the fuel type is shown in
        // capitals.
        CarFuelLine.Line line = CarFuelLine.format("diesel", 181.0, pick.aheadKm, now - 120_000L, now, "Cheap");
        assertEquals("DIESEL 181.0 in 1.1 km", line.line);
        assertEquals("Cheap · reported 2 minutes ago", line.detail);
        // floors keeps each type's lowest price across the pins, here 175 from F rather than 181
        // from Cheap.
        assertEquals(175.0, CarPriceWindow.floors(Arrays.asList(cheap, new CarFuelPins.Pin("F", 0, 0, null, 0,
                Arrays.asList(new CarFuelPins.Price("diesel", 175.0, now))))).get("diesel"), 0);
    }

    @Test
    public void stopsAheadComeInRouteOrderWithinTheirReach() {
        long now = System.currentTimeMillis();
        // The unpriced pin is left out and Past tap lies behind the fix. Servo, 0.04 degrees east,
        // is kept while Far tap, 0.05 degrees east, is dropped, and the remaining stops come in
        // route order, Loo at -33.739 before Servo at -33.731.
        List<CarRouteAhead.Stop> stops = CarRouteAhead.stopsAhead(NORTH, -33.745, 150.70,
                Arrays.asList(new CarFuelPins.Pin("Servo", -33.731, 150.74, 180.0, now),
                        new CarFuelPins.Pin("Unpriced", -33.74, 150.70, null, 0)),
                Arrays.asList(new CarNearby.Place("toilet", "Loo", -33.739, 150.701, null),
                        new CarNearby.Place("water", "Far tap", -33.739, 150.75, null),
                        new CarNearby.Place("water", "Past tap", -33.749, 150.70, null)), now);
        assertEquals(2, stops.size());
        assertEquals("Loo", stops.get(0).label);
        // A toilet is labelled Toilets, and a priced pin shows its price to one decimal followed
        // by c/L.
        assertEquals("Toilets", stops.get(0).detail);
        assertEquals("Servo", stops.get(1).label);
        assertEquals("180.0 c/L", stops.get(1).detail);
    }
}
