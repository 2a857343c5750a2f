package com.renvaren.dmdplayground.devices.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.DevicesView;
import com.renvaren.dmdplayground.devices.remote.bmw.BmwSensorReceiver;

import java.time.Duration;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

/** From MainActivity's start: the remote's "Long Press - Remote Menu" key opens the quick-action menu, its keys run an action. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class RemoteMenuTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private InputDevice remote;

    @Before
    public void saveTheRemote() {
        Parameters.THREADED_INIT = true;
        new DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new DeviceStore.SavedDevice(DeviceStore.DeviceType.REMOTE_CONTROLLER, RemoteKeymap.REMOTE_1, "AA:BB:CC:DD:EE:02"));
        remote = ShadowInputDevice.makeInputDeviceNamed(RemoteKeymap.REMOTE_1);
    }

    private MapScreen start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity.moduleManager;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void key(int action, int keyCode) {
        KeyEvent event = new KeyEvent(action, keyCode);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(remote);
        activity.dispatchKeyEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hold(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        key(KeyEvent.ACTION_UP, keyCode);
    }

    @Test
    public void heldMenuKeyOpensTheMenuAndEnterRunsTheFocusedAction() {
        MapScreen screen = start();
        hold(KeyEvent.KEYCODE_ESCAPE);
        RemoteMenuView menu = screen.remoteMenu;
        assertNotNull("the held key opens the menu", menu);
        assertTrue(menu.getView().isShown());

        // Its release left the menu open; the remote's enter runs the focused row.
        assertEquals("On", menu.states.get("toggle_bottom_menu").getText().toString());
        menu.rows.get("toggle_bottom_menu").requestFocus();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, screen.getBottomNav().getVisibility());
        assertEquals("Off", menu.states.get("toggle_bottom_menu").getText().toString());

        // Escape closes it.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE);
        assertNull(screen.remoteMenu);
        assertFalse(screen.dialogManager.isShowing());
    }

    @Test
    public void distanceCirclesActionDrawsTheRingsOverTheMapUntilToggledOff() {
        new QuickActionStore(RuntimeEnvironment.getApplication()).setActionHidden("toggle_distance_circles", false);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);   // the rings' frame loop runs only as the clock moves
        MapScreen screen = start();
        hold(KeyEvent.KEYCODE_ESCAPE);
        screen.remoteMenu.rows.get("toggle_distance_circles").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.renvaren.dmdplayground.map.views.DistanceCircleView rings = screen.getDistanceCircleOverlay();
        assertEquals("On", screen.remoteMenu.states.get("toggle_distance_circles").getText().toString());
        assertTrue(rings.running);
        assertTrue(rings.getParent() == screen.chrome.getPrimaryPanel() && rings.vtmMap == screen.mapModule.getMapController());

        // Another tab drops them with the map; the map tab brings them back, still drawing.
        screen.dialogManager.dismissCurrent();
        MapScreen.selectTab(screen, com.renvaren.dmdplayground.views.BottomNavView.Tab.DEVICES);
        assertNull(rings.getParent());
        MapScreen.selectTab(screen, com.renvaren.dmdplayground.views.BottomNavView.Tab.MAP);
        assertTrue(rings.isAttachedToWindow() && rings.running);

        hold(KeyEvent.KEYCODE_ESCAPE);
        screen.remoteMenu.rows.get("toggle_distance_circles").performClick();
        assertFalse(rings.running);
    }

    @Test
    public void djiRecordActionWakesTheSavedDjiCameraToRecordOnceLinked() {
        new DeviceStore(RuntimeEnvironment.getApplication()).addDevice(new DeviceStore.SavedDevice(
                DeviceStore.DeviceType.DJI_CAMERA, "Osmo Action", "AA:BB:CC:DD:EE:07"));
        MapScreen screen = start();
        hold(KeyEvent.KEYCODE_ESCAPE);
        screen.remoteMenu.rows.get("fixed_dji_record").performClick();
        assertEquals("Recording", screen.remoteMenu.states.get("fixed_dji_record").getText().toString());
        com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient dji = screen.devices.djiClients.get("AA:BB:CC:DD:EE:07");
        assertTrue(dji.isWakeRequested() && dji.reconnectPending);
        assertEquals(com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient.State.CONNECTING, dji.getState());
    }

    @Test
    public void bmwSensorDetailsActionOpensTheBmwDashboardListeningToTheBox() {
        new DeviceStore(RuntimeEnvironment.getApplication()).addDevice(new DeviceStore.SavedDevice(
                DeviceStore.DeviceType.REMOTE_CONTROLLER, DevicesView.BMW_SYNC_BOX, "AA:BB:CC:DD:EE:04"));
        MapScreen screen = start();
        hold(KeyEvent.KEYCODE_ESCAPE);
        screen.remoteMenu.rows.get("fixed_bmw_sensor_details").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page replaces the menu over the tab; its gauge listens to the box while shown.
        assertNull(screen.remoteMenu);
        assertTrue(screen.dialogManager.isShowing());
        assertTrue(BmwSensorReceiver.SensorHub.hasActiveReceiver());
        screen.dialogManager.dismissCurrent();
        assertFalse(BmwSensorReceiver.SensorHub.hasActiveReceiver());
    }

    @Test
    public void menuListsTheShownActionsByFamilyLessHiddenAndUnavailableOnesPlusEachSavedCamera() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        new DeviceStore(app).addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.GOPRO_CAMERA, "Hero", "AA:BB:CC:DD:EE:09"));
        QuickActionStore store = new QuickActionStore(app);
        store.setActionHidden("toggle_follow", true);
        store.setFamilyHidden("media", true);
        RemoteMenuView menu = new RemoteMenuView(app, new RemoteMenuView.MenuStateProvider() {
            @Override public String performAction(String key) { return "ran " + key; }
            @Override public boolean isActionAvailable(String key) { return !QuickActionStore.isAvisosAction(key); }
            @Override public boolean isActionSupported(String key) { return !"close_dmd2".equals(key); }
            @Override public String getActionState(String key) { return "Off"; }
        });
        java.util.List<String> keys = new java.util.ArrayList<>(menu.rows.keySet());
        assertFalse(keys.contains("toggle_follow"));
        assertFalse(keys.contains("media_play_pause"));
        assertFalse(keys.contains("pt_avisos_no_ride"));
        assertFalse(keys.contains("close_dmd2"));
        assertTrue(keys.contains(QuickActionStore.toCameraRecordKey("AA:BB:CC:DD:EE:09")));
        // Families in the saved order: safety's rider report before any map action.
        assertTrue(keys.indexOf("rider_report") < keys.indexOf("toggle_auto_zoom"));
        assertEquals("ran gpx_recorder", menu.run("gpx_recorder"));
        assertEquals("ran gpx_recorder", menu.states.get("gpx_recorder").getText().toString());
    }
}
