package com.renvaren.dmdplayground;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.map.MapModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.TestServer;

/** The root package's map handlers reached from the v4 start: the group shortcut's (MapEventHandler) and the
 *  point card's (MapPointInfoListener). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MapHandlersStartTest {

    private MapScreen screen;

    @Before
    public void start() {
        Parameters.THREADED_INIT = true;
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().moduleManager;
    }

    /** The map's group shortcut: its long press shows the riders live on the hub. */
    @Test
    public void theGroupShortcutsLongPressShowsTheLiveRides() throws Exception {
        MapModule module = screen.mapModule;
        TestServer.await(() -> module.getActiveGroupButton() != null && module.getActiveGroupButton().getView().getParent() != null);
        module.getActiveGroupButton().getView().performLongClick();
        assertTrue(screen.livePane.getView().getParent() == screen.chrome.getPrimaryPanel());
    }

    /** The point card's Back closes the card, the map shows again. */
    @Test
    public void thePointCardsBackClosesIt() {
        screen.mapModule.moveTo(38.7, -9.14, 15);
        shadowOf(Looper.getMainLooper()).idle();
        screen.mapToolbar.modeButton.performLongClick();
        ViewGroup card = (ViewGroup) screen.pointPanel.getView();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(0);   // the row in its scroll
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertNull(screen.pointPanel);
        assertNull(card.getParent());
        assertNull(screen.quickSavePanel);
    }
}
