package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.PipState;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: map buttons go back to their saved place, kept inside the map, and can be selected. */
@RunWith(RobolectricTestRunner.class)
public class ButtonPlacementTest {

    @After
    public void leavePip() {
        PipState.setInPipMode(false);
    }

    @Test
    public void aButtonSavedPastTheEdgeIsRestoredInsideTheMapAndSelectedForPlacing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as MainActivity does before the map builds its buttons
        DisplayUtils.init(activity);
        List<MapShortcutButton> buttons = MapShortcutButton.createAll(activity);
        assertEquals(7, buttons.size());
        MapShortcutButton satellite = buttons.get(3);
        View view = satellite.getView();
        FrameLayout map = new FrameLayout(activity);
        map.addView(view, new FrameLayout.LayoutParams(80, 80));
        activity.setContentView(map, new ViewGroup.LayoutParams(400, 300));
        map.layout(0, 0, 400, 300);
        view.layout(0, 0, 80, 80);

        String prefix = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? "port" : "land";
        activity.getSharedPreferences("map_overlays", Context.MODE_PRIVATE).edit()
                .putFloat(satellite.getPlacementId() + "_" + prefix + "_x", 1000f)
                .putFloat(satellite.getPlacementId() + "_" + prefix + "_y", 50f)
                .commit();
        satellite.restoreSavedPosition();
        ShadowLooper.idleMainLooper();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(320, lp.leftMargin);
        assertEquals(50, lp.topMargin);

        Object[] selected = new Object[1];
        MapOverlayCard.setSelectionListener(p -> selected[0] = p);
        satellite.toggleResize();
        assertTrue(satellite.isResizing());
        assertSame(satellite, selected[0]);
        MapOverlayCard.setSelectionListener(null);
    }

    @Test
    public void restoreKeepsDefaultsWaitsForLayoutAndLeavesPipWindowsAlone() {
        Context context = Robolectric.buildActivity(Activity.class).get();
        assertEquals(OverlayPositionStore.Action.USE_DEFAULT,
                OverlayPositionStore.decideRestore(context, false, 10, 10, 400, 300, 80, 80).action);
        assertEquals(OverlayPositionStore.Action.DEFER,
                OverlayPositionStore.decideRestore(context, true, 10, 10, 0, 0, 80, 80).action);
        OverlayPositionStore.Outcome inside = OverlayPositionStore.decideRestore(context, true, 10, 20, 400, 300, 80, 80);
        assertEquals(OverlayPositionStore.Action.APPLY, inside.action);
        assertEquals(20f, inside.y, 0f);
        OverlayPositionStore.Outcome above = OverlayPositionStore.decideRestore(context, true, -5, 290, 400, 300, 80, 80);
        assertEquals(OverlayPositionStore.Action.APPLY_CLAMPED, above.action);
        assertEquals(0f, above.x, 0f);
        assertEquals(220f, above.y, 0f);
        // a card larger than its parent is pinned to the top-left corner
        assertEquals(0f, OverlayPositionStore.clampAxis(30, 50, 80), 0f);

        PipState.setInPipMode(true);
        assertTrue(OverlayPositionStore.isTransientWindow(context));
        assertEquals(OverlayPositionStore.Action.SKIP_TRANSIENT,
                OverlayPositionStore.decideRestore(context, true, 1000, 50, 400, 300, 80, 80).action);
    }
}
