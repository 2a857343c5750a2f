package com.renvaren.dmdplayground.hub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * A hub answering on this machine for the hub jobs' tests: the program's OkHttp clients
 * (HttpClientHolder and HubHttpClient) get an interceptor that sends every request here, since the
 * service names its hosts in code. Requests are kept as "METHOD path?query body", and by path the
 * last body, the last Authorization header and the count; answers are set by path, or worked out
 * per request by handler.
 */
public final class LocalHub {

    private final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    public final Map<String, String> auth = new ConcurrentHashMap<>();
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** Path to {status, body}; paths without an answer get 200 {"success":true}. A null body sends none. */
    public final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** When set, answers (path, request headers) first; null falls back to answers. */
    public volatile BiFunction<String, Headers, Object[]> handler;
    /** When set, answers the logged request ("METHOD path?query body") before handler; null falls through. */
    public volatile java.util.function.Function<String, Object[]> byRequest;

    public LocalHub() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = in.toString(StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + " " + body;
            requests.add(request);
            bodies.put(path, body);
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            if (bearer != null) auth.put(path, bearer);
            BiFunction<String, Headers, Object[]> h = handler;
            java.util.function.Function<String, Object[]> r = byRequest;
            Object[] answer = r != null ? r.apply(request) : null;
            if (answer == null && h != null) answer = h.apply(path, exchange.getRequestHeaders());
            if (answer == null) answer = answers.getOrDefault(path, new Object[] {200, "{\"success\":true}"});
            byte[] out = answer[1] != null ? ((String) answer[1]).getBytes(StandardCharsets.UTF_8) : null;
            exchange.sendResponseHeaders((Integer) answer[0], out != null ? out.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (out != null) os.write(out);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        OkHttpClient local = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http")
                    .host(InetAddress.getLoopbackAddress().getHostAddress()).port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
        setStatic(HttpClientHolder.class, "client", local);
        setStatic(HubHttpClient.class, "instance", local);
    }

    /** This server's address of path, for code whose host is a setting. */
    public String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    public void stop() throws Exception {
        server.stop(0);
        setStatic(HttpClientHolder.class, "client", null);
        setStatic(HubHttpClient.class, "instance", null);
        setStatic(HubHttpClient.class, "authenticator", null);
    }

    private static void setStatic(Class<?> holder, String name, Object value) throws Exception {
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A rider signed in to the hub, as the sign-in leaves the session, before the program starts. */
    public static void signIn(String userId) {
        HubUser rider = new HubUser();
        rider.setId(userId);
        new HubSessionStore(org.robolectric.RuntimeEnvironment.getApplication()).saveSession("tok", "refresh", rider);
    }

    /** The hub's home page opened on the program's screen, and its tile with the label given tapped. */
    public static void tapTile(com.renvaren.dmdplayground.MapScreen screen, int label) {
        screen.enterHubMode();
        for (HubMenuView.Tile t : screen.hubMenu.tiles)
            if (t.label.getText().toString().equals(screen.activity.getString(label))) t.container.performClick();
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
