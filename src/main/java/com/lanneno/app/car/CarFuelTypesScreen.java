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

/**
 * "Fuel" — pick the grade shown on the map. The rows come from the held pumps
 * and the phone's vocabulary; choosing one repaints the map on return.
 */
public class CarFuelTypesScreen extends Screen {

    /** The map to repaint on return; may be null. */
    private final CarMapSurface mMap;

    public CarFuelTypesScreen(CarContext context, CarMapSurface map) {
        super(context);
        mMap = map;
    }

    @Override
    public Template onGetTemplate() {
        // All held pumps; the options apply the price/freshness gate themselves.
        List<CarFuelPins.Pin> pins = CarFuelStore.loadAll(getCarContext());
        // Built from loadAll rather than load, because load applies the selected-type filter and
        // the chooser needs every grade.
        List<CarFuelTypes.Option> options = CarFuelTypes.options(
                pins, CarFuelStore.loadTypes(getCarContext()), System.currentTimeMillis());
        // May be null when neither driver nor phone has picked. equals(null) is then false and no
        // row shows as active.
        String selected = CarFuelStore.selectedType(getCarContext());
        ItemList.Builder builder = new ItemList.Builder();
        // Reads "No fuel grades yet. Open LanneNo on your phone while you have signal, and the
        // grades near you will appear here".
        builder.setNoItemsMessage(CarHandoff.nothingSentNote(
                "No fuel grades yet", "while you have signal, "
                        + "and the grades near you will appear here"));
        List<Row> rows = new ArrayList<>();
        for (CarFuelTypes.Option option : options) {
            boolean active = option.type.equals(selected);
            rows.add(new Row.Builder()
                    .setTitle(option.type)
                    .addText(CarFuelTypes.rowText(option, active))
                    .setOnClickListener(() -> choose(option.type))
                    .build());
        }
        CarListRows.fill(builder, rows, CarHostLimits.listBudget(getCarContext()));
        return new ListTemplate.Builder()
                .setTitle("Fuel")
                .setHeaderAction(Action.BACK)
                .setSingleList(builder.build())
                .build();
    }

    private void choose(String type) {
        // The pick is stored before the redraw so the map paints the new grade. Popping then
        // returns to the map.
        CarFuelStore.saveDriverType(getCarContext(), type);
        // With no map, the pick is still saved and the screen still pops.
        if (mMap != null) mMap.redraw();
        getScreenManager().pop();
    }
}
