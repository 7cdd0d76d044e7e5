/*
 * Builds the car's destination list each time the host asks for a template, reading saved places
 * and recent destinations fresh from their stores, so later changes show on the next build. Rows
 * run search first, then saved places, an optional note about saved places left out, then recents.
 * Tapping a place turns it into a geo URI for CarHandoffUi, while the search row pushes
 * CarSearchScreen.
 */
package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * "Where to": a search entry, the saved places, then the recent destinations; a tap hands the
 * place off to a route preview.
 */
public class CarDestinationsScreen extends Screen {
    /**
     * May be null; it is only passed on to the search screen.
     */
    private final CarMapSurface mMap;

    public CarDestinationsScreen(@NonNull CarContext carContext, @Nullable CarMapSurface map) {
        super(carContext);
        mMap = map;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row.Builder().setTitle("Search")
                .addText("Find a place or address")
                .setOnClickListener(() -> getScreenManager()
                        .push(new CarSearchScreen(getCarContext(), mMap)))
                .build());
        List<CarSavedPlaces.Place> saved = CarSavedStore.load(getCarContext());
        for (CarSavedPlaces.Place p : CarSavedPlaces.toShow(saved)) {
            rows.add(new Row.Builder().setTitle(p.label)
                    .addText(CarSavedPlaces.kindLabel(p.kind))
                    .setOnClickListener(() -> go(p.label, p.lat, p.lng))
                    .build());
        }
        // Uses the full stored count, not the shown list. A null note adds no row, and the row it
        // adds has no click action.
        String more = CarSavedPlaces.omittedNote(CarSavedStore.loadTotal(getCarContext()));
        if (more != null) {
            rows.add(new Row.Builder().setTitle(more).build());
        }
        for (CarRecentDestinations.Entry e : CarRecentStore.load(getCarContext())) {
            rows.add(new Row.Builder().setTitle(e.label).addText("Recent")
                    .setOnClickListener(() -> go(e.label, e.lat, e.lng))
                    .build());
        }
        ItemList.Builder list = new ItemList.Builder();
        // The budget comes from the host, so how many rows show can vary by host.
        CarListRows.fill(list, rows, CarHostLimits.listBudget(getCarContext()));
        return new ListTemplate.Builder().setTitle("Where to?")
                .setHeaderAction(Action.BACK).setSingleList(list.build()).build();
    }

    private void go(String label, double lat, double lng) {
        // The entry is built only to produce the geo URI, so its timestamp is 0.
        CarHandoffUi.handOff(this, CarRecentDestinations.geoUriFor(
                new CarRecentDestinations.Entry(label, lat, lng, 0L)));
    }
}
