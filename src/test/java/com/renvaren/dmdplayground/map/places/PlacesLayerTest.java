package com.renvaren.dmdplayground.map.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.SurveyRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.map.Map;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.server.TestServer;

/** A place the rider added lately shows on the map's My Places layer, from the v4 start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class PlacesLayerTest {

    private ActivityController<MainActivity> controller;
    private final SurveyRecord added = new SurveyRecord();

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        // The records and My Places stay for the JVM: the place goes, so later tests' POI slots don't see it.
        ImproveMapController.getInstance(RuntimeEnvironment.getApplication()).getTrackDb().deleteFix(added.id);
        MyPlacesManager.getInstance(RuntimeEnvironment.getApplication()).reload();
        TestServer.await(() -> MyPlacesManager.getInstance(RuntimeEnvironment.getApplication()).getMinePlaces().isEmpty());
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    private static ItemizedLayer placesOn(Map map) {
        for (Layer layer : map.layers()) {
            if (layer instanceof ItemizedLayer && ((ItemizedLayer) layer).size() > 0
                    && ((MarkerItem) ((ItemizedLayer) layer).getItemList().get(0)).getUid() instanceof SurveyRecord) {
                return (ItemizedLayer) layer;
            }
        }
        return null;
    }

    @Test
    public void aFuelStationAddedLatelyIsMarkedOnTheMap() throws Exception {
        added.rideId = System.currentTimeMillis() - 3_600_000L;
        added.kind = "note";
        added.issue = "place_add";
        added.status = "saved";
        added.category = "fuel";
        added.latitude = 38.72;
        added.longitude = -9.14;
        // Into the records the program reads (the controller's database).
        ImproveMapController.getInstance(RuntimeEnvironment.getApplication()).getTrackDb().insertFix(added);

        Parameters.THREADED_INIT = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Map map = controller.get().moduleManager.mapModule.getMapController();
        TestServer.await(() -> placesOn(map) != null);

        ItemizedLayer places = placesOn(map);
        assertNotNull(places);
        assertEquals(1, places.size());
        SurveyRecord shown = (SurveyRecord) ((MarkerItem) places.getItemList().get(0)).getUid();
        assertEquals(38.72, shown.latitude, 1e-9);
        assertEquals("fuel", shown.category);
    }
}
