/*
 * Stores the position-marker size and Track-Up pivot in one shared-preferences file, under keys
 * scoped to the active profile. Every getter and setter passes the value through its clamp, so
 * values outside the range are corrected both when read and when written.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Position-marker view settings, stored under profile-scoped keys. Two values:
 *  - size in percent, clamped to [70, 200];
 *  - the vertical pivot in [0, 0.8] used to place the marker under Track-Up rotation.
 */
public abstract class PositionMarkerSettings {

    private static final int SIZE_MIN = 70;
    private static final int SIZE_MAX = 200;
    private static final int SIZE_DEFAULT = 100;

    private static final float TRACK_UP_PIVOT_DEFAULT = 0.65f;
    private static final float TRACK_UP_PIVOT_MAX = 0.8f;

    private static final String PREFS_FILE = "position_marker_prefs";
    private static final String KEY_SIZE = "size_percent";
    private static final String KEY_PIVOT = "track_up_pivot";

    /**
     * The same base key maps to a different stored entry for each active profile.
     */
    public static String prefKey(Context context, String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static int getSizePercent(Context context) {
        // With nothing stored, the default of 100 is returned; a stored value outside the range is
        // clamped on read.
        return clampSizePercent(getPrefs(context).getInt(prefKey(context, KEY_SIZE), SIZE_DEFAULT));
    }

    public static void setSizePercent(Context context, int percent) {
        getPrefs(context).edit().putInt(prefKey(context, KEY_SIZE), clampSizePercent(percent)).apply();
    }

    public static float getTrackUpPivot(Context context) {
        return clampPivot(getPrefs(context).getFloat(prefKey(context, KEY_PIVOT), TRACK_UP_PIVOT_DEFAULT));
    }

    public static void setTrackUpPivot(Context context, float pivot) {
        getPrefs(context).edit().putFloat(prefKey(context, KEY_PIVOT), clampPivot(pivot)).apply();
    }

    /** Converts a pivot to an offset percentage: (1 - pivot) * 50. */
    public static float pivotToOffset(float pivot) {
        // The default pivot 0.65 gives (1 - 0.65) * 50 = 17.5; pivot 0 gives 50, and the maximum
        // 0.8 gives 10.
        return (1f - clampPivot(pivot)) * 50f;
    }

    public static int clampSizePercent(int percent) {
        // For example, 50 becomes 70 and 250 becomes 200.
        return Math.max(SIZE_MIN, Math.min(SIZE_MAX, percent));
    }

    public static float clampPivot(float pivot) {
        // A NaN would pass through Math.max and Math.min as NaN, so it is replaced by the default
        // 0.65.
        if (Float.isNaN(pivot)) return TRACK_UP_PIVOT_DEFAULT;
        return Math.max(0f, Math.min(TRACK_UP_PIVOT_MAX, pivot));
    }
}
