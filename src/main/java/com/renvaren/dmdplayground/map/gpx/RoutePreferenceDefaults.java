package com.renvaren.dmdplayground.map.gpx;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the routing preferences JSON, which holds up to three arrays:
 *
 * <ul>
 *   <li>{@code roadPriority}  — array of {@code {road, enabled}}</li>
 *   <li>{@code trackGrades}   — array of {@code {grade, enabled}}</li>
 *   <li>{@code smoothness}    — array of {@code {smoothness, enabled}}</li>
 * </ul>
 *
 * <p>Missing or empty arrays are filled with defaults in which the first entries are enabled
 * and the rest disabled.
 */
public abstract class RoutePreferenceDefaults {

    /** {key, attribute name, values, number of leading values enabled by default}. */
    public static final Object[][] preferenceSpecs = new Object[][]{
            // {@code {road, enabled}} — first 9 enabled
            {"roadPriority",  "road",      new String[]{"track","unclassified","tertiary","secondary","service","residential","primary","trunk","motorway","path","bridleway"}, 9},
            // {@code {grade, enabled}} — first 4 enabled
            {"trackGrades",   "grade",     new String[]{"unspecified","grade1","grade2","grade3","grade4","grade5"}, 4},
            // {@code {smoothness, enabled}} — first 4 enabled
            {"smoothness",    "smoothness",new String[]{"excellent","good","intermediate","bad","very_bad","horrible","impassable"}, 4},
    };

    /**
     * Reports whether every item of the {@code roadPriority} array is explicitly disabled.
     * Returns {@code false} when the key is absent, empty or malformed.
     */
    public static boolean isRoadPriorityDisabled(@Nullable String prefsJson) {
        // Null or empty input is never treated as disabled.
        if (prefsJson == null || prefsJson.isEmpty()) return false;
        try {
            JSONObject obj = new JSONObject(prefsJson);
            JSONArray arr = obj.optJSONArray("roadPriority");
            if (arr == null || arr.length() == 0) return false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                // A non-object item means the array is not fully disabled.
                if (item == null) return false;
                // An item without "enabled" counts as on, so only explicit false values disable.
                if (item.optBoolean("enabled", true)) return false; // any still on → enabled
            }
            return true; // every item explicitly off → disabled
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Inserts defaults for any of the three preferences missing or empty from
     * {@code prefsJson}. Returns either the original string (when nothing was missing) or a new
     * JSON string with the missing keys filled in. Never throws — malformed JSON is returned
     * unchanged.
     */
    @Nullable
    public static String withDefaultPreferences(@Nullable String prefsJson) {
        // Null and empty strings are returned as they are; no defaults are added to them.
        if (prefsJson == null || prefsJson.isEmpty()) return prefsJson;
        try {
            JSONObject obj = new JSONObject(prefsJson);
            boolean dirty = false;
            for (Object[] spec : preferenceSpecs) {
                String key = (String) spec[0];
                JSONArray existing = obj.optJSONArray(key);
                // An empty array is treated like a missing one and replaced.
                if (existing != null && existing.length() > 0) continue; // present + non-empty
                String attr   = (String) spec[1];
                String[] vals = (String[]) spec[2];
                // For roadPriority 9 of 11 roads start enabled; path and bridleway start off.
                int firstOnCount = (Integer) spec[3];
                JSONArray defaults = new JSONArray();
                for (int i = 0; i < vals.length; i++) {
                    // Each item looks like {"road":"track","enabled":true}.
                    defaults.put(new JSONObject()
                            .put(attr, vals[i])
                            .put("enabled", i < firstOnCount));
                }
                obj.put(key, defaults);
                dirty = true;
            }
            // With nothing added, the caller's original text comes back untouched rather than
            // re-serialised.
            return dirty ? obj.toString() : prefsJson;
        } catch (Exception ignored) {
            return prefsJson;
        }
    }
}
