package com.lanneno.app.car;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor bridge between the web app and the car surface: the web app decides what the driver sees and
 * this publishes it.
 *
 * <p>
 * The trip is mirrored into {@link CarNavState}, and {@link #stop} clears it so the car surface drops the
 * trip the moment it ends. Stop and navigate requests raised car-side through {@link CarNavCommands}
 * surface here as {@code stopRequested} / {@code navigateRequested} events so the web app can act on them.
 */
@CapacitorPlugin(name = "CarNav")
public class CarNavPlugin extends Plugin {

  // Last vehicle dims seen, so vehicleChanged fires only on a real change.
  private CarVehicleStore.Dims mLastVehicle;
  /**
   * Kept so handleOnDestroy can unregister the exact instance that load registered.
   */
  private CarNavState.Listener mVehicleObserver;

  @Override
  public void load() {
    // Forward car-side stop / navigate requests to the web app.
    CarNavCommands.setListener(new CarNavCommands.Listener() {
      @Override
      public void onStopRequested() {
        notifyListeners("stopRequested", new JSObject());
      }

      @Override
      public void onNavigateRequested(String uri) {
        notifyListeners("navigateRequested", new JSObject().put("uri", uri));
      }
    });

    // On every state change, reload the stored vehicle profile and only notify the web app when it
    // actually changed.
    mLastVehicle = CarVehicleStore.load(getContext());
    // Fires on every CarNavState change, including route, hazard and other store updates. The
    // stored profile is re-read each time, and this runs on the main thread.
    CarNavState.addListener(mVehicleObserver = () -> {
      CarVehicleStore.Dims now = CarVehicleStore.load(getContext());
      // mLastVehicle moves only on a real change, so repeated notifications for the same profile
      // raise vehicleChanged once.
      if (!CarVehicleSync.sameProfile(mLastVehicle, now)) {
        mLastVehicle = now;
        notifyListeners("vehicleChanged", new JSObject());
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Detach first so car-side requests raised during teardown no longer reach this plugin.
    CarNavCommands.setListener(null);
    if (mVehicleObserver != null) {
      CarNavState.removeListener(mVehicleObserver);
      mVehicleObserver = null;
    }
    // Don't leave a frozen cue on the car surface once the bridge goes away.
    CarNavState.clear();
    CarRouteStore.clear(getContext());
    CarHazardStore.clear(getContext());
    super.handleOnDestroy();
  }

  /** Publish one pre-formatted cue to the car surface, unless a recent driver stop holds it off. */
  @PluginMethod
  public void update(PluginCall call) {
    // The call resolves either way, so the web app cannot tell that a cue was held off by a driver
    // stop.
    if (CarNavState.acceptsPhoneUpdate(System.currentTimeMillis())) {
      CarNavState.set(CarNavState.snapshotFrom(call.getData()));
    }
    call.resolve();
  }

  /** End the trip on the car surface and clear the cached route and hazards. */
  @PluginMethod
  public void stop(PluginCall call) {
    // Reset the driver-stop time before clearing, so a stop from the phone never holds off the
    // next trip's updates.
    CarNavState.phoneStopped();
    CarNavState.clear();
    CarRouteStore.clear(getContext());
    CarHazardStore.clear(getContext());
    call.resolve();
  }

  /**
   * Publish the trip's hazards to the car surface, along with the phone's count of hazards on the route
   * and the vehicle height. Each item carries a {@code kind} and a label; blank details become null.
   */
  @PluginMethod
  public void setHazards(PluginCall call) {
    // A missing items array saves an empty list, which replaces any hazards stored earlier.
    // Non-object entries are skipped.
    JSArray items = call.getArray("items");
    List<CarHazards.Hazard> out = new ArrayList<>();
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        if (o == null) continue;
        // clearanceM is kept only when present and numeric; otherwise it is null.
        final boolean hasClearance =
            o.has("clearanceM") && !o.isNull("clearanceM") && !Double.isNaN(o.optDouble("clearanceM", Double.NaN));
        final Double clearanceM = hasClearance ? o.optDouble("clearanceM", Double.NaN) : null;
        // isNull comes first because Android's optString turns a JSON null into the text "null".
        String detailRaw = o.isNull("detail") ? null : o.optString("detail", null);
        String detail = (detailRaw == null || detailRaw.trim().isEmpty()) ? null : detailRaw;
        out.add(new CarHazards.Hazard(
            o.optString("kind", ""),
            o.optString("label", ""),
            detail,
            o.has("lat") ? o.optDouble("lat", Double.NaN) : Double.NaN,
            o.has("lng") ? o.optDouble("lng", Double.NaN) : Double.NaN,
            clearanceM));
      }
    }
    // Null when the web app sends no height.
    Double vehicleHeightM = call.getDouble("vehicleHeightM", (Double) null);
    CarHazardStore.save(getContext(), out, call.getInt("totalOnRoute", 0), vehicleHeightM);
    // Listeners are woken only after the store is written, so they read the new data.
    CarNavState.notifyChanged();
    call.resolve();
  }


  /** Publish the trip's shape (a list of lat/lng points) to the car surface. */
  @PluginMethod
  public void setRoute(PluginCall call) {
    JSArray pts = call.getArray("points");
    List<CarRoute.Point> out = new ArrayList<>();
    if (pts != null) {
      for (int i = 0; i < pts.length(); i++) {
        JSONObject o = pts.optJSONObject(i);
        // Absent lat or lng becomes NaN rather than dropping the point.
        if (o == null) continue;
        out.add(new CarRoute.Point(
            o.has("lat") ? o.optDouble("lat", Double.NaN) : Double.NaN,
            o.has("lng") ? o.optDouble("lng", Double.NaN) : Double.NaN));
      }
    }
    CarRouteStore.save(getContext(), out);
    CarNavState.notifyChanged();
    call.resolve();
  }

  /** Publish recent destinations to the car surface, as given. */
  @PluginMethod
  public void setRecents(PluginCall call) {
    JSArray items = call.getArray("items");
    List<CarRecentDestinations.Entry> out = new ArrayList<>();
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        if (o == null) continue;
        out.add(new CarRecentDestinations.Entry(
            o.optString("label", ""),
            o.has("lat") ? o.optDouble("lat", Double.NaN) : Double.NaN,
            o.has("lng") ? o.optDouble("lng", Double.NaN) : Double.NaN,
            o.optLong("at", 0L)));
      }
    }
    CarRecentStore.save(getContext(), out);
    CarNavState.notifyChanged();
    call.resolve();
  }

  /**
   * Mirror the phone's fuel pins to the car surface, together with the list of fuel types and the
   * selected one.
   */
  @PluginMethod
  public void setFuelPins(PluginCall call) {
    JSArray items = call.getArray("items");
    List<CarFuelPins.Pin> out = new ArrayList<>();
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        if (o == null) continue;
        // A JSON null price, or one optDouble cannot read as a number, becomes a null price rather
        // than NaN.
        final boolean hasPrice = o.has("priceCpl") && !o.isNull("priceCpl") && !Double.isNaN(o.optDouble("priceCpl", Double.NaN));
        final Double priceCpl = hasPrice ? o.optDouble("priceCpl", Double.NaN) : null;
        out.add(new CarFuelPins.Pin(
            o.optString("name", ""),
            o.has("lat") ? o.optDouble("lat", Double.NaN) : Double.NaN,
            o.has("lng") ? o.optDouble("lng", Double.NaN) : Double.NaN,
            priceCpl,
            o.optLong("reportedAt", 0L),
            pricesOf(o),
            brandOf(o),
            o.optString("state", "").isEmpty() ? null : o.optString("state", "")));
      }
    }
    CarFuelStore.save(getContext(), out);
    // The fuel type list and the active fuel type are stored beside the pins.
    CarFuelStore.saveTypes(getContext(), stringsOf(call.getArray("types")), call.getString("selected"));
    CarNavState.notifyChanged();
    call.resolve();
  }

  /** A brand name or none — absent and blank are both "no brand". */
  private static String brandOf(JSONObject o) {
    String brand = o.optString("brand", "").trim();
    return brand.isEmpty() ? null : brand;
  }

  private static List<CarFuelPins.Price> pricesOf(JSONObject o) {
    JSONArray arr = o.optJSONArray("prices");
    // Entries without a type or a readable cpl are skipped, so a list of only bad entries also
    // yields null.
    if (arr == null) return null;
    List<CarFuelPins.Price> out = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject p = arr.optJSONObject(i);
      if (p == null) continue;
      String type = p.optString("type", "");
      if (type.isEmpty()) continue;
      double cpl = p.optDouble("cpl", Double.NaN);
      if (Double.isNaN(cpl)) continue;
      out.add(new CarFuelPins.Price(type, cpl, p.optLong("at", 0L)));
    }
    // An absent or empty prices array yields null rather than an empty list.
    return out.isEmpty() ? null : out;
  }

  private static List<String> stringsOf(JSArray arr) {
    List<String> out = new ArrayList<>();
    // A missing array gives an empty list, never null.
    if (arr == null) return out;
    for (int i = 0; i < arr.length(); i++) {
      String s = arr.optString(i, "");
      if (!s.isEmpty()) out.add(s);
    }
    return out;
  }

  /** Publish the phone's saved places to the car surface. */
  @PluginMethod
  public void setSavedPlaces(PluginCall call) {
    JSArray items = call.getArray("items");
    List<CarSavedPlaces.Place> out = new ArrayList<>();
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        if (o == null) continue;
        out.add(new CarSavedPlaces.Place(
            o.optString("label", ""),
            o.optString("kind", ""),
            o.has("lat") ? o.optDouble("lat", Double.NaN) : Double.NaN,
            o.has("lng") ? o.optDouble("lng", Double.NaN) : Double.NaN));
      }
    }
    // The total on the phone rides along so the car can tell how many were left out.
    CarSavedStore.save(getContext(), out, call.getInt("totalOnPhone", 0));
    CarNavState.notifyChanged();
    call.resolve();
  }

  /**
   * Mirror the phone's vehicle profile onto the car surface. A valid snapshot is resolved against the
   * stored profile by {@link CarVehicleSync} and saved only if the result differs. Invalid dims clear the
   * stored profile only when their {@code updatedAt} is newer than the stored one.
   */
  @PluginMethod
  public void setVehicle(PluginCall call) {
    Double heightM = call.getDouble("heightM", (Double) null);
    Double weightT = call.getDouble("weightT", (Double) null);
    Double lengthM = call.getDouble("lengthM", (Double) null);
    // JSON parses a whole stamp past the int range as a Long, which getDouble does not take.
    Object stamp = call.getData().opt("updatedAt");
    // A fractional stamp is truncated, e.g. 1234.9 becomes 1234. A missing stamp gives 0, so an
    // unstamped invalid snapshot cannot clear a profile stored with a positive updatedAt.
    long newerThan = stamp instanceof Number ? (long) ((Number) stamp).doubleValue() : 0L;
    CarVehicleStore.Dims current = CarVehicleStore.load(getContext());
    // Validity is judged on height, weight and length only. Width and axle load fall back to
    // defaults further down.
    if (!CarVehicleStore.valid(heightM, weightT, lengthM)) {
      if (current != null && newerThan > current.updatedAt) {
        CarVehicleStore.clear(getContext());
        CarNavState.notifyChanged();
      }
      call.resolve();
      return;
    }
    Double widthM = call.getDouble("widthM", (Double) null);
    Double axleLoadT = call.getDouble("axleLoadT", (Double) null);
    // Boolean.TRUE.equals keeps a null result from unboxing into an exception.
    boolean hazmat = Boolean.TRUE.equals(call.getBoolean("hazmat", false));
    String preset = call.getString("presetId", null);
    // A blank preset id is stored as no preset.
    if (preset != null && preset.trim().isEmpty()) preset = null;
    // Missing or invalid width / axle load fall back to the store's defaults.
    double width = widthM == null || !CarVehicleStore.validWidth(widthM)
        ? CarVehicleStore.DEFAULT_WIDTH_M : widthM;
    double axleLoad = axleLoadT == null || !CarVehicleStore.validAxleLoad(axleLoadT)
        ? CarVehicleStore.DEFAULT_AXLE_LOAD_T : axleLoadT;
    // A stamp of 0 or less is replaced by the receipt time, so a saved profile always carries a
    // positive updatedAt.
    long stampMs = newerThan <= 0L ? System.currentTimeMillis() : newerThan;
    // CarVehicleSync decides whether the incoming snapshot replaces the stored profile.
    CarVehicleStore.Dims resolved = CarVehicleSync.resolve(current,
        new CarVehicleStore.Dims(heightM, width, lengthM, weightT, axleLoad, hazmat, preset, stampMs));
    // Skipping the save when nothing changed avoids waking listeners and firing vehicleChanged for
    // nothing.
    if (!CarVehicleSync.sameProfile(current, resolved)) {
      CarVehicleStore.saveProfile(getContext(), resolved);
      CarNavState.notifyChanged();
    }
    call.resolve();
  }

  /**
   * Return the stored vehicle profile (every field, {@code presetId} only when set), or an empty object
   * when none is stored.
   */
  @PluginMethod
  public void getVehicle(PluginCall call) {
    CarVehicleStore.Dims d = CarVehicleStore.load(getContext());
    JSObject out = new JSObject();
    if (d != null) {
      out.put("heightM", d.heightM);
      out.put("widthM", d.widthM);
      out.put("lengthM", d.lengthM);
      out.put("weightT", d.weightT);
      out.put("axleLoadT", d.axleLoadT);
      out.put("hazmat", d.hazmat);
      if (d.presetId != null) out.put("presetId", d.presetId);
      // Sent as a double, the same form setVehicle reads updatedAt back in.
      out.put("updatedAt", (double) d.updatedAt);
    }
    call.resolve(out);
  }

  /**
   * Publish the nearby kinds (with their labels and caveats) and places to the car surface, along with
   * the search anchor. The snapshot is stamped with the phone's clock on receipt.
   */
  @PluginMethod
  public void setNearby(PluginCall call) {
    JSArray kindsArr = call.getArray("kinds");
    List<CarNearby.Kind> kinds = new ArrayList<>();
    if (kindsArr != null) {
      for (int i = 0; i < kindsArr.length(); i++) {
        JSONObject o = kindsArr.optJSONObject(i);
        if (o == null) continue;
        String caveatRaw = o.isNull("caveat") ? null : o.optString("caveat", null);
        String caveat = (caveatRaw == null || caveatRaw.trim().isEmpty()) ? null : caveatRaw;
        kinds.add(new CarNearby.Kind(o.optString("kind", ""), o.optString("label", ""), caveat));
      }
    }
    JSArray placesArr = call.getArray("places");
    List<CarNearby.Place> places = new ArrayList<>();
    if (placesArr != null) {
      for (int i = 0; i < placesArr.length(); i++) {
        JSONObject o = placesArr.optJSONObject(i);
        if (o == null) continue;
        String detailRaw = o.isNull("detail") ? null : o.optString("detail", null);
        String detail = (detailRaw == null || detailRaw.trim().isEmpty()) ? null : detailRaw;
        places.add(new CarNearby.Place(
            o.optString("kind", ""),
            o.optString("name", ""),
            o.has("lat") ? o.optDouble("lat", Double.NaN) : Double.NaN,
            o.has("lng") ? o.optDouble("lng", Double.NaN) : Double.NaN,
            detail));
      }
    }
    // A missing anchor becomes NaN. The stamp is the phone's receipt time, not anything the web
    // app sent.
    CarNearby.Snapshot snapshot = new CarNearby.Snapshot(
        call.getDouble("anchorLat", Double.NaN),
        call.getDouble("anchorLng", Double.NaN),
        System.currentTimeMillis(),
        kinds, places);
    CarNearbyStore.save(getContext(), snapshot);
    CarNavState.notifyChanged();
    call.resolve();
  }

  /** Whether the car surface asked to stop while no listener was attached; clears the latch. */
  @PluginMethod
  public void consumePendingStop(PluginCall call) {
    JSObject out = new JSObject();
    // Reading clears the latch, so a second call returns false until the car asks again.
    out.put("pending", CarNavCommands.consumePendingStop());
    call.resolve(out);
  }

  /**
   * The uri the car surface asked to navigate to, or {@code uri: null} if nothing was queued. Clears the
   * latch on read.
   */
  @PluginMethod
  public void consumePendingNavigate(PluginCall call) {
    JSObject out = new JSObject();
    CarNavCommands.Pending pending = CarNavCommands.consumePendingNavigate();
    out.put("uri", pending == null ? null : pending.uri);
    // Freshness is judged here, against the instant the request was queued.
    out.put("fresh", pending != null && CarHandoff.pendingIsFresh(pending.atMs, System.currentTimeMillis()));
    // The queue instant itself, so the web side can judge age the same way.
    out.put("queuedAtMs", pending == null ? 0L : pending.atMs);
    call.resolve(out);
  }

}
