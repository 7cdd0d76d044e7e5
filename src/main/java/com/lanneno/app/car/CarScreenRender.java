package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Pure rendering for the navigation template: state in, template out. */
final class CarScreenRender {
    private CarScreenRender() {}

    /** Below this the manoeuvre is imminent - turn now, not "in 0 m". */
    static final int IMMINENT_M = 25;

    /** Chooses the template from state. Idle (or state-free) -> the browse map. */
    static Template forState(@Nullable CarNavState.Snapshot snapshot, int carAppApiLevel,
                              long nowAbsoluteMillis, @NonNull MapActions actions) {
        // No snapshot means nothing is being navigated, so the browse map and its header actions
        // are shown instead.
        if (snapshot == null) return browseTemplate(actions);
        return navigatingTemplate(snapshot, nowAbsoluteMillis, actions);
    }

    /** The browse map: zoom and recentre icons, pan, and the browse header actions. */
    static Template browseTemplate(@NonNull MapActions actions) {
        ActionStrip.Builder map = new ActionStrip.Builder();
        CarIcon zoomIn = actions.zoomInIcon();
        CarIcon zoomOut = actions.zoomOutIcon();
        // Zoom in and zoom out are added as a pair or not at all, so the strip never offers one
        // direction alone.
        if (zoomIn != null && zoomOut != null) {
            map.addAction(new Action.Builder().setIcon(zoomIn)
                    .setOnClickListener(actions::onZoomIn).build());
            map.addAction(new Action.Builder().setIcon(zoomOut)
                    .setOnClickListener(actions::onZoomOut).build());
        }
        CarIcon recentre = actions.recentreIcon();
        if (recentre != null) {
            map.addAction(new Action.Builder().setIcon(recentre)
                    .setOnClickListener(actions::onRecentre).build());
        }
        // PAN is always added last; together with setPanModeListener it lets the host enter pan
        // mode.
        map.addAction(Action.PAN);

        return new NavigationTemplate.Builder()
                .setMapActionStrip(map.build())
                .setActionStrip(browseActions(actions))
                .setPanModeListener(actions::onPanMode)
                .build();
    }

    /**
     * Browse header actions with short titles: where to, recentre (only when it has no map icon),
     * nearby and fuel, with icons where they are given.
     */
    static ActionStrip browseActions(@NonNull MapActions actions) {
        ActionStrip.Builder strip = new ActionStrip.Builder();
        strip.addAction(titled("Where to?", actions.whereToIcon(), actions::onWhereTo));
        // Recentre is an icon in the map strip when one is given; otherwise fall back to a text action
        // here so it stays reachable (never both).
        if (actions.recentreIcon() == null) {
            strip.addAction(titled("Recentre", null, actions::onRecentre));
        }
        strip.addAction(titled("Nearby", actions.nearbyIcon(), actions::onNearby));
        strip.addAction(titled("Fuel", actions.fuelIcon(), actions::onFuelType));
        return strip.build();
    }

    /**
     * Builds a titled action; the icon is optional, so a host that draws no icon still gets a
     * usable title.
     */
    private static Action titled(@NonNull String title, @Nullable CarIcon icon,
                                 @NonNull OnClickListener onClick) {
        Action.Builder b = new Action.Builder().setTitle(title).setOnClickListener(onClick);
        if (icon != null) b.setIcon(icon);
        return b.build();
    }

    static Template navigatingTemplate(@NonNull CarNavState.Snapshot snapshot,
                                       long nowAbsoluteMillis, @NonNull MapActions actions) {
        NavigationTemplate.Builder b = new NavigationTemplate.Builder();

        // Two actions only while navigating: Stop, and On route.
        ActionStrip.Builder strip = new ActionStrip.Builder();
        strip.addAction(new Action.Builder().setTitle("Stop")
                .setOnClickListener(CarNavCommands::requestStop).build());
        strip.addAction(new Action.Builder().setTitle("On route")
                .setOnClickListener(actions::onOnRoute).build());
        b.setActionStrip(strip.build());

        RoutingInfo.Builder routing = new RoutingInfo.Builder();
        if (snapshot.rerouting) {
            // Rerouting: show a spinner, never a stale manoeuvre.
            routing.setLoading(true);
        } else {
            // cueFor never returns blank text, so the step always has an instruction.
            Step.Builder step = new Step.Builder(cueFor(snapshot));
            step.setManeuver(maneuverFor(snapshot.maneuver));
            // A road that is empty or only whitespace is left unset rather than shown as an empty
            // line.
            if (snapshot.road != null && !snapshot.road.trim().isEmpty()) {
                step.setRoad(snapshot.road);
            }
            // The step distance is snapped by distanceFor, so 437 m is shown as 425 m.
            routing.setCurrentStep(step.build(), distanceFor(snapshot.distanceToTurnM));
            if (snapshot.thenCue != null && !snapshot.thenCue.trim().isEmpty()) {
                // The following manoeuvre, shown small under the current step so the driver can plan.
                routing.setNextStep(new Step.Builder(snapshot.thenCue)
                        .setManeuver(maneuverFor(snapshot.thenManeuver)).build());
            }
        }
        b.setNavigationInfo(routing.build());

        // With no ETA from the phone the estimate is null, and the template is built without a
        // destination band.
        TravelEstimate destination = estimateFor(snapshot, nowAbsoluteMillis);
        if (destination != null) b.setDestinationTravelEstimate(destination);
        return b.build();
    }

    /** The instruction text for the current step; never blank. */
    static CharSequence cueFor(@NonNull CarNavState.Snapshot snapshot) {
        // Whitespace-only cues count as blank and fall back to "Continue".
        if (snapshot.cue != null && !snapshot.cue.trim().isEmpty()) return snapshot.cue;
        return "Continue";
    }

    static Maneuver maneuverFor(@Nullable String maneuver) {
        int type = CarManeuvers.typeFor(maneuver);
        Maneuver.Builder builder = new Maneuver.Builder(type);
        // The icon for this type, when there is one.
        CarIcon glyph = CarManeuverIcon.iconFor(type);
        // Without an icon the manoeuvre still carries its type.
        if (glyph != null) builder.setIcon(glyph);
        return builder.build();
    }

    /**
     * Distance-to-next as a car-snapped value: sub-25 m is imminent (zero, unit M);
     * under a km rounds to the nearest 25 m; a km or more shows one decimal.
     */
    static Distance distanceFor(int meters) {
        // Negative distances are clamped to zero, so they take the imminent branch.
        int d = Math.max(0, meters);
        if (d < IMMINENT_M) return Distance.create(0, Distance.UNIT_METERS);
        // Rounds to the nearest 25 m: 137 m gives 5.48, then 5, then 125 m. 990 m gives 39.6, then
        // 40, then 1000 m, still in metres.
        if (d < 1000) return Distance.create(Math.round(d / 25f) * 25f, Distance.UNIT_METERS);
        // 1234 m becomes 1.234 km, which UNIT_KILOMETERS_P1 shows with one decimal.
        return Distance.create(d / 1000.0, Distance.UNIT_KILOMETERS_P1);
    }

    /** The trip band. Null when the phone has sent no current ETA; zero would be a false arrival. */
    static TravelEstimate estimateFor(@NonNull CarNavState.Snapshot snapshot, long nowAbsoluteMillis) {
        // Zero remaining seconds still builds an estimate, with arrival equal to now.
        if (snapshot.remainingSeconds < 0) return null;
        // Arrival is now plus the remaining time in the device's default zone. For example, 600 s
        // adds 600000 ms.
        DateTimeWithZone arrival = DateTimeWithZone.create(
                nowAbsoluteMillis + TimeUnit.SECONDS.toMillis(snapshot.remainingSeconds),
                TimeZone.getDefault());
        TravelEstimate.Builder eta = new TravelEstimate.Builder(
                Distance.create(Math.max(0, snapshot.remainingKm), Distance.UNIT_KILOMETERS_P1), arrival);
        eta.setRemainingTimeSeconds(Math.max(0, snapshot.remainingSeconds));
        // Priority for the one trip line: alert > fuel > destination.
        if (snapshot.alert != null && !snapshot.alert.trim().isEmpty()) {
            eta.setTripText(CarText.create(snapshot.alert));
        } else if (snapshot.fuelLine != null && !snapshot.fuelLine.trim().isEmpty()) {
            eta.setTripText(CarText.create(snapshot.fuelLine));
        } else if (snapshot.destination != null && !snapshot.destination.trim().isEmpty()) {
            eta.setTripText(CarText.create(snapshot.destination));
        }
        return eta.build();
    }

    /** The callbacks and icons the browse and navigation templates are built from. */
    interface MapActions {
        void onZoomIn();

        void onZoomOut();

        void onRecentre();

        void onWhereTo();

        void onNearby();

        void onFuelType();

        void onPanMode(boolean panning);

        void onOnRoute();

        /** Zoom icons; the zoom actions are shown only when both are present. */
        CarIcon zoomInIcon();

        CarIcon zoomOutIcon();

        default CarIcon recentreIcon() { return null; }

        /** Header-action icons for the hosts that draw them. */
        default CarIcon whereToIcon() { return null; }

        default CarIcon nearbyIcon() { return null; }

        /** The fuel glyph; null leaves the fuel action text-only. */
        default CarIcon fuelIcon() { return null; }
    }
}
