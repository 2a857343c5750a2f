package com.renvaren.dmd2launcher.LocationHandling.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GpxRecorderManagerTest {

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(10f);
        return l;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void launcherRecorderRecordsMovesBetween4And1000MetresPerTrackAndSavesGpx() throws Exception {
        GpxRecorderManager recorder = new GpxRecorderManager(RuntimeEnvironment.getApplication());
        // fixes come from the location thread, as LocationDMD hands them on
        ExecutorService locationThread = Executors.newSingleThreadExecutor();
        locationThread.submit(() -> recorder.updateLocation(at(38.7000, -9.1400))).get();
        recorder.changeState(1);
        await(() -> recorder.getState() == 1);
        locationThread.submit(() -> {
            recorder.updateLocation(at(38.7000, -9.1400));
            recorder.updateLocation(at(38.70001, -9.1400));   // about 1 m: not a move
            recorder.updateLocation(at(38.7010, -9.1400));    // about 111 m
        }).get();
        recorder.addTrack("TRACK 2");
        await(() -> recorder.getTracksAmount() == 2);
        locationThread.submit(() -> {
            recorder.updateLocation(at(38.7020, -9.1400));
            recorder.updateLocation(at(38.8000, -9.1400));    // 11 km jump: a gap, nothing stored
        }).get();
        locationThread.shutdown();
        locationThread.awaitTermination(5, TimeUnit.SECONDS);
        recorder.saveWaypoint("Fuel", "", 38.7010, -9.1400, 0, "fuel");
        await(() -> recorder.getWaypointsAmount() == 1);

        assertEquals(3, recorder.getPointsAmount());
        assertEquals(2, recorder.getTracksAmount());
        EntityRecorderPoint last = recorder.getRecorderPoints().get(2);
        assertEquals(recorder.getRecorderTracks().get(1).getId(), last.getTrackId());
        assertEquals(111, recorder.getDistance(), 1);

        File gpx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ride 1.gpx");
        boolean[] finished = {false};
        recorder.saveRecordingAndClose(new Handler(Looper.getMainLooper()), new RecordSavingProgress() {
            @Override public void setProgress(int pro) { }
            @Override public void finished() { finished[0] = true; }
        }, gpx.getAbsolutePath());
        await(() -> finished[0]);

        String text = new String(Files.readAllBytes(new File(gpx.getParent(), "ride_1.gpx").toPath()));
        assertTrue(text.contains("Fuel"));
        assertTrue(text.contains("38.701"));
        await(() -> recorder.getState() == 0 && recorder.getPointsAmount() == 0);
    }
}
