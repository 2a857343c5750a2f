/*
 * Stores the on/off switches for low-fuel alerts (enabled, flash, voice) in the private
 * "fuel_warnings" preferences file, separately for each profile. Reads go through getBoolean,
 * which tries the profile-scoped key first, then falls back to the bare key for profile slot 0
 * only, and otherwise returns the given default. Writes always go to the scoped key, so slot 0's
 * bare keys are only ever read here, never rewritten.
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

public class FuelWarningSettings {

    public final Context appContext;
    public final SharedPreferences prefs;

    /**
     * Keeps the application context rather than the passed one, so a long-lived settings object
     * does not hold on to a shorter-lived context.
     */
    public FuelWarningSettings(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("fuel_warnings", Context.MODE_PRIVATE);
    }

    public final boolean isDefaultProfile() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    public final String profileKey(String key) {
        return ProfileManager.getInstance(appContext).scopedActiveKey(key);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        String scopedKey = profileKey(key);
        if (prefs.contains(scopedKey)) return prefs.getBoolean(scopedKey, defaultValue);
        // The default profile still reads values stored under the unscoped key
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getBoolean(key, defaultValue);
        return defaultValue;
    }

    public final void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(profileKey(key), value).apply();
    }

    /**
     * Low-fuel alerts default to on, while flash and voice default to off.
     */
    public boolean isLowFuelEnabled() {
        return getBoolean("low_fuel_enabled", true);
    }

    public void setLowFuelEnabled(boolean value) {
        saveBoolean("low_fuel_enabled", value);
    }

    public boolean isLowFuelFlash() {
        return getBoolean("low_fuel_flash", false);
    }

    public void setLowFuelFlash(boolean value) {
        saveBoolean("low_fuel_flash", value);
    }

    public boolean isLowFuelVoice() {
        return getBoolean("low_fuel_voice", false);
    }

    public void setLowFuelVoice(boolean value) {
        saveBoolean("low_fuel_voice", value);
    }

}
