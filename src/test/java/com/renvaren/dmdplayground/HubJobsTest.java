package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.hub.Place;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.ByteArrayOutputStream;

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
        RidePhotoOutbox.instance = null;
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.map.avoids.AvoidStore.instance = null;
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.instance = null;
    }

    /** Job 40: a session the hub stops taking (three refused track downloads) asks the rider to sign in again; signing in (with the two-factor code the hub asks for) keeps the new session. */
    @Test
    public void anExpiredSessionAsksToSignInAgainAndTheSignInKeepsTheNewSession() throws Exception {
        hub.handler = (path, headers) -> "/api/ios/my-gpx".equals(path) && headers.getFirst("Content-Type") != null
                ? new Object[] {200, "{\"folders\":[],\"files\":[]}"}
                : path.endsWith("/content") && !"Bearer tok2".equals(headers.getFirst("Authorization")) ? new Object[] {403, "{}"} : null;
        StringBuilder files = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            files.append(i > 1 ? "," : "").append("{\"id\":\"g").append(i).append("\",\"title\":\"T").append(i)
                    .append("\",\"show_on_map\":true,\"tracks_count\":1,\"updated_at\":\"2024-05-01T10:00:00Z\"}");
        }
        hub.answers.put("/api/ios/my-gpx", new Object[] {200, "{\"folders\":[],\"files\":[" + files + "]}"});
        // The account asks for a two-factor code.
        hub.answers.put("/api/ios/auth/login", new Object[] {401, "{\"error\":\"Code needed\",\"error_code\":\"two_factor_required\",\"challenge\":\"ch1\"}"});
        hub.answers.put("/api/ios/auth/login-2fa", new Object[] {200, "{\"success\":true,\"data\":{\"token\":\"tok2\",\"refresh_token\":\"r2\"}}"});
        HubSessionStore session = new HubSessionStore(RuntimeEnvironment.getApplication());
        session.saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> screen.reauthPrompt != null);
            assertTrue(session.needsReauth());
            text(screen.reauthPrompt.getView(), screen.activity.getString(R.string.hub_reauth_dialog_signin)).performClick();
            assertNull(screen.reauthPrompt);
            ViewGroup page = (ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
            ((android.widget.EditText) page.getChildAt(1)).setText("rider@example.org");
            ((android.widget.EditText) page.getChildAt(2)).setText("secret");
            page.getChildAt(5).performClick();
            LocalHub.await(() -> page.getChildAt(4).isShown());
            JSONObject login = new JSONObject(hub.bodies.get("/api/ios/auth/login"));
            assertEquals("rider@example.org", login.getString("email"));
            assertEquals("secret", login.getString("password"));
            assertNull(hub.bodies.get("/api/ios/auth/login-2fa"));
            ((android.widget.EditText) page.getChildAt(4)).setText("123456");
            page.getChildAt(5).performClick();
            LocalHub.await(() -> "tok2".equals(session.getAuthToken()));
            JSONObject verify = new JSONObject(hub.bodies.get("/api/ios/auth/login-2fa"));
            assertEquals("ch1", verify.getString("challenge"));
            assertEquals("123456", verify.getString("code"));
            assertEquals("r2", session.getRefreshToken());
            assertTrue(!session.needsReauth() && screen.hubMode);
            // Signed in again, the hub's GPX library is synced with the new session.
            LocalHub.await(() -> "Bearer tok2".equals(hub.auth.get("/api/ios/my-gpx")));
            assertEquals("Bearer tok2", hub.auth.get("/api/ios/my-gpx"));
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

    private static View text(View view, String label) {
        if (view instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
