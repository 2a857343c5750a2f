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
}
