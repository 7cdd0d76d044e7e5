/*
 * Drives the car app end to end under Robolectric. Each test builds a CarHost session with an
 * 800×480 surface, then feeds it fixes through drive(). It presses actions and rows through the
 * CarHost helpers and checks the templates, the host navigation manager's counts and trips, the
 * stores and CarNavState. Routes and online lookups go to ReplacementServer, so the expected
 * roads, distances and bridge positions follow its road grid. CarNavState outlives a session, so
 * end() destroys the session, drains the main looper and clears that state. Tests that simulate an
 * app restart call end() themselves before building a new CarHost.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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

import com.lanneno.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import replacement.ReplacementServer;

/** The car app's jobs, each from the app's start with app-testing playing the host. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {
    /** Near node B of the replacement server's road grid, on High Street. */
    static final double B_LAT = -33.750, B_LNG = 150.700;
    /** Node H, on the Great Western Highway. */
    static final double H_LAT = -33.730, H_LNG = 150.700;

    /**
     * The session under test. Tests that restart the app reassign it, and end() always acts on the
     * current one.
     */
    private CarHost mHost;

    @Before
    public void start() throws Exception {
        // The route helper and the search, fuel and preview lookups go to this server, so it is
        // running before any session is created.
        ReplacementServer.ensureStarted();
        // The second argument is true here and false only at the end of the dead-surface test,
        // after fine location has been denied.
        mHost = new CarHost(new Intent(), true);
        // The map has a surface before any template, viewport or map state is read.
        mHost.giveSurface(800, 480);
    }

    @After
    public void end() {
        // The session is destroyed first, and idle() then runs the main-looper work its shutdown
        // posted, before the shared nav state is reset.
        mHost.controller.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED);
        CarHost.idle();
        // The car's state is app-wide: no trip or driver stop is left to the next test.
        CarNavState.phoneStopped();
        CarNavState.clear();
    }

    @Test
    public void sessionStartsOnTheMapForValidHostsOnly() throws Exception {
        // Android Auto lists the app by its templated car app declaration.
        assertEquals(R.xml.automotive_app_desc, mHost.app.getPackageManager().getApplicationInfo(mHost.app.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.car.application"));
        // An arbitrary package must be refused, so the validator is not left open to every host.
        assertFalse(mHost.validator.isValidHost(new HostInfo("com.example.notahost", 4321)));
        assertTrue(mHost.top() instanceof NavigationScreen);
        // With no phone cue yet, the root template is the browsing map: no navigation info, a
        // "Where to?" action and a camera that is not in navigation follow.
        NavigationTemplate browse = (NavigationTemplate) mHost.template();
        assertNull(browse.getNavigationInfo());
        assertNotNull(CarHost.action(browse.getActionStrip(), "Where to?"));
        assertFalse(mHost.map().isNavFollowing());
        // mNight is read reflectively because the day or night choice is only visible as map
        // state.
        assertEquals(Boolean.FALSE, org.robolectric.util.ReflectionHelpers.getField(mHost.map(), "mNight"));
        // A host that starts the app at night gets the night map at once.
        end();
        org.robolectric.RuntimeEnvironment.setQualifiers("+night");
        mHost = new CarHost(new Intent(), true);
        assertEquals(Boolean.TRUE, org.robolectric.util.ReflectionHelpers.getField(mHost.map(), "mNight"));
    }

    @Test
    public void phoneCueBecomesTheTemplateAndTheHostTrip() throws Exception {
        // The JSON has the shape a phone sends. set() alone does not rebuild the screen; idle()
        // runs the main-looper work that turns it into the template and the host trip.
        CarNavState.set(CarNavState.snapshotFrom(new JSONObject().put("maneuver", "right")
                .put("cue", "Turn right onto Station Road").put("road", "Station Road")
                .put("distanceToTurnM", 437).put("remainingKm", 2.5).put("remainingSeconds", 240)
                .put("destination", "Depot")));
        CarHost.idle();
        NavigationTemplate nav = (NavigationTemplate) mHost.template();
        RoutingInfo routing = (RoutingInfo) nav.getNavigationInfo();
        assertEquals("Turn right onto Station Road", routing.getCurrentStep().getCue().toString());
        // The host is shown a rounded distance: the phone's 437 m appears as 425.
        assertEquals(425, routing.getCurrentDistance().getDisplayDistance(), 0.01);
        // One cue starts host navigation exactly once.
        assertEquals(1, mHost.navigation().getNavigationStartedCount());
        // The newest trip sent to the host carries the same cue as its first step.
        Trip trip = mHost.navigation().getTripsSent().get(mHost.navigation().getTripsSent().size() - 1);
        assertEquals("Turn right onto Station Road", trip.getSteps().get(0).getCue().toString());

        // Clearing the phone state ends host navigation once, and the map action strip is still
        // usable afterwards.
        CarNavState.clear();
        CarHost.idle();
        assertEquals(1, mHost.navigation().getNavigationEndedCount());
        // The map strip's order is relied on: index 0 zooms in by one level, index 1 zooms back
        // out, and index 2 recentres.
        ActionStrip map = ((NavigationTemplate) mHost.template()).getMapActionStrip();
        double zoom = mHost.viewport().zoom();
        CarHost.click(map.getActions().get(0));
        assertEquals(zoom + 1, mHost.viewport().zoom(), 1e-9);
        CarHost.click(map.getActions().get(1));
        assertEquals(zoom, mHost.viewport().zoom(), 1e-9);
        // Pan mode drops follow, so the third action is checked to restore it.
        mHost.map().setPanMode(true);
        assertFalse(mHost.map().isFollowing());
        CarHost.click(map.getActions().get(2));
        assertTrue(mHost.map().isFollowing());
    }

    @Test
    public void whereToListsSavedAndRecentPlacesAndPreviewsOne() {
        // One saved place and one recent entry are stored before the session draws its lists.
        CarSavedStore.save(mHost.app, Arrays.asList(
                new CarSavedPlaces.Place("Depot", "work", H_LAT, H_LNG)), 1);
        CarRecentStore.save(mHost.app, Arrays.asList(
                new CarRecentDestinations.Entry("Kingswood rest area", -33.7303, 150.7003, 1L)));
        // A fix at B gives the lists and the preview a starting point.
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        CarHost.click(CarHost.action(((NavigationTemplate) mHost.template()).getActionStrip(), "Where to?"));
        assertTrue(mHost.top() instanceof CarDestinationsScreen);
        Template list = mHost.template();
        // The list order is a Search row, then saved places, then recent destinations.
        assertEquals(Arrays.asList("Search", "Depot", "Kingswood rest area"), CarHost.rowTitles(list));
        // Tapping a destination row opens a route preview titled with that place.
        CarHost.click(CarHost.row(list, "Depot"));
        assertTrue(mHost.top() instanceof CarRoutePreviewScreen);
        assertEquals("Depot", ((RoutePreviewNavigationTemplate) mHost.template()).getTitle().toString());
    }

    @Test
    public void previewRoutesAroundALowBridgeAndStartHandsOver() throws Exception {
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        // The preview is pushed directly, with null as its first argument, towards node H. It
        // shows a loading template until its route arrives.
        mHost.screens().push(new CarRoutePreviewScreen(mHost.car, null, H_LAT, H_LNG, "Highway"));
        assertTrue(((RoutePreviewNavigationTemplate) mHost.template()).isLoading());
        // The driver sets a truck while the first route is still computing: only the truck's is shown.
        mHost.screens().push(new CarVehicleProfileScreen(mHost.car, mHost.map()));
        // A truck profile is saved while the first route is still pending. The summary is later
        // checked for 22.5, the fourth value here, to prove the shown route was planned with this
        // profile.
        CarVehicleStore.saveProfile(mHost.app,
                new CarVehicleStore.Dims(4.3, 2.5, 12.5, 22.5, 9.0, false, null, 1L));
        mHost.screens().pop();
        // Returning to the preview shows it loading again: the profile change started a new route
        // request, and the earlier reply must not replace it.
        assertTrue(((RoutePreviewNavigationTemplate) mHost.template()).isLoading());
        CarHost.awaitMain(() -> !((RoutePreviewNavigationTemplate) mHost.template()).isLoading());
        RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) mHost.template();
        Row summary = (Row) preview.getItemList().getItems().get(0);
        // The summary row's second text names the profile, so the assertion message prints it on
        // failure.
        assertTrue(summary.getTexts().get(1).toString(), summary.getTexts().get(1).toString().contains(" high, 22.5"));
        // Straight up Castlereagh Road is 2.2 km; the detour round the 3.8 m bridge is longer.
        java.util.List<CarRoute.Point> previewed = org.robolectric.util.ReflectionHelpers.getField(mHost.map(), "mPreview");
        // The previewed line stays more than 100 m from the bridge point at -33.745, 150.700, so
        // the route avoids it.
        assertTrue(CarBridges.distanceToLineM(previewed, -33.745, 150.700) > 100);

        // Navigate starts the session's trip, queues a geo URI with six-decimal coordinates for
        // the phone and returns to the map screen.
        CarHost.click(preview.getNavigateAction());
        assertTrue(org.robolectric.util.ReflectionHelpers.<CarTrip>getField(mHost.session, "mTrip").isActive());
        // consumePendingNavigate takes the queued command, so it also checks that exactly this
        // navigate was queued.
        assertTrue(CarNavCommands.consumePendingNavigate().uri.startsWith("geo:-33.730000,150.700000"));
        assertTrue(mHost.top() instanceof NavigationScreen);

        // A preview closed before its route arrives leaves no line on the map.
        CarRoutePreviewScreen closed = new CarRoutePreviewScreen(mHost.car, null, H_LAT, H_LNG, "Highway");
        mHost.screens().push(closed);
        // Building the template starts the preview's route request before the screen is popped.
        mHost.template();
        mHost.screens().pop();
        // The closed screen's route is awaited so that the map is checked after the late reply has
        // been handled.
        CarHost.awaitMain(() -> org.robolectric.util.ReflectionHelpers.getField(closed, "mRoute") != null);
        assertNull(org.robolectric.util.ReflectionHelpers.getField(mHost.map(), "mPreview"));
    }

    /** A route from the replacement server, as the trip's planner gets it. */
    static CarRouter.Route route(double fromLat, double fromLng, double toLat, double toLng,
            CarVehicleStore.Dims dims) throws Exception {
        // One-element arrays let the anonymous callback hand back its result, since a lambda or
        // inner class can only capture effectively final locals.
        CarRouter.Route[] out = new CarRouter.Route[1];
        String[] error = new String[1];
        CarRouter.route(fromLat, fromLng, toLat, toLng, "Highway", dims, new CarRouter.Callback() {
            @Override
            public void onRoute(CarRouter.Route route) {
                out[0] = route;
            }

            @Override
            public void onError(String message) {
                error[0] = message;
            }
        });
        // Polls the main looper until the router answers either way. A failed route fails the test
        // with the router's message rather than a null route.
        CarHost.awaitMain(() -> out[0] != null || error[0] != null);
        if (out[0] == null) {
            throw new AssertionError(error[0]);
        }
        return out[0];
    }

    @Test
    public void searchMergesThePlaceLookupWithStoredMatches() throws Exception {
        // A recent entry whose name contains the query, to be merged with the online results.
        CarRecentStore.save(mHost.app, Arrays.asList(
                new CarRecentDestinations.Entry("Penrith Depot yard", -33.731, 150.709, 1L)));
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        mHost.screens().push(new CarSearchScreen(mHost.car, mHost.map(), "depot"));
        // More than two items means at least one online result has arrived besides the header and
        // stored match, so the list is complete before reading it.
        CarHost.awaitMain(() -> ((androidx.car.app.model.SearchTemplate) mHost.template()).getItemList() != null
                && ((androidx.car.app.model.SearchTemplate) mHost.template()).getItemList().getItems().size() > 2);
        androidx.car.app.model.ItemList results = ((androidx.car.app.model.SearchTemplate) mHost.template()).getItemList();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (androidx.car.app.model.Item item : results.getItems()) {
            titles.add(((Row) item).getTitle().toString());
        }
        // Online results nearest first, then the stored match under its header.
        assertEquals(Arrays.asList("Penrith Depot", "From your saved places", "Penrith Depot yard"), titles);
        // Picking an online result opens its route preview.
        CarHost.click((Row) results.getItems().get(0));
        assertTrue(mHost.top() instanceof CarRoutePreviewScreen);
    }

    @Test
    public void tripGuidesSpeaksWarnsOfTheBridgeAndShowsFuelAhead() throws Exception {
        // An empty hazard list saved with a 4.3 height, so a bridge that won't fit can only come
        // from the trip's own hazard read.
        CarHazardStore.save(mHost.app, java.util.Collections.emptyList(), 0, 4.3);
        // One priced diesel station near H, with diesel as the selected grade, feeds the
        // fuel-ahead line.
        CarFuelStore.save(mHost.app, Arrays.asList(new CarFuelPins.Pin("BP Highway", -33.7302, 150.7030, null, 0L,
                Arrays.asList(new CarFuelPins.Price("diesel", 183.5, System.currentTimeMillis())), "BP")));
        CarFuelStore.saveTypes(mHost.app, Arrays.asList("diesel"), "diesel");
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        // To a place on the Great Western Highway east of H: north on Castlereagh Road, then right.
        CarRouter.Route route = route(B_LAT, B_LNG, H_LAT, 150.705, null);
        // Starting the trip from the session starts host navigation once.
        mHost.session.startTrip(route);
        assertEquals(1, mHost.navigation().getNavigationStartedCount());
        // Waits until the trip's hazard fetch has stored exactly one bridge too low for 4.3 m.
        // Advancing by HAZARD_REREAD_MS then lets the trip reread that store before the next fix.
        CarHost.awaitMain(() -> CarBridgeFit.wontFitCount(CarHazardStore.load(mHost.app), 4.3) == 1);
        CarHost.advance(CarTrip.HAZARD_REREAD_MS);
        // A fix just north of B, moving, produces the alert, fuel line and spoken bridge card
        // checked below.
        mHost.drive(-33.7490, 150.700, 12f, 0f);
        CarNavState.Snapshot s = CarNavState.get();
        assertEquals("Highway", s.destination);
        assertEquals("Too low: 3.8 m bridge in 445 m", s.alert);
        assertTrue(s.fuelLine, s.fuelLine.startsWith("DIESEL 183.5 in 2."));
        // The last TextToSpeech instance created is taken as the session's voice.
        org.robolectric.shadows.ShadowTextToSpeech voice = org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The bridge card's words are spoken too.
        assertTrue(voice.getSpokenTextList().toString(), voice.getSpokenTextList().contains(
                "3.8 m clearance, your vehicle is 4.3 m at Castlereagh Road rail b\u2026"));
        // Towards the turn the cue stays on it and its distance shrinks, fix by fix, to the junction.
        int before = Integer.MAX_VALUE;
        // Steps north 0.001° at a time from -33.748 while below H_LAT - 0.0005 (-33.7305). That
        // gives 18 fixes, the last at -33.731, all before the junction at H.
        for (double lat = -33.748; lat < H_LAT - 0.0005; lat += 0.001) {
            mHost.drive(lat, B_LNG, 12f, 0f);
            s = CarNavState.get();
            assertEquals("Turn right onto Great Western Highway.", s.cue);
            RoutingInfo info = (RoutingInfo) ((NavigationTemplate) mHost.template()).getNavigationInfo();
            // The template's maneuver icon follows the cue: the right-turn drawable.
            assertEquals(R.drawable.car_maneuver_right, info.getCurrentStep().getManeuver().getIcon().getIcon().getResId());
            // Each fix must cut the distance to the turn strictly, so a stuck or jumping distance
            // fails. The message shows both values.
            assertTrue(s.distanceToTurnM + " after " + before, s.distanceToTurnM < before);
            before = s.distanceToTurnM;
        }
        assertTrue(voice.getSpokenTextList().toString(),
                voice.getSpokenTextList().contains("Turn right onto Great Western Highway."));
        // A note queued behind another keeps the other audio ducked until it too has been spoken.
        CarSpeaker speaker = org.robolectric.util.ReflectionHelpers.getField(mHost.session, "mSpeaker");
        speaker.speak("Fuel ahead.");
        speaker.speak("Rest area ahead.");
        // Finishes only the first note, by its utterance id built here as "wb-" plus the text's
        // hash. The second is still queued.
        voice.getUtteranceProgressListener().onDone("wb-" + "Fuel ahead.".hashCode());
        org.robolectric.shadows.ShadowAudioManager audio = org.robolectric.Shadows.shadowOf(
                (android.media.AudioManager) mHost.app.getSystemService(android.content.Context.AUDIO_SERVICE));
        // The latest focus request differs from the one abandoned, so focus is still held for the
        // second note.
        assertNotSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void tripReplansOffRouteDrivesItselfAndStops() throws Exception {
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        // A trip from B to H, along Castlereagh Road in the planned route.
        mHost.session.startTrip(route(B_LAT, B_LNG, H_LAT, H_LNG, null));
        CarTrip trip = mHost.session.trip();
        // ENTER_CONSECUTIVE identical fixes at node D, off the route, are needed before the trip
        // counts as off route and replans.
        for (int i = 0; i < CarOffRoute.ENTER_CONSECUTIVE; i++) {
            mHost.drive(-33.7410, 150.6900, 12f, 0f);
        }
        // The new plan leaves from node D of the grid, where the car went.
        CarHost.awaitMain(() -> CarRouteStore.load(mHost.app).get(0).lng == 150.690);
        // Once the new plan is in, rerouting is cleared and the road reads as the highway.
        assertFalse(CarNavState.get().rerouting);
        assertEquals("Great Western Highway", CarNavState.get().road);

        // The host's auto-drive callback switches the trip to simulation.
        mHost.navigation().getNavigationManagerCallback().onAutoDriveEnabled();
        assertTrue(trip.isSimulating());
        double before = mHost.map().position().lat;
        // Three simulation ticks on the main looper move the map position without any real fix.
        CarHost.advance(3 * CarTrip.SIMULATE_TICK_MS);
        assertTrue(mHost.map().position().lat != before);

        // Stop ends the trip, clears the phone-facing state and ends host navigation exactly once.
        CarHost.click(CarHost.action(((NavigationTemplate) mHost.template()).getActionStrip(), "Stop"));
        assertFalse(trip.isActive());
        assertNull(CarNavState.get());
        assertEquals(1, mHost.navigation().getNavigationEndedCount());
    }

    @Test
    public void fuelScreenListsPricedStationsAndItsGrades() throws Exception {
        // Two grades are stored with diesel selected, so the title, prices and the Grade screen
        // all have something to show.
        CarFuelStore.saveTypes(mHost.app, Arrays.asList("diesel", "U91"), "diesel");
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        CarHost.click(CarHost.action(((NavigationTemplate) mHost.template()).getActionStrip(), "Fuel"));
        // Waits while the fuel screen is still a loading list. If the template is not a list at
        // all, the wait ends and the cast below fails.
        CarHost.awaitMain(() -> !(mHost.template() instanceof androidx.car.app.model.ListTemplate)
                || !((androidx.car.app.model.ListTemplate) mHost.template()).isLoading());
        androidx.car.app.model.ListTemplate fuel = (androidx.car.app.model.ListTemplate) mHost.template();
        assertEquals("Fuel: diesel", fuel.getTitle().toString());
        // The first section is the cheapest stations within 10 km. The second section's first row
        // comes from the server's data.
        androidx.car.app.model.SectionedItemList cheapest = fuel.getSectionedLists().get(0);
        assertEquals("Cheapest within 10 km", cheapest.getHeader().toString());
        Row first = (Row) cheapest.getItemList().getItems().get(0);
        assertEquals("BP Highway", first.getTitle().toString());
        assertTrue(first.getTexts().get(0).toString().startsWith("183.5 c/L"));
        assertEquals("Shell High Street", ((Row) fuel.getSectionedLists().get(1).getItemList().getItems().get(0)).getTitle().toString());

        // Grade opens the grade list, and picking a row stores it as the selected type.
        CarHost.click(CarHost.action(fuel.getActionStrip(), "Grade"));
        assertTrue(mHost.top() instanceof CarFuelTypesScreen);
        CarHost.click(CarHost.row(mHost.template(), "U91"));
        assertEquals("U91", CarFuelStore.selectedType(mHost.app));
    }

    @Test
    public void nearbyListsCategoriesPlacesAndTheMapLayers() {
        // A stored snapshot with one kind and two places: Kingswood about 40 m from H, and Far bay
        // about 3.3 km north.
        CarNearbyStore.save(mHost.app, new CarNearby.Snapshot(-33.74, 150.70, 1L,
                Arrays.asList(new CarNearby.Kind("rest_area", "Rest area", null)),
                Arrays.asList(new CarNearby.Place("rest_area", "Far bay", -33.70, 150.70, null),
                        new CarNearby.Place("rest_area", "Kingswood", -33.7303, 150.7003, "Tables"))));
        // The fix at H makes Kingswood the nearer of the two.
        mHost.drive(H_LAT, H_LNG, 0f, 0f);
        CarHost.click(CarHost.action(((NavigationTemplate) mHost.template()).getActionStrip(), "Nearby"));
        Template categories = mHost.template();
        // The car's own read may add the charging sites it found meanwhile.
        assertEquals("Rest area", CarHost.rowTitles(categories).get(0));
        assertTrue(CarHost.rowTitles(categories).contains("Show on map"));
        CarHost.click(CarHost.row(categories, "Rest area"));
        // A kind's places are listed nearest first.
        assertEquals(Arrays.asList("Kingswood", "Far bay"), CarHost.rowTitles(mHost.template()));
        mHost.screens().pop();
        // The hazard is saved after the categories are shown but before the layers screen opens,
        // so its legend is built from it.
        CarHazardStore.save(mHost.app, Arrays.asList(new CarHazards.Hazard("low_bridge", "Too low", null,
                -33.745, 150.70, 3.8)), 1, 4.3);
        CarHost.click(CarHost.row(mHost.template(), "Show on map"));
        Template layers = mHost.template();
        // The legend explains the marks the map shows now: here the ring of a bridge too low.
        assertTrue(CarHost.rowTitles(layers).contains("Map key"));
        assertTrue(CarHost.rowTitles(layers).contains("\u25ce"));
        // Tapping a kind toggles it, and the row then reads Hidden.
        CarHost.click(CarHost.row(layers, "Rest area"));
        assertFalse(CarNearbyStore.isKindShown(mHost.app, "rest_area"));
        assertEquals("Hidden", CarHost.row(mHost.template(), "Rest area").getTexts().get(0).toString());
    }

    @Test
    public void onRouteListsTheStopsAhead() throws Exception {
        // The stored route runs from B north to H, so "ahead" means north of the car.
        CarRouteStore.save(mHost.app, Arrays.asList(new CarRoute.Point(B_LAT, B_LNG),
                new CarRoute.Point(H_LAT, H_LNG)));
        // Kingswood lies ahead near H. "Behind" sits south of B, before the route's start.
        CarNearbyStore.save(mHost.app, new CarNearby.Snapshot(-33.74, 150.70, 1L,
                Arrays.asList(new CarNearby.Kind("rest_area", "Rest area", null)),
                Arrays.asList(new CarNearby.Place("rest_area", "Kingswood", -33.7303, 150.7003, null),
                        new CarNearby.Place("rest_area", "Behind", -33.7600, 150.7000, null))));
        CarFuelStore.save(mHost.app, Arrays.asList(new CarFuelPins.Pin("Ampol", -33.7402, 150.6903, 189.9,
                System.currentTimeMillis())));
        // The car is at -33.748, behind the station at -33.7402 and Kingswood at -33.7303.
        mHost.drive(-33.748, 150.700, 0f, 0f);
        // A nav snapshot holding only a cue is set, and idle() lets the screen rebuild before "On
        // route" is pressed.
        CarNavState.set(CarNavState.snapshotFrom(new JSONObject().put("cue", "Head north")));
        CarHost.idle();
        CarHost.click(CarHost.action(((NavigationTemplate) mHost.template()).getActionStrip(), "On route"));
        // After the explanatory row, the stops ahead are listed nearest first, and the one behind
        // is left out.
        assertEquals(Arrays.asList("About this list", "Ampol", "Kingswood"), CarHost.rowTitles(mHost.template()));
    }

    @Test
    public void vehicleProfileTakesPresetsAndCheckedDimensions() {
        mHost.screens().push(new CarVehicleProfileScreen(mHost.car, mHost.map()));
        CarHost.click(CarHost.row(mHost.template(), "Vehicle types"));
        // The first preset is chosen by its label, and the store records its id.
        CarVehiclePresets.Preset preset = CarVehiclePresets.ALL.get(0);
        CarHost.click(CarHost.row(mHost.template(), preset.label));
        assertEquals(preset.id, CarVehicleStore.load(mHost.app).presetId);

        mHost.screens().push(new CarVehicleDimensionsScreen(mHost.car, mHost.map()));
        CarHost.click(CarHost.row(mHost.template(), CarVehicleProfile.Field.HEIGHT.label));
        androidx.car.app.model.SearchTemplate entry = (androidx.car.app.model.SearchTemplate) mHost.template();
        // Input that is not a number is refused: the entry screen's first row shows the rejection
        // text for height.
        entry.getSearchCallbackDelegate().sendSearchSubmitted("tall", new androidx.car.app.OnDoneCallback() { });
        CarHost.idle();
        assertEquals(CarVehicleProfile.rejected(CarVehicleProfile.Field.HEIGHT),
                ((Row) ((androidx.car.app.model.SearchTemplate) mHost.template()).getItemList().getItems().get(0)).getTitle().toString());
        entry = (androidx.car.app.model.SearchTemplate) mHost.template();
        // A valid value is stored in metres and the entry screen is popped.
        entry.getSearchCallbackDelegate().sendSearchSubmitted("4.1", new androidx.car.app.OnDoneCallback() { });
        CarHost.idle();
        assertEquals(4.1, CarVehicleStore.load(mHost.app).heightM, 1e-6);
        assertFalse(mHost.top() instanceof CarVehicleDimensionEntryScreen);

        mHost.screens().push(new CarVehicleProfileScreen(mHost.car, mHost.map()));
        // Clear vehicle removes the saved profile entirely.
        CarHost.click(CarHost.row(mHost.template(), "Clear vehicle"));
        assertNull(CarVehicleStore.load(mHost.app));
    }

    /** A second session, opened by the host with a navigate intent. */
    private static androidx.car.app.Screen opened(String uri) {
        // A separate host with a navigate intent. Its first screen is captured, then the session
        // is destroyed; callers check only the screen's type.
        CarHost host = new CarHost(new Intent(androidx.car.app.CarContext.ACTION_NAVIGATE,
                android.net.Uri.parse(uri)), true);
        androidx.car.app.Screen top = host.top();
        host.controller.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED);
        return top;
    }

    @Test
    public void navigateIntentsOpenTheirScreenAndReachThePhone() {
        // The snapshot knows a rest_area kind but has no places, so routing a query depends on
        // kinds alone.
        CarNearbyStore.save(mHost.app, new CarNearby.Snapshot(-33.74, 150.70, 1L,
                Arrays.asList(new CarNearby.Kind("rest_area", "Rest area", null)), null));
        // A fuel query opens the fuel screen and is also queued for the phone unchanged.
        assertTrue(opened("geo:0,0?q=cheap%20diesel") instanceof CarFuelScreen);
        assertEquals("geo:0,0?q=cheap%20diesel", CarNavCommands.consumePendingNavigate().uri);
        // A query naming the stored kind opens that kind's places. "parking", which names no
        // stored kind, opens the categories.
        assertTrue(opened("geo:0,0?q=rest%20area") instanceof CarNearbyPlacesScreen);
        assertTrue(opened("geo:0,0?q=parking") instanceof CarNearbyScreen);
        // A free-text place name opens search. Coordinates with a label open a route preview.
        assertTrue(opened("geo:0,0?q=Penrith%20Station") instanceof CarSearchScreen);
        assertTrue(opened("geo:-33.73,150.71?q=-33.73,150.71(Depot)") instanceof CarRoutePreviewScreen);
    }

    @Test
    public void deadSurfaceIsRecoveredThenGivenUpAndTheTripResumes() throws Exception {
        mHost.drive(B_LAT, B_LNG, 0f, 0f);
        mHost.session.startTrip(route(B_LAT, B_LNG, H_LAT, H_LNG, null));
        // REFUSE makes every new surface fail to draw.
        mHost.map().faultNow(CarSurfaceFault.Mode.REFUSE);
        // Up to ten surfaces are handed over, stopping as soon as the app asks the host to finish.
        for (int surface = 0; surface < 10 && !mHost.car.hasCalledFinishCarApp(); surface++) {
            mHost.giveSurface(800, 480);
        }
        assertTrue(mHost.car.hasCalledFinishCarApp());
        // Each ask for a new surface was a recovery screen the host showed and closed.
        int asks = 0;
        for (androidx.car.app.Screen pushed : mHost.screens().getScreensPushed()) {
            asks += pushed instanceof CarSurfaceRecoveryScreen ? 1 : 0;
        }
        // Exactly ATTEMPTS_MAX recovery screens were pushed before giving up.
        assertEquals(CarSurfaceRecovery.ATTEMPTS_MAX, asks);

        // The app restarts: the interrupted trip resumes at the first fix near its route.
        end();
        // The new session gets a surface, then a fix near the old route. The stored trip resumes
        // and the map shows the resumed line.
        mHost = new CarHost(new Intent(), true);
        mHost.giveSurface(800, 480);
        mHost.drive(-33.748, 150.700, 5f, 0f);
        assertTrue(mHost.session.trip().isActive());
        assertEquals(LanneNoSession.RESUMED_LINE, org.robolectric.util.ReflectionHelpers.getField(mHost.map(), "mBriefNotice"));

        // Another dead surface inside the guard's window shows the card instead of finishing.
        mHost.map().faultNow(CarSurfaceFault.Mode.REFUSE);
        // Up to ten surfaces again. This time the finish guard's window is still open, so the
        // unavailable card appears and the app is not finished.
        for (int i = 0; i < 10 && !(mHost.top() instanceof CarSurfaceUnavailableScreen); i++) {
            mHost.giveSurface(800, 480);
        }
        assertTrue(mHost.top() instanceof CarSurfaceUnavailableScreen);
        assertFalse(mHost.car.hasCalledFinishCarApp());

        // A session closed before any fix leaves no resume decision to run after it.
        end();
        // Without location the session never gets a fix, so its resume decision is never made
        // before end().
        org.robolectric.Shadows.shadowOf(mHost.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        mHost = new CarHost(new Intent(), false);
        end();
        org.robolectric.shadows.ShadowLog.clear();
        // The clock is advanced 121 s after the logs are cleared. No lifecycle log may appear,
        // showing that no work was left scheduled by the closed session.
        CarHost.advance(121_000);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag(CarLifecycleLog.TAG).isEmpty());
    }
}
