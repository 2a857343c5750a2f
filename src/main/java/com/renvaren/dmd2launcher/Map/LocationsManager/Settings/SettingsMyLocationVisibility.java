/*
 * Settings view for the user's own locations, with switches for the preferences read by
 * getShowOnMapNewLocationDefault, getShowLocationIconTitle and getShowLocationPhoto, plus an
 * icon-size slider. Every change stores its preference and calls loadLocationsToMap, so the map
 * redraws the user's locations straight away. The layout is inflated once and cached in
 * inflatedView, and removeView detaches it without discarding it.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.Settings;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.SettingsView;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;

@SuppressLint("ClickableViewAccessibility")
public class SettingsMyLocationVisibility extends SettingsView {


    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;
    private final LayoutInvisibleInterface visibilityInterface;

    public SettingsMyLocationVisibility(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView() {

        if (inflatedView==null){
            inflatedView= mapInstance.getLayoutInflater().inflate(R.layout.location_settings_mylocations_visibility,toAttachView ,false);

            MaterialSwitch enableAltitudesLinesSwitch = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // Each control's initial state is read from preferences before its listener is
            // attached, so this setup does not cause a reload.
            enableAltitudesLinesSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowOnMapNewLocationDefault());

            // Stores the new value and redraws the user's locations; unlike the hub switch, there
            // is no login check here.
            enableAltitudesLinesSwitch.setOnCheckedChangeListener((checkboxButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowOnMapNewLocationDefault(b);
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
            });

            MaterialSwitch offroadHighlightTrackSwitch = inflatedView.findViewById(R.id.off_road_highlight_switch);
            offroadHighlightTrackSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowLocationIconTitle());

            // Toggles whether titles are shown with location icons, then redraws so the markers
            // pick up the change.
            offroadHighlightTrackSwitch.setOnCheckedChangeListener((checkboxButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowLocationIconTitle(b);
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
            });

            MaterialSwitch offroadHideMotorwaySwitch = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            offroadHideMotorwaySwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowLocationPhoto());

            // Toggles location photos and redraws in the same way as the other switches.
            offroadHideMotorwaySwitch.setOnCheckedChangeListener((checkboxButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowLocationPhoto(b);
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
            });

            // Icon size is limited to 0.4 through 1; the reset default of 0.6 falls inside that
            // range.
            Slider offroadTrackWidthSlider = inflatedView.findViewById(R.id.track_width_slider);
            offroadTrackWidthSlider.setValueFrom(0.4f);
            offroadTrackWidthSlider.setValueTo(1.f);
            offroadTrackWidthSlider.setValue(mapInstance.getPreferencesManagerMap().getMyLocationIconSize());
            offroadTrackWidthSlider.addOnChangeListener((slider, value, fromUser) -> {
                // Saves and redraws only for user drags, so a value set in code does not trigger a
                // redraw.
                if (fromUser){
                    mapInstance.getPreferencesManagerMap().setMyLocationIconSize(value);
                    mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
                }
            });

            // The surrounding box is hidden on ACTION_DOWN and shown again on ACTION_UP or
            // ACTION_CANCEL; returning false keeps the slider's own touch handling.
            offroadTrackWidthSlider.setOnTouchListener((v, event) -> {
                if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if (event.getAction()== MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

        }

        return inflatedView;
    }

    @Override
    public void removeView() {
        // Detaches the view only if it was inflated and a parent was given; inflatedView is kept
        // for reuse.
        if (inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }


}
