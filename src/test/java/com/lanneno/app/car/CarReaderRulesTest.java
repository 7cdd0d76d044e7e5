/*
 * Checks the car's own network readers against a local ReplacementServer. It covers the
 * CarReadGate that paces reads, the nearby, fuel, hazard and bridge readers writing into their
 * stores, and the stations reader's ordering and error path. The fuel and hazard gates are static,
 * so start resets their private fields by reflection before each test. Reads that complete
 * asynchronously are awaited with CarHost.awaitMain until the store shows the expected data.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import replacement.ReplacementServer;

/** The car's own readers: their pacing, where their reads land, and their failures. */
@RunWith(RobolectricTestRunner.class)
public class CarReaderRulesTest {
    private Context mContext;

    @Before
    public void start() throws Exception {
        // The local server is started before any reader runs, and later tests count on it still
        // running.
        ReplacementServer.ensureStarted();
        mContext = ApplicationProvider.getApplicationContext();
        // The readers' gates are app-wide: each test starts as the app's first read.
        for (CarReadGate gate : new CarReadGate[] {CarFuelAround.GATE, CarRoadHazards.AROUND_GATE}) {
            // A start time of zero with no read in flight makes each gate behave as if it had
            // never been used.
            ReflectionHelpers.setField(gate, "mLastStartMs", 0L);
            ReflectionHelpers.setField(gate, "mInFlight", false);
        }
    }

    @Test
    public void gatePacesReadsAndReportsStaleData() {
        // In this gate a second start is refused while one read is in flight, and within the
        // 60-second interval a move of 0.001 degrees (about 111 m) is refused while one of 0.05
        // degrees (about 5.6 km) is allowed.
        CarReadGate gate = new CarReadGate(60_000L, 3.0);
        assertTrue(gate.tryStart(1_000L, -33.75, 150.70));
        assertFalse("one read at a time", gate.tryStart(2_000L, -33.75, 150.70));
        gate.finished(2_000L, true);
        assertFalse("too soon, too close", gate.tryStart(30_000L, -33.751, 150.70));
        assertTrue("moved far enough", gate.tryStart(30_000L, -33.70, 150.70));
        // This failed finish leaves the success at 2,000 as the last one, and staleness is
        // measured from it.
        gate.finished(31_000L, false);
        // After the failure, ages short of STALE_AFTER_MS since the last success still give -1,
        // and 20 minutes after it gives 20.
        assertEquals(-1, gate.staleMinutes(2_000L + CarReadGate.STALE_AFTER_MS - 1));
        assertEquals(20, gate.staleMinutes(2_000L + 20 * 60_000L));
        assertEquals("Road hazards 20 min old", CarReadGate.staleNotice("Road hazards", 20));
        assertNull(CarReadGate.staleNotice("Road hazards", -1));
        // A later success clears the stale report, so -1 comes back even an hour on.
        assertTrue(gate.tryStart(200_000L, -33.70, 150.70));
        gate.finished(200_000L, true);
        assertEquals(-1, gate.staleMinutes(200_000L + 60 * 60_000L));
    }

    @Test
    public void nearbyReadLandsInTheCatalogueAndChargingSites() throws Exception {
        CarNearbyAround.read(mContext, -33.74, 150.70);
        CarNearby.Snapshot read = CarNearbyStore.load(mContext);
        List<String> kinds = new ArrayList<>();
        for (CarNearby.Kind k : read.kinds) kinds.add(k.kind);
        // The catalogue's kinds arrive in this fixed order.
        assertEquals(Arrays.asList("ev_charger", "truck_parking", "rest_area", "weigh_station", "toilet"), kinds);
        // The truck bay is truck parking, not plain parking, and the EV-only servo is a charging site.
        boolean tesla = false;
        for (CarNearby.Place p : read.places) {
            assertFalse(p.name, "parking".equals(p.kind));
            tesla |= p.name.startsWith("Tesla") && "ev_charger".equals(p.kind);
        }
        assertTrue(tesla);
        // A fresh phone push holds the car's own read off.
        CarNearbyStore.save(mContext, new CarNearby.Snapshot(0, 0, 1L, Collections.emptyList(),
                Arrays.asList(new CarNearby.Place("water", "Phone tap", -33.7, 150.7, null))));
        // Because the place saved just above survives this read, the car's own read wrote nothing
        // over it.
        CarNearbyAround.read(mContext, -33.74, 150.70);
        assertEquals("Phone tap", CarNearbyStore.load(mContext).places.get(0).name);
    }

    @Test
    public void fuelHazardAndBridgeReadsLandInTheirStores() throws Exception {
        CarFuelAround.refresh(mContext, -33.70, 150.70);
        // refresh returns before its read lands, so the test waits on the main looper until the
        // store fills.
        CarHost.awaitMain(() -> !CarFuelStore.loadAll(mContext).isEmpty());
        List<String> servos = new ArrayList<>();
        for (CarFuelPins.Pin p : CarFuelStore.loadAll(mContext)) servos.add(p.name);
        // BP Highway must appear among the fuel pins, while the charging site does not.
        assertTrue(servos.toString(), servos.contains("BP Highway") && !servos.contains("Tesla Supercharger Penrith"));

        List<CarRoute.Point> route = Arrays.asList(new CarRoute.Point(-33.75, 150.70),
                new CarRoute.Point(-33.73, 150.70), new CarRoute.Point(-33.73, 150.69));
        CarRoadHazards.loadAround(mContext, -33.69, 150.75);
        CarBridges.loadForRoute(mContext, route);
        // Hazards around the point and bridges along the route go into one store, and four entries
        // in all are awaited.
        CarHost.awaitMain(() -> CarHazardStore.load(mContext).size() == 4);
        List<String> kinds = new ArrayList<>();
        for (CarHazards.Hazard h : CarHazardStore.load(mContext)) kinds.add(h.kind + " " + h.clearanceM);
        assertTrue(kinds.toString(), kinds.containsAll(Arrays.asList("roadwork null", "flood null",
                "low_bridge 3.8", "low_bridge 5.2")));
        // Of the bridges at 3.8 m and 5.2 m, only the 3.8 m one is lower than a 4.3 m vehicle.
        assertEquals(1, CarBridgeFit.wontFitCount(CarHazardStore.load(mContext), 4.3));
    }

    @Test
    public void stationsAnswerNearestFirstAndFailuresReachOnError() throws Exception {
        // Two stations come back, the nearest first.
        List<CarStations.Station> stations = CarStations.read(-33.75, 150.70, 10, 2);
        assertEquals(2, stations.size());
        assertEquals("Shell High Street", stations.get(0).name);
        assertEquals(195.9, stations.get(0).priceFor("DIESEL").cpl, 1e-9);
        // priceFor returns null for a fuel the station does not list; fuel types are queried here
        // in capitals.
        assertNull(stations.get(0).priceFor("U91"));

        // With the server stopped, the callback's onError receives NO_CONNECTION, and the finally
        // block restarts the server so later tests can still reach it.
        ReplacementServer.stop();
        String[] error = new String[1];
        try {
            CarStations.near(-33.75, 150.70, 10, 5, new CarStations.Callback() {
                @Override
                public void onStations(List<CarStations.Station> s, double radiusKm) {
                    error[0] = "answered";
                }

                @Override
                public void onError(String message) {
                    error[0] = message;
                }
            });
            CarHost.awaitMain(() -> error[0] != null);
        } finally {
            ReplacementServer.ensureStarted();
        }
        assertEquals(CarStations.NO_CONNECTION, error[0]);
    }
}
