package com.renvaren.dmdplayground.map.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User tile layers (the old User Links) become account layers with working tile URLs. */
@RunWith(RobolectricTestRunner.class)
public class UserTileLayersTest {

    @Test
    public void userLinksMoveIntoTheLayerStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray links = new JSONArray()
                .put(new JSONObject().put("id", "topo").put("name", "Topo")
                        .put("url", "https://tiles.test/{z}/{x}/{y}.png").put("maxZoom", 17))
                .put(new JSONObject().put("id", "bad").put("name", "Broken").put("url", "not an address"));
        context.getSharedPreferences("online_layers", Context.MODE_PRIVATE).edit()
                .putString("custom_rasters", links.toString()).commit();

        UserLinksMigration.migrate(context);

        LayerStore store = LayerStore.getInstance(context);
        LayerSpec topo = store.getLayer("topo");
        assertEquals("Topo", topo.name);
        assertEquals(17, topo.maxZoom);
        assertTrue(topo.dmd2Enabled);
        assertEquals("https://tiles.test/5/17/11.png", TileUrls.tileUrl(topo, 5, 17, 11, 0));
        // an unusable address is kept locally, marked, and never queued for the account
        LayerSpec bad = store.getLayer("bad");
        assertTrue(bad.localOnly);
        assertEquals(1, store.getOutbox().size());
        assertTrue(store.isLinksMigrated());
    }

    @Test
    public void tmsRowsFlipAndZoomTokensReplaceOnlyTheZoom() {
        LayerSpec layer = new LayerSpec();
        layer.tiles.add("https://a.test/{z}/{x}/{y}");
        layer.tiles.add("https://b.test/{z}/{x}/{y}");
        layer.scheme = "tms";
        assertEquals("https://a.test/2/1/3", TileUrls.tileUrl(layer, 2, 1, 0, 0));
        // a negative subdomain index picks from the end
        assertEquals("https://b.test/2/1/3", TileUrls.tileUrl(layer, 2, 1, 0, -1));
        layer.tokenMap = new java.util.TreeMap<>();
        layer.tokenMap.put(2, "L02");
        assertEquals("https://a.test/L02/1/3", TileUrls.tileUrl(layer, 2, 1, 0, 0));
    }
}
