package com.lanneno.app.car;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * In-process holder for the live trip snapshot that the web app publishes through {@link CarNavPlugin}
 * and the car surface reads.
 *
 * <p>
 * A {@code null} snapshot means "no active trip". Listeners are woken on the main thread whenever the
 * snapshot or one of the companion stores changes.
 */
public final class CarNavState {

  /** Immutable point-in-time trip snapshot. */
  public static final class Snapshot {
    /** Short maneuver tag; {@code unknown} when none was sent. */
    public final String maneuver;
    /** The cue text, verbatim. */
    public final String cue;
    /** The road currently being driven, or null. */
    public final String road;
    /** Metres to the upcoming maneuver. */
    public final int distanceToTurnM;
    /** The maneuver after the next one, or null. */
    public final String thenManeuver;
    public final String thenCue;
    /** Remaining route distance, km. */
    public final double remainingKm;
    /** Remaining travel time, seconds. */
    public final long remainingSeconds;
    public final String destination;
    /** Alert text to show on the car, or null. */
    public final String alert;
    /** True while a reroute is in progress. */
    public final boolean rerouting;
    /** The primary fuel line as composed by the web app, or null. */
    public final String fuelLine;
    /** The secondary fuel line, or null. */
    public final String fuelDetail;

    public Snapshot(String maneuver, String cue, String road, int distanceToTurnM,
        String thenManeuver, String thenCue, double remainingKm, long remainingSeconds,
        String destination, String alert, boolean rerouting,
        String fuelLine, String fuelDetail) {
      this.maneuver = maneuver;
      this.cue = cue;
      this.road = road;
      this.distanceToTurnM = distanceToTurnM;
      this.thenManeuver = thenManeuver;
      this.thenCue = thenCue;
      this.remainingKm = remainingKm;
      this.remainingSeconds = remainingSeconds;
      this.destination = destination;
      this.alert = alert;
      this.rerouting = rerouting;
      this.fuelLine = fuelLine;
      this.fuelDetail = fuelDetail;
    }
  }

  // The published snapshot; null => no active trip.
  private static volatile Snapshot sSnapshot = null;

  /**
   * Copy-on-write lets the posted loop iterate safely while listeners are added or removed from
   * other threads or from inside a callback.
   */
  private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
  // Listeners are always called on the main thread.
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** How long a driver stop from the car holds off phone updates. */
  static final long STOP_HOLD_MS = 3000L;
  // When the driver last tapped Stop from the car surface (0 = no driver stop in effect).
  private static volatile long sStoppedByDriverAtMs = 0L;

  private CarNavState() {}

  /** Latest snapshot, or null when no trip is live. */
  public static Snapshot get() {
    return sSnapshot;
  }

  /** Publish a new snapshot and wake listeners. */
  public static void set(Snapshot snapshot) {
    // volatile makes the new snapshot visible to readers on any thread. Listeners run later on the
    // main thread, so get() inside a callback may already show a newer set.
    sSnapshot = snapshot;
    notifyListeners();
  }

  /** Build the car snapshot from the same payload the phone paints. Pure and side-effect-free. */
  public static Snapshot snapshotFrom(JSONObject o) {
    return new Snapshot(
        text(o, "maneuver", "unknown"),
        text(o, "cue", ""),
        text(o, "road", null),
        // The bridge value may be fractional; round and clamp to int range before narrowing.
        (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(number(o, "distanceToTurnM", 0)))),
        text(o, "thenManeuver", null),
        text(o, "thenCue", null),
        number(o, "remainingKm", 0),
        wholeNumber(o, "remainingSeconds", 0),
        text(o, "destination", null),
        text(o, "alert", null),
        o.optBoolean("rerouting", false),
        text(o, "fuelLine", null),
        text(o, "fuelDetail", null));
  }

  // Coerce an optional number off the JSON bridge to a double, defaulting when it is absent, not
  // numeric, NaN or infinite.
  static double number(JSONObject o, String key, double dflt) {
    Object v = o.opt(key);
    // Only real numbers count here. A numeric string falls back to the default, unlike optDouble.
    if (!(v instanceof Number)) return dflt;
    double d = ((Number) v).doubleValue();
    return (Double.isNaN(d) || Double.isInfinite(d)) ? dflt : d;
  }

  // Coerce a long-valued field: integers pass through, other finite numbers are rounded.
  static long wholeNumber(JSONObject o, String key, long dflt) {
    Object v = o.opt(key);
    // Integral values pass through exactly, avoiding double precision loss above 2^53. Other
    // numbers round, e.g. 90.5 becomes 91.
    if (v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) return dflt;
      return Math.round(d);
    }
    return dflt;
  }

  // Coerce an optional value off the JSON bridge to a string, defaulting when absent or null.
  private static String text(JSONObject o, String key, String dflt) {
    if (!o.has(key) || o.isNull(key)) return dflt;
    Object v = o.opt(key);
    // Non-string values are stringified, e.g. 42 becomes "42" and true becomes "true".
    return v instanceof String ? (String) v : String.valueOf(v);
  }

  // stoppedByDriver records when the driver stopped; phoneStopped clears it. A delayed phone update
  // landing inside the hold window after a car-initiated stop must not bring the trip back.
  static void stoppedByDriver(long nowMs) {
    // The stop time is set before clearing, so the hold is already in effect when listeners run.
    sStoppedByDriverAtMs = nowMs;
    clear();
  }

  static void phoneStopped() {
    sStoppedByDriverAtMs = 0L;
  }

  // The hold window is finite, so phone updates are never locked out for good.
  static boolean acceptsPhoneUpdate(long nowMs) {
    long stopAt = sStoppedByDriverAtMs;
    if (stopAt == 0) return true;
    // With a stop at 10000, an update at 12999 is refused and one at 13000 is accepted. A clock
    // that has moved behind stopAt ends the hold rather than extending it.
    if (nowMs - stopAt < STOP_HOLD_MS && nowMs >= stopAt) return false;
    // Resetting lets later checks take the fast path.
    sStoppedByDriverAtMs = 0L;
    return true;
  }

  /** Clear the snapshot (trip ended) and wake listeners. */
  public static void clear() {
    set(null);
  }

  /** Register a listener for trip-state changes; idempotent. */
  public static void addListener(Listener listener) {
    // Adding the same instance twice still gives one registration and one callback per change.
    LISTENERS.addIfAbsent(listener);
  }

  /** Unregister a listener. */
  public static void removeListener(Listener listener) {
    LISTENERS.remove(listener);
  }

  /** Wake listeners after a change to one of the companion stores. */
  public static void notifyChanged() {
    notifyListeners();
  }

  private static void notifyListeners() {
    // Always posts, even from the main thread, so callbacks run after the caller returns, never
    // inside it.
    MAIN.post(() -> {
      for (Listener l : LISTENERS) l.onNavStateChanged();
    });
  }

  /** Callback for trip-state and companion-store changes. */
  public interface Listener {
    void onNavStateChanged();
  }
}
