package com.renvaren.dmd2launcher.NEW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The 2022 start: NEW.Main comes up with its shell (status bar, home panels, map, menu), and its
 *  menu (home, map, obd, settings, exit) takes a person to each screen. The launcher's Main is
 *  instrumented so that the map's native library load is a no-op, as in the launcher's start test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main")
public class MainTest {

    static final int HOME = 0, MAP = 1, OBD = 2, SETTINGS = 3, EXIT = 4;
    static final String CHAT = "org.example.chat";

    static boolean settle(Supplier<Boolean> done) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    /** The start's modules, which its services and widgets are joined through. */
    static ModulesController modules(Main main) throws Exception {
        Field field = Main.class.getDeclaredField("modulesController");
        field.setAccessible(true);
        return (ModulesController) field.get(main);
    }

    static void tapMenu(Main main, int position) {
        RecyclerView menu = main.findViewById(R.id.ScrollRecycler);
        assertTrue("menu entries", settle(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() == 5));
        menu.scrollToPosition(position);
        assertTrue("menu entry laid out", settle(() -> menu.findViewHolderForAdapterPosition(position) != null));
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static boolean shows(Main main, int container, int id) {
        View v = main.findViewById(container).findViewById(id);
        return v != null && v.isShown();
    }

    static void installChatApp() {
        ComponentName chat = new ComponentName(CHAT, CHAT + ".Start");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(chat, launcher);
    }

    /** A chat app posts a message, as the system hands it to the notification listener. */
    static void postChat(String title) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText("See you at the pass")
                .setStyle(new Notification.BigTextStyle()).build();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNotificationPosted(new StatusBarNotification(CHAT, CHAT, 1, null, 1000, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void homeLoadsItsWidgetsIntoThePanels() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertFalse(main.isFinishing());
            // Default panels: map on the left, apps on the right, speed, values and the RPM bar in the middle.
            assertTrue(settle(() -> shows(main, R.id.right_widget_container, R.id.app1_box)));
            assertTrue(shows(main, R.id.center_top, R.id.indicator1_value));
            assertTrue(shows(main, R.id.center_bottom, R.id.sensor1_box));
            assertTrue(shows(main, R.id.bottom, R.id.rpmBar));
            assertTrue(main.findViewById(R.id.map_container).isShown());
        }
    }

    @Test
    public void speedWidgetShowsTheLocationServiceSpeed() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.center_top, R.id.indicator1_value)));
            modules(main).getLocationServiceManager().notifySpeedChange("87");
            TextView speed = main.findViewById(R.id.center_top).findViewById(R.id.indicator1_value);
            assertEquals("87", speed.getText().toString());
        }
    }

    @Test
    public void rightPanelArrowPagesToTheTripWidget() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.right_widget_container, R.id.app1_box)));
            main.findViewById(R.id.right_bottom_left).performClick();
            // Position 2 of the right panel holds the trip computer, fed by the location service.
            assertTrue(settle(() -> shows(main, R.id.right_widget_container, R.id.distance_value)));
            modules(main).getLocationServiceManager().notifyTripDistance("12.4 km");
            TextView distance = main.findViewById(R.id.right_widget_container).findViewById(R.id.distance_value);
            assertEquals("12.4 km", distance.getText().toString());
        }
    }

    @Test
    public void mapEntryShowsTheFullMap() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, MAP);
            // The launcher's map comes up maximized with its top buttons.
            assertTrue(settle(() -> shows(main, R.id.map_container, R.id.TopButtonsBox)));
            assertFalse(main.findViewById(R.id.views_container).isShown());
        }
    }

    @Test
    public void obdEntryShowsTheObdView() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, OBD);
            ViewGroup views = main.findViewById(R.id.views_container);
            assertTrue(settle(() -> views.isShown() && views.getChildCount() == 1));
        }
    }

    @Test
    public void settingsSwitchTurnsTheClockTo24Hours() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, SETTINGS);
            assertTrue(settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.main) != null));
            PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.main);
            TextView clock = main.findViewById(R.id.clock_text);
            assertTrue(clock.getText().toString().toLowerCase().matches(".*(am|pm)$"));
            settings.findPreference("24h_clock").performClick();
            // The status bar clock ticks every 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(clock.getText().toString().matches(".*\\d\\d:\\d\\d$"));
        }
    }

    @Test
    public void notificationOfAnInstalledAppSlidesIn() {
        installChatApp();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            // The apps scan lets the chat app's notifications through.
            assertTrue(settle(() -> {
                try { return modules(main).getApps().getAppsList().size() == 1 && !modules(main).getApps().getIsWorking(); }
                catch (Exception e) { throw new AssertionError(e); }
            }));
            postChat("Ride at nine");
            assertTrue(settle(() -> main.findViewById(R.id.notification_content).isShown()));
            assertEquals("Ride at nine", ((TextView) main.findViewById(R.id.notification_title_text)).getText().toString());
        }
    }

    @Test
    public void tapOnTheShownNotificationOpensItAfterASecondArrives() throws Exception {
        installChatApp();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> {
                try { return modules(main).getApps().getAppsList().size() == 1 && !modules(main).getApps().getIsWorking(); }
                catch (Exception e) { throw new AssertionError(e); }
            }));
            Intent chatScreen = new Intent().setComponent(new ComponentName(CHAT, CHAT + ".Start"));
            Notification first = new Notification.Builder(main, "chat")
                    .setContentTitle("Fuel stop at noon").setContentText("At the pass")
                    .setStyle(new Notification.BigTextStyle())
                    .setContentIntent(PendingIntent.getActivity(main, 0, chatScreen, PendingIntent.FLAG_IMMUTABLE)).build();
            Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(
                    new StatusBarNotification(CHAT, CHAT, 3, null, 1000, 0, first, Process.myUserHandle(), null, System.currentTimeMillis()));
            View box = main.findViewById(R.id.notification_content);
            assertTrue(settle(box::isShown));
            // A second message comes in while the first is on screen; then the first is tapped.
            postChat("Road closed after the bridge");
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            assertTrue(settle(() -> shadowOf(main).peekNextStartedActivity() != null));
            assertEquals(CHAT, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
            // The second message then takes the box, which leaves the queue empty.
            assertTrue(settle(NotificationService::notificationEmpty));
        }
    }

    @Test
    public void appSwitchedOffInTheSelectionShowsNoNotification() throws Exception {
        installChatApp();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> {
                try { return modules(main).getApps().getAppsList().size() == 1 && !modules(main).getApps().getIsWorking(); }
                catch (Exception e) { throw new AssertionError(e); }
            }));
            tapMenu(main, SETTINGS);
            assertTrue(settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.main) != null));
            PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.main);
            settings.findPreference("notification_apps_selection").performClick();
            assertTrue("selection dialog", settle(() -> main.findViewById(R.id.appsList) != null));
            ListView list = main.findViewById(R.id.appsList);
            assertTrue(settle(() -> list.getChildCount() == 1));
            SwitchCompat chat = list.getChildAt(0).findViewById(R.id.enable_switch);
            assertTrue(chat.isChecked());
            chat.performClick();
            postChat("Ride at ten");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(main.findViewById(R.id.notification_content).isShown());
        }
    }

    @Test
    public void switchingAllAppsOffSilencesAnAppWhoseRowWasNeverShown() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < 30; i++) {
            ComponentName app = new ComponentName("org.example.app" + i, "org.example.app" + i + ".Start");
            pm.addActivityIfNotPresent(app);
            pm.addIntentFilterForActivity(app, launcher);
        }
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> {
                try { return modules(main).getApps().getAppsList().size() == 30 && !modules(main).getApps().getIsWorking(); }
                catch (Exception e) { throw new AssertionError(e); }
            }));
            tapMenu(main, SETTINGS);
            assertTrue(settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.main) != null));
            ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.main)).findPreference("notification_apps_selection").performClick();
            assertTrue("selection dialog", settle(() -> main.findViewById(R.id.appsList) != null));
            ListView list = main.findViewById(R.id.appsList);
            assertTrue(settle(() -> list.getChildCount() > 0));
            // The toggle-all button switches every app off, also the last one, whose row lies below the list's end.
            int last = list.getCount() - 1;
            assertTrue(list.getLastVisiblePosition() < last);
            topDialog(main).findViewById(R.id.button_1).performClick();
            assertTrue(settle(() -> !((SwitchCompat) list.getChildAt(0).findViewById(R.id.enable_switch)).isChecked()));
            String packageName = modules(main).getApps().getAppsList().get(last).getPackageName();
            Notification notification = new Notification.Builder(main, "chat").setContentTitle("Ride at ten")
                    .setContentText("See you at the pass").setStyle(new Notification.BigTextStyle()).build();
            Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(new StatusBarNotification(
                    packageName, packageName, 1, null, 1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(main.findViewById(R.id.notification_content).isShown());
        }
    }

    /** The newest dialog on the start's dialog layer. */
    static View topDialog(Main main) throws Exception {
        ViewGroup dialogs = modules(main).getDialogsView();
        return dialogs.getChildCount() == 0 ? null : dialogs.getChildAt(dialogs.getChildCount() - 1);
    }

    @Test
    public void widgetSettingsPutTheChosenWidgetInAPanel() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.center_top, R.id.indicator1_value)));
            main.findViewById(R.id.main_settings_icon).performClick();
            assertTrue(settle(() -> shows(main, R.id.views_container, R.id.center_panel_selected_widget_image)));
            main.findViewById(R.id.center_panel_selected_widget_image).performClick();
            assertTrue("widget picker", settle(() -> main.findViewById(R.id.appsGrid) != null));
            View picker = topDialog(main);
            ListView widgets = picker.findViewById(R.id.appsGrid);
            int heading = 6;
            assertEquals(main.getString(R.string.heading_widget_title_long), ((TextView) widgets.getAdapter().getView(heading, null, widgets).findViewById(R.id.app_name)).getText().toString());
            widgets.performItemClick(widgets.getAdapter().getView(heading, null, widgets), heading, heading);
            picker.findViewById(R.id.button_1).performClick();
            assertTrue(settle(() -> main.findViewById(R.id.appsGrid) == null));
            main.findViewById(R.id.widget_edit_back).performClick();
            assertTrue(settle(() -> shows(main, R.id.center_top, R.id.heading_degree_text)));
        }
    }

    @Test
    public void appsWidgetSlotTakesAnAppAndLaunchesIt() throws Exception {
        installChatApp();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.right_widget_container, R.id.app1_icon)));
            View slot = main.findViewById(R.id.right_widget_container).findViewById(R.id.app1_icon);
            slot.performClick();
            assertTrue("app selector", settle(() -> main.findViewById(R.id.appsGrid) != null
                    && ((GridView) main.findViewById(R.id.appsGrid)).getAdapter() != null));
            GridView apps = main.findViewById(R.id.appsGrid);
            assertEquals(1, apps.getAdapter().getCount());
            apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
            assertTrue(settle(() -> main.findViewById(R.id.appsGrid) == null));
            slot.performClick();
            assertTrue(settle(() -> shadowOf(main).peekNextStartedActivity() != null));
            assertEquals(CHAT, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        }
    }

    @Test
    public void mediaWidgetShowsThePlayingSongAndRaisesTheVolume() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.right_widget_container, R.id.app1_box)));
            // Position 3 of the right panel holds the media control.
            main.findViewById(R.id.right_bottom_left).performClick();
            assertTrue(settle(() -> shows(main, R.id.right_widget_container, R.id.distance_value)));
            main.findViewById(R.id.right_bottom_left).performClick();
            assertTrue(settle(() -> shows(main, R.id.right_widget_container, R.id.media_title_text)));
            Notification playing = new Notification.Builder(main, "player")
                    .setContentTitle("Road Song").setContentText("The Riders")
                    .setStyle(new Notification.MediaStyle()).build();
            Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(
                    new StatusBarNotification("org.example.player", "org.example.player", 2, null, 1000, 0, playing,
                            Process.myUserHandle(), null, System.currentTimeMillis()));
            View media = main.findViewById(R.id.right_widget_container);
            assertEquals("Road Song - The Riders", ((TextView) media.findViewById(R.id.media_title_text)).getText().toString());
            AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
            media.findViewById(R.id.media_volume_box).performClick();
            assertTrue(settle(() -> media.findViewById(R.id.media_volume_up_box).isShown()));
            media.findViewById(R.id.media_volume_up_box).performClick();
            assertTrue(settle(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6));
        }
    }

    @Test
    public void valuesWidgetRemembersTheChosenSensor() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertTrue(settle(() -> shows(main, R.id.center_bottom, R.id.sensor1_box)));
            View box = main.findViewById(R.id.center_bottom).findViewById(R.id.sensor1_box);
            box.performClick();
            assertTrue("sensor selector", settle(() -> main.findViewById(R.id.appsGrid) != null));
            View selector = topDialog(main);
            GridView sensors = selector.findViewById(R.id.appsGrid);
            int tripDistance = 4;
            sensors.performItemClick(sensors.getAdapter().getView(tripDistance, null, sensors), tripDistance, tripDistance);
            selector.findViewById(R.id.button_2).performClick();
            assertTrue(settle(() -> main.findViewById(R.id.appsGrid) == null));
            // Opened again, the selector marks the saved sensor.
            box.performClick();
            assertTrue(settle(() -> main.findViewById(R.id.appsGrid) != null
                    && ((GridView) main.findViewById(R.id.appsGrid)).getCheckedItemPosition() == tripDistance));
        }
    }

    @Test
    public void exitEntryClosesTheStart() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, EXIT);
            assertTrue(settle(main::isFinishing));
        }
    }
}
