/*
 * Holds pause settings parsed from a JSON object: the enabled flag, the "paused" array kept as
 * JSON text, and the "types" array reduced to a comma-separated list of known POI category keys.
 */
package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PauseSettings {
    public final boolean enabled;
    public final String paused;
    public final String types;

    public PauseSettings(boolean e, String p, String t) {
        this.enabled = e;
        this.paused = p;
        this.types = t;
    }

    public static PauseSettings parse(String json) throws JSONException {
        String types;
        JSONObject o = new JSONObject(json);
        JSONArray p = o.optJSONArray("paused");
        JSONArray t = o.optJSONArray("types");
        StringBuilder kinds = new StringBuilder();
        // With no "types" array, kinds stays empty. An array holding no known key gives "-"
        // instead, so the two cases stay distinct.
        if (t != null) {
            for (int i = 0; i < t.length(); i++) {
                String key = t.optString(i, "").trim();
                if (!key.isEmpty() && PoiCategories.findCategory(key) != null) {
                    if (kinds.length() > 0) kinds.append(',');
                    kinds.append(key);
                }
            }
            if (kinds.length() == 0) kinds.append('-');
        }
        boolean enabled = o.optBoolean("enabled", false);
        if (p != null) {
            types = p.toString();
        } else {
            types = "[]";
        }
        return new PauseSettings(enabled, types, kinds.toString());
    }

    /**
     * Returns null for null or empty text. Parts are not trimmed here, and each one must be found
     * by PoiCategories.findCategory to be kept.
     */
    public static List parseTypeList(String types) {
        if (types == null || types.isEmpty()) return null;
        List list = new ArrayList();
        for (String part : types.split(",")) {
            if (PoiCategories.findCategory(part) != null) list.add(part);
        }
        return list;
    }
}
