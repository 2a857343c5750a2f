/*
 * Stores two per-camera GPS settings in "camera_prefs": whether to send GPS, defaulting to true,
 * and a delay in milliseconds, defaulting to 0. Keys are "send_gps_" or "gps_delay_ms_" plus the
 * device name, scoped through the profile manager for the active slot. Only the send flag falls
 * back to the unscoped key, and only in slot 0. The delay is read from the scoped key alone.
 */
package com.renvaren.dmdplayground.devices.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/** Per-camera GPS transmit settings, scoped by profile slot (Primary keeps legacy keys). */
public abstract class GpsPrefs {

    /**
     * Uses the same lookup order as the other toggles: the scoped key, then the bare key in slot
     * 0, then true. A null or empty name also reads true.
     */
    public static boolean isGpsSendEnabled(Context context, String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) return true;
        String key = "send_gps_" + deviceName;
        SharedPreferences prefs = getPrefs(context);
        String scoped = getProfileKey(context, key);
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, true);
        if (isPrimaryProfile(context) && prefs.contains(key))
            return prefs.getBoolean(key, true);
        return true;
    }

    public static long getGpsDelayMs(Context context, String deviceName) {
        // A null or empty name reads as zero delay. There is no separate unscoped fallback here,
        // so a bare legacy delay key is not checked on its own.
        if (deviceName == null || deviceName.isEmpty()) return 0L;
        return getPrefs(context).getLong(
                getProfileKey(context, "gps_delay_ms_" + deviceName), 0L);
    }

    public static void setGpsSendEnabled(Context context, String deviceName, boolean enabled) {
        if (deviceName == null || deviceName.isEmpty()) return;
        getPrefs(context).edit()
                .putBoolean(getProfileKey(context, "send_gps_" + deviceName), enabled).apply();
    }

    /**
     * Stores delayMs as given, with no range check, and a null or empty name writes nothing.
     */
    public static void setGpsDelayMs(Context context, String deviceName, long delayMs) {
        if (deviceName == null || deviceName.isEmpty()) return;
        getPrefs(context).edit()
                .putLong(getProfileKey(context, "gps_delay_ms_" + deviceName), delayMs).apply();
    }

    public static boolean isPrimaryProfile(Context context) {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public static String getProfileKey(Context context, String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE);
    }
}
