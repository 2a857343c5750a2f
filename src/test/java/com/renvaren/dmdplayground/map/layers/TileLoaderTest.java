package com.renvaren.dmdplayground.map.layers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvaren.dmdplayground.map.offline.TileCacheManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.oscim.tiling.source.HttpEngine;
import org.robolectric.RobolectricTestRunner;

/** A user tile layer fetches its tiles with the layer's credentials and tracks their health. */
@RunWith(RobolectricTestRunner.class)
public class TileLoaderTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10};

    @Test
    public void tilesComeWithBasicAuthAndFailuresAreCounted() throws Exception {
        List<Request> seen = new ArrayList<>();
        OkHttpClient server = new OkHttpClient.Builder().addInterceptor(chain -> {
            seen.add(chain.request());
            boolean busy = chain.request().url().encodedPath().startsWith("/3/");
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(busy ? 503 : 200).message(busy ? "busy" : "OK")
                    .body(ResponseBody.create(busy ? new byte[0] : PNG, MediaType.get("image/png")))
                    .build();
        }).build();
        LayerSpec layer = new LayerSpec();
        layer.tiles.add("https://tiles.test/{z}/{x}/{y}.png");
        layer.authMode = "basic";
        StatusTracker health = new StatusTracker();
        HttpEngine engine = new TileLoader.TileLoaderFactory(
                new TileLoader.TileContext(layer, Credentials.ofUserPass("ann", "pw")), server, health)
                .create(null);

        engine.sendRequest(new Tile(1, 1, (byte) 2));
        assertArrayEquals(PNG, readAll(engine.read()));
        Request first = seen.get(0);
        assertEquals("https://tiles.test/2/1/1.png", first.url().toString());
        assertEquals(okhttp3.Credentials.basic("ann", "pw"), first.header("Authorization"));
        assertEquals(2, first.tag(TileCacheManager.TileTag.class).zoom);

        engine.sendRequest(new Tile(0, 0, (byte) 3));
        assertEquals(0, readAll(engine.read()).length);
        StatusTracker.StatusSnapshot status = health.getStatus();
        assertEquals(StatusTracker.HealthState.SOME_FAILING, status.state);
        assertEquals(503, status.worstCode);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
