package com.renvaren.dmdplayground.hub.eventday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.server.StandIn;
import standin.server.TestServer;

/** The Event Day from MainActivity's start: a file that leaves the rider's running event leaves the map (the event on now is in HubServerJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class EventDayManagerTest {

    private StandIn server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        TestServer.stop();
        Method forget = TrustedClock.class.getDeclaredMethod("forgetAnchorsForTest");
        forget.setAccessible(true);
        forget.invoke(null);
    }

    private static GpxFile eventGpx(MapScreen screen) {
        for (GpxFile f : screen.gpxStore.getAllFiles()) if ("64b0c0ffee0000000000e101".equals(f.getHubGpxId())) return f;
        return null;
    }

    @Test
    public void aFileThatLeavesTheRunningEventLeavesTheMapOnTheNextFetch() throws Exception {
        // The rider goes to data/hub/events.json's e1 (on now), from the hub's web page.
        String token = TestServer.signIn()[0];
        String attend = "https://api.service.example/api/ios/event-attendance";
        String toggle = "{\"action\":\"toggle\",\"event_id\":\"e1\"}";
        TestServer.send("POST", attend, token, "application/json", toggle);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        TestServer.await(() -> eventGpx(screen) != null && eventGpx(screen).isVisible());

        // The rider leaves the event on the web page; the hub tells of a change, and its answer no longer holds the GPX.
        TestServer.send("POST", attend, token, "application/json", toggle);
        MapScreen.getEventDay(screen).onServerChange();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        TestServer.await(() -> !eventGpx(screen).isVisible());
        assertTrue(server.requests.stream().filter(r -> r.contains("/api/ios/event-day")).count() >= 2);
        assertFalse(eventGpx(screen).isVisible());
        assertEquals(0, MapScreen.getEventDay(screen).events().size());
    }
}
