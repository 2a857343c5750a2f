package com.renvaren.dmdplayground.map.poi;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.offline.ZoomLevels;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manages per-POI-type zoom level preferences.
 * Provides default zoom levels that users can override in settings.
 */
public class PoiZoomPrefs {

    public final SharedPreferences prefs;
    public final Context context;

    public PoiZoomPrefs(Context ctx) {
        // Keeping the application context stops this instance from holding on to a shorter-lived
        // caller context.
        this.context = ctx.getApplicationContext();
        this.prefs = context.getSharedPreferences("poi_zoom_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Get the zoom level for a specific POI type.
     * Returns the stored override, the default from PoiTypes, or 17 for unknown types.
     */
    public int getZoom(String poiKey) {
        // A resolved value of 0 counts as no override. The PoiTypes default comes next, then 17
        // for unregistered keys.
        int stored = getStoredZoom(poiKey);
        if (stored != 0) return stored;
        PoiTypes.Poi poi = PoiTypes.getPoi(poiKey);
        return poi != null ? poi.defaultZoom : 17;
    }

    public Map<String, Integer> getAllZooms() {
        Map<String, Integer> all = new LinkedHashMap<>();
        for (PoiTypes.Poi poi : PoiTypes.getAll()) {
            int zoom = getStoredZoom(poi.key);
            // Only non-zero results are kept, so the map holds overrides alone, in registration
            // order.
            if (zoom != 0) all.put(poi.key, zoom);
        }
        return all;
    }

    public int getStoredZoom(String poiKey) {
        PoiTypes.Poi poi = PoiTypes.getPoi(poiKey);
        int minimumZoom = poi != null ? poi.initialZoom : 0;
        // The raw value is 0 when nothing is stored under either key. Unregistered types get a
        // minimum of 0 instead of an initialZoom.
        return ZoomLevels.nextLevelFrom(getStoredInt("poi_zoom_" + poiKey, 0), minimumZoom);
    }

    public final boolean isDefaultProfile() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public final String getPrefKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    /** Reads the profile-scoped value, falling back to the unscoped key for the default profile. */
    public final int getStoredInt(String key, int fallback) {
        String scopedKey = getPrefKey(key);
        if (prefs.contains(scopedKey)) {
            return prefs.getInt(scopedKey, fallback);
        }
        // The unscoped key is read only in slot 0, so unscoped values never apply to other
        // profiles.
        if (isDefaultProfile() && prefs.contains(key)) {
            return prefs.getInt(key, fallback);
        }
        return fallback;
    }

    public void clearZooms() {
        SharedPreferences.Editor editor = prefs.edit();
        boolean defaultProfile = isDefaultProfile();
        for (PoiTypes.Poi poi : PoiTypes.getAll()) {
            editor.remove(getPrefKey("poi_zoom_" + poi.key));
            // Without also removing the unscoped key, getStoredInt would fall back to it, and a
            // cleared default profile would keep its old zooms.
            if (defaultProfile) {
                editor.remove("poi_zoom_" + poi.key);
            }
        }
        editor.apply();
    }

    /**
     * Set the zoom level for a specific POI type.
     */
    public void setZoom(String poiKey, int zoom) {
        // Writes only the scoped key. For the default profile that key is checked first, so it
        // shadows any unscoped value. The zoom is not range-checked here; it passes through
        // ZoomLevels.nextLevelFrom when read.
        prefs.edit().putInt(getPrefKey("poi_zoom_" + poiKey), zoom).apply();
    }
}
