package com.renvaren.dmdplayground.map.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the online place search, as the code calls it (the places service answered here). */
@RunWith(RobolectricTestRunner.class)
public class PlacesSearchTest {

    @After
    public void dropClient() {
        PlacesSearch.httpClient = null;
    }

    @Test
    public void textSearchSendsTheBiasAndKeepsPlacesWithCoordinates() throws Exception {
        List<Request> seen = new ArrayList<>();
        String answer = "{\"places\":["
                + "{\"id\":\"a\",\"displayName\":{\"text\":\"Fuel stop\"},\"formattedAddress\":\"Rua 1\","
                + "\"location\":{\"latitude\":38.7,\"longitude\":-9.1},\"types\":[\"gas_station\",\"store\"]},"
                + "{\"id\":\"b\",\"displayName\":{\"text\":\"Nowhere\"}}]}";
        PlacesSearch.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            seen.add(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK")
                    .body(ResponseBody.create(answer, MediaType.get("application/json"))).build();
        }).build();
        Context context = RuntimeEnvironment.getApplication();

        List<PlacesSearch.PlaceResult> hits = PlacesSearch.searchText(context, "fuel", 38.7, -9.1);

        assertEquals(1, hits.size());
        assertEquals("Fuel stop", hits.get(0).displayName);
        assertEquals("gas_station", hits.get(0).primaryType);
        Request sent = seen.get(0);
        assertEquals(context.getPackageName(), sent.header("X-Android-Package"));
        Buffer body = new Buffer();
        sent.body().writeTo(body);
        JSONObject json = new JSONObject(body.readUtf8());
        assertEquals("fuel", json.getString("textQuery"));
        assertEquals(50000.0, json.getJSONObject("locationBias").getJSONObject("circle").getDouble("radius"), 0);
        assertNull(PlacesSearch.searchFirstLocation(context, "  ", 0, 0));
        assertTrue(seen.size() == 1);
    }
}
