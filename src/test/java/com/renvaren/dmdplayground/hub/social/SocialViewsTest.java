package com.renvaren.dmdplayground.hub.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hub's social screens (opened by nothing of the first commit, so driven through SocialViews): the
 * notification inbox loads its groups, a comment notification is marked read and opens its thread, and a like on the
 * thread's comment is sent and shown with the hub's count.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialViewsTest {

    private static final String THREADS = "https://api.service.example/api/ios/threads";
    private standin.server.StandIn hub;
    private String ann;
    private String bo;

    @After
    public void tearDown() throws Exception {
        standin.server.TestServer.stop();
    }

    /** A rider's request to the hub's stand-in (as another of their devices sends it); its answer's text. */
    private static String send(String token, String url, String contentType, String body) {
        return new String(standin.server.TestServer.send("POST", url, token, contentType, body).body, java.nio.charset.StandardCharsets.UTF_8);
    }

    private final View[] thread = new View[1];

    /** Ann signed in (her hub api against the hub's stand-in, where Bo has an account too), and a host whose thread opener keeps the page it opens. */
    private SocialViews.Host host(Application app) throws Exception {
        hub = standin.server.TestServer.start();
        ann = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Ann", "ann@example.org", "pw1")[0];
        bo = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Bo", "bo@example.org", "pw2")[0];
        DisplayUtils.init(app);
        HubApiService api = new HubApiService(app);
        api.setAccessToken(ann);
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

    /** Bo comments on Ann's GPX file; her inbox shows it, marks it read and opens its thread, where her like of the comment is counted by the hub. */
    @Test
    public void theInboxOpensACommentThreadWhereALikeIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SocialViews.Host host = host(app);
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Alps loop</name><trkseg><trkpt lat=\"46.5\" lon=\"8.4\"/>"
                + "<trkpt lat=\"46.6\" lon=\"8.5\"/></trkseg></trk></gpx>";
        String id = new JSONObject(send(ann, "https://api.service.example/api/ios/my-gpx", "multipart/form-data; boundary=b",
                "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n--b\r\nContent-Disposition: form-data; "
                + "name=\"gpx_file\"; filename=\"a.gpx\"\r\n\r\n" + gpx + "\r\n--b--\r\n")).getString("gpx_id");
        send(bo, THREADS, "application/json", "{\"action\":\"add\",\"type\":\"gpx\",\"id\":\"" + id + "\",\"content\":\"Nice\"}");
        View inbox = SocialViews.createFeedScreen(app, host);
        standin.server.TestServer.await(() -> ViewSearch.first(inbox, v -> v.getTag() instanceof NotificationGroup) != null);
        View row = ViewSearch.first(inbox, v -> v.getTag() instanceof NotificationGroup);
        assertNotNull(ViewSearch.text(inbox, app.getString(ResourceIds2.tabYou) + "  1"));
        row.performClick();
        standin.server.TestServer.await(() -> send(ann, "https://api.service.example/api/ios/notifications", "application/json", "{}").contains("\"unread\":false"));
        assertNotNull(thread[0]);
        assertNotNull(ViewSearch.text(thread[0], "Alps loop"));

        standin.server.TestServer.await(() -> ViewSearch.text(thread[0], "Like") != null);
        ViewSearch.text(thread[0], "Like").performClick();
        standin.server.TestServer.await(() -> ViewSearch.text(thread[0], "♥ 1") != null);
        assertNotNull(ViewSearch.text(thread[0], "Liked"));
        assertTrue(hub.requests.toString(), hub.requests.stream().anyMatch(q -> q.startsWith("GET api.service.example/api/ios/threads?action=list&type=gpx&id=" + id)));
    }

    /** A like the hub refuses (Ann's own comment, which Bo liked) is taken back: the comment shows "Like" and its count from before. */
    @Test
    public void aRefusedLikeIsTakenBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SocialViews.Host host = host(app);
        String comment = new JSONObject(send(ann, THREADS, "application/json",
                "{\"action\":\"add\",\"type\":\"gpx\",\"id\":\"r7\",\"content\":\"Nice\"}")).getJSONObject("comment").getString("id");
        send(bo, THREADS, "application/json", "{\"action\":\"like\",\"comment_id\":\"" + comment + "\",\"liked\":true}");
        View page = SocialViews.createThreadPage(app, host, "gpx", "r7", "Alps loop", null);
        standin.server.TestServer.await(() -> ViewSearch.text(page, "Like") != null);
        ViewSearch.text(page, "Like").performClick();
        assertNotNull(ViewSearch.text(page, "♥ 2"));
        standin.server.TestServer.await(() -> ViewSearch.text(page, "♥ 1") != null);
        assertNotNull(ViewSearch.text(page, "Like"));
    }
}
