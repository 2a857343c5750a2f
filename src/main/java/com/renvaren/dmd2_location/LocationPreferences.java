package com.renvaren.dmd2_location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's location store (trip, odometer and fuel values of the active profile), plus the
 * service's own settings and the accuracies it learned for this device, kept in the same file.
 */
public class LocationPreferences extends com.renvaren.dmd2launcher.LocationHandling.LocationPreferences {

    private final SharedPreferences preferences;

    public LocationPreferences(Context context) {
        super(context);
        SharedPreferences main = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        preferences = context.getSharedPreferences(context.getPackageName() + "_" + main.getString("PREFERENCES_PROFILE_NAME", "1") + "_location_preferences", Context.MODE_PRIVATE);
    }

    public float getAvgLocAcc() { return preferences.getFloat("avg_loc_acc", 0); }
    public void setAvgLocAcc(float value) { preferences.edit().putFloat("avg_loc_acc", value).apply(); }
    public float getAvgSpeedAcc() { return preferences.getFloat("avg_speed_acc", 0); }
    public void setAvgSpeedAcc(float value) { preferences.edit().putFloat("avg_speed_acc", value).apply(); }
    public float getAvgAltitudeAcc() { return preferences.getFloat("avg_altitude_acc", 0); }
    public void setAvgAltitudeAcc(float value) { preferences.edit().putFloat("avg_altitude_acc", value).apply(); }
    public float getAvgBearingAcc() { return preferences.getFloat("avg_bearing_acc", 0); }
    public void setAvgBearingAcc(float value) { preferences.edit().putFloat("avg_bearing_acc", value).apply(); }

    public boolean getAutoTripReset() { return preferences.getBoolean("auto_trip_reset", false); }
    public void setAutoTripReset(boolean value) { preferences.edit().putBoolean("auto_trip_reset", value).apply(); }
    /** Hours after the last trip update that a new session resets the trip (6, 12, 24, 48 or 120). */
    public int getAutoTripResetTime() { return preferences.getInt("auto_trip_reset_time", 24); }
    public void setAutoTripResetTime(int hours) { preferences.edit().putInt("auto_trip_reset_time", hours).apply(); }
    public boolean getCalculateFuelLevel() { return preferences.getBoolean("calculate_fuel_level", false); }
    public void setCalculatedFuelLevel(boolean value) { preferences.edit().putBoolean("calculate_fuel_level", value).apply(); }
    public boolean getFilterAccuracy() { return preferences.getBoolean("filter_accuracy", false); }
    public void setFilterAccuracy(boolean value) { preferences.edit().putBoolean("filter_accuracy", value).apply(); }
    public boolean getUseMiles() { return preferences.getBoolean("use_miles", false); }
    public void setUseMiles(boolean value) { preferences.edit().putBoolean("use_miles", value).apply(); }
}
