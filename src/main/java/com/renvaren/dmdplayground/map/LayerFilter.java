/*
 * A map layer whose onGesture returns true for tap, long-press, double-tap and triple-tap gestures
 * while enabled, and false for every other gesture or when disabled.
 */
package com.renvaren.dmdplayground.map;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public final class LayerFilter extends Layer implements GestureListener {
    public LayerFilter(Map mapView) {
        super(mapView);
    }

    @Override
    public boolean onGesture(Gesture marker, MotionEvent item) {
        return isEnabled()
                && (marker == Gesture.TAP || marker == Gesture.LONG_PRESS || marker == Gesture.DOUBLE_TAP || marker == Gesture.TRIPLE_TAP);
    }
}
