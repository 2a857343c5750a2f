package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.EnabledFlag;
import com.renvaren.dmdplayground.map.MapPreferenceUtils.ApplyMode;
import com.renvaren.dmdplayground.map.MapPreferenceUtils.ResolvedMode;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Map buttons go back to their saved place and can be selected for placing. */
@RunWith(RobolectricTestRunner.class)
public class ButtonPlacementTest {

    @Test
    public void aButtonGoesBackToItsSavedPlaceAndIsSelectedForPlacing() {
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
                .putFloat(satellite.getPlacementId() + "_" + prefix + "_x", 200f)
                .putFloat(satellite.getPlacementId() + "_" + prefix + "_y", 50f)
                .commit();
        satellite.restoreSavedPosition();
        ShadowLooper.idleMainLooper();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(200, lp.leftMargin);
        assertEquals(50, lp.topMargin);

        Object[] selected = new Object[1];
        MapOverlayCard.setSelectionListener(p -> selected[0] = p);
        satellite.toggleResize();
        assertTrue(satellite.isResizing());
        assertSame(satellite, selected[0]);
        MapOverlayCard.setSelectionListener(null);
    }

    @Test
    public void savedPlacesWaitForLayoutAndSitOutPictureInPicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayUtils.init(activity);
        assertEquals(ApplyMode.USE_DEFAULT,
                MapPreferenceUtils.resolveMode(activity, false, 10, 10, 400, 300, 80, 80).mode);
        assertEquals(ApplyMode.DEFER,
                MapPreferenceUtils.resolveMode(activity, true, 10, 10, 0, 0, 80, 80).mode);
        ResolvedMode applied = MapPreferenceUtils.resolveMode(activity, true, 10, 20, 400, 300, 80, 80);
        assertEquals(ApplyMode.APPLY, applied.mode);
        assertEquals(20f, applied.y, 0f);

        // DmdPanelLayout.suspendLayout raises the flag while the app shows in picture-in-picture
        EnabledFlag.setEnabled(true);
        assertEquals(ApplyMode.SKIP_TRANSIENT,
                MapPreferenceUtils.resolveMode(activity, true, 10, 20, 400, 300, 80, 80).mode);
        assertFalse(MapPreferenceUtils.consumeTransient(activity));
        EnabledFlag.setEnabled(false);
        // the skipped restore is reported once, after picture-in-picture ends
        assertTrue(MapPreferenceUtils.consumeTransient(activity));
        assertFalse(MapPreferenceUtils.consumeTransient(activity));
    }

    @Test
    public void draggedCardsStayInsideTheirParentOrCoverIt() {
        assertEquals(60f, MapPreferenceUtils.clampOffset(90f, 100, 40), 0f);
        assertEquals(0f, MapPreferenceUtils.clampOffset(-5f, 100, 40), 0f);
        // a card larger than its parent keeps covering it
        assertEquals(-40f, MapPreferenceUtils.clampOffset(-70f, 100, 140), 0f);
        assertEquals(0f, MapPreferenceUtils.clampOffset(10f, 100, 140), 0f);
        // unmeasured sizes leave the offset as it is
        assertEquals(-70f, MapPreferenceUtils.clampOffset(-70f, 0, 140), 0f);
    }
}
