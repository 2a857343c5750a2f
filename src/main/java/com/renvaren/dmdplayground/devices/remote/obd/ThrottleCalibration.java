package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Persists throttle 0%/100% calibration points and uses them to scale readings into a
 * 0–100% range.
 */
public abstract class ThrottleCalibration {

    /**
     * This is the same preferences file as ObdSlotConfig. The "throttle_cal." prefix keeps the
     * keys apart.
     */
    private static final String GROUP = "obd_user_config";

    private static final String KEY_CLOSED = "throttle_cal.closed";
    private static final String KEY_OPEN   = "throttle_cal.open";

    /** Source PID keys captured with the calibration values, so values taken from one PID
     *  are not applied to another. */
    private static final String KEY_CLOSED_SOURCE  = "throttle_cal.closed_source";
    private static final String KEY_OPEN_SOURCE    = "throttle_cal.open_source";

    /** Application Context set by {@link #init(Context)}. */
    public static volatile Context context;

    /** Stores the application context used by {@link #applyCalibration}. */
    public static void init(Context context) {
        if (context != null) {
            // The application context is kept, so no Activity is held by this static field.
            ThrottleCalibration.context = context.getApplicationContext();
        }
    }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(GROUP, Context.MODE_PRIVATE);
    }

    /**
     * Record the hub's latest reading as the "closed" (0%) point for the active profile.
     *
     * @return true if a valid reading was available and stored
     */
    public static boolean saveClosedCalibration(Context context, ObdDataHub hub) {
        return saveCalibration(context, hub, KEY_CLOSED, KEY_CLOSED_SOURCE);
    }

    /**
     * Record the hub's latest reading as the "open" (100%) point for the active profile.
     *
     * @return true if a valid reading was available and stored
     */
    public static boolean saveOpenCalibration(Context context, ObdDataHub hub) {
        return saveCalibration(context, hub, KEY_OPEN, KEY_OPEN_SOURCE);
    }

    /**
     * Store the hub's latest reading as a calibration endpoint.
     *
     * @param pointKey  preference key for the calibration value
     * @param sourceKey preference key recording which PID the value came from
     * @return true if a valid reading existed and was saved
     */
    public static boolean saveCalibration(Context context, ObdDataHub hub, String pointKey, String sourceKey) {
        if (hub == null) return false;
        ObdReading r = hub.bestThrottle();
        // Only an OK, non-NaN reading that carries its PID is stored. Otherwise nothing is
        // written.
        if (r == null || r.protocol == null || !r.isValid()) return false;
        // The value and its source PID go in one edit so they are applied together. apply()
        // updates memory immediately and writes to disk later.
        prefs(context).edit()
                .putFloat(key(context, pointKey), r.value)
                .putString(key(context, sourceKey), r.protocol.key)
                .apply();
        return true;
    }

    /** Returns the saved 0% value, or {@link Float#NaN} if not calibrated for the active profile. */
    public static float getClosedValue(Context context) {
        return prefs(context).getFloat(key(context, KEY_CLOSED), Float.NaN);
    }

    /** Returns the saved 100% value, or {@link Float#NaN} if not calibrated for the active profile. */
    public static float getOpenValue(Context context) {
        return prefs(context).getFloat(key(context, KEY_OPEN), Float.NaN);
    }

    /** True when the active profile has at least one calibration point recorded. */
    public static boolean hasCalibration(Context context) {
        // True with one endpoint only, while applyCalibration needs both, so true here does not
        // mean readings get scaled.
        return !Float.isNaN(getClosedValue(context)) || !Float.isNaN(getOpenValue(context));
    }

    /**
     * Scale a reading by the saved calibration. When both endpoints are set, at least 5 apart,
     * and both were taken from the reading's PID, returns a NEW ObdReading with the value mapped
     * to 0–100%; otherwise returns the reading unchanged.
     */
    public static ObdReading applyCalibration(ObdReading reading) {
        // Until init() has been called, every reading passes through unscaled.
        Context context = ThrottleCalibration.context;
        if (context == null || reading == null || reading.protocol == null || !reading.isValid()) {
            return reading;
        }
        SharedPreferences p = prefs(context);
        float closed = p.getFloat(key(context, KEY_CLOSED), Float.NaN);
        float open   = p.getFloat(key(context, KEY_OPEN),   Float.NaN);
        // open must be at least 5 above closed. A reversed pair (open below closed) is never
        // applied, and a tiny divisor is avoided.
        if (Float.isNaN(closed) || Float.isNaN(open) || (open - closed) < 5f) {
            return reading; // Not set yet, or the range is too tight.
        }
        String sourceKey = reading.protocol.key;
        // Endpoints captured from another PID, or with no recorded source, leave the reading
        // untouched.
        if (!sourceKey.equals(p.getString(key(context, KEY_CLOSED_SOURCE), null))
                || !sourceKey.equals(p.getString(key(context, KEY_OPEN_SOURCE), null))) {
            return reading;
        }
        // Example: closed 12, open 82, value 47 gives (47 - 12) / 70 * 100 = 50. Value 90 gives
        // 111.4, clamped to 100.
        float scaled = (reading.value - closed) / (open - closed) * 100f;
        scaled = Math.max(0f, Math.min(100f, scaled));
        // The input reading is not modified. Raw bytes, timestamp and status carry over.
        return new ObdReading(reading.protocol, scaled, reading.rawValues, reading.timestamp, reading.status);
    }

    /** Clears any saved calibration for the active profile. */
    public static void clearCalibration(Context context) {
        prefs(context).edit()
                .remove(key(context, KEY_CLOSED))
                .remove(key(context, KEY_OPEN))
                .remove(key(context, KEY_CLOSED_SOURCE))
                .remove(key(context, KEY_OPEN_SOURCE))
                .apply();
    }

    public static String key(Context context, String key) {
        // Keys are scoped to the active profile, so switching profile reads a different
        // calibration.
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }
}
