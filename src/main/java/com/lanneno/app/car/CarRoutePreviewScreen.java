package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarText;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes to a chosen destination and previews the result. While the route is computing the
 * template shows its loading state, the action strip offers vehicle settings, and "Start" hands
 * the trip over once a route is ready.
 */
public class CarRoutePreviewScreen extends Screen {

    private final CarMapSurface mMap; // null falls back to the active session's surface
    private final double mLat;
    private final double mLng;
    private final String mLabel;

    private CarRouter.Route mRoute; // null until routed
    private String mError;          // non-null when the request failed
    private boolean mRequested;     // a request has been made for the current state
    /** The vehicle the current result was requested with — dropped on return if it changed since. */
    private CarVehicleStore.Dims mVehicle;

    public CarRoutePreviewScreen(CarContext carContext, CarMapSurface map,
                                 double lat, double lng, String label) {
        super(carContext);
        mMap = map;
        mLat = lat;
        mLng = lng;
        mLabel = label;
        // The route line is cleared when this screen is destroyed.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                CarMapSurface map = map();
                if (map != null) map.clearPreview();
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                // If the vehicle profile changed since the route was requested, the preview no
                // longer fits the vehicle: drop it and request a new one.
                if (mRequested && !CarVehicleStore.sameRouting(mVehicle,
                        CarVehicleStore.load(getCarContext()))) {
                    mRoute = null;
                    mError = null;
                    // Clearing the flag and invalidating re-enters onGetTemplate, which requests
                    // again and shows the loading state meanwhile.
                    mRequested = false;
                    invalidate();
                }
            }
        });
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // The host may call onGetTemplate many times, so this flag makes one request per state.
        // Retry and a vehicle change clear it to force a new request on the next template.
        if (!mRequested) {
            mRequested = true;
            request();
        }
        RoutePreviewNavigationTemplate.Builder builder =
                new RoutePreviewNavigationTemplate.Builder()
                        .setTitle(mLabel)
                        .setHeaderAction(Action.BACK)
                        .setActionStrip(new ActionStrip.Builder()
                                .addAction(vehicleAction())
                                .build());

        // Neither a route nor an error means a request is still outstanding.
        if (mRoute == null && mError == null) {
            return builder.setLoading(true).build();
        }
        if (mRoute == null) {
            // Nothing to start: a message with a retry, not a dead end.
            return new MessageTemplate.Builder(mError)
                    .setTitle(mLabel)
                    .setHeaderAction(Action.BACK)
                    .addAction(new Action.Builder()
                            .setTitle("Try again")
                            .setOnClickListener(() -> {
                                // The error is cleared first, so the next template is the loading
                                // state, not this message again.
                                mError = null;
                                mRequested = false;
                                invalidate();
                            })
                            .build())
                    .addAction(vehicleAction())
                    .build();
        }
        // One details row with distance, duration and the route note; the selection listener is empty.
        ItemList.Builder list = new ItemList.Builder();
        List<Row> rows = new ArrayList<>();
        // A route blocked for this vehicle says what blocks it.
        CarText detail;
        // The blocked wording needs the vehicle height, so without a kept profile it falls back to
        // the costing note.
        if (mRoute.blockedBy != null && mVehicle != null) {
            detail = CarRouteSummary.blockedPreviewDetail(mVehicle.heightM, mRoute.blockedBy);
        } else {
            detail = CarRouteSummary.previewDetail(mRoute.costing, mVehicle);
        }
        rows.add(new Row.Builder()
                .setTitle(mLabel)
                .addText(CarRouteSummary.spans(mRoute.lengthKm, mRoute.seconds))
                .addText(detail)
                .build());
        list.setOnSelectedListener(index -> { });
        builder.setNavigateAction(new Action.Builder()
                .setTitle("Start")
                .setOnClickListener(this::start)
                .build());
        // Rows are fitted to the host's list budget.
        CarListRows.fill(list, rows, CarHostLimits.listBudget(getCarContext()));
        builder.setItemList(list.build());
        return builder.build();
    }

    /** The way into vehicle settings, reachable whatever state the planning is in. */
    @NonNull
    private Action vehicleAction() {
        return new Action.Builder()
                .setTitle("Vehicle")
                .setOnClickListener(() -> getScreenManager()
                        .push(new CarVehicleProfileScreen(getCarContext(), map())))
                .build();
    }

    /** The surface handed over at creation, else the active session's surface. */
    private CarMapSurface map() {
        if (mMap != null) return mMap;
        LanneNoSession session = LanneNoSession.active();
        return session != null ? session.mapSurface() : null;
    }

    private void request() {
        CarMapSurface map = map();
        CarPosition from = map == null ? null : map.position();
        // With no surface or no fix, the error is set before any routing call, so the message
        // template with its retry appears instead of loading.
        if (from == null) {
            mError = CarRouteSummary.NO_POSITION;
            invalidate();
            return;
        }
        // The profile the engine routes to — kept, so a change made on the settings screen is seen.
        mVehicle = CarVehicleStore.load(getCarContext());
        final CarVehicleStore.Dims asked = mVehicle;
        CarRouter.route(from.lat, from.lng, mLat, mLng, mLabel, mVehicle, new CarRouter.Callback() {
            @Override
            public void onRoute(CarRouter.Route route) {
                if (replaced(asked)) return;
                mRoute = route;
                // A late success replaces any earlier error, so the details template is shown.
                mError = null;
                CarMapSurface map = map();
                // Draws the route on the map only when a surface can be found and this screen, which
                // clears the line when destroyed, is still open; the template updates either way.
                if (map != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    map.showPreview(route.points); // framed preview
                }
                invalidate();
            }

            @Override
            public void onError(String message) {
                if (replaced(asked)) return;
                mError = message;
                invalidate();
            }
        });
    }

    /**
     * Whether a request made with this vehicle has been replaced since: a vehicle change cleared
     * the flag, or a newer request was made. Its late result must not be shown as current.
     */
    private boolean replaced(CarVehicleStore.Dims asked) {
        return !mRequested || asked != mVehicle;
    }

    private void start() {
        if (mRoute == null) return; // nothing routed
        // Local copy for the hand-over below.
        CarRouter.Route route = mRoute;
        LanneNoSession session = LanneNoSession.active();
        // With no active session the trip is not registered there, but the preview is still
        // cleared and the destination still handed over.
        if (session != null) session.startTrip(route);
        // Clear the preview line before the trip starts.
        CarMapSurface map = map();
        // Cleared here as well as on destroy, so the preview line is gone before the hand-over.
        if (map != null) map.clearPreview();
        // Hand the destination over as a geo URI.
        CarHandoffUi.startTrip(this, CarRecentDestinations.geoUriFor(
                new CarRecentDestinations.Entry(mLabel, mLat, mLng, 0L)));
    }
}
