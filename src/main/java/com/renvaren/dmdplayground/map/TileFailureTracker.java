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
 * Remembers failed tile requests so they are not asked again for a while. Server errors (5xx),
 * rate limits (429) and network errors count as failures.
 */
public final class TileFailureTracker {

    private static final long RETRY_INTERVAL_MS = 60_000L;
    private static final int MAX_ENTRIES = 1024;

    /** url -> elapsedRealtime at which it may be tried again. */
    public final Map<String, Long> failedUntil = new ConcurrentHashMap<>();
    public final long retryMillis;

    public TileFailureTracker() {
        this(RETRY_INTERVAL_MS);
    }

    public TileFailureTracker(long retryMillis) {
        this.retryMillis = retryMillis;
    }

    /** Remember an HTTP status; only 5xx and 429 count as failures. */
    public void recordResponse(String url, int code, long nowMillis) {
        if (code >= 500 || code == 429) {
            markFailed(url, nowMillis);
        } else if (code >= 200 && code < 300) {
            // Successful again => forget any earlier failure.
            failedUntil.remove(url);
        }
        // Other codes (e.g. 404) are not remembered.
    }

    /** Remember a network error (no status). */
    public void recordFailure(String url, long nowMillis) {
        markFailed(url, nowMillis);
    }

    public final void markFailed(String url, long nowMillis) {
        // At 1024 entries, expired deadlines are pruned first. If none have expired, the whole map
        // is forgotten, which keeps it bounded near MAX_ENTRIES.
        if (failedUntil.size() >= MAX_ENTRIES) {
            Iterator<Long> it = failedUntil.values().iterator();
            while (it.hasNext()) {
                if (it.next() <= nowMillis) it.remove();
            }
            if (failedUntil.size() >= MAX_ENTRIES) failedUntil.clear();
        }
        // A repeated failure restarts the full interval. Example: with the default 60 s, a failure
        // at 10 000 ms blocks the url until 70 000 ms.
        failedUntil.put(url, nowMillis + retryMillis);
    }

    public boolean isRecentlyFailed(String url, long nowMillis) {
        Long until = failedUntil.get(url);
        if (until == null) return false;
        // This is strictly before the deadline. At the deadline itself the url may be asked again,
        // and its entry is dropped below.
        if (nowMillis < until) return true;
        failedUntil.remove(url);
        return false;
    }

    /**
     * Interceptor hook: short-circuits recently failed URLs (503) and records the outcome of every
     * response. Cancelled calls are not recorded as failures.
     */
    public Interceptor interceptor() {
        return chain -> {
            Request request = chain.request();
            String url = request.url().toString();
            // All times here come from elapsedRealtime, which wall-clock changes do not affect;
            // callers of the public methods must use the same clock.
            if (isRecentlyFailed(url, SystemClock.elapsedRealtime())) {
                // This short-circuit never reaches recordResponse, so it does not extend the
                // deadline.
                return new Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(503)
                        .message("tile failed recently \u2014 not asked again yet")
                        .body(ResponseBody.create(null, new byte[0]))
                        .build();
            }
            try {
                Response response = chain.proceed(request);
                recordResponse(url, response.code(), SystemClock.elapsedRealtime());
                return response;
            } catch (IOException e) {
                if (!chain.call().isCanceled()) {
                    recordFailure(url, SystemClock.elapsedRealtime());
                }
                // Rethrown so the caller still sees the network error.
                throw e;
            }
        };
    }
}
