/*
 * Maps a profile string to a surface category and keeps one rider pace per surface in
 * SharedPreferences. Keys are scoped to ProfileManager's active profile, and paces are clamped to
 * 0.7–1.5 in steps of 0.05. Reads go first to paceCache when it is set, then to preferences, which
 * need init to have stored a context; otherwise the pace is 1.0. packFactors folds all three paces
 * into one int.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Locale;

public abstract class RoutingProfiles {

    public static final float PACE_MIN = 0.7f;
    public static final float PACE_MAX = 1.5f;

    public enum RideSurface {
        ROAD, OFFROAD, ADVENTURE
    }

    private static final String PREFS_NAME = "routing_profile_prefs";
    private static final int PACE_BUCKETS = 20;

    /**
     * Holds the application context set by init, and is read without locking.
     */
    public static volatile Context appContext;

    /**
     * When non-null, it overrides preferences and is indexed by RideSurface ordinal, so it needs
     * one entry per surface.
     */
    public static volatile float[] paceCache;

    public static double getPaceFactor(String dmdProfileString) {
        // Re-rounds to steps of 1/20 as a double. A stored 1.23 yields 1.25.
        return Math.round(getRiderPace(parseSurface(dmdProfileString)) * PACE_BUCKETS)
                / (double) PACE_BUCKETS;
    }

    public static RideSurface parseSurface(String dmdProfileString) {
        if (dmdProfileString == null) {
            return RideSurface.ROAD;
        }
        // Matches by prefix without regard to case, so "Offroad-Hard" is OFFROAD. Null or unknown
        // strings fall back to ROAD.
        String type = dmdProfileString.trim().toLowerCase(Locale.US);
        if (type.startsWith("offroad")) {
            return RideSurface.OFFROAD;
        }
        if (type.startsWith("4x4-easy")
                || type.startsWith("4x4-medium")
                || type.startsWith("4x4-hard")) {
            return RideSurface.OFFROAD;
        }
        if (type.startsWith("adventure")) {
            return RideSurface.ADVENTURE;
        }
        return RideSurface.ROAD;
    }

    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static float getRiderPace(RideSurface surface) {
        float[] cache = paceCache;
        if (cache != null) {
            return clampPace(cache[surface.ordinal()]);
        }
        Context context = appContext;
        if (context == null) {
            return 1.0f;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = ProfileManager.getInstance(context).scopedActiveKey(paceKey(surface));
        return clampPace(prefs.getFloat(key, 1.0f));
    }

    /**
     * context must be non-null. This writes only to preferences and leaves paceCache untouched, so
     * a set cache keeps returning its own values.
     */
    public static void setRiderPace(Context context, RideSurface surface, float pace) {
        Context appContext = context.getApplicationContext();
        String key = ProfileManager.getInstance(appContext).scopedActiveKey(paceKey(surface));
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(key, clampPace(pace)).apply();
    }

    public static int packFactors() {
        // Packs the three paces as percentages into three-digit decimal groups: road × 10^6 +
        // offroad × 10^3 + adventure. For 1.0, 0.75 and 1.5 this gives 100075150, and the largest
        // value, 150150150, fits in an int.
        return (Math.round(getRiderPace(RideSurface.ROAD) * 100) * 1000
                + Math.round(getRiderPace(RideSurface.OFFROAD) * 100)) * 1000
                + Math.round(getRiderPace(RideSurface.ADVENTURE) * 100);
    }

    public static String paceKey(RideSurface surface) {
        switch (surface) {
            case OFFROAD:
                return "rider_pace_offroad";
            case ADVENTURE:
                return "rider_pace_adventure";
            case ROAD:
            default:
                return "rider_pace_road";
        }
    }

    public static float clampPace(float pace) {
        // NaN and infinities fall back to the default pace of 1.0.
        if (Float.isNaN(pace) || Float.isInfinite(pace)) {
            return 1.0f;
        }
        float clamped = Math.max(PACE_MIN, Math.min(PACE_MAX, pace));
        // Snaps to the nearest 0.05. For example, 1.23 × 20 = 24.6 rounds to 25, giving 1.25,
        // while 2.0 first clamps to 1.5.
        return Math.round(clamped * PACE_BUCKETS) / (float) PACE_BUCKETS;
    }
}
