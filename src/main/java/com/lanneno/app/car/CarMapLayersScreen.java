/*
 * Builds the car list where the driver shows or hides each nearby place category on the map,
 * followed by a map key. Categories come from the stored nearby snapshot; tapping a row stores the
 * new state, asks the map to redraw and invalidates this screen so onGetTemplate rebuilds the
 * list. Key rows come from CarMapLegend using fuel, hazard and clearance data, and all rows are
 * cut to the host's list budget by CarListRows.fill.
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
import java.util.Objects;

public class CarMapLayersScreen extends Screen {

    /**
     * May be null; toggling then only updates storage and this screen.
     */
    private final CarMapSurface mMap;

    public CarMapLayersScreen(CarContext carContext, CarMapSurface map) {
        super(carContext);
        mMap = map;
    }

    @Override
    public Template onGetTemplate() {
        CarNearby.Snapshot snapshot = CarNearbyStore.load(getCarContext());
        List<CarNearby.Kind> kinds = snapshot == null
                ? new ArrayList<>()
                : new ArrayList<>(snapshot.kinds);
        // Null entries are dropped first, so a row's index is also its badge's index.
        kinds.removeIf(Objects::isNull);

        ItemList.Builder list = new ItemList.Builder();
        list.setNoItemsMessage(CarHandoff.nothingSentNote(
                "No place categories yet",
                "while you have signal, and the categories near you will appear here"));

        // Labels follow the order of kinds, so badgesFor's result lines up by index.
        List<String> labels = new ArrayList<>();
        for (CarNearby.Kind kind : kinds) {
            if (kind == null) {
                continue;
            }
            labels.add(kind.label);
        }
        List<String> badges = CarPoiMarkers.badgesFor(labels);

        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < kinds.size(); i++) {
            CarNearby.Kind kind = kinds.get(i);
            // Kinds without an identifier get no row but still hold their place in the badge list.
            if (kind == null || kind.kind == null || kind.kind.isEmpty()) {
                continue;
            }
            // on is captured per row, so a tap sets the opposite of what that row showed.
            boolean on = CarNearbyStore.isKindShown(getCarContext(), kind.kind);
            // Used when badgesFor returns fewer badges than kinds.
            String badge = i < badges.size() ? badges.get(i) : "?";
            rows.add(new Row.Builder()
                    .setTitle(kind.label)
                    .addText(on ? "Shown on map · " + badge : "Hidden")
                    .setOnClickListener(() -> toggle(kind.kind, !on))
                    .build());
        }

        List<CarMapLegend.Row> key = CarMapLegend.rowsFor(
                CarFuelPins.labelledCount(
                        CarFuelStore.load(getCarContext()),
                        System.currentTimeMillis()),
                CarHazardStore.load(getCarContext()),
                CarHazardStore.loadHeight(getCarContext()));
        if (!key.isEmpty()) {
            rows.add(new Row.Builder().setTitle("Map key").build());
            for (CarMapLegend.Row entry : key) {
                Row.Builder row = new Row.Builder();
                // A legend entry without a symbol becomes a title-only row; otherwise the symbol
                // is the title and the meaning its text.
                if (entry.symbol.isEmpty()) {
                    row.setTitle(entry.meaning);
                } else {
                    row.setTitle(entry.symbol).addText(entry.meaning);
                }
                rows.add(row.build());
            }
        }
        CarListRows.fill(list, rows,
                CarHostLimits.listBudget(getCarContext()));

        return new ListTemplate.Builder()
                .setTitle("Show on map")
                .setHeaderAction(Action.BACK)
                .setSingleList(list.build())
                .build();
    }

    private void toggle(String kind, boolean shown) {
        CarNearbyStore.setKindShown(getCarContext(), kind, shown);
        if (mMap != null) {
            mMap.redraw();
        }
        invalidate();
    }
}
