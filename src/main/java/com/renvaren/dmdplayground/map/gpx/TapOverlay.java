package com.renvaren.dmdplayground.map.gpx;

import unnamed.MapGestureHandler;
import unnamed.MapLayer;
import unnamed.MapTouchEvent;
import unnamed.MapView;
import unnamed.Marker2;

/**
 * Map layer that forwards taps to a listener while it is enabled. The
 * listener returns true to consume the tap.
 */
public class TapOverlay extends MapLayer implements MapGestureHandler {

    public interface OnTapListener {
        /** Invoked when a tap lands while the overlay is enabled. Return
         *  true to consume the event; false to let it flow further. */
        boolean onTap(float pixelsX, float pixelsY);
    }

    public final OnTapListener tapListener;

    public TapOverlay(MapView mapView, OnTapListener tapListener) {
        super(mapView);
        this.tapListener = tapListener;
    }

    @Override
    public boolean onGesture(Marker2 tile, MapTouchEvent event) {
        // A disabled overlay returns false, so other handlers still receive the gesture.
        if (!isEnabled()) return false;
        // Only tap gestures are forwarded.
        if (!(tile instanceof Marker2.MarkerD)) return false;
        // A null listener or null event leaves the gesture unconsumed instead of throwing.
        if (tapListener == null || event == null) return false;
        return tapListener.onTap(event.getX(), event.getY());
    }
}
