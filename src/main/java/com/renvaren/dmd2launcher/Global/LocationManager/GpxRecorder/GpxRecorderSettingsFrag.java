/*
 * Preference screen for the GPX recorder, loaded from an XML resource. Each preference that is
 * found gets a listener that parses the new value and writes it to a static field of GpxRecorder;
 * the null checks skip preferences missing from the XML. Turning auto-record on also moves the
 * recorder held by FusedLocationService into the Recording state.
 */
package com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.R;

/**
 * Copies each preference change into GpxRecorder's static fields so the recorder picks up the new
 * value at once. The listeners return true for accepted values, so the preference stores the value as well.
 */
public class GpxRecorderSettingsFrag extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.gpxrecordersettings, rootKey);

        Preference min_distance_item = findPreference("gpx_record_min_displacement");
        Preference min_accuracy_item = findPreference("gpx_record_min_accuracy");
        SwitchPreferenceCompat auto_record_item = findPreference("auto_record");
        Preference auto_record_split_reason_item = findPreference("auto_record_condition");
        Preference auto_track_maker_item = findPreference("auto_track_maker");
        Preference auto_waypoint_maker_item = findPreference("auto_waypoint_maker");

        if (min_distance_item != null) {
            // Parses the value as a whole number, so "25" sets minimumDistance to 25. Text like
            // "2.5" throws, so false is returned; the preference keeps its old stored value and
            // the static field is unchanged.
            min_distance_item.setOnPreferenceChangeListener(( preference,  newValue) -> {
                try {
                    GpxRecorder.minimumDistance = Integer.parseInt(newValue.toString());
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;

            });
        }

        if (min_accuracy_item != null) {
            // Same parsing as the distance item: only values accepted by Integer.parseInt reach
            // maxAccuracy.
            min_accuracy_item.setOnPreferenceChangeListener(( preference,  newValue) -> {
                try {
                    GpxRecorder.maxAccuracy = Integer.parseInt(newValue.toString());
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;

            });
        }

        if (auto_record_item != null) {
            auto_record_item.setOnPreferenceChangeListener(( preference,  newValue) -> {
                // A switch delivers a Boolean, whose text is "true" or "false".
                GpxRecorder.auto_record = newValue.toString().equals("true");

                // Only switching on changes the recorder's state; switching off just clears the
                // flag.
                if (GpxRecorder.auto_record)
                {
                    FusedLocationService.getGpxRecorder().controlState(GpxRecorder.state.Recording);
                }

                return true;

            });
        }

        if (auto_record_split_reason_item != null) {
            auto_record_split_reason_item.setOnPreferenceChangeListener(( preference,  newValue) -> {
                // The list value arrives as text and is stored as an int.
                GpxRecorder.auto_record_split_reason = Integer.parseInt(newValue.toString());
                return true;

            });
        }

        if (auto_track_maker_item != null) {
            auto_track_maker_item.setOnPreferenceChangeListener(( preference,  newValue) -> {
                // Stored as a long; the waypoint item below follows the same pattern.
                GpxRecorder.auto_track_maker = Long.parseLong(newValue.toString());
                return true;

            });
        }

        if (auto_waypoint_maker_item != null) {
            auto_waypoint_maker_item.setOnPreferenceChangeListener(( preference,  newValue) -> {
                GpxRecorder.auto_waypoint_maker = Long.parseLong(newValue.toString());
                return true;

            });
        }



    }

}
