package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.offline.OfflineMaps;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.services.DmdBackgroundService;
import com.renvaren.dmdplayground.services.NavigationForegroundService;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The v4 program's jobs from MainActivity's start: the tabs, picture-in-picture, first run, the
 *  requests of sibling apps, the map sign-in link and the GPS feed. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MainActivityJobsTest {

    @Before
    public void skipNativeMapLibrary() {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        // Each start is a new process: an earlier program's closing stop left the background service's flag set.
        DmdBackgroundService.foregroundStarted = false;
        NavigationForegroundService.foregroundRequested = false;
    }

    @After
    public void endNavigation() {
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for the worker threads and runs what they posted to the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts as the system does for a request of the sibling app: the system names the caller. */
    private static MainActivity startFromSibling(Intent intent) {
        org.robolectric.android.controller.ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, intent);
        org.robolectric.util.ReflectionHelpers.setField(started.get(), "mReferrer", "com.renvaren.sibling");
        return started.setup().get();
    }

    /** A sibling app signed with this app's certificate sends the request. */
    private static Intent fromSibling(String action) {
        Context app = RuntimeEnvironment.getApplication();
        Signature certificate = new Signature("0a0b0c");
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[]{certificate};
        PackageInfo sibling = new PackageInfo();
        sibling.packageName = "com.renvaren.sibling";
        sibling.signatures = new Signature[]{certificate};
        shadowOf(app.getPackageManager()).installPackage(sibling);
        return new Intent(action);
    }

    @Test
    public void homeTabShowsTheDashboard() {
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        assertSame(screen.home.getRootView(), activity.chromeHelper.getPrimaryPanel().getChildAt(0));
        assertEquals(1, activity.chromeHelper.getPrimaryPanel().getChildCount());
        assertTrue(screen.home.getRootView().isShown());
    }

    @Test
    public void roadbookTabShowsTheRoadbook() {
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.ROADBOOK);
        assertSame(screen.roadbook.getContainer(), activity.chromeHelper.getPrimaryPanel().getChildAt(0));
        assertTrue(screen.roadbook.getContainer().isShown());
    }

    @Test
    public void aLongFieldEditedAfterAShortOneKeepsItsWholeTextThroughTheInputOverlay() {
        MainActivity activity = start(null);
        EditText code = new EditText(activity);
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        EditText name = new EditText(activity);
        name.setText("Col de la Bonette");
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(code);
        content.addView(name);
        code.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        name.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // BACK released on the overlay's editor confirms it.
        content.findFocus().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Col de la Bonette", name.getText().toString());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void inPortraitTheMapTabFillsTheColumnAndItsToggleSplitsItWithTheLastTab() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> started =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started.get();
        MapScreen screen = activity.moduleManager;
        DmdPanelLayout chrome = activity.chromeHelper;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        screen.getBottomNav().selectTab(BottomNavView.Tab.MAP);
        assertSame(chrome.getTertiaryPanel(), screen.getMapView().getParent());
        assertTrue(PortraitMapController.isSplitActive());
        assertEquals("fullscreen map", android.view.View.GONE, chrome.getPrimaryPanel().getVisibility());
        // What opens over the map opens in the map's panel.
        MapScreen.openSearch(screen);
        assertTrue(screen.searchView.isShown());
        MapScreen.closeOverlay(screen);
        // The map's buttons come once the map is ready, in the map's panel.
        standin.server.TestServer.await(() -> screen.mapModule.getFollowButton() != null && screen.mapModule.getFollowButton().getView().getParent() != null);
        android.view.View follow = screen.mapModule.getFollowButton().getView();
        assertSame(chrome.getTertiaryPanel(), follow.getParent());

        screen.portraitMap.toggleButton.performClick();
        assertTrue(screen.home.getRootView().isShown());
        assertTrue(screen.getMapView().isShown());
        assertEquals(android.view.View.VISIBLE, screen.portraitMap.splitBar.getVisibility());

        // Turned to landscape, the map goes back to the primary panel.
        RuntimeEnvironment.setQualifiers("+land");
        started.configurationChange();
        assertFalse(PortraitMapController.isSplitActive());
        assertSame(chrome.getPrimaryPanel(), screen.getMapView().getParent());
        assertEquals(android.view.View.GONE, chrome.getTertiaryPanel().getVisibility());
        assertTrue(screen.getMapView().isShown());
        assertTrue("the map's buttons come along", follow.isShown());
    }

    @Test
    public void pictureInPictureShowsTheMapAndGivesTheTabBack() {
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);

        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(BottomNavView.Tab.MAP, screen.getCurrentTab());
        assertTrue(PipState.isInPipMode());
        assertTrue(activity.chromeHelper.suspended);

        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(BottomNavView.Tab.HOME, screen.getCurrentTab());
        assertFalse(PipState.isInPipMode());
        assertFalse(activity.chromeHelper.suspended);
    }

    /** The next start or stop request of DmdBackgroundService, skipping the program's other services. */
    private static Intent nextBackgroundServiceRequest() {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            if (DmdBackgroundService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void leftForAnotherAppTheProgramGoesOnInItsBackgroundServiceUntilItComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.android.controller.ActivityController<MainActivity> started =
                Robolectric.buildActivity(MainActivity.class).setup();
        started.pause().stop();
        assertEquals(DmdBackgroundService.ACTION_START_OR_UPDATE, nextBackgroundServiceRequest().getAction());
        started.restart().start().resume();
        assertEquals(DmdBackgroundService.ACTION_STOP, nextBackgroundServiceRequest().getAction());
    }

    @Test
    public void leavingTheAppWhileRecordingShrinksItToPictureInPictureButNotWhileIdle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start(null);
        activity.onWindowFocusChanged(true);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.onUserLeaveHint();
        assertFalse(activity.isInPictureInPictureMode());

        activity.moduleManager.recordingManager.startRecording();
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void speechInputHandsTheRecognizedWordsBack() {
        MainActivity activity = start(null);
        List<Object> heard = new java.util.ArrayList<>();
        assertTrue(activity.startSpeechInput("Where to?", heard::add));
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", asked.getAction());
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("android.speech.extra.RESULTS", new java.util.ArrayList<>(List.of("fuel station"))));
        assertEquals(List.of("fuel station"), heard);
    }

    @Test
    public void firstRunIsMarkedDoneAndAsksForLocation() {
        MainActivity activity = start(null);
        assertTrue(activity.getSharedPreferences("DMDPlayground", 0).getBoolean("first_run_done", false));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void showGroupFromASiblingAppOpensTheGroupOnTheMap() {
        MainActivity activity = startFromSibling(fromSibling("com.renvaren.dmdplayground.action.SHOW_GROUP")
                .putExtra("group_id", "g1").putExtra("group_name", "Sunday ride"));
        assertEquals("g1", activity.moduleManager.getGroupManager().getActiveGroupId());
        assertEquals(BottomNavView.Tab.MAP, activity.moduleManager.getCurrentTab());
    }

    @Test
    public void showGroupFromAnAppOfAnotherSignatureIsIgnored() {
        Intent request = new Intent("com.renvaren.dmdplayground.action.SHOW_GROUP").putExtra("group_id", "g1")
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.other.app"));
        MainActivity activity = start(request);
        assertNull(activity.moduleManager.getGroupManager().getActiveGroupId());
        assertNull("handled once", request.getAction());
    }

    @Test
    public void showGroupWhoseReferrerExtraNamesThisAppIsIgnored() {
        MainActivity activity = start(fromSibling("com.renvaren.dmdplayground.action.SHOW_GROUP").putExtra("group_id", "g1")
                .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://" + RuntimeEnvironment.getApplication().getPackageName()));
        assertNull(activity.moduleManager.getGroupManager().getActiveGroupId());
    }

    @Test
    public void showDiscoverFromASiblingAppShowsTheHubPlaceOnTheMap() throws Exception {
        standin.server.TestServer.start();
        // A public place another rider saved on the hub.
        String rider = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Bob", "bob@example.org", "pw2")[0];
        String id = com.google.gson.JsonParser.parseString(new String(standin.server.TestServer.send("POST",
                "https://api.service.example/api/ios/my-locations", rider, "application/json", "{\"action\":\"create\","
                + "\"title\":\"Lagoa\",\"latitude\":38.9,\"longitude\":-9.3,\"public\":true}").body,
                java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        try {
            MainActivity activity = startFromSibling(fromSibling("com.renvaren.dmdplayground.action.SHOW_DISCOVER")
                    .putExtra("discover_type", "location").putExtra("discover_id", id));
            standin.server.TestServer.await(() -> Math.abs(activity.moduleManager.mapModule.getMapController().getMapPosition()
                    .getLatitude() - 38.9) < 1e-6);
            assertEquals(38.9, activity.moduleManager.mapModule.getMapController().getMapPosition().getLatitude(), 1e-6);
            assertEquals(BottomNavView.Tab.MAP, activity.moduleManager.getCurrentTab());
        } finally {
            standin.server.TestServer.stop();
        }
    }

    @Test
    public void mapSignInRedirectComesBackToTheImproveMapFlow() throws Exception {
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("com.renvaren.dmd2launcher:/osm-oauth?error=access_denied"));
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(redirect, 0);
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);

        MainActivity activity = start(redirect);
        settle();
        assertEquals(activity.getString(R.string.osm_sign_in_failed, "denied"), ShadowToast.getTextOfLatestToast());
    }

    /** Starts with location allowed and sends one GPS fix once the GPS runs. */
    static MainActivity startWithFix(double lat, double lon) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start(null);
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(System.nanoTime());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        return activity;
    }

    @Test
    public void theStartAsksForBluetoothThenActivityRecognitionAsTheBackgroundSettingAsks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DMDPlayground", 0).edit().putBoolean("bg_activity_recognition_enabled", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start(null);
        // After location and notifications, the devices' Bluetooth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));

        // Once answered, activity recognition for the activity gate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(Arrays.asList(Manifest.permission.ACTIVITY_RECOGNITION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void aGpsFixReachesTheMapFromTheStart() throws Exception {
        MainActivity activity = startWithFix(38.72, -9.14);
        assertEquals(38.72, activity.moduleManager.mapModule.lastLocation.getLatitude(), 1e-9);
        double[] followed = activity.moduleManager.getCurrentLocation();
        assertEquals(38.72, followed[0], 1e-6);
    }

    @Test
    public void navigateToFromASiblingAppRoutesFromTheFixAndFollowsTheRoute() throws Exception {
        MainActivity activity = startWithFix(45.5, 6.0);
        MapScreen screen = activity.moduleManager;
        // The routing tile of the area is in the map folder: the route is calculated on the device.
        new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N45.rd5").createNewFile();

        org.robolectric.util.ReflectionHelpers.setField(activity, "mReferrer", "com.renvaren.sibling");
        activity.onNewIntent(fromSibling("com.renvaren.dmdplayground.action.NAVIGATE_TO")
                .putExtra("lat", 45.6).putExtra("lon", 6.1).putExtra("name", "Chalet"));
        for (int i = 0; i < 20 && !NavCore.instance().session.active; i++) settle();

        assertTrue(NavCore.instance().session.active);
        GpxFile followed = null;
        for (GpxFile file : screen.gpxStore.getAllFiles()) {
            if (file.getId().equals(NavCore.instance().session.fileId)) followed = file;
        }
        assertEquals("Chalet", followed.getName());
        assertTrue(followed.getRoutes().get(0).hasCalculatedRoute());
        assertEquals(NavigationForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
