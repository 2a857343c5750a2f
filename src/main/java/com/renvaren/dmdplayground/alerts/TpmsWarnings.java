/*
 * Per-sensor tyre-pressure alarm settings kept in the "tpms_warnings" prefs. Per-sensor keys are
 * built by keyFor as base plus ":" plus the sensor id, then passed through profileKey, so each
 * profile keeps its own values for each sensor. The toast, flash and speedo toggles are
 * profile-scoped but shared by all sensors. Every read and write resolves the active profile at
 * call time, so switching profiles changes which stored values are seen.
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

public class TpmsWarnings {

    public final SharedPreferences prefs;
    public final Context context;

    public TpmsWarnings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("tpms_warnings", Context.MODE_PRIVATE);
    }

    public boolean isAlarmEnabled(String sensorId) {
        return getFlag(keyFor("tpms_alarm_enabled", sensorId), false);
    }

    public void setAlarmEnabled(String sensorId, boolean enabled) {
        putFlag(keyFor("tpms_alarm_enabled", sensorId), enabled);
    }

    public double getThresholdBar(String sensorId) {
        // Read as a float; returns 0 when the active profile has no threshold stored for this
        // sensor.
        return prefs.getFloat(profileKey(keyFor("tpms_alarm_threshold_bar", sensorId)), 0f);
    }

    public void setThresholdBar(String sensorId, double bar) {
        // Negative input is stored as 0, and the double is narrowed to float, so precision beyond
        // float is lost.
        prefs.edit().putFloat(profileKey(keyFor("tpms_alarm_threshold_bar", sensorId)),
                (float) Math.max(0, bar)).apply();
    }

    public boolean isToastAlarm() {
        return getFlag("tpms_alarm_toast", true);
    }

    public void setToastAlarm(boolean enabled) {
        putFlag("tpms_alarm_toast", enabled);
    }

    public boolean isFlashAlarm() {
        return getFlag("tpms_alarm_flash", true);
    }

    public void setFlashAlarm(boolean enabled) {
        putFlag("tpms_alarm_flash", enabled);
    }

    public boolean isSpeedoAlarm() {
        return getFlag("tpms_alarm_speedo", true);
    }

    public void setSpeedoAlarm(boolean enabled) {
        putFlag("tpms_alarm_speedo", enabled);
    }

    public boolean isDeflationEnabled(String sensorId) {
        return getFlag(keyFor("tpms_deflation_enabled", sensorId), false);
    }

    public void setDeflationEnabled(String sensorId, boolean enabled) {
        putFlag(keyFor("tpms_deflation_enabled", sensorId), enabled);
    }

    public void clearWarnings(String sensorId) {
        // Removes this sensor's three keys for the active profile only; other profiles and the
        // global toggles are left as they are.
        prefs.edit()
                .remove(profileKey(keyFor("tpms_alarm_enabled", sensorId)))
                .remove(profileKey(keyFor("tpms_alarm_threshold_bar", sensorId)))
                .remove(profileKey(keyFor("tpms_deflation_enabled", sensorId)))
                .apply();
    }

    // --- Helpers ---

    public final String keyFor(String base, String sensorId) {
        // For example, ("tpms_alarm_enabled", "A1") gives "tpms_alarm_enabled:A1".
        return base + ":" + sensorId;
    }

    public final String profileKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    public final boolean getFlag(String key, boolean fallback) {
        // Only the scoped key is read, with no fallback to an unscoped key; an unset key returns
        // the fallback.
        return prefs.getBoolean(profileKey(key), fallback);
    }

    public final void putFlag(String key, boolean value) {
        prefs.edit().putBoolean(profileKey(key), value).apply();
    }
}
