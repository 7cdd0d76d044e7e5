package com.lanneno.app.car;

import java.util.HashMap;
import java.util.Map;

/**
 * Brand colours for the short marks of {@link CarBrandMark}, with ink chosen by
 * {@link CarPalette}'s contrast check so the mark stays readable.
 */
final class CarBrandSwatch {

    /** Ground, ink and an optional accent rule (0 for none). */
    static final class Swatch {
        final int bg;
        final int ink;
        final int accent;

        Swatch(int bg, int ink, int accent) {
            this.bg = bg;
            this.ink = ink;
            this.accent = accent;
        }
    }

    private static final Map<String, Swatch> SWATCHES = new HashMap<>();

    static {
        put("BP", 0xFF007F00, 0xFFFFE600);
        put("AMPOL", 0xFF003A80, 0xFFE4002B);
        put("SHELL", 0xFFFFD500, 0xFFDD1D21);
        put("CTX", 0xFFE4002B, 0);
        put("UTD", 0xFF00337F, 0xFFFFD200);
        put("MOBIL", 0xFF0A3C8C, 0xFFE4002B);
        put("7-11", 0xFF008163, 0xFFF47920);
        put("LIB", 0xFF1E3F94, 0);
        put("Z", 0xFFF26522, 0);
        put("PUMA", 0xFFD9272E, 0);
    }

    private CarBrandSwatch() {
    }

    private static void put(String mark, int bg, int accent) {
        int ink = CarPalette.readableAsText(0xFFFFFFFF, bg) ? 0xFFFFFFFF : 0xFF0E0C09;
        SWATCHES.put(mark, new Swatch(bg, ink, accent));
    }

    /** The brand's swatch, or null for a mark without one. */
    static Swatch forMark(String mark) {
        return mark == null ? null : SWATCHES.get(mark);
    }
}
