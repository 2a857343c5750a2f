/*
 * Builds the hill-shading panel once. A licence-gated switch turns the hillshade source on or off,
 * stores the choice and swaps a preview image. A slider adjusts hillshade transparency between 0.1
 * and 0.3 and is enabled only while hill shading is on. Pressing the slider hides the surrounding
 * box through the visibility interface until release. The view is cached after the first getView,
 * and removeView detaches it without discarding it.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;

public class HillShadingLayer extends LayerView{
    private final MapInstance mapInstance;
    /**
     * Called with false when a slider is pressed and true on release or cancel.
     */
    private final LayoutInvisibleInterface visibilityInterface;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public HillShadingLayer(MapInstance mapInstance,ViewGroup toAttachView,LayoutInvisibleInterface visibilityInterface)
    {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @Override
    public View getView() {
        if(inflatedView==null){
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_hillshading,toAttachView,false);
            AppCompatImageView previewImg = inflatedView.findViewById(R.id.building_preview_img);
            MaterialSwitch enableSwitch =  inflatedView.findViewById(R.id.enable_switch);
            enableSwitch.setChecked(mapInstance.getPreferencesManagerMap().getHillShading());

            // The preview image starts out matching the stored hill-shading flag before any
            // interaction.
            if(mapInstance.getPreferencesManagerMap().getHillShading())
            {
                previewImg.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_hillshading_on));
            }
            else {
                previewImg.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_hillshading_off));
            }

            Slider slider = inflatedView.findViewById(R.id.track_width_slider);
            slider.setEnabled(mapInstance.getPreferencesManagerMap().getHillShading());
            enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Licensed path: the source manager is updated first, then the preference, slider
                // enablement and preview image all follow isChecked.
                if(mapInstance.getLicensed()) {
                    mapInstance.getSourceManager().setHillShade(isChecked);
                    mapInstance.getPreferencesManagerMap().setHillShading(isChecked);
                    slider.setEnabled(isChecked);
                    if(!isChecked){
                        previewImg.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_hillshading_off));
                    }
                    else {
                        previewImg.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_layers_hillshading_on));
                    }
                }
                else {
                    // Unlicensed path: the stored flag is forced to false whatever the switch now
                    // shows, then the limitation message and purchase dialog appear.
                    mapInstance.getPreferencesManagerMap().setHillShading(false);
                    Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.license_limitation_message),
                            Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                }
            });
            // The range is set before setValue; the stored transparency must lie within 0.1 to 0.3
            // for the Material Slider to accept it.
            slider.setValueFrom(0.1f);
            slider.setValueTo(0.3f);
            slider.setValue(mapInstance.getPreferencesManagerMap().getHillShadingTransparency());
            slider.addOnChangeListener((slider1, value, fromUser) -> {
                // fromUser filters out programmatic value changes, so only drags are stored and
                // passed to the hillshade source.
                if(fromUser){
                    mapInstance.getPreferencesManagerMap().setHillShadingTransparency(value);
                    mapInstance.getSourceManager().setHillShadeTransparency(value);
                }
            });
            // A press hides the box and a release or cancel shows it again. Returning false leaves
            // the event to the slider, so dragging still works.
            slider.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) visibilityInterface.setBoxVisibility(true);
                else if (event.getAction() == MotionEvent.ACTION_DOWN) visibilityInterface.setBoxVisibility(false);
                return false;
            });
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Detaching keeps the cached view for reuse by a later getView.
        if(inflatedView!=null&&toAttachView!=null)
        {
            toAttachView.removeView(inflatedView);
        }
    }
}
