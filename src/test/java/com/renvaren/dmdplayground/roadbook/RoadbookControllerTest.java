package com.renvaren.dmdplayground.roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 34 through the class MapScreen's ROADBOOK tab shows: an OpenRally file opens as cards, the ride
 *  moves the current card and counts the trip, a key resets the partial, and drawn notes stay with the file. */
@RunWith(RobolectricTestRunner.class)
public class RoadbookControllerTest {

    private static File stage(Context ctx) throws Exception {
        DisplayUtils.init(ctx);
        UnitUtils.init(ctx);
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">");
        for (int i = 0; i < 5; i++) {
            gpx.append("<wpt lat=\"").append(40.0 + i / 100.0).append("\" lon=\"-8.0\"><name>c").append(i)
                    .append("</name><extensions><openrally:wpm/><openrally:distance>").append(i * 1.1)
                    .append("</openrally:distance></extensions></wpt>");
        }
        File file = new File(ctx.getCacheDir(), "stage.gpx");
        Files.write(file.toPath(), gpx.append("</gpx>").toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void openRallyFileOpensAndTheRideAdvancesAndCountsTheTrip() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = stage(ctx);
        RoadbookController controller = new RoadbookController(ctx);
        controller.loadFile(file, "Stage 1");
        assertEquals("Stage 1", controller.getTitle());
        assertNotNull(controller.getTracker());
        assertSame(controller.mOpenRallyView, controller.mFileHost.getChildAt(0));
        assertEquals(file.getAbsolutePath(), controller.getLastFilePath());

        // Riding up to the third card: the current card follows, and 111 m count on the trip.
        controller.onLocation(fix(40.019, 0));
        controller.onLocation(fix(40.020, 10_000));
        assertEquals(2, controller.getTracker().getIndex());
        assertEquals(0.111f, controller.getTotalKm(), 0.002f);

        // A hardware key bound to "reset partial" clears the partial only.
        controller.mRoadbookSettings.setActionKey(RoadbookCommand.RESET_PARTIAL, KeyEvent.KEYCODE_F1);
        assertTrue(controller.getKeyRepeater().handleKeyDown(KeyEvent.KEYCODE_F1));
        assertEquals(0f, controller.getPartialKm(), 0f);
        assertEquals(0.111f, controller.getTotalKm(), 0.002f);
        controller.saveViewerState();
    }

    @Test
    public void notesDrawnOnARoadbookComeBackWithIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = stage(ctx);
        RoadbookController controller = new RoadbookController(ctx);
        controller.loadFile(file);
        controller.showNotes();
        assertEquals(View.VISIBLE, controller.mNotesPanel.getVisibility());
        RoadbookNotesOverlay notes = controller.mNoteView;
        long t = SystemClock.uptimeMillis();
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 80, 0));
        controller.hideNotes();

        RoadbookController reopened = new RoadbookController(ctx);
        reopened.loadFile(file);
        assertEquals(1, reopened.mNoteView.getStrokes().size());
    }

    private static Location fix(double lat, long ms) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-8.0);
        l.setAccuracy(5f);
        l.setSpeed(11f);
        l.setTime(System.currentTimeMillis() + ms);
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + ms) * 1_000_000L);
        return l;
    }
}
