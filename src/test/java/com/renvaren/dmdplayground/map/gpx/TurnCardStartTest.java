package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.map.views.TurnInstructionView;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From MainActivity's start: following a track, the map's turn card shows what is left of it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class TurnCardStartTest {

    private final TrackCurvesStartTest program = new TrackCurvesStartTest();

    @After
    public void close() {
        program.close();
    }

    @Test
    public void followingATrackTheMapsCardShowsWhatIsLeftOfIt() throws Exception {
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= 150; i++) pts.add(new double[] {45.0 + i * 10 / 111_320.0, 7.0});
        MapScreen screen = program.startWithTrack(pts, 0);
        TurnInstructionView card = screen.turnCard;
        assertTrue(card.getView().getParent() != null);
        program.rideNorth(45.0, 7.0, 150, 270);
        assertTrue(TrackCurvesStartTest.settle(() -> card.getView().getVisibility() == View.VISIBLE));
        GpxProgressTracker.ProgressSnapshot progress = NavCore.instance().progress;
        assertEquals(UnitUtils.formatDistance(progress.fileRemainingKm), card.summaryDistanceText.getText().toString());
        assertEquals(View.GONE, card.mainLayout.getVisibility());
    }
}
