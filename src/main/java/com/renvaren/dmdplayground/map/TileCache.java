/*
 * Keeps recently fetched tile images in memory and serves them back through an OkHttp interceptor.
 * For GET requests the interceptor looks up the full URL with getCachedBytes and answers a hit
 * with a built 200 response. On a miss it proceeds, and when the response succeeds with an image
 * content type it reads the body, stores it with putCached and returns a response rebuilt around
 * the bytes it read. Entries carry an elapsedRealtime stamp and expire after maxAgeMillis, and the
 * least recently used go first once the byte total passes maxSizeBytes. The synchronized methods
 * lock the instance, which guards entries and currentSize.
 */
package com.renvaren.dmdplayground.map;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * In-memory LRU byte cache for overlay tile images, served through an
 * OkHttp interceptor. Entries expire after {@code maxAgeMillis}; the
 * total size is capped at {@code maxSizeBytes}.
 */
public final class TileCache {
    /**
     * Default lifetime is 15 minutes, which is 900,000 ms.
     */
    private static final long DEFAULT_MAX_AGE = 15 * 60_000L;
    /**
     * Default byte budget is 8 MiB, which is 8,388,608 bytes.
     */
    private static final long DEFAULT_MAX_BYTES = 8L * 1024 * 1024;

    /**
     * Bodies above 256 KiB (262,144 bytes) are never stored.
     */
    private static final long MAX_ENTRY_BYTES = 256 * 1024;

    public static final class CacheEntry {
        public final byte[] data;
        public final String contentType;
        public final long storedAtMillis;
        public CacheEntry(byte[] data, String contentType, long storedAtMillis) {
            this.data = data;
            this.contentType = contentType;
            this.storedAtMillis = storedAtMillis;
        }
    }

    public final long maxAgeMillis;
    public final long maxSizeBytes;
    /**
     * Access order (third argument true) moves an entry to the end on each get or put, so
     * iteration starts at the least recently used URL.
     */
    public final LinkedHashMap<String, CacheEntry> entries =
            new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Sum of the data lengths of all stored entries, kept in step by putCached and by the expiry
     * branch of getCachedBytes.
     */
    public long currentSize;

    public TileCache() {
        this(DEFAULT_MAX_AGE, DEFAULT_MAX_BYTES);
    }

    public TileCache(long maxAgeMillis, long maxSizeBytes) {
        this.maxAgeMillis = maxAgeMillis;
        this.maxSizeBytes = maxSizeBytes;
    }

    /**
     * Does not check expiry, and through the access-order map it also marks the entry as recently
     * used.
     */
    public synchronized String getContentType(String url) {
        CacheEntry entry = entries.get(url);
        return entry != null ? entry.contentType : null;
    }

    public synchronized byte[] getCachedBytes(String url, long nowMillis) {
        CacheEntry entry = entries.get(url);
        if (entry == null) return null;
        // Stamp and lookup both use elapsedRealtime in the interceptor, so with the default age an
        // entry stored at 0 is dropped by a lookup at 900,000.
        if (nowMillis - entry.storedAtMillis >= maxAgeMillis) {
            entries.remove(url);
            currentSize -= entry.data.length;
            return null;
        }
        return entry.data;
    }

    public Interceptor createInterceptor() {
        return chain -> {
            Request request = chain.request();
            // Non-GET requests bypass the cache in both directions.
            if (!"GET".equals(request.method())) {
                return chain.proceed(request);
            }
            String url = request.url().toString();
            byte[] cached = getCachedBytes(url,
                    SystemClock.elapsedRealtime());
            // The content type comes from a second locked call, so it can be null if the entry
            // went in between; image/png is used then.
            if (cached != null) {
                String ct = getContentType(url);
                return new Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(200)
                        .message("OK (overlay tile cache)")
                        .header("Content-Type", ct != null ? ct : "image/png")
                        .body(ResponseBody.create(cached,
                                MediaType.parse(ct != null
                                        ? ct : "image/png")))
                        .build();
            }
            Response response = chain.proceed(request);
            String ctype = response.header("Content-Type");
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null
                    && ctype != null
                    && ctype.startsWith("image/")) {
                // Reading the bytes consumes the body, so the response must be rebuilt with a
                // fresh body over the same bytes.
                byte[] bytes = body.bytes();
                // putCached may still decline the bytes, for example above 256 KiB, but the
                // rebuilt response is returned either way.
                putCached(url, bytes, ctype,
                        SystemClock.elapsedRealtime());
                return response.newBuilder()
                        .body(ResponseBody.create(bytes, body.contentType()))
                        .build();
            }
            return response;
        };
    }

    public synchronized void putCached(String url, byte[] data,
                                       String contentType,
                                       long nowMillis) {
        // Null, empty and oversize data are ignored, as are non-image content types.
        if (data == null || data.length == 0
                || data.length > MAX_ENTRY_BYTES) return;
        if (contentType == null || !contentType.startsWith("image/")) return;
        CacheEntry old = entries.put(url,
                new CacheEntry(data, contentType, nowMillis));
        // Replacing a URL subtracts the old entry's size before the new one is added, so the total
        // counts each URL once.
        if (old != null) currentSize -= old.data.length;
        currentSize += data.length;
        if (currentSize <= maxSizeBytes) return;

        // Iteration order is LRU (access-order map), not expiry age.
        // Walking until back under cap is simpler and bounded.
        Iterator<Map.Entry<String, CacheEntry>> it =
                entries.entrySet().iterator();
        // With an 8 MiB cap and 8 MiB plus 100 KiB after a put, the oldest entries are removed
        // until the total is at or below the cap; the entry just stored sits at the end of the
        // order.
        while (it.hasNext() && currentSize > maxSizeBytes) {
            CacheEntry e = it.next().getValue();
            it.remove();
            currentSize -= e.data.length;
        }
    }
}
