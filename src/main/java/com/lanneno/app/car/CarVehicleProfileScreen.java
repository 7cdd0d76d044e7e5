/*
 * Builds the vehicle menu from the stored profile on every template request, so the store, not
 * this screen, holds the state. The resume observer invalidates the screen, and onGetTemplate then
 * reloads the store, so saves made on the pushed presets or dimensions screens show when the user
 * comes back. Both pushed screens get the same map surface. clear() writes the store, tells
 * CarNavState listeners, redraws the map and rebuilds this list, in that order.
 */
package com.lanneno.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile launcher: the active chip at the top, the preset and dimensions entries below, and
 * a clear row when something is set. Refreshes on return.
 */
public class CarVehicleProfileScreen extends Screen {

    /**
     * The map surface passed on to each pushed editor and redrawn after a clear; it may be null,
     * which clear() checks before use.
     */
    private final CarMapSurface mMap;

    public CarVehicleProfileScreen(CarContext ctx, CarMapSurface map) {
        super(ctx);
        mMap = map;
        // The host shows a stale template until invalidate is called. Returning from a pushed
        // screen fires ON_RESUME, so the chip and the clear row reflect any save made there.
        getLifecycle()
                .addObserver(
                        (LifecycleEventObserver)
                                (src, e) -> {
                                    if (e == Lifecycle.Event.ON_RESUME) invalidate();
                                });
    }

    @Override
    public Template onGetTemplate() {
        // Read fresh each time rather than cached. Null covers both an empty store and stored
        // values that are out of bounds or unreadable, so all of these show as no vehicle.
        CarVehicleStore.Dims current = CarVehicleStore.load(getCarContext());
        ItemList.Builder list = new ItemList.Builder();
        List<Row> rows = new ArrayList<>();
        // The active-vehicle chip: the preset's name, or a custom label for any other dimensions.
        if (current == null) {
            rows.add(
                    new Row.Builder()
                            .setTitle(CarVehicleProfile.NOT_SET_TITLE)
                            .addText(CarVehicleProfile.NOT_SET_TEXT)
                            .build());
        } else {
            rows.add(
                    new Row.Builder()
                            .setTitle(CarVehicleProfile.activeTitle(current))
                            .addText(CarVehicleProfile.activeSummary(current))
                            .build());
        }

        // ParkedOnlyOnClickListener lets the host run the push only while the car is parked.
        rows.add(
                new Row.Builder()
                        .setTitle("Vehicle types")
                        .addText("Car, van, ute and trailer, caravan, rigid, semi, B-double")
                        .setOnClickListener(
                                ParkedOnlyOnClickListener.create(
                                        () ->
                                                getScreenManager()
                                                        .push(
                                                                new CarVehiclePresetsScreen(getCarContext(),
                                                                        mMap))))
                        .build());
        rows.add(
                new Row.Builder()
                        .setTitle("Set exact dimensions")
                        .addText("Height, width, length, weight, axle load and dangerous goods")
                        .setOnClickListener(
                                ParkedOnlyOnClickListener.create(
                                        () ->
                                                getScreenManager()
                                                        .push(
                                                                new CarVehicleDimensionsScreen(getCarContext(),
                                                                        mMap))))
                        .build());
        // With nothing stored the list holds three rows (chip, types, dimensions); a stored
        // vehicle adds this fourth row.
        if (current != null) {
            rows.add(
                    new Row.Builder()
                            .setTitle("Clear vehicle")
                            .addText("Route as a car")
                            .setOnClickListener(ParkedOnlyOnClickListener.create(this::clear))
                            .build());
        }
        CarListRows.fill(list, rows, CarHostLimits.listBudget(getCarContext()));
        return new ListTemplate.Builder()
                .setTitle("Vehicle")
                .setHeaderAction(Action.BACK)
                .setSingleList(list.build())
                .build();
    }

    /** Clears the vehicle, notifies nav-state listeners and redraws the map. */
    private void clear() {
        // The store is cleared first, so listeners woken by notifyChanged already load a null
        // profile.
        CarVehicleStore.clear(getCarContext());
        CarNavState.notifyChanged();
        if (mMap != null) mMap.redraw();
        // Needed here because clearing pushes no screen, so no resume will follow to refresh the
        // list.
        invalidate();
    }
}
