package com.renvaren.dmdplayground.map.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
import org.robolectric.RuntimeEnvironment;

/** Online tiles are kept in the layer's tile cache and served from it afterwards. */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private final AtomicInteger fetches = new AtomicInteger();

    private OkHttpClient client(TileCacheManager cache, byte[] answer) {
        return new OkHttpClient.Builder()
                .addInterceptor(cache.createCachingInterceptor("topo", TileCacheManager.TileUrlFormat.ZXY))
                .addInterceptor(chain -> {
                    fetches.incrementAndGet();
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK")
                            .body(ResponseBody.create(answer, MediaType.get("image/png"))).build();
                }).build();
    }

    private static byte[] get(OkHttpClient client, String url) throws Exception {
        try (Response r = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    @Test
    public void aFetchedTileIsServedFromTheCacheTheSecondTime() throws Exception {
        TileCacheManager cache = new TileCacheManager(RuntimeEnvironment.getApplication());
        OkHttpClient client = client(cache, PNG);

        assertArrayEquals(PNG, get(client, "https://tiles.test/9/261/170.png"));
        assertArrayEquals(PNG, get(client, "https://tiles.test/9/261/170.png"));
        assertEquals(1, fetches.get());
        assertArrayEquals(PNG, cache.readTile("topo", 9, 261, 170));
    }

    @Test
    public void anAnswerThatIsNoImageIsPassedOnButNotKept() throws Exception {
        TileCacheManager cache = new TileCacheManager(RuntimeEnvironment.getApplication());
        OkHttpClient client = client(cache, "<html>quota</html>".getBytes("UTF-8"));

        get(client, "https://tiles.test/9/1/2.png");
        get(client, "https://tiles.test/9/1/2.png");
        assertEquals(2, fetches.get());
    }
}
