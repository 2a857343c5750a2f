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

/** Job 54 from MainActivity's start: the remote's "Long Press - Remote Menu" key opens the quick-action menu, its keys run an action. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class RemoteMenuTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private InputDevice remote;

    @Before
    public void start() {
        Parameters.THREADED_INIT = true;
        new DeviceStore(RuntimeEnvironment.getApplication()).addDevice(
                new DeviceStore.SavedDevice(DeviceStore.DeviceType.REMOTE_CONTROLLER, RemoteKeymap.REMOTE_1, "AA:BB:CC:DD:EE:02"));
        remote = ShadowInputDevice.makeInputDeviceNamed(RemoteKeymap.REMOTE_1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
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
        MapScreen screen = activity.moduleManager;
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
}
