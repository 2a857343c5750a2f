/*
 * Settings screen for the roadbook. It binds the roadbook preference XML to a private
 * SharedPreferences file named after the current profile. Each relevant change or click becomes a
 * string action sent to the injected ItemViewModel. The view model comes through setViewModel, and
 * every handler checks it for null, so an action fired without one is simply dropped. Every
 * listener returns true, so the preference accepts and stores the new value. onDestroy calls the
 * view model's clear$lifecycle_viewmodel_release and then drops the reference.
 */
package com.renvaren.dmd2launcher.Roadbook.Settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;

public class RoadbookSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Receives every action string. It is null until setViewModel runs and null again after
     * onDestroy, so each handler guards it.
     */
    private ItemViewModel viewModel;

    /**
     * Should be called before the fragment is added. The listeners read this field when they fire,
     * not when they are created, so a later call also takes effect.
     */
    public void setViewModel(ItemViewModel viewModel){
        this.viewModel = viewModel;
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name and mode must be set before setPreferencesFromResource, because inflation
        // binds each preference to the manager's current SharedPreferences. With profile name P
        // the file is com.renvaren.dmd2launcher_P_preferences, so each profile keeps its own
        // roadbook settings.
        getPreferenceManager().setSharedPreferencesName("com.renvaren.dmd2launcher_" + Main.PREFERENCES_PROFILE_NAME + "_preferences");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        setPreferencesFromResource(R.xml.roadbook_settings,rootKey);

        // A lookup returns null if the XML has no such key under rootKey. The null check then
        // leaves that preference without a listener instead of crashing.
        final Preference roadbookTotalsSingle = findPreference("roadbook_totals_single_decimal");
        if(roadbookTotalsSingle !=null){
            roadbookTotalsSingle.setOnPreferenceChangeListener((preference, newValue) -> {
                if(viewModel != null){
                    // Sent at once, with no delay, for both decimal toggles, unlike the key-repeat
                    // settings further down.
                    viewModel.doAction("update_roadbook_values");
                }
                return true;
            });
        }

        final Preference roadbookPartialsSingle = findPreference("roadbook_partials_single_decimal");
        if(roadbookPartialsSingle !=null){
            roadbookPartialsSingle.setOnPreferenceChangeListener((preference, newValue) -> {
                if(viewModel != null){
                    viewModel.doAction("update_roadbook_values");
                }
                return true;
            });
        }


        final Preference roadbookIsInverted = findPreference("roadbook_is_inverted");
        if(roadbookIsInverted !=null){
            roadbookIsInverted.setOnPreferenceChangeListener((preference, newValue) -> {
                // newValue is turned into a string, so a Boolean true from a switch gives "true".
                // Any other value, false included, takes the else branch. The two switches below
                // use the same test.
                if(newValue.toString().equals("true")) {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_invert_colors_true");
                    }
                } else {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_invert_colors_false");
                    }
                }
                return true;
            });
        }


        final Preference roadbookLockDisablePaper = findPreference("roadbook_lock_disables_paper");
        if(roadbookLockDisablePaper !=null){
            roadbookLockDisablePaper.setOnPreferenceChangeListener((preference, newValue) -> {
                if(newValue.toString().equals("true")) {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_lock_disables_touch");
                    }
                } else {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_lock_enables_touch");
                    }
                }
                return true;
            });
        }


        final Preference roadbookNoInstruments = findPreference("roadbook_no_instruments");
        if(roadbookNoInstruments !=null){
            roadbookNoInstruments.setOnPreferenceChangeListener((preference, newValue) -> {
                if(newValue.toString().equals("true")) {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_no_instruments");
                    }
                } else {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_with_instruments");
                    }
                }
                return true;
            });
        }

        // Click listeners fire on each tap and carry no value, so these three only send their
        // action. Returning true marks the click as handled.
        Preference roadbookDistanceMultiplier = findPreference("roadbook_distance_multi");
        if(roadbookDistanceMultiplier !=null){
            roadbookDistanceMultiplier.setOnPreferenceClickListener(preference -> {
                if(viewModel != null){
                    viewModel.doAction("roadbook_adjust_distance_correction");
                }
                return true;
            });
        }


        Preference roadbookResetSession = findPreference("roadbook_reset");
        if(roadbookResetSession !=null){
            roadbookResetSession.setOnPreferenceClickListener(preference -> {
                if(viewModel != null){
                    viewModel.doAction("roadbook_reset_session");
                }
                return true;
            });
        }


        Preference roadbookScrollAmount = findPreference("roadbook_scroll_amount_adjust");
        if(roadbookScrollAmount !=null){
            roadbookScrollAmount.setOnPreferenceClickListener(preference -> {
                if(viewModel != null){
                    viewModel.doAction("roadbook_adjust_scroll");
                }
                return true;
            });
        }

        Preference roadbookKeyRepeatJoystick = findPreference("roadbook_enable_key_repeat_joystick");
        if(roadbookKeyRepeatJoystick !=null){
            roadbookKeyRepeatJoystick.setOnPreferenceChangeListener((preference, newValue) -> {
                // The change listener runs before the preference stores newValue. Posting the
                // action to the main looper 500 ms later lets it run after the new value has been
                // saved. Each change posts its own delayed action, so three quick toggles send
                // three actions.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_apply_controller_repeat");
                    }
                },500);
                return true;
            });
        }

        // Same delayed action as the joystick switch. All six key-repeat preferences share this
        // one action string.
        Preference roadbookKeyRepeatButton = findPreference("roadbook_enable_key_repeat_buttons");
        if(roadbookKeyRepeatButton !=null){
            roadbookKeyRepeatButton.setOnPreferenceChangeListener((preference, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_apply_controller_repeat");
                    }
                },500);
                return true;
            });
        }


        Preference roadbookKeyRepeatSwitch = findPreference("roadbook_enable_key_repeat_switch");
        if(roadbookKeyRepeatSwitch !=null){
            roadbookKeyRepeatSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_apply_controller_repeat");
                    }
                },500);
                return true;
            });
        }

        Preference roadbookSwitchTimes = findPreference("roadbook_switch_repeat_time");
        if(roadbookSwitchTimes !=null){
            roadbookSwitchTimes.setOnPreferenceChangeListener((preference, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_apply_controller_repeat");
                    }
                },500);
                return true;
            });
        }


        // findPreference is generic, so the ListPreference type comes from this assignment. The
        // listener itself matches the other repeat settings.
        ListPreference roadbookJoystickTimes = findPreference("roadbook_joystick_repeat_time");
        if(roadbookJoystickTimes !=null){
            roadbookJoystickTimes.setOnPreferenceChangeListener((preference, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_apply_controller_repeat");
                    }
                },500);
                return true;
            });
        }

        ListPreference roadbookButtonsTimes = findPreference("roadbook_buttons_repeat_time");
        if(roadbookButtonsTimes !=null){
            roadbookButtonsTimes.setOnPreferenceChangeListener((preference, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(viewModel != null){
                        viewModel.doAction("roadbook_apply_controller_repeat");
                    }
                },500);
                return true;
            });
        }
    }


    @Override
    public void onDestroy() {
        // After this the field is null. A delayed key-repeat action still queued when the fragment
        // is destroyed then reads null and sends nothing.
        if(viewModel != null){
            viewModel.clear$lifecycle_viewmodel_release();
        }
        viewModel = null;
        super.onDestroy();
    }
}
