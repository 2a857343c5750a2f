package com.renvaren.dmdplayground.map.road;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.offline.MapStyles;
import com.renvaren.dmdplayground.map.offline.MapStyles.ColorScheme;
import com.renvaren.dmdplayground.map.offline.ThemeUtils;
import com.renvaren.dmdplayground.map.offline.ThemeUtils.MapTheme;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persists per-theme road colour overrides and the preset used for theme backgrounds.
 * Overrides are stored as formatted colour strings under profile-scoped keys.
 */
public class RoadColourStore {

    /**
     * Indexed together with COLOUR_RES_IDS. Add, remove or reorder entries in both arrays at once
     * so each colour keeps its label.
     */
    public static final int[] ROAD_COLOURS = {
        0xFFE53935, 0xFFF4511E, 0xFFFB8C00, 0xFFFFB300,
        0xFFFDD835, 0xFFC0CA33, 0xFF43A047, 0xFF00897B,
        0xFF00ACC1, 0xFF1E88E5, 0xFF8E24AA, 0xFFD81B60,
        0xFF8D6E63, 0xFFCFCFCF, 0xFF9E9E9E, 0xFF616161
    };

    /** Resource ids matching {@link #ROAD_COLOURS} by index. */
    public static final int[] COLOUR_RES_IDS = {
        ResourceIds2.resColourRed, ResourceIds2.resColourDeepOrange, ResourceIds2.resColourOrange, ResourceIds2.resColourAmber,
        ResourceIds2.resColourYellow, ResourceIds2.resColourLime, ResourceIds2.resColourGreen, ResourceIds2.resColourTeal,
        ResourceIds2.resColourCyan, ResourceIds2.resColourBlue, ResourceIds2.resColourPurple, ResourceIds2.resColourPink,
        ResourceIds2.resColourBrown, ResourceIds2.resColourLightGrey, ResourceIds2.resColourGrey, ResourceIds2.resColourDarkGrey
    };

    /**
     * Read and written through prefKey, so each profile keeps its own preset.
     */
    private static final String PREF_PRESET = "road_colour_preset";

    /**
     * Gives an unscoped key. For example, road "primary" gives "road_colour_<mode key>_primary".
     * Callers pass it through prefKey before touching prefs.
     */
    public static String colourKey(MapTheme mode, String road) {
        return "road_colour_" + mode.key + "_" + road;
    }

    public final SharedPreferences prefs;
    public final Context context;

    public RoadColourStore(Context context) {
        // Holding the application context keeps the store from pinning the Activity it was created
        // from.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("road_colour_prefs", Context.MODE_PRIVATE);
    }

    /** Current preset — defaults to {@link ColorScheme#STANDARD}. */
    public ColorScheme getPreset() {
        return ColorScheme.fromKey(prefs.getString(prefKey(PREF_PRESET), ColorScheme.STANDARD.key));
    }

    /** Stores the one active preset and clears every theme mode's road-colour overrides. */
    public void setPreset(ColorScheme preset) {
        SharedPreferences.Editor editor = prefs.edit();
        // Null falls back to STANDARD, so a preset key is always written.
        editor.putString(prefKey(PREF_PRESET), (preset != null ? preset : ColorScheme.STANDARD).key);
        // This removes only classes listed in ThemeUtils.roadClasses, and only under the active
        // profile's scope. The removals share the preset's editor, so both are applied together.
        for (MapTheme mode : MapTheme.values()) {
            for (String road : ThemeUtils.roadClasses) {
                editor.remove(prefKey(colourKey(mode, road)));
            }
        }
        editor.apply();
    }

    /** Removes all road-colour overrides for one theme, leaving the global preset intact. */
    public void clearColours(MapTheme mode) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String road : ThemeUtils.roadClasses) {
            editor.remove(prefKey(colourKey(mode, road)));
        }
        editor.apply();
    }

    /**
     * Stored (user-overridden) colour for a road class, or null when unset.
     */
    public Integer getColour(MapTheme mode, String road) {
        return ThemeUtils.parseColour(prefs.getString(prefKey(colourKey(mode, road)), ""));
    }

    /** Preset background colours overlaid with any per-class user overrides. */
    public Map getMergedColours(MapTheme mode) {
        // Copying into a new map leaves the preset map untouched. Overrides go in second so they
        // win for any road present in both, and a road already present keeps its preset position.
        Map merged = new LinkedHashMap(MapStyles.getBackgroundOverrides(getPreset(), mode));
        merged.putAll(getOverrideColours(mode));
        return merged;
    }

    /**
     * Only the road classes the user has explicitly set. Unlike {@link #getMergedColours},
     * preset background colours are excluded, so {@code !isEmpty()} reliably means there are
     * real user overrides to reapply.
     */
    public Map getOverrideColours(MapTheme mode) {
        Map overrides = new LinkedHashMap();
        for (String road : ThemeUtils.roadClasses) {
            Integer stored = getColour(mode, road);
            if (stored != null) overrides.put(road, stored);
        }
        return overrides;
    }

    /** True when any theme mode has explicit road-colour overrides. */
    public boolean hasColourOverrides() {
        for (MapTheme mode : MapTheme.values()) {
            // This stops at the first mode that has an override. Otherwise it reads every road
            // class of every mode.
            if (!getOverrideColours(mode).isEmpty()) return true;
        }
        return false;
    }

    public void setColour(MapTheme mode, String road, Integer colour) {
        SharedPreferences.Editor editor = prefs.edit();
        // Null clears the override, so getColour reports the road as unset again.
        if (colour == null) {
            editor.remove(prefKey(colourKey(mode, road)));
        } else {
            editor.putString(prefKey(colourKey(mode, road)), ThemeUtils.formatHexColour(colour));
        }
        editor.apply();
    }

    /**
     * Scoped by whichever profile is active at call time, so switching profiles changes every key
     * this store reads and writes.
     */
    public final String prefKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }
}
