package com.renvaren.dmdplayground.hub.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.ViewSearch;

import java.util.concurrent.atomic.AtomicReference;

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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.TestServer;

/** The hub's event feed: pages from the hub (its stand-in, events of data/hub/events.json), the rider's own events left out, detail and attendance; report and block. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class FeedViewTest {

    private FeedView feed;
    private ActivityController<MainActivity> controller;
    private String token;

    @Before
    public void setUp() throws Exception {
        standin.server.TestServer.start();
        token = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Ann", "ann@example.org", "pw1")[0];
        Application app = RuntimeEnvironment.getApplication();
        // As MainActivity does at start.
        com.renvaren.dmdplayground.utils.DisplayUtils.init(app);
        HubApiService api = new HubApiService(app);
        api.setAccessToken(token);
        feed = new FeedView(app);
        feed.setApi(api);
        feed.setExcludedUserId("me");
    }

    @After
    public void tearDown() throws Exception {
        standin.server.TestServer.stop();
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void feedPagesOpensDetailAndSendsAttendance() throws Exception {
        feed.setExcludedUserId("org2");
        feed.loadFirstPage();
        TestServer.await(() -> !feed.loading);
        assertEquals(2, feed.items.size());
        assertEquals("e1", ((Event) feed.items.get(0)).id);

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        feed.setPopupParent(parent);
        AtomicReference<TripPopup> shown = new AtomicReference<>();
        feed.setListener(shown::set);
        feed.loadTripDetail((Event) feed.items.get(0));
        TestServer.await(() -> shown.get() != null);
        assertNotNull(shown.get());
        assertTrue(shown.get().isShowing());

        shown.get().toggleGoing();
        TestServer.await(() -> shown.get().event.going);
        assertEquals(13, shown.get().event.attendeeCount);
        assertTrue(new String(standin.server.TestServer.send("GET", "https://api.service.example/api/ios/my-events", token,
                "application/json", null).body, java.nio.charset.StandardCharsets.UTF_8).contains("\"id\":\"e1\""));
        shown.get().close();
        assertFalse(shown.get().isShowing());
    }

    /** Offline, the first page fails and shows the error state; back online, its retry loads page 1. */
    @Test
    public void failedFirstPageOffersRetry() throws Exception {
        standin.server.TestServer.stop();
        feed.loadFirstPage();
        TestServer.await(() -> !feed.loading);
        assertTrue(feed.items.isEmpty());
        assertEquals(1, feed.contentGrid.getChildCount());

        standin.server.StandIn server = TestServer.start();
        ViewSearch.text(feed.contentGrid, RuntimeEnvironment.getApplication().getString(com.renvaren.dmdplayground.ResourceIds2.retry)).performClick();
        TestServer.await(() -> !feed.loading && !feed.items.isEmpty());
        assertEquals(2, feed.items.size());
        assertTrue(server.requests.toString(), server.requests.get(0).startsWith("GET api.service.example/api/ios/events?page=1"));
    }

    /** The card menu's row {@code row} is picked; the dialog it opens is handed back. */
    private static AlertDialog pick(View menu, int row) {
        menu.performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView rows = list.getListView();
        rows.performItemClick(rows.getChildAt(row), row, row);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Report and block from MainActivity's start: the hub's "events" tile, an event card's menu. */
    @Test
    public void anEventIsReportedWithItsReasonAndItsOrganiserBlocked() throws Exception {
        Parameters.THREADED_INIT = true;
        String[] session = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Bo", "bo@example.org", "pw2");
        com.renvaren.dmdplayground.hub.HubUser rider = new com.renvaren.dmdplayground.hub.HubUser();
        rider.setId(session[2]);
        new com.renvaren.dmdplayground.hub.HubSessionStore(RuntimeEnvironment.getApplication()).saveSession(session[0], session[1], rider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;

        screen.enterHubMode();
        for (com.renvaren.dmdplayground.hub.HubMenuView.Tile t : screen.hubMenu.tiles)
            if (t.label.getText().toString().equals(screen.activity.getString(ResourceIds2.hub_tile_events))) t.container.performClick();
        View page = screen.eventFeed.getView();
        TestServer.await(() -> ViewSearch.text(page, "•••") != null);
        View menu = ViewSearch.text(page, "•••");
        assertNotNull(menu);

        // Report: Submit with no reason sends nothing; with "Spam" picked, the event goes to the hub with that reason.
        AlertDialog report = pick(menu, 0);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        standin.server.HubSocial social = standin.server.TestServer.service(standin.server.HubSocial.class);
        assertTrue(social.reports.isEmpty());
        report = pick(menu, 0);
        ListView reasons = report.getListView();
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> !social.reports.isEmpty());
        JSONObject sent = new JSONObject(social.reports.get(0).toString());
        assertEquals("event", sent.getString("content_type"));
        assertEquals("e1", sent.getString("content_id"));
        assertEquals("spam", sent.getString("reason"));

        // Block: the organiser of the event.
        pick(menu, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> social.blocks(session[2], "org1"));
        assertTrue(social.blocks(session[2], "org1"));
    }
}
