package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.alerts.GpxWarningSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** From MainActivity's start: riding a track, off its line the away-from-track alert flashes, and nearing
 *  its waypoint the waypoint alert flashes and is spoken, then repeats as the rider chose. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.renvaren.dmdplayground.MainActivity", "com.renvaren.dmdplayground.alerts",
        "com.renvaren.dmdplayground.MapScreen"}, qualifiers = "w800dp-h480dp-land")
public class TrackAlertsStartTest {

    private static final double LAT0 = 45.0, LON0 = 7.0;
    private final TrackCurvesStartTest program = new TrackCurvesStartTest();
    private static MapScreen screen;

    @After
    public void close() {
        program.close();
    }

    /** Starts the program and imports a 1.5 km track due north, with a waypoint 900 m up; the alerts hold back for
     *  the start's first 10 s. */
    private MapScreen startWithTrack() throws Exception {
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= 150; i++) pts.add(new double[] {LAT0 + i * 10 / 111_320.0, LON0});
        MapScreen screen = program.startWithTrack(pts, 0, "<wpt lat=\"" + (LAT0 + 900 / 111_320.0) + "\" lon=\"" + LON0
                + "\"><name>Col</name></wpt>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TrackAlertsStartTest.screen = screen;
        return screen;
    }

    /** Fixes due north, 30 m apart, from metre from to metre to, metresEast off the track. */
    private static void rideNorth(int from, int to, int metresEast) throws InterruptedException {
        for (int m = from; m <= to; m += 30) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(LAT0 + m / 111_320.0);
            fix.setLongitude(LON0 + metresEast / (111_320.0 * Math.cos(Math.toRadians(LAT0))));
            fix.setAccuracy(5f);
            fix.setSpeed(8f);
            // A fix every 2 s on the program's clock: the location manager refuses faster ones, and the tracker
            // publishes its progress at most every 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fix.setTime(System.currentTimeMillis() + m * 100L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            TrackCurvesStartTest.deliver(screen, fix);
        }
    }

    @Test
    public void ridingOffTheTrackFlashesTheAwayFromTrackAlert() throws Exception {
        MapScreen screen = startWithTrack();
        screen.trackWarnings.setAwayFromTrackFlash(true);
        rideNorth(150, 210, 0);
        assertNull(screen.alarmFlash.animator);
        // 120 m east of the line, fix after fix: off the line after three.
        rideNorth(240, 300, 120);
        assertTrue(TrackCurvesStartTest.settle(() -> screen.alarmFlash.animator != null));
        assertEquals(0xFFFF3B30, screen.alarmFlash.glow.color);
    }

    /** From the track straight to 1.5 km off it (beyond the 1 km within which the tracker keeps a plain track),
     *  the away-from-track alert is still spoken. */
    @Test
    public void ridingFarOffTheTrackStillSpeaksTheAwayFromTrackAlert() throws Exception {
        MapScreen screen = startWithTrack();
        screen.trackWarnings.setAwayFromTrackVoice(true);
        rideNorth(150, 210, 0);
        rideNorth(240, 330, 1500);
        assertTrue(TrackCurvesStartTest.settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TrackCurvesStartTest.settle(() -> "You have left the track".equals(shadowOf(engine).getLastSpokenText())));
    }

    /** Settings -> Map -> Warnings -> Away from track, its flash and voice rows switched on in the
     *  page, and riding off the track the alert flashes and is spoken. */
    @Test
    public void theAwayFromTrackPageReachedFromTheSettingsMakesTheAlertSpeak() throws Exception {
        MapScreen screen = startWithTrack();
        MapScreen.openSettings(screen);
        MapScreen.getSettingsView(screen).rowsByKey.get("root_map").performClick();
        View panel = screen.chrome.getPrimaryPanel();
        clickRow(panel, "Warnings");
        clickRow(panel, "Away from track");
        clickRow(panel, "Screen flash");
        clickRow(panel, "Voice alert");
        assertTrue(screen.trackWarnings.isAwayFromTrackFlash() && screen.trackWarnings.isAwayFromTrackVoice());

        // Back goes up a level: the warnings, the map section's groups, the settings menu, whose Back shows the map.
        ((View) find(panel, "Away from track").getParent()).performClick();   // the page's title bar
        assertNotNull(find(panel, "Wrong direction"));
        clickRow(panel, "Back");
        assertNotNull(find(panel, "Online layers"));
        clickRow(panel, "Back");
        screen.settingsMenu.onBack();

        rideNorth(150, 210, 0);
        rideNorth(240, 300, 120);
        assertTrue(TrackCurvesStartTest.settle(() -> screen.alarmFlash.animator != null));
        // The voice is made on its own thread.
        assertTrue(TrackCurvesStartTest.settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TrackCurvesStartTest.settle(() -> "You have left the track".equals(shadowOf(engine).getLastSpokenText())));
    }

    /** Settings -> Map -> GPX nav -> Line appearance switches the track's paved/unpaved stretches and its slope
     *  colours on in the GPX layers, which keep them. */
    @Test
    public void theLineAppearancePageSwitchesOnPavedUnpavedAndSlopeColours() throws Exception {
        MapScreen screen = startWithTrack();
        MapScreen.openSettings(screen);
        MapScreen.getSettingsView(screen).rowsByKey.get("root_map").performClick();
        View panel = screen.chrome.getPrimaryPanel();
        clickRow(panel, "GPX nav");
        clickRow(panel, "Line appearance");
        find(panel, screen.activity.getString(com.renvaren.dmdplayground.R.string.gpx_show_paved_unpaved)).performClick();
        find(panel, screen.activity.getString(com.renvaren.dmdplayground.R.string.gpx_use_slope_coloring)).performClick();
        assertTrue(screen.gpxLayers.isShowPavedUnpaved() && screen.gpxLayers.isUseSlopeColoring());
        screen.gpxLayers.reloadForActiveProfile();
        assertTrue(screen.gpxLayers.isShowPavedUnpaved() && screen.gpxLayers.isUseSlopeColoring());
    }

    /** A settings row: its title sits in the row's column of texts. */
    private static void clickRow(View page, String title) {
        ((View) find(page, title).getParent().getParent()).performClick();
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void nearingTheWaypointItsAlertFlashesIsSpokenAndRepeatsOnce() throws Exception {
        MapScreen screen = startWithTrack();
        GpxWarningSettings warnings = screen.trackWarnings;
        warnings.setWaypointProximityEnabled(true);
        warnings.setWaypointProximityFlash(true);
        warnings.setWaypointProximityVoice(true);
        warnings.setWaypointProximityDistanceM(250);
        warnings.setWaypointProximityRepeat(1);
        warnings.setWaypointProximityRepeatDelayS(5);
        rideNorth(540, 600, 0);
        assertNull(screen.alarmFlash.animator);
        assertEquals(0, screen.waypointRepeats);
        assertTrue(Double.isNaN(screen.alertedWaypointLat));

        // 240 m before the waypoint: alerted, and spoken by name once the voice is up.
        rideNorth(660, 660, 0);
        assertTrue(TrackCurvesStartTest.settle(() -> screen.alarmFlash.animator != null));
        assertFalse(Double.isNaN(screen.alertedWaypointLat));
        assertTrue(TrackCurvesStartTest.settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TrackCurvesStartTest.settle(() -> shadowOf(engine).getLastSpokenText() != null));
        assertTrue(shadowOf(engine).getLastSpokenText(), shadowOf(engine).getLastSpokenText().contains("Col"));

        // Within the delay no repeat; after it the one repeat, and no more.
        rideNorth(690, 690, 0);
        assertEquals(0, screen.waypointRepeats);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        rideNorth(720, 720, 0);
        assertTrue(TrackCurvesStartTest.settle(() -> screen.waypointRepeats == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        rideNorth(750, 750, 0);
        assertEquals(1, screen.waypointRepeats);
    }

    /** The off-route rule the away-from-track alert rests on: three fixes in a row beyond 50 m (past the accuracy),
     *  and back on only within 30 m. */
    @Test
    public void offTheLineTakesThreeFixesBeyondFiftyMetresAndBackOnWithinThirty() {
        TrailBrainEstimator estimator = new TrailBrainEstimator();
        assertFalse(estimator.update(60, 5, Double.NaN));
        assertFalse(estimator.update(60, 5, Double.NaN));
        assertFalse(estimator.update(40, 5, Double.NaN));      // in between: the count restarts
        assertFalse(estimator.update(60, 5, Double.NaN));
        assertFalse(estimator.update(60, 5, Double.NaN));
        assertTrue(estimator.update(60, 5, Double.NaN));
        assertTrue(estimator.update(40, 5, Double.NaN));       // between 30 and 50 m: still off
        assertFalse(estimator.update(120, 5, 30));             // the side offset, where known, counts over the distance
        for (int i = 0; i < 3; i++) assertFalse(estimator.update(60, 15, Double.NaN));   // 45 m past a poor fix
    }
}
