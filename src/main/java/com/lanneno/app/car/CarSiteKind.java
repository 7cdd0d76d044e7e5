package com.lanneno.app.car;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One place that decides which kind of site a station is, so the car's Fuel and EV views can never
 * disagree about the same station.
 *
 * <p>A brand alone counts as a charging site only when it belongs to an EV-only network; an unknown
 * brand or a fuel brand does not.
 */
final class CarSiteKind {
    private CarSiteKind() {}

    /** Networks that sell only electricity. */
    static final Set<String> EV_ONLY_BRANDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "tesla",
            "chargefox",
            "exploren",
            "chargepoint",
            "jolt",
            "evup",
            "evie networks",
            "everty",
            "agl", "nrma",
            "independent ev")));

    /** True for a charging site by brand alone - only for EV-only brands, and never when excluded. */
    static boolean isChargingSite(@Nullable String brand, boolean excluded) {
        // Exclusion wins over any brand.
        if (excluded) return false;
        // Compared trimmed and lower-cased in Locale.US, so " Tesla " matches. Null becomes "",
        // which is not in the set. Entries must stay lower-case to be found.
        return EV_ONLY_BRANDS.contains(brand == null ? "" : brand.trim().toLowerCase(Locale.US));
    }
}
