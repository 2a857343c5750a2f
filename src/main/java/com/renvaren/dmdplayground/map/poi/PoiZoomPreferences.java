package com.renvaren.dmdplayground.map.poi;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.offline.ZoomLevels;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores and retrieves per-POI-type display zoom level overrides.
 *
 * <p>Default preference values use the sentinel {@link PoiRegistry#ZOOM_DEFAULT} (0),
 * which means "no user override — use the effective default".</p>
 *
 * <p>Stored values are combined with {@link PoiRegistry.PoiEntry#tileMinZoom}
 * through {@code ZoomLevels.nextLevelFrom}.</p>
 */
public class PoiZoomPreferences {

    private static final String PREFS_NAME = "poi_zoom_prefs";
    private static final String KEY_PREFIX = "poi_zoom_";

    private final SharedPreferences prefs;
    private final Context           appContext;

    public PoiZoomPreferences(Context context) {
        // Only the application context is kept, so a short-lived Context passed in is not retained
        // by this object.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the profile-namespaced key for {@code base}. */
    private String profileKey(String base) {
        return ProfileManager.getInstance(appContext).scopedActiveKey(base);
    }

    /** True when the active slot has id 0, the only slot that falls back to the
     *  legacy global keys. */
    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Migration-aware int read.
     * Falls back to the legacy global key on slot 0 only.
     */
    private int readInt(String base, int defaultValue) {
        // The profile-scoped key wins whenever it exists, even when it holds ZOOM_DEFAULT.
        // contains() is needed because getInt alone cannot tell a stored value from the default.
        String scoped = profileKey(base);
        if (prefs.contains(scoped)) return prefs.getInt(scoped, defaultValue);
        // Only slot 0 reads the unprefixed legacy key. Other slots fall straight to defaultValue.
        if (isSlotZero() && prefs.contains(base)) return prefs.getInt(base, defaultValue);
        return defaultValue;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns the stored zoom for {@code id}, or {@link PoiRegistry#ZOOM_DEFAULT} if not set,
     * passed through {@code ZoomLevels.nextLevelFrom} with the registry's
     * {@link PoiRegistry.PoiEntry#tileMinZoom} (0 for unknown ids).
     */
    public int getZoom(String id) {
        PoiRegistry.PoiEntry entry = PoiRegistry.getById(id);
        int stored = readInt(KEY_PREFIX + id, PoiRegistry.ZOOM_DEFAULT);
        // Unknown ids still read their stored value but pass 0 as the tile min-zoom.
        return ZoomLevels.nextLevelFrom(stored, entry != null ? entry.tileMinZoom : 0);
    }

    /**
     * Returns the effective zoom to display in the picker.
     * If the user has set a custom zoom, returns it; otherwise returns
     * {@link PoiRegistry.PoiEntry#themeDefault}, or 17 for unknown ids.
     */
    public int getEffectiveZoom(String id) {
        int stored = getZoom(id); // may be ZOOM_DEFAULT
        // The comparison uses the value returned by ZoomLevels.nextLevelFrom, not the raw stored
        // one.
        if (stored != PoiRegistry.ZOOM_DEFAULT) return stored;
        // Return the per-POI themeDefault so the picker matches the theme appearance
        PoiRegistry.PoiEntry entry = PoiRegistry.getById(id);
        return entry != null ? entry.themeDefault : 17;
    }

    /**
     * Persists {@code zoom} for {@code id}.  Pass {@link PoiRegistry#ZOOM_DEFAULT} to
     * clear a custom zoom.
     */
    public void setZoom(String id, int zoom) {
        // ZOOM_DEFAULT is written as 0, not removed. On slot 0 it therefore still hides any legacy
        // global value from readInt.
        prefs.edit().putInt(profileKey(KEY_PREFIX + id), zoom).apply();
    }

    /** Resets all POI zoom levels to {@link PoiRegistry#ZOOM_DEFAULT} (theme defaults). */
    public void resetAll() {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // Keys for ids not in the registry are not removed by this loop.
        boolean slotZero = isSlotZero();
        for (PoiRegistry.PoiEntry entry : PoiRegistry.getAll()) {
            editor.remove(profileKey(KEY_PREFIX + entry.id));
            // Slot 0 also clears the legacy global key.
            if (slotZero) editor.remove(KEY_PREFIX + entry.id);
        }
        editor.apply();
    }

    /**
     * Returns a map of all POI zoom overrides that differ from {@link PoiRegistry#ZOOM_DEFAULT},
     * in registration order.
     */
    public Map<String, Integer> getOverrides() {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (PoiRegistry.PoiEntry entry : PoiRegistry.getAll()) {
            // Only registry ids are reported, with values as returned by getZoom after
            // ZoomLevels.nextLevelFrom.
            int zoom = getZoom(entry.id);
            if (zoom != PoiRegistry.ZOOM_DEFAULT) {
                result.put(entry.id, zoom);
            }
        }
        return result;
    }

    /** Returns true if any POI has a custom zoom override set. */
    public boolean hasOverrides() {
        for (PoiRegistry.PoiEntry entry : PoiRegistry.getAll()) {
            // This is the same test as getOverrides, but it stops at the first entry that differs.
            if (getZoom(entry.id) != PoiRegistry.ZOOM_DEFAULT) return true;
        }
        return false;
    }
}
