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
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: online raster and overlay layers on the map, as MapScreen joins them, behind the licence. */
@RunWith(RobolectricTestRunner.class)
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
}
