package com.lanneno.app.car;

import androidx.car.app.model.CarIcon;
import androidx.core.graphics.drawable.IconCompat;

import com.lanneno.app.R;

import android.content.Context;

/**
 * Icons for the trip's manoeuvres and the fuel screen's widen action, from placeholder art.
 */
final class CarManeuverIcon {

    private static Context sContext;

    private CarManeuverIcon() {
    }

    /** Gives the icons the app's resources; the session does this at start. */
    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The icon for a host manoeuvre type; null before {@link #init}. */
    static CarIcon iconFor(int type) {
        return icon(R.drawable.car_maneuver);
    }

    /** The icon of the fuel screen's widen action; null before {@link #init}. */
    static CarIcon widen() {
        return icon(R.drawable.car_widen);
    }

    private static CarIcon icon(int res) {
        Context context = sContext;
        if (context == null) {
            return null;
        }
        return new CarIcon.Builder(IconCompat.createWithResource(context, res)).build();
    }
}
