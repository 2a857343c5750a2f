package com.renvaren.dmdplayground.hub.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.ViewSearch;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 49's screen from MainActivity's start (signed in): news on the live event's board comes as a banner that opens the board. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class LiveEventPanelTest {

    private static final String LIVE = "/api/ios/live_event.php";
    private LocalHub hub;
    private ActivityController<MainActivity> controller;
    private volatile String state;
    private volatile String board;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
        // The board query and the event's state share one path: the query tells them apart.
        hub.handler = (path, headers) -> {
            if (!LIVE.equals(path)) return null;
            String last = "";
            for (String r : hub.requests) if (r.contains(LIVE)) last = r;
            return new Object[] {200, last.contains("action=board") ? board : state};
        };
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        hub.stop();
    }

    private static String state(long boardSeq) {
        return "{\"success\":true,\"event\":{\"id\":\"ev1\",\"title\":\"Alps Rally\",\"enabled\":true},"
                + "\"me\":{\"joined\":true,\"state\":\"active\",\"sharing\":true},"
                + "\"riders\":[{\"id\":\"u1\",\"state\":\"active\",\"sharing\":true}],\"board_seq\":" + boardSeq + ",\"v\":\"7\"}";
    }

    /** The text view whose text holds {@code text}. */
    private static View find(View v, String text) {
        return ViewSearch.first(v, t -> t instanceof TextView && ((TextView) t).getText().toString().contains(text));
    }

    @Test
    public void anAnnouncementOnTheBoardShowsABannerThatOpensTheBoard() throws Exception {
        LocalHub.signIn("u1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        View content = controller.get().findViewById(android.R.id.content);

        // Joined: the first board load is what the rider already knows, no banner.
        state = state(1);
        board = "{\"success\":true,\"posts\":[{\"seq\":1,\"kind\":\"msg\",\"by\":\"c1\",\"name\":\"Crew\",\"text\":\"Welcome riders\"}]}";
        screen.liveEventManager.joinEvent("ev1", "Alps Rally");
        LocalHub.await(() -> screen.liveEventManager.getStateStore().getBoardPosts().size() == 1);
        assertEquals(null, find(content, "New on the board"));

        // The organiser announces a regroup: a banner tells it, and its Open shows the board with both posts.
        state = state(2);
        board = "{\"success\":true,\"posts\":[{\"seq\":2,\"kind\":\"announce\",\"by\":\"c1\",\"name\":\"Crew\",\"text\":\"Regroup at the fuel stop\"}]}";
        screen.liveEventManager.fetchState();
        LocalHub.await(() -> find(content, "New on the board from Crew") != null);
        assertNotNull(find(content, "Regroup at the fuel stop"));
        ViewSearch.text(content, "Open").performClick();

        assertNotNull(screen.liveEventPanel);
        assertEquals(LiveEventPanel.TAB_BOARD, screen.liveEventPanel.getMode());
        View page = screen.liveEventPanel.getView();
        assertTrue(page.isAttachedToWindow());
        assertNotNull(find(page, "Crew: Welcome riders"));
        assertNotNull(find(page, "Crew: Regroup at the fuel stop"));
        // Seen: the board tab carries no unread count.
        assertEquals(0, screen.liveEventManager.getStateStore().countUnreadBoard());
    }
    /** Job 52 on the board: its photo button opens the program's picker, and the picked photo is posted with the typed caption. */
    @Test
    public void aPhotoPickedFromTheBoardIsPostedWithItsCaption() throws Exception {
        LocalHub.signIn("u1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MapScreen screen = activity.moduleManager;
        state = state(1);
        board = "{\"success\":true,\"posts\":[]}";
        hub.byRequest = r -> r.contains("name=\"image\"") ? new Object[] {200, "{\"success\":true,\"post\":{\"seq\":2,"
                + "\"kind\":\"photo\",\"by\":\"u1\",\"name\":\"Me\",\"text\":\"Summit\"}}"} : null;
        screen.liveEventManager.joinEvent("ev1", "Alps Rally");
        LocalHub.await(() -> hub.requests.stream().anyMatch(r -> r.contains("action=board")));

        screen.openHubTab(null, null, LiveEventPanel.TAB_BOARD, null);
        View page = screen.liveEventPanel.getView();
        ((EditText) ViewSearch.first(page, v -> v instanceof EditText)).setText("Summit");
        ViewSearch.text(page, "Photo").performClick();
        assertNotNull(activity.pendingPhotoCallback);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        activity.pendingPhotoCallback.onPhotoReceived(new GpxDetailView.Photo(jpeg.toByteArray(), "p.jpg", "image/jpeg"));
        LocalHub.await(() -> find(page, "Me: Summit") != null);
        String upload = hub.requests.stream().filter(r -> r.contains("name=\"image\"")).findFirst().get();
        assertTrue(upload.contains("ev1") && upload.contains("Summit"));
    }
    /** The manager's own news from the start: a join the hub refuses for a closed window is told, and the event ends with a dialog. */
    @Test
    public void aClosedWindowRefusesTheJoinAndTheEndIsTold() throws Exception {
        hub.byRequest = r -> r.contains(LIVE) ? new Object[] {403, "{\"success\":false,\"error_code\":\"window_closed\",\"error\":\"closed\"}"} : null;
        LocalHub.signIn("u1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;

        screen.liveEventManager.joinEvent("ev2", "Night ride");
        LocalHub.await(() -> ShadowDialog.getShownDialogs().size() >= 2);
        List<String> told = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) told.add(shadowOf((AlertDialog) d).getMessage().toString());
        assertEquals(List.of("The event's live window is closed.", "The live window of Night ride has closed."), told);
        assertFalse(screen.liveEventManager.isActive());
    }
}
