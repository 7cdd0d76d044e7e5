package com.lanneno.app.car;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps raw station-brand strings to a short label for the Car cluster: known brands resolve from a
 * table; otherwise a word-initial acronym or the first word is derived, at most
 * {@value #MAX_CHARS} chars. The label is for display only.
 */
final class CarBrandMark {

    private CarBrandMark() {}

    /** Longest derived label. */
    static final int MAX_CHARS = 5;

    // Pre-folded keys (a-z0-9 only, matching fold()). No-chain inputs return null.
    private static final Map<String, String> MARKS = new HashMap<>();

    static {
        // Keys must already be folded: "7-Eleven" becomes "7eleven" and "IOR Pty Ltd" becomes
        // "iorptyltd".
        MARKS.put("bp", "BP");
        MARKS.put("ampol", "AMPOL");
        MARKS.put("egampol", "EG");
        MARKS.put("ampolfoodary", "AMPOL");
        MARKS.put("7eleven", "7-11");
        MARKS.put("reddyexpress", "REDDY");
        MARKS.put("colesexpress", "REDDY");
        MARKS.put("caltex", "CTX");
        MARKS.put("united", "UTD");
        MARKS.put("unitedpetroleum", "UTD");
        MARKS.put("mobil", "MOBIL");
        MARKS.put("shell", "SHELL");
        MARKS.put("liberty", "LIB");
        MARKS.put("metrofuel", "METRO");
        MARKS.put("metro", "METRO");
        MARKS.put("metropetroleum", "METRO");
        MARKS.put("z", "Z");
        MARKS.put("ontherun", "OTR");
        MARKS.put("otr", "OTR");
        MARKS.put("gull", "GULL");
        MARKS.put("gas", "GAS");
        MARKS.put("pearlenergy", "PEARL");
        MARKS.put("npd", "NPD");
        MARKS.put("iorptyltd", "IOR");
        MARKS.put("iorgroup", "IOR");
        MARKS.put("challenge", "CHLNG");
        MARKS.put("waitomo", "WTMO");
        MARKS.put("astron", "ASTRN");
        MARKS.put("alliedpetroleum", "ALLD");
        MARKS.put("vibe", "VIBE");
        MARKS.put("puma", "PUMA");
        MARKS.put("pumaenergy", "PUMA");
        MARKS.put("speedway", "SPDWY");
        MARKS.put("apcoservicestations", "APCO");
        MARKS.put("apco", "APCO");
        MARKS.put("xconvenience", "X");
        MARKS.put("ugo", "U-GO");
    }

    /**
     * Compares folded keys, so "Independent EV" and "UNBRANDED" both match.
     */
    private static boolean isNoChain(String key) {
        return key.equals("independent") || key.equals("independentev") || key.equals("unbranded")
                || key.equals("other");
    }

    /** Fold to {@code [a-z0-9]} only; null -> "". Locale-stable. Word splitting uses the original string. */
    static String fold(String in) {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder(in.length());
        // Locale.US keeps lowercasing independent of the device locale. Every char outside a-z and
        // 0-9 is then dropped, accented letters included.
        String lower = in.toLowerCase(Locale.US);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Short label for a raw station-brand name, or {@code null} when blank or a no-chain brand.
     * Pure, thread-safe, no Android deps.
     */
    static String shortFor(String brand) {
        String fold = fold(brand);
        if (fold.isEmpty()) return null;
        // No-chain names are checked before the table and never reach derive.
        if (isNoChain(fold)) return null;
        String curated = MARKS.get(fold);
        if (curated != null) return curated;
        // derive gets the raw brand, since folding has already removed the spaces it splits on.
        return derive(brand);
    }

    /**
     * Mechanical word-initial acronym, capped at {@value #MAX_CHARS}. 3+ words -> each alnum word's
     * first letter ("Caltex Woolworths Metro" -> "CWM"); 1-2 words -> the first word as a whole,
     * folded to {@code [a-z0-9]}, upper-cased and cut to {@value #MAX_CHARS} chars.
     */
    private static String derive(String brand) {
        // Trimmed first so a leading space does not produce an empty first word.
        String b = brand == null ? "" : brand.trim();
        if (b.isEmpty()) return null;
        String[] words = b.split("\\s+");
        StringBuilder acronym = new StringBuilder();
        int alphaWords = 0;
        for (String w : words) {
            String folded = fold(w);
            if (folded.isEmpty()) continue; // pure punctuation ("&", "-") carries no word
            alphaWords++;
            // Only the first five word initials are kept, however many words there are.
            if (acronym.length() < MAX_CHARS) acronym.append(Character.toUpperCase(folded.charAt(0)));
        }
        if (alphaWords == 0) return null;
        if (alphaWords >= 3) return acronym.toString();
        // 1-2 words: the first word as a whole.
        String whole = fold(words[0]).toUpperCase(Locale.US);
        // The first word may be pure punctuation. "& Fuel" has one alnum word, but the first word
        // folds to empty, so the result is "F".
        if (whole.isEmpty()) return acronym.toString();
        return whole.length() <= MAX_CHARS ? whole : whole.substring(0, MAX_CHARS);
    }
}
