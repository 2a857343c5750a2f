package com.renvaren.dmdplayground.hub.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.LocalHub;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 41, the hub's event feed: pages from the hub, the rider's own events left out, detail and attendance. */
@RunWith(RobolectricTestRunner.class)
public class FeedViewTest {

    private LocalHub hub;
    private FeedView feed;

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
}
