package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Pushed to make the host hand over a new surface: the host tears down the map's surface for this
 * message and gives a fresh one when it is popped. It calls {@code onDone} once, when it ends.
 */
public class CarSurfaceRecoveryScreen extends Screen {
    private final Runnable mOnDone;
    private boolean mDone;

    public CarSurfaceRecoveryScreen(@NonNull CarContext carContext, @NonNull Runnable onDone) {
        super(carContext);
        mOnDone = onDone;
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                // Shown: the surface underneath is released, so this screen's work is done.
                finish();
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                done();
            }
        });
    }

    private void done() {
        if (!mDone) {
            mDone = true;
            mOnDone.run();
        }
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        return new MessageTemplate.Builder("Restoring the map…")
                .setTitle("Map")
                .setHeaderAction(Action.BACK)
                .build();
    }
}
