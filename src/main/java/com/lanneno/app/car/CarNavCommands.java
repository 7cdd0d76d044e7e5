/*
 * Relays stop and navigate requests from the car side to a phone-side listener, posting each call
 * to the main thread. With no listener registered the request is parked in static volatile fields
 * until consumePendingStop or consumePendingNavigate reads and clears it; only the newest navigate
 * is kept.
 */
package com.lanneno.app.car;

import android.os.Handler;
import android.os.Looper;

public final class CarNavCommands {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile Listener sListener;
    private static volatile boolean sPendingStop;
    private static volatile String sPendingNavigate;
    private static volatile long sPendingNavigateAtMs;
    private static volatile CarTripStopper sCarTrip;

    private CarNavCommands() {
    }

    public interface Listener {
        void onStopRequested();

        void onNavigateRequested(String uri);
    }

    static final class Pending {
        final String uri;
        final long atMs;

        Pending(String uri, long atMs) {
            this.uri = uri;
            this.atMs = atMs;
        }
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    public static boolean isPhoneListening() {
        return sListener != null;
    }

    interface CarTripStopper {
        boolean stopCarTrip();
    }

    static void setCarTripStopper(CarTripStopper stopper) {
        sCarTrip = stopper;
    }

    /**
     * If the stopper reports success, the request ends once CarNavState.stoppedByDriver is called
     * and the listener is not told; otherwise the stop goes to the listener or is left pending.
     */
    public static void requestStop() {
        CarTripStopper trip = sCarTrip;
        boolean stoppedCarTrip = trip != null && trip.stopCarTrip();

        CarNavState.stoppedByDriver(System.currentTimeMillis());
        if (stoppedCarTrip) {
            return;
        }
        Listener listener = sListener;
        if (listener == null) {
            sPendingStop = true;
            return;
        }
        MAIN.post(listener::onStopRequested);
    }

    /**
     * Clears the flag, so later calls return false until another stop arrives with no listener.
     */
    public static boolean consumePendingStop() {
        boolean pending = sPendingStop;
        sPendingStop = false;
        return pending;
    }

    public static void requestNavigateTo(String uri) {
        if (uri == null || uri.trim().isEmpty()) {
            return;
        }
        Listener listener = sListener;
        if (listener == null) {
            sPendingNavigate = uri;
            sPendingNavigateAtMs = System.currentTimeMillis();
            return;
        }
        MAIN.post(() -> listener.onNavigateRequested(uri));
    }

    public static Pending consumePendingNavigate() {
        String uri = sPendingNavigate;
        long atMs = sPendingNavigateAtMs;
        sPendingNavigate = null;
        sPendingNavigateAtMs = 0L;
        return uri == null ? null : new Pending(uri, atMs);
    }
}
