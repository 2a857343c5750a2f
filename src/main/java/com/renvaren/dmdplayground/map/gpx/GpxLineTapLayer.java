package com.renvaren.dmdplayground.map.gpx;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

/** A map layer that draws nothing and hands single taps (screen x, y) to its handler. */
public class GpxLineTapLayer extends Layer implements GestureListener {

    /** Returns true when the tap was consumed. */
    public interface TapHandler {
        boolean onTap(float x, float y);
    }

    private final TapHandler handler;

    public GpxLineTapLayer(Map map, TapHandler handler) {
        super(map);
        this.handler = handler;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        return g == Gesture.TAP && handler.onTap(e.getX(), e.getY());
    }
}
