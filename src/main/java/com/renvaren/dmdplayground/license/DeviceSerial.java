/*
 * Reads the device hardware serial with Build.getSerial, normalizes it to uppercase letters and
 * digits, and rejects results shorter than six characters or equal to "UNKNOWN". getSerial caches
 * the outcome in the volatile cachedSerial field and stores an empty string after a failed read,
 * so later calls return null without reading again. readDeviceSerial does not read the serial
 * unless LicenseChecker.isTrustedDevice returns true, and maskSerial shortens serials for logging.
 */
package com.renvaren.dmdplayground.license;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

public abstract class DeviceSerial {

    private static final String TAG = "DmdDeviceSerial";

    public static volatile String cachedSerial;

    public static String maskSerial(String serial) {
        if (serial == null) return "";
        // Keeps only the last four characters behind an ellipsis, so "ABC12345" becomes "…2345"; a
        // serial of four or fewer characters is returned whole.
        return serial.length() > 4 ? "\u2026" + serial.substring(serial.length() - 4) : serial;
    }

    public static String normalizeSerial(String raw) {
        if (raw == null) return "";
        return raw.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    public static String getSerial() {
        String cached = cachedSerial;
        // An empty cached value marks an earlier failed read and maps back to null, so null from
        // readDeviceSerial is remembered rather than retried.
        if (cached != null) return cached.isEmpty() ? null : cached;
        String result = readDeviceSerial();
        cachedSerial = result == null ? "" : result;
        return result;
    }

    public static String readDeviceSerial() {
        if (!LicenseChecker.isTrustedDevice()) return null;
        String raw;
        try {
            raw = Build.getSerial();
        } catch (SecurityException e) {
            Log.w(TAG, "Serial unreadable: READ_PRIVILEGED_PHONE_STATE not granted");
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "Serial unreadable: " + t.getMessage());
            return null;
        }
        String serial = normalizeSerial(raw);
        if (serial.length() < 6 || "UNKNOWN".equals(serial)) {
            Log.w(TAG, "Serial unusable: '" + raw + "'");
            return null;
        }
        Log.d(TAG, "Device serial " + maskSerial(serial)
                + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")");
        return serial;
    }
}
