/*
 * Builds the "On route" list for the car screen from the stored route, the map's current position,
 * the stored fuel data and the stored nearby places, as ranked by CarRouteAhead.stopsAhead. Two
 * explanatory rows can lead the list, then one row per stop giving its distance ahead and any
 * detail. Tapping a stop hands its coordinates off as a geo URI. The template is rebuilt from
 * storage on each onGetTemplate call.
 */
package com.lanneno.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import java.util.ArrayList;
import java.util.List;

public class CarOnRouteScreen extends Screen {
    private final CarMapSurface mMap;
    public CarOnRouteScreen(CarContext ctx, CarMapSurface map) { super(ctx); mMap = map; }

    @Override
    public Template onGetTemplate() {
        List<CarRoute.Point> route = CarRouteStore.load(getCarContext());
        CarPosition at = mMap == null ? null : mMap.position();
        // With no map or no fix yet, NaN coordinates go to stopsAhead and the "Waiting for a
        // position" row is added.
        double lat = at == null ? Double.NaN : at.lat;
        double lng = at == null ? Double.NaN : at.lng;
        // One time for the whole list.
        long nowMs = System.currentTimeMillis();
        List<CarRouteAhead.Stop> stops = CarRouteAhead.stopsAhead(route, lat, lng,
                CarFuelStore.load(getCarContext()),
                CarNearbyStore.loadPlaces(getCarContext()), nowMs);

        ItemList.Builder list = new ItemList.Builder();
        // Shows only when no rows reach the list, which happens only when stops is empty.
        list.setNoItemsMessage("Nothing stored within reach of the road ahead. Check again nearer town.");
        List<Row> rows = new ArrayList<>();
        // The reach is stated once, at the top of a list that has stops; with none, the no-items
        // message shows.
        if (!stops.isEmpty()) rows.add(new Row.Builder().setTitle("About this list")
                .addText("Fuel within " + km(CarRouteAhead.FUEL_KM)
                        + " of your route, stops within " + km(CarRouteAhead.PLACE_KM)).build());
        if (at == null && !stops.isEmpty()) {
            // This row is added only before the first position is known, over stops that are still
            // listed below.
            rows.add(new Row.Builder().setTitle("Waiting for a position")
                    .addText("The order depends on where you are right now.").build());
        }
        for (CarRouteAhead.Stop s : stops) {
            Row.Builder row = new Row.Builder().setTitle(s.label);
            row.addText(CarRouteAhead.alongLabel(s.alongKm) + " ahead");
            if (s.detail != null && !s.detail.trim().isEmpty()) row.addText(s.detail);
            // Each lambda captures its own loop's stop, so every row opens the stop it shows.
            row.setOnClickListener(() -> go(s));
            rows.add(row.build());
        }
        CarListLimit.Budget budget = CarHostLimits.listBudget(getCarContext());
        // Rows go in as built: the explanatory rows first, then the stops in stopsAhead order.
        CarListRows.fill(list, rows, budget);
        return new ListTemplate.Builder().setTitle("On route")
                .setHeaderAction(Action.BACK).setSingleList(list.build()).build();
    }

    /**
     * Reuses alongLabel so the reach figures in the header read in the same format as each stop's
     * distance ahead.
     */
    private static String km(double v) { return CarRouteAhead.alongLabel(v); }
    private void go(CarRouteAhead.Stop s) {
        // Route by the stop's own point, not its name.
        CarRecentDestinations.Entry e = new CarRecentDestinations.Entry(
                s.label, s.lat, s.lng, 0);
        CarHandoffUi.handOff(this, CarRecentDestinations.geoUriFor(e));
    }
}
