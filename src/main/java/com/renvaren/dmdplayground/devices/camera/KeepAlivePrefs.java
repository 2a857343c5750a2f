/*
 * Holds a per-device keep-alive boolean in "camera_prefs" under "keep_alive_" plus the device
 * name, scoped to the active profile slot. Only a reader is present. It tries the scoped key, then
 * the bare key when slot 0 is active, and returns true when neither is stored or the name is null
 * or empty.
 */
package com.renvaren.dmdplayground.devices.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/** Per-device "keep connected in background" toggle, scoped by profile slot (Primary keeps legacy keys). */
public abstract class KeepAlivePrefs {

    public static boolean isKeepAliveEnabled(Context context, String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) return true;
        String key = "keep_alive_" + deviceName;
        SharedPreferences prefs = getPrefs(context);
        String scoped = getProfileKey(context, key);
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, true);
        if (isPrimaryProfile(context) && prefs.contains(key))
            return prefs.getBoolean(key, true);
        return true;
    }

    /**
     * Slot 0 counts as the primary profile, and this check gates the legacy-key fallback.
     */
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
