package com.lanneno.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * One vehicle dimension, typed as a number.
 *
 * <p>Opened from a row of {@link CarVehicleDimensionsScreen}. The field arrives as data — a
 * {@link CarVehicleProfile.Field} — and {@code onGetTemplate} emits a single {@code SearchTemplate}
 * whichever field it is editing.
 *
 * <p>An entry that is not a number, or is outside the field's allowed band, is not saved; the row
 * shows why instead.
 */
public class CarVehicleDimensionEntryScreen extends Screen {

    private final CarMapSurface mMap;
    private final CarVehicleProfile.Field mField;

    /** Non-{@code null} only after a rejected submission, and cleared by the next keystroke. */
    private String mRejected;

    public CarVehicleDimensionEntryScreen(CarContext ctx, CarMapSurface map,
            CarVehicleProfile.Field field) {
        super(ctx);
        mMap = map;
        mField = field;
    }

    @Override
    public Template onGetTemplate() {
        ItemList.Builder b = new ItemList.Builder().setNoItemsMessage(CarVehicleProfile.entryHint(mField));
        String prompt = (mRejected != null) ? mRejected : CarVehicleProfile.entryHint(mField);
        List<Row> rows = new ArrayList<>();
        rows.add(new Row.Builder().setTitle(prompt).build());
        CarListRows.fill(b, rows, CarHostLimits.listBudget(getCarContext()));

        return new SearchTemplate.Builder(new SearchTemplate.SearchCallback() {
            @Override
            public void onSearchTextChanged(String s) {
                // The template is rebuilt only when a rejection is being cleared, not on every
                // keystroke.
                if (mRejected != null) {
                    mRejected = null;
                    invalidate();
                }
            }

            @Override
            public void onSearchSubmitted(String s) {
                submit(s);
            }
        })
                .setHeaderAction(Action.BACK)
                .setSearchHint(mField.label + " in " + mField.unit)
                .setItemList(b.build())
                .build();
    }

    private void submit(String text) {
        Double v = CarVehicleProfile.parse(text);
        // A non-number and an out-of-band number get the same message, and nothing is written.
        if (v == null || !CarVehicleProfile.inBand(mField, v)) {
            mRejected = CarVehicleProfile.rejected(mField);
            invalidate();
            return;
        }
        // The stored profile is reloaded at submit, so only this field changes on top of whatever
        // is saved now. The current time is recorded with it.
        CarVehicleStore.Dims d = CarVehicleProfile.baseFor(CarVehicleStore.load(getCarContext()));
        CarVehicleStore.saveProfile(getCarContext(), mField.withValue(d, v, System.currentTimeMillis()));
        // Listeners and the map are told about the change before the screen closes.
        CarNavState.notifyChanged();
        if (mMap != null) {
            mMap.redraw();
        }
        // The screen closes only after a save. A rejected entry keeps it open, showing the reason.
        getScreenManager().pop();
    }
}
