package com.renvaren.dmd2_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.renvaren.dmd2_crash_report.SessionLogger;
import com.renvaren.dmd2_location.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2_location.recorder.RecordSavingProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceManagerTest {

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Location fix(double lat, double lon, float speed) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private LocationService service;
    private LocationServiceManager manager;

    private void bind(Application app) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(new Intent()));
        manager = new LocationServiceManager(app, new Intent(), new SessionLogger(app, "3.00276", "false"));
    }

    /** Fixes come on a location thread, as from the providers the service registers with. */
    private void deliver(Location location) throws InterruptedException {
        Thread provider = new Thread(() -> service.onLocationChanged(location));
        provider.start();
        provider.join();
    }

    /** Recording: fixes while recording become track points, and saving writes them to a GPX file. */
    @Test
    public void recorderStoresFixesAndSavesThemAsGpx() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bind(app);
        manager.bindService();
        await(() -> manager.isBinded() && manager.getGpxRecorderManager() != null);
        manager.getGpxRecorderManager().changeState(1);
        await(() -> manager.getGpxRecorderManager().getState() == 1);
        for (int i = 0; i < 3; i++) {
            deliver(fix(45.07 + i * 0.0002, 7.68, 12f));
            Thread.sleep(1100);
        }
        await(() -> manager.getGpxRecorderManager().getPointsAmount() >= 2);

        File gpx = new File(app.getFilesDir(), "ride one.gpx");
        boolean[] done = new boolean[1];
        manager.getGpxRecorderManager().saveRecordingAndClose(new android.os.Handler(Looper.getMainLooper()), new RecordSavingProgress() {
            @Override
            public void finished() {
                done[0] = true;
            }

            @Override
            public void setProgress(int value) {
            }
        }, gpx.getPath());
        await(() -> done[0]);
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "ride_one.gpx").toPath()));
        assertTrue(text.contains("<trkpt lat=\"45.07"));
        assertTrue(text.contains("TRACK 1"));
        assertEquals(0, manager.getGpxRecorderManager().getState());
    }

    /** Saving under the name of a recording already on disk (the Replace choice) leaves one GPX document in that file. */
    @Test
    public void savingOverAnExistingRecordingReplacesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bind(app);
        manager.bindService();
        await(() -> manager.isBinded() && manager.getGpxRecorderManager() != null);
        manager.getGpxRecorderManager().changeState(1);
        await(() -> manager.getGpxRecorderManager().getState() == 1);
        for (int i = 0; i < 3; i++) {
            deliver(fix(45.07 + i * 0.0002, 7.68, 12f));
            Thread.sleep(1100);
        }
        await(() -> manager.getGpxRecorderManager().getPointsAmount() >= 2);

        File gpx = new File(app.getFilesDir(), "ride_two.gpx");
        Files.write(gpx.toPath(), "<?xml version='1.0' encoding='Utf-8' standalone='yes' ?>\n<gpx version=\"1.0\">\n</gpx>\n".getBytes());
        boolean[] done = new boolean[1];
        manager.getGpxRecorderManager().saveRecordingAndClose(new android.os.Handler(Looper.getMainLooper()), new RecordSavingProgress() {
            @Override
            public void finished() {
                done[0] = true;
            }

            @Override
            public void setProgress(int value) {
            }
        }, gpx.getPath());
        await(() -> done[0]);
        String text = new String(Files.readAllBytes(gpx.toPath()));
        assertEquals(1, text.split("<\\?xml", -1).length - 1);
        assertEquals(1, text.split("</gpx>", -1).length - 1);
        assertTrue(text.contains("<trkpt lat=\"45.07"));
    }

    /** A client binds the location service and its listeners receive the service's fixes. */
    @Test
    public void boundManagerFansFixesOutToListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bind(app);
        List<Location> received = new ArrayList<>();
        manager.interfaceAddLocationUpdates(new LocationUpdateInterface() {
            @Override
            public void updateFilteredLocation(Location location) {
                received.add(location);
            }

            @Override
            public void updateUnFilteredLocation(Location location) {
                received.add(location);
            }

            @Override
            public void updateMovingState(boolean isMoving) {
            }
        });
        manager.bindService();
        shadowOf(Looper.getMainLooper()).idle();
        await(manager::isBinded);

        deliver(fix(45.07, 7.68, 12f));
        await(() -> !received.isEmpty());
        assertEquals(45.07, received.get(0).getLatitude(), 1e-9);
    }
}
