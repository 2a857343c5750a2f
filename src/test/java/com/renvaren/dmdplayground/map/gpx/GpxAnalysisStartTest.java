package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** From MainActivity's start: a loaded track is analysed against the offline map's roads and drawn. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class GpxAnalysisStartTest {

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private File map;

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    @After
    public void close() {
        for (ActivityController<MainActivity> controller : started) controller.pause().stop().destroy();
        // The maps folder (its location is kept between starts) must not show this map to the next test.
        if (map != null) map.delete();
    }

    private static boolean settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static int vectorLayers(MapScreen screen) {
        int n = 0;
        for (Layer layer : screen.mapModule.getMapController().layers()) if (layer instanceof DmdVectorLayer) n++;
        return n;
    }

    /** A track of 20 points, 600 m east along latitude 45 over a gravel track of the offline map. */
    @Test
    public void aTrackOnAGravelRoadIsClassifiedUnpavedAndGetsItsSurfaceDashes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        double[][] nodes = new double[20][];
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Gravel</name><trkseg>");
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new double[] {45.0, 7.0 + i * 0.0004};
            gpx.append("<trkpt lat=\"45.0\" lon=\"").append(nodes[i][1]).append("\"/>");
        }
        gpx.append("</trkseg></trk></gpx>");
        File maps = MapStorageLocator.getRoot(app);
        maps.mkdirs();
        map = new File(maps, "alps.map");
        SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009, nodes,
                "highway=track", "surface=gravel");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MapScreen screen = controller.get().moduleManager;
        assertTrue(settle(screen.gpxStore::isCacheLoaded));
        screen.gpxLayers.setShowPavedUnpaved(true);
        int before = vectorLayers(screen);
        File picked = new File(app.getCacheDir(), "gravel.gpx");
        Files.write(picked.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        assertTrue(settle(() -> !screen.gpxStore.getAllFiles().isEmpty()));
        GpxFile file = screen.gpxStore.getAllFiles().get(0);

        String key = SurfaceCacheStore.trackKey(file.getId(), 0, 0, file.getTracks().get(0).getSegments().get(0));
        assertTrue(settle(() -> screen.surfaceStore.get(key) != null));
        List<SurfaceSegment> surface = screen.surfaceStore.get(key);
        assertEquals(1, surface.size());
        assertEquals("gravel", surface.get(0).surface);
        assertTrue(surface.get(0).isUnpavedKnown());
        // The line's casing and colour, and the unpaved stretch's dashes over them.
        assertTrue(settle(() -> vectorLayers(screen) == before + 3));
    }
}
