/*
 * Builds, once, the routing layer panel with four Material sliders for track width, track
 * transparency, arrow size and waypoint size, each set from the map preferences. When the user
 * moves a slider, the new value is stored in the preferences first, and then the route calculator
 * is asked to reapply that property. Touching any slider hides the surrounding box through the
 * visibility interface, and lifting or cancelling the touch shows it again. The inflated panel is
 * cached, and removeView only detaches it from its parent.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.slider.Slider;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.LayoutInvisibleInterface;

public class RoutingView extends LayerView{
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    /**
     * Null until the first getView call. After that, every call returns the same instance with its
     * listeners attached, even after removeView.
     */
    private View inflatedView;
    private final LayoutInvisibleInterface visibilityInterface;

    public RoutingView(MapInstance mapInstance, ViewGroup toAttachView, LayoutInvisibleInterface visibilityInterface) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
        this.visibilityInterface = visibilityInterface;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            // Inflated with attachToRoot false, so toAttachView only supplies layout parameters
            // and the caller must add the returned view itself.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_routing, toAttachView, false);
            Slider routingSlider = inflatedView.findViewById(R.id.track_width_slider);

            // The range is 2 to 18. The stored width from the preferences has to fall inside it,
            // because the Material Slider rejects a value outside its bounds.
            routingSlider.setValueFrom(2);
            routingSlider.setValueTo(18);
            // The value is set before any listener is attached, so seeding the slider never writes
            // back to the preferences or triggers a redraw of the track.
            routingSlider.setValue(mapInstance.getPreferencesManagerMap().getRoutingSize());

            // The fromUser check ignores programmatic value changes. Only drags and taps write to
            // the preferences and call setTrackLineWidth.
            routingSlider.addOnChangeListener((slider, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingSize(value);
                    mapInstance.getRouteCalculator().setTrackLineWidth();
                }
            });

            // Hide the box while the slider is being dragged
            routingSlider.setOnTouchListener((v1, event) -> {
                if(event.getAction()== MotionEvent.ACTION_UP||event.getAction()== MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()== MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                // Returning false leaves the event unconsumed, so the slider still receives it and
                // performs the drag itself.
                return false;
            });

            Slider RoutingTransparency = inflatedView.findViewById(R.id.track_transparency_slider);

            // The lower bound is 0.1 rather than 0, so the stored transparency value passed on to
            // setTrackLineOpacity can never drop below 0.1.
            RoutingTransparency.setValueFrom(0.1f);
            RoutingTransparency.setValueTo(1.0f);
            RoutingTransparency.setValue(mapInstance.getPreferencesManagerMap().getRoutingTransparency());

            RoutingTransparency.addOnChangeListener((slider, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingTransparency(value);
                    mapInstance.getRouteCalculator().setTrackLineOpacity();
                }
            });

            RoutingTransparency.setOnTouchListener((v1, event) -> {
                if(event.getAction()== MotionEvent.ACTION_UP||event.getAction()== MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()== MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

            Slider RoutingArrows = inflatedView.findViewById(R.id.track_arrow_slider);

            RoutingArrows.setValueFrom(3);
            RoutingArrows.setValueTo(8);
            RoutingArrows.setValue(mapInstance.getPreferencesManagerMap().getRoutingArrowsSize());

            RoutingArrows.addOnChangeListener((slider, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingArrowsSize(value);
                    mapInstance.getRouteCalculator().setTrackArrowSize();
                }
            });

            RoutingArrows.setOnTouchListener((v1, event) -> {
                if(event.getAction()== MotionEvent.ACTION_UP||event.getAction()== MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()== MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });

            Slider RoutingWaypoints = inflatedView.findViewById(R.id.waypoint_size_slider);

            // Waypoint size spans 0.3 to 2.0, so the largest value is about 6.7 times the smallest
            // (2.0 / 0.3).
            RoutingWaypoints.setValueFrom(0.3f);
            RoutingWaypoints.setValueTo(2.0f);
            RoutingWaypoints.setValue(mapInstance.getPreferencesManagerMap().getRoutingWaypointSize());

            RoutingWaypoints.addOnChangeListener((slider, value, fromUser) -> {
                if (fromUser) {
                    mapInstance.getPreferencesManagerMap().setRoutingWaypointSize(value);
                    mapInstance.getRouteCalculator().setWaypointSize();
                }
            });

            RoutingWaypoints.setOnTouchListener((v1, event) -> {
                if(event.getAction()== MotionEvent.ACTION_UP||event.getAction()== MotionEvent.ACTION_CANCEL){
                    visibilityInterface.setBoxVisibility(true);
                }else if(event.getAction()== MotionEvent.ACTION_DOWN){
                    visibilityInterface.setBoxVisibility(false);
                }
                return false;
            });
        }
        return inflatedView;
    }

    @Override
    public void removeView(){
        // Only detaches the view, and inflatedView stays set. A later getView returns the same
        // panel with its sliders where they were left, rather than reading the preferences again.
        if(inflatedView != null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }

}
