package com.lanneno.app.car;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fuel stations near a point, with the prices their map data carries, read off the main thread
 * and answered on it.
 */
final class CarStations {

    private static final String TAG = "CarStations";
    static final String NO_CONNECTION = "Fuel prices need a data connection. Try again when you have signal.";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CarStations() {
    }

    interface Callback {
        /** Called on the main thread, nearest first. */
        void onStations(List<Station> stations, double radiusKm);

        /** Called on the main thread, with one sentence fit for the car. */
        void onError(String message);
    }

    /** One grade's price at a station. */
    static final class Price {
        final String type;
        final double cpl;
        final long reportedAtMs;

        Price(String type, double cpl, long reportedAtMs) {
            this.type = type;
            this.cpl = cpl;
            this.reportedAtMs = reportedAtMs;
        }
    }

    /** One fuel station and what it sells. */
    static final class Station {
        final String name;
        final String brand;
        final String suburb;
        /** ISO country code, "" when unknown. */
        final String country;
        final double lat;
        final double lng;
        final double distanceKm;
        final List<Price> prices;

        Station(String name, String brand, String suburb, String country, double lat, double lng,
                double distanceKm, List<Price> prices) {
            this.name = name;
            this.brand = brand;
            this.suburb = suburb;
            this.country = country;
            this.lat = lat;
            this.lng = lng;
            this.distanceKm = distanceKm;
            this.prices = prices;
        }

        /** The price for a grade, or null when the station reports none. */
        Price priceFor(String type) {
            for (Price p : prices) {
                if (p.type.equalsIgnoreCase(type)) {
                    return p;
                }
            }
            return null;
        }
    }

    /** Reads the stations within {@code radiusKm}, nearest first, at most {@code limit}. */
    static void near(double lat, double lng, double radiusKm, int limit, Callback callback) {
        Thread t = new Thread(() -> {
            try {
                List<Station> stations = read(lat, lng, radiusKm, limit);
                MAIN.post(() -> callback.onStations(stations, radiusKm));
            } catch (Exception e) {
                Log.i(TAG, "Station read failed: " + e);
                MAIN.post(() -> callback.onError(NO_CONNECTION));
            }
        }, "car-stations");
        t.setDaemon(true);
        t.start();
    }

    /** The blocking read behind {@link #near}; charging-only sites are left out. */
    static List<Station> read(double lat, double lng, double radiusKm, int limit) throws Exception {
        List<CarRoute.Point> at = Collections.singletonList(new CarRoute.Point(lat, lng));
        List<Station> out = new ArrayList<>();
        for (CarOverpass.Element e : CarOverpass.query(CarOverpass.around(radiusKm * 1000, at),
                "[amenity=fuel]")) {
            String brand = e.tag("brand") == null ? "" : e.tag("brand");
            if (CarSiteKind.isChargingSite(brand, false)) {
                continue;
            }
            String name = e.tag("name") != null ? e.tag("name") : brand.isEmpty() ? "Servo" : brand;
            String suburb = e.tag("addr:suburb") != null ? e.tag("addr:suburb")
                    : e.tag("addr:city") != null ? e.tag("addr:city") : "";
            String country = e.tag("addr:country") == null ? "" : e.tag("addr:country");
            out.add(new Station(name, brand, suburb, country, e.lat, e.lng,
                    CarNearby.distanceKm(lat, lng, e.lat, e.lng), prices(e.tags)));
        }
        out.sort((a, b) -> Double.compare(a.distanceKm, b.distanceKm));
        return out.size() > limit ? new ArrayList<>(out.subList(0, Math.max(0, limit))) : out;
    }

    /** {@code price:<grade>} tags in cents per litre, dated by {@code price:date}. */
    private static List<Price> prices(Map<String, Object> tags) {
        long at = 0;
        Object date = tags.get("price:date");
        if (date instanceof String) {
            try {
                at = LocalDate.parse((String) date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            } catch (RuntimeException ignored) {
                // An unreadable date leaves the price undated.
            }
        }
        List<Price> out = new ArrayList<>();
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            if (!tag.getKey().startsWith("price:") || "price:date".equals(tag.getKey())) {
                continue;
            }
            try {
                out.add(new Price(tag.getKey().substring(6),
                        Double.parseDouble(String.valueOf(tag.getValue())), at));
            } catch (NumberFormatException ignored) {
                // A malformed price is skipped.
            }
        }
        return out;
    }
}
