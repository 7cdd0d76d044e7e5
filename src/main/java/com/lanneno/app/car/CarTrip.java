package com.lanneno.app.car;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.Map;

final class CarTrip {

    /** Callbacks into whoever owns the trip. */
    interface Host {
        void onSimulatedPosition(CarPosition simulated);
        void onTripEnded();
        /** A spoken phrase to pass to the car's TTS. */
        void onSpeak(String phrase);
        /** A bridge verdict to raise as an alert. */
        void onBridgeAlert(String title, String subtitle);
    }

    /**
     * Whether a re-plan result still applies: the trip hasn't arrived, the
     * route is still the one the re-plan started from, and the shared state is
     * still ours.
     */
    static boolean canApplyReplan(CarRouter.Route currentRoute,
                                  CarRouter.Route expectedRoute,
                                  boolean arrived,
                                  CarNavState.Snapshot currentSnapshot,
                                  CarNavState.Snapshot expectedSnapshot) {
        // Identity checks, not equals: the route must be the very object the re-plan started from,
        // and the shared state must still hold this trip's latest snapshot. Any newer publish,
        // takeover or stop fails the check.
        return !arrived
                && currentRoute != null
                && currentRoute == expectedRoute
                && currentSnapshot == expectedSnapshot;
    }

    /** A measured height wins over the stored vehicle height. */
    static Double fitHeightM(Double measuredM, Double configuredM) {
        // Null only when both heights are null.
        if (measuredM != null) return measuredM;
        return configuredM;
    }

    private static final String TAG = "CarTrip";

    /** Marked arrived within this distance of the destination; the drive ends
     *  shortly after. */
    static final int ARRIVAL_METRES = 40;

    /** The drive simulation's tick and speeds, in metres per second. */
    static final long SIMULATE_TICK_MS = 1000;
    static final double SIMULATED_MPS = 22.0;
    static final double SIMULATED_MIN_MPS = 6.0;
    static final double SIMULATED_MAX_MPS = 31.0;

    /** A progress line is logged every this many ticks. */
    static final int PROGRESS_LOG_EVERY = 5;

    /** Below this speed no off-route check is made; an unknown speed counts
     *  as moving. */
    static final float OFF_ROUTE_MIN_SPEED_MPS = 2.0f;

    /** Stored hazards and fuel pins are re-read at most this often. */
    static final long HAZARD_REREAD_MS = 5_000;
    /** How long into a trip a missing vehicle height is mentioned. */
    static final long HEIGHT_NOTICE_MS = 120_000;

    /** After arriving, {@link #mFinish} ends the trip this long later. */
    static final long ARRIVED_LINGER_MS = 8_000;

    /** What the glass is currently showing: a mid-route maneuver, or the
     *  arrival card. */
    static final class Progress {
        final CarRouter.Maneuver next;
        final CarRouter.Maneuver after;
        final int metresToTurn;
        final double remainingKm;
        final long remainingSeconds;
        final boolean arrived;

        Progress(CarRouter.Maneuver next, CarRouter.Maneuver after,
                 int metresToTurn, double remainingKm, long remainingSeconds,
                 boolean arrived) {
            this.next = next;
            this.after = after;
            this.metresToTurn = metresToTurn;
            this.remainingKm = remainingKm;
            this.remainingSeconds = remainingSeconds;
            this.arrived = arrived;
        }
    }

    /**
     * Ticks, pauses and the arrival linger all run on the main looper. removeCallbacks on this
     * handler is what cancels them.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final CarBridgeAlert.Tracker mBridgeTracker = new CarBridgeAlert.Tracker();
    private final CarOffRoute mOffRoute = new CarOffRoute();
    private final CarVoice mVoice = new CarVoice();

    private CarRouter.Route mRoute;
    /** Price floors loaded alongside the fuel pins. */
    private Map<String, Double> mFloors;
    private double mSimLat = Double.NaN, mSimLng = Double.NaN;
    /** Simulated ticks, counted for the progress line. */
    private int mSimTicks;
    private boolean mArrived;
    private List<CarHazards.Hazard> mHazards;
    private long mHazardsReadAt;
    /** Live fixes seen, counted separately from the simulated ticks. */
    private int mLiveFixes;
    /** Debug freeze: an instruction fragment to pause at, armed until it
     *  matches. */
    private String mFreezeInstruction;
    private double mFreezeBelowM;
    /** Debug freeze by position: pause within this radius of the point; zero
     *  when disarmed. */
    private double mFreezeRadiusM;
    private double mFreezeLat, mFreezeLng;
    private CarNavState.Snapshot mOurs;
    private boolean mRerouting;
    private long mTripStartedAt;

    private Context mAppContext;
    private List<CarFuelPins.Pin> mFuelPins;
    private long mFuelReadAt;

    boolean isActive() {
        return mRoute != null;
    }

    /** Begins the trip on {@code route} and publishes progress from the origin. */
    void start(Context ctx, CarRouter.Route route, double originLat, double originLng, Host host) {
        // Kept so that later callbacks, such as the linger, the re-plan result and the stores,
        // never hold an Activity context.
        mAppContext = ctx.getApplicationContext();
        mArrived = false;
        // Cancels a pending end from a previous trip's arrival, which would otherwise stop this
        // new one.
        mMain.removeCallbacks(mFinish);
        stopSimulation();
        mRoute = route;
        mHost = host;
        mBridgeTracker.reset();
        mOffRoute.reset();
        mVoice.reset();
        mRerouting = false;
        mTripStartedAt = SystemClock.elapsedRealtime();
        mHazards = null;
        mFuelPins = null;
        mFuelReadAt = 0;
        mHazardsReadAt = 0;
        // Persisted so the route can be drawn and the trip resumed.
        CarRouteStore.saveCarRoute(ctx, route.points);
        CarTripResume.save(ctx, route);
        // Bridges and road hazards are loaded for this route only.
        CarBridges.loadForRoute(ctx, route.points);
        CarRoadHazards.loadForRoute(ctx, route.points);
        publish(originLat, originLng);
    }

    /** Advances the trip from a live fix with unknown speed and bearing. */
    void onPosition(double lat, double lng) {
        onPosition(lat, lng, Float.NaN, Float.NaN);
    }

    void onPosition(double lat, double lng,
                    float speedMps, float bearingDeg) {
        CarRouter.Route route = mRoute;
        // Once arrived, fixes are ignored until the linger ends the trip.
        if (route == null || mArrived) return;
        publish(lat, lng);
        // Re-read after publish, because publish can mark the trip arrived.
        CarRouter.Route current = mRoute;
        // No off-route check while a re-plan is pending, so at most one re-plan is in flight.
        if (current != null && !mArrived && !mRerouting) {
            // A NaN speed passes, so a fix without speed can still trigger a re-plan. Below 2 m/s
            // the check is skipped.
            boolean movingEnough = Float.isNaN(speedMps)
                    || speedMps >= OFF_ROUTE_MIN_SPEED_MPS;
            CarRoute.Snap snap = CarRoute.snap(route.points, lat, lng);
            if (movingEnough && snap != null
                    && mOffRoute.offer(snap.offsetM, SystemClock.elapsedRealtime())) {
                replan(lat, lng);
            }
        }
        // A progress line every few live fixes.
        if (++mLiveFixes % PROGRESS_LOG_EVERY == 0) {
            Progress progress = progress(route, lat, lng);
            // Coordinates are rounded to two decimals, so 51.23456 logs as 51.23.
            Log.i(TAG, "Trip progress (live fix): tick " + mLiveFixes
                    + " at " + Math.round(lat * 100.0) / 100.0 + "," + Math.round(lng * 100.0) / 100.0
                    + " speed " + (Float.isNaN(speedMps) ? 0.0 : Math.round(speedMps * 10.0f) / 10.0)
                    + " m/s bearing " + (Float.isNaN(bearingDeg) ? 0 : Math.round(bearingDeg))
                    + " remaining " + Math.round(progress.remainingKm * 10.0) / 10.0
                    + " km next \"" + progress.next.instruction + "\""
                    + " in " + progress.metresToTurn + " m");
        }
    }

    /** Yields the state back to whatever displaced it (a phone-started guidance). */
    void onNavStateChanged() {
        final CarNavState.Snapshot snapshot;
        // A null state does not count as a takeover; only a different snapshot does.
        if (mRoute == null || (snapshot = CarNavState.get()) == null
                || snapshot == mOurs) return;
        // Another source took over the shared state; this trip can't be
        // resumed.
        Context ctx = mAppContext;
        // Unlike stop, this neither clears the shared state nor calls onTripEnded. The state now
        // belongs to the other source.
        if (ctx != null) CarTripResume.delete(ctx);
        mRoute = null;
        mOurs = null;
        mArrived = false;
        mMain.removeCallbacks(mFinish);
        stopSimulation();
    }

    /** Ends the trip and clears only state this trip still owns. */
    void stop(Context ctx) {
        // Taken before mRoute is cleared. Without a trip there is no route store to clear and no
        // onTripEnded call.
        boolean owned = mRoute != null;
        stopSimulation();
        mMain.removeCallbacks(mFinish);
        mArrived = false;
        mRoute = null;
        // Only clear the shared state while it is still ours.
        if (mOurs != null && CarNavState.get() == mOurs) CarNavState.clear();
        mOurs = null;
        if (owned) CarRouteStore.clear(ctx);
        // The resume record is deleted even when no trip was active.
        CarTripResume.delete(ctx);
        Host host = mHost;
        if (owned && host != null) host.onTripEnded();
    }

    /** Replays the route as a simulated drive, one tick per second. */
    void simulate() {
        CarRouter.Route route = mRoute;
        // A second call while already simulating is ignored, so the drive is not restarted from
        // the origin.
        if (route == null || route.points.isEmpty() || mSimulating) return;
        mSimulating = true;
        mSimIndex = 0;
        mSimTicks = 0;
        mSimLat = route.points.get(0).lat;
        mSimLng = route.points.get(0).lng;
        // Posted without delay, so the first step happens at once. Later ticks follow every
        // SIMULATE_TICK_MS.
        mMain.post(mSimTick);
    }

    boolean isSimulating() {
        return mSimulating;
    }

    void stopSimulation() {
        mSimulating = false;
        mSimPaused = false;
        // Only the instruction freeze is disarmed here; a position freeze keeps its radius.
        mFreezeInstruction = null;
        mMain.removeCallbacks(mSimTick);
    }

    /** Debug hook: pause the simulated drive once the next instruction
     *  contains {@code instructionFragment} within {@code belowM} metres.
     *  Matched as a substring. */
    void armFreeze(String instructionFragment, double belowM) {
        mFreezeInstruction = instructionFragment;
        mFreezeBelowM = belowM;
        // Arming one kind of freeze disarms the other, so at most one is armed.
        mFreezeRadiusM = 0;
        Log.i(TAG, "Debug freeze armed: next contains "
                + "\"" + instructionFragment + "\" within " + Math.round(belowM) + " m");
    }

    /**
     * Debug hook: pause the simulated drive once it comes within aroundM metres of the point.
     */
    void armFreezeNear(double atLat, double atLng, double aroundM) {
        mFreezeLat = atLat;
        mFreezeLng = atLng;
        mFreezeRadiusM = aroundM;
        mFreezeInstruction = null;
        Log.i(TAG, "Debug freeze armed: within " + Math.round(aroundM) + " m"
                + " of " + atLat + "," + atLng);
    }

    /** Flat-earth distance in metres, good enough over short spans. */
    static double metresBetween(double lat1, double lng1, double lat2, double lng2) {
        // Uses 111.045 km per degree. Longitude is shrunk by the cosine of the mean latitude, so
        // at 60° a 0.001° step in longitude is about 55.5 m.
        double dy = (lat2 - lat1) * 111.045 * 1000.0;
        double dx = (lng2 - lng1) * 111.045 * 1000.0 * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Pauses or resumes the simulated drive, logging the transition. */
    void pauseSimulation(boolean pause) {
        if (!mSimulating) return;
        // Repeated calls with the same value do nothing.
        if (pause && !mSimPaused) {
            mSimPaused = true;
            mMain.removeCallbacks(mSimTick);
            Log.i(TAG, "Debug freeze: drive paused at " + mSimLat + "," + mSimLng);
        } else if (!pause && mSimPaused) {
            mSimPaused = false;
            Log.i(TAG, "Debug freeze: drive resumed");
            // The first tick after a resume comes one full tick later, not at once.
            mMain.postDelayed(mSimTick, SIMULATE_TICK_MS);
        }
    }

    boolean isPaused() {
        return mSimPaused;
    }

    /** Moves the simulated position one tick along the route, hands it to the
     *  host and publishes progress; an armed debug freeze can pause the drive
     *  here. */
    private void simTick() {
        CarRouter.Route route = mRoute;
        if (!mSimulating || mSimPaused || route == null) return;
        double mps = simulatedSpeedAt(route, mSimIndex);
        // At the default 22 m/s and a 1000 ms tick, this is 22 m per tick.
        double advancePer = mps * SIMULATE_TICK_MS / 1000.0;
        double[] at = advance(route.points, mSimIndex, mSimLat, mSimLng, advancePer);
        // advance returns the segment index as a double.
        mSimIndex = (int) at[2];
        mSimLat = at[0];
        mSimLng = at[1];
        float bearingDeg = (float) at[3];
        Host host = mHost;
        // The host gets the simulated fix before publish, so its position is up to date when the
        // new state appears.
        if (host != null) {
            host.onSimulatedPosition(new CarPosition(mSimLat, mSimLng, bearingDeg,
                    true, (float) mps, true, System.currentTimeMillis()));
        }
        // If this publish arrives, it stops the simulation. The repost below then has no effect,
        // because the next tick returns on !mSimulating.
        publish(mSimLat, mSimLng);
        // mRoute is checked again because the trip may have ended while this tick ran.
        if (++mSimTicks % PROGRESS_LOG_EVERY == 0 && mRoute != null) {
            Progress progress = progress(route, mSimLat, mSimLng);
            Log.i(TAG, "Trip progress: tick " + mSimTicks + " at " + mSimLat + "," + mSimLng
                    + " speed " + Math.round(mps * 10.0) / 10.0
                    + " m/s bearing " + Math.round(bearingDeg)
                    + " remaining " + Math.round(progress.remainingKm * 10.0) / 10.0
                    + " km next \"" + progress.next.instruction + "\""
                    + " in " + progress.metresToTurn + " m");
        }

        // The radius freeze is tested before the instruction freeze. Either one fires only once
        // and returns without reposting; a resume reposts the tick.
        if (mFreezeRadiusM > 0
                && metresBetween(mSimLat, mSimLng, mFreezeLat, mFreezeLng) <= mFreezeRadiusM) {
            mFreezeRadiusM = 0;
            Log.i(TAG, "Debug freeze fired: within radius at " + mSimLat + "," + mSimLng
                    + " bearing " + Math.round(bearingDeg));
            pauseSimulation(true);
            return;
        }
        if (mFreezeInstruction != null) {
            Progress progress = progress(route, mSimLat, mSimLng);
            if (progress.next.instruction != null
                    && progress.next.instruction.contains(mFreezeInstruction)
                    && progress.metresToTurn <= mFreezeBelowM) {
                mFreezeInstruction = null;
                Log.i(TAG, "Debug freeze fired: next \"" + progress.next.instruction + "\""
                        + " in " + progress.metresToTurn
                        + " m at " + mSimLat + "," + mSimLng
                        + " bearing " + Math.round(bearingDeg));
                pauseSimulation(true);
                return;
            }
        }

        if (mRoute != null) mMain.postDelayed(mSimTick, SIMULATE_TICK_MS);
    }

    /** The speed of a simulated drive at a vertex: the average speed of the
     *  maneuver leg it is on, clamped to a believable band, or a steady cruise
     *  when that leg has no usable time or length. */
    static double simulatedSpeedAt(CarRouter.Route route, int index) {
        CarRouter.Maneuver leg = null;
        // Assumes maneuvers are in beginIndex order. The leg is the last maneuver beginning at or
        // before index.
        for (CarRouter.Maneuver maneuver : route.maneuvers) {
            if (maneuver.beginIndex > index) break;
            leg = maneuver;
        }
        if (leg == null || leg.seconds <= 0 || leg.lengthKm <= 0) return SIMULATED_MPS;
        // For example, 2 km in 100 s gives 20 m/s. 0.5 km in 200 s gives 2.5 m/s, raised to 6. 1
        // km in 20 s gives 50 m/s, capped at 31.
        return Math.max(SIMULATED_MIN_MPS,
                Math.min(SIMULATED_MAX_MPS, leg.lengthKm * 1000.0 / leg.seconds));
    }

    /** Moves {@code meters} along {@code points} starting at ({@code lat},
     *  {@code lng}) in segment {@code idx}; returns lat, lng, segment and the
     *  bearing of the segment the ghost finished on. */
    static double[] advance(List<CarRoute.Point> points, int idx, double lat, double lng,
                             double meters) {
        // Converted to km to match CarNearby.distanceKm.
        double left = meters / 1000.0;
        double bearingDeg = 0.0;
        // Stops at the last point, where the ghost stays put. With no movement the returned
        // bearing is 0.
        while (idx < points.size() - 1 && left > 0) {
            CarRoute.Point to = points.get(idx + 1);
            double seg = CarNearby.distanceKm(lat, lng, to.lat, to.lng);
            bearingDeg = bearingDeg(lat, lng, to.lat, to.lng);
            if (seg <= left) {
                lat = to.lat;
                lng = to.lng;
                left -= seg;
                idx++;
            } else {
                double f = left / seg;
                // Linear interpolation in lat/lng, which is fine within one short segment.
                lat += (to.lat - lat) * f;
                lng += (to.lng - lng) * f;
                left = 0;
            }
        }
        return new double[] {lat, lng, idx, bearingDeg};
    }

    /** Initial great-circle bearing, compass degrees clockwise from north. */
    static double bearingDeg(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        // atan2 gives -180..180. Adding 360 and taking mod 360 maps it to 0..360, so -90 becomes
        // 270 (west).
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    private void publish(double lat, double lng) {
        CarRouter.Route route = mRoute;
        if (route == null) return;
        Progress progress = progress(route, lat, lng);

        if (progress.arrived) {
            // The arrival card; the trip ends after a short linger.
            CarNavState.Snapshot arrival = new CarNavState.Snapshot("destination",
                    "You have arrived", null, 0, null, null, 0, 0,
                    route.destinationLabel, null, false, null, null);
            // mOurs is updated with every set. Later identity checks against CarNavState.get()
            // rely on this.
            CarNavState.set(mOurs = arrival);
            speak(mVoice.arrival(route.destinationLabel));
            Log.i(TAG, "Trip arrived at " + route.destinationLabel);
            stopSimulation();
            mRerouting = false;
            mArrived = true;
            // Removed first, so only one end is pending however often arrival is reached.
            mMain.removeCallbacks(mFinish);
            mMain.postDelayed(mFinish, ARRIVED_LINGER_MS);
            return;
        }
        // fuelAhead is called before the snapshot, so pins can be re-read within this publish.
        CarFuelLine.Line fuelLine = fuelAhead(route, lat, lng);
        CarNavState.Snapshot snap = new CarNavState.Snapshot(
                progress.next.type, progress.next.instruction, progress.next.road,
                progress.metresToTurn,
                progress.after == null ? null : progress.after.type,
                progress.after == null ? null : progress.after.instruction,
                progress.remainingKm, progress.remainingSeconds,
                route.destinationLabel, bridgeAlert(route, lat, lng), mRerouting,
                fuelLine == null ? null : fuelLine.line,
                fuelLine != null ? fuelLine.detail : null);
        CarNavState.set(mOurs = snap);
        // No maneuver prompts while a re-plan is pending.
        if (!mRerouting) speak(mVoice.maneuver(progress.next.type, progress.next.instruction,
                progress.metresToTurn));
    }

    private Host mHost;
    private int mSimIndex;
    private boolean mSimulating;
    private boolean mSimPaused;
    private final Runnable mSimTick = this::simTick;
    /** Ends the trip once it has arrived. */
    private final Runnable mFinish = () -> {
        Context ctx = mAppContext;
        // Checks mArrived again, so the end does nothing if the arrival no longer holds.
        if (mArrived && ctx != null) stop(ctx);
    };

    private void speak(String phrase) {
        Host host = mHost;
        // Null and empty phrases are dropped, so CarVoice can return either to stay silent.
        if (host != null && phrase != null && !phrase.isEmpty()) host.onSpeak(phrase);
    }

    /** Re-plans from the current position to the old route's destination; the
     *  result applies only while the trip is still the same one. */
    private void replan(double atLat, double atLng) {
        CarRouter.Route old = mRoute;
        Context ctx = mAppContext;
        if (old == null || ctx == null || old.points.isEmpty()) return;
        // The re-plan targets the old route's last point, not the original destination
        // coordinates.
        CarRoute.Point destination = old.points.get(old.points.size() - 1);
        CarVehicleStore.Dims dims = CarVehicleStore.load(ctx);
        // Set before publish, so the snapshot carries the re-routing flag and maneuver prompts are
        // held back.
        mRerouting = true;
        speak(mVoice.rerouting());
        // Show the re-routing state right away.
        publish(atLat, atLng);
        Log.i(TAG, "Off route: re-planning to " + old.destinationLabel
                + (dims == null ? " (auto)" : " (truck costing)"));
        CarRouter.route(atLat, atLng, destination.lat, destination.lng,
                old.destinationLabel, dims, new CarRouter.Callback() {
            @Override
            public void onRoute(CarRouter.Route route) {
                // Drops the result if the trip arrived, stopped, was taken over or has since
                // re-planned.
                if (!canApplyReplan(mRoute, old, mArrived, CarNavState.get(), mOurs)) return;
                mRoute = route;
                CarRouteStore.saveCarRoute(ctx, route.points);
                CarTripResume.save(ctx, route);
                CarBridges.loadForRoute(ctx, route.points);
                CarRoadHazards.loadForRoute(ctx, route.points);
                mBridgeTracker.reset();
                mOffRoute.reset();
                mVoice.reset();
                mRerouting = false;
                Log.i(TAG, "Re-planned: " + Math.round(route.lengthKm * 10.0) / 10.0 + " km");
                publish(atLat, atLng);
            }

            @Override
            public void onError(String detail) {
                // On failure the old route stays, and the off-route tracker is not reset.
                if (!canApplyReplan(mRoute, old, mArrived, CarNavState.get(), mOurs)) return;
                mRerouting = false;
                Log.w(TAG, "Re-plan failed; keeping the current route");
                publish(atLat, atLng);
            }
        });
    }

    /** The bridge line for the next bridge within 5 km ahead, raising an alert
     *  when the tracker says so. Without any vehicle height, a notice is shown
     *  early in the trip instead. */
    private String bridgeAlert(CarRouter.Route route, double lat, double lng) {
        final Context ctx = mAppContext;
        if (ctx == null) return null;
        CarVehicleStore.Dims dims = CarVehicleStore.load(ctx);
        // A measured height wins over the stored vehicle dimensions.
        Double truckM = fitHeightM(CarHazardStore.loadHeight(ctx),
                dims == null ? null : dims.heightM);
        if (truckM == null) {
            CarBridgeAlert.Wording nag = CarBridgeAlert.heightNotSet();
            // The notice shows only in the first 120 s of the trip; after that the line is null.
            return SystemClock.elapsedRealtime() - mTripStartedAt
                    <= HEIGHT_NOTICE_MS ? nag.line : null;
        }
        long now = SystemClock.elapsedRealtime();
        // A null list forces a load. After that the store is read at most once every 5 s.
        if (mHazards == null || now - mHazardsReadAt >= HAZARD_REREAD_MS) {
            mHazards = CarHazardStore.load(ctx);
            mHazardsReadAt = now;
        }
        CarBridgeAlert.Ahead ahead = CarBridgeAlert.nextBridge(route.points, lat, lng, mHazards);
        if (ahead == null || ahead.aheadKm > 5.0) return null;
        CarBridgeAlert.Wording wording =
                CarBridgeAlert.wording(ahead.bridge.clearanceM, truckM, ahead.aheadKm,
                        ahead.bridge.detail);
        if (wording.line == null) return null;
        // The tracker decides whether to raise a card; the line is returned either way.
        if (mBridgeTracker.shouldCard(ahead, wording.verdict))
            raiseBridgeAlert(wording, wording.verdict + " "
                    + Math.round(ahead.aheadKm * 1000) + " m ahead");
        return wording.line;
    }

    /** The fuel line for a priced station ahead, or null; pins and price
     *  floors are re-read every few seconds. */
    private CarFuelLine.Line fuelAhead(CarRouter.Route route, double lat, double lng) {
        Context ctx = mAppContext;
        if (ctx == null) return null;
        // Wall-clock time, compared with the pins' reportedAtMs.
        long now = System.currentTimeMillis();
        // Elapsed realtime, so the re-read interval is unaffected by wall-clock changes.
        long elapsedNow = SystemClock.elapsedRealtime();
        if (mFuelPins == null || elapsedNow - mFuelReadAt >= HAZARD_REREAD_MS) {
            mFuelPins = CarFuelStore.load(ctx);
            mFloors = CarPriceWindow.load(ctx);
            CarPriceWindow.refreshIfDue(ctx);
            mFuelReadAt = elapsedNow;
        }
        CarFuelLine.Pick pick =
                CarFuelLine.pick(route.points, lat, lng, mFuelPins, mFloors, now);
        if (pick == null) return null;
        return CarFuelLine.format(CarFuelStore.selectedType(ctx), pick.pin.priceCpl,
                pick.aheadKm, pick.pin.reportedAtMs, now, pick.pin.name);
    }

    private void raiseBridgeAlert(CarBridgeAlert.Wording wording, String detail) {
        Log.i(TAG, "Bridge alert: " + detail);
        Host host = mHost;
        if (host != null && wording.title != null && wording.subtitle != null)
            host.onBridgeAlert(wording.title, wording.subtitle);
        speak(mVoice.bridge(wording.subtitle));
    }

    /** Where a position stands on the route: the turn in focus is the first
     *  maneuver beyond the nearest point, the one after it is "then". The
     *  distance to the turn and the remaining distance are walked along the
     *  polyline; the remaining time scales the route's total time by the
     *  remaining share of its length. */
    static Progress progress(CarRouter.Route route, double lat, double lng) {
        List<CarRoute.Point> pts = route.points;
        // A negative index is treated as the first point. The route needs at least one point and
        // one maneuver, or the get calls below throw.
        int handled = CarRoute.nearestIndex(pts, lat, lng);
        if (handled < 0) handled = 0;
        int last = pts.size() - 1;

        double toEnd = CarNearby.distanceKm(lat,lng,
                pts.get(last).lat,pts.get(last).lng);
        // Arrival needs both: the nearest point is the last one, and the position is within 40 m
        // of it.
        if (handled >= last && toEnd * 1000.0 <= ARRIVAL_METRES) {
            CarRouter.Maneuver arrival = route.maneuvers.get(route.maneuvers.size() - 1);
            return new Progress(arrival, null, 0, 0, 0, true);
        }

        CarRouter.Maneuver next = null, after = null;
        for (int i = 0; i < route.maneuvers.size(); i++) {
            CarRouter.Maneuver maneuver = route.maneuvers.get(i);
            // The last maneuver is the fallback when none begins beyond the nearest point.
            if (maneuver.beginIndex > handled || i == route.maneuvers.size() - 1) {
                next = maneuver;
                after = i + 1 < route.maneuvers.size()
                        ? route.maneuvers.get(i + 1) : null;
                break;
            }
        }
        if (next == null)
            next = route.maneuvers.get(route.maneuvers.size() - 1);

        // Straight-line distance to the nearest vertex, then the polyline from there up to the
        // turn's vertex, capped at the last point.
        double toTurn = CarNearby.distanceKm(lat,lng,
                pts.get(handled).lat,pts.get(handled).lng);
        for (int i = handled;
             i < Math.min(next.beginIndex, last); i++)
            toTurn += CarNearby.distanceKm(pts.get(i).lat, pts.get(i).lng,
                    pts.get(i + 1).lat, pts.get(i + 1).lng);
        double remainingKm = toTurn;
        int turnAt = Math.min(next.beginIndex, last);
        for (int i = turnAt; i < last; i++)
            remainingKm += CarNearby.distanceKm(pts.get(i).lat, pts.get(i).lng,
                    pts.get(i + 1).lat, pts.get(i + 1).lng);
        // For example, a 10 km, 600 s route with 2.5 km left gives 150 s. A zero length gives 0 s.
        long remainingSeconds = route.lengthKm > 0
                ? Math.round(route.seconds * (remainingKm / route.lengthKm)) : 0;

        return new Progress(next, after,
                (int) Math.round(toTurn * 1000.0), remainingKm, remainingSeconds, false);
    }
}
