package com.renvaren.dmdplayground.osm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pause settings: whether enabled, and the paused areas as a JSON array string. */
public final class PauseZones {
    public final boolean enabled;
    public final String paused;

    public PauseZones(boolean enabled, String paused) {
        this.enabled = enabled;
        this.paused = paused;
    }

    /**
     * A missing "paused" array becomes "[]" and a missing "enabled" becomes false. Malformed JSON
     * throws.
     */
    public static PauseZones parse(String json) throws JSONException {
        JSONObject control = new JSONObject(json);
        JSONArray paused = control.optJSONArray("paused");
        return new PauseZones(control.optBoolean("enabled", false),
                paused != null ? paused.toString() : "[]");
    }

    /** True when the point lies in any [minLat, minLon, maxLat, maxLon] area of {@code paused}. */
    public static boolean isInPausedZone(String paused, double lat, double lon) {
        if (paused == null || paused.isEmpty()) return false;
        // Malformed JSON or a non-numeric bound ends the scan with false, even if a later area
        // would match.
        try {
            JSONArray areas = new JSONArray(paused);
            for (int i = 0; i < areas.length(); i++) {
                JSONArray area = areas.optJSONArray(i);
                // Bounds are inclusive. Entries that are not arrays or hold fewer than four values
                // are skipped.
                if (area != null && area.length() >= 4
                        && lat >= area.getDouble(0) && lon >= area.getDouble(1)
                        && lat <= area.getDouble(2) && lon <= area.getDouble(3)) {
                    return true;
                }
            }
        } catch (JSONException ignored) {}
        return false;
    }
}
