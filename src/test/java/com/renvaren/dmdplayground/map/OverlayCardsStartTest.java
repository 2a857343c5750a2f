package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.PortraitMapController;
import com.renvaren.dmdplayground.home.views.HomeDashboardView;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.OverlaySelectionPanel;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.remote.bmw.BmwSensorReceiver;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The overlay cards the rider chose, on the map tab of the v4 start (MainActivity with MapScreen). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class OverlayCardsStartTest {

    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MapScreen screen;

    @Before
    public void start() {
        Parameters.THREADED_INIT = true;
        // no split or resized dashboard left over from another test: spots are kept only outside those
        PortraitMapController.mapActive = false;
        HomeDashboardView.boundsChanged = false;
        Context app = RuntimeEnvironment.getApplication();
        OverlaySelectionPanel.setOverlayEnabled(app, "speed", true);
        OverlaySelectionPanel.setOverlayEnabled(app, "heading", true);
        OverlaySelectionPanel.setOverlayEnabled(app, "recorder", true);
        OverlaySelectionPanel.setOverlayEnabled(app, "fuel_simulator", true);
        OverlaySelectionPanel.setOverlayEnabled(app, "bmw_rpm", true);
        OverlaySelectionPanel.setOverlayEnabled(app, "media_player", true);
        new FuelSimulator(app).setCapacityKm(300);
        new DeviceStore(app).addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.FUEL_SIMULATOR, "Fuel", ""));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get().moduleManager;
    }

    @After
    public void end() {
        controller.destroy();   // the BMW box's receiver is the process's: the next start registers its own
        MapOverlayCard.setPlacementMode(false);
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    /** A fix's speed and heading show on their cards over the map; another tab hides them. */
    @Test
    public void theChosenCardsShowTheFixesValuesOnTheMapTab() {
        MapOverlayManager cards = screen.overlayManager;
        assertEquals(6, cards.cardsById.size());
        MapOverlayCard speed = cards.cardsById.get("speed");
        assertTrue(speed.getParent() == cards.panel && cards.panel.getParent() == screen.chrome.getPrimaryPanel());
        assertEquals(View.VISIBLE, speed.getVisibility());

        Location fix = new Location("gps");
        fix.setLatitude(45.0);
        fix.setLongitude(7.0);
        fix.setSpeed(20f);
        fix.setBearing(90f);
        screen.new LocationFeed().onLocation(fix);
        UnitUtils units = UnitUtils.getInstance();   // the rider's units: 72 km/h
        assertEquals(units.formatSpeedValue(72f), value(speed, 1));
        assertEquals(units.getSpeedUnitLabel(), value(speed, 2));
        assertEquals("90°", value(cards.cardsById.get("heading"), 1));
        assertEquals("E", value(cards.cardsById.get("heading"), 2));

        screen.setMode(BottomNavView.Tab.HOME);
        assertEquals(View.GONE, speed.getVisibility());
        screen.setMode(BottomNavView.Tab.MAP);
        assertEquals(View.VISIBLE, speed.getVisibility());

        // chosen in the settings while the map shows: the clock comes, the speed goes
        OverlaySelectionPanel.setOverlayEnabled(screen.activity, "clock", true);
        OverlaySelectionPanel.setOverlayEnabled(screen.activity, "speed", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(cards.cardsById.get("clock"));
        assertNull(speed.getParent());
    }

    private static String value(MapOverlayCard card, int line) {
        android.view.ViewGroup lines = (android.view.ViewGroup) card.getChildAt(0);
        return ((android.widget.TextView) lines.getChildAt(line)).getText().toString();
    }

    /** The cards are placed apart; one held 3 s starts placement mode; dragged, it keeps its spot, and a card made again comes back there. */
    @Test
    public void aHeldCardIsMovedInPlacementModeAndKeepsItsSpot() {
        MapOverlayManager cards = screen.overlayManager;
        MapOverlayCard speed = cards.cardsById.get("speed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // the default placement has run: each card its own spot
        assertTrue(speed.getWidth() > 0);
        List<Rect> spots = new ArrayList<>();
        for (MapOverlayCard card : cards.cardsById.values()) {
            Rect spot = new Rect((int) card.getX(), (int) card.getY(), (int) card.getX() + card.getWidth(), (int) card.getY() + card.getHeight());
            for (Rect other : spots) assertFalse(card.getCardId() + " over another card", Rect.intersects(spot, other));
            spots.add(spot);
        }
        assertNull(speed.getPlacementPosition());

        float x = speed.getX() + 10, y = speed.getY() + 10;
        long t = SystemClock.uptimeMillis();
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(MapOverlayCard.isPlacementMode());
        assertNotNull(screen.placementDone);
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));

        speed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 150, y + 90, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 150, y + 90, 0));
        screen.placementDone.performClick();
        assertFalse(MapOverlayCard.isPlacementMode());
        PointF kept = speed.getPlacementPosition();
        assertNotNull(kept);
        assertEquals(speed.getX(), kept.x, 0.5f);
        assertTrue(kept.x > x + 100);

        cards.hideOverlay("speed");
        OverlaySelectionPanel.setOverlayEnabled(screen.activity, "speed", true);
        cards.reloadCards();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MapOverlayCard again = cards.cardsById.get("speed");
        assertTrue(again != speed);
        assertEquals(kept.x, again.getX(), 0.5f);
        assertEquals(kept.y, again.getY(), 0.5f);
    }

    /** The recorder card's buttons start and pause the ride's recording, and the card shows the recorder's state. */
    @Test
    public void theRecorderCardStartsAndPausesTheRecording() {
        MapOverlayCard recorder = screen.overlayManager.cardsById.get("recorder");
        assertEquals("IDLE", value(recorder, 1));
        button(recorder, 0).performClick();
        assertEquals(GpxRecordingManager.RecordingState.RECORDING, screen.recordingManager.getState());
        assertEquals("RECORDING", value(recorder, 1));
        button(recorder, 0).performClick();
        assertEquals(GpxRecordingManager.RecordingState.PAUSED, screen.recordingManager.getState());
        assertEquals("PAUSED", value(recorder, 1));
    }

    /** The media card's next button sends the media key to the phone's player, as the home tab's media card does. */
    @Test
    public void theMediaCardsNextButtonSendsTheMediaKey() {
        button(screen.overlayManager.cardsById.get("media_player"), 1).performClick();
        List<KeyEvent> keys = shadowOf((AudioManager) screen.activity.getSystemService(Context.AUDIO_SERVICE))
                .getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(keys.size() - 1).getKeyCode());
    }

    private static View button(MapOverlayCard card, int index) {
        android.view.ViewGroup lines = (android.view.ViewGroup) card.getChildAt(0);
        return ((android.view.ViewGroup) lines.getChildAt(3)).getChildAt(index);
    }

    /** The fuel card follows the saved fuel simulator of the devices tab. */
    @Test
    public void theFuelCardFollowsTheSavedFuelSimulator() {
        screen.devices.fuel.setRemainingKm(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnitUtils.formatDistanceOrMilesParts(120)[0], value(screen.overlayManager.cardsById.get("fuel_simulator"), 1));
    }

    /** The BMW box's broadcast reaches the RPM card while the map shows it; on another tab nothing listens. */
    @Test
    public void theBmwCardShowsTheBoxsBroadcastOnTheMapTab() throws Exception {
        assertTrue(BmwSensorReceiver.SensorHub.hasActiveReceiver());
        screen.activity.sendBroadcast(new android.content.Intent("com.renvaren.wireddevices.sensor").putExtra("rpm", 4200));
        MapOverlayCard rpm = screen.overlayManager.cardsById.get("bmw_rpm");
        for (int i = 0; i < 300 && !"4200".equals(value(rpm, 1)); i++) {
            shadowOf(BmwSensorReceiver.SensorHub.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals("4200", value(rpm, 1));
        screen.setMode(BottomNavView.Tab.HOME);
        assertFalse(BmwSensorReceiver.SensorHub.hasActiveReceiver());
    }
}
