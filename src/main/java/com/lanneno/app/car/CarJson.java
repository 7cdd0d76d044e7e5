/*
 * Converts between JSON text and plain Java values. Objects become LinkedHashMap in source key
 * order, arrays become ArrayList, every number becomes a Double, true and false become Boolean,
 * and null stays null. parse runs a recursive-descent reader over one string with one shared
 * cursor, and each reader method leaves the cursor just past what it consumed. The static
 * accessors pull typed fields out of parsed maps, and write turns such values back into text.
 */
package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Minimal JSON reader and writer. */
final class CarJson {
    private final String mText;
    /**
     * The cursor into mText, which only the reader methods move.
     */
    private int mAt;

    private CarJson(String text) { mText = text; }

    static Object parse(String s) {
        if (s == null) return null;
        try {
            CarJson p = new CarJson(s);
            Object root = p.value();
            p.ws();
            // Trailing non-whitespace makes the whole text invalid, so "1 2" gives null; a
            // document that is only the literal null also gives null, the same as a failure.
            return p.mAt == s.length() ? root : null;
        } catch (RuntimeException unparseable) {
            return null;
        }
    }

    // ---- accessors: every one returns something the caller can use without throwing ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o, String key) {
        Object v = (o instanceof Map) ? ((Map<String, Object>) o).get(key) : null;
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o, String key) {
        Object v = (o instanceof Map) ? ((Map<String, Object>) o).get(key) : null;
        // A missing or non-array value gives a new empty list, so callers can iterate without
        // checking for null.
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
    }

    static String str(Object o, String key) {
        Object v = (o instanceof Map) ? ((Map<?, ?>) o).get(key) : null;
        return v instanceof String ? (String) v : null;
    }

    static double num(Object o, String key, double def) {
        Object v = (o instanceof Map) ? ((Map<?, ?>) o).get(key) : null;
        // Only Double counts, which is what the reader makes for every number; any other Number
        // type gives def.
        return v instanceof Double ? (Double) v : def;
    }

    static boolean bool(Object o, String key, boolean def) {
        Object v = (o instanceof Map) ? ((Map<?, ?>) o).get(key) : null;
        return v instanceof Boolean ? (Boolean) v : def;
    }

    // ---- writer ----

    /** Unknown objects are written as their string form. */
    static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        writeTo(sb, o);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void writeTo(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            writeString(sb, (String) o);
        } else if (o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Double) {
            double d = (Double) o;
            // Whole numbers below 1e15 in magnitude are written without a fraction, so 3.0 gives
            // "3" while 2.5 stays "2.5".
            if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeString(sb, e.getKey());
                sb.append(':');
                writeTo(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<Object>) o) {
                if (!first) sb.append(',');
                first = false;
                writeTo(sb, item);
            }
            sb.append(']');
        } else {
            writeString(sb, String.valueOf(o));
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---- reader ----

    private Object value() {
        ws();
        if (mAt >= mText.length()) throw new IllegalStateException("eof");
        char c = mText.charAt(mAt);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (c == 't') return literal("true", Boolean.TRUE);
        if (c == 'f') return literal("false", Boolean.FALSE);
        if (c == 'n') return literal("null", null);
        // Anything that does not start an object, array, string or literal goes to number, which
        // throws if no number characters follow.
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> out = new LinkedHashMap<>();
        mAt++;
        ws();
        // On unterminated input peek reads past the end and throws, and parse turns that into
        // null.
        if (peek() == '}') { mAt++; return out; }
        for (;;) {
            ws();
            String key = string();
            ws();
            expect(':');
            // A repeated key replaces the earlier value but keeps the first key's place in the
            // map.
            out.put(key, value());
            ws();
            char c = mText.charAt(mAt++);
            if (c == '}') return out;
            // Each member must be followed by ',' or '}'; "{"a":1,}" fails because string() then
            // expects a quote and finds '}'.
            if (c != ',') throw new IllegalStateException("object");
        }
    }

    private List<Object> array() {
        List<Object> out = new ArrayList<>();
        mAt++;
        ws();
        if (peek() == ']') { mAt++; return out; }
        for (;;) {
            out.add(value());
            ws();
            char c = mText.charAt(mAt++);
            if (c == ']') return out;
            // Arrays follow the same rule; "[1,]" fails because value then meets ']' and number
            // finds no number characters.
            if (c != ',') throw new IllegalStateException("array");
        }
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        for (;;) {
            char c = mText.charAt(mAt++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            char e = mText.charAt(mAt++);
            switch (e) {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(mText.substring(mAt, mAt + 4), 16));
                    mAt += 4;
                    break;
                default: throw new IllegalStateException("escape");
            }
        }
    }

    private Double number() {
        int start = mAt;
        while (mAt < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mAt)) >= 0) mAt++;
        if (start == mAt) throw new IllegalStateException("number");
        return Double.parseDouble(mText.substring(start, mAt));
    }

    private Object literal(String word, Object v) {
        // Only the prefix is checked, so "trueX" reads true and leaves 'X' for the caller to
        // reject.
        if (!mText.startsWith(word, mAt)) throw new IllegalStateException(word);
        mAt += word.length();
        return v;
    }

    /**
     * Only space, tab, CR and LF count as whitespace.
     */
    private void ws() {
        while (mAt < mText.length() && " \t\r\n".indexOf(mText.charAt(mAt)) >= 0) mAt++;
    }

    private char peek() { return mText.charAt(mAt); }

    private void expect(char c) {
        if (mText.charAt(mAt++) != c) throw new IllegalStateException("expected " + c);
    }
}
