/*
 * Builds the group help-alert settings panel: three switches that mirror and write the help
 * flash-screen, help red-button and help voice preferences of the map preferences manager. The
 * panel is inflated on the first getView call and cached, so later calls return the same view with
 * the same listeners.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.Settings;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.LayerView;
import com.renvaren.dmd2launcher.R;

public class GroupSettingHelp extends LayerView {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public GroupSettingHelp(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {

        if (inflatedView == null) {


            // Inflated with attachToRoot false, so adding the returned view to toAttachView is
            // left to the caller.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.group_manager_settings_help, toAttachView, false);

            // Going by the code, enable_labels_switch and enable_poi_switch here drive the help
            // flash-screen and red-button preferences.
            MaterialSwitch ternarySwitchFlashScreen = inflatedView.findViewById(R.id.enable_labels_switch);
            // Each switch gets its stored value before its listener is registered, so the initial
            // setChecked does not write the preference back.
            ternarySwitchFlashScreen.setChecked(mapInstance.getPreferencesManagerMap().getHelpFlashScreen());
            ternarySwitchFlashScreen.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setHelpFlashScreen(b);

            });

            MaterialSwitch ternarySwitchEnableRedButton = inflatedView.findViewById(R.id.enable_poi_switch);
            ternarySwitchEnableRedButton.setChecked(mapInstance.getPreferencesManagerMap().getHelpRedButton());
            ternarySwitchEnableRedButton.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setHelpRedButton(b);
            });


            MaterialSwitch ternarySwitchVoiceAlert = inflatedView.findViewById(R.id.help_voice_switch);
            ternarySwitchVoiceAlert.setChecked(mapInstance.getPreferencesManagerMap().getHelpPlayVoice());
            ternarySwitchVoiceAlert.setOnCheckedChangeListener((compoundButton, enable) -> {
                mapInstance.getPreferencesManagerMap().setHelpPlayVoice(enable);

            });
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Only detaches the view; the inflated view and its listeners stay cached for the next
        // getView.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
