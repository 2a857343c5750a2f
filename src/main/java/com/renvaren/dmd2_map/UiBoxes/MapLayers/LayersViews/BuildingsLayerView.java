/*
 * Builds the 3D-buildings panel, with one switch for the buildings layer and one for their
 * shadows, plus a preview image. Both switches start from the stored preferences and write changes
 * to both the source manager and the preferences. The shadow switch is enabled only while
 * buildings are on. The preview image has three states: off, on without shadows, and on with
 * shadows. It is chosen from the buildings switch and the stored shadow preference. Everything is
 * built once and cached in inflatedView.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

public class BuildingsLayerView extends LayerView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public BuildingsLayerView(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView(){
        if (inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_3d_building, toAttachView, false);
            AppCompatImageView mainImage = inflatedView.findViewById(R.id.building_preview_img);
            SwitchMaterial buildingsOn = inflatedView.findViewById(R.id.enable_switch);
            // Initial states are set before any listener is attached, so loading the panel does
            // not write preferences or change the map.
            buildingsOn.setChecked(mapInstance.getPreferencesManagerMap().get3dBuildingsLayer());

            SwitchMaterial shadowOn = inflatedView.findViewById(R.id.increase_zoom_switch);
            shadowOn.setChecked(mapInstance.getPreferencesManagerMap().get3dBuildingsLayerShadows());

            // Turning buildings off greys out the shadow switch but leaves its checked state and
            // the stored shadow preference alone. Turning them back on picks the preview image
            // from that preference.
            buildingsOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setBuildingsState(isChecked);
                mapInstance.getPreferencesManagerMap().set3dBuildingsLayer(isChecked);
                shadowOn.setEnabled(isChecked);
                if (!isChecked) {
                    mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_off));
                    shadowOn.setEnabled(false);
                } else {
                    shadowOn.setEnabled(true);
                    // The shadow choice is read from preferences rather than from the shadow
                    // switch; the shadow listener keeps the two in step.
                    if (mapInstance.getPreferencesManagerMap().get3dBuildingsLayerShadows()) {
                        mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_with_shadow));
                    } else {
                        mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_no_shadow));
                    }
                }
            });

            // Shadow changes go to the source manager and preferences even when buildings are off,
            // but the switch is only enabled while buildings are on.
            shadowOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setBuildingsShadow(isChecked);
                mapInstance.getPreferencesManagerMap().set3dBuildingsLayerShadows(isChecked);
                if (isChecked){
                    mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_with_shadow));
                }
                else{
                    mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_no_shadow));
                }
            });

            // This sets the first enabled state and image, because the listeners above were
            // attached after setChecked and so did not run for the stored values.
            if (!mapInstance.getPreferencesManagerMap().get3dBuildingsLayer()) {
                shadowOn.setEnabled(false);
                mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_off));
            }else{
                shadowOn.setEnabled(true);
                if (mapInstance.getPreferencesManagerMap().get3dBuildingsLayerShadows()) {
                    mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_with_shadow));
                }
                else{
                    mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_3dbuildings_no_shadow));
                }
            }
        }

        return inflatedView;
    }

    @Override
    public void removeView(){
        if (inflatedView!=null){
            if (toAttachView!=null){
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
