package com.renvaren.dmdplayground.hub.eventday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.utils.TrustedClock;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 50, the Event Day from MainActivity's start: a file the organiser takes out of a running event leaves the map (the event on now is in HubServerJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class EventDayManagerTest {

    private static final long SERVER_NOW = 1_900_000_000_000L;
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Day 1</name><trkseg>"
            + "<trkpt lat=\"46.0\" lon=\"7.0\"/><trkpt lat=\"46.01\" lon=\"7.01\"/><trkpt lat=\"46.02\" lon=\"7.02\"/></trkseg></trk></gpx>";

    private LocalHub hub;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        hub.stop();
        Method forget = TrustedClock.class.getDeclaredMethod("forgetAnchorsForTest");
        forget.setAccessible(true);
        forget.invoke(null);
    }

    private static String event(long startSec, long endSec) {
        return event(startSec, endSec, "{\"file_type\":\"gpx\",\"file_id\":\"g1\",\"title\":\"Day 1 route\",\"version\":1}");
    }

    private static String event(long startSec, long endSec, String files) {
        return "{\"success\":true,\"server_time_ms\":" + SERVER_NOW + ",\"events\":[{\"id\":\"e1\",\"title\":\"Alps Rally\","
                + "\"start_ts\":" + startSec + ",\"end_ts\":" + endSec + ",\"files\":[" + files + "]}]}";
    }

    private MapScreen startSignedIn() {
        HubUser rider = new HubUser();
        rider.setId("u1");
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "refresh", rider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get().moduleManager;
    }

    private static boolean showsText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static GpxFile eventGpx(MapScreen screen) {
        for (GpxFile f : screen.gpxStore.getAllFiles()) if ("g1".equals(f.getHubGpxId())) return f;
        return null;
    }

    @Test
    public void aFileTheOrganiserTakesOutOfARunningEventLeavesTheMapOnTheNextFetch() throws Exception {
        long now = SERVER_NOW / 1000L;
        hub.answers.put("/api/ios/event-day", new Object[] {200, event(now - 600, now + 3 * 3600)});
        hub.answers.put("/api/ios/gpx/g1/content", new Object[] {200, GPX});
        MapScreen screen = startSignedIn();
        LocalHub.await(() -> eventGpx(screen) != null && eventGpx(screen).isVisible());

        // The hub tells of a change; the event still runs but no longer holds the GPX.
        hub.answers.put("/api/ios/event-day", new Object[] {200, event(now - 600, now + 3 * 3600, "")});
        MapScreen.getEventDay(screen).onServerChange();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        LocalHub.await(() -> !eventGpx(screen).isVisible());
        assertTrue(hub.hits.get("/api/ios/event-day").get() >= 2);
        assertFalse(eventGpx(screen).isVisible());
        assertEquals(1, MapScreen.getEventDay(screen).events().size());
    }
}
