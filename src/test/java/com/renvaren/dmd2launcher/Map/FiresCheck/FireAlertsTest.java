package com.renvaren.dmd2launcher.Map.FiresCheck;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FireAlertsTest {

    private static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /** A fresh cache of FIRMS detections around 40N 8W, so no request leaves the machine. */
    private static Context seededCache() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        write(new File(context.getFilesDir(), "firms_cache_meta.json"),
                "{\"centerLat\":40.0,\"centerLon\":-8.0,\"source\":\"VIIRS_NOAA20_NRT\",\"dayRange\":1,\"timestamp\":"
                        + System.currentTimeMillis() + "}");
        write(new File(context.getFilesDir(), "firms_cache.csv"),
                "latitude,longitude,bright_ti4,scan,track,acq_date,acq_time,satellite,daynight,version,confidence\n"
                        + "40.000,-8.000,330.1,0.4,0.4,2024-08-01,1200,N,D,2.0NRT,n\n"
                        + "40.004,-8.003,341.7,0.4,0.4,2024-08-01,1200,N,D,2.0NRT,h\n"
                        + "40.008,-8.001,320.0,0.4,0.4,2024-08-01,1200,N,D,2.0NRT,l\n"
                        + "40.500,-8.000,310.0,0.4,0.4,2024-08-01,1200,N,D,2.0NRT,n\n"
                        + "45.000,-8.000,310.0,0.4,0.4,2024-08-01,1200,N,D,2.0NRT,h\n"
                        + "not,a,row\n");
        return context;
    }

    @Test
    public void nearbyDetectionsBecomeOneFireAreaAndFarOnesAreLeftOut() throws IOException {
        FireAreas.Result result = FireAreas.fetchPointsAndAreas(seededCache(), 40.0, -8.0, 100, 2, 3);

        // 45N is about 555 km away and the malformed row is skipped.
        assertEquals(4, result.points.size());
        assertEquals(1, result.areas.size());
        assertEquals(3, result.areas.get(0).count);
        assertEquals(60.0, result.areas.get(0).avgConfidencePct, 1e-9);
    }

    @Test
    public void dedupeKeepsTheMostConfidentPointOfEachCluster() throws IOException {
        List<FirmsRadiusCache.FirePoint> points = FirmsRadiusCache.firesWithin(seededCache(), 40.0, -8.0, 100);
        List<FirmsRadiusCache.FirePoint> kept = FirePointFilter.dedupeWithin2Km(points);

        assertEquals(2, kept.size());
        assertEquals(40.004, kept.get(0).lat, 1e-9);
        assertEquals(90.0, kept.get(0).confidencePercent, 1e-9);
        assertEquals(40.5, kept.get(1).lat, 1e-9);
    }

    @Test
    public void dedupeKeepsOneOfTwoFiresCloseTogetherFarNorthNearTheDateLine() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        write(new File(context.getFilesDir(), "firms_cache_meta.json"),
                "{\"centerLat\":70.0,\"centerLon\":-179.9,\"source\":\"VIIRS_NOAA20_NRT\",\"dayRange\":1,\"timestamp\":"
                        + System.currentTimeMillis() + "}");
        // Two detections 1.5 km apart north-south.
        write(new File(context.getFilesDir(), "firms_cache.csv"),
                "latitude,longitude,bright_ti4,scan,track,acq_date,acq_time,satellite,daynight,version,confidence\n"
                        + "70.0000,-179.9,330.1,0.4,0.4,2024-08-01,1200,N,D,2.0NRT,h\n"
                        + "70.0135,-179.9,320.0,0.4,0.4,2024-08-01,1200,N,D,2.0NRT,n\n");
        List<FirmsRadiusCache.FirePoint> points = FirmsRadiusCache.firesWithin(context, 70.0, -179.9, 100);
        List<FirmsRadiusCache.FirePoint> kept = FirePointFilter.dedupeWithin2Km(points);

        assertEquals(1, kept.size());
        assertEquals(70.0, kept.get(0).lat, 1e-9);
    }
}
