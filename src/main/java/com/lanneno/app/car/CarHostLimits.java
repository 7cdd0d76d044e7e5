package com.lanneno.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.constraints.ConstraintManager;

/** Reads the host's list limit. */
final class CarHostLimits {
    private CarHostLimits() {}

    /**
     * Any failure reading the host limit, including the constraint class missing at runtime, gives
     * the fallback budget.
     */
    static CarListLimit.Budget listBudget(CarContext context) {
        try {
            ConstraintManager mgr = context.getCarService(ConstraintManager.class);
            return CarListLimit.Budget.fromHost(
                    mgr.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST));
        } catch (RuntimeException | NoClassDefFoundError unavailable) {
            // The host could not report a limit: use the short fallback list.
            return CarListLimit.Budget.unavailable();
        }
    }
}
