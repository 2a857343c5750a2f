package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/** The reconcile of the library's hub files with the rider's listing, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HubGpxSyncManagerTest {

    private static final String API = "https://api.service.example/api/ios";
    private StandIn server;
    private String[] session;
    private String hubId;
    private HubApiService api;
    private GpxDataStore store;
    private HubGpxSyncManager sync;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        session = TestServer.signIn();
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Pass</name><trkseg>"
                + "<trkpt lat=\"46.5\" lon=\"8.4\"/><trkpt lat=\"46.6\" lon=\"8.5\"/></trkseg></trk></gpx>";
        String form = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n--b\r\nContent-Disposition: form-data; "
                + "name=\"gpx_file\"; filename=\"Pass.gpx\"\r\n\r\n" + gpx + "\r\n--b--\r\n";
        hubId = hub("multipart/form-data; boundary=b", form).getString("gpx_id");
        Context app = RuntimeEnvironment.getApplication();
        api = new HubApiService(app);
        api.setAccessToken(session[0]);
        store = new GpxDataStore(app);
        GpxFile own = GpxParser.parseStream(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), "Pass");
        own.setHubGpxId(hubId);
        store.upsertFile(own);
        sync = new HubGpxSyncManager(app, api, new HubSessionStore(app), store);
    }

    @After
    public void tearDown() throws Exception {
        sync.destroy();
        api.shutdown();
        TestServer.stop();
    }

    /** A change the rider makes to the hub library from its web page. */
    private JSONObject hub(String contentType, String body) throws Exception {
        return new JSONObject(new String(TestServer.send("POST", API + "/my-gpx", session[0], contentType, body).body, StandardCharsets.UTF_8));
    }

    /** A listing that failed (the token ran out) removes nothing; a complete listing without the file removes it from the library. */
    @Test
    public void onlyACompleteListingRemovesAHubFileTheHubNoLongerHolds() throws Exception {
        hub("application/json", "{\"action\":\"delete\",\"gpx_id\":\"" + hubId + "\"}");
        TestServer.service(HubAccounts.class).expireTokens();
        runSync();
        assertNotNull(libraryFile(hubId));

        api.setAccessToken(new JSONObject(new String(TestServer.send("POST", API + "/auth/refresh", null, "application/json",
                "{\"refresh_token\":\"" + session[1] + "\"}").body, StandardCharsets.UTF_8)).getJSONObject("data").getString("token"));
        runSync();
        assertNull(libraryFile(hubId));
    }

    /** A file switched off on the hub leaves the map's library, unless the rider switched it on in the last 30 s. */
    @Test
    public void aFileSwitchedOffOnTheHubLeavesTheLibraryUnlessJustSwitchedOnHere() throws Exception {
        hub("application/json", "{\"action\":\"toggle_show_on_map\",\"gpx_id\":\"" + hubId + "\",\"show_on_map\":false}");
        sync.markRecentlyToggledOn(hubId);
        runSync();
        assertNotNull(libraryFile(hubId));

        sync.clearRecentlyToggledOn(hubId);
        runSync();
        assertNull(libraryFile(hubId));
    }

    private void runSync() throws InterruptedException {
        int before = server.requests.size();
        sync.sync();
        TestServer.await(() -> server.requests.size() > before && !sync.isSyncing());
    }

    private GpxFile libraryFile(String hubId) {
        for (GpxFile f : store.getAllFiles()) if (hubId.equals(f.getHubGpxId())) return f;
        return null;
    }
}
