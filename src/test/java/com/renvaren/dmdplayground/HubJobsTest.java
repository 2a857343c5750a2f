package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.Place;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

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

/** The hub's background jobs from MainActivity's start: a signed-in start keeps the hub's places.
 *  The hub answers on this machine (LocalHub). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubJobsTest {

    private LocalHub hub;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
    }

    @After
    public void tearDown() throws Exception {
        hub.stop();
    }

    /** Job 43: signed in, the start polls the hub's sync cursor; the moved "locations" cursor syncs the places. */
    @Test
    public void signedInStartSyncsTheHubPlacesWhenTheirCursorMoves() throws Exception {
        hub.answers.put("/api/ios/sync-cursor", new Object[] {200,
                "{\"success\":true,\"data\":{\"cursor\":{\"locations\":3}}}"});
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"locations\":[{\"id\":\"s1\","
                + "\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4,\"updated_at\":\"2024-05-01T10:00:00Z\"}]}"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> screen.hubLocationStore.getByServerId("s1") != null);
            assertEquals("Pass top", screen.hubLocationStore.getByServerId("s1").getTitle());
        }
    }

    /** Job 43: a place quick-saved with a preset is stored under a local id, uploaded and kept under the hub's id. */
    @Test
    public void aQuickSavedPlaceIsStoredAndUploadedToTheHub() throws Exception {
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"data\":{\"id\":\"L9\"}}"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openLocation(46.5, 8.4);
            View panel = screen.quickSavePanel.getView();
            button(panel, "Camp").performClick();
            button(panel, "Save").performClick();
            assertNull(screen.quickSavePanel);
            LocalHub.await(() -> screen.hubLocationStore.getByServerId("L9") != null);
            Place saved = screen.hubLocationStore.getByServerId("L9");
            assertEquals("Camp", saved.getTitle());
            assertEquals("Wild Camping Spot", saved.getRawMainCategory());
            JSONObject sent = new JSONObject(hub.bodies.get("/api/ios/my-locations"));
            assertEquals("create", sent.getString("action"));
            assertEquals(46.5, sent.getDouble("latitude"), 1e-9);
            assertEquals("Wild Camping Spot", sent.getString("main_category"));
        }
    }

    /** Job 43's queue: a place saved while the network is lost waits, and goes up once the network is back. */
    @Test
    public void aPlaceSavedOfflineIsUploadedWhenTheNetworkComesBack() throws Exception {
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"data\":{\"id\":\"L7\"}}"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            ConnectivityManager cm = controller.get().getSystemService(ConnectivityManager.class);
            assertTrue(shadowOf(cm).getNetworkCallbacks().contains(screen.uploadsNetwork));
            screen.uploadsNetwork.onLost(null);
            LocalHub.await(() -> true);
            screen.openLocation(46.5, 8.4);
            button(screen.quickSavePanel.getView(), "Save").performClick();
            LocalHub.await(() -> true);
            assertNull(hub.hits.get("/api/ios/my-locations"));
            screen.uploadsNetwork.onAvailable(null);
            LocalHub.await(() -> screen.hubLocationStore.getByServerId("L7") != null);
            assertEquals("Saved place", screen.hubLocationStore.getByServerId("L7").getTitle());
        }
    }

    /** Job 42: signed in, the start crawls the rider's hub GPX folders and imports the file shown on the map. */
    @Test
    public void signedInStartImportsTheRidersHubGpxFile() throws Exception {
        // The own listing is a GET; the community listing (a POST with a JSON body) is empty.
        hub.handler = (path, headers) -> "/api/ios/my-gpx".equals(path) && headers.getFirst("Content-Type") != null
                ? new Object[] {200, "{\"folders\":[],\"files\":[]}"} : null;
        hub.answers.put("/api/ios/my-gpx", new Object[] {200, "{\"folders\":[],\"files\":[{\"id\":\"g1\","
                + "\"title\":\"Alps loop\",\"show_on_map\":true,\"tracks_count\":1,\"updated_at\":\"2024-05-01T10:00:00Z\"}]}"});
        hub.answers.put("/api/ios/gpx/g1/content", new Object[] {200, "<?xml version=\"1.0\"?><gpx version=\"1.1\">"
                + "<trk><name>Alps loop</name><trkseg><trkpt lat=\"46.5\" lon=\"8.4\"/><trkpt lat=\"46.6\" lon=\"8.5\"/>"
                + "</trkseg></trk></gpx>"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> hubFile(screen, "g1") != null && !screen.hubGpxSync.isSyncing());
            GpxFile imported = hubFile(screen, "g1");
            assertEquals(2, imported.countPoints());
            assertEquals("Bearer tok", hub.auth.get("/api/ios/gpx/g1/content"));
        }
    }

    /** Job 38: a recording saved while signed in goes up into the hub's "My Recordings" and keeps the hub's id. */
    @Test
    public void aSavedRecordingIsUploadedToTheHubsRecordingsFolder() throws Exception {
        hub.byRequest = request -> request.startsWith("GET /api/ios/my-gpx ")
                ? new Object[] {200, "{\"folders\":[{\"id\":5,\"name\":\"My Recordings\"}],\"files\":[]}"}
                : request.startsWith("POST /api/ios/my-gpx ") && request.contains("name=\"gpx_file\"")
                ? new Object[] {200, "{\"success\":true,\"gpx_id\":\"r9\",\"_modified\":1714557600}"} : null;
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> screen.gpxStore.isCacheLoaded());
            screen.recordingManager.startRecording();
            for (int i = 0; i < 3; i++) screen.recordingManager.onLocation(fix(41.0 + i * 0.0005, -8.0, i * 2000L));
            GpxFile saved = screen.recordingManager.finish("Morning ride");
            LocalHub.await(() -> "r9".equals(saved.getHubGpxId()));
            assertEquals("r9", screen.gpxStore.findById(saved.getId()).getHubGpxId());
            String upload = hub.requests.stream().filter(r -> r.contains("name=\"gpx_file\"")).findFirst().get();
            assertTrue(upload.contains("name=\"folder_id\"\r\nContent-Length: 1\r\n\r\n5"));
            assertTrue(upload.contains("<trkpt lat=\"41.0005\""));
        }
    }

    private static Location fix(double lat, double lon, long ms) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(11f);
        l.setTime(System.currentTimeMillis() + ms);
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + ms) * 1_000_000L);
        return l;
    }

    private static GpxFile hubFile(MapScreen screen, String hubId) {
        for (GpxFile f : screen.gpxStore.getAllFiles()) if (hubId.equals(f.getHubGpxId())) return f;
        return null;
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
