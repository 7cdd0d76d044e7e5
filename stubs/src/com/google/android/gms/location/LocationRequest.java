/* Stand-in for Play services' LocationRequest: the shortest interval between updates. */
package com.google.android.gms.location;

/**
 * Unlike Play services, this builder ignores the priority and keeps only an interval.
 */
public final class LocationRequest {
    final long minUpdateIntervalMillis;

    LocationRequest(long minUpdateIntervalMillis) {
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    public static final class Builder {
        private long mMinInterval;

        public Builder(int priority, long intervalMillis) {
            mMinInterval = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            mMinInterval = millis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(mMinInterval);
        }
    }
}
