/*
 * Builds the power-box settings screen from an XML preference resource backed by a per-profile
 * private preferences file, and turns user input into named actions on the view model. Taps and
 * idle toggles post those actions to the main looper after 500 ms. Each delayed task checks the
 * view model again because onDestroy may have cleared it in the meantime. The C2 function and
 * off-function lists together decide whether the C2 switch entry is shown. Switch entries for both
 * profiles take their titles from the stored switch names when the screen is created.
 */
package com.renvaren.dmd2launcher.Libs.PowerBox.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;

public class PowerBoxSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Set by the owner before the fragment is shown; it may be null, so every use checks it.
     */
    private ItemViewModel viewModel;

    public void setViewModel(ItemViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // Points the preference widgets at the active profile's file, so the values they save land
        // there rather than in the default preferences.
        preferenceManager.setSharedPreferencesName("com.renvaren.dmd2launcher_" + Main.PREFERENCES_PROFILE_NAME + "_preferences");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        setPreferencesFromResource(R.xml.powerbox_settings, rootKey);

        // Separate handle for reading stored values; it names the same file as above only while
        // the package name equals the literal prefix used there.
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(requireActivity().getPackageName() + "_" + Main.PREFERENCES_PROFILE_NAME + "_preferences", Context.MODE_PRIVATE);

        Preference powerboxDevice = findPreference("setup_powerbox_device");
        if (powerboxDevice != null) {
            // Shows the stored device name, or None when nothing has been chosen yet.
            powerboxDevice.setSummary("Selected: " + sharedPreferences.getString("powerbox_device_name", "None"));
            powerboxDevice.setOnPreferenceClickListener(preference -> {
                // The device picker is started 500 ms later through the view model; returning true
                // marks the click as handled.
                new Handler(Looper.getMainLooper()).postDelayed(() -> { if (viewModel != null) viewModel.doAction("powerbox_select_device"); },500);
                return true;
            });
        }

        Preference idleState = findPreference("powerbox_idle_state");
        if (idleState != null) {
            idleState.setOnPreferenceChangeListener((preference, newValue) -> {
                // A new value equal to the string "true" sends the enable action and anything else
                // sends the disable action; returning true lets the change be saved.
                if (newValue.equals("true")) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> { if (viewModel != null) viewModel.doAction("powerbox_enable_idle"); },500);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> { if (viewModel != null) viewModel.doAction("powerbox_disable_idle"); },500);
                }
                return true;
            });
        }

        Preference c2Switch = findPreference("powerbox_c2_function_switch");
        if (c2Switch != null) {
            // The C2 switch is shown when either stored C2 function is 3 or 4; if both keys are
            // missing, the default 0 hides it.
            if(sharedPreferences.getString("powerbox_c2_function","0").equals("3") || sharedPreferences.getString("powerbox_c2_function","0").equals("4") ){
                c2Switch.setVisible(true);
            } else if(sharedPreferences.getString("powerbox_c2_off_function","0").equals("3") || sharedPreferences.getString("powerbox_c2_off_function","0").equals("4")){
                c2Switch.setVisible(true);
            }else {
                c2Switch.setVisible(false);
            }
        }

        Preference c2Function = findPreference("powerbox_c2_function");
        if (c2Function != null) {
            c2Function.setOnPreferenceChangeListener((preference, newValue) -> {
                // The listener runs before the new value is stored, so it tests newValue and reads
                // only the other key from the file. For example, changing to 1 while the off
                // function holds 4 keeps the switch visible.
                if (newValue.equals("3") || newValue.equals("4")) {
                    if (c2Switch != null) {
                        c2Switch.setVisible(true);
                    }
                } else {
                    if (c2Switch != null) {
                        if((!sharedPreferences.getString("powerbox_c2_off_function","0").equals("3")) && (!sharedPreferences.getString("powerbox_c2_off_function","0").equals("4"))) {
                            c2Switch.setVisible(false);
                        }
                    }
                }
                return true;
            });
        }

        Preference c2OffFunction = findPreference("powerbox_c2_off_function");
        if (c2OffFunction != null) {
            c2OffFunction.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue.equals("3") || newValue.equals("4")) {
                    if (c2Switch != null) {
                        c2Switch.setVisible(true);
                    }
                } else {
                    if (c2Switch != null) {
                        // Mirror of the rule above, with the two keys swapped.
                        if((!sharedPreferences.getString("powerbox_c2_function","0").equals("3")) && (!sharedPreferences.getString("powerbox_c2_function","0").equals("4"))) {
                            c2Switch.setVisible(false);
                        }
                    }
                }
                return true;
            });
        }
        // Both profiles share the same six name keys, each defaulting to Switch plus its number.
        // Titles are set only here, so a rename appears only after the screen is rebuilt.
        Preference profile1_sw1 = findPreference("profile1_sw1");
        if (profile1_sw1 != null) {
            profile1_sw1.setTitle(sharedPreferences.getString("powerbox_switchname_1", "Switch 1"));
        }
        Preference profile1_sw2 = findPreference("profile1_sw2");
        if (profile1_sw2 != null) {
            profile1_sw2.setTitle(sharedPreferences.getString("powerbox_switchname_2", "Switch 2"));
        }

        Preference profile1_sw3 = findPreference("profile1_sw3");
        if (profile1_sw3 != null) {
            profile1_sw3.setTitle(sharedPreferences.getString("powerbox_switchname_3", "Switch 3"));
        }

        Preference profile1_sw4 = findPreference("profile1_sw4");
        if (profile1_sw4 != null) {
            profile1_sw4.setTitle(sharedPreferences.getString("powerbox_switchname_4", "Switch 4"));
        }

        Preference profile1_sw5 = findPreference("profile1_sw5");
        if (profile1_sw5 != null) {
            profile1_sw5.setTitle(sharedPreferences.getString("powerbox_switchname_5", "Switch 5"));
        }

        Preference profile1_sw6 = findPreference("profile1_sw6");
        if (profile1_sw6 != null) {
            profile1_sw6.setTitle(sharedPreferences.getString("powerbox_switchname_6", "Switch 6"));
        }

        Preference profile2_sw1 = findPreference("profile2_sw1");
        if (profile2_sw1 != null) {
            profile2_sw1.setTitle(sharedPreferences.getString("powerbox_switchname_1", "Switch 1"));
        }

        Preference profile2_sw2 = findPreference("profile2_sw2");
        if (profile2_sw2 != null) {
            profile2_sw2.setTitle(sharedPreferences.getString("powerbox_switchname_2", "Switch 2"));
        }

        Preference profile2_sw3 = findPreference("profile2_sw3");
        if (profile2_sw3 != null) {
            profile2_sw3.setTitle(sharedPreferences.getString("powerbox_switchname_3", "Switch 3"));
        }

        Preference profile2_sw4 = findPreference("profile2_sw4");
        if (profile2_sw4 != null) {
            profile2_sw4.setTitle(sharedPreferences.getString("powerbox_switchname_4", "Switch 4"));
        }

        Preference profile2_sw5 = findPreference("profile2_sw5");
        if (profile2_sw5 != null) {
            profile2_sw5.setTitle(sharedPreferences.getString("powerbox_switchname_5", "Switch 5"));
        }

        Preference profile2_sw6 = findPreference("profile2_sw6");
        if (profile2_sw6 != null) {
            profile2_sw6.setTitle(sharedPreferences.getString("powerbox_switchname_6", "Switch 6"));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(viewModel != null){
            // Clears the view model handed in through setViewModel and drops the reference, so
            // delayed actions still queued find null and do nothing.
            viewModel.clear$lifecycle_viewmodel_release();
        }
        viewModel = null;

    }
}
