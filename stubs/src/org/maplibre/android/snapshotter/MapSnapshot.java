/* Stand-in for MapLibre's MapSnapshot: the rendered bitmap. */
package org.maplibre.android.snapshotter;

import android.graphics.Bitmap;

public class MapSnapshot {
    private final Bitmap mBitmap;

    MapSnapshot(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
