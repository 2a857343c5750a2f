package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.profile.ProfileCatalogUploader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The hub gets the settings catalog its rider profiles are written in (ProfileCatalogUploader, from the start). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class ProfileCatalogStartTest {

    private static final String PATH = "/api/profile-settings-catalog.php";
    private standin.server.StandIn server;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in HubJobsTest).
        org.oscim.utils.Parameters.THREADED_INIT = true;
        server = standin.server.TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        standin.server.TestServer.stop();
    }

    private long posts() {
        return server.requests.stream().filter(r -> r.contains(PATH)).count();
    }

    /** Waits until the uploads the uploader has taken on are done. */
    private static void settle(ProfileCatalogUploader uploader) throws Exception {
        uploader.uploadExecutor.submit(() -> { }).get();
    }

    private static int storedVersion() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile_settings_catalog_uploader",
                Context.MODE_PRIVATE).getInt("last_uploaded_version_code", 0);
    }

    /** Signed in, the start posts the catalog with the rider's token to the hub (its stand-in, which accepts it); the next start sends nothing. */
    @Test
    public void aSignedInStartPostsTheSettingsCatalogOnceItIsAccepted() throws Exception {
        String rider = standin.server.TestServer.signIn()[2];
        for (int start = 0; start < 2; start++) {
            try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
                settle(controller.get().moduleManager.catalogUploader);
            }
        }
        assertEquals("one post over two starts", 1, posts());
        com.google.gson.JsonObject catalog = standin.server.TestServer.service(standin.server.ProfileSync.class).catalogs.get(rider);
        assertEquals(22, catalog.get("catalog_generation").getAsInt());
        assertTrue(catalog.size() > 4);
        assertEquals(400152, storedVersion());
    }

    /** Signed out nothing is sent; a post the hub refuses (its session ended) is not recorded, so the next call sends again. */
    @Test
    public void anUploadIsSkippedSignedOutAndRepeatedUntilTheHubAcceptsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HubSessionStore session = new HubSessionStore(app);
        ProfileCatalogUploader uploader = new ProfileCatalogUploader(app, session);
        uploader.uploadIfNeeded("test");
        settle(uploader);
        assertEquals("signed out", 0, posts());

        standin.server.TestServer.signIn();
        standin.server.TestServer.service(standin.server.HubAccounts.class).endSessions();
        uploader.uploadIfNeeded("test");
        settle(uploader);
        assertEquals(1, posts());
        assertEquals(0, storedVersion());
        standin.server.TestServer.signIn();
        uploader.uploadIfNeeded("test");
        settle(uploader);
        assertEquals(2, posts());
        assertEquals(400152, storedVersion());
    }
}
