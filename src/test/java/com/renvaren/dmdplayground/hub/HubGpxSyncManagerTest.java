package com.renvaren.dmdplayground.hub;

import static com.renvaren.dmdplayground.hub.LocalHub.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 42's reconcile of the library's hub files with the rider's listing, against LocalHub. */
@RunWith(RobolectricTestRunner.class)
public class HubGpxSyncManagerTest {

    private LocalHub hub;
    private HubApiService api;
    private GpxDataStore store;
    private HubGpxSyncManager sync;

    @Before
    public void setUp() throws Exception {
        hub = new LocalHub();
        // The community collection (a POST to the same path) is empty.
        hub.byRequest = request -> request.startsWith("POST /api/ios/my-gpx ")
                ? new Object[] {200, "{\"folders\":[],\"files\":[]}"} : null;
        Context app = RuntimeEnvironment.getApplication();
        HubSessionStore session = new HubSessionStore(app);
        session.saveSession("tok", "r1", null);
        api = new HubApiService(app);
        api.setAccessToken("tok");
        store = new GpxDataStore(app);
        GpxFile own = GpxParser.parseStream(new ByteArrayInputStream(("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk>"
                + "<name>Pass</name><trkseg><trkpt lat=\"46.5\" lon=\"8.4\"/><trkpt lat=\"46.6\" lon=\"8.5\"/></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8)), "Pass");
        own.setHubGpxId("g7");
        store.upsertFile(own);
        sync = new HubGpxSyncManager(app, api, session, store);
    }

    @After
    public void tearDown() throws Exception {
        sync.destroy();
        api.shutdown();
        hub.stop();
    }

    /** A listing that failed removes nothing; a complete listing without the file removes it from the library. */
    @Test
    public void onlyACompleteListingRemovesAHubFileTheHubNoLongerHolds() throws Exception {
        hub.answers.put("/api/ios/my-gpx", new Object[] {500, "{}"});
        runSync();
        assertNotNull(libraryFile("g7"));

        hub.answers.put("/api/ios/my-gpx", new Object[] {200, "{\"folders\":[],\"files\":[]}"});
        runSync();
        assertNull(libraryFile("g7"));
    }

    /** A file the hub lists switched off leaves the map's library, unless the rider switched it on in the last 30 s. */
    @Test
    public void aFileSwitchedOffOnTheHubLeavesTheLibraryUnlessJustSwitchedOnHere() throws Exception {
        hub.answers.put("/api/ios/my-gpx", new Object[] {200, "{\"folders\":[],\"files\":[{\"id\":\"g7\",\"title\":\"Pass\","
                + "\"show_on_map\":false,\"tracks_count\":1}]}"});
        sync.markRecentlyToggledOn("g7");
        runSync();
        assertNotNull(libraryFile("g7"));

        sync.clearRecentlyToggledOn("g7");
        runSync();
        assertNull(libraryFile("g7"));
    }

    private void runSync() throws InterruptedException {
        int before = hub.requests.size();
        sync.sync();
        await(() -> hub.requests.size() > before && !sync.isSyncing());
    }

    private GpxFile libraryFile(String hubId) {
        for (GpxFile f : store.getAllFiles()) if (hubId.equals(f.getHubGpxId())) return f;
        return null;
    }
}
