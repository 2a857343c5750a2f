/*
 * Builds, once, the 3D buildings panel: one switch turns the buildings layer on or off and a
 * second, with id increase_zoom_switch, turns building shadows on or off. Each switch applies its
 * change to the source manager, saves it in the map preferences and updates a preview image
 * showing one of three states: off, with shadows, or without shadows. The shadow switch is enabled
 * only while buildings are on.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class BuildingsLayerView extends LayerView{
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public BuildingsLayerView(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }
    @Override
    public View getView()
    {
        if (inflatedView == null)
        {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_3d_building, toAttachView, false);
            AppCompatImageView building_preview = inflatedView.findViewById(R.id.building_preview_img);

            MaterialSwitch enable_switch = inflatedView.findViewById(R.id.enable_switch);
            // Both switches are set before their listeners are attached, so restoring stored
            // values does not reapply them to the source manager.
            enable_switch.setChecked(mapInstance.getPreferencesManagerMap().get3dBuildingsLayer());

            MaterialSwitch increase_zoom_switch = inflatedView.findViewById(R.id.increase_zoom_switch);
            increase_zoom_switch.setChecked(mapInstance.getPreferencesManagerMap().get3dBuildingsLayerShadows());

            enable_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                mapInstance.getSourceManager().setBuildingsState(isChecked);
                mapInstance.getPreferencesManagerMap().set3dBuildingsLayer(isChecked);
                // Disabling the shadow switch keeps its checked state and the saved shadow
                // preference, which decide the preview when buildings are switched back on.
                increase_zoom_switch.setEnabled(isChecked);
                if (!isChecked)
                {
                    building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_off));
                    increase_zoom_switch.setEnabled(false);
                }
                else
                {
                    increase_zoom_switch.setEnabled(true);
                    // The preview follows the saved shadow preference, which the shadow listener
                    // keeps equal to that switch.
                    if (mapInstance.getPreferencesManagerMap().get3dBuildingsLayerShadows())
                    {
                        building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_with_shadow));
                    }
                    else
                    {
                        building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_no_shadow));
                    }
                }

            });

            // Only reachable while buildings are on, because the switch is disabled otherwise; so
            // this preview shows shadow or no shadow, never off.
            increase_zoom_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                mapInstance.getSourceManager().setBuildingsShadow(isChecked);
                mapInstance.getPreferencesManagerMap().set3dBuildingsLayerShadows(isChecked);
                if (isChecked)
                {
                    building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_with_shadow));
                }
                else
                {
                    building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_no_shadow));
                }
            });

            // Since no listener ran for the initial values, this block sets the enabled state and
            // preview by hand, repeating the listeners' logic; for example, buildings on with
            // shadows off gives the no-shadow image and an enabled shadow switch.
            if (!mapInstance.getPreferencesManagerMap().get3dBuildingsLayer())
            {
                increase_zoom_switch.setEnabled(false);
                building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_off));
            }
            else
            {
                increase_zoom_switch.setEnabled(true);
                if (mapInstance.getPreferencesManagerMap().get3dBuildingsLayerShadows())
                {
                    building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_with_shadow));
                }
                else
                {
                    building_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_3dbuildings_no_shadow));
                }
            }
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // The view is detached but kept, so the next getView returns it without inflating again or
        // rereading preferences.
        if (inflatedView!=null && toAttachView!=null)
        {
            toAttachView.removeView(inflatedView);
        }
    }
}
