package com.renvaren.dmdplayground.license;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Reads this device's serial on DMD hardware, normalized and cached.
 */
public final class DmdDeviceSerial {

    private static final String TAG = "DmdDeviceSerial";
    private static final String UNAVAILABLE = "";

    // Cached after the first read; an empty string means the serial is unavailable.
    private static volatile String cached;

    private DmdDeviceSerial() {}

    /** The normalized serial, or null when it cannot be read or is unusable. */
    public static String read() {
        String c = cached;
        // A null cache means the serial has not been read yet. An empty string means it was read
        // and is unavailable; real serials are never empty, since at least six characters are
        // required.
        if (c != null) return c.isEmpty() ? null : c;
        String serial = readUncached();
        // Failures are cached too, so a missing permission or non-DMD hardware is not retried for
        // the life of the process.
        cached = serial != null ? serial : UNAVAILABLE;
        return serial;
    }

    public static boolean isAvailable() {
        return read() != null;
    }

    /** For logs and user-visible text: shows only the last four characters. */
    public static String mask(String serial) {
        if (serial == null) return UNAVAILABLE;
        // For example, "ABC12345" becomes "…2345". Serials of four characters or fewer are
        // returned unchanged.
        return serial.length() > 4 ? "\u2026" + serial.substring(serial.length() - 4) : serial;
    }

    /** Uppercase, alphanumerics only. */
    static String normalize(String serial) {
        if (serial == null) return UNAVAILABLE;
        // Locale.ROOT keeps case mapping independent of the device language. For example, "ab-12
        // cd" becomes "AB12CD".
        return serial.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    private static String readUncached() {
        if (!LicenseChecker.isDmdHardware()) return null;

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

        String norm = normalize(raw);
        // "unknown" normalizes to "UNKNOWN", so it is rejected here along with anything shorter
        // than six characters.
        if (norm.length() < 6 || "UNKNOWN".equals(norm)) {
            Log.w(TAG, "Serial unusable: '" + raw + "'");
            return null;
        }
        Log.d(TAG, "Device serial " + mask(norm) + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")");
        return norm;
    }
}
