/*
 * Lists one row per supported kind in the stored snapshot, counting each kind's places by scanning
 * the whole place list, followed by a row that opens the map layers screen. Kind rows push
 * CarNearbyPlacesScreen with the same map, and that screen loads its places itself. The snapshot
 * is reloaded on each onGetTemplate call.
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
 * The nearby categories the car holds, each with its count; a tap lists that category's places.
 */
public class CarNearbyScreen extends Screen {
    private final CarMapSurface mMap;

    public CarNearbyScreen(@NonNull CarContext carContext, @Nullable CarMapSurface map) {
        super(carContext);
        mMap = map;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        CarNearby.Snapshot snapshot = CarNearbyStore.load(getCarContext());
        ItemList.Builder list = new ItemList.Builder();
        list.setNoItemsMessage(CarHandoff.nothingSentNote("Nothing nearby yet",
                "while you have signal, and places near you will appear here"));
        List<Row> rows = new ArrayList<>();
        if (snapshot != null) {
            for (CarNearby.Kind kind : snapshot.kinds) {
                // Kinds that CarPoiKinds.supported rejects are skipped even when stored, so a
                // snapshot holding only such kinds shows just the map row.
                if (kind == null || !CarPoiKinds.supported(kind.kind)) {
                    continue;
                }
                int count = 0;
                for (CarNearby.Place p : snapshot.places) {
                    if (kind.kind.equals(p.kind)) {
                        count++;
                    }
                }
                Row.Builder row = new Row.Builder().setTitle(kind.label)
                        .addText(count + (count == 1 ? " place" : " places"))
                        .setOnClickListener(() -> getScreenManager().push(
                                new CarNearbyPlacesScreen(getCarContext(), mMap, kind)));
                // A caveat becomes a second text line under the place count.
                if (kind.caveat != null) {
                    row.addText(kind.caveat);
                }
                rows.add(row.build());
            }
        }
        // Appended after every kind row, and added even when there is no snapshot.
        rows.add(new Row.Builder().setTitle("Show on map")
                .addText("Choose the categories the map shows")
                .setOnClickListener(() -> getScreenManager()
                        .push(new CarMapLayersScreen(getCarContext(), mMap)))
                .build());
        CarListRows.fill(list, rows, CarHostLimits.listBudget(getCarContext()));
        return new ListTemplate.Builder().setTitle("Nearby")
                .setHeaderAction(Action.BACK).setSingleList(list.build()).build();
    }
}
