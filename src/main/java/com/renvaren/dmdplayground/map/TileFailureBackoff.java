package com.renvaren.dmdplayground.map;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Remembers tiles whose network fetch failed and does not ask for them again
 * for a short while, so one failing tile is not requested over and over.
 *
 * Answers that only lack a tile (4xx other than 429) are not remembered here.
 */
public final class TileFailureBackoff {

    /** How long a failed tile is not asked for again. */
    public static final long BACKOFF_MS = 60_000L;

    /**
     * Hard ceiling on remembered tiles, so the map cannot grow unboundedly.
     * Losing an entry early only costs a re-request.
     */
    static final int MAX_ENTRIES = 1024;

    // Concurrent map: lookups from parallel tile fetches never block each other.
    private final Map<String, Long> retryAt = new ConcurrentHashMap<>();
    /**
     * Backoff length in ms, added to the elapsedRealtime timestamp of each failure.
     */
    private final long backoffMs;

    TileFailureBackoff(long backoffMs) {
        this.backoffMs = backoffMs;
    }

    public TileFailureBackoff() {
        this(BACKOFF_MS);
    }

    /** True when this tile failed recently enough that it should not be asked for. */
    boolean shouldSkip(String url, long nowMs) {
        Long until = retryAt.get(url);
        if (until == null) return false;
        // An expired entry is removed here on read, not by a timer.
        if (nowMs < until) return true;
        retryAt.remove(url);
        return false;
    }

    /**
     * Records the outcome of an answered request: 5xx and 429 are remembered as
     * failures, 2xx forgets the tile, and any other code changes nothing.
     */
    void onAnswer(String url, int code, long nowMs) {
        // 3xx, 1xx and 4xx other than 429 leave any earlier failure entry in place until it
        // expires.
        if (code >= 500 || code == 429) {
            remember(url, nowMs);
        } else if (code >= 200 && code < 300) {
            retryAt.remove(url);
        }
    }

    /**
     * Remember a failure that carries no status at all - the connection failed or
     * timed out, so there is no code to score.
     */
    void onNoAnswer(String url, long nowMs) {
        remember(url, nowMs);
    }

    /** Tiles currently remembered. */
    int size() {
        return retryAt.size();
    }

    private void remember(String url, long nowMs) {
        // When full, expired entries are removed first. If every entry is still live, the whole
        // map is cleared.
        if (retryAt.size() >= MAX_ENTRIES) {
            // Drop what has already expired before giving up any live entry.
            Iterator<Long> it = retryAt.values().iterator();
            while (it.hasNext()) {
                // The ConcurrentHashMap values iterator supports remove and tolerates concurrent
                // puts.
                if (it.next() <= nowMs) it.remove();
            }
            if (retryAt.size() >= MAX_ENTRIES) retryAt.clear();
        }
        // A repeat failure pushes the retry time out again from now.
        retryAt.put(url, nowMs + backoffMs);
    }

    /**
     * OkHttp interceptor that answers a recently failed tile with a local 503
     * instead of asking the network, and records the outcome of every real request.
     */
    public Interceptor interceptor() {
        return chain -> {
            Request request = chain.request();
            String url = request.url().toString();
            // Keyed by the full URL string, so different query strings count as different tiles.
            if (shouldSkip(url, SystemClock.elapsedRealtime())) {
                // This synthetic 503 never reaches onAnswer, so a skipped request does not extend
                // its own backoff.
                return new Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(503)
                        .message("tile failed recently \u2014 not asked again yet")
                        .body(ResponseBody.create(null, new byte[0]))
                        .build();
            }
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                // A cancelled request is not evidence about the tile: only remember
                // failures that happened without being asked to stop.
                if (!chain.call().isCanceled()) {
                    onNoAnswer(url, SystemClock.elapsedRealtime());
                }
                // The failure is rethrown, so the caller still sees the original exception.
                throw e;
            }
            // Timestamps use elapsedRealtime, which keeps counting through sleep and is not
            // affected by wall-clock changes.
            onAnswer(url, response.code(), SystemClock.elapsedRealtime());
            return response;
        };
    }
}
