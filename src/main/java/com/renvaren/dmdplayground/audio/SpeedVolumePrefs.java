/*
 * Reads, clamps and writes the speed-volume settings for the active profile in the shared settings
 * file, and keeps a second file with the base and set levels of a boost in place. Every setting
 * key goes through scopedKey before each read and write, and each setter clamps its input, so
 * loadSettings returns a start in 20..150 km/h, a full speed of at least start+10 and at most 200,
 * and a raise of 1..6 steps.
 */
package com.renvaren.dmdplayground.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/** SharedPreferences-backed persistence + clamps for the speed-volume settings panel. */
public abstract class SpeedVolumePrefs {

    public static final String PREFS_NAME          = "DMDPlayground";

    private static final String KEY_ENABLED   = "speed_volume_enabled";
    private static final String KEY_START_KMH = "speed_volume_start_kmh";
    private static final String KEY_FULL_KMH  = "speed_volume_full_kmh";
    private static final String KEY_MAX_RAISE = "speed_volume_max_raise";

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Active-profile versions of the speed-volume keys (see ProfileManager.scopedActiveKey). */
    public static String scopedKey(Context ctx, String base) {
        return ProfileManager.getInstance(ctx).scopedActiveKey(base);
    }

    public static final class SpeedVolumeSettings {
        public final boolean enabled;
        public final float   startKmh;
        public final float   fullKmh;
        public final int     maxRaise;

        public SpeedVolumeSettings(boolean enabled, float startKmh, float fullKmh, int maxRaise) {
            this.enabled  = enabled;
            this.startKmh = startKmh;
            this.fullKmh  = fullKmh;
            this.maxRaise = maxRaise;
        }
    }

    public static SpeedVolumeSettings loadSettings(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Start is clamped first because full's lower bound depends on it: a stored start of 100
        // with full 105 loads as full max(110, min(200, 105)) = 110.
        float start = clampStartKmh(p.getFloat(scopedKey(ctx, KEY_START_KMH), 50f));
        float full  = clampFullKmh(start, p.getFloat(scopedKey(ctx, KEY_FULL_KMH), 120f));
        // A stored raise of 0 still loads as 1, so an enabled setting asks for at least one step.
        int   raise = clampMaxRaise(p.getInt(scopedKey(ctx, KEY_MAX_RAISE), 3));
        boolean on  = p.getBoolean(scopedKey(ctx, KEY_ENABLED), false);     // OFF on fresh install
        return new SpeedVolumeSettings(on, start, full, raise);
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(scopedKey(ctx, KEY_ENABLED), enabled).apply();
    }

    public static void setStartKmh(Context ctx, float startKmh) {
        SpeedVolumeSettings cur = loadSettings(ctx);
        float start = clampStartKmh(startKmh);
        // Start and full go in one edit, with full re-clamped against the new start: full 60 and a
        // new start of 55 store full 65, so the pair keeps the start+10 gap.
        prefs(ctx).edit()
                .putFloat(scopedKey(ctx, KEY_START_KMH), start)
                .putFloat(scopedKey(ctx, KEY_FULL_KMH), clampFullKmh(start, cur.fullKmh))
                .apply();
    }

    public static void setFullKmh(Context ctx, float fullKmh) {
        SpeedVolumeSettings cur = loadSettings(ctx);
        // Full is clamped against the stored start, which loadSettings has already clamped.
        prefs(ctx).edit().putFloat(scopedKey(ctx, KEY_FULL_KMH), clampFullKmh(cur.startKmh, fullKmh)).apply();
    }

    public static void setMaxRaise(Context ctx, int maxRaise) {
        prefs(ctx).edit().putInt(scopedKey(ctx, KEY_MAX_RAISE), clampMaxRaise(maxRaise)).apply();
    }

    // ---------- crash-safe "what we set" ----------
    //
    // The levels of a boost in place, kept in their own file rather than the settings store,
    // so a boost left behind by a killed process can be undone on the next start.

    private static final String BOOST_PREFS_NAME   = "speed_volume";
    private static final String KEY_BASE_LEVEL = "base";
    private static final String KEY_SET_LEVEL  = "set";

    /** Null unless a boost was left behind by a process that died without stop() running. */
    public static int[] loadBaseAndSet(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(BOOST_PREFS_NAME, Context.MODE_PRIVATE);
        // Both keys must be present, so the 0 defaults below are never returned.
        if (!p.contains(KEY_BASE_LEVEL) || !p.contains(KEY_SET_LEVEL)) return null;
        return new int[] { p.getInt(KEY_BASE_LEVEL, 0), p.getInt(KEY_SET_LEVEL, 0) };
    }

    /** The two numbers that make the current boost undoable after a kill. */
    public static void saveBaseAndSet(Context ctx, int baseLevel, int setLevel) {
        // Both levels go in one edit, so loadBaseAndSet sees them together.
        ctx.getSharedPreferences(BOOST_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_BASE_LEVEL, baseLevel)
                .putInt(KEY_SET_LEVEL, setLevel)
                .apply();
    }

    public static void clearSettings(Context ctx) {
        // Clears the whole boost-levels file, both keys, and leaves the speed-volume settings
        // untouched.
        ctx.getSharedPreferences(BOOST_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static float clampStartKmh(float v) { return Math.max(20f, Math.min(150f, v)); }
    public static float clampFullKmh(float startKmh, float v) {
        // The lower bound is applied last, so it wins over the 200 cap; for a start clamped to
        // 150, full lands in 160..200.
        return Math.max(startKmh + 10f, Math.min(200f, v));
    }
    public static int   clampMaxRaise(int s)  { return Math.max(1, Math.min(6, s)); }
}
