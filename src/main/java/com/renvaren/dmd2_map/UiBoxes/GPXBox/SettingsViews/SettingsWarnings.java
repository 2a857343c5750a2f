/*
 * Builds a panel of four switches once, for the wrong-direction, away-from-track, screen-flash and
 * voice warning preferences. Each switch starts from its stored flag and on change writes only
 * that preference; nothing on the map is updated here. The view is inflated on the first getView,
 * cached, and detached by removeView.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

public class SettingsWarnings extends SettingsView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;

    private View inflatedView=null;

    public SettingsWarnings(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if(inflatedView==null) {
            LayoutInflater inflater= mapInstance.getLayoutInflater();
            inflatedView=inflater.inflate(R.layout.gpxbox_settings_warnings, toAttachView,false);
            // These ids are looked up in the warnings layout inflated just above, so they do not
            // refer to the visibility panel's switches.
            SwitchMaterial materialSwitch=inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // The checked state is set before the listener is attached, so loading the stored flag
            // does not write it back.
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowWrongDirectionWarning());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setShowWrongDirectionWarning(isChecked));

            materialSwitch=inflatedView.findViewById(R.id.off_road_highlight_switch);
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowAwayFromTrackWarning());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setShowAwayFromTrackWarning(isChecked));

            materialSwitch=inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowScreenFlashWarning());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setShowScreenFlashWarning(isChecked));

            materialSwitch=inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getPlayVoiceWarning());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setPlayVoiceWarning(isChecked));

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Same guard as the other panels: nothing is removed before inflation, and the view stays
        // cached.
        if(inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
