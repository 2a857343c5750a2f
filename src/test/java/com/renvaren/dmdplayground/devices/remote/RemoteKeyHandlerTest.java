package com.renvaren.dmdplayground.devices.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A BLE remote's keys driving the map through its key map: short, long and double presses. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private RemoteKeyHandler handler;
    private RemoteKeymap keymap;

    @Before
    public void setUp() {
        keymap = new RemoteKeymap(context, RemoteKeymap.REMOTE_1);
        handler = new RemoteKeyHandler(context);
        handler.setKeymap(keymap);
        handler.setController((RemoteKeyHandler.MapController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RemoteKeyHandler.MapController.class},
                (proxy, m, args) -> {
                    if (m.getReturnType() == boolean.class) return m.getName().equals("isMapVisible");
                    if (!m.getName().equals("sendKey") && !m.getName().equals("releaseKey")) calls.add(m.getName());
                    return null;
                }));
    }

    private void press(int key, long holdMs) {
        handler.onKeyDown(key);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        handler.onKeyUp(key);
    }

    @Test
    public void defaultKeysPanZoomAndToggleFollow() {
        assertEquals(KeyEvent.KEYCODE_F6, keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_ZOOM_IN));
        press(KeyEvent.KEYCODE_DPAD_UP, 50);
        press(KeyEvent.KEYCODE_F6, 50);
        press(KeyEvent.KEYCODE_ENTER, 100);               // short press of the menu key
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("panUp", "zoomIn", "toggleFollow"), calls);
    }

    @Test
    public void holdingTheMenuKeyOpensTheSectionMenuInsteadOfAPress() {
        handler.onKeyDown(KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        handler.onKeyUp(KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of("showSectionMenu"), calls);
    }

    @Test
    public void doubleTapRunsItsActionAndASingleTapWaitsOutTheWindow() {
        keymap.setDoubleTapAction(1, "fixed_toggle_map_home");
        press(KeyEvent.KEYCODE_ENTER, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        handler.onKeyDown(KeyEvent.KEYCODE_ENTER);
        handler.onKeyUp(KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("performLongPress"), calls);

        calls.clear();
        press(KeyEvent.KEYCODE_ENTER, 50);
        assertTrue("held back for a second tap", calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("toggleFollow"), calls);
    }

    @Test
    public void reassigningAKeyFreesItFromTheOtherActionOfItsGroup() {
        keymap.assignKey(RemoteKeymap.KeyAction.MAP_ZOOM_OUT, KeyEvent.KEYCODE_F6);
        assertEquals(-1, keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_ZOOM_IN));
        assertEquals(RemoteKeymap.KeyAction.MAP_ZOOM_OUT, keymap.findAction(KeyEvent.KEYCODE_F6, RemoteKeymap.KeyAction.GROUP_MAP));
        assertFalse(new RemoteKeymap(context, RemoteKeymap.GENERIC_REMOTE).hasAnyKeyMapped());
    }
}
