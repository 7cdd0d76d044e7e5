package com.lanneno.app.car;

/**
 * The car map's camera mode: following the vehicle or left where the driver panned it, and
 * whether a trip is navigating.
 */
final class CarMapCamera {

    private boolean mFollowing = true;
    private boolean mNavigating;

    boolean isFollowing() {
        return mFollowing;
    }

    boolean isNavigating() {
        return mNavigating;
    }

    /** A pan, fling or preview leaves follow mode until the driver recentres. */
    void onUserGesture() {
        mFollowing = false;
    }

    /** A zoom keeps the mode: a followed vehicle stays centred at the new zoom. */
    void onUserZoom() {
    }

    /** Centres on a new fix while following; true when the camera moved. */
    boolean onPosition(CarPosition position, CarMapViewport viewport) {
        if (position == null || !mFollowing) {
            return false;
        }
        if (viewport.centreLat() == position.lat && viewport.centreLng() == position.lng) {
            return false;
        }
        viewport.centreOn(position.lat, position.lng);
        return true;
    }

    /** Starting a trip follows the vehicle again; true when the mode changed. */
    boolean onNavigating(boolean navigating, CarMapViewport viewport) {
        boolean changed = navigating != mNavigating || (navigating && !mFollowing);
        mNavigating = navigating;
        if (navigating) {
            mFollowing = true;
        }
        return changed;
    }

    /** Follows the vehicle again and centres on it when there is a fix. */
    void recentre(CarPosition position, CarMapViewport viewport) {
        mFollowing = true;
        if (position != null) {
            viewport.centreOn(position.lat, position.lng);
        }
    }
}
