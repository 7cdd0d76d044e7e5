/*
 * Paints real frames of the car map surface under Robolectric's native graphics and checks colours
 * at the screen points of known coordinates. frame reaches the surface's private paint method by
 * reflection and paints onto a bitmap sized from the host's viewport. near then scans a square of
 * pixels around a point for a colour within a per-channel tolerance. The single test paints once
 * with nothing stored and no fix. It then saves a route, a hazard, a fuel pin and a nearby place,
 * drives the host to a fix, zooms and paints again, and finds each layer where the viewport
 * projects its coordinates.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The map surface draws its picture and every layer over it, in real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarMapSurfaceTest {

    /** Paints one frame as drawFrame does, onto a bitmap of the surface's size. */
    private static Bitmap frame(CarHost host) {
        // The viewport is read on every call, so the bitmap follows the size of the surface most
        // recently given to the host.
        CarMapViewport viewport = host.viewport();
        Bitmap bitmap = Bitmap.createBitmap(viewport.widthPx(), viewport.heightPx(), Bitmap.Config.ARGB_8888);
        // paint is private, so reflection passes it a Canvas wrapping the bitmap, and the pixels
        // land directly in that bitmap.
        ReflectionHelpers.callInstanceMethod(host.map(), "paint",
                ReflectionHelpers.ClassParameter.from(Canvas.class, new Canvas(bitmap)));
        return bitmap;
    }

    /** Whether a pixel near (x, y) is close to the colour. */
    private static boolean near(Bitmap b, double x, double y, int colour, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                // The cast truncates the fractional screen coordinate before the offset is added,
                // so the square is centred on the pixel that holds the point.
                int px = (int) x + dx, py = (int) y + dy;
                // Pixels outside the bitmap are skipped, not clamped, so near an edge only the
                // visible part of the square is searched.
                if (px < 0 || py < 0 || px >= b.getWidth() || py >= b.getHeight()) continue;
                int c = b.getPixel(px, py);
                // Each of red, green and blue must differ by less than 40, and alpha is ignored; a
                // red of 200 matches a target of 180 but not one of 240, since a difference of
                // exactly 40 fails.
                if (Math.abs(Color.red(c) - Color.red(colour)) < 40 && Math.abs(Color.green(c) - Color.green(colour)) < 40
                        && Math.abs(Color.blue(c) - Color.blue(colour)) < 40) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void surfaceDrawsBasemapRouteHazardsPlacesFuelAndVehicle() {
        CarHost host = new CarHost(new Intent(), true);
        // The surface is 800 by 480 pixels, and every frame bitmap takes this size.
        host.giveSurface(800, 480);
        Bitmap empty = frame(host);
        // The notice while no fix is known.
        assertTrue(CarMapSurface.FINDING_POSITION, near(empty, 20, 20, CarPalette.BRAND_SURFACE, 12));

        // The route runs due north along longitude 150.700 from -33.750 to -33.730, passing both
        // the fix at -33.745 and the sampled route point at -33.742.
        CarRouteStore.save(host.app, Arrays.asList(new CarRoute.Point(-33.750, 150.700),
                new CarRoute.Point(-33.730, 150.700)));
        CarHazardStore.save(host.app, Arrays.asList(new CarHazards.Hazard("roadwork", "Roadworks", null,
                -33.7405, 150.7035, null)), 1, null);
        CarFuelStore.save(host.app, Arrays.asList(new CarFuelPins.Pin("BP", -33.7395, 150.6965, 183.5,
                System.currentTimeMillis(), null, "BP")));
        CarNearbyStore.save(host.app, new CarNearby.Snapshot(-33.74, 150.70, 1L,
                Arrays.asList(new CarNearby.Kind("rest_area", "Rest area", null)),
                Arrays.asList(new CarNearby.Place("rest_area", "Kingswood", -33.7445, 150.7040, null))));
        host.drive(-33.745, 150.700, 0f, 0f);
        // The projection used by the assertions is read after the fix and the zoom, so it matches
        // the frame just painted.
        host.viewport().zoomTo(14);
        Bitmap full = frame(host);
        CarMapViewport v = host.viewport();
        assertTrue("vehicle", near(full, v.screenX(-33.745, 150.700), v.screenY(-33.745, 150.700), 0xFFFF971E, 3));
        // The route's core is drawn translucent over the ground: blue well above red.
        boolean blue = false;
        // Seventeen pixels across the route's row are tried, and one pixel whose blue exceeds its
        // red by more than 60 is enough.
        for (int dx = -8; dx <= 8; dx++) {
            int c = full.getPixel((int) v.screenX(-33.742, 150.700) + dx, (int) v.screenY(-33.742, 150.700));
            blue |= Color.blue(c) - Color.red(c) > 60;
        }
        assertTrue("route", blue);
        assertTrue("hazard", near(full, v.screenX(-33.7405, 150.7035), v.screenY(-33.7405, 150.7035), 0xFFF0B040, 6));
        assertTrue("place", near(full, v.screenX(-33.7445, 150.7040), v.screenY(-33.7445, 150.7040), CarPalette.POI_REST_AREA, 12));
        // The fuel pin is sought within 30 pixels, the widest radius here, which means any
        // matching pixel in a 61 by 61 square.
        assertTrue("fuel", near(full, v.screenX(-33.7395, 150.6965), v.screenY(-33.7395, 150.6965), CarPalette.PRICE_MID, 30));
        // Moving the host's lifecycle to DESTROYED tears the host down before the test ends.
        host.controller.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED);
    }
}
