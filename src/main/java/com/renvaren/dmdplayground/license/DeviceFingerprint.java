package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The device's identity for licensing: SHA-256 of {@code "dmd-device-v2:" +
 * ANDROID_ID}. If ANDROID_ID is unavailable the per-install random UUID is
 * used instead. {@link #getInstallFingerprint} hashes the install UUID together
 * with ANDROID_ID.
 */
public abstract class DeviceFingerprint {

    /**
     * Each value is computed once per process. Later calls return the cached value even if the
     * underlying ID changes.
     */
    public static volatile String cachedAndroidId;
    public static volatile String cachedInstallFingerprint;
    public static volatile String cachedDeviceDescription;

    /** ANDROID_ID, or the sentinel "no-android-id" when it is unavailable. */
    public static String readAndroidId(Context context) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            androidId = null;
        }
        if (androidId == null || androidId.isEmpty()) {
            // getDeviceId compares against this sentinel. Hashing it directly would give every
            // such device the same ID.
            androidId = "no-android-id";
        }
        return androidId;
    }

    /** Stored install UUID. Creates and commits it only when allowed. */
    public static String getOrCreateInstallUuid(Context context, boolean createIfAbsent) {
        // The install UUID lives in app-private preferences, so clearing app data produces a new
        // one.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        String uuid = prefs.getString("license_device_uuid", null);
        if (uuid == null && createIfAbsent) {
            uuid = UUID.randomUUID().toString();
            // Written synchronously before it is used.
            prefs.edit().putString("license_device_uuid", uuid).commit();
        }
        return uuid;
    }

    public static String getDeviceId(Context context) {
        if (cachedAndroidId != null) return cachedAndroidId;
        String androidId = readAndroidId(context);
        if ("no-android-id".equals(androidId)) {
            // Fall back to the install UUID so the device still has an identity.
            Log.w("DeviceFingerprint",
                    "ANDROID_ID unavailable — falling back to the per-install UUID");
            androidId = getOrCreateInstallUuid(context, true);
        }
        // The prefix is part of the hash input. Changing it changes every device ID.
        cachedAndroidId = sha256Hex("dmd-device-v2:" + androidId);
        return cachedAndroidId;
    }

    /** Cached display string: manufacturer, model and Android version. */
    public static String getDeviceDescription(Context context) {
        if (cachedDeviceDescription != null) return cachedDeviceDescription;
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "Unknown";
        String model = Build.MODEL != null ? Build.MODEL : "device";
        String brand;
        // Case-insensitive. For example, manufacturer "Foo" with model "FOO 5" gives "FOO 5 —
        // Android …" instead of "Foo FOO 5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            brand = model;
        } else {
            brand = manufacturer + " " + model;
        }
        String osVersion = Build.VERSION.RELEASE;
        cachedDeviceDescription = brand + " — Android " + osVersion;
        return cachedDeviceDescription;
    }

    /**
     * SHA-256 fingerprint of this install (UUID + ANDROID_ID). Empty when no
     * install UUID exists yet.
     */
    public static String getInstallFingerprint(Context context) {
        if (cachedInstallFingerprint != null) return cachedInstallFingerprint;
        // Never creates the UUID. An empty result is cached too, so a UUID created later in the
        // same process is not picked up.
        String uuid = getOrCreateInstallUuid(context, false);
        if (uuid == null) {
            cachedInstallFingerprint = "";
        } else {
            cachedInstallFingerprint = sha256Hex(uuid + ":" + readAndroidId(context));
        }
        return cachedInstallFingerprint;
    }

    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // toHexString drops leading zeros, so 0x0a becomes "a" and is padded to "0a". A
                // 32-byte digest gives 64 hex characters.
                String h = Integer.toHexString(0xff & b);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("DeviceFingerprint", "SHA-256 unavailable", e);
            return input;
        }
    }
}
