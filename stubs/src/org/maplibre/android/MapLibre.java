/*
 * Stand-in for MapLibre's entry point (its native renderer can't run here): only what the car's
 * basemap calls. It holds the application context and nothing else.
 */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre sInstance;
    private final Context mContext;

    private MapLibre(Context context) {
        mContext = context;
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MapLibre(context.getApplicationContext());
        }
        return sInstance;
    }
}
