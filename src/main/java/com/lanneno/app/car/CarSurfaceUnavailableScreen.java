/*
 * A car-app screen holding one message card with a back header and a "Try again" action; nothing
 * is kept but the retry callback its creator passes in, and the card's only job is to run that
 * callback when the driver taps.
 */
package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

/**
 * The card shown when the host gave no working surface: guidance goes on, and "Try again" starts
 * the recovery ladder afresh.
 */
public class CarSurfaceUnavailableScreen extends Screen {
    private final Runnable mOnRetry;

    public CarSurfaceUnavailableScreen(@NonNull CarContext carContext, @NonNull Runnable onRetry) {
        super(carContext);
        mOnRetry = onRetry;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        return new MessageTemplate.Builder(
                "The map can't be shown right now. Directions and voice guidance continue.")
                .setTitle("Map unavailable")
                .setHeaderAction(Action.BACK)
                .addAction(new Action.Builder().setTitle("Try again")
                        .setOnClickListener(() -> {
                            // The card is popped first and the callback runs after, so whatever
                            // the callback does happens with this screen already finishing rather
                            // than still on top.
                            finish();
                            mOnRetry.run();
                        }).build())
                .build();
    }
}
