/*
 * Offers each class in CarVehiclePresets.ALL as a row showing its height and weight. The row is
 * marked current when its id equals the presetId in the stored profile. Tapping a row replaces the
 * whole stored profile with that class's values, stamped with the current time. It then notifies
 * nav state, redraws the map if there is one and returns to the previous screen.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Vehicle classes, one row each.
 *
 * <p>A row sets the whole vehicle from that class and closes the screen; the class in use is
 * marked "(current)". Rows respond only while parked.
 */
public class CarVehiclePresetsScreen extends Screen {

    private final CarMapSurface mMap;

    public CarVehiclePresetsScreen(CarContext ctx, CarMapSurface map) {
        super(ctx);
        mMap = map;
    }

    @Override
    public Template onGetTemplate() {
        CarVehicleStore.Dims current = CarVehicleStore.load(getCarContext());
        // With no stored profile, currentId is null and p.id.equals(null) is false, so no row is
        // marked.
        String currentId = (current == null) ? null : current.presetId;

        ItemList.Builder b = new ItemList.Builder();
        List<Row> rows = new ArrayList<>();
        for (CarVehiclePresets.Preset p : CarVehiclePresets.ALL) {
            boolean active = p.id.equals(currentId);
            rows.add(new Row.Builder()
                    .setTitle(p.label)
                    .addText(CarVehicleProfile.metres(p.heightM) + " high, "
                            + CarVehicleProfile.tonnes(p.weightT) + (active ? " (current)" : ""))
                    .setOnClickListener(ParkedOnlyOnClickListener.create(() -> choose(p)))
                    .build());
        }
        CarListRows.fill(b, rows, CarHostLimits.listBudget(getCarContext()));
        return new ListTemplate.Builder()
                .setTitle("Vehicle types")
                .setHeaderAction(Action.BACK)
                .setSingleList(b.build())
                .build();
    }

    /**
     * Writes every field of the class, including hazmat, which is false for each listed class, so
     * choosing any class clears a dangerous-goods setting.
     */
    private void choose(CarVehiclePresets.Preset p) {
        CarVehicleStore.saveProfile(getCarContext(), p.toDims(System.currentTimeMillis()));
        CarNavState.notifyChanged();
        if (mMap != null) {
            mMap.redraw();
        }
        // Back to the screen underneath once a class is chosen.
        getScreenManager().pop();
    }
}
