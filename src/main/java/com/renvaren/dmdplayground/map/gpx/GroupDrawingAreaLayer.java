package com.renvaren.dmdplayground.map.gpx;

import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

/**
 * Vector layer for group drawing areas that forwards taps to a {@link TapHandler}
 * as view-space coordinates.
 */
public class GroupDrawingAreaLayer extends DmdVectorLayer {

    /**
     * Routes a tap to the {@link TapHandler} as a view-space coordinate; the handler decides whether
     * the tap is consumed.
     */
    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        // Anything other than a tap, or a disabled layer, missing handler or missing event,
        // returns false so the gesture stays available to other layers.
        if (!isEnabled() || !(g instanceof Gesture.Tap) || handler == null || e == null) {
            return false;
        }
        return handler.onAreaTap(e.getX(), e.getY());
    }

    /** Returns true iff an area was tapped at the given view-space (x,y); the tap is then consumed. */
    public interface TapHandler {
        boolean onAreaTap(float x, float y);
    }

    private final TapHandler handler;

    public GroupDrawingAreaLayer(Map map, TapHandler handler) {
        super(map);
        this.handler = handler;
    }
}
