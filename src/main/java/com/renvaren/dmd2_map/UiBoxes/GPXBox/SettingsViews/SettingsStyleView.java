/*
 * Builds the style settings panel once, with four Material sliders for track width, track
 * transparency, arrow size and waypoint size. Each slider starts from its stored preference. When
 * the user drags one, the new value is saved to preferences and then applied to every loaded item
 * through the GPX manager. While a finger is on any slider, the surrounding box is reported
 * invisible. The panel is inflated on the first getView call and reused after that; removeView
 * detaches it from toAttachView.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.slider.Slider;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.LayoutInvisibleInterface;

public class SettingsStyleView extends SettingsView {

    /**
     * Parent used only for layout params at inflation and for detaching in removeView; it may be
     * null, which removeView checks.
     */
    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;
    private final LayoutInvisibleInterface visibilityInterface;

    /**
     * Cached panel, null until the first getView. removeView does not clear it, so a later getView
     * returns the same view with the same listeners already attached.
     */
    private View inflatedView=null;

    public SettingsStyleView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @Override
    public View getView() {
        if(inflatedView==null) {
            LayoutInflater inflater= mapInstance.getLayoutInflater();
            // With attachToRoot false, the view takes layout params from toAttachView but is not
            // added to it here.
            inflatedView=inflater.inflate(R.layout.gpxbox_settings_style, toAttachView,false);

            Slider slider=inflatedView.findViewById(R.id.track_width_slider);
            slider.setValueFrom(2f);
            slider.setValueTo(18f);
            // The range is fixed to 2..18 just above, and the stored width is expected to lie
            // inside it.
            slider.setValue(mapInstance.getPreferencesManagerMap().getTrackWidth());
            slider.addOnChangeListener((slider1, value, fromUser) -> {
                // Only drags by the user are persisted and applied; changes made by code pass
                // through without touching preferences or tracks.
                if(fromUser) {
                    mapInstance.getPreferencesManagerMap().setTrackWidth(value);
                    // The preference is saved before the value is applied to all tracks, and this
                    // runs on every change during a drag, not just on release.
                    mapInstance.getGpxManager().setAllTrackWidth(value);
                }
            });
            // The surrounding box is reported invisible while the finger is down and visible again
            // on ACTION_UP or ACTION_CANCEL.
            slider.setOnTouchListener((v, event) -> {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                // Returning false lets the slider still receive the touch, so dragging keeps
                // working while the box visibility changes.
                return false;
            });


            slider=inflatedView.findViewById(R.id.track_transparency_slider);
            // The lower bound of 0.1 keeps this slider from reaching zero.
            slider.setValueFrom(0.1f);
            slider.setValueTo(1f);
            slider.setValue(mapInstance.getPreferencesManagerMap().getTrackTransparency());
            slider.addOnChangeListener((slider1, value, fromUser) -> {
                if(fromUser){
                    mapInstance.getPreferencesManagerMap().setTrackTransparency(value);
                    mapInstance.getGpxManager().setAllTrackTransparency(value);
                }
            });
            // Same press and release handling as the width slider.
            slider.setOnTouchListener((v, event) -> {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

            slider=inflatedView.findViewById(R.id.track_arrow_slider);
            slider.setValueFrom(1f);
            slider.setValueTo(6f);
            slider.setValue(mapInstance.getPreferencesManagerMap().getTrackArrowSize());
            slider.addOnChangeListener((slider1, value, fromUser) -> {
                if(fromUser){
                    mapInstance.getPreferencesManagerMap().setTrackArrowSize(value);
                    // The value is stored as the arrow size but applied through setAllArrowWidth.
                    mapInstance.getGpxManager().setAllArrowWidth(value);
                }
            });
            slider.setOnTouchListener((v, event) -> {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

            slider=inflatedView.findViewById(R.id.waypoint_size_slider);
            // Waypoint size is limited to 0.3..1.
            slider.setValueFrom(0.3f);
            slider.setValueTo(1f);
            slider.setValue(mapInstance.getPreferencesManagerMap().getWaypointSize());
            slider.addOnChangeListener((slider1, value, fromUser) -> {
                if(fromUser){
                    mapInstance.getPreferencesManagerMap().setWaypointSize(value);
                    mapInstance.getGpxManager().setAllWaypointSize(value);
                }
            });
            slider.setOnTouchListener((v, event) -> {
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Before the first getView there is nothing to remove. After removal, inflatedView is kept
        // so the panel can be shown again.
        if(inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
