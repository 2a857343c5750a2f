package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A rule the GPX library rests on (the library itself: GpxLibraryStartTest): a re-imported file keeps its calculated route. */
@RunWith(RobolectricTestRunner.class)
public class GpxDataStoreTest {

    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
            + "<rte><name>Climb</name><rtept lat=\"45.0\" lon=\"7.0\"/><rtept lat=\"45.1\" lon=\"7.0\"/></rte>"
            + "<trk><name>Ride</name><trkseg><trkpt lat=\"44.0\" lon=\"8.0\"/><trkpt lat=\"44.1\" lon=\"8.1\"/>"
            + "</trkseg></trk></gpx>";

    private static GpxFile parse() {
        return GpxParser.parseStream(new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)), "alps.gpx");
    }

    @Test
    public void reimportedFileKeepsItsCalculationAcrossARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GpxDataStore store = loaded(new GpxDataStore(context));
        GpxFile calculated = parse();
        GpxRoute route = calculated.getRoutes().get(0);
        route.setCalculatedPoints(Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.05, 7.01),
                new GpxPoint(45.1, 7.0)));
        route.setRouterTotalTimeSec(900, GpxRoute.ROUTER_TIME_LEGACY);
        calculated.getTracks().get(0).setVisible(false);
        store.saveFile(calculated);

        GpxFile reimported = parse();
        store.replaceFile(calculated.getId(), reimported);
        GpxRoute copied = reimported.getRoutes().get(0);
        assertEquals(3, copied.getCalculatedPoints().size());
        assertEquals(900, copied.getRouterTotalTimeSec(), 0);
        store.close();
        assertTrue(store.ioExecutor.awaitTermination(5, TimeUnit.SECONDS));

        List<GpxFile> files = loaded(new GpxDataStore(context)).getAllFiles();
        assertEquals(1, files.size());
        GpxFile back = files.get(0);
        assertEquals(reimported.getId(), back.getId());
        assertEquals(3, back.getRoutes().get(0).getCalculatedPoints().size());
        assertTrue("a fresh import shows its track", back.getTracks().get(0).isVisible());
    }

    private static GpxDataStore loaded(GpxDataStore store) throws Exception {
        store.preload(null);
        store.ioExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        return store;
    }
}
