/*
 * Builds the app settings screen from R.xml.app_settings, backed by the current profile's
 * preferences file. A click on the hide-apps entry becomes a doAction call on an ItemViewModel
 * injected through setViewModel. That view model is cleared and dropped in onDestroy.
 */
package com.renvaren.dmd2launcher.Apps.Settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;

public class AppsSettingsFragment extends PreferenceFragmentCompat {
    private static final String KEY_HIDE_APPS_DIALOG = "hide_apps_dialog";

    private ItemViewModel viewModel;

    public void setViewModel(ItemViewModel viewModel) {
        this.viewModel = viewModel;
    }

    private static String buildPrefsName() {
        // Example: profile name "work" gives "com.renvaren.dmd2launcher_work_preferences"; the
        // profile name is read from Main on every call.
        return "com.renvaren.dmd2launcher" + "_" + Main.PREFERENCES_PROFILE_NAME + "_preferences";
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each profile gets its own preferences file,
        // "com.renvaren.dmd2launcher_<profile>_preferences". Mode 0 is MODE_PRIVATE.
        getPreferenceManager().setSharedPreferencesName(buildPrefsName());
        getPreferenceManager().setSharedPreferencesMode(0);
        // Name and mode are set before inflating so the inflated preferences bind to that
        // profile's file.
        setPreferencesFromResource(R.xml.app_settings, rootKey);

        Preference hideAppsDialog = findPreference(KEY_HIDE_APPS_DIALOG);
        if (hideAppsDialog != null) {
            // setViewModel must be called before this preference can be clicked, otherwise
            // the handler does nothing.
            hideAppsDialog.setOnPreferenceClickListener(pref -> {
                if (viewModel != null) {
                    viewModel.doAction(KEY_HIDE_APPS_DIALOG);
                }
                // Reports the click as handled even when no view model is set.
                return true;
            });
        }
    }

    @Override
    public void onDestroy() {
        if (viewModel != null) {
            // AppsSettingsView hands each new fragment the controller's view model, so that shared
            // instance gets this call whenever a settings fragment is destroyed.
            viewModel.clear$lifecycle_viewmodel_release();
        }
        viewModel = null;
        super.onDestroy();
    }
}
