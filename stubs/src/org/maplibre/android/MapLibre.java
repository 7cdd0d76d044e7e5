/*
 * Stand-in for MapLibre's entry point (its native renderer can't run here): only what the car's
 * basemap calls, which needs nothing set up.
 */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre sInstance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MapLibre();
        }
        return sInstance;
    }
}
