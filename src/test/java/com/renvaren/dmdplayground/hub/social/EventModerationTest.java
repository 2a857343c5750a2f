package com.renvaren.dmdplayground.hub.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubMenuView;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.ViewSearch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 41's report and block, from MainActivity's start: the hub's "events" tile, an event card's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class EventModerationTest {

    private LocalHub hub;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (hub != null) hub.stop();
    }

    /** The card menu's row {@code row} is picked; the dialog it opens is handed back. */
    private static AlertDialog pick(View menu, int row) {
        menu.performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView rows = list.getListView();
        rows.performItemClick(rows.getChildAt(row), row, row);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void anEventIsReportedWithItsReasonAndItsOrganiserBlocked() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
        hub.answers.put("/api/ios/events", new Object[] {200, "{\"items\":[{\"id\":\"e1\",\"title\":\"Alps\","
                + "\"organizer_id\":\"u2\",\"organizer_name\":\"Anna\"}]}"});
        LocalHub.signIn("u1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MapScreen screen = activity.moduleManager;

        screen.enterHubMode();
        for (HubMenuView.Tile t : screen.hubMenu.tiles)
            if (t.label.getText().toString().equals(activity.getString(ResourceIds2.hub_tile_events))) t.container.performClick();
        View page = screen.eventFeed.getView();
        LocalHub.await(() -> ViewSearch.text(page, "•••") != null);
        View menu = ViewSearch.text(page, "•••");
        assertNotNull(menu);

        // Report: Submit with no reason sends nothing; with "Spam" picked, the event goes to the hub with that reason.
        AlertDialog report = pick(menu, 0);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(hub.requests.toString(), hub.requests.stream().noneMatch(q -> q.startsWith("POST /api/ios/report")));
        report = pick(menu, 0);
        ListView reasons = report.getListView();
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHub.await(() -> hub.bodies.containsKey("/api/ios/report"));
        JSONObject sent = new JSONObject(hub.bodies.get("/api/ios/report"));
        assertEquals("event", sent.getString("content_type"));
        assertEquals("e1", sent.getString("content_id"));
        assertEquals("spam", sent.getString("reason"));

        // Block: the organiser of the event.
        pick(menu, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHub.await(() -> hub.hits.containsKey("/api/ios/users/u2/block"));
        assertEquals(1, hub.hits.get("/api/ios/users/u2/block").get());
    }
}
