/*
 * Builds the preference screen from R.xml.settings and gives each known key a listener. The
 * listener copies the new value into the matching static field of PreferencesHelper, so the rest
 * of the app sees the change without reading SharedPreferences again. Some changes also act at
 * once: theme and accent recreate the activity, orientation choices set the activity's requested
 * orientation, and enabling popups may open the system notification-access screen. Clicking the
 * app-selection entry posts "apps_selection" through the activity-scoped ItemViewModel, for
 * whatever observes it.
 */
package com.renvaren.dmd2launcher.NEW.Settings;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.NEW.Utility.PreferencesHelper;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

public class SettingsFragment extends PreferenceFragmentCompat
{
    private ItemViewModel viewModel;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.settings, rootKey);
        // Scoped to the activity rather than this fragment, so any component that fetches
        // ItemViewModel from the same activity shares this instance and its LiveData.
        viewModel = new ViewModelProvider(requireActivity()).get(ItemViewModel.class);

        Preference theme = this.findPreference("color_theme");
        if(theme!=null)
        {
            // Each findPreference result is null-checked because a key may be missing from the
            // XML, or removed, as the CI_pad branch does. Each listener returns true, which
            // accepts the new value so the preference library stores it.
            theme.setOnPreferenceChangeListener((preference, newValue) ->
            {
                // List preferences deliver their entry value as a String, so it is parsed to an
                // int; a non-numeric entry value would throw NumberFormatException here.
                PreferencesHelper.THEME = Integer.parseInt((String) newValue);
                // Recreating the activity lets its theme be applied again with the new selection.
                requireActivity().recreate();
                return true;
            });
        }

        Preference accentColor = this.findPreference("accent_color");
        if(accentColor!=null)
        {
            accentColor.setOnPreferenceChangeListener((preference, newValue) ->
            {
                PreferencesHelper.ACCENT_COLOR = Integer.parseInt((String) newValue);
                requireActivity().recreate();
                return true;
            });
        }


        // On devices whose model string contains CI_pad, the whole screen_options category is
        // removed, so the two rotation listeners below are never attached there.
        if(Build.MODEL.contains("CI_pad"))
        {
            PreferenceCategory aCategory = (PreferenceCategory)findPreference("screen_options");
            if(aCategory!=null)
            {
                getPreferenceScreen().removePreference(aCategory);
            }
        }
        else
        {
            Preference lockscreenPreference = this.findPreference("lock_screen_rotation");
            if (lockscreenPreference != null) {
                lockscreenPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Comparing the string form with "true" turns the switch's Boolean value into
                    // a primitive flag.
                    PreferencesHelper.LOCK_SCREEN_ROTATION = newValue.toString().equals("true");
                    if (PreferencesHelper.LOCK_SCREEN_ROTATION)
                    {
                        // Locking reuses the cached orientation mode, so the last chosen
                        // orientation is applied at once.
                        StaticMethods.setOrientationLockByValue(requireActivity(), true, PreferencesHelper.LOCKED_ORIENTATION_MODE);
                    }
                    else
                    {
                        // The 0 is never read: setOrientationLockByValue ignores the mode when the
                        // lock is false and requests an unspecified orientation.
                        StaticMethods.setOrientationLockByValue(requireActivity(), false, 0);
                    }
                    return true;
                });
            }

            Preference lockedscreen = this.findPreference("locked_screen_orientation");
            if (lockedscreen != null) {
                lockedscreen.setOnPreferenceChangeListener((preference, newValue) -> {
                    PreferencesHelper.LOCKED_ORIENTATION_MODE = Integer.parseInt((String) newValue);
                    // Picking an orientation applies it right away with the lock set to true,
                    // whatever LOCK_SCREEN_ROTATION currently holds.
                    StaticMethods.setOrientationLockByValue(requireActivity(), true, PreferencesHelper.LOCKED_ORIENTATION_MODE);
                    return true;
                });
            }
        }

        Preference h24Preference = this.findPreference("24h_clock");
        if(h24Preference!=null)
        {
            h24Preference.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.SET_24H_CLOCK = newValue.toString().equals("true");
                return true;
            });
        }

        Preference milesPreference = this.findPreference("mph");
        if(milesPreference!=null)
        {
            milesPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.USE_MILES = newValue.toString().equals("true");
                return true;
            });
        }

        Preference fahrenheitPreference = this.findPreference("fahrenheit");
        if(fahrenheitPreference!=null)
        {
            fahrenheitPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.USE_FAHRENHEIT = newValue.toString().equals("true");
                return true;
            });
        }

        Preference notifications = this.findPreference("notification_popup");
        if(notifications!=null)
        {
            notifications.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.NOTIFICATIONS_POPUP = newValue.toString().equals("true");

                if(newValue.toString().equals("true"))
                {
                    ComponentName cn = new ComponentName(requireActivity(), NotificationService.class);
                    // The enabled_notification_listeners secure setting holds the flattened
                    // component names of the granted listeners, so a substring match on this
                    // service's flattened name shows whether access is granted; a null setting
                    // counts as not granted.
                    String flat = android.provider.Settings.Secure.getString(requireActivity().getContentResolver(), "enabled_notification_listeners");
                    final boolean enabled = (flat != null && flat.contains(cn.flattenToString()));
                    if(!enabled)
                    {
                        // Opens the system screen where the user can grant notification access.
                        // The listener still returns true, so the switch stays on even if access
                        // is never granted.
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                    }
                }

                return true;
            });
        }

        Preference notificationDismiss = this.findPreference("notification_dismiss");
        if(notificationDismiss!=null)
        {
            notificationDismiss.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.NOTIFICATION_DISMISS = Integer.parseInt((String) newValue);
                return true;
            });
        }

        Preference notificationAppPrefs = this.findPreference("notification_apps_selection");
        if(notificationAppPrefs!=null)
        {
            notificationAppPrefs.setOnPreferenceClickListener(preference ->
            {
                // The fragment does not navigate itself; it posts the action string, and an
                // observer of getSelectedAction decides what to show.
                viewModel.doAction("apps_selection");
                return true;
            });
        }

        Preference notificationTags = this.findPreference("notification_group_tag");
        if(notificationTags!=null)
        {
            notificationTags.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.GROUP_BY_TAG = newValue.toString().equals("true");
                return true;
            });
        }

    }
}
