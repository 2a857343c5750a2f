/*
 * Reads and writes a per-device auto-connect boolean in the "camera_prefs" store. The key is
 * "auto_connect_" plus the device name, passed through the profile manager's scoping for the
 * active slot. Reads fall back to the unscoped key only when slot 0 is active, and otherwise
 * default to true. Writes go only to the scoped key.
 */
package com.renvaren.dmdplayground.devices.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/** Per-device "auto-connect" toggle, scoped by profile slot (Primary keeps legacy keys). */
public abstract class AutoConnectPrefs {

    /**
     * Lookup order is the scoped key, then the bare key (slot 0 only), then true. If the scoped
     * key is absent outside slot 0, a stored bare key is not consulted.
     */
    public static boolean isAutoConnectEnabled(Context context, String deviceName) {
        // A null or empty name has no key, so it reads as enabled.
        if (deviceName == null || deviceName.isEmpty()) return true;
        String key = "auto_connect_" + deviceName;
        SharedPreferences prefs = getPrefs(context);
        String scoped = getProfileKey(context, key);
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, true);
        if (isPrimaryProfile(context) && prefs.contains(key))
            return prefs.getBoolean(key, true);
        return true;
    }

    public static boolean isPrimaryProfile(Context context) {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public static String getProfileKey(Context context, String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    public static android.content.SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE);
    }

    public static void setAutoConnectEnabled(Context context, String deviceName, boolean enabled) {
        // A null or empty name writes nothing, which matches the read side reporting true for such
        // names.
        if (deviceName == null || deviceName.isEmpty()) return;
        getPrefs(context).edit()
                .putBoolean(getProfileKey(context, "auto_connect_" + deviceName), enabled).apply();
    }
}
