/*
 * Builds the labels panel with three scale sliders and two switches. The sliders cover map scale
 * (1 to 4), label scale (0.8 to 1.3) and POI scale (1.35 to 2.3). The switches toggle the label
 * and POI layers in the source manager and store the choice. Each slider starts from its stored
 * preference and passes user drags to the source manager. The label and POI sliders are enabled
 * only while their switch is on, and every slider hides the box while pressed. The view is
 * inflated once and cached.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;

public class LabelsLayerView extends LayerView {

    private final MapInstance mapInstance;
    private final LayoutInvisibleInterface visibilityInterface;

    private final ViewGroup toAttachView;
    private View inflatedView;

    public LabelsLayerView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @Override
    public View getView() {
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_labels, toAttachView, false);

            Slider mapScaleSlider = inflatedView.findViewById(R.id.map_scale_adjust_slider);
            mapScaleSlider.setValueFrom(1f);
            mapScaleSlider.setValueTo(4f);
            // The range is set first; the stored map scale must fall within 1 to 4 for the slider
            // to accept it.
            mapScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getMapScale());
            mapScaleSlider.addOnChangeListener((slider1, value, fromUser) -> {
                // Only user drags reach the source manager; this view itself writes no scale
                // preference.
                if (fromUser) {
                    mapInstance.getSourceManager().setMapScale(value);
                }
            });
            // The box hides on press and reappears on release or cancel; returning false keeps
            // slider dragging working.
            mapScaleSlider.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) visibilityInterface.setBoxVisibility(true);
                else if (event.getAction() == MotionEvent.ACTION_DOWN) visibilityInterface.setBoxVisibility(false);
                return false;
            });

            MaterialSwitch labels_switch = inflatedView.findViewById(R.id.enable_labels_switch);

            // Looked up before the switch listener below, which captures it to toggle its enabled
            // state.
            Slider labelsScaleSlider = inflatedView.findViewById(R.id.labels_scale_adjust_slider);
            labelsScaleSlider.setValueFrom(0.8f);
            labelsScaleSlider.setValueTo(1.3f);
            labelsScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getLabelsScale());

            labels_switch.setChecked(mapInstance.getPreferencesManagerMap().getLabelsLayers());
            // Order here is source manager, then preference, then slider enablement. The POI
            // switch below stores the preference before calling the source manager.
            labels_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setLabelsState(isChecked);
                mapInstance.getPreferencesManagerMap().setLabelsLayers(isChecked);
                labelsScaleSlider.setEnabled(isChecked);
            });

            // Disables the slider to match the stored state; the switch listener only reacts to
            // later toggles because setChecked ran before it was attached.
            if (!mapInstance.getPreferencesManagerMap().getLabelsLayers()) labelsScaleSlider.setEnabled(false);
            labelsScaleSlider.addOnChangeListener((slider1, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getSourceManager().setLabelsScale(value);
                }
            });
            // Same press and release box hiding as the map scale slider.
            labelsScaleSlider.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) visibilityInterface.setBoxVisibility(true);
                else if (event.getAction() == MotionEvent.ACTION_DOWN) visibilityInterface.setBoxVisibility(false);
                return false;
            });

            MaterialSwitch poiSwitch = inflatedView.findViewById(R.id.enable_poi_switch);

            Slider poiScaleSlider = inflatedView.findViewById(R.id.poi_scale_adjust_slider);
            // The stored POI scale must lie within 1.35 to 2.3 for the slider to accept it.
            poiScaleSlider.setValueFrom(1.35f);
            poiScaleSlider.setValueTo(2.3f);
            poiScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getPoiScale());

            poiSwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiLayers());
            poiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setPoiLayers(isChecked);
                mapInstance.getSourceManager().setPoiState(isChecked);
                poiScaleSlider.setEnabled(isChecked);
            });

            // Mirrors the label slider: disabled at start when POI layers are stored as off.
            if (!mapInstance.getPreferencesManagerMap().getPoiLayers()) poiScaleSlider.setEnabled(false);
            poiScaleSlider.addOnChangeListener((slider1, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getSourceManager().setPoiScale(value);
                }
            });
            // Same press and release box hiding as the other sliders.
            poiScaleSlider.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) visibilityInterface.setBoxVisibility(true);
                else if (event.getAction() == MotionEvent.ACTION_DOWN) visibilityInterface.setBoxVisibility(false);
                return false;
            });
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Detaching keeps inflatedView, so the same panel comes back on the next getView.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
