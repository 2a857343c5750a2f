package com.renvaren.dmdplayground.hub.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Help Me beacon from MainActivity's start: the group session's help state drives the
 *  overlay MainActivity hosts over its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HelpMeOverlayManagerTest {

    @Test
    public void helpRequestShowsBeaconAndConfirmedTapClearsIt() {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            GroupSession session = activity.moduleManager.getGroupManager();
            FrameLayout root = activity.overlayLayout;
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, root.getChildCount());

            session.setNeedsHelp(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, root.getChildCount());
            assertTrue(root.getChildAt(0) instanceof PulseOverlay);
            HelpMeButton button = (HelpMeButton) root.getChildAt(1);

            // A tap asks first; cancelling keeps the help request.
            tap(button);
            ViewGroup dialog = (ViewGroup) root.getChildAt(2);
            click(dialog, activity.getString(ResourceIds2.help_me_clear_cancel));
            assertEquals(2, root.getChildCount());
            assertTrue(session.isNeedsHelp());

            tap(button);
            click((ViewGroup) root.getChildAt(2), activity.getString(ResourceIds2.help_me_clear_confirm));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(session.isNeedsHelp());
            assertEquals(0, root.getChildCount());
        }
    }

    private static void tap(View v) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void click(ViewGroup group, String label) {
        View found = find(group, label);
        assertNotNull(label, found);
        found.performClick();
    }

    private static View find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.equals(((TextView) child).getText().toString())) return child;
            if (child instanceof ViewGroup) {
                View inner = find((ViewGroup) child, label);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
