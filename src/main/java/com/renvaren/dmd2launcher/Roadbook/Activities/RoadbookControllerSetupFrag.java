/*
 * Inflates the roadbook controller setup preferences from an XML resource, starting at rootKey.
 */
package com.renvaren.dmd2launcher.Roadbook.Activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.R;

public class RoadbookControllerSetupFrag extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.roadbook_controller_setup, rootKey);
    }
}
