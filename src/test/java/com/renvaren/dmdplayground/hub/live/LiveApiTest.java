package com.renvaren.dmdplayground.hub.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renvaren.dmdplayground.hub.HubApiService;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 48, watching others' live trips: the directory of live rides (with the planner session the
 * hub hands out, renewed once when the directory refuses it) and one trip's live snapshot. The
 * hub and the live site answer on this machine: both program clients (HttpClientHolder for the
 * hub service, HubHttpClient for the live site) send their requests there.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveApiTest {

    private HttpServer server;
    private final List<String> cookies = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop(0);
        setClient(HttpClientHolder.class, "client", null);
        setClient(HubHttpClient.class, "instance", null);
    }

    private static void setClient(Class<?> holder, String field, OkHttpClient client) throws Exception {
        Field f = holder.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, client);
    }

    @Test
    public void directoryRenewsTheSessionOnceAndTripSnapshotParses() throws Exception {
        AtomicInteger sessions = new AtomicInteger();
        AtomicInteger directoryCalls = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String body = "{}";
            if (path.endsWith("/planner-session")) {
                body = "{\"success\":true,\"data\":{\"session_id\":\"s" + sessions.incrementAndGet() + "\"}}";
            } else if (path.equals("/api/trip-directory.php")) {
                cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
                // The first session has expired on the live site.
                if (directoryCalls.incrementAndGet() == 1) status = 401;
                else body = "{\"live\":[{\"token\":\"t1\",\"title\":\"Alps\",\"state\":\"live\","
                        + "\"position\":{\"lat\":46.5,\"lon\":8.1}},{\"title\":\"no token\"}],"
                        + "\"facets\":{\"continents\":[\"europe\",\"?\"]}}";
            } else if (path.equals("/api/trip-live.php")) {
                body = "{\"trip\":{\"title\":\"Alps\",\"state\":\"paused\"},"
                        + "\"trail\":[[10,46.5,8.1,900],[20,0,0],[30,46.6,8.2]]}";
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, status == 401 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (status != 401) os.write(out);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        OkHttpClient local = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http")
                    .host(InetAddress.getLoopbackAddress().getHostAddress()).port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
        setClient(HttpClientHolder.class, "client", local);
        setClient(HubHttpClient.class, "instance", local);

        Context ctx = RuntimeEnvironment.getApplication();
        LiveApi live = new LiveApi(ctx, new HubApiService(ctx));
        AtomicReference<Object> got = new AtomicReference<>();
        live.directory("europe", null, new LiveApi.Callback<LiveApi.Directory>() {
            @Override public void onSuccess(LiveApi.Directory value) { got.set(value); }
            @Override public void onError(int code, String message) { got.set(code); }
        });
        await(() -> got.get() != null);

        LiveApi.Directory dir = (LiveApi.Directory) got.get();
        assertEquals(2, sessions.get());
        assertEquals(List.of("dmdub_session=s1", "dmdub_session=s2"), cookies);
        assertEquals(1, dir.live.size());
        assertEquals("t1", dir.live.get(0).token);
        assertEquals(List.of("europe"), dir.continents);

        got.set(null);
        live.trip("t1", -5, new LiveApi.Callback<LiveApi.Trip>() {
            @Override public void onSuccess(LiveApi.Trip value) { got.set(value); }
            @Override public void onError(int code, String message) { got.set(code); }
        });
        await(() -> got.get() != null);
        LiveApi.Trip trip = (LiveApi.Trip) got.get();
        assertNotNull(trip.rider);
        assertEquals(true, trip.isLive());
        assertEquals("the 0,0 sample is dropped", 2, trip.trail.size());
        live.shutdown();
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
