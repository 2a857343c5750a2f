/*
 * Turns tap gestures on the map into calls to a TapCallback, letting that callback decide whether
 * the tap is consumed.
 */
package com.renvaren.dmdplayground.map.gpx;

import unnamed.MapGesture;
import unnamed.MapView;
import unnamed.TouchEvent;

public class TapLayer extends GpxRouteLayer {

    public interface TapCallback {
        /** @return true if the tap was consumed. */
        boolean onTap(float screenX, float screenY);
    }

    public final TapCallback listener;

    public TapLayer(MapView mapView, TapCallback listener) {
        super(mapView);
        this.listener = listener;
    }

    @Override
    public boolean onGesture(MapGesture vectorElement, TouchEvent info) {
        if (!isEnabled()) {
            return false;
        }
        if (!(vectorElement instanceof MapGesture.Tap)) {
            return false;
        }
        if (listener == null || info == null) {
            return false;
        }
        return listener.onTap(info.getX(), info.getY());
    }
}
