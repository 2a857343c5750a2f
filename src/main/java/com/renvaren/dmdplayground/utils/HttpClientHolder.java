package com.renvaren.dmdplayground.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The program's one OkHttp client. Callers that need other timeouts take a builder from it, which
 * shares its connection pool and dispatcher.
 */
public final class HttpClientHolder {

    private static volatile OkHttpClient client;

    private HttpClientHolder() {}

    public static OkHttpClient getClient() {
        OkHttpClient c = client;
        if (c == null) {
            synchronized (HttpClientHolder.class) {
                c = client;
                if (c == null) {
                    c = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                    client = c;
                }
            }
        }
        return c;
    }

    /** A builder sharing the client's pool and dispatcher. */
    public static OkHttpClient.Builder newClientBuilder() {
        return getClient().newBuilder();
    }

    public static OkHttpClient.Builder newBuilder() {
        return newClientBuilder();
    }
}
