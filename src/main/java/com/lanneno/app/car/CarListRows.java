package com.lanneno.app.car;

import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;

import java.util.List;

/** Adds rows to a head unit list within its limit. */
final class CarListRows {
    private CarListRows() {}

    /** Fill {@code builder} from {@code rows} under {@code budget}. Returns how many real rows were
     * taken. */
    static int fill(ItemList.Builder builder, List<Row> rows, CarListLimit.Budget budget) {
        int limit = budget.limit;
        int count = rows == null ? 0 : rows.size();
        int take = CarListLimit.slotsFor(limit, count);
        // rows is null only when count is 0, and then take is 0, so get is never called on null.
        for (int i = 0; i < take; i++) builder.addItem(rows.get(i));
        // When a note comes back, take is at most limit - 1, so the list stays within the limit.
        String note = CarListLimit.overflowNote(limit, take, count);
        if (note != null) {
            builder.addItem(new Row.Builder()
                    .setTitle(note)
                    .addText(CarListLimit.overflowDetail(budget.cap))
                    .build());
        }
        return take;
    }
}
