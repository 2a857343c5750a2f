package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.hub.HubMenuView;
import com.renvaren.dmdplayground.hub.groups.Drawing;
import com.renvaren.dmdplayground.map.hubpins.HubPinCategory;
import com.renvaren.dmdplayground.map.hubpins.HubPinLayerStore;
import com.renvaren.dmdplayground.migration.MigrationChecker;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ProfileSyncManager;
import com.renvaren.dmdplayground.roadbook.RoadbookCommand;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.services.ActivityGate;
import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.views.OnboardingOverlay;
import com.renvaren.dmdplayground.views.SettingsView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/** The parts MapScreen starts beside the screens, each reached from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MainActivityPartsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandIn hub;
    private String[] session;
    private final int themeBefore = AppTheme.getMode();

    @Before
    public void setUp() throws Exception {
        // The profile sync of an earlier test's program is dropped, as a new process would.
        Field sync = ProfileSyncManager.class.getDeclaredField("instance");
        sync.setAccessible(true);
        sync.set(null, null);
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        ProfileManager.instance = null;
        MigrationChecker.clearCachedMigrationNeeded();
    }

    @After
    public void tearDown() throws Exception {
        // The program is closed, so that its threads and listeners stop before the next test.
        if (controller != null) controller.pause().stop().destroy();
        AppTheme.setMode(app, themeBefore);
        TestServer.stop();
        HubPinLayerStore.getInstance(app).setEnabled(HubPinCategory.LOCATIONS, false);
        for (Object[] f : new Object[][] {{HubHttpClient.class, "instance"}, {HubHttpClient.class, "authenticator"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** A rider signed in to the hub, which answers on this machine (the server stand-in). */
    private void signIn() throws Exception {
        hub = TestServer.start();
        session = TestServer.signIn();
    }

    /** How many requests the program sent to a path of the stand-in. */
    private long sent(String path) {
        return hub.requests.stream().filter(q -> q.contains(path)).count();
    }

    @Test
    public void anExpiredHubTokenIsRefreshedOnTheProgramsHubClient() throws Exception {
        signIn();
        // The rider's access token ran out (as in the hours of a long ride): the hub answers 401 token_expired.
        TestServer.service(HubAccounts.class).expireTokens();
        MainActivity activity = start(null);
        try (Response r = HubHttpClient.getInstance().newCall(new Request.Builder()
                .url("https://api.service.example/api/ios/my-gpx").header("Authorization", "Bearer " + session[0]).build()).execute()) {
            assertEquals(200, r.code());
        }
        assertTrue(hub.requests.toString(), sent("/api/ios/auth/refresh") > 0);
        assertFalse(session[0].equals(activity.moduleManager.hubSession.getAuthToken()));
    }

    @Test
    public void aSignedInStartHandsTheEventDayToTheLiveEventsAndStartsProfileSync() throws Exception {
        signIn();
        // The rider joined the hub's event on now (data/hub/events.json) from its web page.
        TestServer.send("POST", "https://api.service.example/api/ios/event-attendance", session[0], "application/json",
                "{\"action\":\"toggle\",\"event_id\":\"e1\"}");
        MainActivity activity = start(null);
        TestServer.await(() -> activity.moduleManager.liveEventManager.events.size() == 1 && sent("/api/profile-sync.php") > 0);
        assertEquals("e1", activity.moduleManager.liveEventManager.events.get(0).id);
        assertTrue(hub.requests.toString(), sent("/api/profile-sync.php") > 0);
    }

    @Test
    public void aHubAccountHoldingProfilesAsksWhichToKeepAndKeepingThisDevicesSettlesTheSync() throws Exception {
        app.getSharedPreferences("DMDPlayground", 0).edit().putBoolean("classic_migration_profile_conflict_pending", true).commit();
        signIn();
        // Another device of the rider's synced a profile to the hub.
        TestServer.send("POST", "https://app.profile-sync.example/api/profile-sync.php", session[0], "application/json",
                "{\"slots\":[{\"slotId\":0,\"updatedAt\":5}],\"device\":{\"name\":\"Pixel 7\"}}");
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        TestServer.await(() -> screen.dialogManager.isShowing());
        View keep = find(activity.findViewById(android.R.id.content), activity.getString(R.string.migration_keep_device));
        long synced = sent("/api/profile-sync.php");

        keep.performClick();
        TestServer.await(() -> sent("/api/profile-sync.php") > synced);
        assertFalse(MigrationChecker.isProfileConflictPending(app));
        assertEquals(synced + 1, sent("/api/profile-sync.php"));
    }

    @Test
    public void aNewerBuildOnTheUpdateServerIsOfferedFromTheSettingsUpdateRow() throws Exception {
        hub = TestServer.start();
        // This unit runs an older build than the one the update server offers (data/updates/apps_proxy.json).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.0";
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        MapScreen.openSettings(screen);
        SettingsView menu = MapScreen.getSettingsView(screen);
        menu.rowsByKey.get("root_global").performClick();
        menu.rowsByKey.get("app_update").performClick();
        TestServer.await(() -> screen.dialogManager.isShowing());
        assertEquals("4.039", screen.availableUpdateVersion);
        assertEquals(activity.getString(R.string.app_settings_update_available, "4.039"), menu.updateStatusText);
        assertTrue(find(activity.findViewById(android.R.id.content), activity.getString(R.string.app_update_message_version, "4.039")) != null);
    }

    @Test
    public void theSettingsMenuOpensItsPagesAndBackLeavesItLayerByLayer() {
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        ViewGroup panel = activity.chromeHelper.getPrimaryPanel();
        MapScreen.openSettings(screen);
        SettingsView menu = MapScreen.getSettingsView(screen);
        assertSame(menu.getRootView(), panel.getChildAt(0));

        menu.rowsByKey.get("root_global").performClick();
        menu.rowsByKey.get("app_theme").performClick();
        assertTrue(panel.getChildAt(0) != menu.getRootView());
        View light = find(panel, activity.getString(ResourceIds2.themeLight));
        while (!light.isClickable()) light = (View) light.getParent();
        light.performClick();
        assertEquals(AppTheme.MODE_LIGHT, AppTheme.getMode());

        // Back: the theme page's own back, then the detail page, then the menu itself.
        screen.backToSettings();
        assertSame(menu.getRootView(), panel.getChildAt(0));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(menu.isNotRootMode());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(null, MapScreen.getSettingsView(screen));
        assertSame(screen.getMapView(), panel.getChildAt(0));
    }

    @Test
    public void theFirstStartShowsTheTourUntilItIsSkippedOrFinished() {
        MainActivity activity = start(null);
        OnboardingOverlay tour = activity.moduleManager.tourOverlay;
        assertTrue(tour.isShowing());
        find(tour.getView(), activity.getString(R.string.tour_skip)).performClick();
        assertFalse(tour.isShowing());
        controller.pause().stop().destroy();

        // The next start goes straight to the map; the settings row replays the tour.
        activity = start(null);
        MapScreen screen = activity.moduleManager;
        assertEquals(null, screen.tourOverlay);
        MapScreen.openSettings(screen);
        screen.settingsMenu.onItemSelected("replay_tour");
        tour = screen.tourOverlay;
        assertTrue(tour.isShowing());
        find(tour.getView(), activity.getString(R.string.tour_continue)).performClick();
        find(tour.getView(), activity.getString(R.string.tour_tab_home)).performClick();
        assertEquals(BottomNavView.Tab.HOME, screen.getCurrentTab());
        find(tour.getView(), activity.getString(R.string.tour_finish)).performClick();
        assertFalse(tour.isShowing());
        assertFalse(MapScreen.shouldStartTour(screen));
    }

    @Test
    public void withTheScreenOffTheGateRestsTheGpsAndTheProfileSwitcherUntilTheScreenComesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.POST_NOTIFICATIONS);
        // Not the first start: no tour holds the start.
        app.getSharedPreferences("DMDPlayground", 0).edit().putBoolean("first_run_tour_done", true).commit();
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        ActivityGate gate = screen.activityGate;
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        TestServer.await(() -> gate.state == ActivityGate.GateState.ACTIVE && screen.locationProvider.isRunning());
        assertTrue(screen.locationProvider.isRunning());

        gate.handler.post(gate::handleScreenOff);
        TestServer.await(() -> gate.state == ActivityGate.GateState.IDLE_ARMED && !screen.locationProvider.isRunning());
        assertFalse(screen.locationProvider.isRunning());
        assertTrue(screen.autoSwitcher.paused);

        gate.handler.post(gate::handleScreenOn);
        TestServer.await(() -> gate.state == ActivityGate.GateState.ACTIVE && screen.locationProvider.isRunning());
        assertTrue(screen.locationProvider.isRunning());
        assertFalse(screen.autoSwitcher.paused);
    }

    @Test
    public void anEnabledHubPinLayerLoadsTheHubsPlacesForTheMap() throws Exception {
        hub = TestServer.start();
        HubPinLayerStore.getInstance(app).setEnabled(HubPinCategory.LOCATIONS, true);
        start(null);
        TestServer.await(() -> sent("/api/ios/locations?for_map=1") > 0);
        assertTrue(hub.requests.toString(), sent("/api/ios/locations?for_map=1") > 0);
    }

    @Test
    public void hubTilesOpenTheEventFeedAndTheRoadbookAndTheBackArrowLeavesTheHub() throws Exception {
        hub = TestServer.start();
        Intent hubStart = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(app, "com.renvaren.dmdplayground.HubLauncher"));
        MainActivity activity = start(hubStart);
        MapScreen screen = activity.moduleManager;
        assertSame(screen.hubMenu.getView(), activity.chromeHelper.getPrimaryPanel().getChildAt(0));

        tile(screen.hubMenu, activity.getString(ResourceIds2.hub_tile_events)).performClick();
        TestServer.await(() -> sent("/api/ios/events") > 0);
        assertSame(screen.eventFeed.getView(), activity.chromeHelper.getPrimaryPanel().getChildAt(0));
        assertTrue(hub.requests.toString(), sent("/api/ios/events") > 0);

        tile(screen.hubMenu, activity.getString(ResourceIds2.hub_tile_roadbooks)).performClick();
        assertEquals(BottomNavView.Tab.ROADBOOK, screen.getCurrentTab());

        screen.enterHubMode();
        screen.hubMenu.toggleButton.performClick();
        assertEquals(BottomNavView.Tab.MAP, screen.getCurrentTab());
        assertSame(screen.getMapView(), activity.chromeHelper.getPrimaryPanel().getChildAt(0));
    }

    private static android.view.View tile(HubMenuView menu, String label) {
        for (HubMenuView.Tile t : menu.tiles) if (t.label.getText().toString().equals(label)) return t.container;
        throw new AssertionError("no tile " + label);
    }

    @Test
    public void aGroupDrawingsCardShowsTheDrawingOnTheMap() throws Exception {
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        screen.groupDrawings.showActions(Drawing.fromJson(new JSONObject("{\"id\":\"42\",\"group_id\":\"g1\","
                + "\"drawing_type\":\"marker\",\"drawing_data\":{\"lat\":46.5,\"lng\":11.3},\"title\":\"Camp\","
                + "\"can_edit\":true,\"can_delete\":true}")));
        assertTrue(screen.dialogManager.isShowing());

        find(activity.findViewById(android.R.id.content), activity.getString(ResourceIds2.showOnMapButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.dialogManager.isShowing());
        assertEquals(46.5, screen.mapModule.getMapController().getMapPosition().getLatitude(), 1e-6);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theClassicLaunchersDataIsCarriedOverOnTheFirstStart() throws Exception {
        app.getSharedPreferences("com.renvaren.dmd2launcher_preferences", 0).edit().putString("units", "metric").commit();
        MainActivity activity = start(null);
        TestServer.await(() -> MigrationChecker.hasMigratedData(activity));
        assertTrue(MigrationChecker.hasMigratedData(activity));
    }

    @Test
    public void theRoadbookFollowsTheFixesAndItsBoundKeyResetsThePartial() throws Exception {
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">");
        for (int i = 0; i < 5; i++) {
            gpx.append("<wpt lat=\"").append(40.0 + i / 100.0).append("\" lon=\"-8.0\"><name>c").append(i)
                    .append("</name><extensions><openrally:wpm/><openrally:distance>").append(i * 1.1)
                    .append("</openrally:distance></extensions></wpt>");
        }
        File file = new File(app.getCacheDir(), "stage.gpx");
        Files.write(file.toPath(), gpx.append("</gpx>").toString().getBytes(StandardCharsets.UTF_8));
        screen.openRoadbook(file);

        MapScreen.LocationFeed feed = screen.new LocationFeed();
        feed.onLocation(fix(40.019, 0));
        feed.onLocation(fix(40.020, 10_000));
        assertEquals(2, screen.roadbook.getTracker().getIndex());

        screen.roadbook.mRoadbookSettings.setActionKey(RoadbookCommand.RESET_PARTIAL, KeyEvent.KEYCODE_F1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
        assertEquals(0f, screen.roadbook.getPartialKm(), 0f);
        assertEquals(0.111f, screen.roadbook.getTotalKm(), 0.002f);
    }

    private static Location fix(double lat, long ms) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-8.0);
        l.setAccuracy(5f);
        l.setSpeed(11f);
        l.setTime(System.currentTimeMillis() + ms);
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + ms) * 1_000_000L);
        return l;
    }
}
