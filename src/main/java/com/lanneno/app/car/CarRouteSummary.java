package com.lanneno.app.car;

import android.text.SpannableString;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Distance;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.DurationSpan;

import java.util.Locale;

/**
 * Text for an Android Auto route: distance, duration and notes on how the route was costed.
 */
final class CarRouteSummary {

    /** Truck-profile provenance plus the explicit verification warning. */
    static final String TRUCK_NOTE = "Truck route from OSM restriction data."
            + " Verify signage and permits before driving.";
    static final String TRUCK_NOTE_SHORT = "Truck route";

    /** Short variant when no route clears the vehicle and no bridge name fits. */
    static final String NO_CLEAR_ROUTE_SHORT = "Blocked: check load height";

    // Notes for a car route taken because no truck route fits, and for a plain car route.
    static final String DIMENSIONS_NOTE = "No truck route at your dimensions. This is a car route."
            + " Something on the way is closed to a vehicle your height, weight or length."
            + " Check restrictions and permits before driving it.";
    static final String DIMENSIONS_NOTE_SHORT = "No truck route: check limits";
    static final String COSTING_NOTE = "Car route. Open LanneNo on your phone for a truck route "
            + "with your vehicle's height and mass.";
    static final String COSTING_NOTE_SHORT = "Truck limits not checked";
    /** Shown while no position is known. */
    static final String NO_POSITION = "Waiting for a GPS fix before planning the route.";
    static final String BLOCKED_PREFIX = "Blocked: ";
    static final int PREVIEW_LINE_CHARS = 30;

    @NonNull
    static CarText costingNote(@NonNull CarRouter.Costing costing) {
        final String full;
        final String eligibilityShort;
        switch (costing) {
            case TRUCK:
                full = TRUCK_NOTE;
                eligibilityShort = TRUCK_NOTE_SHORT;
                break;
            case AUTO_DIMENSIONS:
                full = DIMENSIONS_NOTE;
                eligibilityShort = DIMENSIONS_NOTE_SHORT;
                break;
            default:
                full = COSTING_NOTE;
                eligibilityShort = COSTING_NOTE_SHORT;
                break;
        }
        // The full text comes first and the short form is added as a variant; the host shows
        // whichever fits its space.
        return new CarText.Builder(full).addVariant(eligibilityShort).build();
    }

    @NonNull
    static CarText previewDetail(@NonNull CarRouter.Costing costing,
                                 @Nullable CarVehicleStore.Dims dimensions) {
        // The vehicle-dimension line is used only for a truck-costed route with a known profile.
        // Every other case gets the generic costing note.
        if (costing != CarRouter.Costing.TRUCK || dimensions == null) {
            return costingNote(costing);
        }
        final String line = CarVehicleProfile.previewLine(dimensions);
        final String full = line + ". Verify signage and permits.";
        return new CarText.Builder(full).addVariant(line).build();
    }

    /**
     * The preview row for a route that no bridge clearance allows for this vehicle: the vehicle
     * height, the blocking bridge and its clearance where known, and the instruction.
     */
    @NonNull
    static CarText blockedPreviewDetail(double heightM, @NonNull CarBridgeAvoidance.Bridge closest) {
        final String height = trimNumber(heightM);
        final String name = CarBridgeAlert.cleanName(closest.name);
        final boolean knowsClearance = closest.clearanceM != null;
        // Locale.ROOT keeps a dot decimal separator, e.g. 3.8 becomes "3.80 m" in every region.
        final String metres = knowsClearance
                ? String.format(Locale.ROOT, "%.2f", closest.clearanceM) + " m" : null;
        final String full = knowsClearance
                ? "No route clears " + height + " m: " + (name != null ? name + " " : "") + metres
                + ". Check your load height."
                : "No route clears " + height + " m"
                + (name != null ? " past " + name : "") + ". Check your load height.";
        return new CarText.Builder(full)
                .addVariant(blockedPreviewShort(closest.name, closest.clearanceM))
                .build();
    }

    /**
     * The short variant, fitted to PREVIEW_LINE_CHARS: the prefix, then the name and metres only if
     * they fit — the name truncated before the metres.
     */
    @NonNull
    static String blockedPreviewShort(@Nullable String closestName,
                                      @Nullable Double closestClearanceM) {
        final String name = CarBridgeAlert.cleanName(closestName);
        // No usable name leaves nothing to fit, so the fixed short text is used.
        if (name == null) return NO_CLEAR_ROUTE_SHORT;
        if (closestClearanceM != null) {
            final String metres = String.format(Locale.ROOT, "%.2f", closestClearanceM) + " m";
            // The name gets what is left of the 30 characters after "Blocked: " (9) and a space
            // plus the metres. For 3.8, "3.80 m" is 6, so the name gets 30 − 9 − 7 = 14.
            final String kept = CarBridgeAlert.truncateName(name,
                    PREVIEW_LINE_CHARS - BLOCKED_PREFIX.length() - (metres.length() + 1));
            // If truncation leaves nothing, the prefix and metres alone would be uninformative, so
            // the fixed text replaces them.
            if (kept.isEmpty()) return NO_CLEAR_ROUTE_SHORT;
            return BLOCKED_PREFIX + kept + " " + metres;
        }
        // Without a clearance the name gets 30 − 9 = 21 characters.
        final String kept = CarBridgeAlert.truncateName(name,
                PREVIEW_LINE_CHARS - BLOCKED_PREFIX.length());
        if (kept.isEmpty()) return NO_CLEAR_ROUTE_SHORT;
        return BLOCKED_PREFIX + kept;
    }

    /** 4.2 for display, a trailing ".0" dropped; locale-stable for regions whose decimal separator is a comma. */
    @NonNull
    static String trimNumber(double value) {
        // Rounds before the ".0" check, e.g. 3.96 gives "4.0" and then "4", while 4.2 stays "4.2".
        final String formatted = String.format(Locale.ROOT, "%.1f", value);
        return formatted.endsWith(".0") ? formatted.substring(0,
                formatted.length() - 2) : formatted;
    }

    private CarRouteSummary() {
    }

    /**
     * "{distance}  ·  {duration}" with the distance and duration as spans styled by the host.
     */
    @NonNull
    static CharSequence spans(double lengthKm, long seconds) {
        // Five characters, two spaces, a dot, two spaces. The spans cover indices 0 and 4, so
        // editing this literal means moving both ranges.
        final SpannableString text = new SpannableString("  ·  ");
        text.setSpan(DistanceSpan.create(Distance.create(lengthKm,
                lengthKm < 10 ? Distance.UNIT_KILOMETERS_P1 : Distance.UNIT_KILOMETERS)),
                0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Floored at 60 seconds so a very short route never shows a zero duration.
        text.setSpan(DurationSpan.create(Math.max(60, seconds)),
                4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }

    /** Plain-string form of the same distance and duration. */
    @NonNull
    static String line(double lengthKm, long seconds) {
        final String distance = lengthKm < 10
                ? String.format(Locale.ROOT, "%.1f km", lengthKm)
                : Math.round(lengthKm) + " km";
        // Rounded to whole minutes and at least 1, e.g. 3725 s is 62.08 min, giving 62, which is
        // shown as "1 h 2 min".
        final long minutes = Math.max(1, Math.round(seconds / 60.0));
        final String duration = minutes < 60
                ? minutes + " min" : (minutes / 60) + " h " + (minutes % 60) + " min";
        return distance + ", " + duration;
    }
}
