/*
 * Builds the hill-shading panel: a switch that turns hill shading on or off, a slider for its
 * transparency, and a preview image. The switch works only when the map instance reports a
 * license; otherwise it shows a toast instead. The slider is enabled only while hill shading is
 * on. Moving the slider writes the value to the preferences and the source manager. Pressing the
 * slider hides the surrounding box through the visibility interface, and releasing it shows the
 * box again, so the map stays visible while the user adjusts. The view is inflated and wired only
 * once.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.LayoutInvisibleInterface;

public class HillShadingLayer extends LayerView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;
    private final LayoutInvisibleInterface visibilityInterface;

    public HillShadingLayer(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(){
        if (inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_hillshading, toAttachView, false);
            AppCompatImageView mainImage = inflatedView.findViewById(R.id.building_preview_img);
            SwitchMaterial hillshading = inflatedView.findViewById(R.id.enable_switch);
            // The initial switch state is set before the listener is added, so restoring it does
            // not trigger the license check or write preferences.
            hillshading.setChecked(mapInstance.getPreferencesManagerMap().getHillShading());
            if (mapInstance.getPreferencesManagerMap().getHillShading()){
                mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_hillshading_on));
            }else{
                mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_hillshading_off));
            }

            Slider widthSlider = inflatedView.findViewById(R.id.track_width_slider);
            widthSlider.setEnabled(mapInstance.getPreferencesManagerMap().getHillShading());

            hillshading.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Without a license, only the toast is shown; the source manager, preferences,
                // slider and image are not touched.
                if (mapInstance.getLicensed()) {
                    mapInstance.getSourceManager().setHillShade(isChecked);
                    mapInstance.getPreferencesManagerMap().setHillShading(isChecked);
                    widthSlider.setEnabled(isChecked);
                    if (!isChecked) {
                        mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_hillshading_off));
                    } else {
                        mainImage.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_layers_hillshading_on));
                    }
                } else {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.license_limitation_message), Toast.LENGTH_LONG).show();
                }
            });

            // The range is set before the stored value so that the value is checked against the
            // 0.1 to 1.0 bounds rather than the layout's own.
            widthSlider.setValueFrom(0.1f);
            widthSlider.setValueTo(1.0f);

            widthSlider.setValue(mapInstance.getPreferencesManagerMap().getHillShadingTransparency());


            widthSlider.addOnChangeListener((slider, value, fromUser) -> {
                // Only user drags are saved, so the setValue call above that restores the stored
                // value does not write it back or call the source manager.
                if (fromUser) {

                    mapInstance.getPreferencesManagerMap().setHillShadingTransparency(value);
                    mapInstance.getSourceManager().setHillShadeTransparency(value);

                }
            });

            // Every path returns false, so the slider still receives and handles the touch after
            // the box visibility is changed.
            widthSlider.setOnTouchListener((view, motionEvent) -> {
                // Cancel is treated like release, so the box comes back even when the gesture is
                // taken away from the slider.
                if (motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                    return false;
                }
                else  if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });
        }

        return inflatedView;
    }
    @Override
    public void removeView(){
        // Leaves the cached view for reuse; it only detaches it from its container.
        if (inflatedView!=null){
            if (toAttachView!=null){
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
