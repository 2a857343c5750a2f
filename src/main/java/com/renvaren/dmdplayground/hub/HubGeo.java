package com.renvaren.dmdplayground.hub;

import org.json.JSONObject;

/** Geographic values of hub entries as the server sends them. */
public final class HubGeo {
    private HubGeo() { }

    /**
     * Region of a hub entry from its raw JSON value: null when absent, JSON null or blank; a value
     * naming one of {@link FilterOptions#MATCH_REGION} in any case gets that list's spelling, any
     * other value is kept as sent (trimmed).
     */
    public static String regionValue(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        String text = value.toString().trim();
        if (text.isEmpty()) return null;
        for (String region : FilterOptions.MATCH_REGION) {
            if (region.equalsIgnoreCase(text)) return region;
        }
        return text;
    }

    /** "region, country" from the parts that are not blank; null when both are. */
    public static String formatLocation(String region, String country) {
        boolean hasRegion = region != null && !region.trim().isEmpty();
        boolean hasCountry = country != null && !country.trim().isEmpty();
        if (hasRegion && hasCountry) return region.trim() + ", " + country.trim();
        if (hasRegion) return region.trim();
        return hasCountry ? country.trim() : null;
    }
}
