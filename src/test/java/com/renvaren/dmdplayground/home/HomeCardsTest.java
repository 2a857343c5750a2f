package com.renvaren.dmdplayground.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.remote.obd.GaugeConfig;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ui.GaugeView;
import com.renvaren.dmdplayground.devices.remote.obd.ui.ObdPanel;
import com.renvaren.dmdplayground.home.views.HomeRowStore;
import com.renvaren.dmdplayground.services.NotificationListenerService;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.util.Arrays;
import java.util.Collections;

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

import standin.elm327.Elm327Adapter;

/** From MainActivity's start: the HOME tab shows the add-on cards the rider chose, fed by the saved devices. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HomeCardsTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void homeTabShowsTheChosenCardsFedByTheSavedFuelSimulator() {
        Context app = RuntimeEnvironment.getApplication();
        new FuelSimulator(app).setCapacityKm(300);
        new DeviceStore(app).addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.FUEL_SIMULATOR, "Fuel", ""));
        HomeRowStore.setCustomCards(app, true);
        HomeRowStore.setCards(app, Arrays.asList(HomeRowStore.HomeAddon.TRIP, HomeRowStore.HomeAddon.MEDIA),
                Arrays.asList(HomeRowStore.HomeAddon.OBD, HomeRowStore.HomeAddon.FUEL));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        HomeLayout home = screen.home;

        ViewGroup left = (ViewGroup) home.getColumnFrame(1).getChildAt(0);
        assertEquals(2, left.getChildCount());
        assertSame(home.getMediaPanel().getRootView(), left.getChildAt(1));
        assertSame(home.getInfoPanel().getRootView(), ((ViewGroup) home.getColumnFrame(2).getChildAt(0)).getChildAt(0));
        // The right column holds the OBD gauges and the fuel card; the fuel card follows the
        // DEVICES tab's simulator.
        ViewGroup right = (ViewGroup) home.getColumnFrame(3).getChildAt(0);
        assertEquals(2, right.getChildCount());
        assertTrue(right.isShown());
        screen.devices.fuel.setRemainingKm(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(right, UnitUtils.formatDistanceOrMilesParts(120)[0]));
    }

    @Test
    public void homeTripCardFollowsTheRide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        HomeRowStore.setCustomCards(app, true);
        HomeRowStore.setCards(app, Collections.singletonList(HomeRowStore.HomeAddon.TRIP), Collections.emptyList());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        java.lang.reflect.Field gpsThread = com.renvaren.dmdplayground.map.LocationProvider.class.getDeclaredField("gpsThread");
        gpsThread.setAccessible(true);
        Looper gps = ((android.os.HandlerThread) gpsThread.get(screen.locationProvider)).getLooper();
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A ride north at 9 m/s, a fix every 5 s (45 m apart).
        for (int i = 0; i < 6; i++) {
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(41.0 + i * 0.000405);
            fix.setLongitude(-8.0);
            fix.setAccuracy(5f);
            fix.setSpeed(9f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(gps).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        }
        // The moves after the confirming fixes count; the card shows the selected trip's distance.
        assertTrue(screen.locationProvider.getTripADistance() > 100);
        assertEquals(screen.locationProvider.getTripADistance(), screen.home.tripCard.distance, 1f);
    }

    @Test
    public void homeBmwCardShowsTheBoxsBroadcastReadings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeRowStore.setCustomCards(app, true);
        HomeRowStore.setCards(app, Collections.singletonList(HomeRowStore.HomeAddon.BMW), Collections.emptyList());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        shadowOf(Looper.getMainLooper()).idle();

        app.sendBroadcast(new android.content.Intent("com.renvaren.wireddevices.sensor").putExtra("rpm", 4200).putExtra("gear", 3));
        View home = screen.home.getRootView();
        for (int i = 0; i < 300 && !shows(home, "4200"); i++) {
            shadowOf(com.renvaren.dmdplayground.devices.remote.bmw.BmwSensorReceiver.SensorHub.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(shows(home, "4200"));
    }

    @Test
    public void homeObdCardShowsTheSavedDonglesReadings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        new DeviceStore(app).addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.OBD2, "OBDII", "00:11:22:33:44:55"));
        HomeRowStore.setCustomCards(app, true);
        HomeRowStore.setCards(app, Collections.singletonList(HomeRowStore.HomeAddon.OBD), Collections.emptyList());
        Elm327Adapter engine = new Elm327Adapter();
        engine.rpm = 3000;

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        ObdClient client = screen.devices.obdClient;
        long end = System.currentTimeMillis() + 15_000;
        while (client.transport.socket == null && System.currentTimeMillis() < end) Thread.sleep(10);
        engine.serve(shadowOf(client.transport.socket).getOutputStreamSink(),
                shadowOf(client.transport.socket).getInputStreamFeeder());

        // The first gauge is the ROW view's engine speed, drawn on an arc.
        ViewGroup gauges = (ViewGroup) ((ViewGroup) screen.home.getColumnFrame(1).getChildAt(0)).getChildAt(0);
        GaugeView rpm = (GaugeView) ((ViewGroup) ((ViewGroup) gauges.getChildAt(0)).getChildAt(0)).getChildAt(0);
        while (!"3000".equals(rpm.value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals("3000", rpm.value);
        assertEquals(GaugeConfig.GaugeSlot.CIRCULAR, rpm.valueType);

        // A tap on the gauges opens the dongle's full OBD panel over the tab, reading the same engine.
        rpm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.dialogManager.isShowing());
        ObdPanel.GaugeView panel = find(screen.chrome.getPrimaryPanel(), ObdPanel.GaugeView.class);
        assertTrue(panel.isShown());
        assertEquals(3000, panel.rpm);
        client.disconnect();
    }

    @Test
    public void obdPanelsSettingsButtonOpensTheAlertSettingsTheBatteryAlertReads() {
        Application app = RuntimeEnvironment.getApplication();
        new DeviceStore(app).addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.OBD2, "OBDII", "00:11:22:33:44:55"));
        HomeRowStore.setCustomCards(app, true);
        HomeRowStore.setCards(app, Collections.singletonList(HomeRowStore.HomeAddon.OBD), Collections.emptyList());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        ViewGroup gauges = (ViewGroup) ((ViewGroup) screen.home.getColumnFrame(1).getChildAt(0)).getChildAt(0);
        ((ViewGroup) ((ViewGroup) gauges.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The full panel's settings button (in the header, after the status): the battery and coolant alert settings page in its place.
        ViewGroup header = (ViewGroup) find(screen.chrome.getPrimaryPanel(), android.widget.ImageButton.class).getParent();
        header.getChildAt(header.indexOfChild((View) header.getTag()) + 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = screen.chrome.getPrimaryPanel().getChildAt(0);
        assertTrue(shows(page, app.getString(com.renvaren.dmdplayground.StringIds.coolant_alerts_header)));
        assertTrue(screen.alerts.getSettings().isBatteryWarn());
        // Under the battery header, the battery alert's row: a tap turns it off.
        View batteryRow = ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(1);
        assertTrue(shows(batteryRow, app.getString(com.renvaren.dmdplayground.StringIds.battery_alert_title)));
        batteryRow.performClick();
        assertEquals(false, screen.alerts.getSettings().isBatteryWarn());
        screen.devices.obdClient.disconnect();
    }

    @Test
    public void theFullObdPanelShowsOkOnceTheDongleIsReady() {
        Context app = RuntimeEnvironment.getApplication();
        ObdPanel panel = new ObdPanel(app, null, new com.renvaren.dmdplayground.devices.remote.obd.ObdSlotConfig(app), false);
        panel.updateStatus(com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener.ConnectionState.READY);
        assertEquals(app.getString(com.renvaren.dmdplayground.ResourceIds2.resStatusOk), panel.statusText.getText().toString());
    }

    @Test
    public void aPostedPhoneNotificationShowsFirstOnTheHomeNotificationCard() {
        Context app = RuntimeEnvironment.getApplication();
        // The rider granted notification access: the card lists the notifications instead of asking for it.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new android.content.ComponentName(app, NotificationListenerService.class).flattenToString());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        HomeLayout home = controller.get().moduleManager.home;
        NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
        for (String[] message : new String[][]{{"Anna", "On my way"}, {"Ben", "Fuel stop?"}}) {
            Notification n = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(message[0]).setContentText(message[1]).build();
            service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat",
                    message[0].length(), message[0], Process.myUid(), 0, 0, n, Process.myUserHandle(), 1_000L));
        }
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup cards = (ViewGroup) ((ViewGroup) home.notificationCard.getRootView()).getChildAt(0);
        assertTrue(shows(cards.getChildAt(0), "Ben"));
        assertTrue(shows(cards.getChildAt(1), "Anna"));
        NotificationListenerService.active.clear();
    }

    @Test
    public void withoutCustomCardsTheColumnsKeepShortcutsMediaAndIndicators() {
        HomeRowStore.setCards(RuntimeEnvironment.getApplication(), Collections.singletonList(HomeRowStore.HomeAddon.TRIP),
                Collections.emptyList());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        HomeLayout home = controller.get().moduleManager.home;
        assertSame(home.getPlayerPanel().getView(), home.getColumnFrame(1).getChildAt(0));
        assertSame(home.getInfoPanel().getRootView(), ((ViewGroup) home.getColumnFrame(3).getChildAt(0)).getChildAt(0));
    }

    @Test
    public void settingsHomeChoosesTheCardsAndHomeShowsTheProfileSelector() {
        Context app = RuntimeEnvironment.getApplication();
        HomeRowStore.setCards(app, Collections.singletonList(HomeRowStore.HomeAddon.TRIP), Collections.emptyList());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        HomeLayout home = screen.home;
        // Profile switching and rider profiles start from the selector beside the indicators.
        MapScreen.openSettings(screen);
        screen.settingsMenu.onItemSelected("root_home");
        assertTrue(home.getSettingsPanel().isShown());

        // The chosen cards on, the fuel card on the right.
        View menu = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        com.renvaren.dmdplayground.hub.ViewSearch.text(menu, app.getString(R.string.j2_home_custom_cards), android.widget.Switch.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.renvaren.dmdplayground.hub.ViewSearch.text(menu, app.getString(R.string.j2_home_card_right,
                app.getString(HomeRowStore.HomeAddon.FUEL.resId)), android.widget.Switch.class).performClick();
        ViewGroup right = (ViewGroup) home.getColumnFrame(3).getChildAt(0);
        assertEquals(1, right.getChildCount());
        assertTrue(right.isShown());
        assertEquals(Collections.singletonList(HomeRowStore.HomeAddon.FUEL), HomeRowStore.load(app).rightCards);
        assertTrue(home.getSettingsPanel().isShown());
    }
}
