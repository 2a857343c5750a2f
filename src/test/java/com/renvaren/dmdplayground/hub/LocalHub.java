package com.renvaren.dmdplayground.hub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvaren.dmdplayground.utils.HttpClientHolder;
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
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * A hub answering on this machine for the hub jobs' tests: the program's one OkHttp client
 * (HttpClientHolder) gets an interceptor that sends every hub request here, since the service
 * names its hosts in code. Requests are kept as "METHOD path?query body"; answers are set by path.
 */
public final class LocalHub {

    private final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Path to {status, body}; paths without an answer get 200 {"success":true}. */
    public final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    public LocalHub() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "")
                    + " " + in.toString(StandardCharsets.UTF_8));
            Object[] answer = answers.getOrDefault(path, new Object[] {200, "{\"success\":true}"});
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], out.length);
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
        setClient(local);
    }

    public void stop() throws Exception {
        server.stop(0);
        setClient(null);
    }

    private static void setClient(OkHttpClient c) throws Exception {
        Field client = HttpClientHolder.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, c);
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
