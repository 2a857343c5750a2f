/*
 * Saves and reads each road class's minimum zoom in the private "road_zoom_prefs" store under keys
 * of the form "road_zoom_<road>", scoped to the active profile through ProfileManager. Reads try
 * the scoped key first and, on profile slot 0 only, fall back to the unscoped key. Writes always
 * use the scoped key, and clearZooms removes both forms on slot 0. getZoom treats a stored result
 * of 0 as unset and falls back to the road's defaultZoom from RoadTypes.
 */
package com.renvaren.dmdplayground.map.road;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.offline.ZoomLevels;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RoadZoomStore {

    private static final String PREF_PREFIX = "road_zoom_";

    public final SharedPreferences prefs;
    public final Context context;

    public RoadZoomStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("road_zoom_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Stored zoom for this road type, or its defaultZoom when unset (13 for unknown roads).
     */
    public int getZoom(String roadType) {
        int minZoom = getStoredZoom(roadType);
        if (minZoom == 0) {
            RoadTypes.RoadType rt = RoadTypes.getRoad(roadType);
            // When unset, steps returns its defaultZoom 16, and a name missing from RoadTypes
            // returns 13.
            minZoom = rt != null ? rt.defaultZoom : 13;
        }
        return minZoom;
    }

    /**
     * Every road type with a stored zoom, mapped to that zoom.
     */
    public Map getAllZooms() {
        // LinkedHashMap keeps RoadTypes registration order; roads without a stored value are left
        // out.
        Map minZooms = new LinkedHashMap();
        for (RoadTypes.RoadType rt : (List<RoadTypes.RoadType>) RoadTypes.getAllRoads()) {
            int minZoom = getStoredZoom(rt.name);
            if (minZoom != 0) {
                minZooms.put(rt.name, minZoom);
            }
        }
        return minZooms;
    }

    public int getStoredZoom(String roadType) {
        // Reads with a default of 0 and passes the value through ZoomLevels.nextLevelAtLeast
        // before callers test it against 0.
        return ZoomLevels.nextLevelAtLeast(readZoom(PREF_PREFIX + roadType, 0));
    }

    public final boolean isLegacyProfile() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /**
     * The key depends on the profile that is active at call time, so switching profiles changes
     * which entries are read and written.
     */
    public final String prefKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    // Reads the profile-scoped key, falling back to the unscoped key on the first profile slot.
    public final int readZoom(String key, int defaultValue) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getInt(scoped, defaultValue);
        }
        if (isLegacyProfile() && prefs.contains(key)) {
            return prefs.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Removes every stored road zoom, including the unscoped keys on the first profile slot.
     */
    public void clearZooms() {
        SharedPreferences.Editor editor = prefs.edit();
        boolean legacy = isLegacyProfile();
        for (RoadTypes.RoadType rt : (List<RoadTypes.RoadType>) RoadTypes.getAllRoads()) {
            editor.remove(prefKey(PREF_PREFIX + rt.name));
            if (legacy) {
                // Unscoped keys are read only on slot 0, so they are removed only there.
                editor.remove(PREF_PREFIX + rt.name);
            }
        }
        editor.apply();
    }

    public void setZoom(String roadType, int minZoom) {
        RoadTypes.RoadType rt = RoadTypes.getRoad(roadType);
        if (rt != null && rt.aliases != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // For example, setZoom("trunk", 9) writes 9 for both trunk and its alias trunk_link in
            // a single apply.
            editor.putInt(prefKey(PREF_PREFIX + roadType), minZoom);
            for (String alias : rt.aliases) {
                editor.putInt(prefKey(PREF_PREFIX + alias), minZoom);
            }
            editor.apply();
        } else {
            prefs.edit().putInt(prefKey(PREF_PREFIX + roadType), minZoom).apply();
        }
    }
}
