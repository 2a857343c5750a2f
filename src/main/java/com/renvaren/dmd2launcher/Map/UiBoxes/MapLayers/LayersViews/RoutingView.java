/*
 * Builds a routing appearance panel with four sliders: track width, track transparency, arrow size
 * and waypoint size. Each slider takes its range and starting value from the map preferences. When
 * the user drags a slider, the new value is saved to the preferences and the route calculator is
 * told to reapply that one property. Each slider also hides the enclosing box through
 * visibilityInterface while a finger is down and shows it again on release or cancel, so the map
 * stays visible during the drag. The panel is inflated once and cached, and removeView only
 * detaches it.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;

public class RoutingView extends LayerView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;
    private final LayoutInvisibleInterface visibilityInterface;


    /**
     * Lazily created by getView and reused on later calls, so the listeners are attached only
     * once.
     */
    private View inflatedView;


    public RoutingView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @Override
    public View getView() {
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_routing, toAttachView, false);

            //Track width
            Slider trackWidthSlider = inflatedView.findViewById(R.id.track_width_slider);
            // The range is set before setValue, because a Material Slider rejects a value outside
            // its from/to range; the stored preference must lie between 2 and 18.
            trackWidthSlider.setValueFrom(2);
            trackWidthSlider.setValueTo(18);
            trackWidthSlider.setValue(mapInstance.getPreferencesManagerMap().getRoutingSize());
            trackWidthSlider.addOnChangeListener((slider, value, fromUser) -> {
                // The fromUser guard stops the programmatic setValue above, and any other non-user
                // change, from writing the preference back.
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingSize(value);
                    // The preference is written first because the route calculator is then asked
                    // to reapply the width.
                    mapInstance.getRouteCalculator().setTrackLineWidth();
                }
            });
            //Hide the box while the slider is being dragged
            trackWidthSlider.setOnTouchListener((view, motionEvent) -> {
                // Release or cancel ends the drag and shows the box again. Cancel matters because
                // a gesture taken over by a parent never delivers ACTION_UP.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    visibilityInterface.setBoxVisibility(true);
                    // Returning false leaves the event unconsumed, so the slider still receives
                    // and handles the touch.
                    return false;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    visibilityInterface.setBoxVisibility(false);
                }

                return false;
            });

            //Track transparency
            Slider trackTransparencySlider = inflatedView.findViewById(R.id.track_transparency_slider);
            // The lower bound of 0.1 keeps the track from becoming fully transparent through this
            // slider.
            trackTransparencySlider.setValueFrom(0.1f);
            trackTransparencySlider.setValueTo(1f);
            trackTransparencySlider.setValue(mapInstance.getPreferencesManagerMap().getRoutingTransparency());
            trackTransparencySlider.addOnChangeListener((slider, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingTransparency(value);
                    // Only the opacity is refreshed here, not the other track properties.
                    mapInstance.getRouteCalculator().setTrackLineOpacity();
                }
            });
            //Hide the box while the slider is being dragged
            trackTransparencySlider.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    visibilityInterface.setBoxVisibility(true);
                    return false;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    visibilityInterface.setBoxVisibility(false);
                }

                return false;
            });

            //Track Arrow size
            Slider trackArrowSlider = inflatedView.findViewById(R.id.track_arrow_slider);
            // Stored arrow sizes outside 3 to 8 would be rejected when the value is set.
            trackArrowSlider.setValueFrom(3);
            trackArrowSlider.setValueTo(8);
            trackArrowSlider.setValue(mapInstance.getPreferencesManagerMap().getRoutingArrowsSize());
            trackArrowSlider.addOnChangeListener((slider, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingArrowsSize(value);
                    mapInstance.getRouteCalculator().setTrackArrowSize();
                }
            });
            //Hide the box while the slider is being dragged
            trackArrowSlider.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    visibilityInterface.setBoxVisibility(true);
                    return false;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    visibilityInterface.setBoxVisibility(false);
                }

                return false;
            });


            //Way Points Sizes
            Slider waypointSizeSlider = inflatedView.findViewById(R.id.waypoint_size_slider);
            // The waypoint scale runs from 0.3 to 3, so the stored value must fall in that range.
            waypointSizeSlider.setValueFrom(0.3f);
            waypointSizeSlider.setValueTo(3);
            waypointSizeSlider.setValue(mapInstance.getPreferencesManagerMap().getRoutingWaypointSize());
            waypointSizeSlider.addOnChangeListener((slider, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingWaypointSize(value);
                    mapInstance.getRouteCalculator().setWaypointSize();
                }
            });
            //Hide the box while the slider is being dragged
            waypointSizeSlider.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    visibilityInterface.setBoxVisibility(true);
                    return false;
                }
                // Moves between down and up fall through to return false and leave the box as it
                // is.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

        }
        return inflatedView;
    }


    @Override
    public void removeView() {
        if (inflatedView != null) {
            // Does nothing if the panel was never inflated or has no parent.
            if (toAttachView != null) {
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
