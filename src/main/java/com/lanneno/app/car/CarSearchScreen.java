/*
 * Builds the place-search screen. Each render merges stored recent, nearby and fuel places into
 * one candidate list and matches it against the typed text through CarSearch. It then shows any
 * online lookup results first, followed by the stored matches under their own header row. submit
 * starts a CarGeocoder lookup, and its callbacks change screen state and call invalidate so the
 * template is rebuilt. mLookedUp is the shared key: a callback writes its results only while its
 * trimmed query still equals mLookedUp.
 */
package com.lanneno.app.car;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * Place search: an online lookup on submit, plus matches from the places the phone has stored.
 * Late lookup results are ignored once the query has changed.
 */
public class CarSearchScreen extends Screen {

    /**
     * May be null. Without a map there is no position, so rows carry no distance and the lookup is
     * sent NaN coordinates.
     */
    private final CarMapSurface mMap;

    private String mQuery = "";
    /**
     * Trimmed text of the latest submitted lookup, or empty when none is pending or shown;
     * compared against both incoming callbacks and edited text.
     */
    private String mLookedUp = "";
    private List<CarGeocoder.Place> mPlaces = new ArrayList<>();
    private boolean mLookingUp;
    @Nullable
    private String mLookupError;

    /**
     * Starts with an empty query and runs no lookup until the driver submits.
     */
    public CarSearchScreen(@NonNull CarContext ctx, @Nullable CarMapSurface map) {
        super(ctx);
        mMap = map;
    }

    /**
     * Opened with a query: the lookup runs immediately, so the driver lands on results rather
     * than an empty search box they must retype.
     */
    public CarSearchScreen(@NonNull CarContext ctx, @Nullable CarMapSurface map, String query) {
        super(ctx);
        mMap = map;
        // Kept untrimmed so the search box shows the text as given; submit trims its own copy.
        mQuery = query;
        // onGetTemplate only renders, so the lookup starts here.
        submit(query);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // All three stores are reloaded on every render, so stored matches follow whatever the
        // phone last saved.
        List<CarRecentDestinations.Entry> recents = CarRecentStore.load(getCarContext());
        CarNearby.Snapshot snapshot = CarNearbyStore.load(getCarContext());
        List<CarFuelPins.Pin> fuel = CarFuelStore.load(getCarContext());

        // Everything the car holds is searchable - recent, nearby, fuel - merged by CarSearch.
        List<CarSearch.Candidate> stored = new ArrayList<>();
        for (CarRecentDestinations.Entry e : recents) {
            stored.add(new CarSearch.Candidate(e.label, "Recent", e.lat, e.lng));
        }
        if (snapshot != null) {
            for (CarNearby.Place p : snapshot.places) {
                // The source line comes from the snapshot's kind labels, falling back to "Nearby".
                stored.add(new CarSearch.Candidate(p.name, labelFor(snapshot, p.kind),
                        p.lat, p.lng));
            }
        }
        for (CarFuelPins.Pin p : fuel) {
            stored.add(new CarSearch.Candidate(p.name, "Fuel", p.lat, p.lng));
        }
        // With no map or no position, both coordinates are NaN and are passed on as such to
        // CarSearch.search.
        final CarPosition here = mMap == null ? null : mMap.position();
        final double fromLat = here == null ? Double.NaN : here.lat;
        final double fromLng = here == null ? Double.NaN : here.lng;
        List<CarSearch.Candidate> matches = CarSearch.search(mQuery, stored, fromLat, fromLng);

        ItemList.Builder listBuilder = new ItemList.Builder();
        // The no-items message shows only when no row is built. A lookup error wins only when
        // there are no stored matches; next comes "no places found" once a lookup has finished;
        // otherwise the scope note.
        if (mLookupError != null && matches.isEmpty()) {
            listBuilder.setNoItemsMessage(mLookupError);
        } else if (!mLookedUp.isEmpty() && !mLookingUp) {
            listBuilder.setNoItemsMessage("No places found for \"" + mLookedUp
                    + "\". Try the town or a nearby road.");
        } else {
            // Name every stored source feeding this search.
            listBuilder.setNoItemsMessage(CarSearch.scopeNote(recents.size(),
                    snapshot == null ? 0 : snapshot.places.size(), fuel.size()));
        }
        List<Row> rows = new ArrayList<>();
        for (CarGeocoder.Place result : mPlaces) {
            Row.Builder row = new Row.Builder().setTitle(result.name);
            if (!result.detail.isEmpty()) row.addText(result.detail);
            if (here != null) {
                String d = CarNearby.distanceLabel(CarNearby.distanceKm(fromLat, fromLng,
                        result.lat, result.lng));
                if (!d.isEmpty()) row.addText(d);
            }
            row.setOnClickListener(() -> go(result.name, result.lat, result.lng));
            rows.add(row.build());
        }
        // The error cannot show as the no-items message when stored matches exist, so it becomes a
        // row instead.
        if (mLookupError != null && !matches.isEmpty()) {
            rows.add(new Row.Builder().setTitle("Place search unavailable").addText(mLookupError).build());
        }
        // The saved-places header sits above the stored matches only.
        if (!matches.isEmpty()) {
            rows.add(new Row.Builder().setTitle("From your saved places")
                    .addText(CarSearch.scopeNote(recents.size(),
                            snapshot == null ? 0 : snapshot.places.size(),
                            fuel.size()))
                    .build());
        }
        for (CarSearch.Candidate match : matches) {
            Row.Builder row = new Row.Builder().setTitle(match.label);
            row.addText(match.source);
            if (here != null) {
                String d = CarNearby.distanceLabel(CarNearby.distanceKm(fromLat, fromLng,
                        match.lat, match.lng));
                if (!d.isEmpty()) row.addText(d);
            }
            row.setOnClickListener(() -> go(match.label, match.lat, match.lng));
            rows.add(row.build());
        }
        // Rows pass through CarListRows.fill with the host's list budget rather than being added
        // directly.
        CarListRows.fill(listBuilder, rows, CarHostLimits.listBudget(getCarContext()));

        // SearchTemplate both runs the keyboard and shows results below the query.
        SearchTemplate.Builder builder = new SearchTemplate.Builder(new SearchTemplate.SearchCallback() {
            @Override
            public void onSearchTextChanged(@NonNull String searchText) {
                mQuery = searchText;
                // A changed query drops the previous lookup, or the place list keeps answering a
                // question nobody is asking.
                if (!searchText.trim().equals(mLookedUp)) {
                    mLookedUp = "";
                    mPlaces = new ArrayList<>();
                    mLookupError = null;
                    mLookingUp = false;
                }
                invalidate();
            }

            @Override
            public void onSearchSubmitted(@NonNull String searchText) {
                mQuery = searchText;
                submit(searchText);
                invalidate();
            }
        }).setHeaderAction(Action.BACK)
          .setSearchHint("Search a place or address")
          .setInitialSearchText(mQuery);
        // The spinner replaces the list only while a lookup is pending and there is nothing at all
        // to show.
        if (mLookingUp && mPlaces.isEmpty() && matches.isEmpty()) {
            builder.setLoading(true);
        } else {
            builder.setItemList(listBuilder.build());
        }
        return builder.build();
    }

    private void submit(String query) {
        // The trimmed query is captured by the callbacks below and compared with mLookedUp when
        // they fire.
        final String q = query.trim();
        // A blank submit clears all lookup state and starts no request.
        if (q.isEmpty()) {
            mLookedUp = "";
            mPlaces = new ArrayList<>();
            mLookupError = null;
            mLookingUp = false;
            return;
        }
        mLookedUp = q;
        mLookingUp = true;
        mLookupError = null;
        final CarPosition here = mMap == null ? null : mMap.position();
        CarGeocoder.lookup(q, here == null ? Double.NaN : here.lat,
                here == null ? Double.NaN : here.lng, new CarGeocoder.Callback() {
                    @Override
                    public void onPlaces(@NonNull List<CarGeocoder.Place> places) {
                        // Example: the driver submits "bank", then "bakery" before the first reply
                        // arrives. mLookedUp is then "bakery", so the "bank" reply returns here
                        // unused.
                        if (!q.equals(mLookedUp)) return;
                        mPlaces = places;
                        mLookingUp = false;
                        invalidate();
                    }

                    @Override
                    public void onError(@NonNull String message) {
                        // Same check as onPlaces, so a late error cannot overwrite a newer
                        // lookup's results.
                        if (!q.equals(mLookedUp)) return;
                        mPlaces = new ArrayList<>();
                        mLookupError = message;
                        mLookingUp = false;
                        invalidate();
                    }
                });
    }

    /**
     * Linear scan where the first kind with an equal key wins; entries with a null kind are
     * skipped.
     */
    private String labelFor(CarNearby.Snapshot snapshot, String kind) {
        for (CarNearby.Kind k : snapshot.kinds) {
            if (k != null && k.kind != null && k.kind.equals(kind)) return k.label;
        }
        return "Nearby";
    }

    /**
     * Wraps the label and coordinates in a recent-destination entry and hands its geo URI to
     * CarHandoffUi.
     */
    private void go(String label, double lat, double lng) {
        CarHandoffUi.handOff(this, CarRecentDestinations.geoUriFor(
                new CarRecentDestinations.Entry(label, lat, lng, 0L)));
    }
}
