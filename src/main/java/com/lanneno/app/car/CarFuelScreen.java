/*
 * Shows nearby fuel stations for the selected grade on the car screen, based on the map's current
 * position. Each render of onGetTemplate reads the shared fields to decide what to show: a loading
 * list, an error, an explanation of why no prices are live, or two sections built from the same
 * priced stations, one sorted cheapest-first and one closest-first. A render with nothing cached
 * starts a CarStations request. Its onStations or onError callback fills the fields and
 * invalidates, which triggers the next render. Widening the radius or pressing "Try again" clears
 * the cache, so the next render asks again; tapping a row hands the station off for navigation.
 */
package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Nearby servos with a live price for the selected grade, listed cheapest
 * first and closest first.
 */
public class CarFuelScreen extends Screen implements CarStations.Callback {

    /** Rows per section. */
    static final int SHOW_PER_SECTION = 3;
    /** The most stations asked for in one request. */
    static final int LIMIT = 400;
    /** A price older than this is not live: the one-week window of the map's pins. */
    static final long STALE_MS = CarFuelPins.MAX_PRICE_AGE_MS;

    /** The ladder the search widens up. */
    static final double[] RADII_KM = {10, 25, 50};

    /**
     * Supplies the car's position; with no map or no position, the screen only shows the
     * no-position message.
     */
    private final CarMapSurface mMap;
    /**
     * Index into RADII_KM; only widen raises it, and never past the last entry.
     */
    private int mRadiusIndex;
    /**
     * Null means no answer is held for the current radius; onGetTemplate reads this with mError
     * and mLoading to choose which template to return.
     */
    private List<CarStations.Station> mStations;
    private String mError;
    private boolean mLoading;
    /** Where the last request left from. */
    private double mAtLat = Double.NaN;
    private double mAtLng = Double.NaN;
    /** How far out the last answer actually reached. */
    private double mAnsweredKm;

    /**
     * Invalidating on resume rebuilds the template when the driver returns, for example from the
     * grade screen, so a newly chosen grade is shown without a new request.
     */
    public CarFuelScreen(CarContext carContext, CarMapSurface map) {
        super(carContext);
        mMap = map;
        getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) invalidate();
        });
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // The grade is read on every render and applied through priceFor, so changing grade
        // re-sorts the held stations instead of downloading them again.
        String type = CarFuelStore.selectedType(getCarContext());
        String label = type == null || type.isEmpty() ? "Fuel" : "Fuel: " + type;
        CarPosition at = mMap == null ? null : mMap.position();
        if (at == null) {
            return new MessageTemplate.Builder(CarRouteSummary.NO_POSITION)
                    .setTitle(label).setHeaderAction(Action.BACK).build();
        }
        // The mLoading check stops repeated renders from sending duplicate requests while one is
        // in flight; request sets mLoading, so the same render then returns the loading list
        // below.
        if (mStations == null && mError == null && !mLoading) request(at);

        if (mLoading && mStations == null && mError == null) {
            return new ListTemplate.Builder().setTitle(label)
                    .setHeaderAction(Action.BACK).setLoading(true).build();
        }
        // An error replaces the screen only when no station list is held.
        if (mError != null && mStations == null) {
            return new MessageTemplate.Builder(mError)
                    .setTitle(label).setHeaderAction(Action.BACK)
                    .addAction(new Action.Builder().setTitle("Try again")
                            .setOnClickListener(() -> {
                                // With the error cleared, no stations and no request in flight,
                                // the next render requests again at the same radius.
                                mError = null;
                                invalidate();
                            }).build())
                    .build();
        }

        List<CarStations.Station> all = mStations == null ? new ArrayList<>() : mStations;
        long now = System.currentTimeMillis();
        List<CarStations.Station> priced = pricedFor(all, type, now);
        // Prefer the radius the answer actually covered, which can be smaller than the requested
        // rung when the result was truncated at LIMIT.
        double radiusKm = mAnsweredKm > 0 ? mAnsweredKm : RADII_KM[mRadiusIndex];
        if (priced.isEmpty()) return emptyState(label, type, all, radiusKm);

        ListTemplate.Builder builder = new ListTemplate.Builder()
                .setTitle(label).setHeaderAction(Action.BACK);
        // The budget is split between two sections, so each takes around half
        // to keep one section from claiming every slot and starving the other.
        int per = Math.max(1, CarHostLimits.listBudget(getCarContext()).limit / 2);
        // For example, a list limit of 6 gives 3 rows per section, a limit of 4 gives 2, and a
        // limit of 1 still gives 1.
        int show = Math.min(SHOW_PER_SECTION, per);
        // Both sections draw from the same priced list, so one station can appear in both.
        builder.addSectionedList(SectionedItemList.create(
                rows(cheapestFirst(priced, type), type, now, at, show),
                "Cheapest within " + km(radiusKm)));
        builder.addSectionedList(SectionedItemList.create(
                rows(closestFirst(priced), type, now, at, show),
                "Closest with a price"));
        builder.setActionStrip(actionStrip());
        return builder.build();
    }

    private Template emptyState(String label, String type, List<CarStations.Station> all,
            double radiusKm) {
        StringBuilder msg = new StringBuilder("No live ");
        msg.append(type == null || type.isEmpty() ? "fuel" : type)
                .append(" prices within ").append(km(radiusKm)).append(" of you.");
        if (all.isEmpty()) {
            msg.append(" No servos are listed in that area.");
        } else {
            // Say why prices are missing, because the fix depends on the cause.
            boolean nz = "NZ".equalsIgnoreCase(all.get(0).country);
            // pricedFor keeps prices with no report time, so when priced is empty, a positive
            // newest means every price for the grade is stale, and 0 means no station has a price
            // for the grade at all.
            long newest = newestReportFor(all, type);
            if (nz) {
                msg.append(" New Zealand has no public price feed; the servos are on the map without prices.");
            } else if (newest > 0) {
                msg.append(" ").append(countSelling(all, type))
                        .append(" servos list this grade, but the newest price is from ")
                        .append(age(System.currentTimeMillis() - newest))
                        .append(", past the 7 day live window.");
            } else {
                msg.append(" Prices come from the state feeds; ")
                        .append(all.size()).append(" servos are listed but none reports this grade.");
            }
        }
        MessageTemplate.Builder builder = new MessageTemplate.Builder(msg.toString())
                .setTitle(label).setHeaderAction(Action.BACK);
        // The widen action is offered only while a larger rung exists.
        if (mRadiusIndex < RADII_KM.length - 1) {
            builder.addAction(new Action.Builder().setTitle("Widen to " + km(RADII_KM[mRadiusIndex + 1]))
                    .setOnClickListener(this::widen).build());
        }
        builder.addAction(new Action.Builder().setTitle("Grade")
                .setOnClickListener(this::chooseGrade).build());
        return builder.build();
    }

    private ActionStrip actionStrip() {
        ActionStrip.Builder strip = new ActionStrip.Builder();
        strip.addAction(new Action.Builder().setTitle("Grade")
                .setOnClickListener(this::chooseGrade).build());
        // If no widen icon is available, the strip carries only the Grade action.
        CarIcon widen = CarManeuverIcon.widen();
        // Offer widening only while there is somewhere to widen to.
        if (mRadiusIndex < RADII_KM.length - 1 && widen != null) {
            strip.addAction(new Action.Builder().setIcon(widen)
                    .setOnClickListener(this::widen).build());
        }
        return strip.build();
    }

    private ItemList rows(List<CarStations.Station> source, String type,
            long now, CarPosition at, int cap) {
        ItemList.Builder list = new ItemList.Builder();
        List<Row> rows = new ArrayList<>();
        for (CarStations.Station station : source) {
            // Stop at the per-section cap; CarListRows.fill then adds the rows within the host's
            // list budget.
            if (rows.size() >= cap) break;
            CarStations.Price price = station.priceFor(type);
            Row.Builder row = new Row.Builder()
                    .setTitle(station.name);
            row.addText(priceLine(price, station.distanceKm, now));
            // Use brand and suburb joined by a comma, or whichever one is present; the line is
            // left out when both are empty.
            String where = station.brand.isEmpty() ? station.suburb
                    : station.suburb.isEmpty() ? station.brand
                    : station.brand + ", " + station.suburb;
            if (!where.isEmpty()) row.addText(where);
            // Tapping a row hands that station off for navigation.
            row.setOnClickListener(() -> go(station));
            rows.add(row.build());
        }
        CarListRows.fill(list, rows, CarHostLimits.listBudget(getCarContext()));
        return list.build();
    }

    /** Price, distance and age reduced to one line. */
    static String priceLine(CarStations.Price price, double distanceKm, long now) {
        StringBuilder line = new StringBuilder();
        // Locale.ROOT keeps the decimal point regardless of the device language, so 212.94 renders
        // as "212.9 c/L".
        if (price != null) line.append(String.format(Locale.ROOT, "%.1f c/L", price.cpl));
        String dist = CarNearby.distanceLabel(distanceKm);
        if (!dist.isEmpty()) {
            if (line.length() > 0) line.append(", ");
            line.append(dist);
        }
        // The age is left out when the report time is unknown, so a station reported 90 minutes
        // ago reads "212.9 c/L, <distance>, 1 h ago".
        if (price != null && price.reportedAtMs > 0) {
            line.append(", ").append(age(now - price.reportedAtMs));
        }
        return line.toString();
    }

    /**
     * Price age in words. From two days on it counts in days.
     */
    static String age(long ms) {
        // A negative span, such as a report time ahead of the clock, clamps to 0 and reads "just
        // now"; integer division means 47 hours reads "47 h ago" and 50 hours reads "2 days ago".
        long minutes = Math.max(0, ms / 60000L);
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 48) return hours + " h ago";
        return (hours / 24) + " days ago";
    }

    /**
     * The radius the answer actually covers. When the request hit its limit,
     * the furthest returned station bounds it.
     */
    static double answeredRadius(List<CarStations.Station> all, double requestedKm, int limit) {
        // Fewer results than the limit means the answer was not cut off, so the requested radius
        // stands; for example, 400 results within 25 km whose furthest is 18.3 km gives 18.3.
        if (all.size() < limit) return requestedKm;
        double furthest = 0;
        for (CarStations.Station station : all) {
            // Stations with a NaN distance are ignored; if no positive distance is found, the
            // requested radius is kept.
            if (!Double.isNaN(station.distanceKm)) furthest = Math.max(furthest, station.distanceKm);
        }
        return furthest > 0 ? Math.min(requestedKm, furthest) : requestedKm;
    }

    static String km(double value) {
        // Rounds to whole kilometres, so 18.3 reads "18 km".
        return Math.round(value) + " km";
    }

    /** Newest report for the grade, to tell the driver how stale "stale" is. */
    static long newestReportFor(List<CarStations.Station> all, String type) {
        // Stays 0 when no price for the grade carries a positive report time.
        long newest = 0;
        for (CarStations.Station station : all) {
            CarStations.Price price = station.priceFor(type);
            if (price != null && price.reportedAtMs > newest) newest = price.reportedAtMs;
        }
        return newest;
    }

    /** How many servos returned a price for this grade at all, fresh or not. */
    static int countSelling(List<CarStations.Station> all, String type) {
        int n = 0;
        for (CarStations.Station station : all) {
            if (station.priceFor(type) != null) n++;
        }
        return n;
    }

    /**
     * Stations with a live price for the grade.
     */
    static List<CarStations.Station> pricedFor(
            List<CarStations.Station> all, String type, long now) {
        List<CarStations.Station> out = new ArrayList<>();
        for (CarStations.Station station : all) {
            CarStations.Price price = station.priceFor(type);
            if (price == null) continue;
            // Only prices with a known time older than the one-week window are dropped; for
            // example, an 8-day-old report is excluded, while a price with no report time counts
            // as live.
            if (price.reportedAtMs > 0 && now - price.reportedAtMs > STALE_MS) continue;
            out.add(station);
        }
        return out;
    }

    static List<CarStations.Station> cheapestFirst(
            List<CarStations.Station> all, String type) {
        List<CarStations.Station> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> {
            CarStations.Price pa = a.priceFor(type);
            CarStations.Price pb = b.priceFor(type);
            // Stations without a price for the grade sort last; equal prices fall back to
            // distance.
            double va = pa == null ? Double.MAX_VALUE : pa.cpl;
            double vb = pb == null ? Double.MAX_VALUE : pb.cpl;
            if (va != vb) return Double.compare(va, vb);
            // Equal prices prefer the nearer station.
            return Double.compare(a.distanceKm, b.distanceKm);
        });
        return sorted;
    }

    static List<CarStations.Station> closestFirst(List<CarStations.Station> all) {
        List<CarStations.Station> sorted = new ArrayList<>(all);
        // Double.compare places NaN distances after every number.
        sorted.sort((a, b) -> Double.compare(a.distanceKm, b.distanceKm));
        return sorted;
    }

    private void request(CarPosition at) {
        mLoading = true;
        mAtLat = at.lat;
        mAtLng = at.lng;
        // Asks for up to LIMIT stations at the current rung; this screen receives the result
        // through onStations or onError.
        CarStations.near(at.lat, at.lng, RADII_KM[mRadiusIndex], LIMIT, this);
    }

    @Override
    public void onStations(List<CarStations.Station> stations, double radiusKm) {
        mLoading = false;
        mStations = stations;
        // The answered radius is derived from the radius passed back with the answer, not from the
        // current rung.
        mAnsweredKm = answeredRadius(stations, radiusKm, LIMIT);
        mError = null;
        invalidate();
    }

    @Override
    public void onError(String message) {
        // Any held stations are kept, so an error after a good answer leaves the list on screen.
        mLoading = false;
        mError = message;
        invalidate();
    }

    private void widen() {
        // No-op at the top of the ladder.
        if (mRadiusIndex >= RADII_KM.length - 1) return;
        mRadiusIndex++;
        // Dropping the held stations makes the next render request again at the wider rung.
        mStations = null;
        mError = null;
        invalidate();
    }

    private void chooseGrade() {
        // Picking a grade happens on a pushed screen; the resume observer rebuilds this one when
        // the driver comes back.
        getCarContext().getCarService(ScreenManager.class)
                .push(new CarFuelTypesScreen(getCarContext(), mMap));
    }

    private void go(CarStations.Station station) {
        // The station's name and coordinates become a geo URI that is handed off to navigation.
        CarHandoffUi.handOff(this, CarRecentDestinations.geoUriFor(
                new CarRecentDestinations.Entry(station.name, station.lat, station.lng, 0)));
    }
}
