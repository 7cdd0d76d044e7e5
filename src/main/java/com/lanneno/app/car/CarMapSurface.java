package com.lanneno.app.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import androidx.car.app.CarContext;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Draws the car map onto the surface the host hands over: the basemap picture,
 * the route, hazards, places, fuel prices, the vehicle and the chrome notices.
 * A surface can go invalid at any time, so every paint is wrapped and a dead
 * surface costs one frame.
 */
final class CarMapSurface implements SurfaceCallback {

    private static final String TAG = "CarMapSurface";

    /** Metres the vehicle may sit off the route line and still be drawn on it. */
    static final double VEHICLE_SNAP_M = 30;

    /** Minimum gap between frame log lines. */
    static final long FRAME_LOG_MS = 250;

    /**
     * A follow-camera tween lasts TWEEN_MS and repaints every TWEEN_TICK_MS, about twelve frames
     * per tween.
     */
    static final long TWEEN_MS = 900;
    static final long TWEEN_TICK_MS = 80;

    /** How far ahead of the vehicle the next frame is fetched, at the least. */
    static final double REQUEST_LEAD_S = 4;

    /** Added to the last measured render time. */
    static final double REQUEST_LEAD_SLACK_S = 2;

    /** Upper bound on the request lead. */
    static final double REQUEST_LEAD_MAX_S = 14;

    /** Zoom change that asks for a new frame. */
    static final double REQUEST_ZOOM = 0.35;

    /** Bearing change that asks for a new frame. */
    static final double REQUEST_BEARING_DEG = 12.0;

    /** Share of the shorter screen side the centre may drift while following. */
    static final double REQUEST_DRIFT = 0.18;

    /** How long a preview waits for its own frame before framing without it. */
    static final long PREVIEW_FRAME_WAIT_MS = 3000;

    static final float FUEL_PIN_SCALE = 1.35f;
    /**
     * While following, fuel stations are kept only within this many metres of the route ahead, and
     * at most NAV_FUEL_MAX of them.
     */
    static final double NAV_FUEL_CORRIDOR_M = 500.0;
    static final int NAV_FUEL_MAX = 6;
    static final float NOTICE_DP = 13.0f;
    /**
     * This multiplies VEHICLE_DP: POI plates whose centres are within 14 × 2.6 = 36.4 dp of the
     * vehicle are left out.
     */
    static final float PLATE_CLEAR_OF_VEHICLE = 2.6f;
    static final float POI_PLATE_DP = 20.0f;
    static final float VEHICLE_DP = 14.0f;

    /**
     * Route stroke widths in dp. The FOLLOW widths apply while navigating and following.
     */
    static final float ROUTE_CASING_DP = 11.0f;
    static final float ROUTE_CASING_FOLLOW_DP = 15.0f;
    static final int ROUTE_CORE_ALPHA = 158;
    static final float ROUTE_CORE_DP = 6.5f;
    static final float ROUTE_CORE_FOLLOW_DP = 9.5f;
    static final int ROUTE_SHADOW_ALPHA = 70;
    static final float ROUTE_SHADOW_DP = 8.0f;

    /**
     * Drives the retry backoff. It saturates at Integer.MAX_VALUE and resets only when a frame
     * arrives.
     */
    private int mConsecutiveFailures;

    /**
     * Seconds of travel to lead a request by: the last measured render time
     * plus slack, clamped to the lead bounds.
     */
    double leadSeconds() {
        // Example: a 3000 ms render leads by 3 + 2 = 5 s. A 0 ms render is raised to the 4 s
        // floor, and a 20000 ms render is capped at 14 s.
        return Math.min(REQUEST_LEAD_MAX_S,
                Math.max(REQUEST_LEAD_S, mLastRenderMs / 1000.0 + REQUEST_LEAD_SLACK_S));
    }

    /** How long a fetch took; the lead's measurement input. */
    void setLastRenderMsForTest(long ms) { mLastRenderMs = ms; }

    /** The overscan factor asked for while following. */
    static final float NAV_OVERSCAN = 1.4f;

    /**
     * Default centre and zoom until attach moves the camera to the launch viewport.
     */
    private final CarMapViewport mViewport = new CarMapViewport(CarLaunchViewport.COUNTRY_LAT,
            CarLaunchViewport.COUNTRY_LNG, CarLaunchViewport.COUNTRY_ZOOM);
    private final CarMapCamera mCamera = new CarMapCamera();
    private final CarBasemap mBasemap = new CarBasemap();
    private Context mContext;
    /** The surface the host handed over; null while it is away. */
    private Surface mSurface;
    /**
     * The picture under the car. Touched only on the main thread; null until
     * the first frame arrives.
     */
    private CarMapFrame mFrame;
    /**
     * The latest position; null until the first fix.
     */
    private CarPosition mPosition;

    /**
     * Empty until the host reports a visible area. The follow camera, the route fit and the chrome
     * layout all read it.
     */
    private final android.graphics.Rect mVisible = new android.graphics.Rect();
    private int mDpi = DisplayMetrics.DENSITY_DEFAULT;

    /**
     * Centre of the last basemap request; NaN forces a new request.
     */
    private double mAskedLat = Double.NaN;
    private double mAskedLng = Double.NaN;

    /**
     * Zoom and bearing of the last basemap request.
     */
    private double mAskedZoom = Double.NaN;
    /**
     * Not NaN-initialised; a NaN mAskedLat alone is enough to force a request.
     */
    private double mAskedBearing;

    private final android.graphics.Rect mStable = new android.graphics.Rect();

    private final CarNavFollow mFollow = new CarNavFollow();
    private CarNavFollow.Camera mCamFrom;
    private CarNavFollow.Camera mCamTo;
    /**
     * Where the vehicle is drawn while the follow camera tweens.
     */
    private CarPosition mShownPosition;
    private long mTweenStartMs;
    private boolean mAskedDark;
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending tick.
     */
    private final Runnable mTweenTick = this::tweenTick;

    /**
     * The simplified route ahead as last drawn. Main-thread only.
     */
    private List<CarRoute.Point> mRouteAhead = Collections.emptyList();

    /** The route preview being shown, if any. */
    private volatile List<CarRoute.Point> mPreview;

    /** True while a preview waits for its own frame. */
    private boolean mPreviewPending;

    /**
     * Whether the stress camera asks for overscanned frames.
     */
    private boolean mStressOverscan;

    /**
     * Main-thread handler for repaints, tweens, timeouts and retries.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    /**
     * When the outstanding fetch began; 0 while none waits.
     */
    private long mRequestSentAtMs;

    /**
     * How long the last fetch took; the request lead-time's measurement input.
     */
    private long mLastRenderMs;

    private final Runnable mTimeout = () -> {
        // After a result, or after the surface is destroyed, mRequestSentAtMs is 0. A timer that
        // fires late then does nothing instead of faking a second failure.
        if (mRequestSentAtMs <= 0) {
            return;
        }
        Log.i(TAG, "Basemap request timed out after 25000 ms");
        // A timeout goes through the failure path: marked failed, counted, and retried with
        // backoff.
        onBasemapResult(null, false, null);
    };
    /**
     * Whether the last fetch produced no frame; false while frames arrive.
     */
    private boolean mLastRequestFailed;
    /**
     * The night mode the host asserted; null until one is asserted.
     * <p>Volatile because it may be written from another thread than the one
     * that draws.
     */
    private volatile Boolean mNight;

    private final Runnable mRetry = () -> {
        mAskedLat = Double.NaN;
        draw();
    };
    private final CarSurfaceRecovery mRecovery = new CarSurfaceRecovery();
    /**
     * The draw still awaiting its tick; true between the post and the drawFrame call.
     * <p>Collapses a burst of repaints into one.
     */
    private boolean mDrawQueued;
    /**
     * Runs the queued repaint.
     */
    private final Runnable mDrawNow = () -> {
        // Clear the flag before drawing, not after. A draw() call made while this frame runs then
        // queues another frame instead of being swallowed by a flag that is still set.
        mDrawQueued = false;
        drawFrame();
    };
    /**
     * The fault mode is taken once for this instance. faultNow replaces it later.
     */
    private volatile CarSurfaceFault.Mode mFault = CarSurfaceFault.takeForNewSurface();

    /**
     * Keeps the context and, once, centres on the launch viewport.
     */
    void attach(Context context) {
        mContext = context;
        // This runs once, and only before any fix. A later attach with a new context keeps the
        // current camera.
        if (mPosition == null && !mLaunchResolved) {
            mLaunchResolved = true;
            CarLaunchViewport.Start start = CarLaunchViewport.resolve(context);
            mViewport.centreOn(start.lat, start.lng);
            mViewport.zoomTo(start.zoom);
            if (start.fromLastFix) {
                // A remembered fix is seeded with no bearing and no speed but keeps its own fix
                // time, so staleness is judged by its real age.
                mPosition = new CarPosition(start.lat, start.lng, 0f, false, 0f, false,
                        start.fixedAtMillis);
            }
        }
    }

    private boolean mLaunchResolved;

    private boolean isDarkMode() {
        // Read the volatile once, so the test and the value returned agree.
        Boolean night = mNight;
        Context context = mContext;
        // A night mode the host asserted wins. Otherwise only a CarContext is asked, and any other
        // or null context reads as day.
        return night != null ? night
                : context instanceof CarContext && ((CarContext) context).isDarkMode();
    }

    /**
     * Keeps the last asserted night mode; a null verdict leaves it as it was.
     */
    void setNightIfAsserted(Boolean night) {
        if (night != null) {
            mNight = night;
        }
    }

    /**
     * A configuration change may flip day and night, so the basemap is asked
     * for again and the map repainted.
     */
    void onCarConfigurationChanged() {
        // NaN forces driftedFromBasemap to ask again. Cancelling first keeps a result made for the
        // old mode from being the last one to land.
        mAskedLat = Double.NaN;
        mBasemap.cancel();
        draw();
    }

    /**
     * Map text, optionally with a dark halo so it reads on any ground.
     */
    private void drawMapText(Canvas canvas, String text, float x, float y, Paint paint,
            boolean halo) {
        if (halo) {
            // The halo uses a copy, so the caller's paint keeps its fill style. The stroke goes
            // first so the fill text sits on top of it.
            Paint outline = new Paint(paint);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(CarMapChrome.dp(3, mDpi));
            outline.setColor(CarPalette.TEXT_HALO);
            canvas.drawText(text, x, y, outline);
        }
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void onSurfaceAvailable(SurfaceContainer container) {
        CarLifecycleLog.event("surface", "available " + container.getWidth() + "x"
                + container.getHeight());
        mSurface = container.getSurface();
        mRecovery.onNewSurface();
        // A density of 0 or less falls back to 160.
        mDpi = container.getDpi() > 0 ? container.getDpi() : DisplayMetrics.DENSITY_DEFAULT;
        // Key the fetched resolution to the density the surface reports.
        mViewport.setPixelRatio(CarBasemap.pixelRatioFor(mDpi));
        mViewport.setSize(container.getWidth(), container.getHeight());
        Log.i(TAG, "Car surface " + container.getWidth() + "x" + container.getHeight()
                + " at " + mDpi + " dpi");
        draw();
    }

    @Override
    public void onSurfaceDestroyed(SurfaceContainer container) {
        CarLifecycleLog.event("surface", "destroyed");
        Log.i(TAG, "Car surface destroyed by the host");
        mSurface = null;
        mBasemap.cancel();
        // The clock dies with the work it watches.
        mRetryHandler.removeCallbacks(mTimeout);
        mRetryHandler.removeCallbacks(mRetry);
        // A request outstanding when the surface goes is cancelled above and will not answer. NaN
        // makes the next surface ask again.
        if (mRequestSentAtMs > 0) {
            mAskedLat = Double.NaN;
        }
        // Zeroed so a late timeout does nothing and no render time is measured across the gap.
        mRequestSentAtMs = 0;
    }

    @Override
    public void onVisibleAreaChanged(android.graphics.Rect rect) {
        CarLifecycleLog.event("surface", "visible " + rect.toShortString());
        // Everything is modelled in surface coordinates, so this is bookkeeping
        // and a repaint.
        mVisible.set(rect);
        draw();
    }

    @Override
    public void onStableAreaChanged(android.graphics.Rect rect) {
        mStable.set(rect);
        draw();
    }

    /**
     * Discards the held picture so the next {@link #draw} really asks.
     */
    void forgetBasemapForStress() {
        mAskedLat = Double.NaN;
        draw();
    }

    /**
     * Holds a stress camera at the given zoom and bearing.
     */
    void setCameraForStress(double zoom, double bearingDeg, boolean overscan) {
        mCamera.onUserGesture();
        // zoomBy takes a delta, so the difference from the current zoom reaches the absolute zoom
        // asked for.
        mViewport.zoomBy(zoom - mViewport.zoom());
        mViewport.setBearing(bearingDeg);
        mStressOverscan = overscan;
        mAskedLat = Double.NaN;
        draw();
    }

    /**
     * Hides or shows the route overlay for debugging.
     */
    void setRouteHiddenForDebug(boolean hidden) {
        mRouteHiddenForDebug = hidden;
        Log.i(TAG, "Debug route overlay " + (hidden ? "hidden" : "shown"));
        draw();
    }

    private boolean mRouteHiddenForDebug;

    @Override
    public void onScroll(float distanceX, float distanceY) {
        mCamera.onUserGesture();
        mViewport.panByPixels(-distanceX, -distanceY);
        draw();
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
        // No inertia: a fling only leaves follow mode.
        mCamera.onUserGesture();
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor) {
        // Pinch zoom; the focus point is not used. The camera is told, as for zoomBy.
        mCamera.onUserZoom();
        mViewport.scaleBy(scaleFactor);
        draw();
    }

    /**
     * The test seam for the latest position.
     */
    CarPosition position() {
        return mPosition;
    }

    /**
     * Takes a fix when it supersedes the one held, and moves the camera.
     */
    void setPosition(CarPosition position) {
        // A fix that does not supersede the held one changes nothing, neither the camera nor the
        // remembered launch position.
        if (!CarPosition.supersedes(position, mPosition)) {
            return;
        }
        mPosition = position;
        if (mContext != null && position != null) {
            CarLaunchViewport.remember(mContext, position);
        }
        // While navigating, tween from the shown position to the new follow
        // camera rather than cutting to it.
        if (position != null && mCamera.isNavigating() && mCamera.isFollowing()
                && navCameraFor(position) != null) {
            // The tween starts from where the glyph is drawn now. A fix that arrives mid-tween
            // therefore continues from the interpolated point instead of jumping back to the last
            // real fix.
            CarPosition shown = mShownPosition != null ? mShownPosition : position;
            mCamFrom = new CarNavFollow.Camera(shown.lat, shown.lng, mViewport.zoom(),
                    mViewport.bearingDeg());
            // mFollow's zoom and bearing are read after the navCameraFor call in the condition,
            // which passes this fix to mFollow.next. Keep that call ahead of these reads. Without
            // a follow bearing the target turns north-up (0).
            mCamTo = new CarNavFollow.Camera(position.lat, position.lng, mFollow.zoom(),
                    mFollow.hasBearing() ? mFollow.bearingDeg() : 0);
            mTweenStartMs = SystemClock.elapsedRealtime();
            // Drop any pending tick so only one tick chain runs, then tick at once so the first
            // step paints without waiting.
            mRetryHandler.removeCallbacks(mTweenTick);
            tweenTick();
            return;
        }
        // onPosition reports whether the camera moved. Either way a non-null fix repaints. A null
        // fix that leaves the camera alone repaints nothing.
        if (mCamera.onPosition(position, mViewport)) {
            draw();
        } else if (position != null) {
            // Every fix moves the glyph, so every fix repaints.
            draw();
        }
    }

    /**
     * The navigation seam: starting applies the follow camera, stopping resets
     * it and turns the map north-up.
     */
    void onNavigating(boolean navigating) {
        boolean redraw = mCamera.onNavigating(navigating, mViewport);
        if (!navigating) {
            mFollow.reset();
            mCamFrom = null;
            mCamTo = null;
            mShownPosition = null;
            mRetryHandler.removeCallbacks(mTweenTick);
            // setBearing reports whether the bearing changed, so turning north-up alone is enough
            // to repaint.
            redraw |= mViewport.setBearing(0);
        } else if (mPosition != null && mCamera.isFollowing()) {
            CarNavFollow.Camera next = navCameraFor(mPosition);
            if (next != null) {
                applyCamera(next);
                redraw = true;
            }
        }
        if (redraw) {
            draw();
        }
    }

    private CarNavFollow.Camera navCameraFor(CarPosition position) {
        if (mContext == null) {
            return null;
        }
        List<CarRoute.Point> route = CarRouteStore.load(mContext);
        CarRoute.Snap snap = CarRoute.snap(route, position.lat, position.lng);
        double bearing = Double.NaN;
        // A route bearing is used only when the fix lies within VEHICLE_SNAP_M of the route.
        // Otherwise NaN is passed on.
        if (snap != null && snap.offsetM <= VEHICLE_SNAP_M) {
            bearing = CarRoute.bearingAhead(route, snap, CarNavFollow.ROAD_AHEAD_M);
        }
        CarNavState.Snapshot nav = CarNavState.get();
        // Without a navigation snapshot the distance to the turn is NaN.
        double distanceToTurn = nav != null ? nav.distanceToTurnM : Double.NaN;
        return mFollow.next(position, bearing, distanceToTurn,
                mViewport.widthPx(), mViewport.heightPx(),
                mVisible.left, mVisible.top, mVisible.right, mVisible.bottom,
                mViewport.pixelRatio());
    }

    private CarNavFollow.Camera currentCamera() {
        return new CarNavFollow.Camera(mViewport.centreLat(), mViewport.centreLng(),
                mViewport.zoom(), mViewport.bearingDeg());
    }

    private void applyCamera(CarNavFollow.Camera camera) {
        mViewport.centreOn(camera.lat, camera.lng);
        mViewport.zoomTo(camera.zoom);
        mViewport.setBearing(camera.bearingDeg);
    }

    /**
     * Eases from one follow camera to the next rather than cutting between
     * fixes; the vehicle glyph rides the same interpolation.
     */
    private void tweenTick() {
        CarNavFollow.Camera from = mCamFrom;
        CarNavFollow.Camera to = mCamTo;
        CarPosition position = mPosition;
        if (from == null || to == null || position == null) {
            return;
        }
        // Example: 450 ms into a 900 ms tween, t = 0.5 and eased = 1 − 0.25 = 0.75, so three
        // quarters of the move is already done.
        double elapsed = SystemClock.elapsedRealtime() - mTweenStartMs;
        double t = Math.min(1, elapsed / TWEEN_MS);
        // Quadratic ease-out: react at once, settle without snapping.
        double eased = 1 - (1 - t) * (1 - t);
        CarNavFollow.Camera shown = CarNavFollow.lerp(from, to, eased);
        // Only the latitude and longitude are interpolated. Bearing, speed and fix time stay those
        // of the latest fix, so staleness and heading are judged on the real fix.
        mShownPosition = new CarPosition(shown.lat, shown.lng, position.bearingDeg,
                position.hasBearing, position.speedMps, position.hasSpeed,
                position.fixedAtMillis);
        // The interpolated point is placed against the visible area the same way the follow camera
        // places its target. The camera is then applied from that placement, not from the raw
        // interpolated centre.
        CarNavFollow.Camera placed = CarNavFollow.cameraFor(shown.lat, shown.lng, shown.zoom,
                shown.bearingDeg, mViewport.widthPx(), mViewport.heightPx(),
                mVisible.left, mVisible.top, mVisible.right, mVisible.bottom,
                mViewport.pixelRatio());
        applyCamera(placed);
        draw();
        // With an 80 ms tick, a 900 ms tween takes about twelve repaints. At the end only mCamFrom
        // is cleared. That alone makes later ticks return early, and mShownPosition stays at the
        // target position.
        if (t < 1) {
            mRetryHandler.postDelayed(mTweenTick, TWEEN_TICK_MS);
        } else {
            mCamFrom = null;
        }
    }

    private CarPosition shownPosition() {
        // The interpolated position is used only while navigating and following; otherwise the raw
        // fix is drawn.
        return mShownPosition != null && isNavFollowing() ? mShownPosition : mPosition;
    }

    boolean isNavFollowing() {
        return mCamera.isNavigating() && mCamera.isFollowing();
    }

    /**
     * Frames the whole route. The fitted camera is applied when its own frame
     * arrives, or after {@link #PREVIEW_FRAME_WAIT_MS} without it.
     */
    void showPreview(List<CarRoute.Point> route) {
        // The preview list is compared by identity (==) in the callbacks below. Once a newer
        // showPreview or a clearPreview replaces it, an earlier frame callback or wait timer can
        // no longer move the camera.
        mPreview = route;
        double[] fit = CarRouteFit.fit(route, mViewport.widthPx(), mViewport.heightPx(),
                mVisible.left, mVisible.top, mVisible.right, mVisible.bottom,
                mViewport.zoom(), mViewport.metresPerPixel());
        // With no fit the preview is still held and drawn by drawRoute, but the camera does not
        // move.
        if (fit == null) {
            draw();
            return;
        }
        // Leave follow mode first.
        mCamera.onUserGesture();
        CarNavFollow.Camera camera = new CarNavFollow.Camera(fit[0], fit[1], fit[2], 0);
        if (mContext != null && mViewport.widthPx() > 0) {
            // Frame the preview with its own frame, so a frame asked for another
            // camera cannot be placed under the preview.
            boolean[] framed = {false};
            // While this is true, requestBasemapIfMoved asks for nothing. No request for another
            // camera can then replace the one made for the preview.
            mPreviewPending = true;
            long sentAt = SystemClock.elapsedRealtime();
            boolean night = isDarkMode();
            // Recorded as the asked camera, so that once the preview camera is applied,
            // driftedFromBasemap measures against it and does not ask again at once.
            mAskedLat = camera.lat;
            mAskedLng = camera.lng;
            mAskedZoom = camera.zoom;
            mAskedBearing = camera.bearingDeg;
            mAskedDark = night;
            mRequestSentAtMs = sentAt;
            // The preview's fetch is timed like any other, from its own start.
            mRetryHandler.removeCallbacks(mTimeout);
            mRetryHandler.postDelayed(mTimeout, CarBasemapRetry.TIMEOUT_MS);
            mBasemap.request(mContext, camera.lat, camera.lng, camera.zoom,
                    camera.bearingDeg, 1f, mViewport.widthPx(), mViewport.heightPx(), mDpi,
                    night, (bitmap, fresh, view) -> {
                        // A failed or empty result does not frame the preview; the wait below does
                        // it instead. onBasemapResult still runs either way, so failures are
                        // counted and retried.
                        if (!framed[0] && mPreview == route && bitmap != null) {
                            framed[0] = true;
                            mPreviewPending = false;
                            applyCamera(camera);
                            Log.i(TAG, "Preview framed with its own frame after "
                                    + (SystemClock.elapsedRealtime() - sentAt) + " ms");
                        }
                        onBasemapResult(bitmap, fresh, view);
                    });
            mRetryHandler.postDelayed(() -> {
                if (!framed[0] && mPreview == route) {
                    framed[0] = true;
                    mPreviewPending = false;
                    applyCamera(camera);
                    Log.i(TAG, "Preview framed WITHOUT its frame after "
                            + PREVIEW_FRAME_WAIT_MS + " ms");
                    draw();
                }
            }, PREVIEW_FRAME_WAIT_MS);
            draw();
            return;
        }
        // Without a context or a sized surface no frame can be asked for, so the fitted camera is
        // applied at once.
        applyCamera(camera);
        draw();
    }

    /**
     * Clears the preview and recentres on the vehicle.
     */
    void clearPreview() {
        // Without a preview nothing recentres, so a stray call leaves a panned map alone.
        if (mPreview == null) {
            return;
        }
        mPreview = null;
        mPreviewPending = false;
        recentre();
    }

    /**
     * Centres the camera on the vehicle.
     */
    void recentre() {
        mCamera.recentre(mPosition, mViewport);
        draw();
    }

    /**
     * Entering pan mode leaves follow mode.
     */
    void setPanMode(boolean panning) {
        if (panning) {
            mCamera.onUserGesture();
        }
    }

    /**
     * Repaints on request.
     */
    void redraw() {
        draw();
    }

    /**
     * Zooms by the given levels; the camera is told it was a user zoom.
     */
    void zoomBy(double delta) {
        mCamera.onUserZoom();
        mViewport.zoomBy(delta);
        draw();
    }

    boolean isFollowing() {
        return mCamera.isFollowing();
    }

    /**
     * Queues one repaint; a burst of calls collapses into a single frame.
     */
    private void draw() {
        // A draw already queued absorbs this call. The queued frame reads the state as it is when
        // it runs.
        if (mDrawQueued) {
            return;
        }
        mDrawQueued = true;
        mRetryHandler.post(mDrawNow);
    }

    /**
     * Requests the basemap if needed, then paints onto the surface. A lock the
     * surface refuses goes to the recovery ladder.
     */
    private void drawFrame() {
        // Requests and prewarms run before the surface checks, so fetching continues while no
        // valid surface is held and the picture is ready when one returns.
        requestBasemapIfMoved();
        prewarmNextSector();
        Surface surface = mSurface;
        if (surface == null || !surface.isValid() || refusedByFault()) {
            return;
        }
        Canvas canvas;
        try {
            canvas = surface.lockCanvas(null);
            // A null canvas is not treated as a refused lock, so it does not advance the recovery
            // ladder.
            if (canvas == null) {
                return;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not lock the car map surface", e);
            onLockRefused();
            return;
        }
        // A lock that succeeded counts as drawn even if painting then throws.
        mRecovery.onDrawn();
        try {
            paint(canvas);
        } catch (RuntimeException e) {
            // A bad frame costs one frame; the next draw still has the surface.
            Log.w(TAG, "Could not paint the car map frame", e);
        } finally {
            // Every locked canvas must be posted, even after a failed paint. Otherwise the surface
            // stays locked and the next lock fails.
            try {
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not post the car map frame", e);
            }
        }
    }

    /**
     * Where a refused lock is reported; null until wired.
     */
    private SurfaceRecoveryHost mSurfaceRecovery;

    private void onLockRefused() {
        SurfaceRecoveryHost recovery = mSurfaceRecovery;
        // With no host wired, a refusal is only logged above, and the recovery ladder is never
        // advanced.
        if (recovery == null) {
            return;
        }
        switch (mRecovery.onRefused(SystemClock.elapsedRealtime())) {
            case RECOVER:
                int attempt = mRecovery.currentAttempt();
                Log.w(TAG, "The host's surface refused its locks and has never been drawn; "
                        + "asking the host for a new one (attempt " + mRecovery.attempts()
                        + " of " + CarSurfaceRecovery.ATTEMPTS_MAX + ")");
                recovery.recover(attempt);
                break;
            case UNAVAILABLE:
                Log.w(TAG, "The host gave no working surface after "
                        + CarSurfaceRecovery.ATTEMPTS_MAX + " asks; showing the map as unavailable");
                recovery.unavailable();
                break;
            default:
                break;
        }
    }

    /** The surface's seam onto the host's lifecycle above it. */
    interface SurfaceRecoveryHost {

        /** Ask the host for a new surface; the attempt number identifies the ask. */
        void recover(int attempt);

        /** The host gave no working surface after {@link CarSurfaceRecovery#ATTEMPTS_MAX} asks. */
        void unavailable();
    }

    /**
     * Applies an injected fault: a refused draw is treated as a refused lock.
     */
    private boolean refusedByFault() {
        // A fault that refuses is handled exactly like a refused lock. A fault that lets the draw
        // through is advanced by afterLetThrough.
        if (CarSurfaceFault.refuses(mFault, mRecovery.attempts())) {
            Log.w(TAG, "Could not lock the car map surface (injected " + mFault + ")");
            onLockRefused();
            return true;
        }
        mFault = CarSurfaceFault.afterLetThrough(mFault);
        return false;
    }

    /**
     * The wiring points, for the lifecycle host above this.
     */
    void setSurfaceRecovery(SurfaceRecoveryHost host) {
        mSurfaceRecovery = host;
    }

    void onRecoveryDone(int attempt) {
        mRecovery.onAttemptDone(attempt);
    }

    /**
     * @return true if this attempt was pending and has just ended unanswered.
     */
    boolean onRecoveryTimeout(int attempt) {
        boolean neglected = mRecovery.onAttemptTimeout(attempt);
        if (neglected) {
            Log.w(TAG, "Surface recovery " + attempt + " was never shown by the host; ending it");
        }
        return neglected;
    }

    void retrySurface() {
        mRecovery.reset();
    }

    /**
     * Asks for a new basemap picture when the night mode changed or the camera
     * drifted from the one asked for.
     */
    private void requestBasemapIfMoved() {
        // Nothing is asked for before a context and a sized surface exist, or while a preview
        // waits for its own frame.
        if (mContext == null || mViewport.widthPx() <= 0 || mPreviewPending) {
            return;
        }
        boolean night = isDarkMode();
        // A change of night mode alone triggers a request, even with the camera still.
        boolean driftedToDark = night != mAskedDark;
        if (!driftedToDark && !driftedFromBasemap()) {
            return;
        }
        double[] requestAt = requestCentre();
        double requestLat = requestAt[0];
        double requestLng = requestAt[1];
        double requestZoom = mViewport.zoom();
        double requestBearing = mViewport.bearingDeg();
        mAskedLat = requestLat;
        mAskedLng = requestLng;
        mAskedZoom = requestZoom;
        mAskedBearing = requestBearing;
        mAskedDark = night;
        mRequestSentAtMs = SystemClock.elapsedRealtime();
        // Re-posting restarts the clock, so only the newest request is timed.
        mRetryHandler.removeCallbacks(mTimeout);
        mRetryHandler.postDelayed(mTimeout, CarBasemapRetry.TIMEOUT_MS);
        // Overscan while following or under the stress camera; the idle map
        // asks for the exact screen size.
        float overscan = isNavFollowing() || mStressOverscan ? NAV_OVERSCAN : 1f;
        mBasemap.request(mContext, requestLat, requestLng, requestZoom, requestBearing,
                overscan, mViewport.widthPx(), mViewport.heightPx(), mDpi, night,
                this::onBasemapResult);
    }

    /**
     * While following, warms the basemap for the current camera and for the
     * next zoom the follow camera expects.
     */
    private void prewarmNextSector() {
        if (mContext == null || !isNavFollowing() || mViewport.widthPx() <= 0) {
            return;
        }
        mBasemap.prewarm(mContext, mViewport.centreLat(), mViewport.centreLng(),
                mViewport.zoom(), mViewport.bearingDeg(), NAV_OVERSCAN,
                mViewport.widthPx(), mViewport.heightPx(), mDpi, isDarkMode());
        // While following, both prewarms run on every frame drawn.
        mBasemap.prewarmZoom(mContext, mViewport.centreLat(), mViewport.centreLng(),
                mFollow.nextZoomHint(mPosition), mViewport.bearingDeg(), NAV_OVERSCAN,
                mViewport.widthPx(), mViewport.heightPx(), mDpi, isDarkMode());
    }

    /**
     * Where the next frame is centred: while following a moving vehicle, ahead
     * of the camera along the bearing by the lead distance, capped inside the
     * overscan margin; otherwise the camera centre.
     */
    private double[] requestCentre() {
        double lat = mViewport.centreLat();
        double lng = mViewport.centreLng();
        CarPosition position = mPosition;
        if (!isNavFollowing() || position == null || !position.hasSpeed
                || position.speedMps <= 0f) {
            return new double[] {lat, lng};
        }
        // The lead distance in pixels is capped at 90% of half the extra overscan height. Example:
        // at 20 m/s with a 4 s lead and 2 m per pixel, ahead = 40 px. On a 600 px high view the
        // cap is 600 × 0.2 × 0.9 = 108 px, so 40 px is kept.
        double ahead = Math.min(position.speedMps * leadSeconds() / mViewport.metresPerPixel(),
                mViewport.heightPx() * ((NAV_OVERSCAN - 1f) / 2f) * 0.9);
        double scale = mViewport.pixelZoom();
        // Screen up is the direction of travel, so (0, −ahead) is rotated by the map bearing to
        // get a world offset. It is applied in world pixels at pixelZoom, the same scale as the
        // offset.
        double[] d = CarMapViewport.rotate(0, -ahead, mViewport.bearingDeg());
        double x = CarMapViewport.worldX(lng, scale) + d[0];
        return new double[] {
                CarMapViewport.latAtWorldY(CarMapViewport.worldY(lat, scale) + d[1], scale),
                CarMapViewport.lngAtWorldX(x, scale)
        };
    }

    private boolean driftedFromBasemap() {
        if (Double.isNaN(mAskedLat)) {
            return true;
        }
        if (Math.abs(mViewport.zoom() - mAskedZoom) > REQUEST_ZOOM) {
            return true;
        }
        // Adding 180 inside norm and subtracting it after gives the signed difference the short
        // way round. If norm folds into 0..360, 355 against 5 gives 10 degrees, under the 12
        // degree threshold.
        if (Math.abs(CarNavFollow.norm(mViewport.bearingDeg() - mAskedBearing + 180) - 180)
                > REQUEST_BEARING_DEG) {
            return true;
        }
        double[] r = mViewport.screen(mAskedLat, mAskedLng);
        double dx = r[0] - mViewport.widthPx() / 2.0;
        double dy = r[1] - mViewport.heightPx() / 2.0;
        // Example: on an 800×480 surface the centre may drift 480 × 0.18 = 86.4 px before a new
        // frame is asked for.
        double slack = Math.min(mViewport.widthPx(), mViewport.heightPx()) * REQUEST_DRIFT;
        // An idle map compares exactly, so any pan or zoom at all triggers a request. Only the
        // follow camera gets the drift slack.
        if (!isNavFollowing()) {
            // An idle map asks again on any movement at all.
            if (dx != 0 || dy != 0 || mViewport.zoom() != mAskedZoom) {
                return true;
            }
        }
        // Squared distances are compared, so no square root is needed.
        return dx * dx + dy * dy > slack * slack;
    }

    private void onBasemapResult(Bitmap bitmap, boolean fresh, CarBasemap.View view) {
        // The outstanding clock stops, whatever came back.
        mRetryHandler.removeCallbacks(mTimeout);
        long now = SystemClock.elapsedRealtime();
        long renderMs = 0;
        // Render time is measured only while a request is outstanding. A timeout result measures
        // about 25000 ms, which drives leadSeconds to its 14 s cap (25 + 2 clamped to 14).
        if (mRequestSentAtMs > 0) {
            renderMs = now - mRequestSentAtMs;
            mLastRenderMs = renderMs;
        }
        mRequestSentAtMs = 0;
        if (bitmap == null || view == null) {
            mLastRequestFailed = true;
            // The counter saturates instead of wrapping, so the backoff input never turns
            // negative.
            if (mConsecutiveFailures < Integer.MAX_VALUE) {
                mConsecutiveFailures++;
            }
            // Retry with a backoff that grows with consecutive failures.
            mRetryHandler.removeCallbacks(mRetry);
            mRetryHandler.postDelayed(mRetry,
                    CarBasemapRetry.backoffMs(mConsecutiveFailures));
            draw();
            return;
        }
        // Only a bitmap this class owns is freed, and never the one being installed or one already
        // recycled. The old frame is dropped right after.
        if (mFrame != null && mFrame.owned && mFrame.bitmap != null
                && mFrame.bitmap != bitmap && !mFrame.bitmap.isRecycled()) {
            // Only frames this class owns are ours to free.
            mFrame.bitmap.recycle();
        }
        mFrame = CarMapFrame.of(bitmap, fresh, view, mDpi, now, renderMs);
        mLastRequestFailed = false;
        Log.i(TAG, "Resolution report: surface " + mViewport.widthPx() + "x"
                + mViewport.heightPx() + " px at " + mDpi + " dpi, pixel ratio "
                + CarBasemap.pixelRatioFor(mDpi) + ", snapshot " + bitmap.getWidth() + "x"
                + bitmap.getHeight() + " px, draw rect 0,0,"
                + Math.min(bitmap.getWidth(), mViewport.widthPx()) + ","
                + Math.min(bitmap.getHeight(), mViewport.heightPx())
                + " scale 1.0, " + bitmap.getByteCount() / 1024 + " KB"
                + (bitmap.getWidth() >= mViewport.widthPx()
                        && bitmap.getHeight() >= mViewport.heightPx() ? "" : " UNDERSIZED"));
        // The failure count resets only when a frame actually arrives.
        mConsecutiveFailures = 0;
        draw();
    }

    /**
     * Shows a notice chip for the given duration.
     */
    void showBriefNotice(String text, long durationMs) {
        mBriefNotice = text;
        // This uses the wall clock, because paint compares it against the wall-clock read
        // readNowMs.
        mBriefUntilMs = System.currentTimeMillis() + durationMs;
        draw();
    }

    /**
     * Injects a surface fault; a null mode clears it.
     */
    void faultNow(CarSurfaceFault.Mode mode) {
        // A null mode means OFF. Re-arming the recovery ladder lets the new fault run from the
        // first attempt.
        mFault = mode != null ? mode : CarSurfaceFault.Mode.OFF;
        // Re-arms the recovery ladder.
        mRecovery.onNewSurface();
        draw();
    }

    private volatile String mBriefNotice;
    private volatile long mBriefUntilMs;

    /**
     * The notice for a missing or stale position; null while the position is fresh.
     */
    static String positionNotice(CarPosition position, long nowMs) {
        // A missing fix reads as "finding". A stale fix reads as stale. A fresh fix shows no
        // notice.
        if (position == null) {
            return FINDING_POSITION;
        }
        if (position.isStale(nowMs)) {
            return STALE_POSITION;
        }
        return null;
    }

    static final String FINDING_POSITION = "Finding your position";
    static final String STALE_POSITION =
            "Position unavailable, showing your last known fix";

    private void paint(Canvas canvas) {
        int width = mViewport.widthPx();
        int height = mViewport.heightPx();
        canvas.drawColor(CarPalette.backdropFor(isDarkMode()));

        // One read of the frame: every consumer below takes this local, never
        // the field.
        CarMapFrame frame = mFrame;
        boolean undrawable = frame == null || !frame.drawable();
        if (!undrawable) {
            canvas.drawBitmap(frame.bitmap, mViewport.frameMatrix(frame), null);
        }
        logFrame(frame);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFFE8EAEE);
        text.setTextSize(CarMapChrome.dp(14, mDpi));

        CarMapChrome.Layout ui = CarMapChrome.layoutFor(mVisible.left, mVisible.top,
                mVisible.right, mVisible.bottom, width, height, mDpi);
        logPlacement(ui);

        // The draw order is the stacking order: route, hazards, places, fuel pins, then the
        // vehicle above all markers.
        drawRoute(canvas);
        String hazardOmitted = drawHazards(canvas);
        // One clock read for the markers and notices below.
        long readNowMs = System.currentTimeMillis();
        // Fuel pins are chosen before the places, because the places' budget is reduced by the
        // price pins already labelled.
        List<CarFuelPins.Pin> fuelToDraw = fuelToDraw(readNowMs);
        // The budget reaches POIs through the price pins already labelled.
        String poiOmitted = drawPoiMarkers(canvas, CarFuelPins.labelledCount(fuelToDraw, readNowMs));
        String fuelOmitted = drawFuelPins(canvas, fuelToDraw);
        // Fuel prices get a stale notice unless the phone pushed them in the
        // last fifteen minutes.
        Context context = mContext;
        String fuelStale = context != null
                && !CarFuelStore.phonePushedWithin(context, 15 * 60_000L)
                ? CarReadGate.staleNotice("Fuel prices",
                        CarFuelAround.GATE.staleMinutes(readNowMs)) : null;
        String hazardStale = CarReadGate.staleNotice("Road hazards",
                CarRoadHazards.AROUND_GATE.staleMinutes(readNowMs));
        drawVehicle(canvas);
        drawScaleBar(canvas, ui, text);

        String fuelAheadLn = CarFuelAhead.lineFor(CarNavState.get());
        String positionLn = positionNotice(mPosition, readNowMs);
        String brief = readNowMs < mBriefUntilMs ? mBriefNotice : null;

        // Present-only packing: an absent chip leaves no hole in the rows.
        boolean[] laneWillDraw = {fuelAheadLn != null, fuelOmitted != null, fuelStale != null,
                hazardOmitted != null, hazardStale != null, brief != null, poiOmitted != null,
                positionLn != null};
        String[] chipLanes = {fuelAheadLn, fuelOmitted, fuelStale, hazardOmitted, hazardStale,
                brief, poiOmitted, positionLn};
        // Chip style for each lane, in the same order.
        int[] chipStyles = {0, 0, 0, 1, 1, 3, 2, 3};
        for (int i = 0; i < laneWillDraw.length; i++) {
            int lane = CarMapChrome.packedRow(laneWillDraw, i);
            if (lane >= 0) {
                CarMapChip.draw(canvas, ui.left, ui.chipTop(lane, mDpi), chipStyles[i],
                        chipLanes[i], mDpi);
            }
        }

        // Map attribution; map text, so haloed.
        Paint credit = new Paint(Paint.ANTI_ALIAS_FLAG);
        credit.setColor(0xFFA8ACB4);
        credit.setTextSize(CarMapChrome.dp(CarMapChrome.ATTRIBUTION_DP, mDpi));
        drawMapText(canvas, CarMapChrome.ATTRIBUTION,
                ui.left, ui.attributionBaseline(), credit, true);

        // A message shows when no drawable frame is held, or when the last request failed.
        String message = CarMapChrome.basemapMessage(!undrawable,
                mLastRequestFailed);
        if (message != null) {
            Paint painted = new Paint(Paint.ANTI_ALIAS_FLAG);
            painted.setColor(0xFFE8EAEE);
            painted.setTextSize(CarMapChrome.dp(15, mDpi));
            painted.setTextAlign(Paint.Align.CENTER);
            drawMapText(canvas, message, width / 2f,
                    ui.top + CarMapChrome.dp(20, mDpi), painted, true);
        }

    }

    private long mLastPlacementLogMs;

    /**
     * Hazard triangles with their clearance labels. Returns the omitted-hazards
     * note, or null.
     */
    private String drawHazards(Canvas canvas) {
        Context context = mContext;
        if (context == null) {
            return null;
        }
        List<CarHazards.Hazard> all = CarHazardStore.load(context);
        if (all.isEmpty()) {
            return null;
        }
        CarPosition position = mPosition;
        double lat = position == null ? Double.NaN : position.lat;
        double lng = position == null ? Double.NaN : position.lng;
        // A missing fix passes NaN coordinates to toDraw.
        List<CarHazards.Hazard> shown = CarHazards.toDraw(all, lat, lng);

        // One triangle for every kind.
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xFFF0B040);
        Paint hazardOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        hazardOutline.setStyle(Paint.Style.STROKE);
        hazardOutline.setStrokeWidth(CarMapChrome.dp(1.5f, mDpi));
        hazardOutline.setColor(0xDC0C121C);
        Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyph.setTextAlign(Paint.Align.CENTER);
        glyph.setTextSize(CarMapChrome.dp(11, mDpi));
        glyph.setColor(0xFF0C121C);

        // The ring drawn around a hazard the bridge fit check flags.
        Paint fit = new Paint(Paint.ANTI_ALIAS_FLAG);
        fit.setStyle(Paint.Style.STROKE);
        fit.setStrokeWidth(CarMapChrome.dp(2, mDpi));
        fit.setColor(0xEB0C121C);
        Paint gradeHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradeHalo.setStyle(Paint.Style.STROKE);
        gradeHalo.setStrokeWidth(CarMapChrome.dp(5, mDpi));
        gradeHalo.setColor(0xFFF9F6F2);
        Double vehicleHeightM = CarHazardStore.loadHeight(context);

        // The margin of three sizes keeps triangles that sit partly off screen.
        float size = CarMapChrome.dp(8, mDpi);
        for (CarHazards.Hazard hazard : shown) {
            if (!mViewport.isVisible(hazard.lat, hazard.lng, size * 3)) {
                continue;
            }
            float x = (float) mViewport.screenX(hazard.lat, hazard.lng);
            float y = (float) mViewport.screenY(hazard.lat, hazard.lng);
            Path warning = new Path();
            // The apex is size above the point and the base 0.75 size below it. With size 8 dp
            // that makes a triangle 16 dp wide and 14 dp high.
            warning.moveTo(x, y - size);
            warning.lineTo(x + size, y + 0.75f * size);
            warning.lineTo(x - size, y + 0.75f * size);
            warning.close();
            canvas.drawPath(warning, fill);
            canvas.drawPath(warning, hazardOutline);
            // When the vehicle will not fit, a ring is drawn: the light halo first, then the dark
            // ring over it.
            if (CarBridgeFit.verdict(hazard, vehicleHeightM) == CarBridgeFit.WONT_FIT) {
                float ringY = y + 0.1f * size;
                canvas.drawCircle(x, ringY, 1.35f * size, gradeHalo);
                canvas.drawCircle(x, ringY, 1.35f * size, fit);
            }
            String clearance = CarHazards.clearanceLabel(hazard);
            if (clearance != null) {
                // Over the triangle, not beside it.
                drawMapText(canvas, clearance, x, y + 0.55f * size, glyph, false);
            }
        }
        return CarHazards.omittedNote(CarHazardStore.loadTotal(context), shown.size());
    }

    private long mLastFrameLogMs;

    /**
     * Logs, at most every {@link #FRAME_LOG_MS}, where the basemap frame is
     * placed against where it should be, and where the vehicle is drawn
     * against the route.
     */
    private void logFrame(CarMapFrame frame) {
        long now = SystemClock.elapsedRealtime();
        // This uses the uptime clock, so logging stays rate-limited when the wall clock is
        // changed.
        if (now - mLastFrameLogMs < FRAME_LOG_MS) {
            return;
        }
        mLastFrameLogMs = now;
        String view = String.format(Locale.ROOT, "%.6f,%.6f,%.2f,%.1f",
                mViewport.centreLat(), mViewport.centreLng(),
                mViewport.zoom(), mViewport.bearingDeg());
        StringBuilder frameLine = new StringBuilder("Frame:");
        if (frame == null) {
            frameLine.append(" id=none view=").append(view)
                    .append(" ratio=").append(String.format(Locale.ROOT, "%.3f", mViewport.pixelRatio()));
        } else {
            // The frame centre as placed, against where its centre coordinate projects now. The
            // gap between the two is the placement error.
            double[] placed = mViewport.placeFramePixel(frame,
                    frame.widthPx / 2.0, frame.heightPx / 2.0);
            double[] want = mViewport.screen(frame.lat, frame.lng);
            frameLine.append(" id=").append(frame.seq)
                    .append(" frame=").append(frame.camera())
                    .append(" view=").append(view)
                    .append(" residual=").append(String.format(Locale.ROOT, "%.3f",
                            frame.residualDeg(mViewport.bearingDeg())))
                    .append(" ratio=").append(String.format(Locale.ROOT, "%.3f/%.3f",
                            frame.pixelRatio, mViewport.pixelRatio()))
                    .append(" req=").append(frame.requestedWidthPx).append('x')
                    .append(frame.requestedHeightPx)
                    .append(" bitmap=").append(frame.widthPx).append('x')
                    .append(frame.heightPx)
                    .append(" placed=").append(String.format(Locale.ROOT, "%.2f,%.2f",
                            placed[0], placed[1]))
                    .append(" expected=").append(String.format(Locale.ROOT, "%.2f,%.2f",
                            want[0], want[1]))
                    .append(" age=").append(frame.ageMs(now))
                    .append(" render=").append(frame.renderMs);
        }
        CarPosition shown = shownPosition();
        if (shown != null) {
            double[] vehicle = mViewport.screen(shown.lat, shown.lng);
            frameLine.append(" vehicle=").append(String.format(Locale.ROOT, "%.6f,%.6f@%.1f,%.1f",
                    shown.lat, shown.lng, vehicle[0], vehicle[1]));
            Context context = mContext;
            List<CarRoute.Point> route = context == null
                    ? null : CarRouteStore.load(context);
            CarRoute.Snap snapped = route == null
                    ? null : CarRoute.snap(route, shown.lat, shown.lng);
            if (snapped != null) {
                double[] on = mViewport.screen(snapped.lat, snapped.lng);
                frameLine.append(" route=").append(String.format(Locale.ROOT, "%.1f,%.1f", on[0], on[1]))
                        .append(" routeOffsetM=").append(String.format(Locale.ROOT, "%.1f", snapped.offsetM));
            } else {
                frameLine.append(" route=none");
            }
        } else {
            frameLine.append(" vehicle=none");
        }
        Log.i(TAG, frameLine.toString());
    }

    /**
     * Logs the surface, visible and stable areas, the follow anchor, the
     * vehicle and the chrome layout, at most once per second.
     */
    private void logPlacement(CarMapChrome.Layout ui) {
        long now = SystemClock.elapsedRealtime();
        // Placement is logged at most once per second, separately from the frame log.
        if (now - mLastPlacementLogMs < 1000) {
            return;
        }
        mLastPlacementLogMs = now;
        double[] anchor = CarNavFollow.anchorFor(mVisible.left, mVisible.top,
                mVisible.right, mVisible.bottom, mViewport.widthPx(), mViewport.heightPx());
        CarPosition shown = shownPosition();
        double[] car = shown == null ? new double[] {
                Double.NaN, Double.NaN} : mViewport.screen(shown.lat, shown.lng);
        Log.i(TAG, "Placement: surface 0,0," + mViewport.widthPx() + "," + mViewport.heightPx()
                + " visible " + mVisible.left + "," + mVisible.top
                + "," + mVisible.right + "," + mVisible.bottom
                + " stable " + mStable.left + "," + mStable.top
                + "," + mStable.right + "," + mStable.bottom
                + " anchor " + Math.round(anchor[0]) + "," + Math.round(anchor[1])
                + " vehicle " + Math.round(car[0]) + "," + Math.round(car[1])
                + " lookahead " + (mViewport.widthPx() / 2) + "," + (mViewport.heightPx() / 2)
                + " bearing " + Math.round(mViewport.bearingDeg()) + " zoom " + mViewport.zoom()
                + " chrome " + ui.left + "," + ui.top + "," + ui.right + "," + ui.bottom
                + " navFollow " + isNavFollowing());
    }

    /**
     * The route ahead of the vehicle: a shadow first, then the casing, then
     * the core and a thin light centre line, and the destination marker.
     */
    private void drawRoute(Canvas canvas) {
        Context context = mContext;
        if (context == null || mRouteHiddenForDebug) {
            return;
        }
        List<CarRoute.Point> active = CarRouteStore.load(context);
        // A stored route of fewer than two points falls back to the preview. Neither of them gives
        // no route and no destination.
        if (active.size() < 2) {
            active = mPreview;
            if (active == null || active.size() < 2) {
                // No route any more: the fuel pins' corridor goes with it.
                mRouteAhead = Collections.emptyList();
                return;
            }
        }
        CarPosition position = shownPosition();
        List<CarRoute.Point> route = CarRoute.ahead(active,
                position == null ? Double.NaN : position.lat,
                position == null ? Double.NaN : position.lng);
        // Simplified at the draw zoom.
        route = CarRoute.simplify(route, mViewport.metresPerPixel() / 1000.0);
        // This is stored before the size check. drawFuelPins reads it later in the same paint for
        // the corridor filter, so drawRoute must run before drawFuelPins. When drawRoute returns
        // early (no context, or the route hidden), the previous value stays; with no route at all
        // it is emptied.
        mRouteAhead = route;
        if (route.size() < 2) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < route.size(); i++) {
            CarRoute.Point point = route.get(i);
            float x = (float) mViewport.screenX(point.lat, point.lng);
            float y = (float) mViewport.screenY(point.lat, point.lng);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        boolean following = isNavFollowing();
        Paint casing = new Paint(Paint.ANTI_ALIAS_FLAG);
        casing.setStyle(Paint.Style.STROKE);
        casing.setStrokeCap(Paint.Cap.ROUND);
        casing.setStrokeJoin(Paint.Join.ROUND);
        casing.setStrokeWidth(CarMapChrome.dp(following ? ROUTE_CASING_FOLLOW_DP
                : ROUTE_CASING_DP, mDpi));
        casing.setColor(CarPalette.ROUTE_CASING);
        casing.setAlpha(230);
        // A copy of the casing, wider by ROUTE_SHADOW_DP and fainter, drawn first so it lies
        // underneath.
        Paint shadow = new Paint(casing);
        shadow.setStrokeWidth(casing.getStrokeWidth()
                + CarMapChrome.dp(ROUTE_SHADOW_DP, mDpi));
        shadow.setAlpha(ROUTE_SHADOW_ALPHA);
        canvas.drawPath(line, shadow);
        canvas.drawPath(line, casing);

        Paint core = new Paint(casing);
        core.setStrokeWidth(CarMapChrome.dp(following ? ROUTE_CORE_FOLLOW_DP
                : ROUTE_CORE_DP, mDpi));
        core.setColor(CarPalette.ROUTE_CORE);
        // The basemap is repainted inside the core's stroke outline, so the translucent core tints
        // the map and not the dark casing drawn just before. getFillPath uses the core's stroke
        // width, so the width must be set before this call.
        CarMapFrame frame = mFrame;
        if (frame != null && frame.drawable()) {
            // Redraw the basemap inside the core's outline so the translucent
            // core tints the map rather than the casing under it.
            Path fillRegion = new Path();
            core.getFillPath(line, fillRegion);
            canvas.save();
            canvas.clipPath(fillRegion);
            canvas.drawBitmap(frame.bitmap, mViewport.frameMatrix(frame), null);
            canvas.restore();
        }
        // The alpha is set only after the fill path is taken and the basemap is redrawn; alpha has
        // no effect on the outline.
        core.setAlpha(ROUTE_CORE_ALPHA);
        canvas.drawPath(line, core);
        Paint travelled = new Paint(core);
        travelled.setStrokeWidth(CarMapChrome.dp(following ? 2.0f : 1.5f, mDpi));
        travelled.setColor(CarPalette.ROUTE_FLOW);
        travelled.setAlpha(190);
        canvas.drawPath(line, travelled);

        // The destination is the last point of the whole active route, not of the simplified
        // stretch ahead.
        drawDestination(canvas, active.get(active.size() - 1));
    }

    /**
     * The destination: a dark rim, a light disc and a small blue dot.
     */
    private void drawDestination(Canvas canvas, CarRoute.Point point) {
        float x = (float) mViewport.screenX(point.lat, point.lng);
        float y = (float) mViewport.screenY(point.lat, point.lng);
        float outer = CarMapChrome.dp(10, mDpi);

        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(0xFF080503);
        canvas.drawCircle(x, y, outer + CarMapChrome.dp(2, mDpi), shadow);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(0xFFF8F5EE);
        canvas.drawCircle(x, y, outer, ring);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(0xFF00BDF1);
        canvas.drawCircle(x, y, outer * 0.45f, dot);
    }

    /**
     * How many markers the screen can hold.
     */
    private int screenMarkerBudget() {
        return CarFuelPins.capacityFor(mViewport.widthPx(), mViewport.heightPx(), mDpi);
    }

    /**
     * The fuel pins to draw; the POI budget and the pins share this list and
     * one clock read.
     */
    private List<CarFuelPins.Pin> fuelToDraw(long nowMs) {
        Context context = mContext;
        if (context == null) {
            return Collections.emptyList();
        }
        return CarFuelPins.toDraw(CarFuelStore.load(context), nowMs, screenMarkerBudget());
    }

    /**
     * Nearby places as small plates with a glyph, or a badge letter when no
     * glyph exists. Returns the omitted-places note, or null.
     */
    private String drawPoiMarkers(Canvas canvas, int labelledCount) {
        Context context = mContext;
        if (context == null) {
            return null;
        }
        CarNearby.Snapshot nearby = CarNearbyStore.load(context);
        if (nearby == null || nearby.places.isEmpty()) {
            return null;
        }
        List<String> enabled = CarNearbyStore.shownKinds(context, nearby.kinds);
        // Navigation keeps only its own kinds, trimmed to a smaller budget.
        boolean following = isNavFollowing();
        if (following) {
            enabled = CarPoiMarkers.navigationKinds(enabled);
        }
        if (enabled.isEmpty()) {
            return null;
        }
        CarPosition position = mPosition;
        double gateLat = position == null ? Double.NaN : position.lat;
        double gateLng = position == null ? Double.NaN : position.lng;
        // The place budget is what the screen holds less the labelled price pins. While following
        // it is capped at 6.
        int budget = CarPoiMarkers.capacityFor(screenMarkerBudget(), labelledCount);
        if (following) {
            budget = Math.min(budget, 6);
        }
        List<CarNearby.Place> shown = CarPoiMarkers.toDraw(nearby.places, enabled,
                gateLat, gateLng, budget);
        if (shown.isEmpty()) {
            return null;
        }
        List<String> types = new ArrayList<>();
        List<String> glyphs = new ArrayList<>();
        // types and glyphs are filled in step, skipping null kinds, so an index from types reads
        // the matching badge.
        for (CarNearby.Kind kind : nearby.kinds) {
            if (kind != null && kind.kind != null) {
                types.add(kind.kind);
                glyphs.add(kind.label);
            }
        }
        List<String> badges = CarPoiMarkers.badgesFor(glyphs);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(CarMapChrome.dp(1.5f, mDpi));
        outline.setColor(0xFFF8F5EE);
        // A dark rim lifts the plate off the map under it.
        Paint rim = new Paint(outline);
        rim.setStrokeWidth(CarMapChrome.dp(3.5f, mDpi));
        rim.setColor(0xFF080503);
        rim.setAlpha(150);
        Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
        badge.setTextAlign(Paint.Align.CENTER);
        badge.setTextSize(CarMapChrome.dp(12, mDpi));
        badge.setFakeBoldText(true);
        badge.setColor(0xFFFFFFFF);
        float plate = CarMapChrome.dp(POI_PLATE_DP, mDpi);
        float radius = CarMapChrome.dp(7, mDpi);
        Paint glyphFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyphFill.setColor(0xFFFFFFFF);
        Paint glyphStroke = new Paint(badge);

        // One marker per occupied patch; the rest are counted in the note.
        int count = shown.size();
        float[] mx = new float[count];
        float[] my = new float[count];
        for (int i = 0; i < count; i++) {
            CarNearby.Place place = shown.get(i);
            mx[i] = (float) mViewport.screenX(place.lat, place.lng);
            my[i] = (float) mViewport.screenY(place.lat, place.lng);
        }
        // The plate is the half-width of the square, so spacing by two plates keeps kept plates
        // from overlapping.
        boolean[] keepMarker = CarPinClusters.keepSpaced(mx, my, plate * 2);

        // Markers too close to the vehicle are omitted, never pushed aside.
        float avoid = CarMapChrome.dp(VEHICLE_DP, mDpi) * PLATE_CLEAR_OF_VEHICLE;
        float guardX = Float.NaN;
        float guardY = Float.NaN;
        CarPosition vehicle = shownPosition();
        if (vehicle != null) {
            guardX = (float) mViewport.screenX(vehicle.lat, vehicle.lng);
            guardY = (float) mViewport.screenY(vehicle.lat, vehicle.lng);
        }
        int labelled = 0;
        for (int i = 0; i < shown.size(); i++) {
            if (!keepMarker[i]) {
                continue;
            }
            CarNearby.Place place = shown.get(i);
            // The visibility check runs after spacing. A kept marker off screen is skipped, and
            // the markers it displaced are not brought back.
            if (!mViewport.isVisible(place.lat, place.lng, plate * 3)) {
                continue;
            }
            float cx = mx[i];
            float cy = my[i];
            // The guard is NaN when there is no fix, and then no place is dropped for the vehicle.
            if (!Float.isNaN(guardX)
                    && Math.hypot(cx - guardX, cy - guardY) < avoid) {
                continue;
            }
            RectF square = new RectF(cx - plate, cy - plate,
                    cx + plate, cy + plate);
            int plateColor = CarPalette.poiPlateFor(place.kind);
            fill.setColor(plateColor);
            // Rim, then the plate, then its outline.
            canvas.drawRoundRect(square, radius, radius, rim);
            canvas.drawRoundRect(square, radius, radius, fill);
            canvas.drawRoundRect(square, radius, radius, outline);
            if (!CarPoiGlyph.draw(canvas, place.kind, cx, cy, plate,
                    glyphFill, glyphStroke, plateColor)) {
                int index = types.indexOf(place.kind);
                // A kind outside the list, or with no badge, draws a question mark.
                String letter = index < 0 || index >= badges.size() ? "?" : badges.get(index);
                drawMapText(canvas, letter, cx, cy + 0.36f * plate, badge, false);
            }
            labelled++;
        }
        // No omitted-places note while following.
        if (following) {
            return null;
        }
        // The in-view count uses the same margin as the visibility check above, so the note counts
        // only places that could have been drawn.
        return CarPoiMarkers.omittedNote(countInView(nearby, enabled,
                plate * 3), labelled);
    }

    /**
     * Counts the enabled places inside the view margin, so the omitted note
     * only counts what could have been shown.
     */
    private int countInView(CarNearby.Snapshot nearby, List<String> enabled, float margin) {
        int count = 0;
        for (CarNearby.Place place : nearby.places) {
            if (place != null && place.kind != null
                    && enabled.contains(place.kind)
                    && mViewport.isVisible(place.lat, place.lng, margin)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The brand cap: a small plate above the pin with the brand's short mark,
     * recoloured by the brand's swatch when there is one.
     */
    private void drawBrandCap(Canvas canvas, float cx, float baselineY, String brand,
            Paint plateFill, Paint rimPaint, Paint markPaint) {
        String mark = CarBrandMark.shortFor(brand);
        if (mark == null) {
            return;
        }
        float padX = CarMapChrome.dp(5, mDpi);
        float padY = CarMapChrome.dp(2.5f, mDpi);
        // A touch above the pill so the two read as one thing.
        float lift = CarMapChrome.dp(3, mDpi);
        Paint.FontMetrics m = markPaint.getFontMetrics();
        float textH = m.descent - m.ascent;
        float w = markPaint.measureText(mark);
        float bottom = baselineY - lift;
        RectF cap = new RectF(cx - w / 2 - padX, bottom - textH - 2 * padY,
                cx + w / 2 + padX, bottom);
        float corner = CarMapChrome.dp(4, mDpi);
        CarBrandSwatch.Swatch swatch = CarBrandSwatch.forMark(mark);
        // Paints are copied only when a swatch recolours them, so the shared paints keep their
        // defaults for the next pin.
        Paint fill = swatch != null ? new Paint(plateFill) : plateFill;
        Paint ink = swatch != null ? new Paint(markPaint) : markPaint;
        if (swatch != null) {
            fill.setColor(swatch.bg);
            ink.setColor(swatch.ink);
        }
        canvas.drawRoundRect(cap, corner, corner, fill);
        canvas.drawRoundRect(cap, corner, corner, rimPaint);
        if (swatch != null && swatch.accent != 0) {
            // An accent rule along the bottom of the cap.
            Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
            rule.setColor(swatch.accent);
            float rh = CarMapChrome.dp(2, mDpi);
            canvas.drawRect(cap.left + corner, cap.bottom - rh - CarMapChrome.dp(1, mDpi),
                    cap.right - corner, cap.bottom - CarMapChrome.dp(1, mDpi), rule);
        }
        drawMapText(canvas, mark, cx, bottom - padY - m.descent, ink, false);
    }

    /**
     * Price pills, one per cluster of stations on screen, coloured by price
     * band among the pins drawn, with a count of the stations behind it; the
     * cheapest station gets a ring. Returns the cheapest-price note, or null.
     */
    private String drawFuelPins(Canvas canvas, List<CarFuelPins.Pin> toDraw) {
        Context context = mContext;
        if (context == null) {
            return null;
        }
        List<CarFuelPins.Pin> all = CarFuelStore.load(context);
        if (all.isEmpty()) {
            return null;
        }
        long nowMs = System.currentTimeMillis();
        // The cheapest is chosen from all stored pins. It is ringed only when that same pin heads
        // a cluster drawn here.
        CarFuelPins.Pin cheapest = CarFuelPins.cheapest(all, nowMs);
        // Bands are relative to the prices among the pins drawn.
        double minCpl = Double.MAX_VALUE;
        double maxCpl = -Double.MAX_VALUE;
        for (CarFuelPins.Pin pin : toDraw) {
            if (!CarFuelPins.showsPrice(pin, nowMs)) {
                continue;
            }
            if (pin.priceCpl < minCpl) {
                minCpl = pin.priceCpl;
            }
            if (pin.priceCpl > maxCpl) {
                maxCpl = pin.priceCpl;
            }
        }
        Paint fillSolid = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint price = new Paint(Paint.ANTI_ALIAS_FLAG);
        price.setTextSize(CarMapChrome.dp(13 * FUEL_PIN_SCALE, mDpi));
        price.setTextAlign(Paint.Align.CENTER);
        price.setFakeBoldText(true);
        price.setColor(CarPalette.PRICE_INK);
        Paint cheapRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        cheapRing.setStyle(Paint.Style.STROKE);
        float cheapRingW = CarMapChrome.dp(3.5f * FUEL_PIN_SCALE, mDpi);
        cheapRing.setStrokeWidth(cheapRingW);
        cheapRing.setColor(0xFFFF971E);
        // The station count, a weight below the price.
        Paint count = new Paint(Paint.ANTI_ALIAS_FLAG);
        count.setTextSize(CarMapChrome.dp(10 * FUEL_PIN_SCALE, mDpi));
        count.setTextAlign(Paint.Align.CENTER);
        count.setColor(CarPalette.PRICE_INK);
        // The brand cap's plate, rim and mark.
        Paint capFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        capFill.setColor(CarPalette.BRAND_SURFACE);
        Paint capRim = new Paint(Paint.ANTI_ALIAS_FLAG);
        capRim.setStyle(Paint.Style.STROKE);
        capRim.setStrokeWidth(CarMapChrome.dp(1.5f * FUEL_PIN_SCALE, mDpi));
        capRim.setColor(CarPalette.BRAND_ON_SURFACE);
        Paint capMark = new Paint(Paint.ANTI_ALIAS_FLAG);
        capMark.setTextSize(CarMapChrome.dp(10 * FUEL_PIN_SCALE, mDpi));
        capMark.setTextAlign(Paint.Align.CENTER);
        capMark.setFakeBoldText(true);
        capMark.setColor(CarPalette.BRAND_ON_SURFACE);

        float pillH = CarMapChrome.dp(5 * FUEL_PIN_SCALE, mDpi);
        float padX = CarMapChrome.dp(6 * FUEL_PIN_SCALE, mDpi);
        float padY = CarMapChrome.dp(4 * FUEL_PIN_SCALE, mDpi);
        float bodyR = 0.5f * pillH;
        float gap = CarMapChrome.dp(4 * FUEL_PIN_SCALE, mDpi);
        // A fixed slot wide enough for any price label, so clusters do not
        // change with the labels.
        float slot = price.measureText("\u25BC000.0") + 2 * padX;

        List<CarFuelPins.Pin> drawn = toDraw;
        // While following, only stations along the route ahead.
        if (isNavFollowing()) {
            // mRouteAhead was set by drawRoute earlier in this paint.
            drawn = CarFuelPins.onCorridor(toDraw, mRouteAhead, nowMs,
                    NAV_FUEL_CORRIDOR_M, NAV_FUEL_MAX);
        }
        List<CarPinClusters.Placed> fuelField = new ArrayList<>();
        for (CarFuelPins.Pin pin : drawn) {
            if (mViewport.isVisible(pin.lat, pin.lng, pillH * 4)) {
                fuelField.add(new CarPinClusters.Placed(pin,
                        (float) mViewport.screenX(pin.lat, pin.lng),
                        (float) mViewport.screenY(pin.lat, pin.lng)));
            }
        }
        for (CarPinClusters.Cluster cluster
                : CarPinClusters.cluster(fuelField, slot, mViewport.zoom())) {
            CarFuelPins.Pin pin = cluster.head;
            float cx = cluster.x;
            float cy = cluster.y;
            String label = CarFuelPins.priceLabel(pin, nowMs);
            // A station with no price label gets a plain disc and its brand cap. It has no band
            // and no count.
            if (label == null) {
                // No price to show: a plain disc with the brand cap.
                fillSolid.setColor(0xFFF9F6F2);
                canvas.drawCircle(cx, cy, 0.6f * pillH, fillSolid);
                drawBrandCap(canvas, cx, cy - pillH, pin.brand, capFill, capRim, capMark);
                continue;
            }
            int band = CarPriceBand.bandFor(pin.priceCpl, minCpl, maxCpl);
            String priceText = CarPriceBand.glyph(band) + label;
            String countText = CarPinClusters.countLabel(cluster.count);
            float priceW = price.measureText(priceText);
            float countW = countText == null
                    ? 0f
                    : count.measureText(countText) + gap;
            float contentW = priceW + countW;
            Paint.FontMetrics fm = price.getFontMetrics();
            float tight = fm.descent - fm.ascent;
            // The pill's bottom edge sits pillH above the station point. Its height is the text
            // height plus padding above and below.
            float top = cy - pillH - tight - 2 * padY;
            RectF body = new RectF(cx - contentW / 2 - padX, top,
                    cx + contentW / 2 + padX, cy - pillH);
            float cornerR = body.height() / 2;
            fill.setColor(CarPalette.pillFor(band));
            canvas.drawRoundRect(body, cornerR, cornerR, fill);
            // Matched by identity, not by equal price.
            if (cheapest != null && pin == cheapest) {
                float ringInset = cheapRingW / 2;
                canvas.drawRoundRect(new RectF(body.left + ringInset, body.top + ringInset,
                                body.right - ringInset, body.bottom - ringInset),
                        cornerR, cornerR, cheapRing);
            }
            drawBrandCap(canvas, cx, top, pin.brand, capFill, capRim, capMark);
            float baseline = cy - pillH - padY - fm.descent;
            // The price is shifted left by half the count's width, so price and count together
            // stay centred on the pin.
            drawMapText(canvas, priceText, cx - countW / 2, baseline, price, false);
            if (countText != null) {
                drawMapText(canvas, countText, cx + contentW / 2 - count.measureText(countText) / 2,
                        baseline, count, false);
            }
            // The pin's dot, in the band colour.
            fillSolid.setColor(CarPalette.pillFor(band));
            canvas.drawCircle(cx, cy, bodyR, fillSolid);
        }
        if (cheapest == null) {
            return null;
        }
        String age = CarFuelPins.ageLabel(cheapest, nowMs);
        if (age == null) {
            return null;
        }
        String fuel = CarFuelStore.selectedType(context);
        return "Cheapest " + (fuel == null ? "" : fuel + " ")
                + CarFuelPins.priceLabel(cheapest, nowMs)
                + ", " + age;
    }

    /**
     * The vehicle, drawn above everything else on the map.
     */
    private void drawVehicle(Canvas canvas) {
        CarPosition position = shownPosition();
        if (position == null) {
            return; // no fix, no glyph
        }
        double lat = position.lat;
        double lng = position.lng;
        // While following, snap onto the route when close enough, else keep the raw fix.
        if (isNavFollowing()) {
            Context context = mContext;
            if (context != null) {
                CarRoute.Snap on = CarRoute.snap(CarRouteStore.load(context), lat, lng);
                if (on != null && on.offsetM <= VEHICLE_SNAP_M) {
                    lat = on.lat;
                    lng = on.lng;
                }
            }
        }
        float x = (float) mViewport.screenX(lat, lng);
        float y = (float) mViewport.screenY(lat, lng);
        boolean stale = position.isStale(System.currentTimeMillis());

        // Orange while fresh, grey while stale.
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(stale ? 0xFF7A808A : 0xFFFF971E);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setStrokeWidth(CarMapChrome.dp(3, mDpi));
        outline.setColor(0xFF080503);
        Paint ivory = new Paint(outline);
        ivory.setStrokeWidth(CarMapChrome.dp(1.5f, mDpi));
        ivory.setColor(0xFFF8F5EE);
        Paint cast = new Paint(outline);
        cast.setStrokeWidth(CarMapChrome.dp(7, mDpi));
        cast.setColor(0xFFF8F5EE);
        cast.setAlpha(235);

        // Null when there is no bearing to draw.
        Float heading = position.drawBearing();

        float drop = CarMapChrome.dp(VEHICLE_DP, mDpi);
        // A soft glow under a fresh fix.
        if (!stale) {
            Paint disk = new Paint(Paint.ANTI_ALIAS_FLAG);
            disk.setColor(0xFFFF971E);
            disk.setAlpha(72);
            canvas.drawCircle(x, y, 2.2f * drop, disk);
        }
        // Without a bearing: a disc, painted as cast, then ring, then fill, then an ivory core
        // inset by 1.2 dp.
        if (heading == null) {
            // No bearing: a plain disc (cast, ring, fill, ivory core).
            canvas.drawCircle(x, y, drop + CarMapChrome.dp(1.5f, mDpi), cast);
            canvas.drawCircle(x, y, drop + CarMapChrome.dp(1.5f, mDpi), outline);
            canvas.drawCircle(x, y, drop, fill);
            canvas.drawCircle(x, y, drop - CarMapChrome.dp(1.2f, mDpi), ivory);
            return;
        }

        // With a bearing: the selected avatar, turned relative to the map's bearing.
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(0xFF080503);
        shadow.setAlpha(150);
        // The heading is turned relative to the map bearing. With the map at bearing 90, a heading
        // of 90 points straight up.
        CarVehicleAvatar.draw(canvas, CarVehicleAvatar.selected(mContext), x, y,
                (float) (heading - mViewport.bearingDeg()),
                CarMapChrome.dp(CarVehicleAvatar.HALF_LENGTH_DP, mDpi),
                cast, outline, fill, ivory, shadow);

    }

    /**
     * The scale bar: one line, two ticks and a label.
     */
    private void drawScaleBar(Canvas canvas, CarMapChrome.Layout ui, Paint text) {
        CarMapChrome.ScaleBar bar = CarMapChrome.scaleBarFor(mViewport);
        float baseline = ui.scaleBarBaseline(mDpi);
        float left = ui.left;

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(0xFFE8EAEE);
        line.setStrokeWidth(CarMapChrome.dp(2, mDpi));
        // The bar starts at the chrome's left edge and runs lengthPx to the right.
        float right = left + (float) bar.lengthPx;
        canvas.drawLine(left, baseline, right, baseline, line);
        float tick = CarMapChrome.dp(4, mDpi);
        canvas.drawLine(left, baseline - tick, left, baseline + tick, line);
        canvas.drawLine(right, baseline - tick, right, baseline + tick, line);

        // Map text, so haloed.
        drawMapText(canvas, bar.label, left, baseline - CarMapChrome.dp(6, mDpi), text, true);
    }
}
