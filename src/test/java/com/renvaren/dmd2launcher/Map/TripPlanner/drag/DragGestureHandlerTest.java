package com.renvaren.dmd2launcher.Map.TripPlanner.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Trip planner: a long press on a draggable item turns the following scroll into drag moves. */
@RunWith(RobolectricTestRunner.class)
public class DragGestureHandlerTest {

    private Map map;
    private final List<Gesture> received = new ArrayList<>();
    private boolean takesDrag;

    private class DragLayer extends Layer implements GestureListener {
        DragLayer(Map map) {
            super(map);
        }

        @Override
        public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
            if (g == DragGestureHandler.START_DRAG || g == DragGestureHandler.ONGOING_DRAG) {
                received.add(g);
                return takesDrag;
            }
            return false;
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Parameters.THREADED_INIT = true;
        map = new MapView(activity).map();
        map.layers().add(new DragLayer(map));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void aLongPressALayerTakesMakesTheScrollADragOfThatLayer() {
        takesDrag = true;
        DragGestureHandler handler = new DragGestureHandler(map);
        MotionEvent down = event(MotionEvent.ACTION_DOWN, 100, 100);

        handler.onDown(down);
        handler.onLongPress(down);
        assertTrue(handler.onScroll(down, event(MotionEvent.ACTION_MOVE, 140, 120), -40, -20));

        assertTrue(handler.isScrolling());
        assertEquals(List.of(DragGestureHandler.START_DRAG, DragGestureHandler.ONGOING_DRAG), received);

        handler.setScrolling(false);
        handler.onScroll(down, event(MotionEvent.ACTION_MOVE, 150, 130), -10, -10);
        assertFalse("after the drop a scroll pans again", handler.isScrolling());
    }

    @Test
    public void aLongPressNoLayerTakesLeavesTheScrollToThePan() {
        takesDrag = false;
        DragGestureHandler handler = new DragGestureHandler(map);
        MotionEvent down = event(MotionEvent.ACTION_DOWN, 100, 100);

        handler.onDown(down);
        handler.onLongPress(down);
        handler.onScroll(down, event(MotionEvent.ACTION_MOVE, 140, 120), -40, -20);

        assertFalse(handler.isScrolling());
        assertEquals(List.of(DragGestureHandler.START_DRAG), received);
    }
}
