/*
 * Exercises the car model's static helpers without Robolectric: the preference codec, route
 * encoding, snapping and simplifying, the nearby catalogue's encoding and distance labels, geo URI
 * round trips and the ordering of fixes. Each test builds small literal inputs around one area and
 * checks exact results, so the expected numbers follow from those coordinates.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The car model's rules: stored forms, snapping to the route, geo URIs and fix order. */
public class CarModelRulesTest {

    @Test
    public void prefsCodecKeepsCellsAlignedAndStripsSeparators() {
        assertEquals("ab c", CarPrefsCodec.clean("a\u001eb\u001f c\u001c\u001d"));
        // split keeps empty cells, trailing ones included, so three separators give four cells and
        // columns stay aligned.
        assertEquals(Arrays.asList("a", "", "b", ""), CarPrefsCodec.split("a\u001f\u001fb\u001f", '\u001f'));
        // Unlike split, rows drops empty rows, so the leading and doubled separators leave only x
        // and y, and null gives an empty list.
        assertEquals(Arrays.asList("x", "y"), CarPrefsCodec.rows("\u001ex\u001e\u001ey"));
        assertTrue(CarPrefsCodec.rows(null).isEmpty());
    }

    @Test
    public void routeRoundTripDropsUnusablePoints() {
        // The NaN latitude and the latitude of 95, which lies outside -90 to 90, do not survive
        // the round trip, so two of the four points remain.
        List<CarRoute.Point> back = CarRoute.decode(CarRoute.encode(Arrays.asList(
                new CarRoute.Point(-33.75, 150.7), new CarRoute.Point(Double.NaN, 150.7),
                new CarRoute.Point(95, 0), new CarRoute.Point(-33.73, 150.71))));
        assertEquals(2, back.size());
        assertEquals(150.71, back.get(1).lng, 0);
        assertTrue(CarRoute.decode(null).isEmpty());
    }

    @Test
    public void snapFindsTheNearestSegmentAndWhatLiesAhead() {
        List<CarRoute.Point> line = Arrays.asList(new CarRoute.Point(-33.75, 150.70),
                new CarRoute.Point(-33.74, 150.70), new CarRoute.Point(-33.74, 150.71));
        CarRoute.Snap snap = CarRoute.snap(line, -33.742, 150.701);
        assertEquals(0, snap.segment);
        assertEquals(-33.742, snap.lat, 1e-6);
        // The fix lies 0.001 degrees of longitude east of the first leg, and at about 33.74
        // degrees south that is roughly 111.3 km × cos(33.74°) × 0.001, about 92.6 m.
        assertEquals(92.6, snap.offsetM, 1.0);
        List<CarRoute.Point> ahead = CarRoute.ahead(line, -33.742, 150.701);
        // ahead begins with the snapped point itself, followed by the two vertices still ahead,
        // which makes three points.
        assertEquals(3, ahead.size());
        assertEquals(-33.742, ahead.get(0).lat, 1e-6);
        // Heading north along the first leg, then east past the corner.
        assertEquals(0, CarRoute.bearingAhead(line, snap, 80), 0.5);
        // From -33.74, 150.702 the snap falls on the east-running second leg, so the bearing ahead
        // is 90.
        assertEquals(90, CarRoute.bearingAhead(line, CarRoute.snap(line, -33.74, 150.702), 80), 0.5);
        // The point lies just past the final vertex, so the nearest index is 2.
        assertEquals(2, CarRoute.nearestIndex(line, -33.741, 150.712));
        assertNull(CarRoute.snap(line, Double.NaN, 150.7));
        // A NaN fix yields no snap, and ahead then returns the whole line unchanged.
        assertEquals(line, CarRoute.ahead(line, Double.NaN, Double.NaN));
        // From the start to the corner is 0.01 degrees of latitude, about 1112 m.
        assertEquals(1112, CarRoute.alongM(line, -33.74, 150.7), 2);
    }

    @Test
    public void simplifyKeepsEndsAndCorners() {
        List<CarRoute.Point> line = Arrays.asList(new CarRoute.Point(-33.75, 150.70),
                new CarRoute.Point(-33.745, 150.70001), new CarRoute.Point(-33.74, 150.70),
                new CarRoute.Point(-33.74, 150.71));
        // The second point strays only 0.00001 degrees from the straight first leg and is dropped,
        // while both ends and the corner at -33.74, 150.70 are kept.
        List<CarRoute.Point> simple = CarRoute.simplify(line, 0.01);
        assertEquals(3, simple.size());
        assertEquals(-33.74, simple.get(1).lat, 0);
    }

    @Test
    public void nearbyRoundTripDropsPlacesWithoutKindOrPoint() {
        List<CarNearby.Place> places = CarNearby.decodePlaces(CarNearby.encodePlaces(Arrays.asList(
                new CarNearby.Place("rest_area", "Bay\u001e1", -33.7, 150.7, null),
                new CarNearby.Place("", "No kind", -33.7, 150.7, null),
                new CarNearby.Place("toilet", "Null island", 0, 0, "x"),
                new CarNearby.Place("water", "Tap", -33.71, 150.71, "Cold"))));
        // The place with an empty kind and the one at 0, 0 are both dropped, and the separator
        // inside the first name is stripped, leaving Bay1.
        assertEquals(2, places.size());
        assertEquals("Bay1", places.get(0).name);
        assertNull(places.get(0).detail);
        assertEquals("Cold", places.get(1).detail);
        List<CarNearby.Kind> kinds = CarNearby.decodeKinds(CarNearby.encodeKinds(Arrays.asList(
                new CarNearby.Kind("ev_charger", "EV", "No prices"), new CarNearby.Kind("", "None", null))));
        assertEquals(1, kinds.size());
        assertEquals("No prices", kinds.get(0).caveat);
        // 0.35 km is shown in metres, 4.24 km rounds to one decimal and 15.4 km to a whole number.
        assertEquals("350 m", CarNearby.distanceLabel(0.35));
        assertEquals("4.2 km", CarNearby.distanceLabel(4.24));
        assertEquals("15 km", CarNearby.distanceLabel(15.4));
    }

    @Test
    public void geoUriReadsBackWithItsLabel() {
        // An apostrophe, parentheses and an ampersand in the label all survive the URI and read
        // back unchanged.
        CarNavIntent.Request r = CarNavIntent.parse(CarRecentDestinations.geoUriFor(
                new CarRecentDestinations.Entry("Joe's (Yard) & Co", -33.7303, 150.7003, 0L)));
        assertEquals(-33.7303, r.lat, 1e-9);
        assertEquals(150.7003, r.lng, 1e-9);
        assertEquals("Joe's (Yard) & Co", r.label);
        // A blank label reads back as null.
        assertNull(CarNavIntent.parse(CarRecentDestinations.geoUriFor(
                new CarRecentDestinations.Entry(" ", -33.7, 150.7, 0L))).label);
    }

    @Test
    public void olderFixesNeverReplaceNewerOnesAndAgeIntoStale() {
        CarPosition held = new CarPosition(-33.7, 150.7, 0f, false, 0f, false, 10_000L);
        // Equal coordinates stamped one millisecond earlier do not supersede the held fix; any fix
        // supersedes null, and null supersedes nothing.
        assertFalse(CarPosition.supersedes(new CarPosition(-33.7, 150.7, 0f, false, 0f, false, 9_999L), held));
        assertTrue(CarPosition.supersedes(held, null));
        assertFalse(CarPosition.supersedes(null, held));
        // A fix turns stale only strictly after STALE_MS, so at exactly the limit it is still
        // fresh.
        assertFalse(held.isStale(10_000L + CarPosition.STALE_MS));
        assertTrue(held.isStale(10_001L + CarPosition.STALE_MS));
    }
}
