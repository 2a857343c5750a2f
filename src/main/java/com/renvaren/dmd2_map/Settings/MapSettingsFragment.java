/*
 * Shows the map settings screen from the map_settings XML resource. When
 * ControllerCheck.CONTROLLER_KEY_NUMBER() returns 4 or 5, it also hides the pan mode spot selector
 * and removes the controller settings category from the screen.
 */
package com.renvaren.dmd2_map.Settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Controller.ControllerCheck;

public class MapSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.map_settings, rootKey);

        // Both changes run after setPreferencesFromResource, because findPreference only finds
        // keys once the XML is loaded. Each lookup is null-checked, so a missing key leaves the
        // screen as loaded.
        if (ControllerCheck.CONTROLLER_KEY_NUMBER()==5 || ControllerCheck.CONTROLLER_KEY_NUMBER()==4){
            Preference preference = findPreference("map_disable_pan_mode_spot_selector");
            if (preference!=null){
                preference.setVisible(false);
            }
            PreferenceScreen root = (PreferenceScreen) findPreference("map_preferences");
            if (root!=null) {
                PreferenceCategory category = (PreferenceCategory) findPreference("map_controller_settings_cat");
                if (category!=null){
                    root.removePreference(category);
                }
            }
        }
    }
}
