package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.signature.PersonalProgressStore;
import com.renvaren.dmdplayground.hub.signature.SignatureTrack;

import org.json.JSONObject;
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

/** The personal progress pull from MainActivity's start (signed in): the hub's rows become the rider's local records. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class PersonalPullCallbackTest {

    private static final String SYNC = "/api/personal-progress-sync/";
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
        DMDApplication.getServices().getPersonalTracker().shutdown();
    }

    @Test
    public void thePullAtStartCreatesNewHubRecordsAndMergesKnownOnes() throws Exception {
        PersonalProgressStore store = new PersonalProgressStore(RuntimeEnvironment.getApplication());
        SignatureTrack known = new SignatureTrack("hub:a", "Pass road");
        known.bestCoveragePct = 20;
        known.durationSeconds = 900;
        store.save(known);
        hub.answers.put(SYNC, new Object[] {200, "{\"rows\":["
                + "{\"file_key\":\"hub:a\",\"file_name\":\"Pass road\",\"best_coverage_pct\":60,\"duration_s_accumulated\":600,"
                + "\"last_position\":{\"lat\":46.5,\"lon\":7.5,\"ts\":1700000000}},"
                + "{\"file_key\":\"hub:b\",\"file_name\":\"Coast\",\"best_coverage_pct\":35,\"threshold\":0},"
                + "{\"file_key\":\"local:c\",\"file_name\":\"Mine\"}]}"});
        HubUser rider = new HubUser();
        rider.setId("u1");
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "refresh", rider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;

        LocalHub.await(() -> store.load("hub:b") != null && store.load("hub:a").bestCoveragePct == 60);
        assertEquals("list", new JSONObject(hub.bodies.get(SYNC)).getString("action"));
        // A known record takes the server's better coverage and its newer position, and keeps its longer duration.
        SignatureTrack merged = store.load("hub:a");
        assertEquals(60.0, merged.bestCoveragePct, 0.001);
        assertEquals(900L, merged.durationSeconds);
        assertEquals(46.5, merged.lastPosLat, 1e-9);
        // A new hub row becomes a stub (a threshold of 0 from the server falls back to 90); a non-hub key is left alone.
        SignatureTrack created = store.load("hub:b");
        assertNotNull(created);
        assertEquals("Coast", created.fileName);
        assertEquals(90, created.threshold);
        assertNull(store.load("local:c"));
        assertFalse(screen.personalPullRunning);
    }
}
