package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.R;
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
import java.time.Duration;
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
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.server.TestServer;

/** The map's settings pages and layers button reached from MainActivity's start, and
 *  a rider report marker's tap, the rider reports and waypoint pages, the user-speed voice and the voice's language. */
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

    /** Setup › Theme › Automatic starts the light sensor; a dark reading held 3 s draws the map dark. */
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

    /** Overlays switches the ride-photo button on; it shows on the map, and its picked photo reaches the hub. */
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

    /** With a library route shown the layers button opens the library; a tap that closes the route's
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

    /** Checks (or picks) the page's view that reads the string. */
    private static void click(View page, String text) {
        ArrayList<View> found = new ArrayList<>();
        page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, !found.isEmpty());
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix at (lat, lon) at the speed, as the GPS hands it to the screen; the tracker's match is let through. */
    private static void ride(MapScreen screen, double lat, double lon, float kmh) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the tracker publishes at most every 2 s
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setSpeed(kmh / 3.6f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        screen.new LocationFeed().onLocation(fix);
        TestServer.await(() -> !screen.progressTracker.fixInFlight);
    }

    /** Another rider's report, confirmed once, comes from the reports server onto the map;
     *  a tap on its marker tells it, confirmed in words; Warnings › Rider reports switches the route's report warnings off. */
    @Test
    public void aTappedRiderReportMarkerShowsItsReportAndItsPageSwitchesTheRouteWarnings() throws Exception {
        TestServer.start();
        String bob = TestServer.service(standin.server.HubAccounts.class).open("Bob", "bob@example.org", "pw2")[0];
        String cid = TestServer.service(standin.server.HubAccounts.class).open("Cid", "cid@example.org", "pw3")[0];
        TestServer.send("POST", "https://api.example/api/ios/road_reports.php", bob, "application/json",
                "{\"action\":\"create\",\"type\":\"water\",\"lat\":45.07,\"lon\":7.68}");
        TestServer.send("POST", "https://api.example/api/ios/road_reports.php", cid,
                "application/json", "{\"action\":\"vote\",\"report_id\":\"r1\",\"vote\":\"confirm\"}");
        com.renvaren.dmdplayground.riderreports.RiderReportsManager.instance = null;   // an earlier start's singleton
        MapScreen screen = start();
        ride(screen, 45.07, 7.68, 20);
        TestServer.await(() -> screen.riderReports.reportsForTiles(screen.reportTiles).size() == 1);

        screen.dialogManager.dismissCurrent();   // a notice the start put over the map
        screen.mapModule.moveTo(45.07, 7.68, 15);
        shadowOf(Looper.getMainLooper()).idle();
        // The marker, where the map draws it (the viewport's points are from the view's centre).
        org.oscim.core.Point at = new org.oscim.core.Point();
        screen.mapModule.getMapController().viewport().toScreenPoint(new org.oscim.core.GeoPoint(45.07, 7.68), at);
        View map = screen.mapModule.getMapView();
        float x = map.getWidth() / 2f + (float) at.x, y = map.getHeight() / 2f + (float) at.y;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View content = screen.activity.findViewById(android.R.id.content);
        ArrayList<View> details = new ArrayList<>(), title = new ArrayList<>();
        content.findViewsWithText(details, screen.activity.getString(R.string.rider_report_details, 2, 1, 0,
                screen.activity.getString(R.string.rider_report_confirmed)),
                View.FIND_VIEWS_WITH_TEXT);
        content.findViewsWithText(title, screen.activity.getString(R.string.rider_report_type_water), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, details.size());
        assertEquals(1, title.size());

        MapScreen.openMapSettingsPage(screen, "map/warnings/rider_reports");
        click(screen.chrome.getPrimaryPanel(), screen.activity.getString(R.string.warnings_rider_reports_route));
        assertFalse(screen.alerts.getSettings().isRiderReportsRoute());
    }

    /** Warnings › Waypoint proximity switches the waypoint alert and its voice on; riding up to
     *  the track's waypoint it is spoken; over the rider's speed alert the voice names the alert's limit. */
    @Test
    @Config(instrumentedPackages = {"com.renvaren.dmdplayground.MainActivity", "com.renvaren.dmdplayground.alerts"})
    public void theWaypointPageSwitchesItsAlertOnAndTheSpeedAlertNamesItsLimit() throws Exception {
        MapScreen screen = start();
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><wpt lat=\""
                + (45.0 + 900 / 111_320.0) + "\" lon=\"7.0\"><name>Col</name></wpt><trk><name>Pass</name><trkseg>");
        for (int m = 0; m <= 1500; m += 10) gpx.append("<trkpt lat=\"").append(45.0 + m / 111_320.0).append("\" lon=\"7.0\"/>");
        File picked = new File(screen.activity.getCacheDir(), "col.gpx");
        Files.write(picked.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
        screen.gpxLayers.setTrackNavigationMode(0);
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        TestServer.await(() -> !screen.gpxStore.getAllFiles().isEmpty());

        MapScreen.openMapSettingsPage(screen, "map/warnings/waypoint_proximity");
        View page = screen.chrome.getPrimaryPanel();
        click(page, screen.activity.getString(R.string.gpx_warning_waypoint_proximity_enable));
        click(page, screen.activity.getString(R.string.gpx_warning_voice));
        assertTrue(screen.trackWarnings.isWaypointProximityEnabled() && screen.trackWarnings.isWaypointProximityVoice());
        com.renvaren.dmdplayground.alerts.MapWarningSettings limits = screen.alerts.getSettings();
        limits.setUserSpeed1Enabled(true);
        limits.setUserSpeed1Voice(true);
        limits.setUserSpeed1Limit(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // the alerts' start grace (Robolectric's clock)

        // At 80 km/h, 600 m up the track: the speed alert starts the voice.
        ride(screen, 45.0 + 600 / 111_320.0, 7.0, 80);
        TestServer.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        boolean metric = com.renvaren.dmdplayground.utils.UnitUtils.getInstance().isMetricDistance();
        String over = screen.activity.getString(R.string.ri2_nav_user_speed, metric ? 60 : 37,
                screen.activity.getString(metric ? R.string.ri2_nav_unit_kmh : R.string.ri2_nav_unit_mph));
        TestServer.await(() -> shadowOf(engine).getSpokenTextList().contains(over));
        assertTrue(shadowOf(engine).getSpokenTextList().toString(), shadowOf(engine).getSpokenTextList().contains(over));
        // Within 250 m of the waypoint (its default distance) its alert is spoken by name: fixes go on until it is, for
        // the tracker publishes its progress at most every 2 s of the machine's clock.
        java.util.function.BooleanSupplier saidCol = () -> shadowOf(engine).getSpokenTextList().stream().anyMatch(text -> text.contains("Col"));
        long end = System.currentTimeMillis() + 10_000L;
        for (int m = 630; !saidCol.getAsBoolean() && System.currentTimeMillis() < end; m = Math.min(m + 10, 850)) {
            ride(screen, 45.0 + m / 111_320.0, 7.0, 25);
        }
        assertTrue(shadowOf(engine).getSpokenTextList().toString(), saidCol.getAsBoolean());
    }

    /** With the app in German (which the voice has no words for), Voice language › English on
     *  the localization page makes the voice speak English, not the region-bound English it falls back to. */
    @Test
    public void aVoiceLanguagePickedOnTheLocalizationPageIsTheOneTheVoiceSpeaks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        com.renvaren.dmdplayground.utils.LocaleUtils.saveLanguage(app, "de");
        try {
            ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ENGLISH);
            MapScreen screen = start();
            MapScreen.openSettings(screen);
            com.renvaren.dmdplayground.views.SettingsView menu = MapScreen.getSettingsView(screen);
            menu.rowsByKey.get("root_global").performClick();
            menu.rowsByKey.get("localizations").performClick();
            View content = screen.activity.findViewById(android.R.id.content);
            click(content, screen.activity.getString(ResourceIds2.Q41));
            click(content, "English");
            assertEquals("en", com.renvaren.dmdplayground.utils.VoiceLocaleManager.getVoiceLanguage(app));

            screen.navVoice.speakTestVoice(3, false, 500, false);   // the audio page's test
            TestServer.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            TestServer.await(() -> shadowOf(engine).getLastSpokenText() != null);
            assertEquals(java.util.Locale.ENGLISH, shadowOf(engine).getCurrentLanguage());
            assertTrue(shadowOf(engine).getLastSpokenText(), shadowOf(engine).getLastSpokenText().contains(screen.navVoice.formatDistance(0.5)));
        } finally {
            com.renvaren.dmdplayground.utils.LocaleUtils.saveLanguage(app, "");
            com.renvaren.dmdplayground.utils.VoiceLocaleManager.saveVoiceLanguage(app, "");
            com.renvaren.dmdplayground.utils.VoiceLocaleManager.appliedContext = null;
        }
    }
}
