package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Persistence of the map rendering scales.
 *
 * <ul>
 *   <li>{@code map_scale}        — map scale (1.0–4.0).</li>
 *   <li>{@code labels_scale}     — label size multiplier (0.5–1.3), default 0.78.</li>
 *   <li>{@code symbols_scale}    — symbol size multiplier (1.0–2.3), default 1.6.</li>
 * </ul>
 */
public abstract class MapScales {

    private static final String PREFS = "map_scale_prefs";

    public static final String KEY_MAP = "map_scale";
    public static final String KEY_LABELS = "labels_scale";
    public static final String KEY_SYMBOLS = "symbols_scale";

    /**
     * The map default 1.3 lies inside the 1.0–4.0 range that saveScales clamps to.
     */
    public static final float DEFAULT_MAP = 1.3f;
    public static final float DEFAULT_LABELS = 0.78f;
    public static final float DEFAULT_SYMBOLS = 1.6f;

    /**
     * A NaN input passes through both Math calls and comes back as NaN.
     */
    public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    public static float getMapScale(Context c) {
        return getScale(c, KEY_MAP, DEFAULT_MAP);
    }

    public static float getLabelsScale(Context c) {
        return getScale(c, KEY_LABELS, DEFAULT_LABELS);
    }

    public static float getSymbolsScale(Context c) {
        return getScale(c, KEY_SYMBOLS, DEFAULT_SYMBOLS);
    }

    /**
     * Resolves the active profile's scale: the profile-scoped stored value wins; else, for the
     * primary profile, the legacy unscoped key is used; else the default.
     */
    public static float getScale(Context c, String key, float def) {
        SharedPreferences sp = getScalePrefs(c);
        String scoped = getProfileKey(c, key);
        // A stored profile-scoped value always wins, whatever its value.
        if (sp.contains(scoped)) return sp.getFloat(scoped, def);
        // Only slot 0 falls back to the unscoped key; other profiles go straight to the default.
        if (isPrimaryProfile(c) && sp.contains(key)) return sp.getFloat(key, def);
        return def;
    }

    /** Persists all three scales, clamped, for the active profile. */
    public static void saveScales(Context c, float mapScale, float labelsScale, float symbolsScale) {
        // Clamping happens only on save; getScale returns stored values as they are.
        getScalePrefs(c).edit()
                .putFloat(getProfileKey(c, KEY_MAP), clamp(mapScale, 1.0f, 4.0f))
                .putFloat(getProfileKey(c, KEY_LABELS), clamp(labelsScale, 0.5f, 1.3f))
                .putFloat(getProfileKey(c, KEY_SYMBOLS), clamp(symbolsScale, 1.0f, 2.3f))
                .apply();
    }

    public static boolean isPrimaryProfile(Context c) {
        return ProfileManager.getInstance(c).getActiveSlot() == 0;
    }

    public static String getProfileKey(Context c, String key) {
        return ProfileManager.getInstance(c).scopedActiveKey(key);
    }

    public static SharedPreferences getScalePrefs(Context c) {
        // Uses the application context so the prefs are not tied to one Activity's context.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
