package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.map.views.OverlaySelectionPanel;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The map's quick-actions panel, opened from the start by the map toolbar's mode (primary) button. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class QuickActionsTest {

    static MapScreen start() throws Exception {
        Parameters.THREADED_INIT = true;
        com.renvaren.dmdplayground.map.gpx.GpxLibraryStartTest.forgetSharedFileRoots();
        MapScreen screen = Robolectric.buildActivity(MainActivity.class).setup().get().moduleManager;
        for (int i = 0; i < 100 && !screen.gpxStore.isCacheLoaded(); i++) settle();
        return screen;
    }

    static void settle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the row or chip of that text in the panel over the map. */
    private static void press(MapScreen screen, int label) {
        View row = MainActivityPartsTest.find(screen.mapPanel(), screen.activity.getString(label));
        assertNotNull(screen.activity.getString(label), row);
        row.performClick();
    }

    @Test
    public void theModeButtonOpensTheQuickActionsWhoseButtonsRecordFollowAndHideTheCards() throws Exception {
        MapScreen screen = start();
        screen.mapToolbar.primaryButton.performClick();
        assertNotNull(MainActivityPartsTest.find(screen.mapPanel(), screen.activity.getString(R.string.quick_actions_title)));

        press(screen, R.string.rec_start);
        assertEquals(GpxRecordingManager.RecordingState.RECORDING, screen.recordingManager.getState());
        press(screen, R.string.quick_locate);
        assertEquals(MapFollowManager.FollowMode.NORTH_UP, screen.mapModule.getFollowManager().getFollowMode());
        press(screen, R.string.quick_hide_cards);
        assertTrue(OverlaySelectionPanel.isHideAllOverlays(screen.activity));

        // The mode button closes the open panel; opened again it offers the running recording's pause.
        screen.mapToolbar.primaryButton.performClick();
        assertNull(MainActivityPartsTest.find(screen.mapPanel(), screen.activity.getString(R.string.quick_actions_title)));
        screen.mapToolbar.primaryButton.performClick();
        press(screen, R.string.rec_pause);
        assertEquals(GpxRecordingManager.RecordingState.PAUSED, screen.recordingManager.getState());
        // The panel follows the recorder; stop asks the ride's questions on its panel before anything is saved.
        settle();
        assertNotNull(MainActivityPartsTest.find(screen.mapPanel(), screen.activity.getString(R.string.rec_resume)));
        press(screen, R.string.rec_stop);
        assertNotNull(screen.recordingPanel.page);
        assertEquals(GpxRecordingManager.RecordingState.PAUSED, screen.recordingManager.getState());
    }

    @Test
    public void exportSharesTheGpxFilesShownOnTheMap() throws Exception {
        MapScreen screen = start();
        screen.mapToolbar.primaryButton.performClick();
        press(screen, R.string.quick_export_gpx);
        assertEquals(screen.activity.getString(R.string.quick_export_none), ShadowToast.getTextOfLatestToast());

        Intent send = exportAfterImport(screen, "Alps ride.gpx", "44.1");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(shared(screen, send).contains("lat=\"44.1\""));
        // Several files shown: one document holds them all.
        String both = shared(screen, exportAfterImport(screen, "Dolomites.gpx", "46.5"));
        assertTrue(both, both.contains("lat=\"44.1\"") && both.contains("lat=\"46.5\""));
    }

    /** The route details' Share sends the file they show, its waypoints with its route. */
    @Test
    public void theRouteDetailsShareSendsTheWholeFile() throws Exception {
        MapScreen screen = start();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Pass.gpx");
        Files.write(picked.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><wpt lat=\"46.0\" lon=\"8.0\">"
                + "<name>Camp</name></wpt><rte><name>Pass</name><rtept lat=\"46.0\" lon=\"8.0\"/><rtept lat=\"46.1\" lon=\"8.1\"/>"
                + "</rte></gpx>").getBytes(StandardCharsets.UTF_8));
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        for (int i = 0; i < 100 && screen.gpxStore.getAllFiles().isEmpty(); i++) settle();
        screen.showRouteDetails(screen.gpxStore.getAllFiles().get(0));
        MainActivityPartsTest.find(screen.routeDetails, screen.activity.getString(R.string.route_details_share)).performClick();
        String sent = shared(screen, shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertTrue(sent, sent.contains("Camp") && sent.contains("Pass"));
    }

    private static Intent exportAfterImport(MapScreen screen, String name, String lat) throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(picked.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Ride</name>"
                + "<trkseg><trkpt lat=\"44.0\" lon=\"8.0\"/><trkpt lat=\"" + lat + "\" lon=\"8.1\"/></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        int before = screen.gpxStore.getAllFiles().size();
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        for (int i = 0; i < 100 && screen.gpxStore.getAllFiles().size() == before; i++) settle();
        screen.mapToolbar.primaryButton.performClick();
        press(screen, R.string.quick_export_gpx);
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String shared(MapScreen screen, Intent send) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = screen.activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void savingMyPositionNeedsAFixAndItsPanelReopensTheQuickActionsWhenCancelled() throws Exception {
        MapScreen screen = start();
        screen.mapToolbar.primaryButton.performClick();
        press(screen, R.string.quick_share_location);
        assertEquals(screen.activity.getString(ResourceIds2.locationUnavailable), ShadowToast.getTextOfLatestToast());
        assertNull(screen.quickSavePanel);

        screen = MainActivityJobsTest.startWithFix(46.2, 7.5).moduleManager;
        screen.mapToolbar.primaryButton.performClick();
        press(screen, R.string.quick_share_location);
        assertNull(MainActivityPartsTest.find(screen.mapPanel(), screen.activity.getString(R.string.quick_actions_title)));
        assertNotNull(screen.quickSavePanel);

        MainActivityPartsTest.find(screen.quickSavePanel.getView(), screen.activity.getString(android.R.string.cancel)).performClick();
        assertNull(screen.quickSavePanel);
        assertNotNull(MainActivityPartsTest.find(screen.mapPanel(), screen.activity.getString(R.string.quick_actions_title)));
    }
}
