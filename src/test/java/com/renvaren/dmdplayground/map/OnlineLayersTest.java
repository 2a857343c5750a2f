package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.OnlineLayerManager.OnlineLayerId;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandIn;
import standin.server.TestServer;

/** Online raster and overlay layers on the map, as MapScreen joins them, behind the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class OnlineLayersTest {

    private Activity activity;
    private MapModule module;
    private LicenseChecker license;

    private OnlineLayerManager open() throws InterruptedException {
        Parameters.THREADED_INIT = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayUtils.init(activity);
        module = new MapModule(activity, true);
        for (int i = 0; i < 100 && !module.isMapReady(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // As MapScreen makes and joins it.
        MapLayerManager layers = module.getRasterLayer();
        OnlineLayerManager online = new OnlineLayerManager(activity, module.getMapController(), layers);
        layers.setMapOverlay(online);
        layers.ensureOfflineMaps();
        license = new LicenseChecker(activity);
        online.setLicenseGate(license::isLicensed);
        return online;
    }

    @Test
    public void satelliteLayerNeedsTheLicenceAndGoesOnTheMapOnceLicensed() throws Exception {
        OnlineLayerManager online = open();
        int before = module.getMapController().layers().size();

        online.setRasterLayer(OnlineLayerId.ESRI_SATELLITE);
        assertNull("refused without a licence", online.getActiveRasterLayer());
        online.setHillshadingEnabled(true);
        assertFalse(online.isHillshadingEnabled());
        assertEquals(before, module.getMapController().layers().size());

        license.licensed = true;
        online.setRasterLayer(OnlineLayerId.ESRI_SATELLITE);
        assertEquals(OnlineLayerId.ESRI_SATELLITE, online.getActiveRasterLayer());
        assertTrue(module.getMapController().layers().contains(online.getRasterLayer()));

        online.setRasterLayer(null);
        assertFalse(module.getMapController().layers().contains(online.getRasterLayer()));
        module.destroy();
    }

    @Test
    public void restoreWithoutLicenceBringsBackOnlyTheCountryModuleLayer() throws Exception {
        OnlineLayerManager online = open();
        license.licensed = true;
        online.setRasterLayer(OnlineLayerId.US_TOPO);
        online.setAppsPtEnabled(true);
        online.saveState();

        license.licensed = false;
        online.reloadForActiveProfile();
        assertNull(online.getActiveRasterLayer());
        assertTrue(online.isAppsPtEnabled());

        license.licensed = true;
        online.reloadForActiveProfile();
        assertEquals(OnlineLayerId.US_TOPO, online.getActiveRasterLayer());
        module.destroy();
    }

    /** The first pixel of the tile that the active raster layer's source loads from its host. */
    private static int tilePixel(OnlineLayerManager online) {
        int[] pixel = {0};
        online.getRasterLayer().getTileSource().getDataSource().query(new MapTile(15, 12, 5), new ITileDataSink() {
            @Override public void process(org.oscim.core.MapElement element) { }
            @Override public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) { pixel[0] = bitmap.getPixels()[0]; }
            @Override public void completed(QueryResult result) { }
        });
        return pixel[0];
    }

    /** From MainActivity's start, a licensed rider's satellite and topographic layers load their tiles from their
     *  hosts (the stand-in), each in its own colour. */
    @Test
    public void theChosenLayersTilesComeFromItsHost() throws Exception {
        StandIn server = TestServer.start();
        Parameters.THREADED_INIT = true;
        com.renvaren.dmdplayground.MapScreen screen = Robolectric.buildActivity(com.renvaren.dmdplayground.MainActivity.class)
                .setup().get().moduleManager;
        screen.licenseChecker.licensed = true;
        screen.onlineLayers.setRasterLayer(OnlineLayerId.ESRI_SATELLITE);
        int satellite = tilePixel(screen.onlineLayers);
        screen.onlineLayers.setRasterLayer(OnlineLayerId.US_TOPO);
        int topo = tilePixel(screen.onlineLayers);

        assertTrue(server.requests.contains("GET server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/5/12/15"));
        assertTrue(server.requests.contains("GET basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/5/12/15"));
        assertTrue(satellite != 0 && topo != 0 && satellite != topo);
    }

    @org.junit.After
    public void stopServer() {
        TestServer.stop();
    }
}
