/*
 * Map view that installs its own DragGestureHandler for gesture detection. When a finger lifts
 * after that handler marked a scroll, the view refreshes the map and sends END_DRAG to the map
 * instead of the default touch handling.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner.drag;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renvaren.dmd2launcher.Map.MapInstance;

import org.oscim.android.MapView;
import org.oscim.utils.Parameters;

public class DragMapView extends MapView {

    private DragGestureHandler gestureHandler;
    private MapInstance mapInstance;

    public DragMapView(MapInstance mapInstance) {
        super(mapInstance.getContext());
        // The handler is only installed when the second map event layer is off; otherwise
        // gestureHandler stays null and every lift takes the default path.
        if (!Parameters.MAP_EVENT_LAYER2) {
            gestureHandler = new DragGestureHandler(mMap);
            mGestureDetector = new GestureDetector(mapInstance.getContext(), gestureHandler);
            mGestureDetector.setOnDoubleTapListener(gestureHandler);
        }
        this.mapInstance=mapInstance;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isClickable()) {
            Log.v("DragCheck","Is Not Clickable");
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.v("DragCheck","Action Up 1");

            if (gestureHandler != null && gestureHandler.isScrolling()) {
                mapInstance.getMapView().map().updateMap();
                // The flag is cleared before dispatch, so a later lift that follows no scroll is
                // not sent as another drag end.
                gestureHandler.setScrolling(false);
                return map().handleGesture(DragGestureHandler.END_DRAG, mMotionEvent.wrap(event));
            }
        }
        return super.onTouchEvent(event);
    }
}
