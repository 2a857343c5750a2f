package com.renvaren.dmd2launcher;

import static com.renvaren.dmd2launcher.MainTest.settle;
import static com.renvaren.dmd2launcher.MainTest.shows;
import static com.renvaren.dmd2launcher.MainTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.LocationServiceMode;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.LicenseVerifyAPI;
import com.renvaren.dmd2launcher.Utils.Information;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The launcher's jobs as a person reaches them from Main: the settings entries, the exit entry,
 *  the home settings and widgets, a shared link, the map's recorder and riding off with auto touch-lock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main")
public class MainJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unlock() {
        Information.SCREENTOUCH_LOCKED = false;
        LicenseVerifyAPI.DO_NOT_ALLOW = false;
        LicenseVerifyAPI.LICENSE_CHECKED = false;
    }

    private static PreferenceFragmentCompat settings(Main main) {
        return (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("Settings_Fragment");
    }

    /** Opens settings from the bottom menu and taps the entry with the key. */
    private static void tapSetting(Main main, String key) {
        tapMenu(main, MainTest.SETTINGS);
        assertTrue("settings entry " + key, settle(() -> settings(main) != null && settings(main).findPreference(key) != null));
        Preference entry = settings(main).findPreference(key);
        entry.performClick();
    }

    private static View dialogs(Main main) {
        return main.findViewById(R.id.dialogs);
    }

    private static boolean dialogShows(Main main, int id) {
        View v = dialogs(main).findViewById(id);
        return v != null && v.isShown();
    }

    private SharedPreferences profilePrefs(String profile) {
        return app.getSharedPreferences(app.getPackageName() + "_" + profile + "_preferences", Context.MODE_PRIVATE);
    }

    /** Another home app is the default, so the menu offers exit. */
    private void otherDefaultHome() {
        ComponentName home = new ComponentName("org.example.home", "org.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(1000);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    @org.junit.Before
    public void freshStorage() {
        // A thread left from the last test may have fixed the shared storage root on its folder, with its files:
        // each test starts, as a new process does, on its own storage with no path kept.
        org.robolectric.shadows.ShadowEnvironment.reset();
        com.renvaren.dmd2launcher.Utility.SDCardUtils.STORAGE_PATH = null;
    }

    @Test
    public void exitEntryClosesTheLauncherWhenItIsNotTheDefaultHome() {
        otherDefaultHome();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, MainTest.EXIT);
            assertTrue(settle(main::isFinishing));
        }
    }

    @Test
    public void settingsSwitchToTheSecondUserProfile() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "manage_user_profiles");
            assertTrue(settle(() -> dialogShows(main, R.id.dialog_items)));
            ViewGroup profiles = dialogs(main).findViewById(R.id.dialog_items);
            assertEquals(6, profiles.getChildCount());
            profiles.getChildAt(1).performClick();
            dialogs(main).findViewById(R.id.dialog_button_1).performClick();
            SharedPreferences base = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            assertTrue(settle(() -> "2".equals(base.getString("PREFERENCES_PROFILE_NAME", "1"))));
            // The launcher starts again on the second profile's settings file.
            assertTrue(settle(() -> "2".equals(Main.PREFERENCES_PROFILE_NAME)));
        }
    }

    @Test
    public void settingsOpenTheMenuEditor() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "organize_menu");
            assertTrue(settle(() -> shows(main, R.id.views_container, R.id.recyclerView)));
            androidx.recyclerview.widget.RecyclerView sorter = main.findViewById(R.id.views_container).findViewById(R.id.recyclerView);
            assertEquals("the menu's seven entries", 7, sorter.getAdapter().getItemCount());
        }
    }

    @Test
    public void switchingOnNotificationPopupsAndLeavingSettingsAtOnceStillAsksForNotificationAccess() {
        profilePrefs("1").edit().putBoolean("notification_popup", false).commit();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "notification_popup");
            // The rider goes straight to the map; the access check runs 500 ms after the switch.
            tapMenu(main, MainTest.MAP);
            assertTrue(settle(() -> settings(main) == null));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Intent asked = shadowOf(app).getNextStartedActivity();
            assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", asked == null ? null : asked.getAction());
        }
    }

    @Test
    public void backupZipsTheSettingsAndRestoringItBringsThemBack() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            profilePrefs("1").edit().putString("backup_probe", "before").commit();
            tapSetting(main, "backup_now");
            // The zip is handed to the share chooser.
            Intent[] chooser = {null};
            assertTrue(settle(() -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) next = shadowOf(main).getNextStartedActivity();
                if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
                return chooser[0] != null;
            }));
            File zip = findZip(app.getExternalFilesDir(null).getParentFile());
            assertNotNull("backup zip written", zip);
            List<String> names = new ArrayList<>();
            try (ZipFile z = new ZipFile(zip)) {
                z.stream().map(ZipEntry::getName).forEach(names::add);
            }
            assertTrue(names.toString(), names.contains("Backup/Preferences/com.renvaren.dmd2launcher_1_preferences.xml"));

            // Settings change, then the backup is opened (import) and restored.
            profilePrefs("1").edit().putString("backup_probe", "after").commit();
            tapSetting(main, "import_now");
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
            shadowOf(main).receiveResult(open, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
            File prefsFile = new File(app.getDataDir(), "shared_prefs/com.renvaren.dmd2launcher_1_preferences.xml");
            assertTrue(settle(() -> read(prefsFile).contains(">before<")));
            // The restore's worker ends by scheduling the program's restart (it exits the process): the test waits
            // for the worker, without running the main thread, and ends before the restart is due.
            android.content.SharedPreferences transition =
                    app.getSharedPreferences("_preferences_transition", android.content.Context.MODE_PRIVATE);
            for (int i = 0; i < 200 && !transition.getBoolean("restore_reset_downloadedmaps", false); i++) Thread.sleep(50);
            assertTrue(transition.getBoolean("restore_reset_downloadedmaps", false));
            Thread.sleep(200);
        }
    }

    private static File findZip(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isDirectory()) {
                File found = findZip(f);
                if (found != null) return found;
            } else if (f.getName().endsWith(".zip") && f.getParentFile().getName().equals("Backups")) {
                return f;
            }
        }
        return null;
    }

    private static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The screen's fragment under the tag, once it holds the entry with the key. */
    private static PreferenceFragmentCompat screen(Main main, String tag, String key) {
        assertTrue(tag, settle(() -> main.getSupportFragmentManager().findFragmentByTag(tag) instanceof PreferenceFragmentCompat
                && ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag(tag)).findPreference(key) != null));
        return (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void theTpmsSetupsStatusBarSwitchPutsTheFrontTyresPressureThere() {
        frontTyreSensorInRange();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "setup_tpms");
            screen(main, "TPMS_Settings_Fragment", "tpms_show_on_status_bar").findPreference("tpms_show_on_status_bar").performClick();
            assertTrue(profilePrefs("1").getBoolean("tpms_show_on_status_bar", false));
            // The reading replaces the connection icons' text, the list's default.
            TextView online = main.findViewById(R.id.online_text);
            assertTrue(settle(() -> online.getText().toString().startsWith("F 3.5")));
        }
    }

    @Test
    public void settingsOpenTheRemoteControllerSetup() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "setup_remote_controller");
            assertTrue(settle(() -> dialogShows(main, R.id.widget_image_preview) && dialogShows(main, R.id.help_button)));
        }
    }

    @Test
    public void aDmdRemote4KeyMappedInTheSetupTurnsTheHomeWidget() {
        // The rider mapped the home's "Next Left Widget" (slot 2) to the remote's button 1; the left
        // panel's second widget is a phone's default, the trip computer. The remote's keys come
        // through the wired-devices app.
        profilePrefs("1").edit().putInt("ControllerHomeKey2", android.view.KeyEvent.KEYCODE_BUTTON_1).commit();
        try (ActivityController<Main> controller = startWithLeftWidget(5)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.sensor2_container)));
            for (int press = 0; press < 2; press++) {
                // The first press puts the controller's focus on the left panel, the second turns it.
                app.sendBroadcast(new Intent("com.renvaren.wireddevices.keypress").putExtra("key_press", android.view.KeyEvent.KEYCODE_BUTTON_1).putExtra("deviceName", "Remote4"));
                app.sendBroadcast(new Intent("com.renvaren.wireddevices.keypress").putExtra("key_release", android.view.KeyEvent.KEYCODE_BUTTON_1).putExtra("deviceName", "Remote4"));
                long until = SystemClock.uptimeMillis() + 1000;
                settle(() -> SystemClock.uptimeMillis() > until);
            }
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.avg_speed_value)));
        }
    }

    @Test
    public void thePowerBoxSettingsShowTheSwitchNamesAndSetIdleDetection() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            profilePrefs("1").edit().putString("powerbox_switchname_2", "Fog lights").commit();
            tapSetting(main, "setup_powerbox");
            PreferenceFragmentCompat powerBox = screen(main, "PowerBox_Settings_Fragment", "powerbox_idle_state");
            assertEquals("Fog lights", powerBox.findPreference("profile1_sw2").getTitle().toString());
            assertEquals("Switch 3", powerBox.findPreference("profile1_sw3").getTitle().toString());
            // Idle detection chosen on the screen reaches the PowerBox.
            androidx.preference.ListPreference idle = powerBox.findPreference("powerbox_idle_state");
            assertTrue(idle.callChangeListener("true"));
            idle.setValue("true");
            assertTrue(settle(() -> "true".equals(profilePrefs("1").getString("powerbox_idle_state", "false"))));
        }
    }

    @Test
    public void choosingPortraitInTheOrientationListLocksTheScreen() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "locked_screen_orientation");
            // The list's dialog hands the chosen value to the entry as it closes.
            androidx.preference.ListPreference list = settings(main).findPreference("locked_screen_orientation");
            if (list.callChangeListener("3")) list.setValue("3");
            assertTrue(settle(() -> main.getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        }
    }

    @Test
    public void updateCheckAsksForAConnectionWhenOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "update_check_now");
            assertTrue(settle(() -> app.getString(R.string.connect_to_internet).equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void anUpdateTheHubOffersIsDownloadedWhenTheRiderAccepts() throws Exception {
        // The update portal (the stand-in's data folder) offers a newer launcher.
        standin.server.StandIn server = standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            onWifi(main);
            tapSetting(main, "update_check_now");
            assertTrue(String.valueOf(server.requests), settle(() -> dialogShows(main, R.id.dialog_message)
                    && ((TextView) dialogs(main).findViewById(R.id.dialog_message)).getText().toString().endsWith("Faster maps")));
            dialogs(main).findViewById(R.id.dialog_button_1).performClick();
            android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            assertTrue(settle(() -> shadowOf(downloads).getRequestCount() == 1));
        }
    }


    @Test
    public void aSharedGoogleMapsLinkOpensTheMapAtThePlace() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, MainTest.MAP);
            assertTrue(settle(() -> shows(main, R.id.map_container, R.id.TopButtonsBox)));
            // A person shares a Google Maps place to the running launcher: the map offers the
            // place's long-press actions (navigate, save, share).
            controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://maps.google.com/?q=38.72000,-9.14000"));
            assertTrue(settle(() -> main.findViewById(R.id.dialog_distance) != null && main.findViewById(R.id.dialog_distance).isShown()));
        }
    }

    @Test
    public void aSharedGoogleMapsViewLinkOpensTheMapAtItsCentre() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            settle(() -> false);
            controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://www.google.com/maps/@41.1496,-8.6110,15z"));
            assertTrue(settle(() -> main.findViewById(R.id.dialog_distance) != null && main.findViewById(R.id.dialog_distance).isShown()));
        }
    }

    private static Location fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(4f);
        l.setAltitude(50);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Starts Main with the GPS on and fine location granted, so LocationDMD takes the fixes. */
    private ActivityController<Main> startWithGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** Rides north at the speed, one fix each step, letting the shell take each. */
    private void ride(int fixes, float speed) {
        ride(fixes, speed, 0.0002);
    }

    /** Rides north at the speed, the fixes the degrees of latitude apart. */
    private void ride(int fixes, float speed, double step) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            shadowOf(lm).simulateLocation(fix(38.72 + i * step, -9.14, speed));
            settle(() -> false);
        }
    }

    @Test
    public void ridingOffLocksTheScreenTouch() {
        profilePrefs("1").edit().putBoolean("map_lock_on_move", true).commit();
        try (ActivityController<Main> controller = startWithGps()) {
            // Above 3 m/s the lock follows the tenth fix.
            ride(12, 12f);
            assertTrue(Information.SCREENTOUCH_LOCKED);
            boolean sent = false;
            for (Intent b : shadowOf(app).getBroadcastIntents()) {
                sent |= "com.renvaren.dmd2launcher.queries".equals(b.getAction()) && "lock".equals(b.getStringExtra("action"));
            }
            assertTrue("lock broadcast", sent);
        }
    }

    @Test
    public void theSpeedWidgetShowsTheRidersSpeed() {
        // The speed widget (id 0) in the left slot.
        profilePrefs("1").edit().putInt("main_left_widget_1", 0).commit();
        try (ActivityController<Main> controller = startWithGps()) {
            Main main = controller.get();
            ride(3, 12f);
            TextView speed = main.findViewById(R.id.indicator1_value);
            assertNotNull(speed);
            // 12 m/s is 43 km/h.
            assertTrue(speed.getText().toString(), settle(() -> speed.getText().toString().startsWith("43")));
        }
    }

    @Test
    public void aDmd2ButtonClosesTheLauncher() {
        // On a DMD2 tablet (system app, DMD model) the launcher takes the buttons app's actions.
        ShadowBuild.setModel("DMD-T865");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            settle(() -> false);
            app.sendBroadcast(new Intent("com.renvaren.wireddevices.actions").putExtra("action", 999));
            assertTrue(settle(main::isFinishing));
        }
    }

    @Test
    public void thePiracyCheckRefusesASideLoadedInstallAndPassesAStoreInstall() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            assertTrue(LicenseVerifyAPI.LICENSE_CHECKED);
            assertTrue("side-loaded", LicenseVerifyAPI.DO_NOT_ALLOW);
        }
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            assertTrue("from the store", !LicenseVerifyAPI.DO_NOT_ALLOW);
        }
    }

    @Test
    public void theStatusBarShowsTheTime() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            TextView clock = main.findViewById(R.id.clock_text);
            // The layout's placeholder gives way to the time of day.
            assertTrue(clock.getText().toString(), settle(() -> clock.getText().toString().matches(".*\\d:\\d\\d.*")));
        }
    }

    @Test
    public void switchingOnIphoneNotificationsConnectsToThePairedIphone() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice iphone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(adapter).setBondedDevices(java.util.Set.of(iphone));
        profilePrefs("1").edit().putString("notification_remote_ios_device_select", "AA:BB:CC:DD:EE:01").commit();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "notification_remote_ios");
            // The launcher opens its notification link (ANCS over GATT) to the chosen iPhone.
            assertTrue(settle(() -> !shadowOf(iphone).getBluetoothGatts().isEmpty()));
        }
    }

    @Test
    public void aGpxFileSentOverBluetoothWithItsHeaderInOneReadIsReceivedWholeAndImported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            RootViewManager root = org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "getRootViewManager");
            Object server = root.getNotificationMainActivity().getRemoteNotificationsManager();
            // The launcher listens for the phone app; the phone connects and sends the header and the file in one go.
            assertTrue(settle(() -> org.robolectric.util.ReflectionHelpers.getField(server, "serverSocket") != null));
            android.bluetooth.BluetoothSocket socket = shadowOf((android.bluetooth.BluetoothServerSocket) org.robolectric.util.ReflectionHelpers.getField(server, "serverSocket"))
                    .deviceConnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"));
            byte[] gpx = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"phone\"><trk><name>Track</name><trkseg>"
                    + "<trkpt lat=\"38.72\" lon=\"-9.14\"/><trkpt lat=\"38.73\" lon=\"-9.15\"/></trkseg></trk></gpx>\n").getBytes("UTF-8");
            java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
            sent.write(("DMD-FILE-START!/sdcard/x/track.gpx," + gpx.length).getBytes("UTF-8"));
            sent.write(0);
            sent.write(gpx);
            shadowOf(socket).getInputStreamFeeder().write(sent.toByteArray());
            File storage = ((ModulesController) org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "getModulesController")).getStorageDir();
            File received = new File(storage, "track.gpx");
            File imported = new File(storage, "User/GPX/Imported/track.gpx");
            assertTrue(settle(() -> imported.exists() && imported.length() == gpx.length));
            org.junit.Assert.assertArrayEquals(gpx, java.nio.file.Files.readAllBytes(received.toPath()));
            org.junit.Assert.assertArrayEquals(gpx, java.nio.file.Files.readAllBytes(imported.toPath()));
        }
    }

    /** Notification access granted, so no request for it stands in the dialog queue. */
    private void grantNotificationAccess() {
        ComponentName listener = new ComponentName(app, com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService.class);
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
    }

    @Test
    public void aFallAlertFromTheSosAppShowsTheSosDialog() {
        // Notification access is granted and the listener service runs beside the launcher.
        grantNotificationAccess();
        com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService service =
                Robolectric.buildService(com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService.class).create().get();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            settle(() -> false);
            android.app.Notification alert = new android.app.Notification.Builder(app, "sos")
                    .setContentTitle("SOS").setContentText("FALL-ALERT! Rider down https://maps.google.com/?q=38.7200,-9.1400").build();
            service.onNotificationPosted(new android.service.notification.StatusBarNotification("org.example.sos", "org.example.sos", 1, null,
                    0, 0, 0, alert, android.os.Process.myUserHandle(), System.currentTimeMillis()));
            String message = app.getString(R.string.fall_alert_message);
            assertTrue(settle(() -> {
                TextView shown = dialogs(main).findViewById(R.id.dialog_message);
                return shown != null && shown.isShown() && shown.getText().toString().startsWith(message);
            }));
        }
    }

    /** The tablet is on Wi-Fi, as seen from the application and from Main. */
    private void onWifi(Main main) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        for (Context context : new Context[]{app, main}) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setDefaultNetworkActive(true);
            android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        }
    }

    @Test
    public void aDeviceConfigurationUpdateFromTheTabletIsInstalledWhenTheRiderAccepts() {
        grantNotificationAccess();
        com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService service =
                Robolectric.buildService(com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService.class).create().get();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            onWifi(main);
            settle(() -> false);
            // The DMD tablet's remote-control app announces a new configuration; its notification opens the installer.
            Intent installer = new Intent("org.example.INSTALL_CONFIGURATION");
            android.app.Notification update = new android.app.Notification.Builder(app, "updates")
                    .setContentTitle("DMD device").setContentText("A new configuration is available")
                    .setContentIntent(android.app.PendingIntent.getActivity(app, 0, installer, android.app.PendingIntent.FLAG_IMMUTABLE)).build();
            service.onNotificationPosted(new android.service.notification.StatusBarNotification("hk.topicon.remotecontrol", "hk.topicon.remotecontrol", 2, null,
                    0, 0, 0, update, android.os.Process.myUserHandle(), System.currentTimeMillis()));
            String message = app.getString(R.string.dmd_device_update_configuration_dialog_message);
            assertTrue(settle(() -> dialogShows(main, R.id.dialog_message)
                    && message.contentEquals(((TextView) dialogs(main).findViewById(R.id.dialog_message)).getText())));
            dialogs(main).findViewById(R.id.dialog_button_1).performClick();
            assertTrue(settle(() -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                return next != null && installer.getAction().equals(next.getAction());
            }));
        }
    }

    @Test
    public void aDmd2EditionKeyTheShopDoesNotConfirmIsRefused() {
        // A partner tablet that may carry a DMD2 Edition key offers to redeem one.
        ShadowBuild.setModel("TRIPLTEK T93");
        grantNotificationAccess();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "redeem_license");
            assertTrue(settle(() -> dialogShows(main, R.id.dialog_button_1)));
            TextView yes = dialogs(main).findViewById(R.id.dialog_button_1);
            assertEquals(app.getString(R.string.yes), yes.getText().toString());
            yes.performClick();
            assertTrue(settle(() -> dialogShows(main, R.id.dialog_input_1)));
            ((TextView) dialogs(main).findViewById(R.id.dialog_input_1)).setText("ABCD-1234");
            dialogs(main).findViewById(R.id.dialog_button_1).performClick();
            // The licence shop gives no confirmation here: the key stays unactivated.
            String refused = app.getString(R.string.roadbook_purchase_key_activate_error_message);
            assertTrue(settle(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
            SharedPreferences base = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            assertEquals("ABCD-1234", base.getString("dmd2_edition_key", ""));
            assertTrue(!base.getBoolean("dmd2_edition_activated_thork", true));
        }
    }

    @Test
    public void startingARecordingShowsTheRecorderButtonOnTheMap() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, MainTest.MAP);
            assertTrue(settle(() -> shows(main, R.id.map_container, R.id.TopButtonsBox)));
            View gpx = main.findViewById(R.id.map_container).findViewById(R.id.button_gpx);
            gpx.performLongClick();
            assertTrue(settle(() -> main.findViewById(R.id.record_button) != null && main.findViewById(R.id.record_button).isShown()));
            main.findViewById(R.id.record_button).performClick();
            // The recorder tells the map its state: the map's recorder button shows.
            assertTrue(settle(() -> shows(main, R.id.map_container, R.id.button_recorder)));
        }
    }

    @Test
    public void theOpenRecorderBoxCountsThePointsAsTheyAreRecorded() {
        try (ActivityController<Main> controller = startWithGps()) {
            Main main = controller.get();
            tapMenu(main, MainTest.MAP);
            assertTrue(settle(() -> shows(main, R.id.map_container, R.id.TopButtonsBox)));
            main.findViewById(R.id.map_container).findViewById(R.id.button_gpx).performLongClick();
            assertTrue(settle(() -> main.findViewById(R.id.record_button) != null && main.findViewById(R.id.record_button).isShown()));
            main.findViewById(R.id.record_button).performClick();
            assertTrue(settle(() -> shows(main, R.id.map_container, R.id.button_recorder)));
            // The box stays open as the rider moves off: the first fix is the trip's baseline, the next three are recorded.
            ride(4, 12f);
            TextView points = main.findViewById(R.id.points_number_value);
            String three = "3 " + app.getString(R.string.map_gpx_recorder_dialog_points_short);
            assertTrue(points.getText().toString(), settle(() -> three.contentEquals(points.getText())));
        }
    }

    @Test
    public void homeSettingsPutThePickedWidgetInTheLeftSlot() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> main.findViewById(R.id.main_settings_icon) != null));
            main.findViewById(R.id.main_settings_icon).performClick();
            assertTrue(settle(() -> main.findViewById(R.id.left_panel_selected_widget_image) != null
                    && main.findViewById(R.id.left_panel_selected_widget_image).isShown()));
            main.findViewById(R.id.left_panel_selected_widget_image).performClick();
            assertTrue(settle(() -> dialogShows(main, R.id.appsGrid)));
            ListView list = dialogs(main).findViewById(R.id.appsGrid);
            int odometer = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((WidgetData) list.getAdapter().getItem(i)).getWidgetType() == WidgetData.WidgetType.odometer) odometer = i;
            }
            assertTrue("odometer offered for the left slot", odometer >= 0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            list.performItemClick(null, odometer, odometer);
            // The picker's save button.
            dialogs(main).findViewById(R.id.button_1).performClick();
            String name = WidgetData.getWidgetLongName(app, WidgetData.WidgetType.odometer);
            TextView chosen = main.findViewById(R.id.left_panel_select_widget_name);
            assertTrue(settle(() -> name.contentEquals(chosen.getText())));
            main.findViewById(R.id.back_button_box).performClick();
            TextView left = main.findViewById(R.id.left_title);
            String shortName = WidgetData.getWidgetShortName(app, WidgetData.WidgetType.odometer);
            assertTrue(settle(() -> shortName.contentEquals(left.getText())));
        }
    }

    @Test
    public void aSystemWidgetPickedForTheLeftSlotShowsThere() {
        android.appwidget.AppWidgetProviderInfo clock = new android.appwidget.AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        clock.providerInfo = new android.content.pm.ActivityInfo();
        clock.providerInfo.packageName = "com.example.clock";
        clock.providerInfo.name = "com.example.clock.ClockWidget";
        clock.providerInfo.nonLocalizedLabel = "Clock";
        clock.providerInfo.applicationInfo = new ApplicationInfo();
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).addInstalledProvider(clock);
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        try (ActivityController<Main> controller = startWithLeftWidget(9)) {
            Main main = controller.get();
            View add = main.findViewById(R.id.left_widget_container).findViewById(R.id.add_widget);
            assertTrue(settle(() -> add.isShown()));
            // Robolectric's widget host allocates 0 unless told otherwise; a device's host starts at 1.
            Object manager = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "getModulesController"), "getSystemWidgetManager");
            shadowOf((android.appwidget.AppWidgetHost) org.robolectric.util.ReflectionHelpers.getField(manager, "appWidgetHost")).setAppWidgetIdToAllocate(1);
            add.performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = null;
            for (int i = 0; i < 50 && pick == null; i++) {
                settle(() -> true);
                pick = shadowOf(main).getNextStartedActivityForResult();
            }
            Activity picker = Robolectric.buildActivity(com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.WidgetPickerActivity.PickAppWidgetActivity.class, pick.intent).setup().get();
            ListView providers = (ListView) shadowOf(picker).getContentView();
            providers.performItemClick(providers, 0, 0);
            shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            assertTrue(settle(() -> main.findViewById(R.id.left_widget_container).findViewById(R.id.widget_container) instanceof ViewGroup
                    && ((ViewGroup) main.findViewById(R.id.left_widget_container).findViewById(R.id.widget_container)).getChildAt(0) instanceof android.appwidget.AppWidgetHostView));
        }
    }

    /** Starts Main with the widget of the id in the left slot. */
    private ActivityController<Main> startWithLeftWidget(int id) {
        profilePrefs("1").edit().putInt("main_left_widget_1", id).commit();
        return startWithGps();
    }

    @Test
    public void theNumericSensorsWidgetShowsTheAltitude() {
        // Numeric sensors (id 5): by default slot 2 is the GPS altitude, slot 3 the heading.
        try (ActivityController<Main> controller = startWithLeftWidget(5)) {
            Main main = controller.get();
            ride(3, 12f);
            View slot = main.findViewById(R.id.left_widget_container).findViewById(R.id.sensor2_container);
            TextView altitude = slot.findViewById(R.id.indicator1_value);
            // The fixes are 50 m above the ellipsoid; the geoid lies about 53 m above it at Lisbon.
            assertTrue(altitude.getText().toString(), settle(() -> "-3m".equals(altitude.getText().toString())));
            TextView label = main.findViewById(R.id.left_widget_container).findViewById(R.id.sensor2_name);
            assertEquals(app.getString(R.string.widget_info_gps_altitude_label), label.getText().toString());
        }
    }

    @Test
    public void savingTheSensorPickerUnchangedKeepsTheSlotsSensor() {
        // Numeric sensors (id 5), with the trip distance (sensor 5) chosen before for slot 2.
        profilePrefs("1").edit().putInt("info_widget_left_panel_1_2", 5).commit();
        try (ActivityController<Main> controller = startWithLeftWidget(5)) {
            Main main = controller.get();
            View widget = main.findViewById(R.id.left_widget_container);
            TextView label = widget.findViewById(R.id.sensor2_name);
            String tripDistance = app.getString(R.string.home_widget_trip_distance);
            assertTrue(settle(() -> tripDistance.contentEquals(label.getText())));
            widget.findViewById(R.id.sensor2_box).performClick();
            assertTrue(settle(() -> dialogShows(main, R.id.appsGrid)));
            // The picker's save button, the highlighted choice left as it is.
            dialogs(main).findViewById(R.id.button_1).performClick();
            assertTrue(settle(() -> !dialogShows(main, R.id.appsGrid)));
            assertEquals(5, profilePrefs("1").getInt("info_widget_left_panel_1_2", 0));
            View slot = widget.findViewById(R.id.sensor2_container);
            assertTrue(settle(() -> slot.findViewById(R.id.indicator1_value) != null));
        }
    }

    @Test
    public void theRpmAndFuelBarsShowInTheirSlots() {
        // RPM bar (id 3) on the left, fuel bar (id 18) on the right.
        profilePrefs("1").edit().putInt("main_right_widget_1", 18).putBoolean("use_wonderlinq", true).commit();
        try (ActivityController<Main> controller = startWithLeftWidget(3)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.rpmBar) && shows(main, R.id.right_widget_container, R.id.rpmBar)));
            assertEquals("RPM", ((TextView) main.findViewById(R.id.left_widget_container).findViewById(R.id.rpmUnit)).getText().toString());
            assertEquals("FUEL", ((TextView) main.findViewById(R.id.right_widget_container).findViewById(R.id.rpmUnit)).getText().toString());
            // The engine speed that the OBD link reads (here WunderLinq's broadcast) fills the RPM bar.
            TextView rpm = main.findViewById(R.id.left_widget_container).findViewById(R.id.rpmVal);
            Intent data = new Intent("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE").putExtra("rpm", 5100);
            assertTrue(settle(() -> {
                app.sendBroadcast(data);
                return "5100".contentEquals(rpm.getText());
            }));
        }
    }

    @Test
    public void turningTheLeftPanelToAnEmptySlotKeepsTheBottomSlot() {
        // The left panel's third widget is the empty one; the bottom slot holds the RPM bar.
        profilePrefs("1").edit().putInt("main_left_widget_3", 13).commit();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.bottom, R.id.rpmBar)));
            // Back from the first widget wraps round to the third.
            main.findViewById(R.id.left_top_left).performClick();
            String empty = WidgetData.getWidgetShortName(app, WidgetData.WidgetType.empty);
            TextView left = main.findViewById(R.id.left_title);
            assertTrue(settle(() -> empty.contentEquals(left.getText())));
            long until = SystemClock.uptimeMillis() + 1000;
            settle(() -> SystemClock.uptimeMillis() > until);
            Object home = ((ModulesController) org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "getModulesController")).getHomeManager();
            assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getField(home, "bottomSlotHidden"));
        }
    }

    /** The front tyre's sensor, paired before, advertises 3.50 bar. */
    private void frontTyreSensorInRange() {
        profilePrefs("1").edit().putString("tpms_sensor_bike_front_id", "A1B2C3D4E5F6").commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice sensor = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(sensor).setName("DMDSSR");
        // The sensor's advertisement: service EEFD, then its 13-byte record (id, 3.50 bar, type 8, 28 C).
        byte[] advert = {3, 0x03, (byte) 0xFD, (byte) 0xEE, 14, (byte) 0xFF, 0, 1, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3,
                (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 0x5E, 0x01, 0, (byte) 0x85, 0x50};
        android.bluetooth.le.ScanRecord record = org.robolectric.util.ReflectionHelpers.callStaticMethod(android.bluetooth.le.ScanRecord.class,
                "parseFromBytes", org.robolectric.util.ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(sensor, record, -60, 0));
    }

    @Test
    public void theTpmsWidgetShowsTheFrontTyresPressureFromItsSensor() {
        // TPMS widget (id 16) on the left; the front tyre's sensor was paired before.
        frontTyreSensorInRange();
        try (ActivityController<Main> controller = startWithLeftWidget(16)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.tpms_front_left)));
            TextView front = main.findViewById(R.id.left_widget_container).findViewById(R.id.tpms_front_left);
            assertTrue(settle(() -> "3.5".contentEquals(front.getText())));
            assertEquals("Bar", ((TextView) main.findViewById(R.id.tpms_unit)).getText().toString());
        }
    }

    @Test
    public void turningThePowerBoxWidgetAwayTakesItOffThePowerBoxsListeners() {
        // PowerBox widget (id 17) on the left; the panel's back button turns to another widget.
        try (ActivityController<Main> controller = startWithLeftWidget(17)) {
            Main main = controller.get();
            ModulesController modules = org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "getModulesController");
            List<?> listeners = org.robolectric.util.ReflectionHelpers.getField(modules.getPowerBoxManager(), "listeners");
            assertTrue(settle(() -> listeners.size() == 1));
            main.findViewById(R.id.left_top_left).performClick();
            String powerBox = app.getString(R.string.home_widget_powerbox_title);
            TextView left = main.findViewById(R.id.left_title);
            assertTrue(settle(() -> !powerBox.contentEquals(left.getText())));
            assertTrue(settle(listeners::isEmpty));
        }
    }

    @Test
    public void theMediaControlRaisesTheVolume() {
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
        try (ActivityController<Main> controller = startWithLeftWidget(7)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.media_play_pause_box)));
            main.findViewById(R.id.media_volume_up_box).performClick();
            assertTrue(settle(() -> audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) > 3));
        }
    }

    @Test
    public void theNotificationsListShowsWhenThereIsNone() {
        try (ActivityController<Main> controller = startWithLeftWidget(8)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.notificationsGrid)
                    && shows(main, R.id.left_widget_container, R.id.no_notification_text)));
        }
    }

    @Test
    public void theMapActivityWidgetShowsTheRidersSpeed() {
        // Map activity (id 12): speed, road name and place slots beside the route.
        try (ActivityController<Main> controller = startWithLeftWidget(12)) {
            Main main = controller.get();
            ride(3, 12f);
            TextView speed = main.findViewById(R.id.left_widget_container).findViewById(R.id.indicator1_value);
            assertTrue(settle(() -> speed.getText().toString().startsWith("43")));
        }
    }

    @Test
    public void aPostedNotificationShowsInTheNotificationsList() {
        // The chat app is installed: the launcher lists it and takes its notifications.
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
        grantNotificationAccess();
        com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService service =
                Robolectric.buildService(com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService.class).create().get();
        try (ActivityController<Main> controller = startWithLeftWidget(8)) {
            Main main = controller.get();
            settle(() -> false);
            android.app.Notification message = new android.app.Notification.Builder(app, "chat")
                    .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("Ana").setContentText("At the fuel station").build();
            service.onNotificationPosted(new android.service.notification.StatusBarNotification("org.example.chat", "org.example.chat", 7, null,
                    0, 0, 0, message, android.os.Process.myUserHandle(), System.currentTimeMillis()));
            ListView list = main.findViewById(R.id.left_widget_container).findViewById(R.id.notificationsGrid);
            assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Ana", ((TextView) row.findViewById(R.id.notification_title)).getText().toString());
            assertEquals("At the fuel station", ((TextView) row.findViewById(R.id.notification_text)).getText().toString());
        }
    }

    @Test
    public void switchingAllAppsOffInTheSelectionTakesThemOutOfTheNotificationFilter() {
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
        grantNotificationAccess();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            java.util.function.Supplier<List<String>> filter = () -> {
                ModulesController modules = org.robolectric.util.ReflectionHelpers.getField(main, "modulesController");
                return modules == null ? null : org.robolectric.util.ReflectionHelpers.getField(modules.getNotificationServiceManager(), "filteredApps");
            };
            assertTrue(settle(() -> filter.get() != null && filter.get().contains("org.example.chat")));
            tapSetting(main, "notification_apps_selection");
            assertTrue(settle(() -> dialogShows(main, R.id.appsList)));
            // The toggle-all button's first press switches every app off.
            dialogs(main).findViewById(R.id.button_1).performClick();
            assertTrue(settle(() -> !filter.get().contains("org.example.chat")));
        }
    }

    @Test
    public void sentToTheBackgroundTheLocationServiceTakesOver() {
        otherDefaultHome();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapSetting(main, "dmd_run_as_service");
            assertTrue(profilePrefs("1").getBoolean("dmd_run_as_service", false));
            tapMenu(main, MainTest.EXIT);
            assertTrue(settle(() -> dialogShows(main, R.id.dialog_button_2)));
            Button toBack = dialogs(main).findViewById(R.id.dialog_button_2);
            assertEquals(app.getString(R.string.exit_confirm_dialog_send_to_background), toBack.getText().toString());
            toBack.performClick();
            // The launcher goes to the back: the system stops it, and the location service starts.
            controller.pause().stop();
            // It waits two seconds for the launcher to come back first.
            assertTrue(settle(() -> shadowOf(app).peekNextStartedService() != null)
                    || settle(() -> shadowOf(app).peekNextStartedService() != null));
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(LocationServiceMode.ACTION_START, start.getAction());
            LocationServiceMode service = Robolectric.buildService(LocationServiceMode.class, start).create().startCommand(0, 1).get();
            assertNotNull("tracks in the foreground", shadowOf(service).getLastForegroundNotification());
        }
    }

    @Test
    public void theSystemWidgetsSlotOffersToAddAWidget() {
        try (ActivityController<Main> controller = startWithLeftWidget(9)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.add_widget)
                    && shows(main, R.id.left_widget_container, R.id.widget_container)));
        }
    }

    @Test
    public void aPickedSystemWidgetShowsInItsSlot() {
        // An installed app offers a widget; the launcher may bind widgets.
        android.appwidget.AppWidgetProviderInfo weather = new android.appwidget.AppWidgetProviderInfo();
        weather.provider = new ComponentName("org.example.weather", "org.example.weather.Widget");
        weather.initialLayout = android.R.layout.simple_list_item_1;
        weather.providerInfo = new android.content.pm.ActivityInfo();
        weather.providerInfo.packageName = "org.example.weather";
        weather.providerInfo.name = "org.example.weather.Widget";
        weather.providerInfo.nonLocalizedLabel = "Weather";
        weather.providerInfo.applicationInfo = new ApplicationInfo();
        weather.providerInfo.applicationInfo.packageName = "org.example.weather";
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(app);
        shadowOf(widgets).addInstalledProvider(weather);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        try (ActivityController<Main> controller = startWithLeftWidget(9)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.add_widget)));
            // The widget host hands out id 7 (Robolectric's host hands out 0 unless told).
            Object host = org.robolectric.util.ReflectionHelpers.getField(
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "getModulesController"), "systemWidgetManager");
            shadowOf((android.appwidget.AppWidgetHost) org.robolectric.util.ReflectionHelpers.getField(host, "appWidgetHost")).setAppWidgetIdToAllocate(7);
            main.findViewById(R.id.left_widget_container).findViewById(R.id.add_widget).performClick();
            assertTrue(settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            // The picker lists the widget; the rider takes it.
            try (ActivityController<com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.WidgetPickerActivity.PickAppWidgetActivity> picker =
                         Robolectric.buildActivity(com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.WidgetPickerActivity.PickAppWidgetActivity.class, pick.intent).setup()) {
                ListView offered = (ListView) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
                assertEquals("Weather", offered.getAdapter().getItem(0));
                offered.performItemClick(null, 0, 0);
                assertTrue(picker.get().isFinishing());
                shadowOf(main).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
            }
            assertTrue(settle(() -> {
                ViewGroup slot = main.findViewById(R.id.left_widget_container).findViewById(R.id.widget_container);
                return slot.getChildCount() == 1 && slot.getChildAt(0) instanceof android.appwidget.AppWidgetHostView;
            }));
        }
    }

    @Test
    public void theFavouriteAppsAndPlacesWidgetsShowTheirSixSlots() {
        // Favourite apps (id 4) on the left, favourite places (id 15) on the right.
        profilePrefs("1").edit().putInt("main_right_widget_1", 15).commit();
        try (ActivityController<Main> controller = startWithLeftWidget(4)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.app6_box)
                    && shows(main, R.id.right_widget_container, R.id.app6_box)));
        }
    }

    @Test
    public void theBigClockWidgetShowsTheTime() {
        // Clock (id 10) in the left slot.
        try (ActivityController<Main> controller = startWithLeftWidget(10)) {
            Main main = controller.get();
            TextView clock = main.findViewById(R.id.left_widget_container).findViewById(R.id.clock_val);
            assertTrue(clock.getText().toString(), settle(() -> clock.getText().toString().matches(".*\\d:\\d\\d.*")));
        }
    }

    @Test
    public void theHeadingWidgetShowsTheDirectionOfTravel() {
        // Heading (id 6) in the left slot; the rider heads east.
        try (ActivityController<Main> controller = startWithLeftWidget(6)) {
            Main main = controller.get();
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            for (int i = 0; i < 3; i++) {
                Location east = fix(38.72, -9.14 + i * 0.0003, 12f);
                east.setBearing(90f);
                shadowOf(lm).simulateLocation(east);
                settle(() -> false);
            }
            TextView heading = main.findViewById(R.id.left_widget_container).findViewById(R.id.heading_degree_text);
            assertTrue(heading.getText().toString(), settle(() -> "90°".contentEquals(heading.getText())));
        }
    }

    @Test
    public void theOdometerAndTripWidgetsCountTheRiddenDistance() {
        // Odometer (id 14) on the left, the trip computer (id 2, the default) on the right.
        try (ActivityController<Main> controller = startWithLeftWidget(14)) {
            Main main = controller.get();
            // Four fixes 111 m apart: 333 m ridden.
            ride(4, 12f, 0.001);
            TextView odo = main.findViewById(R.id.left_widget_container).findViewById(R.id.odo_val);
            TextView trip = main.findViewById(R.id.right_widget_container).findViewById(R.id.distance_value);
            assertTrue(odo.getText() + " / " + trip.getText(),
                    settle(() -> "0.3".contentEquals(odo.getText()) && "0.3".contentEquals(trip.getText())));
        }
    }

    @Test
    public void thePowerBoxWidgetSwitchesARelay() {
        // PowerBox (id 17) on the left, its box chosen before.
        profilePrefs("1").edit().putString("powerbox_device_address", "AA:BB:CC:DD:EE:02").commit();
        try (ActivityController<Main> controller = startWithLeftWidget(17)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.app1_icon)));
            android.widget.ImageView first = main.findViewById(R.id.left_widget_container).findViewById(R.id.app1_icon);
            assertEquals(R.drawable.powerbox_off_button, shadowOf(first.getDrawable()).getCreatedFromResId());
            first.performClick();
            assertTrue(settle(() -> shadowOf(first.getDrawable()).getCreatedFromResId() == R.drawable.powerbox_on_button));
            assertTrue(profilePrefs("1").getBoolean("profile1_sw1", false));
        }
    }

    @Test
    public void thePowerBoxWidgetShowsItsSixSwitchesBeforeABoxAnswers() {
        // No box chosen: nothing reports a state, and each switch shows the off button.
        try (ActivityController<Main> controller = startWithLeftWidget(17)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.app6_icon)));
            for (int id : new int[] {R.id.app1_icon, R.id.app2_icon, R.id.app3_icon, R.id.app4_icon, R.id.app5_icon, R.id.app6_icon}) {
                android.widget.ImageView button = main.findViewById(R.id.left_widget_container).findViewById(id);
                assertEquals(R.drawable.powerbox_off_button, shadowOf(button.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void aPowerBoxSwitchIsRenamedFromTheWidget() {
        grantNotificationAccess();
        profilePrefs("1").edit().putString("powerbox_device_address", "AA:BB:CC:DD:EE:02").commit();
        try (ActivityController<Main> controller = startWithLeftWidget(17)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.app1_name)));
            TextView label = main.findViewById(R.id.left_widget_container).findViewById(R.id.app1_name);
            label.performLongClick();
            assertTrue(settle(() -> dialogShows(main, R.id.dialog_input_1)));
            TextView field = dialogs(main).findViewById(R.id.dialog_input_1);
            assertEquals("Switch 1", field.getText().toString());
            field.setText("Fog lights");
            Button save = dialogs(main).findViewById(R.id.dialog_button_1);
            assertEquals(app.getString(R.string.save), save.getText().toString());
            save.performClick();
            assertTrue(label.getText().toString(), settle(() -> "Fog lights".contentEquals(label.getText())));
            assertEquals("Fog lights", profilePrefs("1").getString("powerbox_switchname_1", null));
        }
    }

    @Test
    public void aPowerBoxPresetFromTheSettingsSwitchesTheBoxWhenPickedOnTheWidget() {
        profilePrefs("1").edit().putString("powerbox_device_address", "AA:BB:CC:DD:EE:02").commit();
        try (ActivityController<Main> controller = startWithLeftWidget(17)) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.left_widget_container, R.id.profile)));
            // Profile 2 turns switch 3 on, set on the settings page the widget's long press opens.
            main.findViewById(R.id.left_widget_container).findViewById(R.id.profile).performLongClick();
            screen(main, "PowerBox_Settings_Fragment", "profile2_sw3").findPreference("profile2_sw3").performClick();
            main.findViewById(R.id.button_container).performClick();
            assertTrue(settle(() -> main.getSupportFragmentManager().findFragmentByTag("PowerBox_Settings_Fragment") == null));
            // Switch 3 sits in the fifth slot; P2 picked on the widget turns it on.
            android.widget.ImageView third = main.findViewById(R.id.left_widget_container).findViewById(R.id.app5_icon);
            assertEquals(R.drawable.powerbox_off_button, shadowOf(third.getDrawable()).getCreatedFromResId());
            main.findViewById(R.id.left_widget_container).findViewById(R.id.profile).performClick();
            assertTrue(settle(() -> shadowOf(third.getDrawable()).getCreatedFromResId() == R.drawable.powerbox_on_button));
        }
    }

    @Test
    public void thePowerBoxWidgetSetsUpThePairedBox() {
        // PowerBox (id 17) on the left with no box chosen yet: its setup lists the paired devices; the one picked drives the widget.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice box = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
        shadowOf(box).setName("DMD PowerBox");
        shadowOf(adapter).setBondedDevices(java.util.Set.of(box));
        profilePrefs("1").edit().putBoolean("profile1_sw1", true).commit();
        try (ActivityController<Main> controller = startWithLeftWidget(17)) {
            Main main = controller.get();
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            assertTrue(settle(() -> {
                dialogs(main).findViewsWithText(found, "DMD PowerBox", View.FIND_VIEWS_WITH_TEXT);
                return !found.isEmpty();
            }));
            found.get(0).performClick();
            found.clear();
            dialogs(main).findViewsWithText(found, app.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(v -> !(v instanceof android.widget.Button) || !v.isShown());
            assertEquals(1, found.size());
            found.get(0).performClick();
            assertEquals("AA:BB:CC:DD:EE:03", profilePrefs("1").getString("powerbox_device_address", null));
            // Right after the pick the widget shows the box's profile and stored states, and a tapped switch (4, second slot) at once.
            View widget = main.findViewById(R.id.left_widget_container);
            assertEquals("P1", ((TextView) widget.findViewById(R.id.profile_enabled)).getText().toString());
            assertEquals(R.drawable.powerbox_on_button, shadowOf(((android.widget.ImageView) widget.findViewById(R.id.app1_icon)).getDrawable()).getCreatedFromResId());
            android.widget.ImageView fourth = widget.findViewById(R.id.app2_icon);
            fourth.performClick();
            assertTrue(settle(() -> shadowOf(fourth.getDrawable()).getCreatedFromResId() == R.drawable.powerbox_on_button));
        }
    }

    @Test
    public void aWeatherAppsNotificationShowsTheTemperatureInTheStatusBar() {
        grantNotificationAccess();
        com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService service =
                Robolectric.buildService(com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService.class).create().get();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            settle(() -> false);
            android.app.Notification weather = new android.app.Notification.Builder(app, "weather")
                    .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("21°, Cloudy").setContentText("Lisbon")
                    .setLargeIcon(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)).build();
            service.onNotificationPosted(new android.service.notification.StatusBarNotification("com.example.myradar", "com.example.myradar", 3, null,
                    0, 0, 0, weather, android.os.Process.myUserHandle(), System.currentTimeMillis()));
            TextView slot = main.findViewById(R.id.memory_text);
            assertTrue(slot.getText().toString(), settle(() -> "21°".contentEquals(slot.getText())));
        }
    }

    @Test
    public void aSevereWeatherWarningNearTheRiderShowsInTheNotificationsList() throws Exception {
        // The global alert feed (GDACS, as no country is known here) answers from the stand-in's data folder:
        // a severe storm over Lisbon (and a flood far away).
        standin.server.TestServer.start();
        grantNotificationAccess();
        com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService service =
                Robolectric.buildService(com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService.class).create().get();
        // The listener's fetcher made up front, as the listener's own first run would make it.
        org.robolectric.util.ReflectionHelpers.setField(service, "alertFetcher", new com.renvaren.dmd2launcher.Utility.AlertFetcher());
        try (ActivityController<Main> controller = startWithLeftWidget(8)) {
            Main main = controller.get();
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            for (Context context : new Context[]{app, main}) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setDefaultNetworkActive(true);
                android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
                shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            }
            ride(2, 12f);
            // The alert check runs eight seconds after the listener joins the launcher.
            ListView list = main.findViewById(R.id.left_widget_container).findViewById(R.id.notificationsGrid);
            assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1)
                    || settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Storm warning", ((TextView) row.findViewById(R.id.notification_title)).getText().toString());
            assertEquals("Gale force winds", ((TextView) row.findViewById(R.id.notification_text)).getText().toString());
        }
    }

    @Test
    public void aHiddenAppStaysHiddenAfterARestart() {
        ComponentName nav = new ComponentName("org.example.nav", "org.example.nav.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(nav);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(nav, launcher);
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            android.widget.AdapterView<?> grid = drawer(main);
            // The drawer's settings: hidden apps are left out.
            main.findViewById(R.id.views_container).findViewById(R.id.apps_settings_icon).performClick();
            assertTrue(settle(() -> appSettings(main) != null && appSettings(main).findPreference("hide_apps_enable") != null));
            appSettings(main).findPreference("hide_apps_enable").performClick();
            assertTrue(profilePrefs("1").getBoolean("hide_apps_enable", false));
            assertTrue("listed", settle(() -> drawerPosition(grid, "org.example.nav") >= 0));
            int at = drawerPosition(grid, "org.example.nav");
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
            assertTrue(settle(() -> dialogShows(main, R.id.dialog_button_2)));
            Button hide = dialogs(main).findViewById(R.id.dialog_button_2);
            assertEquals(app.getString(R.string.apps_long_press_actions_dialog_hide), hide.getText().toString());
            hide.performClick();
            assertTrue(settle(() -> drawerPosition(grid, "org.example.nav") < 0));
        }
        // The launcher's database keeps the choice: started again, the drawer leaves the app out.
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            android.widget.AdapterView<?> grid = drawer(controller.get());
            assertTrue(settle(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 0));
        }
    }

    @Test
    public void abortingAnEventLoadBeforeItsStatusMessageShowsDoesNotCrash() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            com.renvaren.dmd2launcher.EventMode.EventManager events = new com.renvaren.dmd2launcher.EventMode.EventManager(
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "getModulesController"));
            events.startEvent(new File(app.getCacheDir(), "missing.dmd2evt").getAbsolutePath());
            // The worker has posted its status message; the rider taps abort before it shows.
            ((Thread) org.robolectric.util.ReflectionHelpers.getField(events, "eventOpenThread")).join();
            Button abort = dialogs(main).findViewById(R.id.dialog_button_1);
            assertEquals(app.getString(R.string.abort), abort.getText().toString());
            abort.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private static PreferenceFragmentCompat appSettings(Main main) {
        return (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("App_Settings_Fragment");
    }

    private static android.widget.AdapterView<?> drawer(Main main) {
        tapMenu(main, MainTest.APPS);
        assertTrue(settle(() -> shows(main, R.id.views_container, R.id.appsGrid)));
        return main.findViewById(R.id.views_container).findViewById(R.id.appsGrid);
    }

    private static int drawerPosition(android.widget.AdapterView<?> grid, String packageName) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (packageName.equals(((com.renvaren.dmd2launcher.Apps.AppData) grid.getAdapter().getItem(i)).getPackageName())) return i;
        }
        return -1;
    }
}
