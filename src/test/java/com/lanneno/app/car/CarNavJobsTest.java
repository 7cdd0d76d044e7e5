/*
 * Drives the CarNav plugin through PhoneBridge, using the same resolve and call entry points the
 * web UI uses, and checks the app-wide car state and the stores that follow. resolve returns a
 * call's result object, call returns every message the bridge sends back, events included, and
 * drain collects events raised outside a call. CarNavState and CarNavCommands are shared across
 * the app, so start builds a fresh bridge for each test and end closes it and resets that state.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.lanneno.app.PhoneBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The CarNav plugin's calls, made through the bridge as the web UI makes them. */
@RunWith(RobolectricTestRunner.class)
public class CarNavJobsTest {
    private PhoneBridge mPhone;
    private Context mContext;

    @Before
    public void start() {
        // Store reads use the application context, the same context the plugin writes through.
        mContext = ApplicationProvider.getApplicationContext();
        // A new bridge per test means the callback ids asserted below are the first ones handed
        // out within that test.
        mPhone = new PhoneBridge();
    }

    @After
    public void end() {
        mPhone.close();
        // The car's state is app-wide: no trip or driver stop is left to the next test.
        CarNavState.phoneStopped();
        CarNavState.clear();
    }

    /**
     * The arguments alternate latitude and longitude, so an even count is expected; each pair
     * becomes one {lat, lng} object.
     */
    private static JSONArray points(double... latLng) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < latLng.length; i += 2) {
            out.put(new JSONObject().put("lat", latLng[i]).put("lng", latLng[i + 1]));
        }
        return out;
    }

    @Test
    public void updateAndStopDriveTheCarState() throws Exception {
        mPhone.resolve("CarNav", "setRoute", new JSONObject().put("points", points(-33.75, 150.69, -33.74, 150.69)));
        // The fractional distance of 420.4 comes back as the integer 420.
        mPhone.resolve("CarNav", "update", new JSONObject().put("maneuver", "left").put("cue", "Turn left onto Station Road")
                .put("road", "Station Road").put("distanceToTurnM", 420.4).put("remainingKm", 3.2)
                .put("remainingSeconds", 300).put("destination", "Depot"));
        CarNavState.Snapshot s = CarNavState.get();
        assertEquals("left", s.maneuver);
        assertEquals("Turn left onto Station Road", s.cue);
        assertEquals(420, s.distanceToTurnM);
        assertEquals(300, s.remainingSeconds);
        // stop clears both the navigation snapshot and the stored route.
        mPhone.resolve("CarNav", "stop", new JSONObject());
        assertNull(CarNavState.get());
        assertTrue(CarRouteStore.load(mContext).isEmpty());
    }

    @Test
    public void storesReadBackWhatThePhoneSet() throws Exception {
        mPhone.resolve("CarNav", "setRoute", new JSONObject().put("points", points(-33.75, 150.69, -33.74, 150.70)));
        assertEquals(2, CarRouteStore.load(mContext).size());
        assertEquals(-33.74, CarRouteStore.load(mContext).get(1).lat, 1e-9);

        // The blank detail is stored as null, the clearance is kept as given, and the vehicle
        // height and the on-route total are stored alongside the items.
        mPhone.resolve("CarNav", "setHazards", new JSONObject().put("totalOnRoute", 3).put("vehicleHeightM", 4.3)
                .put("items", new JSONArray().put(new JSONObject().put("kind", "low_bridge").put("label", "Too low")
                        .put("lat", -33.745).put("lng", 150.7).put("clearanceM", 3.8).put("detail", " "))));
        List<CarHazards.Hazard> hazards = CarHazardStore.load(mContext);
        assertEquals(1, hazards.size());
        assertEquals(3.8, hazards.get(0).clearanceM, 1e-9);
        assertNull(hazards.get(0).detail);
        assertEquals(4.3, CarHazardStore.loadHeight(mContext), 1e-6);
        assertEquals(3, CarHazardStore.loadTotal(mContext));

        // The brand " BP " reads back trimmed, and the pin's price of 183.5 comes from its single
        // diesel entry.
        mPhone.resolve("CarNav", "setFuelPins", new JSONObject().put("selected", "diesel")
                .put("types", new JSONArray().put("diesel").put("U91"))
                .put("items", new JSONArray().put(new JSONObject().put("name", "BP").put("lat", -33.73).put("lng", 150.705)
                        .put("brand", " BP ").put("prices", new JSONArray()
                                .put(new JSONObject().put("type", "diesel").put("cpl", 183.5).put("at", 1000L))))));
        assertEquals("diesel", CarFuelStore.selectedType(mContext));
        assertEquals(2, CarFuelStore.loadTypes(mContext).size());
        CarFuelPins.Pin pin = CarFuelStore.load(mContext).get(0);
        assertEquals("BP", pin.brand);
        assertEquals(183.5, pin.priceCpl, 1e-9);

        // The second item has no coordinates and is dropped, while the phone's total of 11 is
        // stored as sent.
        mPhone.resolve("CarNav", "setSavedPlaces", new JSONObject().put("totalOnPhone", 11)
                .put("items", new JSONArray().put(new JSONObject().put("label", "Home").put("kind", "home")
                        .put("lat", -33.76).put("lng", 150.7)).put(new JSONObject().put("label", "No point"))));
        assertEquals(1, CarSavedStore.load(mContext).size());
        assertEquals(11, CarSavedStore.loadTotal(mContext));

        mPhone.resolve("CarNav", "setRecents", new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("label", "Depot").put("lat", -33.73).put("lng", 150.71).put("at", 5L))));
        CarRecentDestinations.Entry recent = CarRecentStore.load(mContext).get(0);
        assertEquals("Depot", recent.label);

        // No fetch time is sent, yet the snapshot reads back with one greater than zero.
        mPhone.resolve("CarNav", "setNearby", new JSONObject().put("anchorLat", -33.74).put("anchorLng", 150.7)
                .put("kinds", new JSONArray().put(new JSONObject().put("kind", "rest_area").put("label", "Rest area")))
                .put("places", new JSONArray().put(new JSONObject().put("kind", "rest_area").put("name", "Kingswood")
                        .put("lat", -33.73).put("lng", 150.7).put("detail", "Tables"))));
        CarNearby.Snapshot nearby = CarNearbyStore.load(mContext);
        assertEquals("Rest area", nearby.kinds.get(0).label);
        assertEquals("Tables", nearby.places.get(0).detail);
        assertTrue(nearby.fetchedAtMs > 0);
    }

    @Test
    public void vehicleRoundTripsAndAnnouncesItsChange() throws Exception {
        // Stamps are whole epoch milliseconds, as Date.now() sends them.
        long stamp = 1_765_000_000_000L;
        // With no stored profile, getVehicle answers with an empty object.
        assertEquals(0, mPhone.resolve("CarNav", "getVehicle", new JSONObject()).length());
        // addListener sends nothing back of its own.
        assertTrue(mPhone.call("CarNav", "addListener", new JSONObject().put("eventName", "vehicleChanged")).isEmpty());
        List<JSONObject> sent = mPhone.call("CarNav", "setVehicle", new JSONObject().put("heightM", 4.3)
                .put("weightT", 22.5).put("lengthM", 12.5).put("presetId", "rigid").put("updatedAt", stamp));
        // A changed profile yields two messages, whereas the identical repeat below yields one, so
        // the extra message comes from the change.
        assertEquals(2, sent.size());
        assertEquals("2", sent.get(1).getString("callbackId"));
        JSONObject vehicle = mPhone.resolve("CarNav", "getVehicle", new JSONObject());
        assertEquals(4.3, vehicle.getDouble("heightM"), 1e-6);
        // No width is sent, yet 2.5 reads back, so a width is filled in when the profile is
        // stored.
        assertEquals(2.5, vehicle.getDouble("widthM"), 1e-6);
        assertEquals("rigid", vehicle.getString("presetId"));
        assertEquals(stamp, vehicle.getLong("updatedAt"));
        // The same profile again changes nothing and raises no event.
        assertEquals(1, mPhone.call("CarNav", "setVehicle", new JSONObject().put("heightM", 4.3)
                .put("weightT", 22.5).put("lengthM", 12.5).put("presetId", "rigid").put("updatedAt", stamp)).size());
        // An older profile does not replace a newer one.
        mPhone.resolve("CarNav", "setVehicle", new JSONObject().put("heightM", 3.1)
                .put("weightT", 8.0).put("lengthM", 7.0).put("updatedAt", stamp - 1000));
        // The profile stamped 1000 ms earlier leaves the stored height at 4.3.
        assertEquals(4.3, mPhone.resolve("CarNav", "getVehicle", new JSONObject()).getDouble("heightM"), 1e-6);
        // Invalid dimensions stamped later clear the stored profile.
        mPhone.resolve("CarNav", "setVehicle", new JSONObject().put("heightM", 0).put("updatedAt", stamp + 1000));
        // A zero height stamped later leaves no profile, so getVehicle again returns an empty
        // object.
        assertEquals(0, mPhone.resolve("CarNav", "getVehicle", new JSONObject()).length());
    }

    @Test
    public void carSideRequestsReachThePhone() throws Exception {
        mPhone.call("CarNav", "addListener", new JSONObject().put("eventName", "stopRequested"));
        mPhone.call("CarNav", "addListener", new JSONObject().put("eventName", "navigateRequested"));
        // The two listeners were registered in this order, so the stop event arrives under id 1
        // and the navigate event under id 2.
        CarNavCommands.requestStop();
        CarNavCommands.requestNavigateTo("geo:-33.73,150.71?q=-33.73,150.71(Depot)");
        List<JSONObject> events = mPhone.drain();
        assertEquals("1", events.get(0).getString("callbackId"));
        assertEquals("2", events.get(1).getString("callbackId"));
        assertEquals("geo:-33.73,150.71?q=-33.73,150.71(Depot)", events.get(1).getJSONObject("data").getString("uri"));

        // With no listener attached the requests wait until the web UI consumes them, once.
        CarNavCommands.setListener(null);
        // With the listener removed, these requests are held for the web UI instead of being sent
        // as events.
        CarNavCommands.requestStop();
        CarNavCommands.requestNavigateTo("geo:-33.73,150.71");
        // The first consume reports a stop pending and clears it, so the second returns false.
        assertTrue(mPhone.resolve("CarNav", "consumePendingStop", new JSONObject()).getBoolean("pending"));
        assertFalse(mPhone.resolve("CarNav", "consumePendingStop", new JSONObject()).getBoolean("pending"));
        // The held navigate request keeps its URI exactly as requested.
        JSONObject navigate = mPhone.resolve("CarNav", "consumePendingNavigate", new JSONObject());
        assertEquals("geo:-33.73,150.71", navigate.getString("uri"));
        // The first consume marks the request fresh, and consuming again returns a null uri.
        assertTrue(navigate.getBoolean("fresh"));
        assertTrue(mPhone.resolve("CarNav", "consumePendingNavigate", new JSONObject()).isNull("uri"));
    }
}
