/*
 * Translates manoeuvres in two hops. nameForValhallaType turns a routing response's numeric type
 * into a short string name, and typeFor turns that name into an androidx car app Maneuver type.
 * The mapping loses detail at both hops, since several numbers share a name and several names
 * share a host type. Example: 15 gives "left", which gives TYPE_TURN_NORMAL_LEFT.
 */
package com.lanneno.app.car;

import androidx.car.app.navigation.model.Maneuver;

/**
 * The car's manoeuvre names: from Valhalla's maneuver type numbers, and to the host's
 * {@link Maneuver} types.
 */
final class CarManeuvers {

    private CarManeuvers() {
    }

    /** Valhalla's maneuver type to the car's name; "unknown" for types it has no name for. */
    static String nameForValhallaType(int type) {
        // Several numbers share a name: 1 to 3 give depart, 4 to 6 destination, 7 and 8 straight,
        // 25, 37 and 38 merge, and 28 and 29 ferry. Any number not listed, such as 0 or 30 to 36,
        // gives "unknown".
        switch (type) {
            case 1: case 2: case 3: return "depart";
            case 4: case 5: case 6: return "destination";
            case 7: case 8: return "straight";
            case 9: return "slight-right";
            case 10: return "right";
            case 11: return "sharp-right";
            case 12: return "uturn-right";
            case 13: return "uturn-left";
            case 14: return "sharp-left";
            case 15: return "left";
            case 16: return "slight-left";
            case 17: return "ramp-straight";
            case 18: return "ramp-right";
            case 19: return "ramp-left";
            case 20: return "exit-right";
            case 21: return "exit-left";
            case 22: return "stay-straight";
            case 23: return "stay-right";
            case 24: return "stay-left";
            case 25: case 37: case 38: return "merge";
            case 26: return "roundabout-enter";
            case 27: return "roundabout-exit";
            case 28: case 29: return "ferry";
            default: return "unknown";
        }
    }

    /** The host's manoeuvre type for a car name; unknown names give {@link Maneuver#TYPE_UNKNOWN}. */
    static int typeFor(String name) {
        // Null is handled before the switch, since switching on a null String throws
        // NullPointerException.
        if (name == null) {
            return Maneuver.TYPE_UNKNOWN;
        }
        // Matching is exact and case-sensitive, so "Left" and "unknown" both reach the default.
        switch (name) {
            case "depart": return Maneuver.TYPE_DEPART;
            case "destination": return Maneuver.TYPE_DESTINATION;
            case "straight": return Maneuver.TYPE_STRAIGHT;
            case "slight-right": return Maneuver.TYPE_TURN_SLIGHT_RIGHT;
            case "right": return Maneuver.TYPE_TURN_NORMAL_RIGHT;
            case "sharp-right": return Maneuver.TYPE_TURN_SHARP_RIGHT;
            case "uturn-right": return Maneuver.TYPE_U_TURN_RIGHT;
            case "uturn-left": return Maneuver.TYPE_U_TURN_LEFT;
            case "sharp-left": return Maneuver.TYPE_TURN_SHARP_LEFT;
            case "left": return Maneuver.TYPE_TURN_NORMAL_LEFT;
            case "slight-left": return Maneuver.TYPE_TURN_SLIGHT_LEFT;
            // ramp-straight and stay-straight both become TYPE_STRAIGHT, so the host cannot tell
            // them from a plain straight.
            case "ramp-straight": return Maneuver.TYPE_STRAIGHT;
            case "ramp-right": return Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT;
            case "ramp-left": return Maneuver.TYPE_ON_RAMP_NORMAL_LEFT;
            case "exit-right": return Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT;
            case "exit-left": return Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT;
            case "stay-straight": return Maneuver.TYPE_STRAIGHT;
            case "stay-right": return Maneuver.TYPE_KEEP_RIGHT;
            case "stay-left": return Maneuver.TYPE_KEEP_LEFT;
            case "merge": return Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED;
            // Both roundabout names map only to the clockwise host types.
            case "roundabout-enter": return Maneuver.TYPE_ROUNDABOUT_ENTER_CW;
            case "roundabout-exit": return Maneuver.TYPE_ROUNDABOUT_EXIT_CW;
            case "ferry": return Maneuver.TYPE_FERRY_BOAT;
            default: return Maneuver.TYPE_UNKNOWN;
        }
    }
}
