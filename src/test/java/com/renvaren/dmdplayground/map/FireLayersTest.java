package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.nav.NavCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 20: the active-fire and fire-danger layers on the map of the v4 start, behind the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class FireLayersTest {

    @After
    public void endNavigation() {
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    private static List<Layer> bitmapLayers(Map map) {
        List<Layer> out = new ArrayList<>();
        for (Layer l : map.layers()) if (l instanceof BitmapTileLayer) out.add(l);
        return out;
    }

    @Test
    public void fireLayersNeedTheLicenceAndComeAndGoOnTheMap() {
        Parameters.THREADED_INIT = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapScreen screen = activity.moduleManager;
        OnlineLayerManager online = screen.onlineLayers;
        Map map = screen.mapModule.getMapController();
        int before = bitmapLayers(map).size();

        online.setActiveFiresEnabled(true);
        online.setFireDangerEnabled(true);
        assertFalse("refused without a licence", online.isActiveFiresEnabled() || online.isFireDangerEnabled());
        assertEquals(before, bitmapLayers(map).size());

        screen.licenseChecker.licensed = true;
        online.setActiveFiresEnabled(true);
        online.setFireDangerEnabled(true);
        assertTrue(online.isActiveFiresEnabled() && online.isFireDangerEnabled());
        assertEquals(before + 2, bitmapLayers(map).size());
        // A second enable adds no second copy.
        online.setActiveFiresEnabled(true);
        assertEquals(before + 2, bitmapLayers(map).size());

        online.setActiveFiresEnabled(false);
        online.setFireDangerEnabled(false);
        assertEquals(before, bitmapLayers(map).size());
    }
}
