/*
 * Builds, once, the topo options panel, with switches for high contrast, contour lines, unpaved
 * highlight, motorway, primary roads, secondary roads and burn mode. Each switch is set from the
 * map preferences. Contrast and burn mode changes are stored first, and then the topo theme is
 * reapplied through setTheme, but only when the stored theme matches one of the names that
 * listener checks. The other five switches call setTopoOption with the current theme first and
 * store the preference afterwards. While burn mode is on, the six other switches are disabled.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.SourceManager;

public class TopoAdvancedOptions extends LayerView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public TopoAdvancedOptions(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            // Inflated with attachToRoot false, leaving it to the caller to add the view.
            inflatedView= mapInstance.getLayoutInflater().inflate(R.layout.map_layers_topo_options, toAttachView, false);

            SwitchMaterial enableContrast = inflatedView.findViewById(R.id.enable_contrast_switch);
            // setChecked runs before the listener is attached, so seeding each switch from the
            // preferences never writes back or reloads the theme.
            enableContrast.setChecked(mapInstance.getPreferencesManagerMap().getTopoHighContrast());
            enableContrast.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setTopoHighContrast(isChecked);
                // Only "topo_light" and "topo_light_hc" trigger a reload here; with any other
                // stored theme the contrast flag is just saved. The call always passes
                // "topo_light" with the stored style.
                if (mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light") || mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light_hc")){
                    mapInstance.getSourceManager().setTheme("topo_light", mapInstance.getPreferencesManagerMap().getMapStyle());
                }
            });

            SwitchMaterial enableContourLines = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            enableContourLines.setChecked(mapInstance.getPreferencesManagerMap().getTopoContourLines());
            enableContourLines.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // setTopoOption receives the stored theme name, whatever it is. It runs before the
                // preference is written, so during that call the preference still holds the old
                // value.
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.contour_lines,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoContourLines(isChecked);
            });

            SwitchMaterial enableOffHighLight = inflatedView.findViewById(R.id.off_road_highlight_switch);
            enableOffHighLight.setChecked(mapInstance.getPreferencesManagerMap().getTopoUnpavedHighlight());
            enableOffHighLight.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.unpaved_highlight,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoUnpavedHighlight(isChecked);
            });

            SwitchMaterial enableMotorway = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            enableMotorway.setChecked(mapInstance.getPreferencesManagerMap().getTopoShowMotorWay());
            enableMotorway.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.motorway,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoShowMotorWay(isChecked);
            });


            SwitchMaterial enablePrimary = inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            enablePrimary.setChecked(mapInstance.getPreferencesManagerMap().getTopoShowPrimary());
            enablePrimary.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.primary,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoShowPrimary(isChecked);
            });

            SwitchMaterial enableSecondary = inflatedView.findViewById(R.id.off_road_hide_secundary_switch);
            enableSecondary.setChecked(mapInstance.getPreferencesManagerMap().getTopoShowSecondary());
            enableSecondary.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setTopoOption(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.topoOption.secondary,isChecked);
                mapInstance.getPreferencesManagerMap().setTopoShowSecondary(isChecked);
            });

            AppCompatImageView enableBurnDevice = inflatedView.findViewById(R.id.burn_device_layer);

            // Burn mode overrides the individual topo options, so they are locked while it is on
            if(mapInstance.getPreferencesManagerMap().getTopoBurnDevice()){
                enableContrast.setEnabled(false);
                enableSecondary.setEnabled(false);
                enablePrimary.setEnabled(false);
                enableMotorway.setEnabled(false);
                enableOffHighLight.setEnabled(false);
                enableContourLines.setEnabled(false);
            }else {
                enableContrast.setEnabled(true);
                enableSecondary.setEnabled(true);
                enablePrimary.setEnabled(true);
                enableMotorway.setEnabled(true);
                enableOffHighLight.setEnabled(true);
                enableContourLines.setEnabled(true);
            }

            // Its listener captures the six switch locals above, so it has to be set up after they
            // are declared.
            SwitchMaterial enableBurnDeviceSwitch = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            enableBurnDeviceSwitch.setChecked(mapInstance.getPreferencesManagerMap().getTopoBurnDevice());
            enableBurnDeviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setTopoBurnDevice(isChecked);
                // This listener also accepts "topo_light_hc_burn" as a theme that triggers a
                // reload. For example, with stored theme "vtm_light" the burn flag is saved and
                // the map is not reloaded, but the enabled states below still change.
                if (mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light") || mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light_hc")
                        || mapInstance.getPreferencesManagerMap().getMapTheme().equals("topo_light_hc_burn")){
                    mapInstance.getSourceManager().setTheme("topo_light", mapInstance.getPreferencesManagerMap().getMapStyle());
                }

                // Follows the same enable rule as the initial setup. The six switches keep their
                // checked state and only stop accepting taps.
                if(isChecked){
                    enableContrast.setEnabled(false);
                    enableSecondary.setEnabled(false);
                    enablePrimary.setEnabled(false);
                    enableMotorway.setEnabled(false);
                    enableOffHighLight.setEnabled(false);
                    enableContourLines.setEnabled(false);
                }else {
                    enableContrast.setEnabled(true);
                    enableSecondary.setEnabled(true);
                    enablePrimary.setEnabled(true);
                    enableMotorway.setEnabled(true);
                    enableOffHighLight.setEnabled(true);
                    enableContourLines.setEnabled(true);
                }
            });

        }
        return inflatedView;
    }

    @Override
    public void removeView(){
        // Removal keeps inflatedView, so switch states and listeners survive until the panel is
        // shown again.
        if(inflatedView != null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
