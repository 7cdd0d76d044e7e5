/* Stand-in for Play services' LocationRequest: priority and update intervals. */
package com.google.android.gms.location;

public final class LocationRequest {
    final int priority;
    final long intervalMillis;
    final long minUpdateIntervalMillis;

    LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    public static final class Builder {
        private final int mPriority;
        private final long mInterval;
        private long mMinInterval;

        public Builder(int priority, long intervalMillis) {
            mPriority = priority;
            mInterval = intervalMillis;
            mMinInterval = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            mMinInterval = millis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(mPriority, mInterval, mMinInterval);
        }
    }
}
