/*
 * Builds the settings panel for map scale, place labels and points of interest, and links each
 * control to the map's source manager and stored preferences. The first getView call inflates the
 * layout, sets every slider and switch from the preferences manager, and registers listeners that
 * pass user changes on. Later calls return the same cached view. All three sliders use the
 * visibility interface to hide the surrounding box while they are pressed. removeView only
 * detaches the view and keeps the cached copy for the next getView.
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

public class LabelsLayerView extends LayerView {

    /**
     * Null until the first getView call; after that it holds the one inflated panel, so listeners
     * are registered only once.
     */
    private View inflatedView;
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private final LayoutInvisibleInterface visibilityInterface;

    public LabelsLayerView(MapInstance mapInstance,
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

            // With attachToRoot false, the inflater uses toAttachView only for layout parameters,
            // and the caller adds the returned view itself.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_labels,toAttachView,false);

            //Map Scale Adjust ------------------------------------------------------------------------------------------------
            Slider labelsScaleSlider = inflatedView.findViewById(R.id.map_scale_adjust_slider);
            // The range is set before setValue so the stored scale is checked against 0.5 to 3.0;
            // the Material Slider rejects a value outside valueFrom..valueTo.
            labelsScaleSlider.setValueFrom(0.5f);
            labelsScaleSlider.setValueTo(3.0f);

            labelsScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getMapScale());
            labelsScaleSlider.addOnChangeListener((slider, value, fromUser) -> {
                // Only drags by the user are passed on; programmatic setValue calls report
                // fromUser as false.
                if(fromUser){

                    // For each value the user produces, superDestroy runs first and the new scale
                    // goes to the source manager second, so a drag from 1.0 to 2.0 triggers this
                    // pair once for every value reported along the way.
                    mapInstance.getCallbacksInterface().superDestroy();
                    mapInstance.getSourceManager().setMapScale(value);
                }
            });
            // Hides the settings box while a finger is down so the map shows through, and shows it
            // again on ACTION_UP or ACTION_CANCEL. Returning false leaves the drag itself to the
            // slider.
            labelsScaleSlider.setOnTouchListener((v, event) -> {

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }

                return false;
            });

            //Label Scale Adjust ------------------------------------------------------------------------------------------------------------

            SwitchMaterial labelSwitch = inflatedView.findViewById(R.id.enable_labels_switch);
            // The labels scale slider covers 0.5 to 2.0 and can only be used while the labels
            // switch is on.
            Slider grayScaleSlider = inflatedView.findViewById(R.id.labels_scale_adjust_slider);
            grayScaleSlider.setValueFrom(0.5f);
            grayScaleSlider.setValueTo(2.0f);

            grayScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getLabelsScale());
            // The switch is checked before its listener is attached, so restoring the saved state
            // does not call setLabelsState or rewrite the preference.
            labelSwitch.setChecked(mapInstance.getPreferencesManagerMap().getLabelsLayers());

            labelSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setLabelsState(isChecked);
                mapInstance.getPreferencesManagerMap().setLabelsLayers(isChecked);
                // A labels toggle updates the map, stores the choice, and enables or disables the
                // labels scale slider to match.
                grayScaleSlider.setEnabled(isChecked);
            });

            // The listener above has not run at inflation, so the slider's starting enabled state
            // is set here from the stored preference.
            if(!mapInstance.getPreferencesManagerMap().getLabelsLayers()){
                grayScaleSlider.setEnabled(false);
            }

            grayScaleSlider.addOnChangeListener((slider, value, fromUser) -> {
                if(fromUser){
                    mapInstance.getSourceManager().setLabelsScale(value);
                }
            });

            grayScaleSlider.setOnTouchListener((v, event) -> {
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }

                return false;
            });
            //---------------------------------------------------------------------

            SwitchMaterial poiLayerSwitch = inflatedView.findViewById(R.id.enable_poi_switch);
            Slider poiGrayScaleSlider = inflatedView.findViewById(R.id.poi_scale_adjust_slider);
            poiGrayScaleSlider.setValueFrom(1.0f);
            poiGrayScaleSlider.setValueTo(4.0f);

            poiGrayScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getPoiScale());
            poiLayerSwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiLayers());

            // This listener writes the preference before it tells the source manager, then matches
            // the POI slider's enabled state to the switch.
            poiLayerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                mapInstance.getPreferencesManagerMap().setPoiLayers(isChecked);
                mapInstance.getSourceManager().setPoiState(isChecked);
                poiGrayScaleSlider.setEnabled(isChecked);
            });

            if(!mapInstance.getPreferencesManagerMap().getPoiLayers()){
                poiGrayScaleSlider.setEnabled(false);
            }
            poiGrayScaleSlider.addOnChangeListener((slider, value, fromUser) -> {
                if(fromUser){
                    mapInstance.getSourceManager().setPoiScale(value);
                }
            });
            poiGrayScaleSlider.setOnTouchListener((v, event) -> {
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });


            //-------------------------------------------------------------
        }
        return inflatedView;
    }

    /**
     * This function removes the view from the view group
     */
    @Override
    public void removeView() {
        // Does nothing if called before getView or with no parent group. inflatedView stays
        // cached, so a later getView returns the same panel with its listeners still in place.
        if(inflatedView !=null){
            if(toAttachView !=null) {
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
