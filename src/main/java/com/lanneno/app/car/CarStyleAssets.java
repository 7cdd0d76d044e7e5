package com.lanneno.app.car;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The basemap's styles: the bundled night style asset, and the online day style otherwise.
 */
final class CarStyleAssets {

    private static final String TAG = "CarStyleAssets";

    private CarStyleAssets() {
    }

    /** The style's name: the bundled asset at night, the day style's address by day. */
    static String nameFor(boolean night) {
        return night ? CarMapChrome.STYLE_SOURCE_NIGHT : CarMapChrome.STYLE_URL;
    }

    /** The bundled style's JSON for night, null by day or when the asset can't be read. */
    static String load(Context context, boolean darkMode) {
        if (!darkMode) {
            return null;
        }
        try (InputStream in = context.getAssets().open(CarMapChrome.STYLE_SOURCE_NIGHT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "Night style unavailable", e);
            return null;
        }
    }
}
