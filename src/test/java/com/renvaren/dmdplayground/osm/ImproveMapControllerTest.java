package com.renvaren.dmdplayground.osm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Improving the map through the program's ImproveMapController: a missing road recorded on a ride, kept, counted and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ImproveMapControllerTest {

    private ImproveMapController controller;
    private Object value;
    private String error;
    private boolean answered;

    @Before
    public void setUp() {
        FixDatabase.instance = null;
        ImproveMapController.instance = null;
        controller = ImproveMapController.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.getTrackDb().close();
        FixDatabase.instance = null;
        ImproveMapController.instance = null;
    }

    private final ImproveMapController.ResultListener listener = (v, e) -> {
        value = v;
        error = e;
        answered = true;
    };

    /** Waits for the background thread's answer, which reaches the listener on the main thread. */
    private void awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 200 && !answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", answered);
    }

    /** Points 10 m apart going north, one a second. */
    private static TrackUtils.TrackPoint point(int i) {
        return new TrackUtils.TrackPoint(1_000L * i, 46.0 + i * 10 / 111_320.0, 7.0, 500, 5);
    }

    private void ride(int points) throws InterruptedException {
        controller.startRecording(new SurveyRecord(), point(0), null);
        for (int i = 1; i < points; i++) controller.appendPoint(point(i));
        answered = false;
        controller.stopRecording(listener);
        awaitAnswer();
    }

    @Test
    public void aRecordedMissingRoadIsKeptAndCounted() throws InterruptedException {
        ride(13);

        assertNull(error);
        SurveyRecord saved = (SurveyRecord) value;
        assertTrue(saved.isMissingTrack());
        assertEquals("saved", saved.status);
        assertEquals(120.0, saved.distance, 1.0);
        assertEquals(point(12).lat, saved.elevationGain, 1e-9);
        assertEquals(13, controller.getTrackDb().getSegment(saved.id).size());

        answered = false;
        controller.loadCounts(listener);
        awaitAnswer();
        assertArrayEquals(new int[]{1, 0}, (int[]) value);
        assertFalse(controller.isRecording());
    }

    @Test
    public void aRecordingUnderFiftyMetresIsDropped() throws InterruptedException {
        ride(4);

        assertEquals("short", error);
        assertTrue(controller.getTrackDb().listSaved().isEmpty());
    }

    @Test
    public void uploadingWithoutSignInAsksForIt() throws InterruptedException {
        ride(13);
        answered = false;
        controller.uploadPendingTracks(listener);
        awaitAnswer();

        assertEquals("signin", error);
        assertEquals(1, controller.getTrackDb().countSaved());
    }

    @Test
    public void onlyTheSignInRedirectIsAnImproveLink() {
        assertTrue(ImproveMapController.isImproveLink(
                Uri.parse(OsmEnvironment.getRedirectUri() + "?code=abc&state=xyz")));
        assertFalse(ImproveMapController.isImproveLink(Uri.parse("https://www.openstreetmap.org/note/1")));
        assertFalse(ImproveMapController.isImproveLink(null));
    }
}
