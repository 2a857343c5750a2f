/*
 * Fills the preference screen from the control_station_options XML resource; rootKey lets one
 * nested screen of it be shown alone.
 */
package com.renvaren.dmd2launcher.ControlStation.Activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.R;

public class ControlStationOptionsFrag extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.control_station_options, rootKey);
    }
}
