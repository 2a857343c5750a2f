/*
 * Settings view for hub public locations, with a switch for showing them, switches for their photo
 * and title, and an icon-size slider. Each control writes its preference and then reloads or
 * removes the hub public locations, so the map follows at once. The layout is inflated once into
 * inflatedView and reused on later getView calls. removeView only detaches it from the parent
 * given at construction.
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
public class SettingsHUBSync extends SettingsView {


    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;
    private final LayoutInvisibleInterface visibilityInterface;

    public SettingsHUBSync(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView() {

        if (inflatedView==null){
            inflatedView= mapInstance.getLayoutInflater().inflate(R.layout.location_settings_hub_locations,toAttachView ,false);

            MaterialSwitch enableAltitudesLinesSwitch = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // Initial state is read from preferences before the listener is attached, so setting
            // it does not trigger a reload.
            enableAltitudesLinesSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowHubPublicLocation());

            // Turning on needs a logged-in web API session. Without one the switch is forced back
            // off, and that setChecked(false) changes the state, so the listener runs again with b
            // false, which stores false and removes the locations. With a session, true is stored
            // and the locations are reloaded. Turning off stores false and removes them.
            enableAltitudesLinesSwitch.setOnCheckedChangeListener((checkboxButton, b) -> {

                if (b && !mapInstance.getGroupManager().getWebApiManager().isLoggedIn()){
                    enableAltitudesLinesSwitch.setChecked(false);
                    mapInstance.getLocationsManager().getHubPublicLocations().removeLocations();
                }else if (b && mapInstance.getGroupManager().getWebApiManager().isLoggedIn()){
                    mapInstance.getPreferencesManagerMap().setShowHubPublicLocation(true);
                    mapInstance.getLocationsManager().getHubPublicLocations().reloadLocations();
                }else if (!b){
                    mapInstance.getPreferencesManagerMap().setShowHubPublicLocation(false);
                    mapInstance.getLocationsManager().getHubPublicLocations().removeLocations();
                }


            });

            MaterialSwitch hubHideMotorwaySwitch = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            hubHideMotorwaySwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowHUBLocationPhoto());

            // Stores the photo preference and reloads so existing hub markers are rebuilt with the
            // new setting.
            hubHideMotorwaySwitch.setOnCheckedChangeListener((checkboxButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowHUBLocationPhoto(b);
                mapInstance.getLocationsManager().getHubPublicLocations().reloadLocations();
            });

            MaterialSwitch hubShowLocationTitle = inflatedView.findViewById(R.id.show_location_title_switch);
            hubShowLocationTitle.setChecked(mapInstance.getPreferencesManagerMap().getShowHUBLocationTitle());

            hubShowLocationTitle.setOnCheckedChangeListener((checkboxButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowHUBLocationTitle(b);
                mapInstance.getLocationsManager().getHubPublicLocations().reloadLocations();
            });

            // Range 0.4 to 1 bounds the icon size the user can pick; the range is set before the
            // stored value, and the reset default of 0.5 lies inside it.
            Slider offroadTrackWidthSlider = inflatedView.findViewById(R.id.track_width_slider);
            offroadTrackWidthSlider.setValueFrom(0.4f);
            offroadTrackWidthSlider.setValueTo(1.f);
            offroadTrackWidthSlider.setValue(mapInstance.getPreferencesManagerMap().getHUBLocationIconSize());
            offroadTrackWidthSlider.addOnChangeListener((slider, value, fromUser) -> {
                // Only user drags save and reload; value changes made in code are ignored.
                if (fromUser){
                    mapInstance.getPreferencesManagerMap().setHUBLocationIconSize(value);
                    mapInstance.getLocationsManager().getHubPublicLocations().reloadLocations();
                }
            });


            // Hides the surrounding box while a finger is down on the slider and shows it again on
            // release or cancel; returning false lets the slider still handle the touch.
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
        // Skips when nothing was inflated; the inflated view stays cached, so a later getView
        // returns it with its listeners intact.
        if (inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }


}
