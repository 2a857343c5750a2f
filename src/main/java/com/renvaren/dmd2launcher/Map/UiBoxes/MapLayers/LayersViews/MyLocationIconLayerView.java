/*
 * Builds the location-icon panel: a slider scales the location icon from 1 to 10, and six switches
 * store follow-related booleans. Five of the switches read and write map preferences directly by
 * string key, while the pause switch goes through a dedicated preference method. Only the slider
 * acts on the map, through the source manager; the switches just store values. The view is
 * inflated once and cached, and removeView detaches it.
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

public class MyLocationIconLayerView extends LayerView {

    private final MapInstance mapInstance;
    private final LayoutInvisibleInterface visibilityInterface;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public MyLocationIconLayerView(MapInstance mapInstance,ViewGroup toAttachView,LayoutInvisibleInterface visibilityInterface)
    {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @Override
    public View getView() {
        if(inflatedView==null){
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_location_icon,toAttachView,false);

            Slider mapScaleSlider = inflatedView.findViewById(R.id.map_scale_adjust_slider);
            mapScaleSlider.setValueFrom(1f);
            mapScaleSlider.setValueTo(10f);
            // The stored scale must lie within 1 to 10 for the slider to accept it; only user
            // drags are forwarded, and no value is stored here.
            mapScaleSlider.setValue(mapInstance.getPreferencesManagerMap().getLocationIconScale());
            mapScaleSlider.addOnChangeListener((slider1, value, fromUser) -> {
                if(fromUser){
                    mapInstance.getSourceManager().setLocationIconScale(value);
                }
            });
            // The box hides on press and returns on release or cancel; returning false keeps the
            // slider draggable.
            mapScaleSlider.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) visibilityInterface.setBoxVisibility(true);
                else if (event.getAction() == MotionEvent.ACTION_DOWN) visibilityInterface.setBoxVisibility(false);
                return false;
            });

            MaterialSwitch followDriveSwitch = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            // map_follow_1 defaults to true when the key is absent; the other keyed switches below
            // default to false.
            followDriveSwitch.setChecked(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_1",true));
            // Each keyed toggle writes its key at once with edit().apply(). The written key must
            // match the one read above, or the switch will not restore its state next time.
            followDriveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("map_follow_1",isChecked).apply());

            MaterialSwitch disablePauseSwitch = inflatedView.findViewById(R.id.enable_contrast_switch);
            // Uses the preference wrapper rather than a raw key, so its key and default live
            // there.
            disablePauseSwitch.setChecked(mapInstance.getPreferencesManagerMap().getDisableFollowPause());
            disablePauseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setDisableFollowPause(isChecked));

            MaterialSwitch keepWaySwitch = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // Same keyed read and write pattern, with key map_follow_3 and default false.
            keepWaySwitch.setChecked(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_3",false));
            keepWaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("map_follow_3",isChecked).apply());

            MaterialSwitch offRoadHighlightSwitch = inflatedView.findViewById(R.id.off_road_highlight_switch);
            offRoadHighlightSwitch.setChecked(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_4",false));
            offRoadHighlightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("map_follow_4",isChecked).apply());

            MaterialSwitch keepMainOffroadSwitch = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            // Reads and writes map_follow_5, default false.
            keepMainOffroadSwitch.setChecked(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_5",false));
            keepMainOffroadSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("map_follow_5",isChecked).apply());

            MaterialSwitch followGroupSwitch = inflatedView.findViewById(R.id.group_follow_switch);
            // Reads and writes map_follow_6, default false.
            followGroupSwitch.setChecked(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_6",false));
            followGroupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("map_follow_6",isChecked).apply());

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Detaching keeps inflatedView, so a later getView reuses the same panel and listeners.
        if(inflatedView!=null&&toAttachView!=null)
        {
            toAttachView.removeView(inflatedView);
        }
    }


}
