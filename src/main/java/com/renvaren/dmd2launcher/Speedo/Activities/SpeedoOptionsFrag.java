/*
 * Preference screen built from the speedooptions XML resource; the trip_always_running switch also
 * copies its new value into static flags that other code reads.
 */
package com.renvaren.dmd2launcher.Speedo.Activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Speedo.Speedo;

public class SpeedoOptionsFrag extends PreferenceFragmentCompat {

    public SpeedoOptionsFrag() {

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.speedooptions, s);

        SwitchPreferenceCompat trip_always_running = findPreference("trip_always_running");

        if(trip_always_running != null)
        {
            // newValue arrives as an Object and is compared by its string form, so any value other
            // than "false" sets TripRunning true. ReloadLeftMenu is raised on every change, and
            // returning true lets the preference store the new value.
            trip_always_running.setOnPreferenceChangeListener((preference, newValue) -> {
                Speedo.ReloadLeftMenu = true;
                if(newValue.toString().equals("false"))
                {
                    FusedLocationService.TripRunning = false;
                }
                else
                {
                    FusedLocationService.TripRunning = true;
                }
                return true;
            });
        }
    }
}
