package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.map.views.TurnInstructionView;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 24 from MainActivity's start: following a track, the map's turn card shows what is left of it. */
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
        for (int m = 150; m <= 270; m += 30) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.0 + m / 111_320.0);
            fix.setLongitude(7.0);
            fix.setAccuracy(5f);
            fix.setSpeed(8f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fix.setTime(System.currentTimeMillis() + m * 100L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            TrackCurvesStartTest.deliver(screen, fix);
        }
        assertTrue(TrackCurvesStartTest.settle(() -> card.getView().getVisibility() == View.VISIBLE));
        GpxProgressTracker.ProgressSnapshot progress = NavCore.instance().progress;
        assertEquals(UnitUtils.formatDistance(progress.fileRemainingKm), card.summaryDistanceText.getText().toString());
        assertEquals(View.GONE, card.mainLayout.getVisibility());
    }
}
