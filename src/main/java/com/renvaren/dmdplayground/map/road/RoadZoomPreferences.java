package com.renvaren.dmdplayground.map.road;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.offline.ZoomLevels;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SharedPreferences-backed store for per-road zoom overrides.
 *
 * Key  : profileKey("road_zoom_" + roadId)
 * Value: stored zoom level (0 = unset/default)
 *
 * Call {@link #getEffectiveZoom} to get the zoom with the theme default applied.
 *
 * NOTE: roadId is the entry ID from {@link RoadRegistry}.
 */
public class RoadZoomPreferences {

    private static final String PREFS_NAME = "road_zoom_prefs";
    private static final String KEY_PREFIX = "road_zoom_";

    private final SharedPreferences prefs;
    private final Context appContext;

    public RoadZoomPreferences(Context context) {
        // Holds the application context, not the caller's, because the instance keeps a reference
        // for profile lookups.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Per-profile key for the active slot. See {@link ProfileManager#activeKey(String)}. */
    private String profileKey(String base) {
        // Resolved on every call, so switching the active slot changes which keys later reads and
        // writes use.
        return ProfileManager.getInstance(appContext).scopedActiveKey(base);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Returns the stored zoom override for the given road, or 0 if not set.
     * Profile-scoped with slot-0 fallback.
     */
    public int getZoom(String roadId) {
        // 0 when neither the profile key nor the slot-0 unprefixed key exists.
        return ZoomLevels.nextLevelAtLeast(readInt(KEY_PREFIX + roadId, 0));
    }

    private int readInt(String bareKey, int defaultValue) {
        String k = profileKey(bareKey);
        // A profile key that is present takes priority, even if it holds 0. That means storing 0
        // hides any unprefixed value on slot 0.
        if (prefs.contains(k)) return prefs.getInt(k, defaultValue);
        // Fallback: slot 0 also reads the unprefixed key.
        if (isSlotZero() && prefs.contains(bareKey)) {
            return prefs.getInt(bareKey, defaultValue);
        }
        return defaultValue;
    }

    /** Returns the effective zoom (override or theme default). */
    public int getEffectiveZoom(String roadId) {
        int z = getZoom(roadId);
        if (z == RoadRegistry.ZOOM_DEFAULT) {
            RoadRegistry.RoadEntry r = RoadRegistry.getById(roadId);
            // Ids not in the registry fall back to zoom 13.
            return (r != null) ? r.themeDefault : 13;
        }
        return z;
    }

    /** Persists a zoom override for the given road and any of its linked IDs. */
    public void setZoom(String roadId, int zoom) {
        RoadRegistry.RoadEntry entry = RoadRegistry.getById(roadId);
        // The road and its linked ids are written in one editor and one apply. For example,
        // setZoom("trunk", 9) stores 9 for both trunk and trunk_link. Setting a linked id directly
        // does not write back to its source.
        if (entry != null && entry.linkedIds != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putInt(profileKey(KEY_PREFIX + roadId), zoom);
            for (String linked : entry.linkedIds) {
                e.putInt(profileKey(KEY_PREFIX + linked), zoom);
            }
            e.apply();
        } else {
            // Writes only the profile key. Storing 0 keeps the key present, which counts as
            // "unset" yet still masks the slot-0 fallback.
            prefs.edit().putInt(profileKey(KEY_PREFIX + roadId), zoom).apply();
        }
    }

    /** Removes all overrides for the active profile (and the unprefixed keys on slot 0). */
    public void resetAll() {
        SharedPreferences.Editor editor = prefs.edit();
        boolean clearZero = isSlotZero();
        for (RoadRegistry.RoadEntry r : RoadRegistry.getAll()) {
            // Only ids in the registry are removed. Keys for any other ids stay.
            editor.remove(profileKey(KEY_PREFIX + r.id));
            // Without this, the slot-0 fallback in readInt would bring the old unprefixed values
            // back after a reset.
            if (clearZero) editor.remove(KEY_PREFIX + r.id);
        }
        editor.apply();
    }

    /**
     * Returns a snapshot of all active overrides as a Map(roadId → zoom).
     * Only includes entries whose zoom is non-zero.
     */
    public Map<String, Integer> getOverrides() {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (RoadRegistry.RoadEntry r : RoadRegistry.getAll()) {
            // Uses the stored override, not getEffectiveZoom, so theme defaults never appear in
            // the result.
            int z = getZoom(r.id);
            if (z != RoadRegistry.ZOOM_DEFAULT) {
                result.put(r.id, z);
            }
        }
        return result;
    }

    /** True if any road has an active override. */
    public boolean hasOverrides() {
        for (RoadRegistry.RoadEntry r : RoadRegistry.getAll()) {
            if (getZoom(r.id) != RoadRegistry.ZOOM_DEFAULT) return true;
        }
        return false;
    }
}
