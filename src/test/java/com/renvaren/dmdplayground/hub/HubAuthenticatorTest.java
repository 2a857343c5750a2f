package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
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

    private HttpServer server;
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop(0);
        for (Object[] f : new Object[][] {{HttpClientHolder.class, "client"}, {HubHttpClient.class, "instance"},
                {HubHttpClient.class, "authenticator"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        SessionExpiredBus.reset();
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndADeadTokenEndsTheSession() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            seen.add(path + " " + bearer);
            int status = 200;
            String body = "{\"success\":true}";
            if (path.endsWith("/auth/refresh")) {
                body = "{\"success\":true,\"data\":{\"token\":\"new\",\"refresh_token\":\"r2\"}}";
            } else if (path.endsWith("/feed")) {
                status = 401;
                body = "{\"error_code\":\"token_invalid\",\"reason\":\"password_changed\"}";
            } else if (!"Bearer new".equals(bearer)) {
                status = 401;
                body = "{\"error_code\":\"token_expired\"}";
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        OkHttpClient local = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http")
                    .host(InetAddress.getLoopbackAddress().getHostAddress()).port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
        Field instance = HubHttpClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, local);
        Field holder = HttpClientHolder.class.getDeclaredField("client");
        holder.setAccessible(true);
        holder.set(null, local);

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
