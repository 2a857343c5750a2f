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
import com.renvaren.dmdplayground.hub.ViewSearch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/** The live event's screen from MainActivity's start (signed in): news on the live event's board comes as a banner that opens the board. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class LiveEventPanelTest {

    private static final String LIVE = "https://app.service.example/api/ios/live_event.php";
    private StandIn server;
    private ActivityController<MainActivity> controller;
    private String crew;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        server = TestServer.start();
        // The event's crew rides data/hub/events.json's e1 (on now) from another device.
        crew = TestServer.service(HubAccounts.class).open("Crew", "crew@example.org", "pw2")[0];
        crewSends("{\"action\":\"join\",\"event_id\":\"e1\"}");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        TestServer.stop();
    }

    /** The hub's answer to a request of the crew's device. */
    private String crewSends(String json) {
        return new String(TestServer.send("POST", LIVE, crew, "application/json", json).body, StandardCharsets.UTF_8);
    }

    /** The text view whose text holds {@code text}. */
    private static View find(View v, String text) {
        return ViewSearch.first(v, t -> t instanceof TextView && ((TextView) t).getText().toString().contains(text));
    }

    @Test
    public void anAnnouncementOnTheBoardShowsABannerThatOpensTheBoard() throws Exception {
        crewSends("{\"action\":\"post\",\"event_id\":\"e1\",\"kind\":\"msg\",\"text\":\"Welcome riders\"}");
        TestServer.signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        View content = controller.get().findViewById(android.R.id.content);

        // Joined: the first board load is what the rider already knows, no banner.
        screen.liveEventManager.joinEvent("e1", "Alps Rally");
        TestServer.await(() -> screen.liveEventManager.getStateStore().getBoardPosts().size() == 1);
        assertEquals(null, find(content, "New on the board"));

        // The organiser announces a regroup: a banner tells it, and its Open shows the board with both posts.
        crewSends("{\"action\":\"post\",\"event_id\":\"e1\",\"kind\":\"announce\",\"text\":\"Regroup at the fuel stop\"}");
        screen.liveEventManager.fetchState();
        TestServer.await(() -> find(content, "New on the board from Crew") != null);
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
    /** Ride photos on the board: its photo button opens the program's picker, and the picked photo is posted with the typed caption. */
    @Test
    public void aPhotoPickedFromTheBoardIsPostedWithItsCaption() throws Exception {
        TestServer.signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MapScreen screen = activity.moduleManager;
        screen.liveEventManager.joinEvent("e1", "Alps Rally");
        TestServer.await(() -> server.requests.stream().anyMatch(r -> r.contains("action=board")));

        screen.openHubTab(null, null, LiveEventPanel.TAB_BOARD, null);
        View page = screen.liveEventPanel.getView();
        ((EditText) ViewSearch.first(page, v -> v instanceof EditText)).setText("Summit");
        ViewSearch.text(page, "Photo").performClick();
        assertNotNull(activity.pendingPhotoCallback);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        activity.pendingPhotoCallback.onPhotoReceived(new GpxDetailView.Photo(jpeg.toByteArray(), "p.jpg", "image/jpeg"));
        TestServer.await(() -> find(page, "Ann: Summit") != null);
        // The crew's device reads the board: the rider's photo with its caption.
        String board = new String(TestServer.send("GET", LIVE + "?action=board&event_id=e1&after=0", crew, null, null).body,
                StandardCharsets.UTF_8);
        assertTrue(board, board.contains("\"kind\":\"photo\"") && board.contains("\"text\":\"Summit\""));
    }
    /** The manager's own news from the start: a join the hub refuses for a closed window is told, and the event ends with a dialog. */
    @Test
    public void aClosedWindowRefusesTheJoinAndTheEndIsTold() throws Exception {
        TestServer.signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;

        // data/hub/events.json's e3 ended yesterday.
        screen.liveEventManager.joinEvent("e3", "Night ride");
        TestServer.await(() -> ShadowDialog.getShownDialogs().size() >= 2);
        List<String> told = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) told.add(shadowOf((AlertDialog) d).getMessage().toString());
        assertEquals(List.of("The event's live window is closed.", "The live window of Night ride has closed."), told);
        assertFalse(screen.liveEventManager.isActive());
    }
}
