package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvaren.dmdplayground.map.MapFollowManager.FollowMode;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.map.Map;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The follow button cycles the follow modes, a pan pauses following and a tap brings it back. */
@RunWith(RobolectricTestRunner.class)
public class FollowModesTest {

    private Activity activity;
    private Map map;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayUtils.init(activity);
        Parameters.THREADED_INIT = true;
        map = new MapView(activity).map();
    }

    /** As MapModule wires them: the follow button's tap resumes, its long press toggles the map mode. */
    private MapFollowManager followSystem(CompassFollowButton button) {
        MapFollowManager fm = new MapFollowManager(activity, map);
        fm.setFollowButton(button);
        button.setListener(new CompassFollowButton.FollowButtonListener() {
            @Override public void onClick() { fm.resumeFromSupplier(); }
            @Override public void onLongPress() { fm.toggleMapMode(); }
        });
        return fm;
    }

    @Test
    public void theButtonCyclesModesAndAPanIsUndoneByATap() {
        CompassFollowButton button = new CompassFollowButton(activity);
        MapFollowManager fm = followSystem(button);
        // nothing saved yet: bearing up, shown on the button before the first fix
        fm.applyRestoredFollowModeWithoutFix();
        assertEquals(FollowMode.BEARING_UP, fm.getFollowMode());

        button.listener.onClick();
        assertEquals(FollowMode.BEARING_UP_3D, fm.getFollowMode());
        button.listener.onClick();
        assertEquals(FollowMode.NORTH_UP, fm.getFollowMode());

        fm.pauseFollow("pan");
        assertEquals(FollowMode.NOT_FOLLOWING, fm.getFollowMode());
        button.listener.onClick();
        assertEquals(FollowMode.NORTH_UP, fm.getFollowMode());

        // a stopped follow forgets the mode it left
        fm.stopFollow();
        button.listener.onClick();
        assertEquals(FollowMode.BEARING_UP, fm.getFollowMode());
        fm.dispose();
    }

    @Test
    public void aLongPressLocksRotationOnlyWhileNotFollowingAndAModeChangeUnlocksIt() {
        CompassFollowButton button = new CompassFollowButton(activity);
        MapFollowManager fm = followSystem(button);
        fm.setFollowMode(FollowMode.BEARING_UP);
        button.listener.onLongPress();
        assertFalse(button.altStyle);

        fm.breakFollow();
        button.listener.onLongPress();
        assertTrue(button.altStyle);
        assertFalse(map.getEventLayer().rotationEnabled());

        button.listener.onClick();
        assertFalse(button.altStyle);
        assertTrue(map.getEventLayer().rotationEnabled());
        fm.dispose();
    }

    @Test
    public void disabled3dAndNorthUpAreSkippedAndAutoZoomIsSavedApart() {
        MapFollowManager fm = followSystem(new CompassFollowButton(activity));
        fm.setBearingUp3DDisabledSupplier(() -> true);
        fm.setNorthUpModeDisabledSupplier(() -> true);
        fm.setFollowMode(FollowMode.BEARING_UP);
        fm.resumeFromSupplier();
        assertEquals(FollowMode.BEARING_UP, fm.getFollowMode());

        // the quick action flips the flag and saves it for the next start
        fm.setAutoZoom(!fm.isAutoZoom());
        fm.saveAutoZoom(fm.isAutoZoom());
        assertTrue(fm.isAutoZoomActive());
        fm.pauseAutoZoom();
        assertFalse(fm.isAutoZoomActive());
        fm.dispose();
        ShadowLooper.idleMainLooper();
        assertTrue(new MapFollowManager(activity, map).isAutoZoom());
    }
}
