package com.renvaren.dmd2launcher.Map.TripPlanner.drag;

import android.view.MotionEvent;

import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.android.input.GestureHandler;
import org.oscim.event.Gesture;
import org.oscim.map.Map;

/**
 * VTM's gesture handling plus drag and drop: a long press starts a drag, the scroll that follows
 * moves it (the map does not pan meanwhile), and DragMapView ends it when the finger lifts. The
 * map's layers receive START_DRAG, ONGOING_DRAG and END_DRAG as gestures.
 */
public class DragGestureHandler extends GestureHandler {
    public static final Gesture START_DRAG = new Gesture() {};
    public static final Gesture ONGOING_DRAG = new Gesture() {};
    public static final Gesture END_DRAG = new Gesture() {};

    private final Map map;
    private final AndroidMotionEvent motionEvent = new AndroidMotionEvent();
    private boolean longPressed = false;
    private boolean scrolling = false;

    public DragGestureHandler(Map map) {
        super(map);
        this.map = map;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        if (!scrolling) longPressed = false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        longPressed = false;
        return super.onDown(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A layer that takes the drag start owns the gesture; otherwise it is a plain long press.
        longPressed = map.handleGesture(START_DRAG, motionEvent.wrap(e));
        if (!longPressed) super.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (longPressed) {
            scrolling = true;
            return map.handleGesture(ONGOING_DRAG, motionEvent.wrap(e2));
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
