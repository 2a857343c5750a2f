package com.renvaren.dmdplayground.osm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The switch for community improvement suggestions, read from one small JSON document:
 *
 * <pre>
 * { "enabled": false,                                     // missing or false = feature off
 *   "paused": [[latMin, lonMin, latMax, lonMax], ...] }   // regions to stay silent in
 * </pre>
 */
final class SuggestionSwitch {

    final boolean enabled;
    /** Compact JSON array of bounding boxes, in the format read by {@link #pausedAt(String, double, double)}. */
    final String pausedJson;

    private SuggestionSwitch(boolean enabled, String pausedJson) {
        this.enabled = enabled;
        this.pausedJson = pausedJson;
    }

    /** @throws JSONException when unreadable. */
    static SuggestionSwitch parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing or non-array "paused" becomes "[]". A missing "enabled" means off.
        JSONArray paused = o.optJSONArray("paused");
        return new SuggestionSwitch(o.optBoolean("enabled", false),
                paused != null ? paused.toString() : "[]");
    }

    static boolean pausedAt(String pausedJson, double lat, double lon) {
        // pausedAt re-parses the stored text on every call. A null or empty string means not
        // paused.
        if (pausedJson == null || pausedJson.isEmpty()) return false;
        try {
            JSONArray boxes = new JSONArray(pausedJson);
            for (int i = 0; i < boxes.length(); i++) {
                JSONArray b = boxes.optJSONArray(i);
                // Entries that are not arrays, or that have fewer than four values, are skipped.
                // Values past the fourth are ignored.
                if (b == null || b.length() < 4) continue;
                // Box edges are inclusive. A non-numeric corner throws and ends the scan with
                // false, even if a later box would match.
                if (lat >= b.getDouble(0) && lon >= b.getDouble(1)
                        && lat <= b.getDouble(2) && lon <= b.getDouble(3)) {
                    return true;
                }
            }
        } catch (JSONException ignored) {
            // Unreadable data counts as not paused.
        }
        return false;
    }
}
