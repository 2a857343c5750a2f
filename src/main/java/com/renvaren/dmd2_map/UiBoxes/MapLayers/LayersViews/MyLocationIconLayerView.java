/*
 * Builds the settings panel for the location icon: a scale slider and a precision switch, both set
 * from stored preferences, that pass user changes to the map's source manager. The first getView
 * call inflates and wires the layout, and later calls return the cached view. removeView detaches
 * the view without clearing the cache.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.LayoutInvisibleInterface;

public class MyLocationIconLayerView extends LayerView {

    private View inflatedView;
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private final LayoutInvisibleInterface visibilityInterface;

    public MyLocationIconLayerView(MapInstance mapInstance,
                                   ViewGroup toAttachView,
                                   LayoutInvisibleInterface visibilityInterface) {

        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;

    }
    /**
     * This Function returns the view. If the view is not inflated, it inflates the view and returns it.
     * @return LayerView View
     */
    @Override
    public View getView() {

        if(inflatedView==null){

            // Inflated against toAttachView without being attached; the caller must add the
            // returned view.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_location_icon,toAttachView,false);

            //Location Icon Scale Adjust ------------------------------------------------------------------------------------------------
            Slider iconSliderScale = inflatedView.findViewById(R.id.map_scale_adjust_slider);
            // The range of 1.0 to 10.0 is set before the stored icon scale is applied, because the
            // slider rejects values outside its range.
            iconSliderScale.setValueFrom(1.0f);
            iconSliderScale.setValueTo(10.0f);

            iconSliderScale.setValue(mapInstance.getPreferencesManagerMap().getLocationIconScale());
            iconSliderScale.addOnChangeListener((slider, value, fromUser) -> {
                // Programmatic value changes report fromUser as false and are ignored, so only
                // user drags reach the source manager.
                if(fromUser){
                    mapInstance.getSourceManager().setLocationIconScale(value);
                }
            });
            // The settings box hides while the slider is held and reappears on ACTION_UP or
            // ACTION_CANCEL. Returning false lets the slider still handle the touch.
            iconSliderScale.setOnTouchListener((v, event) -> {
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });
            //----------------------------------------------------------------------
            //Location Icon Precision
            SwitchMaterial locationPrecisionSwitch = inflatedView.findViewById(R.id.enable_labels_switch);
            // Restored before the listener is attached, so setting the starting state does not
            // trigger setLocationIconPrecision.
            locationPrecisionSwitch.setChecked(mapInstance.getPreferencesManagerMap().getLocationIconPrecision());

            locationPrecisionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setLocationIconPrecision(isChecked);
            });

        }
        return inflatedView;
    }

    /**
     * This function removes the view from the view group
     */
    @Override
    public void removeView() {
        // Does nothing until getView has inflated the panel; the cached view is kept, so
        // reattaching reuses it.
        if(inflatedView !=null){
            if(toAttachView !=null) {
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
