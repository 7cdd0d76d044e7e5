/*
 * Builds the list template each time the host asks for one. Stored places are filtered to this
 * screen's kind, sorted by distance from the map's current position when there is one, and given a
 * distance line and an optional detail. Tapping a row builds a geo URI from the shown name and
 * coordinate and hands it to CarHandoffUi. The places are reloaded on each onGetTemplate call, so
 * newly stored places appear the next time the template is requested.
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
import java.util.Locale;

/**
 * One nearby category's places, nearest the car first; a tap hands the place off to a route
 * preview.
 */
public class CarNearbyPlacesScreen extends Screen {
    private final CarMapSurface mMap;
    private final CarNearby.Kind mKind;

    public CarNearbyPlacesScreen(@NonNull CarContext carContext, @Nullable CarMapSurface map,
            @NonNull CarNearby.Kind kind) {
        super(carContext);
        mMap = map;
        mKind = kind;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Without a map or a fix, places keep their stored order and rows show no distance.
        CarPosition at = mMap == null ? null : mMap.position();
        List<CarNearby.Place> places = new ArrayList<>();
        for (CarNearby.Place p : CarNearbyStore.loadPlaces(getCarContext())) {
            if (mKind.kind.equals(p.kind)) {
                places.add(p);
            }
        }
        if (at != null) {
            places.sort((a, b) -> Double.compare(
                    CarNearby.distanceKm(at.lat, at.lng, a.lat, a.lng),
                    CarNearby.distanceKm(at.lat, at.lng, b.lat, b.lng)));
        }
        List<Row> rows = new ArrayList<>();
        for (CarNearby.Place p : places) {
            // A blank name, even one of only spaces, shows the kind's label instead, and the same
            // text goes into the hand-off entry.
            String name = p.name.trim().isEmpty() ? mKind.label : p.name;
            Row.Builder row = new Row.Builder().setTitle(name);
            if (at != null) {
                row.addText(CarNearby.distanceLabel(
                        CarNearby.distanceKm(at.lat, at.lng, p.lat, p.lng)));
            }
            if (p.detail != null) {
                row.addText(p.detail);
            }
            row.setOnClickListener(() -> CarHandoffUi.handOff(this,
                    CarRecentDestinations.geoUriFor(
                            new CarRecentDestinations.Entry(name, p.lat, p.lng, 0L))));
            rows.add(row.build());
        }
        ItemList.Builder list = new ItemList.Builder();
        // Lower-casing with Locale.ROOT keeps the message the same whatever the device's language
        // rules.
        list.setNoItemsMessage("No " + mKind.label.toLowerCase(Locale.ROOT) + " stored near you.");
        CarListRows.fill(list, rows, CarHostLimits.listBudget(getCarContext()));
        return new ListTemplate.Builder().setTitle(mKind.label)
                .setHeaderAction(Action.BACK).setSingleList(list.build()).build();
    }
}
