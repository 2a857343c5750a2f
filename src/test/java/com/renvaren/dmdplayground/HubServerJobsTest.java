package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.ViewSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/** The hub's server jobs from MainActivity's start, answered by the server stand-in (stubs/standin/server). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubServerJobsTest {

    private StandIn server;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        server = TestServer.start();
    }

    /** Job 40 register: signed out, the hub's GPX library asks to sign in; a new account is created there and the rider is signed in. */
    @Test
    public void signedOutTheGpxLibraryOpensTheSignInPageWhereANewAccountIsCreated() throws Exception {
        HubSessionStore session = new HubSessionStore(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openHubGpx();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ViewGroup page = (ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
            android.view.View create = ViewSearch.text(page, screen.activity.getString(R.string.hub_register));
            create.performClick();
            ((EditText) page.getChildAt(0)).setText("Ann");
            ((EditText) page.getChildAt(1)).setText("ann@example.org");
            ((EditText) page.getChildAt(2)).setText("pw1");
            ((EditText) page.getChildAt(3)).setText("pw1");
            create.performClick();
            LocalHub.await(() -> session.getAuthToken() != null);
            assertTrue(screen.hubMode);
            HubAccounts accounts = TestServer.service(HubAccounts.class);
            assertNotNull(accounts.byId("101"));
            assertEquals("Ann", accounts.byId("101").name);
        }
    }
}
