package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/**
 * Token refresh and session expiry at the HTTP layer: with the authenticator installed on
 * the hub client, a 401 for an expired token is answered by one /auth/refresh and the call is
 * replayed with the new token; a 401 whose error_code says the token is dead (the password was
 * changed on the hub) ends the session with the server's reason. The hub is the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HubAuthenticatorTest {

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
        SessionExpiredBus.reset();
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndADeadTokenEndsTheSession() throws Exception {
        StandIn server = TestServer.start();
        String[] rider = TestServer.signIn();
        TestServer.service(HubAccounts.class).expireTokens();

        Context ctx = RuntimeEnvironment.getApplication();
        HubSessionStore session = new HubSessionStore(ctx);
        HubApiService api = new HubApiService(ctx);
        api.setAccessToken(rider[0]);
        HubHttpClient.install(new HubAuthenticator(session, api));

        try (Response r = HubHttpClient.getInstance().newCall(new Request.Builder()
                .url(HubApiService.getBaseUrl() + "/my-gpx").header("Authorization", "Bearer " + rider[0]).build()).execute()) {
            assertEquals(200, r.code());
        }
        assertEquals(List.of("GET api.service.example/api/ios/my-gpx", "POST api.service.example/api/ios/auth/refresh",
                "GET api.service.example/api/ios/my-gpx"), server.requests);
        assertNotEquals(rider[0], session.getAuthToken());
        assertNotEquals(rider[1], session.getRefreshToken());
        assertNull(SessionExpiredBus.lastReason());

        TestServer.service(HubAccounts.class).endSessions();
        try (Response r = HubHttpClient.getInstance().newCall(new Request.Builder()
                .url(HubApiService.getBaseUrl() + "/my-gpx").header("Authorization", "Bearer " + session.getAuthToken()).build()).execute()) {
            assertEquals(401, r.code());
        }
        assertEquals("no refresh is tried for a dead token", 4, server.requests.size());
        assertEquals("password_changed", SessionExpiredBus.lastReason());
    }
}
