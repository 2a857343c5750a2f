package com.renvaren.dmdplayground.map.hubpins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renvaren.dmdplayground.map.MapModule;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.map.Map;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One category of hub pins as a layer on the map, from the cached "for_map" list. */
@RunWith(RobolectricTestRunner.class)
public class HubPinLayerTest {

    private Activity activity;
    private MapModule module;

    @Before
    public void openMap() throws InterruptedException {
        HubPinLayerStore.instance = null;
        HubPinPhotos.instance = null;
        Parameters.THREADED_INIT = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayUtils.init(activity);
        module = new MapModule(activity, true);
        waitFor(module::isMapReady);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String pins(int count) {
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = 0; i < count; i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":\"p").append(i)
                    .append("\",\"title\":\"Pin ").append(i)
                    .append("\",\"latitude\":").append(45 + i * 0.001)
                    .append(",\"longitude\":").append(6 + i * 0.001)
                    .append(",\"main_category\":\"Fuel Station\"}");
        }
        return json.append(",{\"id\":\"bad\",\"latitude\":0,\"longitude\":0}]}").toString();
    }

    private HubPinOverlay showLocations(String cachedJson, boolean[] ready) throws InterruptedException {
        HubPinStore store = new HubPinStore(activity, null);
        HubPinStore.writeFile(store.fileFor(HubPinCategory.LOCATIONS), cachedJson);
        HubPinLayerStore layers = HubPinLayerStore.getInstance(activity);
        layers.setRange(HubPinCategory.LOCATIONS, HubPinFilter.DistanceRange.ALL);
        layers.setEnabled(HubPinCategory.LOCATIONS, true);
        HubPinOverlay overlay = new HubPinOverlay(activity, HubPinCategory.LOCATIONS,
                module.getMapController(), store, () -> ready[0] = true, pin -> { });
        waitFor(() -> overlay.itemLayer != null && overlay.cachedZoom != Integer.MIN_VALUE);
        return overlay;
    }

    @Test
    public void cachedPinsShowAsALayerAndLeaveWhenTheLayerIsSwitchedOff() throws Exception {
        boolean[] ready = {false};
        HubPinOverlay overlay = showLocations(pins(3), ready);
        Map map = module.getMapController();

        assertNotNull(overlay.itemLayer);
        assertTrue(ready[0]);
        assertTrue(map.layers().contains(overlay.itemLayer));
        assertEquals("the pin at 0,0 is dropped", 3, overlay.itemLayer.size());

        HubPinLayerStore.getInstance(activity).setEnabled(HubPinCategory.LOCATIONS, false);
        assertNull(overlay.itemLayer);
        assertFalse(map.layers().contains(overlay.itemLayer));
        overlay.destroy();
        module.destroy();
    }

    @Test
    public void manyPinsClusterAtLowZoomAndStandAloneFromBucket28() throws Exception {
        HubPinOverlay overlay = showLocations(pins(50), new boolean[1]);
        assertEquals(50, overlay.renderedItems.size());

        List<MarkerInterface> low = overlay.buildClusters(HubPinOverlay.zoomBucket(1 << 8));
        assertTrue(low.size() < 50);
        int members = 0;
        for (MarkerInterface item : low) {
            Object uid = ((MarkerItem) item).getUid();
            members += uid instanceof HubPinOverlay.Cluster ? ((HubPinOverlay.Cluster) uid).count : 1;
        }
        assertEquals("every pin in exactly one marker", 50, members);

        assertEquals(50, overlay.buildClusters(28).size());
        overlay.destroy();
        module.destroy();
    }
}
