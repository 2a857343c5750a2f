package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 40 token refresh and session expiry at the HTTP layer, from MainActivity's start: the program
 * installs the authenticator on the hub client, so a 401 is answered by one /auth/refresh and the
 * call is replayed with the new token; a 401 whose error_code says the token is dead ends the
 * session with the server's reason. The hub answers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubAuthenticatorTest {

    private LocalHub hub;
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (hub != null) hub.stop();
        SessionExpiredBus.reset();
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndADeadTokenEndsTheSession() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
        hub.handler = (path, headers) -> {
            String bearer = headers.getFirst("Authorization");
            if (path.endsWith("/auth/refresh")) {
                seen.add(path + " " + bearer);
                return new Object[] {200, "{\"success\":true,\"data\":{\"token\":\"new\",\"refresh_token\":\"r2\"}}"};
            } else if (path.endsWith("/feed")) {
                seen.add(path + " " + bearer);
                return new Object[] {401, "{\"error_code\":\"token_invalid\",\"reason\":\"password_changed\"}"};
            } else if (!path.endsWith("/my-gpx")) {
                return null;
            }
            seen.add(path + " " + bearer);
            return "Bearer new".equals(bearer) ? null : new Object[] {401, "{\"error_code\":\"token_expired\"}"};
        };

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            HubSessionStore session = controller.get().moduleManager.hubSession;
            session.saveSession("old", "r1", null);
            try (Response r = HubHttpClient.getInstance().newCall(new Request.Builder()
                    .url(HubApiService.getBaseUrl() + "/my-gpx").header("Authorization", "Bearer old").build()).execute()) {
                assertEquals(200, r.code());
            }
            assertEquals(List.of("/api/ios/my-gpx Bearer old", "/api/ios/auth/refresh null",
                    "/api/ios/my-gpx Bearer new"), seen);
            assertEquals("new", session.getAuthToken());
            assertEquals("r2", session.getRefreshToken());
            assertNull(SessionExpiredBus.lastReason());

            try (Response r = HubHttpClient.getInstance().newCall(new Request.Builder()
                    .url(HubApiService.getBaseUrl() + "/feed").header("Authorization", "Bearer new").build()).execute()) {
                assertEquals(401, r.code());
            }
            assertEquals("no refresh is tried for a dead token", 4, seen.size());
            assertEquals("password_changed", SessionExpiredBus.lastReason());
        }
    }
}
