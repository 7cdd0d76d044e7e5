/*
 * Lists every field in CarVehicleProfile.FIELDS with its stored value, plus a dangerous-goods row,
 * all built from one Dims snapshot taken in onGetTemplate. A field row pushes
 * CarVehicleDimensionEntryScreen, which saves the value and pops. The resume observer then
 * rebuilds this list so the new value shows. The hazmat row saves a flipped copy of the snapshot
 * directly, then notifies nav state, redraws the map and rebuilds.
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
 * Exact vehicle dimensions, entered by hand.
 *
 * <p>One row per field, plus a dangerous-goods toggle. Rows respond only while parked. Typing a
 * number is done on {@link CarVehicleDimensionEntryScreen}, so this screen itself has no keyboard.
 */
public class CarVehicleDimensionsScreen extends Screen {

    /**
     * May be null; it is handed on to the entry screen, and it is redrawn after a change only when
     * present.
     */
    private final CarMapSurface mMap;

    public CarVehicleDimensionsScreen(CarContext ctx, CarMapSurface map) {
        super(ctx);
        mMap = map;

        // Rebuilt on resume so a value saved on the entry screen is shown.
        getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                invalidate();
            }
        });
    }

    @Override
    public Template onGetTemplate() {
        // Same base that the entry screen's submit saves against, so the shown values and the
        // edited values start from the same Dims.
        CarVehicleStore.Dims d = CarVehicleProfile.baseFor(CarVehicleStore.load(getCarContext()));

        ItemList.Builder b = new ItemList.Builder();
        List<Row> rows = new ArrayList<>();

        for (CarVehicleProfile.Field f : CarVehicleProfile.FIELDS) {
            double v = f.valueOf(d);
            // Only a unit of exactly "m" is shown in metres; every other unit is shown in tonnes.
            String shown = "m".equals(f.unit) ? CarVehicleProfile.metres(v) : CarVehicleProfile.tonnes(v);
            rows.add(new Row.Builder()
                    .setTitle(f.label)
                    .addText(shown)
                    .setOnClickListener(ParkedOnlyOnClickListener.create(
                            () -> getScreenManager().push(
                                    new CarVehicleDimensionEntryScreen(getCarContext(), mMap, f))))
                    .build());
        }
        // Captured at build time: the toggle writes the opposite of this snapshot value, and the
        // invalidate after saving rebuilds the row so the next tap flips the fresh value.
        boolean hazmat = d.hazmat;
        rows.add(new Row.Builder()
                .setTitle(CarVehicleProfile.HAZMAT_LABEL)
                .addText(CarVehicleProfile.hazmatText(hazmat))
                .setOnClickListener(ParkedOnlyOnClickListener.create(() -> toggleHazmat(d, hazmat)))
                .build());

        CarListRows.fill(b, rows, CarHostLimits.listBudget(getCarContext()));
        return new ListTemplate.Builder()
                .setTitle("Set exact dimensions")
                .setHeaderAction(Action.BACK)
                .setSingleList(b.build())
                .build();
    }

    /**
     * Saves first, so that the nav-state notice and the map redraw see the new profile.
     */
    private void toggleHazmat(CarVehicleStore.Dims d, boolean hazmat) {
        CarVehicleStore.Dims next = CarVehicleProfile.withHazmat(d, !hazmat, System.currentTimeMillis());
        CarVehicleStore.saveProfile(getCarContext(), next);
        CarNavState.notifyChanged();
        if (mMap != null) {
            mMap.redraw();
        }
        invalidate();
    }
}
