/*
 * Turns host manoeuvre types into CarIcons in two steps. artFor groups the types into drawable
 * families, and icon wraps the drawable using the active LanneNoSession's car context. With no
 * active session no icon is built, so callers must handle null.
 */
package com.lanneno.app.car;

import android.content.Context;

import androidx.car.app.model.CarIcon;
import androidx.car.app.navigation.model.Maneuver;
import androidx.core.graphics.drawable.IconCompat;

import com.lanneno.app.R;

/**
 * Icons for the trip's manoeuvres and the fuel screen's widen action, from placeholder art: one
 * shape and colour for each family of manoeuvres.
 */
final class CarManeuverIcon {

    private CarManeuverIcon() {
    }

    /** The icon for a host manoeuvre type; null while no car session runs. */
    static CarIcon iconFor(int type) {
        return icon(artFor(type));
    }

    /** The icon of the fuel screen's widen action; null while no car session runs. */
    static CarIcon widen() {
        return icon(R.drawable.car_widen);
    }

    /**
     * Every type CarManeuvers.typeFor can return has its own case here except TYPE_UNKNOWN.
     * TYPE_UNKNOWN and any other unlisted host type fall to the generic car_maneuver art. Example:
     * "left" gives TYPE_TURN_NORMAL_LEFT, which lands on car_maneuver_left.
     */
    private static int artFor(int type) {
        switch (type) {
            case Maneuver.TYPE_TURN_SLIGHT_LEFT:
            case Maneuver.TYPE_TURN_NORMAL_LEFT:
            case Maneuver.TYPE_TURN_SHARP_LEFT:
            // Keep-left shares the turn-left art, so a lane keep and a turn look alike.
            case Maneuver.TYPE_KEEP_LEFT:
                return R.drawable.car_maneuver_left;
            case Maneuver.TYPE_TURN_SLIGHT_RIGHT:
            case Maneuver.TYPE_TURN_NORMAL_RIGHT:
            case Maneuver.TYPE_TURN_SHARP_RIGHT:
            case Maneuver.TYPE_KEEP_RIGHT:
                return R.drawable.car_maneuver_right;
            case Maneuver.TYPE_STRAIGHT:
                return R.drawable.car_maneuver_straight;
            case Maneuver.TYPE_U_TURN_LEFT:
            case Maneuver.TYPE_U_TURN_RIGHT:
                return R.drawable.car_maneuver_uturn;
            // Entering and leaving ramps on either side share one drawable.
            case Maneuver.TYPE_ON_RAMP_NORMAL_LEFT:
            case Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT:
            case Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT:
            case Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT:
                return R.drawable.car_maneuver_ramp;
            case Maneuver.TYPE_ROUNDABOUT_ENTER_CW:
            case Maneuver.TYPE_ROUNDABOUT_EXIT_CW:
                return R.drawable.car_maneuver_roundabout;
            case Maneuver.TYPE_DEPART:
                return R.drawable.car_maneuver_depart;
            case Maneuver.TYPE_DESTINATION:
                return R.drawable.car_maneuver_destination;
            case Maneuver.TYPE_FERRY_BOAT:
                return R.drawable.car_maneuver_ferry;
            case Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED:
                return R.drawable.car_maneuver_merge;
            default:
                return R.drawable.car_maneuver;
        }
    }

    /**
     * The session is looked up on every call rather than held, so the icon comes from whichever
     * session is active at that moment.
     */
    private static CarIcon icon(int res) {
        LanneNoSession session = LanneNoSession.active();
        if (session == null) {
            return null;
        }
        Context context = session.getCarContext();
        return new CarIcon.Builder(IconCompat.createWithResource(context, res)).build();
    }
}
