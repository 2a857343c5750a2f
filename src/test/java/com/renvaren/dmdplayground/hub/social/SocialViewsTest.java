package com.renvaren.dmdplayground.hub.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 41, the hub's social screens (opened by nothing of the first commit, so driven through SocialViews): the
 * notification inbox loads its groups, a comment notification is marked read and opens its thread, and a like on the
 * thread's comment is sent and shown with the hub's count.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialViewsTest {

    private LocalHub hub;

    @After
    public void tearDown() throws Exception {
        if (hub != null) hub.stop();
    }

    private final View[] thread = new View[1];

    /** A signed-in hub api against the local hub, and a host whose thread opener keeps the page it opens. */
    private SocialViews.Host host(Application app) throws Exception {
        hub = new LocalHub();
        DisplayUtils.init(app);
        HubApiService api = new HubApiService(app);
        api.setAccessToken("tok");
        FrameLayout root = new FrameLayout(app);
        return new SocialViews.Host() {
            @Override public HubApiService getSocialApi() { return api; }
            @Override public HubSessionStore getAccount() { return null; }
            @Override public FrameLayout getRoot() { return root; }
            @Override public void openProfile(String userId) { }
            @Override public void openPhoto(String url) { }
            @Override public void pickPhoto(boolean fromCamera, GpxDetailView.PhotoCallback photoCallback) { }
            @Override public void goBack() { }
            @Override public void setPostPage(String postId, int count) { }
            @Override public void refresh() { }
            @Override public void openPostThread(String type, String id) { }
            @Override public void openItem(SocialPost socialPost) { }
            @Override public void openThreadItem(String targetType, String targetId, String title, String commentId) {
                thread[0] = SocialViews.createThreadPage(app, this, targetType, targetId, title, commentId);
            }
        };
    }

    private static final String COMMENTS = "{\"comments\":[{\"id\":\"c1\",\"content\":\"Nice\","
            + "\"user\":{\"id\":\"u2\",\"name\":\"Anna\"},\"like_count\":2}],\"count\":1,\"can_comment\":true}";

    @Test
    public void theInboxOpensACommentThreadWhereALikeIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SocialViews.Host host = host(app);
        hub.byRequest = q -> q.startsWith("GET /api/ios/notifications") ? new Object[] {200, "{\"groups\":[{\"id\":\"g1\","
                + "\"ids\":[\"n1\"],\"type\":\"comment_reply\",\"unread\":true,\"actors\":[{\"id\":\"u2\",\"name\":\"Anna\"}],"
                + "\"title\":\"Alps loop\",\"comment_id\":\"c1\",\"item\":{\"type\":\"gpx\",\"id\":\"r7\"}}]}"}
                : q.startsWith("GET /api/ios/threads") ? new Object[] {200, COMMENTS}
                : q.startsWith("POST /api/ios/threads") ? new Object[] {200, "{\"liked\":true,\"like_count\":7}"} : null;
        View inbox = SocialViews.createFeedScreen(app, host);
        LocalHub.await(() -> ViewSearch.first(inbox, v -> v.getTag() instanceof NotificationGroup) != null);
        View row = ViewSearch.first(inbox, v -> v.getTag() instanceof NotificationGroup);
        assertNotNull(ViewSearch.text(inbox, app.getString(ResourceIds2.tabYou) + "  1"));
        row.performClick();
        LocalHub.await(() -> hub.bodies.containsKey("/api/ios/notifications/read"));
        assertEquals("{\"ids\":[\"n1\"]}", hub.bodies.get("/api/ios/notifications/read"));
        assertNotNull(thread[0]);
        assertNotNull(ViewSearch.text(thread[0], "Alps loop"));

        LocalHub.await(() -> ViewSearch.text(thread[0], "Like") != null);
        assertTrue(hub.requests.toString(), hub.requests.stream().anyMatch(q -> q.startsWith("GET /api/ios/threads?action=list&type=gpx&id=r7")));
        ViewSearch.text(thread[0], "Like").performClick();
        LocalHub.await(() -> ViewSearch.text(thread[0], "♥ 7") != null);
        TextView liked = ViewSearch.text(thread[0], "Liked");
        assertNotNull(liked);
        assertTrue(hub.bodies.get("/api/ios/threads"), hub.bodies.get("/api/ios/threads").contains("\"comment_id\":\"c1\""));
    }

    /** A like the hub refuses is taken back: the comment shows "Like" and its count from before. */
    @Test
    public void aRefusedLikeIsTakenBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SocialViews.Host host = host(app);
        hub.byRequest = q -> q.startsWith("GET /api/ios/threads") ? new Object[] {200, COMMENTS}
                : q.startsWith("POST /api/ios/threads") ? new Object[] {200, "{\"success\":false,\"error\":\"banned\"}"} : null;
        View page = SocialViews.createThreadPage(app, host, "gpx", "r7", "Alps loop", null);
        LocalHub.await(() -> ViewSearch.text(page, "Like") != null);
        ViewSearch.text(page, "Like").performClick();
        assertNotNull(ViewSearch.text(page, "♥ 3"));
        LocalHub.await(() -> ViewSearch.text(page, "♥ 2") != null);
        assertNotNull(ViewSearch.text(page, "Like"));
        assertTrue(hub.requests.toString(), hub.requests.stream().anyMatch(q -> q.contains("\"action\":\"like\"")));
    }
}
