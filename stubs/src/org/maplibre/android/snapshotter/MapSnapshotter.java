/*
 * Stand-in for MapLibre's MapSnapshotter (its native renderer can't run here): only the members
 * the car's basemap calls. A snapshot is a plain bitmap of the asked size, filled with the
 * style's background colour (a light ground for a style given only by URL), delivered on the
 * main thread through the callbacks as the real one delivers it.
 */
package org.maplibre.android.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each start call posts to the main looper; size is the option size times the pixel ratio,
 * rounded, so 200 by 100 at 1.5 gives 300 by 150, and a zero size or no camera goes to the error
 * handler.
 */
public class MapSnapshotter {
    private static final Pattern BACKGROUND =
            Pattern.compile("\"background-color\"\\s*:\\s*\"(#[0-9a-fA-F]{6})\"");
    private static final int URL_STYLE_GROUND = 0xFFF8F4F0;

    private final Options mOptions;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private CameraPosition mCamera;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public interface ErrorHandler {
        void onError(String error);
    }

    public static class Options {
        final int width;
        final int height;
        String styleJson;
        String styleUri;
        CameraPosition camera;
        float pixelRatio = 1f;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withStyleJson(String json) {
            styleJson = json;
            return this;
        }

        public Options withStyle(String uri) {
            styleUri = uri;
            return this;
        }

        public Options withCameraPosition(CameraPosition position) {
            camera = position;
            return this;
        }

        public Options withLogo(boolean logo) {
            return this;
        }

        public Options withPixelRatio(float ratio) {
            pixelRatio = ratio;
            return this;
        }
    }

    public MapSnapshotter(Context context, Options options) {
        mOptions = options;
        mCamera = options.camera;
    }

    public void setCameraPosition(CameraPosition position) {
        mCamera = position;
    }

    protected void addOverlay(MapSnapshot snapshot) {
    }

    public void start(SnapshotReadyCallback callback, ErrorHandler errorHandler) {
        mMain.post(() -> {
            int w = Math.round(mOptions.width * mOptions.pixelRatio);
            int h = Math.round(mOptions.height * mOptions.pixelRatio);
            if (w <= 0 || h <= 0 || mCamera == null) {
                errorHandler.onError("Nothing to render");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(ground());
            MapSnapshot snapshot = new MapSnapshot(bitmap);
            addOverlay(snapshot);
            callback.onSnapshotReady(snapshot);
        });
    }

    /**
     * Only a six-digit hex background colour counts; other forms fall back.
     */
    private int ground() {
        if (mOptions.styleJson != null) {
            Matcher m = BACKGROUND.matcher(mOptions.styleJson);
            if (m.find()) {
                return Color.parseColor(m.group(1));
            }
        }
        return URL_STYLE_GROUND;
    }
}
