package com.renvaren.dmd2launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.OkHttpClient;

/** A server on this machine answering as the program's outside hosts would, by path (or
 *  path?query), and an OkHttp client whose interceptor sends every request to it: the code names
 *  its hosts and has no host setting, so a test hands this client to the code's own client holder. */
public final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    public LocalServer(Map<String, String> answers) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String answer = answers.get(uri.getPath() + "?" + uri.getQuery());
            if (answer == null) answer = answers.get(uri.getPath());
            byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public OkHttpClient client() {
        int port = server.getAddress().getPort();
        return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(InetAddress.getLoopbackAddress().getHostAddress()).port(port).build())
                .build())).build();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
