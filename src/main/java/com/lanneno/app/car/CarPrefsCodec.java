package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.List;

/**
 * The separators the car's stores write between rows (U+001E) and fields (U+001F, with U+001D and
 * U+001C inside a field), and the helpers that keep stored text from breaking them.
 */
final class CarPrefsCodec {

    private CarPrefsCodec() {
    }

    /** The text with every separator character removed; "" for null. */
    static String clean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '\u001c' || c > '\u001f') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Splits on {@code separator}, keeping empty cells so field positions stay aligned. */
    static List<String> split(String text, char separator) {
        List<String> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                out.add(text.substring(start, i));
                start = i + 1;
            }
        }
        out.add(text.substring(start));
        return out;
    }

    /** The non-empty rows of a stored value; empty for null or "". */
    static List<String> rows(String raw) {
        List<String> out = new ArrayList<>();
        for (String row : split(raw, '\u001e')) {
            if (!row.isEmpty()) {
                out.add(row);
            }
        }
        return out;
    }
}
