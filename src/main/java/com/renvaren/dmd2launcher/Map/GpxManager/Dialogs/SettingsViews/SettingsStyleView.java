/*
 * Builds the track style pane once and caches it, with four sliders for track width, track
 * transparency, arrow size and waypoint size. Each slider gets its range, then the stored
 * preference as its value, then a change listener. For user changes only, that listener saves the
 * value and tells the GPX manager to restyle all tracks or waypoints. Each slider also hides the
 * box through the visibility interface while pressed and shows it again on release or cancel.
 * removeView detaches the cached view but keeps it.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;

public class SettingsStyleView extends SettingsView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;
    private final LayoutInvisibleInterface visibilityInterface;
    private View inflatedView;

    public SettingsStyleView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView=toAttachView;
        this.visibilityInterface =visibilityInterface;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_style, toAttachView,false);

            Slider mSeekdistance = inflatedView.findViewById(R.id.track_width_slider);
            mSeekdistance.setValueFrom(4f);
            // Width runs from 4 to 18; a stored width of 11 puts the thumb at the midpoint, since
            // (11-4)/(18-4) = 0.5.
            mSeekdistance.setValueTo(18f);
            mSeekdistance.setValue(mapInstance.getPreferencesManagerMap().getTrackWidth());
            mSeekdistance.addOnChangeListener((slider, value, b) -> {
                // b is fromUser, so the setValue call above neither saves nor restyles; only user
                // changes do.
                if (b){
                    mapInstance.getPreferencesManagerMap().setTrackWidth(value);
                    // The value is saved first, then every track is restyled through a call that
                    // takes no argument.
                    mapInstance.getGpxManager().setAllTrackWidth();
                }});
            // Hides the box on press and restores it on release or cancel so the map stays visible
            // while dragging. Returning false keeps the Slider's own touch handling.
            mSeekdistance.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction()== MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

            Slider mSeekdistance1 = inflatedView.findViewById(R.id.track_transparency_slider);
            mSeekdistance1.setValueFrom(0.1f);
            // The transparency range is 0.1 to 1.0, so the lower bound keeps the slider from
            // reaching 0.
            mSeekdistance1.setValueTo(1.0f);
            mSeekdistance1.setValue(mapInstance.getPreferencesManagerMap().getTrackTransparency());
            mSeekdistance1.addOnChangeListener((slider, value, b) -> {
                if (b){
                    mapInstance.getPreferencesManagerMap().setTrackTransparency(value);
                    mapInstance.getGpxManager().setAllTrackTransparency();
                }});
            // Same press-hide, release-show handling as the width slider.
            mSeekdistance1.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction()== MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

            Slider mSeekdistance2 = inflatedView.findViewById(R.id.track_arrow_slider);
            mSeekdistance2.setValueFrom(2.5f);
            // Arrow size runs from 2.5 to 8; saved changes call setAllArrowWidth, which also takes
            // no value.
            mSeekdistance2.setValueTo(8f);
            mSeekdistance2.setValue(mapInstance.getPreferencesManagerMap().getTrackArrowSize());
            mSeekdistance2.addOnChangeListener((slider, value, b) -> {
                if (b){
                    mapInstance.getPreferencesManagerMap().setTrackArrowSize(value);
                    mapInstance.getGpxManager().setAllArrowWidth();
                }});
            mSeekdistance2.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction()== MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

            // This reads R.id.waypoint_size_slider, the same id the routes pane uses for its
            // instruction-size slider, but each pane searches only its own inflated layout.
            Slider mSeekdistance3 = inflatedView.findViewById(R.id.waypoint_size_slider);
            mSeekdistance3.setValueFrom(0.5f);
            // Waypoint size shares the 0.5–1.2 range with route instruction size in the routes
            // pane.
            mSeekdistance3.setValueTo(1.2f);
            mSeekdistance3.setValue(mapInstance.getPreferencesManagerMap().getWaypointSize());
            mSeekdistance3.addOnChangeListener((slider, value, b) -> {
                if (b){
                    mapInstance.getPreferencesManagerMap().setWaypointSize(value);
                    // Unlike the other three calls, this one is handed the new value directly, in
                    // addition to the value being saved.
                    mapInstance.getGpxManager().setAllWaypointSize(value);
                }});
            mSeekdistance3.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction()== MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });
        }
        // Later calls return the cached view, and the sliders keep their first-inflation values
        // unless changed through them.
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Detaches only; the view and its listeners remain for reuse.
        if (inflatedView!=null&&toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
