package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** An online layer's failing tile is not asked again until its retry time. */
@RunWith(RobolectricTestRunner.class)
public class TileFailureTrackerTest {

    @Test
    public void aFailedTileIsAnsweredLocallyUntilItsRetryTime() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        TileFailureTracker tracker = new TileFailureTracker();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(tracker.interceptor())
                .addInterceptor(chain -> {
                    int n = fetches.incrementAndGet();
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(n == 1 ? 503 : 200).message("x")
                            .body(ResponseBody.create(new byte[]{1}, MediaType.get("image/png"))).build();
                }).build();
        Request tile = new Request.Builder().url("https://tiles.test/7/64/42.png").build();

        assertEquals(503, client.newCall(tile).execute().code());
        assertEquals(503, client.newCall(tile).execute().code());
        assertEquals(1, fetches.get());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(200, client.newCall(tile).execute().code());
        assertEquals(2, fetches.get());
        // a success forgets the failure, a 404 is never remembered
        tracker.recordResponse("https://tiles.test/x", 404, 0);
        assertEquals(0, tracker.failedUntil.size());
    }
}
