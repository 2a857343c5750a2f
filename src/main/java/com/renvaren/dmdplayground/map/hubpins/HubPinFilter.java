package com.renvaren.dmdplayground.map.hubpins;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Client-side filtering rules for the online pins: range, hidden categories and
 * excluded locations.
 */
public abstract class HubPinFilter {

    /** Proximity range presets. COUNTRY means "pins inside the current country". */
    public enum DistanceRange {
        /**
         * value is the persisted preference string. Changing it orphans stored settings, which
         * then read back as KM250.
         */
        ALL("all", 0),
        COUNTRY("country", 0),
        KM100("100", 100),
        KM250("250", 250),
        KM500("500", 500),
        KM1000("1000", 1000);

        public final String value;
        /** Radius in km; 0 = no radius limit (COUNTRY uses the country name instead). */
        public final int km;

        DistanceRange(String value, int km) {
            this.value = value;
            this.km = km;
        }

        public static DistanceRange[] all() {
            return new DistanceRange[]{ALL, COUNTRY, KM100, KM250, KM500, KM1000};
        }

        /**
         * Unknown or null values fall back to KM250, the same default the layer store uses.
         */
        public static DistanceRange fromValue(String value) {
            for (DistanceRange range : values()) {
                if (range.value.equals(value)) {
                    return range;
                }
            }
            return KM250;
        }
    }

    /**
     * True when at least one of the pin's categories is not in the given set of
     * hidden categories (pins without categories count as "Other").
     */
    public static boolean matchesFilter(HubPin pin, Set activeEnabledValues) {
        // An empty or null hidden set shows every pin.
        if (activeEnabledValues == null || activeEnabledValues.isEmpty()) {
            return true;
        }
        if (pin.categories.isEmpty()) {
            return !activeEnabledValues.contains("Other");
        }
        // A pin stays visible if any subtype survives. With hidden {Cave}, ["Cave","Foo"] stays
        // because "Foo" maps to Other.
        for (String raw : (List<String>) pin.categories) {
            if (!activeEnabledValues.contains(pin.category.matchCategory(raw))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Great-circle distance in km between two coordinates (Haversine).
     */
    public static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // 6371.0088 km is the mean Earth radius. One degree of latitude comes out at about 111.19
        // km.
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Applies the full client-side filter (range + categories + excluded locations)
     * to the pins and returns the survivors.
     *
     * @param lat                      map centre latitude
     * @param lng                      map centre longitude
     * @param countryLabel             current country name ("" when unknown)
     * @param activeEnabledValues      hidden categories
     * @param excludedLocationKeys     excluded pin ids and "@"-prefixed location keys
     */
    public static List filterPins(List pins, DistanceRange range,
                                           boolean countryKnown,
                                           double lat, double lng, String countryLabel,
                                           Set activeEnabledValues,
                                           Set excludedLocationKeys) {
        List kept = new ArrayList();
        if (pins == null) {
            return kept;
        }
        int radius = range.km;
        String query = (countryLabel != null && !countryLabel.trim().isEmpty())
                ? countryLabel.trim().toLowerCase(Locale.ROOT) : null;
        // COUNTRY with no country name behaves like a 500 km radius.
        if (radius <= 0 && range == DistanceRange.COUNTRY && query == null) {
            radius = 500;
        }
        // When countryKnown is false, every radius mode returns nothing, including that 500 km
        // fallback. ALL and named-country COUNTRY continue.
        if (radius > 0 && !countryKnown) {
            return kept;
        }
        // An exclusion matches either the server id or the title+coordinate key built by
        // locationKey.
        boolean hasExclusions = excludedLocationKeys != null && !excludedLocationKeys.isEmpty();
        for (HubPin pin : (List<HubPin>) pins) {
            // Exclusions first.
            if (hasExclusions
                    && (excludedLocationKeys.contains(pin.id) || excludedLocationKeys.contains(locationKey(pin.title, pin.latitude, pin.longitude)))) {
                continue;
            }
            if (!matchesFilter(pin, activeEnabledValues)) {
                continue;
            }
            if (radius > 0) {
                if (haversineKm(lat, lng, pin.latitude, pin.longitude) > radius) {
                    continue;
                }
            } else if (range == DistanceRange.COUNTRY) {
                // query is never null here, because COUNTRY without a name was turned into a
                // radius above.
                if (pin.country != null && !isWorldwide(pin.country)) {
                    // Server country known: exact match.
                    if (!pin.country.toLowerCase(Locale.ROOT).equals(query)) {
                        continue;
                    }
                } else if (countryKnown) {
                    // Pin country missing or worldwide: fall back to the 250 km
                    // radius around the map center.
                    if (haversineKm(lat, lng, pin.latitude, pin.longitude) > 250) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            kept.add(pin);
        }
        return kept;
    }

    /**
     * country must be non-null. Case is ignored, but surrounding spaces are not.
     */
    public static boolean isWorldwide(String country) {
        String value = country.toLowerCase(Locale.ROOT);
        return value.equals("all countries") || value.equals("worldwide");
    }

    /** Stable key of the locations exclusion list ("@" prevents ID collisions). */
    public static String locationKey(String title, double lat, double lng) {
        // Coordinates are rounded to 4 decimals, about 11 m. For example, " Cave X " at 45.123456,
        // 7.5 gives "@cave x|451235|75000".
        return "@" + (title != null ? title.trim().toLowerCase(Locale.ROOT) : "") + "|"
                + Math.round(lat * 10000) + "|" + Math.round(lng * 10000);
    }

    /** Query buffer in km: a tenth of the radius (500 km when unlimited), at least 5 km. */
    public static double bufferKm(DistanceRange range) {
        // KM100 gives 10 km, KM1000 gives 100 km, and ALL and COUNTRY give 50 km. The 5 km floor
        // only matters for radii below 50 km.
        int radius = range.km > 0 ? range.km : 500;
        return Math.max(5, radius / 10.0);
    }
}
