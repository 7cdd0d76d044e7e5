package com.lanneno.app.car;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The car's own read of the servos around it, for when the phone has not pushed fuel pins lately.
 * Reads land in {@link CarFuelStore#saveCarPins}.
 */
final class CarFuelAround {

    private static final String TAG = "CarFuelAround";
    /** Read radius and how many stations are kept. */
    static final double RADIUS_KM = 10.0;
    static final int LIMIT = 40;
    /** At most one read a minute, or sooner after moving 3 km. */
    static final CarReadGate GATE = new CarReadGate(60_000L, 3.0);

    private CarFuelAround() {
    }

    /** Starts a read around the point when the gate allows one. */
    static void refresh(Context context, double lat, double lng) {
        if (!CarNearby.isRealCoordinate(lat, lng)) {
            return;
        }
        // The phone's push is authoritative while it is fresh.
        if (CarFuelStore.phonePushedWithin(context, 15 * 60_000L)) {
            return;
        }
        if (!GATE.tryStart(System.currentTimeMillis(), lat, lng)) {
            return;
        }
        Context app = context.getApplicationContext();
        Thread t = new Thread(() -> {
            boolean ok = false;
            try {
                List<CarFuelPins.Pin> pins = new ArrayList<>();
                for (CarStations.Station s : CarStations.read(lat, lng, RADIUS_KM, LIMIT)) {
                    List<CarFuelPins.Price> prices = new ArrayList<>();
                    for (CarStations.Price p : s.prices) {
                        prices.add(new CarFuelPins.Price(p.type, p.cpl, p.reportedAtMs));
                    }
                    pins.add(new CarFuelPins.Pin(s.name, s.lat, s.lng, null, 0L,
                            prices.isEmpty() ? null : prices, s.brand.isEmpty() ? null : s.brand));
                }
                CarFuelStore.saveCarPins(app, pins);
                CarNavState.notifyChanged();
                ok = true;
            } catch (Exception e) {
                Log.i(TAG, "Fuel read failed: " + e);
            } finally {
                GATE.finished(System.currentTimeMillis(), ok);
            }
        }, "car-fuel-around");
        t.setDaemon(true);
        t.start();
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        return CarNearby.distanceKm(lat1, lng1, lat2, lng2);
    }
}
