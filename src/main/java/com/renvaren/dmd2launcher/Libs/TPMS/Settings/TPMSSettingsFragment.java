/*
 * Builds the TPMS settings screen from the tpms_settings XML inside the current profile's
 * preference file, and forwards user actions to a shared ItemViewModel as named action strings.
 * Three toggles each ask for a settings reload, and the sensor section shows per-wheel pairing
 * entries whose summaries display the stored sensor IDs. The sensor mode decides whether the two
 * bike entries or the four car entries are visible, both when the screen is created and whenever
 * the mode changes. Every action is posted 500 ms later on the main looper and is dropped if the
 * view model is null by then, so setViewModel must be called for actions to arrive.
 */
package com.renvaren.dmd2launcher.Libs.TPMS.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;

public class TPMSSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Receives all action strings; it is null until setViewModel is called and again after
     * onDestroy, and in both cases posted actions do nothing.
     */
    private ItemViewModel viewModel;

    public void setViewModel(ItemViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Name and mode must be set before setPreferencesFromResource, so the inflated preferences
        // read and store their values in this profile-specific file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("com.renvaren.dmd2launcher_" + Main.PREFERENCES_PROFILE_NAME + "_preferences");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        setPreferencesFromResource(R.xml.tpms_settings, rootKey);

        // Opened directly to read the stored sensor IDs and the sensor mode, which set the
        // summaries and the initial visibility below.
        SharedPreferences preferences = requireActivity().getSharedPreferences(requireActivity().getPackageName() + "_" + Main.PREFERENCES_PROFILE_NAME + "_preferences", Context.MODE_PRIVATE);

        // Each of the three toggles below only triggers a reload, and returning true lets the
        // library save the new value.
        Preference preference = findPreference("tpms_enable_alarms");
        if(preference!=null)
        {
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                // A change listener runs before the new value is stored, so the reload is posted
                // 500 ms later, after the listener has returned and the value has been saved; this
                // way a reload that reads the stored settings sees the new value.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel!=null)
                    {
                        viewModel.doAction("reload_tpms_settings");
                    }
                },500);
                return true;
            });
        }

        preference = findPreference("tpms_show_on_status_bar");
        if(preference!=null)
        {
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel!=null)
                    {
                        viewModel.doAction("reload_tpms_settings");
                    }
                },500);
                return true;
            });
        }

        preference = findPreference("tpms_replace_element");
        if(preference!=null)
        {
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel!=null)
                    {
                        viewModel.doAction("reload_tpms_settings");
                    }
                },500);

                return true;
            });
        }



        // Pairing entries and mode-based visibility are set up only when the sensor mode
        // preference exists in the XML.
        preference = findPreference("tpms_sensor_mode");
        if(preference!=null)
        {
            //Two wheels
            Preference twoWheelFront = findPreference("tpms_two_wheel_front");
            if(twoWheelFront!=null)
            {
                // The summary shows the stored ID: for example, a stored "A1B2" gives "ID: A1B2",
                // and with no stored ID it shows just "ID: ".
                twoWheelFront.setSummary("ID: "+preferences.getString("tpms_sensor_bike_front_id",""));
                // A click changes no value; it posts the wheel-specific action after 500 ms and
                // returns true to mark the click as handled.
                twoWheelFront.setOnPreferenceClickListener(preference1 -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(viewModel!=null)
                        {
                            viewModel.doAction("tpms_bike_front");
                        }},500);
                    return true;
                });
            }

            Preference twoWheelRear = findPreference("tpms_two_wheel_rear");
            if(twoWheelRear!=null)
            {
                twoWheelRear.setSummary("ID: "+preferences.getString("tpms_sensor_bike_rear_id",""));
                twoWheelRear.setOnPreferenceClickListener(preference1 -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(viewModel!=null)
                        {
                            viewModel.doAction("tpms_bike_rear");
                        }},500);
                    return true;
                });
            }
            //One wheel per tire
            Preference oneWheelFrontLeft = findPreference("tpms_one_wheel_front_left");
            if(oneWheelFrontLeft!=null)
            {
                oneWheelFrontLeft.setSummary("ID: "+preferences.getString("tpms_sensor_car_front_left_id",""));
                oneWheelFrontLeft.setOnPreferenceClickListener(preference1 -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(viewModel!=null)
                        {
                            viewModel.doAction("tpms_car_front_left");
                        }},500);
                    return true;
                });
            }
            Preference oneWheelFrontRight = findPreference("tpms_one_wheel_front_right");
            if(oneWheelFrontRight!=null)
            {
                oneWheelFrontRight.setSummary("ID: "+preferences.getString("tpms_sensor_car_front_right_id",""));
                oneWheelFrontRight.setOnPreferenceClickListener(preference1 -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(viewModel!=null)
                        {
                            viewModel.doAction("tpms_car_front_right");
                        }},500);
                    return true;
                });
            }
            Preference oneWheelRearLeft = findPreference("tpms_one_wheel_rear_left");
            if(oneWheelRearLeft!=null)
            {
                oneWheelRearLeft.setSummary("ID: "+preferences.getString("tpms_sensor_car_rear_left_id",""));
                oneWheelRearLeft.setOnPreferenceClickListener(preference1 -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(viewModel!=null)
                        {
                            viewModel.doAction("tpms_car_rear_left");
                        }},500);
                    return true;
                });
            }
            Preference oneWheelRearRight = findPreference("tpms_one_wheel_rear_right");
            if(oneWheelRearRight!=null)
            {
                oneWheelRearRight.setSummary("ID: "+preferences.getString("tpms_sensor_car_rear_right_id",""));
                oneWheelRearRight.setOnPreferenceClickListener(preference1 -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(viewModel!=null)
                        {
                            viewModel.doAction("tpms_car_rear_right");
                        }},500);
                    return true;
                });

            }

            // The mode switching below never touches this entry, so it stays visible in both
            // modes.
            Preference resetAllSensors = findPreference("tpms_reset_all_sensors");
            if(resetAllSensors!=null)
            {
                resetAllSensors.setOnPreferenceClickListener(preference1 -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(viewModel!=null)
                        {
                            viewModel.doAction("tpms_reset_all_sensors");
                        }},500);
                    return true;
                });
            }



            // newValue is the value being chosen and is not yet saved, so visibility is decided
            // from it and not from preferences; "two_wheels" shows the front and rear entries, and
            // any other value shows the four car wheels.
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {

                if(newValue.equals("two_wheels"))
                {
                    twoWheelFront.setVisible(true);
                    twoWheelRear.setVisible(true);
                    oneWheelFrontLeft.setVisible(false);
                    oneWheelFrontRight.setVisible(false);
                    oneWheelRearLeft.setVisible(false);
                    oneWheelRearRight.setVisible(false);
                }
                else
                {
                    twoWheelFront.setVisible(false);
                    twoWheelRear.setVisible(false);
                    oneWheelFrontLeft.setVisible(true);
                    oneWheelFrontRight.setVisible(true);
                    oneWheelRearLeft.setVisible(true);
                    oneWheelRearRight.setVisible(true);
                }

                return true;
            });

            // The initial state follows the same rule as the listener; with no stored mode the
            // default "two_wheels" applies, so a new profile shows only the two bike entries.
            if(preferences.getString("tpms_sensor_mode","two_wheels").equals("two_wheels"))
            {
                twoWheelFront.setVisible(true);
                twoWheelRear.setVisible(true);
                oneWheelFrontLeft.setVisible(false);
                oneWheelFrontRight.setVisible(false);
                oneWheelRearLeft.setVisible(false);
                oneWheelRearRight.setVisible(false);
            }
            else
            {
                twoWheelFront.setVisible(false);
                twoWheelRear.setVisible(false);
                oneWheelFrontLeft.setVisible(true);
                oneWheelFrontRight.setVisible(true);
                oneWheelRearLeft.setVisible(true);
                oneWheelRearRight.setVisible(true);
            }

        }
    }

    @Override
    public void onDestroy() {
        if(viewModel!=null)
        {
            // Runs the view model's lifecycle clear routine and then drops the reference, so
            // delayed callbacks that are still pending find null and skip their action.
            viewModel.clear$lifecycle_viewmodel_release();
        }
        viewModel = null;
        super.onDestroy();
    }
}
