/*
 * Builds the group icon display settings panel: a switch that shows or hides group user icons, a
 * slider for their size and a switch for their text labels. Each control writes its map preference
 * and then passes the same value to the group manager, so the map follows at once. The size slider
 * and label switch are enabled only while icons are shown. The panel is inflated once and cached.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.Settings;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.LayerView;
import com.renvaren.dmd2launcher.R;

public class GroupSettingsVisuals extends LayerView {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public GroupSettingsVisuals(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {

        if (inflatedView == null) {


            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.group_manager_settings_visuals, toAttachView, false);

            MaterialSwitch ternarySwitchEnableSIDE = inflatedView.findViewById(R.id.enable_labels_switch);
            Slider mapScaleSlider = inflatedView.findViewById(R.id.map_scale_adjust_slider);
            MaterialSwitch ternarySwitchEnablePOI = inflatedView.findViewById(R.id.enable_poi_switch);

            // The dependent controls start enabled or disabled according to the stored icon
            // visibility, and the visibility listener keeps them in step afterwards.
            mapScaleSlider.setEnabled(mapInstance.getPreferencesManagerMap().getShowGroupUserIcon());
            ternarySwitchEnablePOI.setEnabled(mapInstance.getPreferencesManagerMap().getShowGroupUserIcon());

            ternarySwitchEnableSIDE.setChecked(mapInstance.getPreferencesManagerMap().getShowGroupUserIcon());
            ternarySwitchEnableSIDE.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowGroupUserIcon(b);
                mapScaleSlider.setEnabled(b);
                ternarySwitchEnablePOI.setEnabled(b);
                mapInstance.getGroupManager().setGroupIconState(b);


            });

            // The icon size range is 0.5 to 1.3, and it is set before the stored size is applied
            // to the slider.
            mapScaleSlider.setValueFrom(0.5f);
            mapScaleSlider.setValueTo(1.3f);

            mapScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getGroupIconSize());
            mapScaleSlider.addOnChangeListener((slider, value, fromUser) -> {
                // Only changes made by the user are saved and sent to the group manager;
                // programmatic setValue calls are ignored.
                if (fromUser){
                    mapInstance.getPreferencesManagerMap().setGroupIconSize(value);
                    mapInstance.getGroupManager().setGroupIconSize(value);
                }
            });

            // The label switch is set before its listener is attached, so loading the stored value
            // triggers no write.
            ternarySwitchEnablePOI.setChecked(mapInstance.getPreferencesManagerMap().getShowUserIconText());
            ternarySwitchEnablePOI.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowUserIconText(b);
                mapInstance.getGroupManager().setGroupIconTitle(b);

            });

        }

        return inflatedView;
    }

    @Override
    public void removeView() {
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
