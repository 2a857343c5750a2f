/*
 * Stores each label's zoom override in app-private SharedPreferences, under a key scoped to the
 * active profile. Reads check the scoped key first and, only in profile slot 0, an unscoped key as
 * well; writes always go to the scoped key. getZoom passes the stored value and the label's tile
 * minimum to ZoomLevels.nextLevelFrom. getEffectiveZoom, getOverrides and hasOverrides all build
 * on getZoom, so changing it changes all three.
 */
package com.renvaren.dmdplayground.map.poi;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.offline.ZoomLevels;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistent per-label zoom preferences:
 *   0         = follow rule default (theme baseline)
 *   99        = always hidden
 *   otherwise = render at or above this zoom level
 *
 * Profile-aware via {@link ProfileManager#activeKey(String)}; in profile
 * slot 0 the unprefixed key is read as a fallback and removed on reset.
 */
public class LabelZoomPreferences {

    private static final String PREFS_NAME = "label_zoom_prefs";
    private static final String KEY_PREFIX = "label_zoom_";

    private final SharedPreferences prefs;
    /**
     * Used for ProfileManager on every key lookup, so the active profile is read again each time
     * rather than fixed at construction.
     */
    private final Context appContext;

    public LabelZoomPreferences(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String profileKey(String id) {
        return ProfileManager.getInstance(appContext).scopedActiveKey(id);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Example in slot 0 with nothing under the scoped key and 15 under the bare key: returns 15.
     * In any other slot the bare key is ignored and defValue is returned.
     */
    private int readInt(String namespacedKey, int defValue) {
        String pk = profileKey(namespacedKey);
        if (prefs.contains(pk)) return prefs.getInt(pk, defValue);
        if (isSlotZero() && prefs.contains(namespacedKey)) return prefs.getInt(namespacedKey, defValue);
        return defValue;
    }

    public int getZoom(String labelId) {
        LabelRegistry.LabelEntry entry = LabelRegistry.getById(labelId);
        int stored = readInt(KEY_PREFIX + labelId, LabelRegistry.ZOOM_DEFAULT);
        int osmDefault = entry != null ? entry.tileMinZoom : LabelRegistry.ZOOM_DEFAULT;
        // For an unknown label both the stored value and the tile minimum default to 0.
        return ZoomLevels.nextLevelFrom(stored, osmDefault);
    }

    /**
     * The zoom the label actually renders at — getZoom collapsed to themeDefault
     * when it's at the default; 17 for an unknown label.
     */
    public int getEffectiveZoom(String labelId) {
        int zoom = getZoom(labelId);
        // Example with no stored value: if getZoom yields 0 for "place_island", its themeDefault
        // of 13 is returned.
        if (zoom != LabelRegistry.ZOOM_DEFAULT) return zoom;
        LabelRegistry.LabelEntry entry = LabelRegistry.getById(labelId);
        return entry != null ? entry.themeDefault : 17;
    }

    public void setZoom(String labelId, int zoom) {
        // Writes only the scoped key. In slot 0 a bare key stays in place but is shadowed from
        // then on, since readInt checks the scoped key first.
        prefs.edit().putInt(profileKey(KEY_PREFIX + labelId), zoom).apply();
    }

    public void resetAll() {
        SharedPreferences.Editor editor = prefs.edit();
        boolean in0 = isSlotZero();
        for (LabelRegistry.LabelEntry entry : LabelRegistry.getAll()) {
            editor.remove(profileKey(KEY_PREFIX + entry.id));
            // In slot 0 the bare keys are removed too; otherwise the fallback in readInt would
            // bring old values back after a reset.
            if (in0) editor.remove(KEY_PREFIX + entry.id);
        }
        editor.apply();
    }

    public Map<String, Integer> getOverrides() {
        Map<String, Integer> overrides = new LinkedHashMap<>();
        for (LabelRegistry.LabelEntry entry : LabelRegistry.getAll()) {
            int zoom = getZoom(entry.id);
            // Any non-zero result counts, including the hide value, and the map keeps registration
            // order.
            if (zoom != LabelRegistry.ZOOM_DEFAULT) {
                overrides.put(entry.id, zoom);
            }
        }
        return overrides;
    }

    public boolean hasOverrides() {
        for (LabelRegistry.LabelEntry entry : LabelRegistry.getAll()) {
            // Returns true at the first label whose getZoom differs from the default.
            if (getZoom(entry.id) != LabelRegistry.ZOOM_DEFAULT) {
                return true;
            }
        }
        return false;
    }
}
