/*
 * Holds one shared OkHttpClient for hub requests, built lazily with fixed connect, read, write and
 * whole-call timeouts and the AppIntegrity interceptor. install() sets the authenticator and
 * rebuilds an existing client to carry it, and getInstance() applies it when building the first
 * client. newBuilder() hands out builders derived from the shared client, so derived clients keep
 * its timeouts and interceptor. A client derived before install() keeps the authenticator it had.
 */
package com.renvaren.dmdplayground.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

public final class HubHttpClient {
    private static final long BASE_CONNECT_TIMEOUT_S = 8;
    private static final long BASE_READ_TIMEOUT_S = 30;
    private static final long BASE_WRITE_TIMEOUT_S = 30;
    /**
     * Upper bound in seconds for a whole call, covering connecting, writing and reading together.
     */
    private static final long BASE_CALL_TIMEOUT_S = 180;

    /**
     * volatile so the unsynchronized null check in getInstance sees a client published by another
     * thread.
     */
    private static volatile OkHttpClient instance;
    private static volatile Authenticator authenticator;

    private HubHttpClient() {}

    public static synchronized void install(Authenticator authenticator) {
        HubHttpClient.authenticator = authenticator;
        OkHttpClient current = instance;
        // When no client exists yet, it stays null and the next getInstance() picks up the stored
        // authenticator.
        instance = current != null ? current.newBuilder().authenticator(authenticator).build() : null;
    }

    public static OkHttpClient getInstance() {
        // Double-checked locking: only the first caller or callers build the client, and later
        // calls skip the lock.
        if (instance == null) {
            synchronized (HubHttpClient.class) {
                if (instance == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(BASE_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                            .readTimeout(BASE_READ_TIMEOUT_S, TimeUnit.SECONDS)
                            .writeTimeout(BASE_WRITE_TIMEOUT_S, TimeUnit.SECONDS)
                            .callTimeout(BASE_CALL_TIMEOUT_S, TimeUnit.SECONDS)
                            // Interceptors live on the base client so every newBuilder() product carries them.
                            .addInterceptor(AppIntegrity.interceptor());
                    if (authenticator != null) builder.authenticator(authenticator);
                    instance = builder.build();
                }
            }
        }
        return instance;
    }

    public static OkHttpClient.Builder newBuilder() {
        // Each call starts from the current shared client, so settings added to the builder don't
        // affect the shared instance.
        return getInstance().newBuilder();
    }
}
