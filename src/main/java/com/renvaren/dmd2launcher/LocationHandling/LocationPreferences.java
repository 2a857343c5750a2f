/*
 * Stores odometer, trip, session and fuel figures in a location preference file chosen per
 * profile. The constructor reads the active profile name from the app's main preference file and
 * opens the matching location file. Each getter returns 0 when its key was never written, and each
 * setter writes one key asynchronously with apply.
 */
package com.renvaren.dmd2launcher.LocationHandling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LocationPreferences {


    private final SharedPreferences preferences;

    public LocationPreferences(Context context)
    {
        SharedPreferences mainProfilePreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Falls back to profile "1" when no profile name has been saved, so a fresh install uses
        // profile 1's location data.
        String PREFERENCES_PROFILE_NAME = mainProfilePreferences.getString("PREFERENCES_PROFILE_NAME", "1");

        Log.v("ServiceModeCheck","Profile Name for Preferences: "+PREFERENCES_PROFILE_NAME);

        // The profile is resolved only once, here; reaching another profile's file needs a new
        // instance.
        preferences = context.getSharedPreferences(context.getPackageName()+"_"+ PREFERENCES_PROFILE_NAME+ "_location_preferences", Context.MODE_PRIVATE);

    }



    public float getOdoTotal()
    {
        return preferences.getFloat("odo_distance", 0);
    }

    public void setOdoDistance(float distance)
    {
        preferences.edit().putFloat("odo_distance", distance).apply();
    }

    public float getTripTotalDistance()
    {
        return preferences.getFloat("trip_total_distance", 0);
    }

    public void setTripTotalDistance(float distance)
    {
        preferences.edit().putFloat("trip_total_distance", distance).apply();
    }

    public long getTripTotalTime()
    {
        return preferences.getLong("trip_total_time", 0);
    }

    public void setTripTotalTime(long time)
    {
        preferences.edit().putLong("trip_total_time", time).apply();
    }


    public long getTripTravelTime()
    {
        return preferences.getLong("trip_travel_time", 0);
    }

    public void setTripTravelTime(long time)
    {
        preferences.edit().putLong("trip_travel_time", time).apply();
    }

    public float getTripMaxSpeed()
    {
        return preferences.getFloat("trip_max_speed", 0);
    }

    public void setTripMaxSpeed(float distance)
    {
        // Values of 83 or more are ignored and the previous maximum stays; for example, 82.9 is
        // saved but 83 is not.
        if(distance<83f)
        {
            //we dont' want to save crazy values.
            preferences.edit().putFloat("trip_max_speed", distance).apply();
        }
    }

    public long getLastSessionTime()
    {
        // The key ends with an underscore, and the getter and setter must keep this exact key to
        // reach the stored session time.
        return preferences.getLong("trip_last_session_time_", 0);
    }

    public void setLastSessionTime(long time)
    {
        preferences.edit().putLong("trip_last_session_time_", time).apply();
    }

    public float getFuelMileage()
    {
        return preferences.getFloat("fuel_mileage", 0);
    }

    public void setFuelMileage(float distance)
    {
        preferences.edit().putFloat("fuel_mileage", distance).apply();
    }

    public long getLastTripTimeStamp()
    {
        return preferences.getLong("last_trip_timestamp", 0);
    }

    public void setLastTripTimeStamp(long lastTimeStamp)
    {
        preferences.edit().putLong("last_trip_timestamp", lastTimeStamp).apply();
    }


}
