package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.map.directline.DirectLineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.TestServer;

/** From the v4 start: the map's Direct-Lines button, its panel, a line from the fix and its alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class DirectLinesStartTest {

    @Test
    public void theButtonsPanelAddsTheMapCentreWhoseLineStartsAtTheFixAndAlarmsWhenNeared() throws Exception {
        Parameters.THREADED_INIT = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long started = System.currentTimeMillis();
        MapScreen screen = activity.moduleManager;
        MapModule module = screen.mapModule;
        TestServer.await(() -> module.getDirectLinesButton() != null && module.getDirectLinesButton().getView().getParent() != null);
        assertSame(screen.chrome.getPrimaryPanel(), module.getDirectLinesButton().getView().getParent());
        screen.trackWarnings.setDirectLineProximityEnabled(true);   // 1000 m nearing, 200 m arrived
        MapScreen.LocationFeed feed = screen.new LocationFeed();
        feed.onLocation(fix(45.0));
        module.getMapController().setMapPosition(new MapPosition(45.01, 7.0, 1 << 14));

        module.getDirectLinesButton().getView().performClick();
        ViewGroup page = (ViewGroup) ((ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0)).getChildAt(0);
        page.getChildAt(0).performClick();   // add the map centre
        page = (ViewGroup) ((ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0)).getChildAt(0);
        assertEquals(2, page.getChildCount());
        DirectLineManager.LineState line = (DirectLineManager.LineState) screen.directLines.renderedLines.values().iterator().next();
        assertTrue(module.getMapController().layers().contains(line.body));
        assertEquals(45.0, line.body.getPoints().get(0).getLatitude(), 1e-6);

        // The alerts stay silent for their first 10 s; 1.1 km away seeds the level, 55 m away alarms.
        Thread.sleep(Math.max(0, started + 10_500 - System.currentTimeMillis()));
        feed.onLocation(fix(45.0));
        assertNull(screen.alarmFlash.animator);
        feed.onLocation(fix(45.0095));
        assertNotNull(screen.alarmFlash.animator);

        ((ViewGroup) page.getChildAt(1)).getChildAt(1).performClick();   // its remove button
        assertEquals(0, screen.directLines.getTargetCount());
        assertFalse(module.getMapController().layers().contains(line.body));
    }

    private static Location fix(double lat) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(7.0);
        return fix;
    }
}
