/*
 * Runs the car-side session: on bind it wires the host's navigation callbacks, the map surface,
 * fused position updates and the shared navigation state, then returns the root map screen or a
 * screen chosen from a navigate intent. Each position fix passes through the camera source, the
 * one-time trip resume decision, the car trip and the around-position refreshes. Changes in the
 * shared navigation state are mirrored to the host as navigationStarted, trip updates and
 * navigationEnded, with one flag so each reported start is paired with one end. When the surface
 * dies, a recovery screen, a guarded finishCarApp or an unavailable card takes over. A main-thread
 * handler carries the alive heartbeat, the resume deadline and the recovery timeouts until destroy
 * removes them all.
 */
package com.lanneno.app.car;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.model.Alert;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.TimeZone;

/** The car Session. Owns the map surface, the car-side trip, live position, the bridge alert card,
 *  surface recovery and the host's navigation state. */
public class LanneNoSession extends Session implements CarNavState.Listener {

    private static final String TAG = "LanneNoSession";


    /**
     * The session that most recently created its screen; destroy clears it only while it still
     * points at the same instance, so an older session's teardown cannot clear a newer one.
     */
    private static LanneNoSession sActive;

    /**
     * Returns null before any session has created its screen, and after the published session has
     * been destroyed.
     */
    static LanneNoSession active() {
        return sActive;
    }

    /**
     * The has-bearing and has-speed flags travel beside the raw values, so a zero bearing or speed
     * stays distinguishable from a missing one.
     */
    private static CarPosition toCarPosition(Location l) {
        return new CarPosition(l.getLatitude(), l.getLongitude(), l.getBearing(),
                l.hasBearing(), l.getSpeed(), l.hasSpeed(), l.getTime());
    }

    /**
     * Attached to the car context in onCreateScreen and handed to the root and intent screens, so
     * they all draw on this one map.
     */
    private final CarMapSurface mMapSurface = new CarMapSurface();
    /**
     * Live fixes feed this trip only while it is not simulating; the stopper registered with
     * CarNavCommands ends it.
     */
    private final CarTrip mTrip = new CarTrip();
    /**
     * Given the simulation flag with every live fix; simulated positions reach it separately
     * through the trip host in startTrip.
     */
    private final CarCameraSource mCameraSource = new CarCameraSource();

    /**
     * Null until startPositionUpdates subscribes, and again after a failed subscribe or
     * stopPositionUpdates; null makes stopPositionUpdates skip unsubscribing.
     */
    private FusedLocationProviderClient mLocation;
    /** True while this session has told the host that navigation started. */
    private boolean mNavigating;
    /**
     * Null when the voice failed to start or after destroy, so readers copy it to a local and test
     * it before use.
     */
    private CarSpeaker mSpeaker;
    /**
     * Used as both the requested and the minimum update interval, so fixes arrive no faster than
     * once a second.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;
    /**
     * Delivered on the main looper passed to requestLocationUpdates, the same thread the handler
     * timers run on.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // Only the newest fix of a batch is used; a batch with no fix is ignored.
            Location l = result.getLastLocation();
            if (l == null) {
                return;
            }
            // The camera source decides from the simulation flag whether this fix moves the map.
            mCameraSource.applyLiveFix(mTrip.isSimulating(), toCarPosition(l),
                    mMapSurface::setPosition);
            // The first fix settles any pending resume decision with the vehicle's coordinates;
            // later calls return at once because mResume is then null.
            maybeResume(l.getLatitude(), l.getLongitude());
            // A simulated trip drives its own position; live fixes feed only a real drive.
            if (!mTrip.isSimulating()) {
                // NaN marks a missing speed or bearing for the trip.
                mTrip.onPosition(l.getLatitude(), l.getLongitude(),
                        l.hasSpeed() ? l.getSpeed() : Float.NaN,
                        l.hasBearing() ? l.getBearing() : Float.NaN);
            }
            // The refresh runs on every live fix, whether or not the trip is simulating.
            refreshAround(l.getLatitude(), l.getLongitude());
        }
    };

    /** Refreshes fuel, nearby places and road hazards around the given position. */
    private void refreshAround(double lat, double lng) {
        // All three use the same coordinates; they are called for live fixes, the seeding
        // last-known fix and simulated positions.
        CarFuelAround.refresh(getCarContext(), lat, lng);
        CarNearbyAround.refresh(getCarContext(), lat, lng);
        CarRoadHazards.loadAround(getCarContext(), lat, lng);
    }

    /**
     * Lets the map surface ask for a recovery screen for one generation, or report that the
     * surface could not be recovered.
     */
    private final CarMapSurface.SurfaceRecoveryHost mSurfaceRecoveryHost =
            new CarMapSurface.SurfaceRecoveryHost() {
                @Override
                public void recover(int recoveryId) {
                    recoverSurface(recoveryId);
                }

                @Override
                public void unavailable() {
                    showSurfaceUnavailable();
                }
            };

    /** The screen pushed to ask the host for a new surface, and the recovery generation it belongs to. */
    private CarSurfaceRecoveryScreen mSurfaceRecovery;
    /**
     * Zero means no recovery screen is current; otherwise the generation passed to recoverSurface.
     */
    private int mSurfaceRecoveryId;
    /** The card shown when the surface could not be recovered. */
    private CarSurfaceUnavailableScreen mSurfaceUnavailable;

    /** Where the time of the last finishCarApp is stored, so finishing is not repeated inside the guard's window. */
    static final String FINISH_PREFS = "car_surface_recovery";
    /**
     * Holds a wall-clock time in milliseconds, read as -1 when never written; the same prefs file
     * is passed to CarTripResume.take and receives KEY_INTERRUPTED.
     */
    static final String FINISH_KEY = "last_finish_ms";

    /**
     * Post-incremented for each alert built, giving ids 1, 2, 3 and so on within a session.
     */
    private int mBridgeAlertId = 1;

    /** The stored trip taken at session start, consumed by the first resume decision. */
    private CarTripResume.Taken mResume;

    /**
     * Shown as a brief map notice for eight seconds after an interrupted trip restarts.
     */
    static final String RESUMED_LINE = "Route resumed after the display restarted";
    static final long RESUMED_LINE_MS = 8000L;

    /**
     * The host is asked to keep a bridge alert card up for ten seconds.
     */
    static final long BRIDGE_ALERT_MS = 10_000L;

    /**
     * Main-thread handler for the heartbeat, the resume deadline and the recovery timeouts;
     * destroy removes all of them in one call.
     */
    private final Handler mAliveHandler = new Handler(Looper.getMainLooper());
    /** Heartbeat that records the session as alive every thirty seconds. */
    private final Runnable mAliveTick = new Runnable() {
        @Override
        public void run() {
            // Writes the alive time, then reposts itself, so the tick repeats until destroy clears
            // the handler.
            CarNight.touchAlive(getCarContext(), System.currentTimeMillis());
            mAliveHandler.postDelayed(this, CarNight.ALIVE_EVERY_MS);
        }
    };

    @Override
    public Screen onCreateScreen(Intent intent) {
        CarLifecycleLog.event("session", "onCreateScreen");
        Log.i(TAG, "Car host connected at Car App API level "
                + getCarContext().getCarAppApiLevel());
        Log.i(TAG, "Night bits at session start: " + nightBits());
        // Sets the map's day or night before the surface is attached, and posts the first
        // heartbeat.
        resolveNightAtStart();
        // Published before the rest of the wiring, so active() returns this session while screens
        // are built.
        sActive = this;
        // Without a voice the session still runs; guidance is silent.
        try {
            mSpeaker = new CarSpeaker(getCarContext());
        } catch (RuntimeException t) {
            Log.w(TAG, "Could not start the car voice; guidance will be silent this session", t);
            mSpeaker = null;
        }

        // The host's stop clears the flag before requesting a stop, so a following sync with an
        // empty state does not report an end the host already made.
        NavigationManager nm = getCarContext().getCarService(NavigationManager.class);
        nm.setNavigationManagerCallback(new NavigationManagerCallback() {
            @Override
            public void onStopNavigation() {
                Log.i(TAG, "Navigation ended by the host");
                mNavigating = false;
                CarNavCommands.requestStop();
            }

            @Override
            public void onAutoDriveEnabled() {
                Log.i(TAG, "Auto-drive enabled by the host; car trip active = "
                        + mTrip.isActive());
                // Switching the trip to simulation also stops live fixes from feeding it.
                mTrip.simulate();
            }
        });
        CarRouteStore.forgetCarRouteAtSessionStart(getCarContext());
        // A trip interrupted by a dead surface may be resumed once a position is known.
        mResume = CarTripResume.take(getCarContext(),
                getCarContext().getApplicationContext()
                        .getSharedPreferences(FINISH_PREFS, Context.MODE_PRIVATE));
        // take returns the stored trip, if any, with its interruption time; the deadline is posted
        // only when a trip is stored.
        if (mResume.stored != null) {
            // Decide without a position if no fix arrives in time.
            mAliveHandler.postDelayed(() -> maybeResume(Double.NaN, Double.NaN),
                    CarTripResume.BOUND_MS);
        }

        // The surface gets its context and recovery host before it is registered as the host's
        // surface callback, so an immediate surface finds both set.
        mMapSurface.attach(getCarContext());
        mMapSurface.setSurfaceRecovery(mSurfaceRecoveryHost);
        getCarContext().getCarService(AppManager.class).setSurfaceCallback(mMapSurface);
        // May seed the map and settle the resume decision from the last known fix.
        startPositionUpdates();
        // The listener and the stopper are in place before the first sync, so the state at bind is
        // reported once here.
        CarNavState.addListener(this);
        // Lets a stop request end the car-side trip; reports whether one was running.
        CarNavCommands.setCarTripStopper(() -> {
            boolean wasTripping = mTrip.isActive();
            if (wasTripping) {
                mTrip.stop(getCarContext());
            }
            return wasTripping;
        });
        // Reports navigation already running at bind to the host at once, rather than on the next
        // state change.
        syncNavigationState();

        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                // The heartbeat and the pending resume and recovery timers are removed, and then one
                // final alive time is written, so the last alive time is the moment of destruction.
                mAliveHandler.removeCallbacksAndMessages(null);
                CarNight.touchAlive(getCarContext(), System.currentTimeMillis());
                CarNavState.removeListener(LanneNoSession.this);
                CarNavCommands.setCarTripStopper(null);
                stopPositionUpdates();
                mTrip.stopSimulation();
                if (mSpeaker != null) {
                    mSpeaker.shutdown();
                    mSpeaker = null;
                }
                if (mNavigating) {
                    nm.navigationEnded();
                    mNavigating = false;
                }
                nm.clearNavigationManagerCallback();
                // Clears the static only when no newer session has replaced it.
                if (sActive == LanneNoSession.this) {
                    sActive = null;
                }
            }
        });

        // The root is always built; with a usable navigate intent it sits below the intent's
        // screen, so going back returns to the map.
        NavigationScreen root = new NavigationScreen(getCarContext(), mMapSurface);

        // A navigate intent at bind opens its screen on top of the root.
        Screen initial = screenFor(intent);
        // Without a usable navigate intent the root is the first screen.
        if (initial == null) {
            return root;
        }
        // The root is pushed first and the intent's screen is returned, which the host then places
        // on top.
        getCarContext().getCarService(ScreenManager.class).push(root);
        // Besides opening its screen, the intent's URI is forwarded to CarNavCommands.
        handleNavigationIntent(intent);
        return initial;
    }

    /** Pushes a screen that asks the host for a new surface; a timeout ends it if no surface arrives. */
    private void recoverSurface(int recoveryId) {
        // An earlier recovery screen is ended first, so at most one is current and its generation
        // is forgotten.
        endSurfaceRecoveryScreen();
        try {
            // When an older screen completes after a newer recovery began, the surface is told but
            // the newer screen's fields stay.
            CarSurfaceRecoveryScreen screen = new CarSurfaceRecoveryScreen(getCarContext(), () -> {
                // Only the current generation clears the recovery state.
                mMapSurface.onRecoveryDone(recoveryId);
                if (mSurfaceRecoveryId == recoveryId) {
                    mSurfaceRecovery = null;
                    mSurfaceRecoveryId = 0;
                }
            });
            mSurfaceRecovery = screen;
            mSurfaceRecoveryId = recoveryId;
            getCarContext().getCarService(ScreenManager.class).push(screen);
            // After four seconds the screen is ended only if the surface reports a timeout for
            // this generation and no newer recovery replaced it; after recover(3) then recover(4),
            // the first timer finds id 4 and leaves the screen.
            mAliveHandler.postDelayed(() -> {
                if (mMapSurface.onRecoveryTimeout(recoveryId)
                        && mSurfaceRecoveryId == recoveryId) {
                    endSurfaceRecoveryScreen();
                }
            }, 4000L);
        } catch (RuntimeException t) {
            // A failed push still reports this generation done to the surface and clears both
            // fields.
            Log.w(TAG, "Could not ask the host for a new surface", t);
            mMapSurface.onRecoveryDone(recoveryId);
            mSurfaceRecovery = null;
            mSurfaceRecoveryId = 0;
        }
    }

    /**
     * The fields are cleared before finish, so they are empty even when finish throws.
     */
    private void endSurfaceRecoveryScreen() {
        CarSurfaceRecoveryScreen screen = mSurfaceRecovery;
        mSurfaceRecovery = null;
        mSurfaceRecoveryId = 0;
        if (screen == null) {
            return;
        }
        try {
            screen.finish();
        } catch (RuntimeException t) {
            Log.w(TAG, "Could not end a stuck surface recovery screen", t);
        }
    }

    /** The surface could not be recovered: finish the car app if the guard allows, otherwise show a card. */
    private void showSurfaceUnavailable() {
        // A recovery screen still showing is ended before finishing or showing the card.
        endSurfaceRecoveryScreen();
        SharedPreferences prefs = getCarContext().getApplicationContext()
                .getSharedPreferences(FINISH_PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // -1 when no finish has ever been stored.
        long last = prefs.getLong(FINISH_KEY, -1L);
        if (CarSurfaceFinishGuard.mayFinish(now, last)) {
            // The mark is committed before finishCarApp so it survives the unbind.
            SharedPreferences.Editor edit = prefs.edit().putLong(FINISH_KEY, now);
            boolean drive = mTrip.isActive();
            // During a trip the interruption time stored is moved earlier by the backdate; now
            // 100000 with a backdate of 2000 stores 98000.
            long stamped = now - CarSurfaceFault.takeStampBackdate();
            if (drive) {
                edit.putLong(CarTripResume.KEY_INTERRUPTED, stamped);
            }
            // commit writes synchronously and returns whether it succeeded; the result is only
            // logged.
            boolean persisted = edit.commit();
            CarLifecycleLog.event("finish", "stored " + FINISH_KEY + "=" + now
                    + " commit=" + persisted + " trip_interrupted=" + drive
                    + (stamped != now ? " stamp_backdated_ms=" + (now - stamped) : ""));
            CarLifecycleLog.event("finish", "dead surface after every ask; finishCarApp");
            try {
                // On success the method returns; if finishing throws, the unavailable card below
                // is shown instead.
                getCarContext().finishCarApp();
                return;
            } catch (RuntimeException t) {
                Log.w(TAG, "finishCarApp failed; showing the map as unavailable", t);
            }
        } else {
            CarLifecycleLog.event("finish",
                    "skipped: a finish " + (now - last)
                            + " ms ago is inside the window");
        }
        // Only one card is pushed at a time; its callback clears the field and asks the surface to
        // retry, so a later failure can show a new card.
        if (mSurfaceUnavailable == null) {
            try {
                mSurfaceUnavailable = new CarSurfaceUnavailableScreen(getCarContext(),
                        () -> {
                            mSurfaceUnavailable = null;
                            mMapSurface.retrySurface();
                        });
                getCarContext().getCarService(ScreenManager.class).push(mSurfaceUnavailable);
            } catch (RuntimeException t) {
                Log.w(TAG, "Could not show the map as unavailable", t);
                mSurfaceUnavailable = null;
            }
        }
    }

    /** Decides once whether to restart the interrupted trip; NaN coordinates mean no position is known. */
    private void maybeResume(double vehicleLat, double vehicleLng) {
        // Called from the live callback, the seeding fix and the deadline timer; the first caller
        // clears mResume, so the rest return here.
        if (mResume == null) {
            return;
        }
        CarTripResume.Taken taken = mResume;
        mResume = null;
        if (taken.stored == null) {
            return;
        }
        // The stored trip, its interruption time, the current time and the vehicle position,
        // possibly NaN, decide the verdict.
        long now = System.currentTimeMillis();
        CarTripResume.Decision decision = CarTripResume.decide(
                taken.stored, taken.interruptedAt, now, vehicleLat, vehicleLng);
        CarLifecycleLog.event("resume", decision.verdict + ": " + decision.why);
        // A restart needs a RESTORE verdict with a route and no car trip already running.
        if (decision.verdict != CarTripResume.Verdict.RESTORE
                || decision.route == null
                || mTrip.isActive()) {
            return;
        }
        startTrip(decision.route);
        mMapSurface.showBriefNotice(RESUMED_LINE, RESUMED_LINE_MS);
    }

    /** Starts the car-side trip, seeded at the map's position or else at the route's first point. */
    void startTrip(CarRouter.Route route) {
        // Starting at the held map position keeps the vehicle where the map shows it; without one
        // the route's first point is used, so the route must hold at least one point.
        CarPosition held = mMapSurface.position();
        double seedLat = held != null ? held.lat : route.points.get(0).lat;
        double seedLng = held != null ? held.lng : route.points.get(0).lng;
        mTrip.start(getCarContext(), route, seedLat, seedLng, new CarTrip.Host() {
            @Override
            public void onSimulatedPosition(CarPosition pose) {
                // Notifies the camera source, then moves the map and refreshes around the
                // simulated point as a live fix would.
                mCameraSource.onSimulatedPosition();
                mMapSurface.setPosition(pose);
                refreshAround(pose.lat, pose.lng);
            }
            @Override
            public void onTripEnded() {
                // Re-syncs so the host learns of the end if the navigation state is now empty.
                syncNavigationState();
            }

            @Override
            public void onBridgeAlert(String title, String detail) {
                showBridgeAlert(title, detail);
            }

            @Override
            public void onSpeak(String text) {
                CarSpeaker sp = mSpeaker;
                if (sp != null) {
                    sp.speak(text);
                }
            }
        });
        // Reports a newly set navigation state to the host at once.
        syncNavigationState();
    }

    /** Shows the bridge warning as an alert card; below car API level 5 the trip text carries it. */
    private void showBridgeAlert(String title, String detail) {
        // Alerts need car API level 5; lower hosts return before any alert id is used.
        int api = getCarContext().getCarAppApiLevel();
        if (api < CarAppApiLevels.LEVEL_5) {
            Log.i(TAG, "Bridge alert card not shown: car API level " + api
                    + " has no alerts; trip text carries it");
            return;
        }
        try {
            Alert alert = new Alert.Builder(mBridgeAlertId++,
                    CarText.create(title), BRIDGE_ALERT_MS)
                    .setSubtitle(CarText.create(detail))
                    .build();
            getCarContext().getCarService(AppManager.class).showAlert(alert);
            CarLifecycleLog.event("alert", "bridge alert card shown");
        } catch (RuntimeException t) {
            Log.w(TAG, "Bridge alert card refused by the host; trip text carries it", t);
        }
    }

    CarTrip trip() {
        return mTrip;
    }

    CarMapSurface mapSurface() {
        return mMapSurface;
    }

    /**
     * The trip sees the change first, then the host is synced, then the map learns whether a
     * snapshot exists.
     */
    @Override
    public void onNavStateChanged() {
        mTrip.onNavStateChanged();
        syncNavigationState();
        mMapSurface.onNavigating(CarNavState.get() != null);
    }

    /** Tells the host when navigation starts and ends, and sends the current trip while it runs. */
    private void syncNavigationState() {
        // A present snapshot means navigating; the flag turns state changes into single
        // navigationStarted and navigationEnded calls.
        NavigationManager nav = getCarContext().getCarService(NavigationManager.class);
        CarNavState.Snapshot snapshot = CarNavState.get();
        boolean navigating = snapshot != null;
        if (navigating && !mNavigating) {
            nav.navigationStarted();
            mNavigating = true;
        }
        if (navigating) {
            // Each sync while navigating sends a trip built at the current time; a null trip sends
            // nothing and a refusal is only logged.
            Trip trip = tripFor(snapshot, System.currentTimeMillis());
            if (trip != null) {
                try {
                    nav.updateTrip(trip);
                } catch (RuntimeException t) {
                    Log.w(TAG, "Host refused the cluster trip", t);
                }
            }
        }
        if (!navigating && mNavigating) {
            Log.i(TAG, "Navigation ended");
            // Stop speaking without shutting the voice down; a later trip reuses it.
            CarSpeaker sp = mSpeaker;
            if (sp != null) {
                sp.stop();
            }
            nav.navigationEnded();
            mNavigating = false;
        }
    }

    /** Subscribes to fused position when fine location is granted; without it the map draws no vehicle. */
    private void startPositionUpdates() {
        // Without the fine-location grant no client is created, so mLocation stays null.
        if (ContextCompat.checkSelfPermission(getCarContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "No fine-location grant; the car map will draw without a vehicle");
            return;
        }
        try {
            mLocation = LocationServices.getFusedLocationProviderClient(getCarContext());
            // High accuracy once a second, with the fastest delivery pinned to the same second.
            LocationRequest request = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, POSITION_INTERVAL_MS)
                    .setMinUpdateIntervalMillis(POSITION_INTERVAL_MS)
                    .build();
            mLocation.requestLocationUpdates(request, mLocationCallback,
                    getCarContext().getMainLooper());
            // Seed the map from the last known fix until live updates arrive.
            mLocation.getLastLocation().addOnSuccessListener(l -> {
                // The seed fix moves the map and feeds the resume decision and the refreshes, but
                // neither the trip nor the camera source.
                if (l != null) {
                    Log.i(TAG, "Seeding the car map from the last known fix");
                    refreshAround(l.getLatitude(), l.getLongitude());
                    mMapSurface.setPosition(toCarPosition(l));
                    maybeResume(l.getLatitude(), l.getLongitude());
                    refreshAround(l.getLatitude(), l.getLongitude());
                }
            });
        } catch (RuntimeException t) {
            Log.w(TAG, "Could not subscribe to position for the car map", t);
            mLocation = null;
        }
    }

    /**
     * Does nothing when never subscribed; an unsubscribe failure is logged and the client is
     * dropped either way.
     */
    private void stopPositionUpdates() {
        if (mLocation == null) {
            return;
        }
        try {
            mLocation.removeLocationUpdates(mLocationCallback);
        } catch (RuntimeException t) {
            Log.w(TAG, "Could not unsubscribe from position", t);
        }
        mLocation = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces every screen above the root instead of stacking on them.
        showIntent(intent);
    }

    // The host's night bits decide day or night on a change; when they don't, the map keeps its mode.
    @SuppressWarnings("deprecation")
    @Override
    public void onCarConfigurationChanged(Configuration newConfiguration) {
        super.onCarConfigurationChanged(newConfiguration);
        Log.i(TAG, "Car configuration changed; dark mode = "
                + getCarContext().isDarkMode()
                + "; host night bits " + describeNight(newConfiguration.uiMode)
                + "; " + nightBits());
        // fromHostChange gives null when the bits assert neither day nor night; only an asserted
        // mode is remembered with its time.
        Boolean host = CarNight.fromHostChange(newConfiguration.uiMode);
        if (host != null) {
            CarNight.remember(getCarContext(), host, System.currentTimeMillis());
        }
        Log.i(TAG, "Night resolved on change: " + (host == null ? "kept"
                : host ? "night" : "day"));
        // Null leaves the map's mode as it is.
        mMapSurface.setNightIfAsserted(host);
        mMapSurface.onCarConfigurationChanged();
    }

    /** Resolves day or night at session start from the host bits, or from memory when the bits are
     *  ambiguous, and starts the alive heartbeat. */
    private void resolveNightAtStart() {
        Context car = getCarContext();
        // Both the car and application configurations are read; atStart weighs them with the
        // remembered mode, its time and the last alive time.
        int carBits = car.getResources().getConfiguration().uiMode;
        int appBits = car.getApplicationContext().getResources().getConfiguration().uiMode;
        long now = System.currentTimeMillis();
        Boolean remembered = CarNight.remembered(car);
        long rememberedAt = CarNight.rememberedAt(car);
        long lastAlive = CarNight.lastAlive(car);
        boolean night = CarNight.atStart(carBits, appBits, remembered, rememberedAt, lastAlive, now);
        // Clear host bits are remembered as the new mode; otherwise only the alive time is
        // refreshed and the old memory kept.
        if (CarNight.unambiguousAtStart(carBits, appBits)) {
            CarNight.remember(car, night, now);
        } else {
            CarNight.touchAlive(car, now);
        }
        mMapSurface.setNightIfAsserted(night);
        Log.i(TAG, "Night resolved at start: " + (night ? "night" : "day")
                + (CarNight.unambiguousAtStart(carBits, appBits) ? " (host bits)"
                : remembered == null ? " (no memory; merged bits)"
                : " (memory " + (remembered ? "night" : "day")
                        + ", dead " + ((now - lastAlive) / 1000) + " s)"));
        // The first tick runs one interval after start; each tick reposts itself.
        mAliveHandler.postDelayed(mAliveTick, CarNight.ALIVE_EVERY_MS);
    }

    /** The night bits of the car and application contexts, in words. */
    @SuppressWarnings("deprecation")
    private String nightBits() {
        int car = getCarContext().getResources().getConfiguration().uiMode;
        int app = getCarContext().getApplicationContext().getResources()
                .getConfiguration().uiMode;
        return "car " + describeNight(car) + ", application " + describeNight(app);
    }

    static String describeNight(int uiMode) {
        // Only the night bits count, so a uiMode with UI_MODE_NIGHT_YES plus a type bit still
        // gives YES, and night bits of zero give UNDEFINED.
        switch (uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES: return "YES";
            case Configuration.UI_MODE_NIGHT_NO: return "NO";
            default: return "UNDEFINED";
        }
    }

    private void handleNavigationIntent(Intent intent) {
        // Only ACTION_NAVIGATE with a URI is forwarded, as the whole URI string.
        if (intent == null || !CarContext.ACTION_NAVIGATE.equals(intent.getAction())) {
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            CarNavCommands.requestNavigateTo(data.toString());
        }
    }

    /** The screen a navigate intent opens: fuel, a nearby category, a search, or a route preview. */
    Screen screenFor(Intent intent) {
        if (intent == null || !CarContext.ACTION_NAVIGATE.equals(intent.getAction())) {
            return null;
        }
        Uri data = intent.getData();
        // A missing URI is parsed as null; a null request drops the intent.
        CarNavIntent.Request request = CarNavIntent.parse(data == null ? null : data.toString());
        if (request == null) {
            Log.i(TAG, "Navigation intent without a usable geo URI; ignored");
            return null;
        }
        // A query opens a fuel, nearby or search screen; otherwise the request carries coordinates
        // for a route preview.
        if (request.isQuery()) {
            String category = CarNavIntent.categoryFor(request.query);
            // Fuel is matched before any other category.
            if ("fuel".equals(category)) {
                Log.i(TAG, "Navigation intent: fuel near me (\"" + request.query + "\")");
                return new CarFuelScreen(getCarContext(), mMapSurface);
            }
            // A known category opens its stored kind's places, or the nearby screen without one.
            if (category != null) {
                // The stored nearby kinds are searched for the registry kind mapped from the
                // category.
                CarNearby.Kind kind = CarNearby.kindFor(CarNearbyStore.load(getCarContext()),
                        CarNavIntent.registryKindFor(category));
                if (kind != null) {
                    Log.i(TAG, "Navigation intent: nearby " + kind.kind
                            + " (\"" + request.query + "\")");
                    return new CarNearbyPlacesScreen(getCarContext(), mMapSurface, kind);
                }
                Log.i(TAG, "Navigation intent: nearby " + category + " (\"" + request.query + "\")");
                return new CarNearbyScreen(getCarContext(), mMapSurface);
            }
            Log.i(TAG, "Navigation intent: search for \"" + request.query + "\"");
            return new CarSearchScreen(getCarContext(), mMapSurface, request.query);
        }
        // A coordinate intent without a label is named Dropped pin.
        String name = request.label != null ? request.label : "Dropped pin";
        Log.i(TAG, "Navigation intent: route to " + name);
        return new CarRoutePreviewScreen(getCarContext(), mMapSurface, request.lat, request.lng,
                name);
    }

    private void showIntent(Intent intent) {
        Screen screen = screenFor(intent);
        if (screen == null) {
            return;
        }
        // popToRoot removes any earlier intent screens before the new one is pushed.
        ScreenManager sm = getCarContext().getCarService(ScreenManager.class);
        sm.popToRoot();
        if (screen instanceof CarNearbyPlacesScreen) {
            // Back from a category's places returns to the nearby screen.
            sm.push(new CarNearbyScreen(getCarContext(), mMapSurface));
        }
        sm.push(screen);
        handleNavigationIntent(intent);
    }

    /** Builds the host trip for a navigation snapshot: one step to the next turn and the destination.
     *  Returns null when no estimate is available or building fails. */
    static Trip tripFor(CarNavState.Snapshot s, long nowMillis) {
        if (s == null) {
            return null;
        }
        try {
            // Without an estimate there is no trip, and the host is not updated.
            TravelEstimate te = CarScreenRender.estimateFor(s, nowMillis);
            if (te == null) {
                return null;
            }

            Step.Builder step = new Step.Builder(CarScreenRender.cueFor(s));
            Maneuver m = CarScreenRender.maneuverFor(s.maneuver);
            if (m != null) {
                step.setManeuver(m);
            }
            if (s.road != null && !s.road.isEmpty()) {
                step.setRoad(s.road);
            }
            // The step's distance is the distance to the next turn clamped at zero, so a passed
            // turn shows 0; its time is the destination arrival, or now in the default zone when
            // the estimate has none.
            TravelEstimate stepTe = new TravelEstimate.Builder(
                    CarScreenRender.distanceFor(Math.max(0, s.distanceToTurnM)),
                    te.getArrivalTimeAtDestination() == null
                            ? DateTimeWithZone.create(nowMillis, TimeZone.getDefault())
                            : te.getArrivalTimeAtDestination()).build();

            Trip.Builder trip = new Trip.Builder().addStep(step.build(), stepTe);
            // A missing or empty destination name becomes Destination.
            String destName = s.destination == null || s.destination.isEmpty()
                    ? "Destination" : s.destination;
            trip.addDestination(new Destination.Builder().setName(destName).build(), te);
            if (s.road != null && !s.road.isEmpty()) {
                trip.setCurrentRoad(s.road);
            }
            return trip.build();
        } catch (RuntimeException t) {
            // Any builder failure returns null, so syncNavigationState skips the update.
            return null;
        }
    }
}
