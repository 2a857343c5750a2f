package com.renvaren.dmd2launcher.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Provides a per-device unique id (generated once on first call and
 * persisted in SharedPreferences) and a human-readable device name from the OS.
 */
public class DeviceIdentity {
    private static final String PREFS_NAME = "device_identity";
    private static final String KEY_DEVICE_ID = "device_id";

    private static String cachedDeviceId;
    private static String cachedDeviceName;

    public static String getDeviceId(Context context) {
        if (cachedDeviceId != null) return cachedDeviceId;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        cachedDeviceId = id;
        return id;
    }

    public static String getDeviceName() {
        if (cachedDeviceName != null) return cachedDeviceName;

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.equalsIgnoreCase("topicon")) {
            // Topicon devices are shown under the DMD Navigation brand name.
            manufacturer = "DMD Navigation";
        } else if (manufacturer != null && !manufacturer.isEmpty()) {
            manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
        }
        String model = Build.MODEL;

        cachedDeviceName = (manufacturer == null ? "" : manufacturer) + " " + model;
        return cachedDeviceName;
    }
}
