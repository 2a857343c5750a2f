package com.renvaren.dmdplayground.map.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline maps catalog, compared with the downloaded maps. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsCatalogTest {

    private static final String CATALOG = "[{\"id\":\"pt\",\"country\":\"Portugal\",\"continent\":\"Europe\","
            + "\"path\":\"europe/portugal\",\"date\":\"2024-06\",\"filesize\":\"1000\","
            + "\"url\":\"https://maps.test/europe/portugal.map\"},"
            + "{\"id\":\"es\",\"country\":\"Spain\",\"continent\":\"Europe\",\"path\":\"europe/spain\","
            + "\"date\":\"2024-06\",\"url\":\"https://maps.test/europe/spain.map\"}]";

    private MapDataStore store;
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        store = new MapDataStore(RuntimeEnvironment.getApplication());
        // The catalog server answers from here: the client the program shares gets an interceptor.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("test")
                .body(ResponseBody.create(status == 200 ? CATALOG : "", MediaType.get("application/json")))
                .build()).build();
        setClient(client);
    }

    @After
    public void tearDown() throws Exception {
        setClient(null);
    }

    private static void setClient(OkHttpClient client) throws Exception {
        Field f = HttpClientHolder.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(null, client);
    }

    private void fetch(AtomicReference<List<MapCatalogEntry>> ok, AtomicReference<String> error) throws Exception {
        MapCatalogClient client = new MapCatalogClient();
        client.fetchMapList(store, new MapCatalogClient.MapListCallback() {
            @Override public void onSuccess(List<MapCatalogEntry> maps) { ok.set(maps); }
            @Override public void onError(String message) { error.set(message); }
        });
        for (int i = 0; i < 2000 && ok.get() == null && error.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        client.shutdown();
    }

    @Test
    public void catalogFlagsAnUpdateOfTheDownloadedMap() throws Exception {
        OfflineMap local = new OfflineMap("pt", "Portugal", "Europe", "europe/portugal", "2024-01", 900,
                "https://maps.test/europe/portugal.map");
        store.saveMap(local);
        AtomicReference<List<MapCatalogEntry>> ok = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        fetch(ok, error);

        assertNull(error.get());
        assertEquals(2, ok.get().size());
        assertEquals("Portugal", ok.get().get(0).getCountry());
        assertTrue(ok.get().get(0).hasChanged());
        assertTrue(store.findMapById("pt").isUpdateAvailable());
        // The local file name carries the region's prefix.
        assertEquals("europe__portugal__portugal.map", store.findMapById("pt").getFullPath());
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        status = 500;
        AtomicReference<List<MapCatalogEntry>> ok = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        fetch(ok, error);
        assertNull(ok.get());
        assertEquals("Server returned 500", error.get());
    }

    @Test
    public void localMatchPrefersIdThenPathAndRefusesAmbiguousNames() throws Exception {
        OfflineMap byPath = new OfflineMap("old", "Portugal", "Europe", "europe/portugal", "d", 1, "u1");
        OfflineMap byId = new OfflineMap("pt", "X", "Y", "other", "d", 1, "u2");
        MapCatalogEntry entry = MapCatalogEntry.fromJson(new JSONObject(
                "{\"id\":\"pt\",\"country\":\"Portugal\",\"continent\":\"Europe\",\"path\":\"europe/portugal\"}"));
        assertSame(byId, MapCatalogClient.findLocalMatch(Arrays.asList(byPath, byId), entry));
        assertSame(byPath, MapCatalogClient.findLocalMatch(Arrays.asList(byPath), entry));

        MapCatalogEntry named = MapCatalogEntry.fromJson(new JSONObject(
                "{\"country\":\"Foo_Bar\",\"continent\":\"Europe\"}"));
        OfflineMap a = new OfflineMap("a", "foo bar", "europe", "", "d", 1, "");
        OfflineMap b = new OfflineMap("b", "Foo-Bar", "Europe", "", "d", 1, "");
        assertSame(a, MapCatalogClient.findLocalMatch(Arrays.asList(a), named));
        assertNull(MapCatalogClient.findLocalMatch(Arrays.asList(a, b), named));
    }

    @Test
    public void duplicateRowsMergeTheirFlags() {
        OfflineMap loaded = new OfflineMap("a", "C", "E", "", "d", 1, "https://maps.test/x.map");
        loaded.setLoad(true);
        OfflineMap updating = new OfflineMap("b", "C", "E", "europe/c", "d", 1, "https://maps.test/x.map");
        updating.setUpdateAvailable(true);
        store.saveMap(loaded);
        store.saveMap(updating);
        assertEquals(1, store.removeDuplicates());
        OfflineMap kept = store.getMaps().get(0);
        assertEquals("a", kept.getId());
        assertTrue(kept.isUpdateAvailable());
        assertEquals("europe/c", kept.getPath());
        assertEquals(0, store.removeDuplicates());
    }
}
