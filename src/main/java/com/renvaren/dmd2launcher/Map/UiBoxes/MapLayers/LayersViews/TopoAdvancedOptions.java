/*
 * Builds the topo advanced-options panel once: five switches bound to topo preferences. Each
 * switch starts from the saved value and its listener saves the change and updates the map. The
 * contrast and burn switches reapply the "topo_light" theme only while a topo variant is the saved
 * theme. The contour, unpaved and motorway switches pass the current theme and an option to
 * setTopoOption. While burn mode is on, the other four switches are disabled but keep their
 * checked state.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.SourceManager;
import com.renvaren.dmd2launcher.R;

public class TopoAdvancedOptions extends LayerView {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    /**
     * Null until the first getView call; guards one-time inflation and listener wiring.
     */
    private View inflatedView;

    public TopoAdvancedOptions(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView(){
        if(inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_topo_options, toAttachView, false);
            // setChecked runs before the listener is attached, so seeding from preferences does
            // not write them back or reload the theme.
            MaterialSwitch enable_contrast_switch = inflatedView.findViewById(R.id.enable_contrast_switch);
            enable_contrast_switch.setChecked(mapInstance.getPreferencesManagerMap().getTopoHighContrast());
            // The preference is saved before the theme is reapplied. The base name "topo_light" is
            // passed even when the saved theme is "topo_light_hc". With a vtm theme saved, only
            // the preference changes.
            enable_contrast_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setTopoHighContrast(isChecked);
                if(mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light") || mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light_hc")){
                    mapInstance.getSourceManager().setTheme("topo_light",mapInstance.getPreferencesManagerMap().getMapStyle());
                }
            });
            MaterialSwitch enable_altitudes_lines_switch = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            enable_altitudes_lines_switch.setChecked(mapInstance.getPreferencesManagerMap().getTopoContourLines());
            enable_altitudes_lines_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Unlike the contrast switch, this applies the option before saving it, and it
                // does so for whatever theme is saved, vtm included.
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.contour_lines,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoContourLines(isChecked);
            });
            MaterialSwitch off_road_highlight_switch = inflatedView.findViewById(R.id.off_road_highlight_switch);
            off_road_highlight_switch.setChecked(mapInstance.getPreferencesManagerMap().getTopoUnpavedHighlight());
            off_road_highlight_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.unpaved_highlight,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoUnpavedHighlight(isChecked);
            });
            MaterialSwitch off_road_hide_motorway_switch = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            off_road_hide_motorway_switch.setChecked(mapInstance.getPreferencesManagerMap().getTopoShowMotorWay());
            off_road_hide_motorway_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.motorway,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoShowMotorWay(isChecked);
            });

            // Sets the initial enabled state from the saved burn flag; the burn switch itself
            // always stays enabled.
            if(mapInstance.getPreferencesManagerMap().getTopoBurnDevice()){
                enable_contrast_switch.setEnabled(false);
                off_road_hide_motorway_switch.setEnabled(false);
                off_road_highlight_switch.setEnabled(false);
                enable_altitudes_lines_switch.setEnabled(false);
            }
            else{
                enable_contrast_switch.setEnabled(true);
                off_road_hide_motorway_switch.setEnabled(true);
                off_road_highlight_switch.setEnabled(true);
                enable_altitudes_lines_switch.setEnabled(true);
            }

            MaterialSwitch enable_burn_mode_switch = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            enable_burn_mode_switch.setChecked(mapInstance.getPreferencesManagerMap().getTopoBurnDevice());
            // The theme check here also accepts "topo_light_hc_burn", which the contrast listener
            // does not.
            enable_burn_mode_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setTopoBurnDevice(isChecked);
                if(mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light") || mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light_hc") || mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light_hc_burn")){
                    mapInstance.getSourceManager().setTheme("topo_light",mapInstance.getPreferencesManagerMap().getMapStyle());
                }
                // setEnabled changes only whether the switches can be touched; their checked
                // states and saved preferences stay as they were.
                if(isChecked){
                    enable_contrast_switch.setEnabled(false);
                    off_road_hide_motorway_switch.setEnabled(false);
                    off_road_highlight_switch.setEnabled(false);
                    enable_altitudes_lines_switch.setEnabled(false);
                }
                else{
                    enable_contrast_switch.setEnabled(true);
                    off_road_hide_motorway_switch.setEnabled(true);
                    off_road_highlight_switch.setEnabled(true);
                    enable_altitudes_lines_switch.setEnabled(true);
                }
            });
        }
        return inflatedView;
    }

    @Override
    public void removeView(){
        // Does nothing if the view was never inflated or there is no parent; the cached view is
        // kept for reuse.
        if(inflatedView!=null){
            if(toAttachView !=null){
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
