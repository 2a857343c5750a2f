package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxLibraryStartTest;
import com.renvaren.dmdplayground.map.gpx.SurfaceTestMap;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.server.TestServer;

/** Issue 47, items 4-6: the map's settings pages and layers button reached from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MapSettingsJobsTest {

    private static final List<org.robolectric.android.controller.ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void stopServer() throws Exception {
        for (org.robolectric.android.controller.ActivityController<MainActivity> controller : started) {
            java.util.concurrent.ExecutorService routing = controller.get().moduleManager.routerClient.routeExecutor;
            controller.pause().stop().destroy();
            // A route calculation of this start (the imported route's) would else run on, and its failed router
            // requests mark the router hostile for the tests that follow.
            routing.shutdownNow();
            routing.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
        }
        started.clear();
        com.renvaren.dmdplayground.map.gpx.RouterHealth.clearHostile();
        com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest.setOnline(null);
        com.renvaren.dmdplayground.nav.NavCore.instance().stop();
        com.renvaren.dmdplayground.nav.NavCore.instance().listeners.clear();
        TestServer.stop();
        RidePhotoOutbox.instance = null;
    }

    private static MapScreen start() throws Exception {
        Parameters.THREADED_INIT = true;
        GpxLibraryStartTest.forgetSharedFileRoots();
        com.renvaren.dmdplayground.nav.NavCore.instance().stop();   // no navigation left by an earlier test
        com.renvaren.dmdplayground.nav.NavCore.instance().listeners.clear();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MapScreen screen = controller.get().moduleManager;
        TestServer.await(screen.gpxStore::isCacheLoaded);
        return screen;
    }

    /** Taps the view (or its clickable parent) of the settings page that reads the text. */
    private static void tap(View page, String text) {
        ArrayList<View> found = new ArrayList<>();
        page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 6: Setup › Theme › Automatic starts the light sensor; a dark reading held 3 s draws the map dark. */
    @Test
    public void theSetupPagesAutomaticThemeLetsTheLightSwitchTheMap() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        MapScreen screen = start();
        File map = new File(MapStorageLocator.getRoot(screen.activity), "theme.map");
        map.getParentFile().mkdirs();
        SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009, new double[][] {{45.0, 7.0}, {45.001, 7.004}}, "highway=track");
        try {
            MapScreen.mapPrefs(screen).reload();
            shadowOf(Looper.getMainLooper()).idle();
            MapScreen.openMapSettingsPage(screen, "map/setup/theme");
            tap(screen.chrome.getPrimaryPanel(), screen.activity.getString(ResourceIds2.themeAuto));
            assertEquals("auto", MapScreen.mapPrefs(screen).getThemeMode());
            assertTrue(screen.lightSensor.isActive());

            SensorEvent dark = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] {5f}).setTimestamp(1).build();
            shadowSensors.sendSensorEventToListeners(dark);
            screen.lightSensor.lastChangeMillis -= 3000;   // the reading has held for the debounce
            shadowSensors.sendSensorEventToListeners(dark);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("topo_dark.xml", MapScreen.mapPrefs(screen).getRenderThemeFile());
            org.oscim.layers.tile.vector.VectorTileLayer base = null;
            for (org.oscim.layers.Layer l : screen.mapModule.getMapController().layers())
                if (l instanceof org.oscim.layers.tile.vector.VectorTileLayer) base = (org.oscim.layers.tile.vector.VectorTileLayer) l;
            assertEquals(android.graphics.Color.parseColor("#1e2328"), base.getTheme().getMapBackground());
        } finally {
            map.delete();
        }
    }

    /** Job 39: Overlays switches the ride-photo button on; it shows on the map, and its picked photo reaches the hub. */
    @Test
    public void theOverlaysPageSwitchesTheRidePhotoButtonOnWhosePhotoReachesTheHub() throws Exception {
        TestServer.start();
        String token = TestServer.signIn()[0];
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MapScreen screen = start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        MapScreen.openMapSettingsPage(screen, "map/overlays");
        View row = screen.chrome.getPrimaryPanel().getChildAt(0).findViewWithTag("ride_photo_button");
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.setMode(com.renvaren.dmdplayground.views.BottomNavView.Tab.MAP);
        MapButton photo = null;
        for (MapButton b : screen.mapShortcuts) if (b.type == MapButton.MapButtonType.RIDE_PHOTO) photo = b;
        assertTrue(photo.getView().isShown());

        photo.getView().performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        screen.activity.pendingPhotoCallback.onPhotoReceived(new GpxDetailView.Photo(jpeg.toByteArray(), "p.jpg", "image/jpeg"));
        TestServer.await(() -> new String(TestServer.send("GET", "https://api.service.example/api/ios/my-gpx?action=list_ride_photos",
                token, "application/json", null).body, StandardCharsets.UTF_8).contains("\"bytes\":" + jpeg.size()));
    }

    /** Jobs 21, 22, 24: with a library route shown the layers button opens the library; a tap that closes the route's
     *  details leaves it shut, the next opens it. */
    @Test
    public void theLayersButtonOpensTheLibraryWithARouteShown() throws Exception {
        TestServer.start();   // the imported route is calculated by the router, not left failing (its failure would be told over the map)
        com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest.setOnline(true);
        MapScreen screen = start();
        File picked = new File(screen.activity.getCacheDir(), "alps.gpx");
        Files.write(picked.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><rte><name>Climb</name>"
                + "<rtept lat=\"45.0\" lon=\"7.0\"/><rtept lat=\"45.1\" lon=\"7.0\"/></rte></gpx>").getBytes(StandardCharsets.UTF_8));
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        TestServer.await(() -> !screen.gpxStore.getAllFiles().isEmpty());
        GpxFile route = screen.gpxStore.getAllFiles().get(0);
        assertTrue(route.isVisible());
        TestServer.await(() -> route.getRoutes().get(0).hasCalculatedRoute());

        screen.dialogManager.dismissCurrent();   // a notice the start put over the map is closed first, as a rider does
        screen.mapToolbar.layersButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("tab " + screen.currentTab + ", dialog " + screen.dialogManager.isShowing() + ", shown " + MapScreen.getVisibleRoutes(screen)
                + ", selected " + MapScreen.getSelectedFile(screen), screen.folderView);
        assertTrue(screen.folderView.isShown());

        screen.mapToolbar.layersButton.performClick();
        screen.showRouteDetails(route);
        screen.mapToolbar.layersButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.routeDetails);
        assertNull(screen.folderView);
        screen.dialogManager.dismissCurrent();
        screen.mapToolbar.layersButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.folderView);
    }
}
