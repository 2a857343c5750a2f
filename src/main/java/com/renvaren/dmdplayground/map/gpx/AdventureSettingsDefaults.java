package com.renvaren.dmdplayground.map.gpx;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default object lists (road priority, track grades, smoothness) for the
 * adventure routing settings.
 *
 * {@link #complete} seeds any list missing or empty in a persisted settings
 * object; lists already present are left untouched.
 */
public final class AdventureSettingsDefaults {

    private AdventureSettingsDefaults() { }

    // key, value field name, ordered values,
    // number of leading values that start enabled.
    private static final Object[][] LISTS = {
            { "roadPriority",
                    "road",
                    new String[] { "track", "unclassified", "tertiary", "secondary", "service",
                            "residential", "primary", "trunk", "motorway", "path", "bridleway" },
                    9 },
            { "trackGrades",
                    "grade",
                    new String[] { "unspecified", "grade1", "grade2", "grade3", "grade4", "grade5" },
                    4 },
            { "smoothness",
                    "smoothness",
                    new String[] { "excellent", "good", "intermediate", "bad", "very_bad",
                            "horrible", "impassable" },
                    4 }
    };

    /**
     * Adds every default list that is missing or empty in the given settings
     * JSON. Returns the input unchanged if it is null, empty, unparsable or
     * already complete.
     */
    public static String complete(String customProfileJson) {
        if (customProfileJson == null || customProfileJson.isEmpty()) {
            return customProfileJson;
        }
        try {
            JSONObject obj = new JSONObject(customProfileJson);
            boolean changed = false;
            for (Object[] def : LISTS) {
                String key = (String) def[0];
                JSONArray existing = obj.optJSONArray(key);
                // An empty array counts as missing and is replaced. A non-array value under the
                // key gives null here and is overwritten as well.
                if (existing != null && existing.length() > 0) {
                    continue;
                }
                String[] values = (String[]) def[2];
                // Only the leading entries start enabled. For roadPriority the first nine are on,
                // and path and bridleway are off.
                int enabled = (Integer) def[3];
                JSONArray list = new JSONArray();
                for (int i = 0; i < values.length; i++) {
                    list.put(new JSONObject()
                            .put((String) def[1], values[i])
                            .put("enabled", i < enabled));
                }
                obj.put(key, list);
                changed = true;
            }
            // The original string is returned when nothing was added, so its formatting is kept.
            return changed ? obj.toString() : customProfileJson;
        } catch (Exception e) {
            // Any parse or cast failure, including JSON that is not an object, leaves the input as
            // it was.
            return customProfileJson;
        }
    }

}
