package com.renvaren.dmdplayground.roadbook;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notes on the class MapScreen's ROADBOOK tab shows (opening, riding and keys run from the start in
 *  V4FeaturesStartTest): notes drawn on a roadbook stay with its file. */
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

    @Test
    public void twoDocumentsWhoseNamesDifferOnlyInPunctuationKeepTheirOwnNotes() {
        RoadbookNotesStore store = new RoadbookNotesStore(RuntimeEnvironment.getApplication());
        store.save("content://docs/stage.1.pdf", Collections.singletonList(
                new RoadbookNotesStore.Stroke(1, 4f, new float[]{1f}, new float[]{1f})));
        store.save("content://docs/stage_1.pdf", Collections.singletonList(
                new RoadbookNotesStore.Stroke(2, 4f, new float[]{2f}, new float[]{2f})));
        assertEquals(1, store.load("content://docs/stage.1.pdf").get(0).color);
    }
}
