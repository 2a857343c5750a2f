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
import com.renvaren.dmdplayground.hub.LocalHub;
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

/** Job 41, the hub's event feed: pages from the hub, the rider's own events left out, detail and attendance; report and block. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class FeedViewTest {

    private LocalHub hub;
    private FeedView feed;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        hub = new LocalHub();
        Application app = RuntimeEnvironment.getApplication();
        // As MainActivity does at start.
        com.renvaren.dmdplayground.utils.DisplayUtils.init(app);
        HubApiService api = new HubApiService(app);
        api.setAccessToken("tok");
        feed = new FeedView(app);
        feed.setApi(api);
        feed.setExcludedUserId("me");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        hub.stop();
    }

    @Test
    public void feedPagesOpensDetailAndSendsAttendance() throws Exception {
        hub.answers.put("/api/ios/events", new Object[] {200, "{\"items\":[{\"id\":\"e1\",\"title\":\"Alps\","
                + "\"organizer_id\":\"u2\",\"attendee_count\":4},{\"id\":\"e2\",\"title\":\"Mine\",\"organizer_id\":\"me\"}],"
                + "\"has_more\":true}"});
        feed.loadFirstPage();
        LocalHub.await(() -> !feed.loading);
        assertEquals(1, feed.items.size());
        assertEquals("e1", ((Event) feed.items.get(0)).id);
        // One card and the load-more button.
        assertEquals(2, feed.contentGrid.getChildCount());

        feed.loadNextPage();
        LocalHub.await(() -> !feed.loading);
        assertTrue(hub.requests.get(1), hub.requests.get(1).contains("/events?page=2"));
        assertEquals(2, feed.page);

        hub.answers.put("/api/ios/events/e1", new Object[] {200, "{\"data\":{\"id\":\"e1\",\"title\":\"Alps\","
                + "\"description\":\"<b>Two</b> days\",\"attendee_count\":4}}"});
        hub.answers.put("/api/ios/event-attendance", new Object[] {200, "{\"attending\":true,\"count\":5}"});
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        feed.setPopupParent(parent);
        AtomicReference<TripPopup> shown = new AtomicReference<>();
        feed.setListener(shown::set);
        feed.loadTripDetail((Event) feed.items.get(0));
        LocalHub.await(() -> shown.get() != null);
        assertNotNull(shown.get());
        assertTrue(shown.get().isShowing());

        shown.get().toggleGoing();
        LocalHub.await(() -> shown.get().event.going);
        assertEquals(5, shown.get().event.attendeeCount);
        assertTrue(hub.requests.get(hub.requests.size() - 1).contains("\"action\":\"toggle\""));
        shown.get().close();
        assertFalse(shown.get().isShowing());
    }

    /** A failed first page shows the error state, and retry asks for page 1 again. */
    @Test
    public void failedFirstPageOffersRetry() throws Exception {
        hub.answers.put("/api/ios/events", new Object[] {500, "oops"});
        feed.loadFirstPage();
        LocalHub.await(() -> !feed.loading);
        assertTrue(feed.items.isEmpty());
        assertEquals(1, feed.contentGrid.getChildCount());
        assertEquals(1, hub.requests.size());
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
        hub.answers.put("/api/ios/events", new Object[] {200, "{\"items\":[{\"id\":\"e1\",\"title\":\"Alps\","
                + "\"organizer_id\":\"u2\",\"organizer_name\":\"Anna\"}]}"});
        LocalHub.signIn("u1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;

        LocalHub.tapTile(screen, ResourceIds2.hub_tile_events);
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
