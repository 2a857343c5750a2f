/*
 * Builds the route settings pane once and caches it, binding each control to a map preference.
 * Each control is first loaded from its stored preference and then given a listener that saves
 * changes. The instruction-icon switch and the instruction-size slider also push the change to the
 * GPX manager at once, while the other switches only save. While the size slider is touched, the
 * surrounding box is hidden through the visibility interface. removeView detaches the cached view
 * but keeps it for the next getView.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;

public class SettingsRoutes extends SettingsView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;
    private final LayoutInvisibleInterface visibilityInterface;
    private View inflatedView;

    public SettingsRoutes(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView=toAttachView;
        this.visibilityInterface =visibilityInterface;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_routes, toAttachView,false);

            MaterialSwitch enable_altitudes_lines = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // This switch, found by R.id.enable_altitudes_lines_switch, reads and writes the route
            // instruction icon preference. Its check is set before the listener is added, so
            // loading does not fire it.
            enable_altitudes_lines.setChecked(mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons());
            enable_altitudes_lines.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowRoutesInstructionsIcons(b);
                mapInstance.getGpxManager().setRouteInstructionIconState(b);
            });

            Slider mSeekdistance = inflatedView.findViewById(R.id.waypoint_size_slider);
            // The range is set before the stored size is applied, and the preference is expected
            // to lie in 0.5–1.2. For example, a stored 0.8 places the thumb about 43% along the
            // track: (0.8-0.5)/(1.2-0.5).
            mSeekdistance.setValueFrom(0.5f);
            mSeekdistance.setValueTo(1.2f);
            mSeekdistance.setValue(mapInstance.getPreferencesManagerMap().getRouteInstructionSize());
            mSeekdistance.addOnChangeListener((slider, value, b) -> {
                // b is the Slider's fromUser flag, so only user changes save the size and rescale
                // instructions; the programmatic setValue above does neither.
                if (b){
                    mapInstance.getPreferencesManagerMap().setRouteInstructionSize(value);
                    // Called with no argument after the new size is saved, unlike
                    // setAllWaypointSize in the style pane, which receives the value.
                    mapInstance.getGpxManager().setAllRouteInstructionSize();
                }
            });
            // The box is hidden while the slider is pressed (DOWN) and shown again on release or
            // cancel (UP, CANCEL). Returning false lets the Slider still handle the touch.
            mSeekdistance.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction()==MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });










            MaterialSwitch screen_flash = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            screen_flash.setChecked(mapInstance.getPreferencesManagerMap().getRoutesScreenFlash());
            // These five switches only persist their preference and apply nothing to the map from
            // here, so their effect depends on where the preferences are read.
            screen_flash.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setRoutesScreenFlash(b));


            MaterialSwitch play_voice = inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            play_voice.setChecked(mapInstance.getPreferencesManagerMap().getRoutesPlayVoice());
            play_voice.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setRoutesPlayVoice(b));


            MaterialSwitch switchExternal = inflatedView.findViewById(R.id.ask_external_app_text_switch);
            switchExternal.setChecked(mapInstance.getPreferencesManagerMap().getAskExternalApp());
            switchExternal.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setAskExternalApp(b));

            MaterialSwitch recalculate = inflatedView.findViewById(R.id.recalculate_text_switch);
            recalculate.setChecked(mapInstance.getPreferencesManagerMap().getRecalculateRoutes());
            recalculate.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setRecalculateRoutes(b));

            MaterialSwitch hide = inflatedView.findViewById(R.id.hide_on_finish_switch);
            hide.setChecked(mapInstance.getPreferencesManagerMap().getHideRouteOnFinish());
            hide.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setHideRouteOnFinish(b));

        }
        // Later calls skip the block above and return the cached view without reloading
        // preferences, so values changed elsewhere are not reflected in this instance.
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Both checks guard the detach; inflatedView is kept, not cleared.
        if (inflatedView!=null&&toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
