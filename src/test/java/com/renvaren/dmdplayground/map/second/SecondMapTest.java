package com.renvaren.dmdplayground.map.second;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.nav.NavCore;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.overlay.Polyline;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The second map window, opened over the map of the v4 start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class SecondMapTest {

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    @After
    public void endNavigation() {
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    @Test
    public void theSecondMapOpensOverTheMapFollowsTheFixAndClosesFromItsButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapScreen screen = activity.moduleManager;

        assertTrue(screen.toggleSecondMap());
        SecondMapView second = screen.secondMap;
        assertSame(screen.getMapView().getParent(), screen.secondMapPanel.getParent());
        assertTrue(second.mapView.getLayerManager().getLayers().get(0) instanceof Polyline);
        assertTrue(second.mapView.getLayerManager().getLayers().contains(second.positionLayer));
        // No map files in the map folder: the window says so.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, second.emptyText.getVisibility());

        screen.new LocationFeed().onLocation(fix(46.2, 7.3));
        assertTrue(second.hasTarget);
        assertEquals(46.2, second.targetLat, 1e-9);

        second.createTopRightButton().performClick();
        assertFalse(screen.isSecondMapOn());
        assertNull(second.mapView);
        assertTrue(second.destroyed);
    }

    private static android.location.Location fix(double lat, double lon) {
        android.location.Location l = new android.location.Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void roadColourOverridesRecolourTheRoadsAndTheirCasingOnly() {
        String template = "@@bg@@|@@primary@@|@@major_case@@";
        Map<String, Integer> overrides = Map.of("primary", 0xFF102030, "bg", 0xFF000000);
        String xml = new String(SecondMapTheme.create(template, false, overrides).themeXml);
        String[] parts = xml.split("\\|");
        assertEquals(SecondMapTheme.lightColors.get("bg"), parts[0]);
        assertEquals("#FF102030", parts[1]);
        assertFalse(parts[2].equals(SecondMapTheme.lightColors.get("major_case")));
        // A placeholder without a colour leaves no half-filled theme.
        assertNull(SecondMapTheme.fillPlaceholders("@@nope@@", Collections.emptyMap()));
    }
}
