package com.renvaren.dmdplayground.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store of map fixes: what counts as waiting for upload, and which rows are place notes. */
@RunWith(RobolectricTestRunner.class)
public class FixDatabaseTest {

    private final FixDatabase db = new FixDatabase(RuntimeEnvironment.getApplication());

    @After
    public void close() { db.close(); }

    private static SurveyRecord record(String kind, String issue, String status, boolean pinned) {
        SurveyRecord r = new SurveyRecord();
        r.rideId = 1_000L;
        r.kind = kind;
        r.issue = issue;
        r.status = status;
        r.pinned = pinned;
        r.latitude = 46.5;
        r.longitude = 7.25;
        return r;
    }

    @Test
    public void heldAnswersWaitForUploadOnlyOnceConfirmed() {
        db.insertFix(record("surface", "gravel", "saved", false));
        db.insertFix(record("surface", "dirt", "held", false));
        db.insertFix(record("smoothness", "bad", "held", true));

        List<SurveyRecord> saved = db.listSaved();
        assertEquals(2, saved.size());
        assertEquals(2, db.countSaved());
        assertEquals(1, db.countHeldUnconfirmed());
        for (SurveyRecord r : saved) assertTrue(r.isSaved());
    }

    @Test
    public void placeNotesComeBackWithTheirKindServerAndSentTime() {
        SurveyRecord sent = record("note", "place_add", "sent", true);
        sent.author = OsmEnvironment.DEV.name();
        sent.endTime = 5_000L;
        sent.noteId = 77L;
        db.insertFix(sent);
        db.insertFix(record("note", "place_closed", "sent", false));
        db.insertFix(record("note", "place_add", "dropped", false));

        List<SurveyRecord> notes = db.listPlaceNotes();
        assertEquals(1, notes.size());
        SurveyRecord back = notes.get(0);
        assertTrue(back.isWarning());
        assertEquals("DEV", back.author);
        assertEquals(5_000L, back.endTime);
        assertEquals(77L, back.noteId);
        assertEquals(46.5, back.latitude, 0.0);
        // An unmeasured accuracy is stored as NULL and read back as NaN.
        assertTrue(Double.isNaN(back.accuracyM));
        assertEquals(1, db.listClosedPlaceNotes().size());
    }

    /** The road card's notes: those kept, held or sent inside the box around the point, not a recording's. */
    @Test
    public void theNotesNearAPointAreTheKeptOrSentOnesInsideItsBox() {
        db.insertFix(record("surface", "gravel", "sent", false));
        SurveyRecord beyond = record("surface", "dirt", "saved", false);
        beyond.latitude = 46.5005;   // 55 m north
        db.insertFix(beyond);
        db.insertFix(record("note", "missing_track", "recording", false));

        List<SurveyRecord> near = db.findNearby(46.5001, 7.25, 25.0);
        assertEquals(1, near.size());
        assertEquals("gravel", near.get(0).issue);
    }
}
