package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.audio.SpeedVolumePrefs;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.license.DeviceRegistrationManager;
import com.renvaren.dmdplayground.license.DeviceTrust;
import com.renvaren.dmdplayground.license.DmdDeviceSerial;
import com.renvaren.dmdplayground.services.NotificationListenerService;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.FontPrefs;
import com.renvaren.dmdplayground.utils.LocaleUtils;
import com.renvaren.dmdplayground.utils.MainThreadFreezeWatchdog;
import com.renvaren.dmdplayground.utils.NotificationAccessHelper;
import com.renvaren.dmdplayground.utils.NotificationFilter;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.views.SettingsView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** From MainActivity's start: rider alerts, the speed volume, the language and
 *  display pages, the licence, the notification capture settings and access reached by the
 *  settings search, the side apps' update, the issue report and the freeze watchdog. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class InfraJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        NotificationAccessHelper.restrictedSettingsBlocked = false;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        NotificationFilter.blockedPackages = null;
        LocaleUtils.saveLanguage(app, "");
        FontPrefs.init(app);
        OrientationUtils.lockMode = "sensor";
        NotificationListenerService.active.clear();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the program and picks the settings search's first result for the query. */
    private MainActivity startOnSearchResult(String query) {
        MainActivity activity = start();
        MapScreen.openSettings(activity.moduleManager);
        SettingsView menu = MapScreen.getSettingsView(activity.moduleManager);
        menu.startSearch(query);
        clickFirstClickable(menu.resultsContainer.getChildAt(0));
        return activity;
    }

    /** Starts the program and picks a row of the settings menu's global page. */
    private MainActivity startOnGlobalRow(String key) {
        MainActivity activity = start();
        MapScreen.openSettings(activity.moduleManager);
        SettingsView menu = MapScreen.getSettingsView(activity.moduleManager);
        menu.rowsByKey.get("root_global").performClick();
        menu.rowsByKey.get(key).performClick();
        return activity;
    }

    /** The speedometer menu, app sections and background activity pages keep the rider's choices for
     *  the active profile; the user-speed page sets the alerts' first speed alert. */
    @Test
    public void theSpeedoSectionsBackgroundAndUserSpeedPagesKeepTheRidersChoices() {
        MainActivity activity = startOnGlobalRow("menu_speedo");
        View content = activity.findViewById(android.R.id.content);
        find(content, android.widget.RadioButton.class, activity.getString(R.string.menu_speedo_opt_altitude)).performClick();
        SettingsView menu = MapScreen.getSettingsView(activity.moduleManager);
        MapScreen.openSettings(activity.moduleManager);
        menu.rowsByKey.get("app_sections").performClick();
        find(content, android.widget.CheckBox.class, activity.getString(R.string.sections_devices_title)).performClick();
        MapScreen.openSettings(activity.moduleManager);
        menu.rowsByKey.get("background_activity").performClick();
        find(content, android.widget.CheckBox.class, activity.getString(R.string.bg_gpx_recorder_title)).performClick();
        com.renvaren.dmdplayground.profile.ProfileManager profiles = com.renvaren.dmdplayground.profile.ProfileManager.getInstance(activity);
        android.content.SharedPreferences prefs = activity.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        assertEquals("ALTITUDE", prefs.getString(profiles.scopedActiveKey("speedo_content_home"), null));
        assertFalse(prefs.getBoolean(profiles.scopedActiveKey("sections_devices_enabled"), true));
        assertFalse(prefs.getBoolean(profiles.scopedActiveKey("bg_gpx_recorder_enabled"), true));

        MapScreen.openMapSettingsPage(activity.moduleManager, "map/warnings/user_speed");
        find(content, android.widget.CheckBox.class, activity.getString(R.string.user_speed_alert, 1)).performClick();
        EditText limit = (EditText) find(content, EditText.class, "100");
        limit.requestFocus();
        limit.setText("50");
        limit.clearFocus();
        MapWarningSettings alerts = activity.moduleManager.alerts.getSettings();
        assertTrue(alerts.isUserSpeed1Enabled());
        assertEquals(50, alerts.getUserSpeed1Limit());
    }

    @Test
    public void aReportWrittenFromTheSettingsMenuIsKeptWithTheDiagnostics() throws Exception {
        MainActivity activity = startOnGlobalRow("report_issue");
        View content = activity.findViewById(android.R.id.content);
        View send = find(content, TextView.class, activity.getString(R.string.ri2_issueReportSend));
        ViewGroup card = (ViewGroup) send.getParent().getParent();
        EditText input = (EditText) find(card, EditText.class, null);

        // Fewer than ten visible characters are refused: the error shows and nothing is written.
        input.setText("  map  \n");
        send.performClick();
        assertTrue(find(card, TextView.class, activity.getString(R.string.ri2_issueReportTooShort)).isShown());
        assertNull(reports());

        input.setText("Map freezes\n\n  after a reroute ");
        send.performClick();
        assertFalse(card.isAttachedToWindow());
        File[] sent = reports();
        assertEquals(1, sent.length);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("Map freezes after a reroute", report.getJSONObject("context").getString("message"));
    }

    private static File[] reports() {
        File[] files = CrashReporter.getReportsDir().listFiles((d, n) -> n.startsWith("user_report_"));
        return files == null || files.length == 0 ? null : files;
    }

    @Test
    public void theHomeNotificationCardAsksForAccessThenForTheRestrictedSettingsUnlock() {
        MainActivity activity = start();
        View card = activity.moduleManager.home.notificationCard.getRootView();
        View enable = find(card, TextView.class, "Tap to enable notification access");
        shadowOf(Looper.getMainLooper()).idle();
        lastStarted();   // the start's own permission requests

        enable.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, lastStarted().getAction());
        // Still not granted after the access screen: the toggle was likely blocked, so App info opens.
        enable.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastStarted().getAction());

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListenerService.class).flattenToString());
        enable.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, lastStarted().getAction());
    }

    @Test
    public void anAppHiddenOnTheNotificationAppsPageFoundBySearchNoLongerReachesTheHomeCard() {
        for (String[] a : new String[][] {{"com.example.chat", "Chat"}, {"com.example.mail", "Mail"}}) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = a[0];
            launcher.activityInfo.name = a[0] + ".Main";
            launcher.nonLocalizedLabel = a[1];
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
        // The menu's search finds the page.
        MainActivity activity = startOnSearchResult("notification apps");
        MapScreen screen = activity.moduleManager;
        SettingsView menu = MapScreen.getSettingsView(screen);
        ViewGroup panel = activity.chromeHelper.getPrimaryPanel();
        clickRow(panel, "Chat");

        NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
        service.onNotificationPosted(posted("com.example.chat", "Anna"));
        service.onNotificationPosted(posted("com.example.mail", "Invoice"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.getNotificationItems().size());
        assertEquals("Invoice", screen.getNotificationItems().get(0).title);

        clickRow(panel, activity.getString(R.string.back));
        menu.rowsByKey.get("root_global").performClick();
        assertNotNull(find(panel, TextView.class, activity.getResources().getQuantityString(R.plurals.notificationAppsCount, 1, 1)));
    }

    /** A settings row: its title sits in the row's column of texts. */
    private static void clickRow(View page, String title) {
        ((View) find(page, TextView.class, title).getParent().getParent()).performClick();
    }

    private StatusBarNotification posted(String pkg, String title) {
        Notification n = new Notification.Builder(app, "n").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).build();
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, 0, n, Process.myUserHandle(), 1_000L);
    }

    @Test
    @Config(instrumentedPackages = {"com.renvaren.dmdplayground.MainActivity", "com.renvaren.dmdplayground.alerts"})
    public void overTheRidersSpeedLimitTheScreenFlashesRed() {
        MainActivity activity = start();
        MapScreen screen = activity.moduleManager;
        MapWarningSettings limits = screen.alerts.getSettings();
        limits.setUserSpeed1Enabled(true);
        limits.setUserSpeed1Flash(true);
        limits.setUserSpeed1Limit(50);
        // The alerts hold back for the start's first 10 s (on Robolectric's clock, which the alerts package reads).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        screen.new LocationFeed().onLocation(fix(49f / 3.6f));
        assertNull(screen.alarmFlash.animator);
        screen.new LocationFeed().onLocation(fix(70f / 3.6f));
        assertNotNull(screen.alarmFlash.animator);
        assertEquals(0xFFFF3B30, screen.alarmFlash.glow.color);
    }

    @Test
    public void atSpeedTheMusicRisesOverTheRidersLevelAndFallsBackWhenStopped() {
        SpeedVolumePrefs.setEnabled(app, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = start();
        MapScreen screen = activity.moduleManager;

        screen.new LocationFeed().onLocation(fix(130f / 3.6f));
        // Each step waits out its hold: 3 s, then 2 s a step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(5 + SpeedVolumePrefs.loadSettings(app).maxRaise, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.pause().stop().destroy();
        controller = null;
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static Location fix(float metresPerSecond) {
        Location l = new Location("gps");
        l.setLatitude(40.0);
        l.setLongitude(-8.0);
        l.setSpeed(metresPerSecond);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void theLicenceRowFindsNoLicenceAndSubscribeAsksPlayThenOpensTheStoreThenAsksAgainOnReturn() {
        MainActivity activity = startOnGlobalRow("license");
        View content = activity.findViewById(android.R.id.content);
        assertNotNull(find(content, TextView.class, "No active license found"));
        shadowOf(Looper.getMainLooper()).idle();
        lastStarted();   // the start's own permission requests

        find(content, TextView.class, activity.getString(R.string.license_subscribe)).performClick();
        // The in-app sheet asks the screen's Play billing first: Play isn't on this machine, so no sheet.
        assertNotNull(activity.moduleManager.billing.billingClient);
        assertFalse(activity.moduleManager.billing.isReadyToPurchase());
        // The DMD2 app isn't installed: its store listing.
        assertEquals("market://details?id=com.renvaren.dmd2launcher", lastStarted().getDataString());
        controller.pause().resume();
        assertFalse(app.getSharedPreferences("dmd_license", 0).contains("pending_recheck_after_subscribe"));
        assertFalse(activity.moduleManager.licenseChecker.hasAnyEntitlement());
    }

    @Test
    public void onADmdUnitTheStartOffersToRegisterItAndTheRefusingRegistryLeavesItUnregistered() throws Exception {
        ShadowBuild.setManufacturer("Topicon");
        ShadowBuild.setModel("T865");
        ShadowBuild.setSerial("dmd-865-00042");
        HubUser rider = new HubUser();
        rider.setEmail("rider@example.com");
        new HubSessionStore(app).saveSession("tok", "refresh", rider);
        // An earlier registry answer: this serial is not on the rider's account.
        app.getSharedPreferences("dmd_device_registration", 0).edit()
                .putString("account_email", "rider@example.com").putString("status", "NOT_REGISTERED").apply();
        // The device registry (its stand-in) refuses every registration.
        standin.server.TestServer.start();
        try {
            MainActivity activity = start();
            View content = activity.findViewById(android.R.id.content);
            String register = activity.getString(R.string.device_registration_register);
            standin.server.TestServer.await(() -> find(content, TextView.class, register) != null);
            assertNotNull(find(content, TextView.class, activity.getString(R.string.device_registration_message, "\u20260042", "rider@example.com")));

            find(content, TextView.class, register).performClick();
            standin.server.TestServer.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.device_registration_refused, "registration_refused"), ShadowToast.getTextOfLatestToast());
            assertEquals(DeviceRegistrationManager.Status.NOT_REGISTERED, activity.moduleManager.deviceRegistrar.getStatus("rider@example.com"));
        } finally {
            standin.server.TestServer.stop();
            DeviceTrust.cachedVerdict = null;   // the unit's trust and serial are kept for the process
            Field serial = DmdDeviceSerial.class.getDeclaredField("cached");
            serial.setAccessible(true);
            serial.set(null, null);
        }
    }

    @Test
    public void aLanguagePickedInTheSettingsIsKeptAndTheScreenIsMadeAgainInIt() {
        MainActivity activity = startOnGlobalRow("localizations");
        find(activity.findViewById(android.R.id.content), TextView.class, "Deutsch").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", LocaleUtils.loadSavedLanguage(app));
        assertTrue("made again", controller.get() != activity);
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void onAUnitWithTheInstallerProxyTheStartHandsANewerSideAppToIt() throws Exception {
        PackageInfo proxy = new PackageInfo();
        proxy.packageName = "hk.topicon.utility.packageinstallerproxy";
        shadowOf(app.getPackageManager()).installPackage(proxy);
        // The side-app server (its stand-in) offers the mini launcher 2.0 (data/updates/apps_proxy.json).
        standin.server.TestServer.start();
        try {
            start();
            Intent[] handed = new Intent[1];
            standin.server.TestServer.await(() -> {
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    if (proxy.packageName.equals(i.getComponent().getPackageName())) handed[0] = i;
                }
                return handed[0] != null;
            });
            assertEquals("hk.topicon.utility.packageinstallerproxy.UPDATE", handed[0].getAction());
            assertEquals("minilauncher.apk", handed[0].getData().getLastPathSegment());
            // The proxy installs it: the updater sees the version and ends its cycle.
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.dmdnavigation.minilauncher";
            installed.versionName = "2.0";
            shadowOf(app.getPackageManager()).installPackage(installed);
        } finally {
            standin.server.TestServer.stop();
        }
    }

    @Test
    public void aSideAppOfferedAt1_10IsNewerThanTheInstalled1_9AndIsDownloaded() throws Exception {
        PackageInfo proxy = new PackageInfo();
        proxy.packageName = "hk.topicon.utility.packageinstallerproxy";
        shadowOf(app.getPackageManager()).installPackage(proxy);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.dmdnavigation.minilauncher";
        installed.versionName = "1.9";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // A fresh updater, not queued behind an earlier test's install wait.
        com.renvaren.dmdplayground.utils.SideAppUpdater.INSTANCE = null;
        // The side-app server offers the mini launcher 1.10, the release after the installed 1.9.
        standin.server.StandIn server = standin.server.TestServer.start();
        server.on("app.sideapps.example", "/api/apps_proxy.php", r -> standin.server.Response.json(
                "{\"minilauncher_version\": \"1.10\", \"minilauncher_apk_url\": \"https://api.sideapps.example/storage/uploads/minilauncher.apk\"}"));
        try {
            start();
            String download = "GET api.sideapps.example/storage/uploads/minilauncher.apk";
            standin.server.TestServer.await(() -> server.requests.contains(download));
            assertTrue("1.10 downloaded", server.requests.contains(download));
            installed.versionName = "1.10";
            shadowOf(app.getPackageManager()).installPackage(installed);
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /** A map warning found by the search opens its page in the map section, and the alarms the OBD settings. */
    @Test
    public void aMapWarningFoundBySearchOpensItsPageAndTheAlarmsTheObdSettings() {
        MainActivity activity = startOnSearchResult("wrong direction");
        View content = activity.findViewById(android.R.id.content);
        clickRow(content, "Screen flash");
        assertFalse(activity.moduleManager.trackWarnings.isWrongDirectionFlash());

        MapScreen.openSettings(activity.moduleManager);
        SettingsView menu = MapScreen.getSettingsView(activity.moduleManager);
        menu.startSearch("alarms");
        clickFirstClickable(menu.resultsContainer.getChildAt(0));
        assertNotNull(find(content, TextView.class, activity.getString(StringIds.battery_alerts_header)));
    }

    @Test
    public void theDisplayPageFoundBySearchLocksTheOrientationAndANewFontBuildsTheScreenAgainInIt() {
        // A setting found by the search opens its page.
        MainActivity activity = startOnSearchResult("orientation lock");
        View content = activity.findViewById(android.R.id.content);

        clickRow(content, activity.getString(ResourceIds2.Zr0));
        find(content, TextView.class, "Landscape").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        clickRow(content, activity.getString(ResourceIds2.Vc));
        find(content, TextView.class, activity.getString(FontPrefs.labelRes(FontPrefs.FAMILY_TEKO))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FontPrefs.FAMILY_TEKO, FontPrefs.getCurrentFamily());
        assertTrue("made again", controller.get() != activity);
    }

    @Test
    public void aMainThreadThatStopsAnsweringIsReportedWithTheStacks() throws Exception {
        start();
        // The watchdog is installed once a process, its state static: a test process has had other programs before.
        setWatchdog(true, Long.MIN_VALUE / 2);
        // Its tick waits on the main thread while the clock runs on without the main thread running it.
        Thread.sleep(1_500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        JSONObject report = null;
        for (int i = 0; i < 50 && report == null; i++) {
            Thread.sleep(100);
            File[] files = CrashReporter.getReportsDir().listFiles((d, n) -> n.startsWith("freeze_"));
            if (files == null || files.length == 0) continue;
            try {
                report = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
            } catch (org.json.JSONException stillBeingWritten) { }
        }
        assertNotNull(report);
        // Where the main thread was held: this test's wait.
        assertTrue(report.getJSONObject("context").getString("main_stack").contains("aMainThreadThatStopsAnswering"));
        setWatchdog(false, 0L);
    }

    private static void setWatchdog(boolean foreground, long lastFreezeAt) throws Exception {
        for (Object[] f : new Object[][] {{"foreground", foreground}, {"awaitingRecovery", false}, {"pendingTickPostedAt", 0L},
                {"lastFreezeAt", lastFreezeAt}}) {
            java.lang.reflect.Field field = MainThreadFreezeWatchdog.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
    }

    private static Intent lastStarted() {
        Intent last = null;
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) last = i;
        assertNotNull(last);
        return last;
    }

    private static boolean clickFirstClickable(View v) {
        if (v.hasOnClickListeners()) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickFirstClickable(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
