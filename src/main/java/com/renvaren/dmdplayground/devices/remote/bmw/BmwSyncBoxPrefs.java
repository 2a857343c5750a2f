package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Per-active-profile preferences for the BMW sync box.
 */
public final class BmwSyncBoxPrefs {

    public static final String PREFS_NAME = "bmw_sync_box";

    public static final String KEY_HIDE_TPMS = "hide_tpms";

    private BmwSyncBoxPrefs() {}

    /**
     * Whether the TPMS band is hidden — the tire-pressure/temperature
     * row under the gauge area. Defaults to shown.
     */
    public static boolean isTpmsHidden(@NonNull Context context) {
        return prefs(context).getBoolean(pk(context, KEY_HIDE_TPMS), false);
    }

    /** Persist the TPMS-hidden flag for the active bike profile. */
    public static void setTpmsHidden(@NonNull Context context, boolean value) {
        prefs(context).edit().putBoolean(pk(context, KEY_HIDE_TPMS), value).apply();
    }

    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Namespace a key by the active profile. */
    private static String pk(@NonNull Context context, @NonNull String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }
}
