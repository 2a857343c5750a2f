package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 40 token refresh and session expiry at the HTTP layer: with the authenticator installed on
 * the hub client, a 401 is answered by one /auth/refresh and the call is replayed with the new
 * token; a 401 whose error_code says the token is dead ends the session with the server's reason.
 * The hub answers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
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
        hub = new LocalHub();
        hub.handler = (path, headers) -> {
            String bearer = headers.getFirst("Authorization");
            seen.add(path + " " + bearer);
            if (path.endsWith("/auth/refresh")) {
                return new Object[] {200, "{\"success\":true,\"data\":{\"token\":\"new\",\"refresh_token\":\"r2\"}}"};
            } else if (path.endsWith("/feed")) {
                return new Object[] {401, "{\"error_code\":\"token_invalid\",\"reason\":\"password_changed\"}"};
            }
            return "Bearer new".equals(bearer) ? null : new Object[] {401, "{\"error_code\":\"token_expired\"}"};
        };

        Context ctx = RuntimeEnvironment.getApplication();
        HubSessionStore session = new HubSessionStore(ctx);
        session.saveSession("old", "r1", null);
        HubApiService api = new HubApiService(ctx);
        api.setAccessToken("old");
        HubHttpClient.install(new HubAuthenticator(session, api));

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
