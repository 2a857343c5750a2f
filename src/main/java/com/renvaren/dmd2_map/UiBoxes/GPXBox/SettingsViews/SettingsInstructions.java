/*
 * Builds the settings panel for GPX turn instructions, with three switches bound to map
 * preferences: instructions on or off, a flash option and a voice option. Changes are only stored
 * and nothing is reloaded here. The view is inflated once and reused.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

public class SettingsInstructions extends SettingsView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public SettingsInstructions(MapInstance mapInstance, ViewGroup toAttachView){
        this.mapInstance=mapInstance;
        this.toAttachView=toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_instructions, toAttachView, false);

            // The layout ids are used as they stand; this one controls whether instructions are
            // enabled at all.
            SwitchMaterial switchMaterial = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            switchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getGPXInstructions());
            switchMaterial.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setGPXInstructions(b));


            // This switch is bound to the flash option, not to anything about motorways.
            SwitchMaterial offRoadMotorwaySwitch = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            offRoadMotorwaySwitch.setChecked(mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash());
            offRoadMotorwaySwitch.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setGPXInstructionsFlash(b));


            // This switch is bound to the voice option of the instructions.
            SwitchMaterial offRoadPrimarySwitch = inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            offRoadPrimarySwitch.setChecked(mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice());
            offRoadPrimarySwitch.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setGPXInstructionsVoice(b));

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // This only detaches from the parent; the cached view is kept for the next getView.
        if(inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
