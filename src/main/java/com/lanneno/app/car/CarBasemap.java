package com.lanneno.app.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

/**
 * Renders an offscreen MapLibre snapshot of the area around the car, used as the route panel's
 * backdrop. Renderers are kept built per sector, size, density and day/night so repeated views
 * reuse them.
 *
 * Main-thread confined. The snapshot bitmap is copied before it is handed over, because MapLibre
 * keeps owning the original.
 */
final class CarBasemap {

    private static final String TAG = "CarBasemap";
    // How long a render or pre-warm may take before it is given up on.
    static final long WEDGE_MS = 60_000L;
    static final double EDGE_DEG = 7.0;
    // Width of one pre-rotation sector, in degrees.
    static final double SECTOR_DEG = 24.0;
    // Most renderers kept built; beyond this the least recently used idle one is released.
    static final int RENDERERS_WARM = 8;
    // Most forgotten renderers kept in mRetired; the oldest is dropped beyond this.
    static final int RETIRED_KEPT = 12;
    private final List<Renderer> mRenderers = new ArrayList<>();
    // Renderers forgotten after a failure or timeout, newest last, bounded by RETIRED_KEPT.
    private final List<Renderer> mRetired = new ArrayList<>();
    // The one speculative pre-warm renderer in flight, if any. Pre-warm runs one at a time and
    // never while a request is in flight.
    private Renderer mWarming;
    /**
     * Keys already warmed by prewarmZoom. The whole set is cleared once it holds more than 64.
     */
    private final Set<String> mZoomWarmed = new HashSet<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel the pending watchdog before it is posted
     * again.
     */
    private final Runnable mWatchdog = this::onWedged;

    interface Listener {
        /**
         * Hand over the accepted frame. copied means bitmap is an app-owned ARGB copy the receiver
         * may recycle once replaced; copied false means bitmap is still owned by MapLibre and must
         * only be read until another frame replaces it.
         */
        void onBasemap(Bitmap snapshot, boolean copied, View view);
    }

    /**
     * The camera and frame size of a delivered frame, so the receiver can match the bitmap to what it
     * shows.
     */
    static final class View {
        final double lat, lng, zoom, bearing, requestedBearing;
        // The actual frame resolution the renderer bitmap was built at (0 = unknown). An overscanned
        // frame is larger than the requested view.
        final int widthPx, heightPx;
        // bearing is the sector the frame was rendered at; requestedBearing is the bearing the request
        // asked for.
        // Sequence number of the request this frame answers.
        final long seq;

        /**
         * A view with no recorded frame size or sequence: the requested bearing equals bearing, both sizes
         * are 0 and seq is 0.
         */
        View(double lat, double lng, double zoom, double bearing) {
            this(lat, lng, zoom, bearing, bearing, 0, 0, 0L);
        }

        View(double lat, double lng, double zoom, double bearing, double requestedBearing,
             int widthPx, int heightPx, long seq) {
            this.lat = lat; this.lng = lng; this.zoom = zoom; this.bearing = bearing;
            this.requestedBearing = requestedBearing;
            this.widthPx = widthPx; this.heightPx = heightPx; this.seq = seq;
        }

    }

    // One render in flight; requests during a render overwrite the pending slot, so bursts collapse
    // to the newest view.

    private Renderer mRenderer;
    /**
     * mInFlight is the ask being rendered. mPending holds at most one newer ask waiting behind it.
     */
    private Ask mInFlight, mPending;
    private long mStartedAtMs;
    /**
     * Incremented once per accepted request, so seq 0 is never issued to an ask.
     */
    private long mSeq;
    /**
     * Highest seq handed to a listener. A late frame is drawn only when its seq is above this.
     */
    private long mDeliveredSeq;
    private static final class Renderer {
        final MapSnapshotter snapshotter;
        final boolean darkMode;
        // The frame's pixel size.
        final int widthPx, heightPx;

        // Density the renderer encodes the frame at.
        final int dpi;

        // Sector bearing this renderer paints its frame at. A snapshotter has no per-snapshot bearing,
        // so cached renderers match only equal sectors.
        final double bearing;

        // When this renderer last rendered; the least recently used idle renderer is released first.
        long lastUsedMs;

        Renderer(MapSnapshotter snapshotter, boolean darkMode, int widthPx, int heightPx, int dpi,
                 double bearing) {
            this.snapshotter = snapshotter;
            this.darkMode = darkMode;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.dpi = dpi;
            this.bearing = bearing;
        }

        /**
         * Exact double comparison on bearing holds because stored bearings come from sectorBearing or
         * neighbourSector, both whole multiples of 24.
         */
        boolean fits(boolean darkMode, int widthPx, int heightPx, int dpi, double bearing) {
            return this.darkMode == darkMode
                    && this.widthPx == widthPx
                    && this.heightPx == heightPx
                    && this.dpi == dpi
                    && this.bearing == bearing;
        }
    }

    // ---- pure policy (static and Android-free) -----

    // The 24-degree sector centre nearest to the bearing, in [0, 360).
    static double sectorBearing(double bearing) {
        // Normalise into [0, 360) first, so -30 becomes 330.
        double b = bearing % 360d;
        if (b < 0) b += 360d;
        // Math.round rounds halves up: 12 maps to 24, and 330 maps to 336 (13.75 rounds to 14).
        b = Math.round(b / SECTOR_DEG) * SECTOR_DEG;
        // Anything from 348 upward rounds to 360, which folds back to 0.
        return b >= 360d ? 0d : b;
    }

    /**
     * The neighbouring 24-degree sector centre on the side the bearing leans towards. NaN when the
     * bearing sits within 5 degrees of its own sector centre.
     */
    static double neighbourSector(double bearing) {
        double b = bearing % 360d;
        if (b < 0) b += 360d;
        double sector = sectorBearing(b);
        // Signed distance from the sector centre, in [-180, 180). 350 lies in sector 0 with offset
        // -10, across the 0/360 seam.
        double offset = ((b - sector + 540d) % 360d) - 180d;
        // This dead band stops a bearing near its own centre from warming either side.
        if (Math.abs(offset) < 5d) return Double.NaN;
        // The double modulo keeps the result in [0, 360): for 350 it turns 0 - 24 into 336.
        return ((sector + (offset > 0 ? SECTOR_DEG : -SECTOR_DEG)) % 360d + 360d) % 360d;
    }

    // A device-pixel frame side divided by its pixelRatio, rounded up. A non-positive ratio leaves
    // the side unchanged.
    static int snapshotSide(int devicePx, float pixelRatio) {
        if (pixelRatio <= 0f) return devicePx;
        // Rounding up never undercounts: 1001 px at ratio 2.0 gives 501, while 1000 gives 500.
        return (int) Math.ceil(devicePx / (double) pixelRatio);
    }


    // Idempotent: everything that uses MapLibre routes through here.
    private static boolean sInitialised;
    /**
     * Synchronized so two threads cannot both initialise. MapLibre gets the application context at
     * most once per process.
     */
    private static synchronized void ensureInitialised(Context context) {
        if (sInitialised) return;
        MapLibre.getInstance(context.getApplicationContext());
        sInitialised = true;
    }

    /**
     * Ask for a fresh backdrop. The render runs on the main looper. A request issued while a render
     * is in flight waits for it, replacing any earlier waiting request.
     */
    void request(final Context context, final double lat, final double lng, final double zoom,
                 final double bearing, final float overscan, final int widthPx, final int heightPx,
                 final int dpi, final boolean darkMode, final Listener listener) {
        // An empty frame is answered at once with no image. It takes no sequence number and never
        // enters the queue.
        if (widthPx <= 0 || heightPx <= 0) { listener.onBasemap(null, false, null); return; }
        Ask ask = new Ask(context, lat, lng, zoom, bearing, overscan, widthPx, heightPx, dpi,
                          darkMode, listener);
        // Every accepted ask is numbered, even one later replaced in the pending slot, so
        // delivered seq values can skip.
        ask.seq = ++mSeq;
        if (mInFlight != null) {
            mPending = ask; // bursts collapse to the newest view
            return;
        }
        start(ask);
    }

    /**
     * Best-effort: build the renderer of the neighbouring sector the bearing leans towards, ahead
     * of need.
     */
    void prewarm(Context context, double lat, double lng, double zoom, double bearing, float overscan,
                 int widthPx, int heightPx, int dpi, boolean darkMode) {
        double predicted = neighbourSector(bearing);
        if (Double.isNaN(predicted)) return;
        prewarmAt(context, lat, lng, zoom, predicted, overscan, widthPx, heightPx, dpi, darkMode, false);
    }

    /**
     * Best-effort: warm the current sector at this zoom, once per day/night, width, sector and
     * zoom.
     */
    void prewarmZoom(Context context, double lat, double lng, double zoom, double bearing, float overscan,
                     int widthPx, int heightPx, int dpi, boolean darkMode) {
        if (Double.isNaN(zoom)) return;
        double warmBearing = sectorBearing(bearing);
        String key = darkMode + ":" + widthPx + ":" + Math.round(warmBearing) + ":" + zoom;
        if (mZoomWarmed.contains(key)) return;
        // The key is recorded only when a build actually started. A warm refused because
        // another render is busy is tried again on the next call.
        if (!prewarmAt(context, lat, lng, zoom, warmBearing, overscan, widthPx, heightPx, dpi, darkMode, true)) return;
        mZoomWarmed.add(key);
        // Clearing the whole set bounds its size. Afterwards, keys may be warmed a second
        // time.
        if (mZoomWarmed.size() > 64) mZoomWarmed.clear();
    }
    /**
     * @param sector the 24-degree sector to warm: {@link #prewarm} passes the predicted neighbour,
     * {@link #prewarmZoom} the current centre.
     */
    private boolean prewarmAt(Context context, double lat, double lng, double zoom, double sector,
                          float overscan, int widthPx, int heightPx, int dpi, boolean darkMode,
                          boolean immediateZoom) {
        // One at a time, and never racing a needed render's surface.
        if (mWarming != null || mInFlight != null || widthPx <= 0 || heightPx <= 0) return false;
        // Overscan at or below 1 is ignored. 800 px at 1.25 gives a 1000 px frame, matching
        // Ask.renderWidthPx so render can reuse it.
        final int frameWidthPx = Math.round(widthPx * (overscan > 1f ? overscan : 1f));
        final int frameHeightPx = Math.round(heightPx * (overscan > 1f ? overscan : 1f));
        // A zoom warm builds even when a matching renderer exists. Only the neighbour warm is
        // skipped on a match.
        if (!immediateZoom && warm(darkMode, frameWidthPx, frameHeightPx, dpi, sector) != null) return false;
        try {
            ensureInitialised(context);
            final Renderer warming = build(context, darkMode, frameWidthPx, frameHeightPx, dpi, sector,
                    new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(zoom).bearing(sector).build());
            // Added last and marked warming before the cap runs, so releaseIdleBeyondWarm treats
            // it as newest and keeps it.
            mRenderers.add(warming);
            mWarming = warming;
            // A speculative build may evict an idle renderer to keep the pool capped.
            releaseIdleBeyondWarm();
            final long t0 = SystemClock.elapsedRealtime();
            final Runnable giveUp = () -> {
                // Acts only while this renderer is still the one warming.
                if (mWarming != warming) return;
                Log.i(TAG, "Basemap sector " + Math.round(sector) + " pre-warm did not answer");
                mWarming = null;
                forget(warming);
            };
            mMain.postDelayed(giveUp, WEDGE_MS);
            warming.snapshotter.start(new MapSnapshotter.SnapshotReadyCallback() {
                @Override public void onSnapshotReady(MapSnapshot snapshot) {
                    mMain.removeCallbacks(giveUp);
                    if (mWarming == warming) mWarming = null;
                    // Until this stamp a warmed renderer has lastUsedMs 0, the oldest possible
                    // value for eviction.
                    warming.lastUsedMs = SystemClock.elapsedRealtime();
                    Log.i(TAG, "Basemap sector " + Math.round(sector) + " pre-warmed in "
                            + (SystemClock.elapsedRealtime() - t0) + " ms");
                }
            }, new MapSnapshotter.ErrorHandler() {
                @Override public void onError(String error) {
                    // Warming is best-effort: a failed warm only drops its renderer.
                    mMain.removeCallbacks(giveUp);
                    if (mWarming == warming) mWarming = null;
                    Log.i(TAG, "Basemap sector " + Math.round(sector) + " pre-warm failed: " + error);
                    forget(warming);
                }
            });
            return true;
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            Log.w(TAG, "Basemap pre-warm unavailable", error);
            // Clears the warming slot in case build succeeded and a later step threw.
            mWarming = null;
            return false;
        }
    }

    private void start(final Ask ask) {
        mInFlight = ask;
        // Posted rather than run inline, so request returns before any rendering and the render
        // runs on a later main-looper turn.
        mMain.post(() -> render(ask));
    }

    private void render(final Ask ask) {
        if (mInFlight != ask) return; // the watchdog already gave up on this ask before its render ran

        Context context = ask.context;
        final int frameWidthPx = ask.renderWidthPx();
        final int frameHeightPx = ask.renderHeightPx();
        Renderer renderer = null;
        try {
            ensureInitialised(context);
            final double sector = sectorBearing(ask.bearing);
            final CameraPosition camera = new CameraPosition.Builder()
                    .target(new LatLng(ask.lat, ask.lng))
                    .zoom(ask.zoom)
                    // The pre-rotation: the sector nearest the requested bearing is the only
                    // bearing the snapshotter ever sees.
                    .bearing(sector)
                    .build();
            // A renderer is bound to one sector, so reuse needs an exact bearing/size/density
            // match; a miss builds a new renderer.
            Renderer warm = warm(ask.darkMode, frameWidthPx, frameHeightPx, ask.dpi, sector);
            if (warm != null) {
                renderer = warm;
                // A reused renderer keeps its previous camera, so the new target and zoom are set
                // before start.
                renderer.snapshotter.setCameraPosition(camera);
            } else {
                Renderer built = build(context, ask.darkMode, frameWidthPx, frameHeightPx,
                        ask.dpi, sector, camera);
                mRenderers.add(built);
                // Keep the pool capped by releasing the least recently used idle renderer.
                releaseIdleBeyondWarm();
                renderer = built;
            }
            renderer.lastUsedMs = SystemClock.elapsedRealtime();
            // The live renderer is spared by eviction, and it is the one onWedged forgets.
            mRenderer = renderer;
            mStartedAtMs = SystemClock.elapsedRealtime();
            // Removed before re-posting so only one watchdog is ever pending, timed from this
            // render's start.
            mMain.removeCallbacks(mWatchdog);
            mMain.postDelayed(mWatchdog, WEDGE_MS);

            final Renderer rendered = renderer;
            renderer.snapshotter.start(new MapSnapshotter.SnapshotReadyCallback() {
                @Override public void onSnapshotReady(MapSnapshot snapshot) {
                    finish(ask, rendered, snapshot);
                }
            }, new MapSnapshotter.ErrorHandler() {
                @Override public void onError(String error) {
                    Log.i(TAG, "No basemap this frame: " + error);
                    // A failed renderer leaves the pool, so the next request for this key builds a
                    // new one.
                    forget(rendered);
                    finish(ask, rendered, null);
                }
            });
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            Log.w(TAG, "Basemap unavailable", error);
            // renderer is still null when ensureInitialised or build threw. forget and finish both
            // accept null.
            forget(renderer);
            finish(ask, renderer, null);
        }
    }

    private Renderer build(Context context, boolean darkMode, int frameWidthPx, int frameHeightPx,
                           int dpi, double sector, CameraPosition camera) {
        // 320 dpi gives ratio 2.0, so a 1000x600 frame asks for a 500x300 logical snapshot
        // rendered at 2x.
        float pixelRatio = pixelRatioFor(dpi);
        // A bundled style is used when available, otherwise the OpenFreeMap style.
        MapSnapshotter.Options options = new MapSnapshotter.Options(
                snapshotSide(frameWidthPx, pixelRatio), snapshotSide(frameHeightPx, pixelRatio));
        String inlineStyle = CarStyleAssets.load(context, darkMode);
        MapSnapshotter.Options configured = inlineStyle != null
                ? options.withStyleJson(inlineStyle)
                : options.withStyle(CarMapChrome.STYLE_URL);
        // No logo on a non-interactive backdrop.
        options = configured.withCameraPosition(camera).withLogo(false).withPixelRatio(pixelRatio);
        final MapSnapshotter snapshotter = new MapSnapshotter(context, options) {
            @Override protected void addOverlay(MapSnapshot snapshot) {
                // No overlay on the snapshot.
            }
        };
        Log.i(TAG, "Basemap renderer built: " + frameWidthPx + "x" + frameHeightPx
                + " px at " + dpi + " dpi, " + (darkMode ? "night" : "day") + ", sector "
                + Math.round(sector));
        return new Renderer(snapshotter, darkMode, frameWidthPx, frameHeightPx, dpi, sector);
    }

    /** The built renderer matching this request, if any, other than the one still warming. */
    private Renderer warm(boolean darkMode, int frameWidthPx, int frameHeightPx, int dpi, double sector) {
        // The first match in insertion order is used. A renderer still warming is mid-snapshot
        // and cannot start another.
        for (Renderer renderer : mRenderers) {
            if (renderer != mWarming && renderer.fits(darkMode, frameWidthPx, frameHeightPx, dpi, sector)) return renderer;
        }
        return null;
    }

    /** Forget one renderer (wedge guard, failed snapshot). Its slot rebuilds on next use of its key. */
    private void forget(Renderer renderer) {
        if (renderer == null) return;
        // Retired only if still pooled, so forgetting twice adds nothing more to mRetired.
        if (mRenderers.remove(renderer)) retire(renderer);
        if (mRenderer == renderer) mRenderer = null;
    }

    private void onWedged() {
        // Runs WEDGE_MS after the last render started, and does nothing when no ask is in flight.
        Ask ask = mInFlight;
        if (ask == null) return;
        long waited = SystemClock.elapsedRealtime() - mStartedAtMs;
        Log.w(TAG, "Basemap renderer did not answer in " + waited + " ms; retiring it");
        // Its snapshot callback may still fire later. finish then sees the ask is no longer in
        // flight.
        forget(mRenderer);
        mInFlight = null;
        Ask pending = mPending;
        mPending = null;
        // Answer the timed-out ask with no image, unless it was dropped.
        if (!ask.dropped) ask.listener.onBasemap(null, false, null);
        // The waiting ask starts even when it asks for the same view as the one that timed out.
        if (pending != null) start(pending);
    }

    /** Retire a forgotten renderer to the bounded pool; the oldest is dropped. */
    private void retire(Renderer renderer) {
        if (renderer == null) return;
        mRetired.add(renderer);
        while (mRetired.size() > RETIRED_KEPT) {
            // Index 0 is the oldest retired renderer.
            mRetired.remove(0);
        }
    }

    private void finish(Ask ask, Renderer renderer, MapSnapshot snapshot) {
        // A frame for an ask that is no longer in flight (the watchdog gave up on it) is still
        // drawn if it is newer than every frame delivered so far, paired with its own View.
        if (mInFlight != ask) {
            if (snapshot != null && !ask.dropped && ask.seq > mDeliveredSeq) {
                Log.i(TAG, "Basemap frame from a retired renderer arrived late; drawn");
                mDeliveredSeq = ask.seq;
                deliver(ask.listener, snapshot, ask.view());
            }
            return;
        }
        mInFlight = null;
        mMain.removeCallbacks(mWatchdog);

        long elapsed = SystemClock.elapsedRealtime() - mStartedAtMs;
        Log.i(TAG, "Basemap frame " + (snapshot != null ? "rendered" : "failed") + " in "
                + elapsed + " ms at zoom " + ask.zoom + " bearing " + Math.round(ask.bearing));

        Ask pending = mPending;
        mPending = null;

        // A waiting request takes over the answer of the one that just finished.
        Listener live = pending != null ? pending.listener : ask.listener;

        if (snapshot != null) {
            // A dropped ask with nobody waiting delivers nothing.
            if (!ask.dropped || pending != null) {
                // Max keeps mDeliveredSeq from moving backwards when a late frame already advanced
                // it.
                mDeliveredSeq = Math.max(mDeliveredSeq, ask.seq);
                // The View describes the finished ask, not the waiting one, so the receiver can
                // tell which camera the frame shows.
                deliver(live, snapshot, ask.view());
            }
        } else if ((pending == null || pending.sameView(ask)) && (pending != null || !ask.dropped)) {
            // A failure is only handed to a waiting request for the exact same view.
            deliver(live, null, null);
        }

        // A waiting request renders once, unless it is an exact duplicate of the frame just
        // finished.
        if (pending != null && !pending.sameView(ask)) start(pending);
    }

    private static void deliver(Listener listener, MapSnapshot snapshot, View view) {
        if (snapshot == null) { listener.onBasemap(null, false, null); return; }
        // MapLibre owns this bitmap. The receiver gets a copy whenever one can be made.
        Bitmap bitmap = snapshot.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) { listener.onBasemap(null, false, null); return; }
        Bitmap copy = null;
        // Out of memory is caught, so a failed copy falls back to sharing the original instead of
        // crashing.
        try { copy = bitmap.copy(Bitmap.Config.ARGB_8888, false); } catch (OutOfMemoryError | RuntimeException e) {
            Log.w(TAG, "Could not copy the basemap snapshot", e);
        }
        if (copy != null) listener.onBasemap(copy, true, view);
        else { Log.w(TAG, "Basemap could not be copied; drawing the renderer's own bitmap"); listener.onBasemap(bitmap, false, view); }
    }

    /**
     * Abandon the backdrop stream. The in-flight render still completes, but it is marked dropped
     * and the pending request is discarded.
     */
    void cancel() {
        // Only the dropped flag is set, and finish and onWedged read it. A render already running
        // is not stopped.
        mPending = null;
        Ask inFlight = mInFlight;
        if (inFlight != null) inFlight.dropped = true;
    }

    /**
     * Cap the renderer pool at {@link #RENDERERS_WARM}, releasing idle renderers, those of another
     * frame size first, then the least recently used.
     */
    private void releaseIdleBeyondWarm() {
        while (mRenderers.size() > RENDERERS_WARM) {
            // The last added renderer, normally the one just built or being warmed.
            Renderer newest = mRenderers.get(mRenderers.size() - 1);
            Renderer evict = null;
            for (Renderer candidate : mRenderers) {
                // Never the live, just-built, or warming renderer.
                if (candidate == mRenderer || candidate == newest || candidate == mWarming) continue;
                // Renderers whose frame size differs from the newest are released first. Within
                // the same group, the least recently used goes first.
                boolean cheaper = candidate.widthPx != newest.widthPx
                        || candidate.heightPx != newest.heightPx;
                boolean evictCheaper = evict != null
                        && (evict.widthPx != newest.widthPx || evict.heightPx != newest.heightPx);
                if (evict == null || (cheaper && !evictCheaper)
                        || cheaper == evictCheaper && candidate.lastUsedMs < evict.lastUsedMs) {
                    evict = candidate;
                }
            }
            // When every renderer is protected, the pool stays over the cap.
            if (evict == null) break;
            mRenderers.remove(evict);
            // Not added to mRetired; a released sector is rebuilt if it is needed again.
            Log.i(TAG, "Basemap renderer released: sector " + Math.round(evict.bearing)
                    + (evict.darkMode ? " night" : " day") + ", " + mRenderers.size() + " warm");
        }
    }

    boolean inFlight() { return mInFlight != null; }

    private static final class Ask {
        final Context context;
        final double lat, lng, zoom, bearing;
        final float overscan;
        final int widthPx, heightPx, dpi;
        final boolean darkMode;
        final Listener listener;
        long seq;
        boolean dropped;

        Ask(Context context, double lat, double lng, double zoom, double bearing, float overscan,
            int widthPx, int heightPx, int dpi, boolean darkMode, Listener listener) {
            this.context = context;
            this.lat = lat;
            this.lng = lng;
            this.zoom = zoom;
            this.bearing = bearing;
            this.overscan = overscan;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.dpi = dpi;
            this.darkMode = darkMode;
            this.listener = listener;
        }

        /**
         * Exact field equality. seq, listener, context and dropped are not compared.
         */
        boolean sameView(Ask other) {
            return lat == other.lat && lng == other.lng && zoom == other.zoom
                    && bearing == other.bearing && overscan == other.overscan
                    && widthPx == other.widthPx && heightPx == other.heightPx
                    && dpi == other.dpi && darkMode == other.darkMode;
        }

        /** The camera this request renders at — the identity every View it produces carries. */
        View view() {
            // Carries the sector actually rendered, the bearing asked for and the overscanned
            // frame size.
            return new View(lat, lng, zoom, sectorBearing(bearing), bearing,
                    renderWidthPx(), renderHeightPx(), seq);
        }

        /** The frame resolution this request renders at, widened by overscan when above 1. */
        int renderWidthPx() { return Math.round(widthPx * (overscan > 1f ? overscan : 1f)); }

        int renderHeightPx() { return Math.round(heightPx * (overscan > 1f ? overscan : 1f)); }
    }

    /** dpi -> snapshotter pixel ratio, 160 dpi being 1.0; unknown dpi gives 1.0. */
    static float pixelRatioFor(int dpi) {
        // 320 dpi gives 2.0 and 240 gives 1.5. Zero or negative dpi falls back to 1.0.
        return dpi > 0 ? dpi / CarMapChrome.BASE_DPI : 1f;
    }
}
