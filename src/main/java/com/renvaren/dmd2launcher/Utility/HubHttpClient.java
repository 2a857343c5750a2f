/*
 * Supplies one shared OkHttpClient that pins two SHA-256 public-key hashes for a single host and
 * sets fixed timeouts, and also hands out builders derived from that client.
 */
package com.renvaren.dmd2launcher.Utility;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public final class HubHttpClient {

    private static final String PIN_LEAF =
            "sha256/vhiMZGcCp1N2+ealVuNJ8IWf/rhr9pGzmE3eFofM+v8=";

    private static final String PIN_INTERMEDIATE =
            "sha256/AlSQhgtJirc8ahLyekmtX+Iw+v46yPYRLJt9Cq1GlB0=";

    /**
     * OkHttp accepts a connection to the pinned host when any one of these pins matches a
     * certificate in its chain. Hosts not listed here are not pinned.
     */
    private static final CertificatePinner PINNER = new CertificatePinner.Builder()
            .add("app.service.example", PIN_LEAF)
            .add("app.service.example", PIN_INTERMEDIATE)
            .build();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built client to
     * other threads.
     */
    private static volatile OkHttpClient instance;

    private HubHttpClient() {}

    public static OkHttpClient getInstance() {
        if (instance == null) {
            synchronized (HubHttpClient.class) {
                if (instance == null) {
                    instance = new OkHttpClient.Builder()
                            .certificatePinner(PINNER)
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * Each call returns a fresh builder that starts from the shared client's settings, pins
     * included. Changes made on it do not alter the shared instance.
     */
    public static OkHttpClient.Builder newBuilder() {
        return getInstance().newBuilder();
    }
}
