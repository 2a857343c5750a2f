package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renvaren.dmdplayground.hub.signature.PersonalProgressStore;
import com.renvaren.dmdplayground.hub.signature.SignatureTrack;

import java.nio.charset.StandardCharsets;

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

import standin.server.TestServer;

/** The personal progress pull from MainActivity's start (signed in): the hub's rows (the server stand-in's, from the rides
 *  that the rider's other device sent) become the rider's local records. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class PersonalPullCallbackTest {

    private ActivityController<MainActivity> controller;
    private String token;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        TestServer.start();
        token = TestServer.signIn()[0];
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        TestServer.stop();
        DMDApplication.getServices().getPersonalTracker().shutdown();
    }

    /** A GPX file of five points northwards from lat uploaded to the rider's hub library; its hub id. */
    private String upload(String name, double lat) throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\"><trk><name>" + name + "</name><trkseg>");
        for (int i = 0; i < 5; i++) gpx.append("<trkpt lat=\"").append(lat + i * 0.001).append("\" lon=\"7.5\"/>");
        String form = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n--b\r\nContent-Disposition: form-data; "
                + "name=\"gpx_file\"; filename=\"" + name + ".gpx\"\r\n\r\n" + gpx + "</trkseg></trk></gpx>\r\n--b--\r\n";
        return new JSONObject(new String(TestServer.send("POST", "https://api.service.example/api/ios/my-gpx", token,
                "multipart/form-data; boundary=b", form).body, StandardCharsets.UTF_8)).getString("gpx_id");
    }

    /** A ride of the rider's other device on a hub file, sent to the progress server: its first points ridden. */
    private void ride(String key, String hubId, String name, double lat, int points, String extra) {
        StringBuilder track = new StringBuilder();
        for (int i = 0; i < points; i++) track.append(i > 0 ? "," : "").append("[").append(lat + i * 0.001).append(",7.5]");
        TestServer.send("POST", "https://sync.trailhub.example/api/personal-progress-sync/", token, "application/json",
                "{\"action\":\"sync\",\"file_key\":\"" + key + "\",\"hub_gpx_id\":\"" + hubId + "\",\"file_name\":\"" + name
                        + "\",\"gps_track\":[" + track + "]" + extra + "}");
    }

    @Test
    public void thePullAtStartCreatesNewHubRecordsAndMergesKnownOnes() throws Exception {
        String pass = upload("Pass road", 46.5), coast = upload("Coast", 44.0);
        PersonalProgressStore store = new PersonalProgressStore(RuntimeEnvironment.getApplication());
        SignatureTrack known = new SignatureTrack("hub:" + pass, "Pass road");
        known.bestCoveragePct = 20;
        known.durationSeconds = 900;
        store.save(known);
        ride("hub:" + pass, pass, "Pass road", 46.5, 3, ",\"duration_s_accumulated\":600,\"last_captured_at\":1700000000");
        ride("hub:" + coast, coast, "Coast", 44.0, 2, ",\"threshold\":0");
        ride("local:c", "", "Mine", 45.0, 2, "");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;

        // Loaded only once its file stands: a load while the worker writes it would promote the half-written tmp.
        TestServer.await(() -> store.fileFor("hub:" + coast).exists() && store.load("hub:" + pass).bestCoveragePct == 60);
        // A known record takes the server's better coverage (3 of 5 points ridden) and its newer position, and keeps its longer duration.
        SignatureTrack merged = store.load("hub:" + pass);
        assertEquals(60.0, merged.bestCoveragePct, 0.001);
        assertEquals(900L, merged.durationSeconds);
        assertEquals(46.502, merged.lastPosLat, 1e-9);
        // A new hub row becomes a stub (a threshold of 0 from the server falls back to 90); a non-hub key is left alone.
        SignatureTrack created = store.load("hub:" + coast);
        assertNotNull(created);
        assertEquals("Coast", created.fileName);
        assertEquals(90, created.threshold);
        assertNull(store.load("local:c"));
        assertFalse(screen.personalPullRunning);
    }

    /** A signature track's GPX seeded on the tracker: its record is named after the GPX, not the track id. */
    @Test
    public void aSeededSignatureTrackGpxNamesItsRecordAfterTheGpx() throws Exception {
        com.renvaren.dmdplayground.map.gpx.GpxFile gpx = new com.renvaren.dmdplayground.map.gpx.GpxFile("Pass road", null);
        gpx.setSignatureTrackId("t1");
        DMDApplication.getServices().getPersonalTracker().seedFromGpx(gpx);
        PersonalProgressStore store = new PersonalProgressStore(RuntimeEnvironment.getApplication());
        TestServer.await(() -> store.fileFor("local:" + gpx.getId()).exists());
        assertEquals("Pass road", store.load("local:" + gpx.getId()).fileName);
    }
}
