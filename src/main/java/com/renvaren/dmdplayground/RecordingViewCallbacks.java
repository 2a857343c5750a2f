package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.recording.views.RecordingPanelView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Forwards recording panel events to MapScreen helpers; the only state kept here is the screen
 * reference.
 */
public class RecordingViewCallbacks implements RecordingPanelView.RecordingPanelListener
{
    public final MapScreen screen;
    public RecordingViewCallbacks(MapScreen screen) { this.screen = screen; }

    @Override
    public void onBackPressed()
    {
        // The cases are enum ordinals, so they depend on the declaration order of the state enum.
        // Ordinal 1 returns to the recording view, 3 to the paused view, and every other state to
        // idle.
        switch (MapScreen.getRecordingState(screen).ordinal()) {
            case 1:
                MapScreen.showRecordingState(screen);
                break;
            case 3:
                MapScreen.showPausedState(screen);
                break;
            default:
                MapScreen.showIdleState(screen);
                break;
        }
    }

    @Override
    public void onOpenSettings() {
        MapScreen.openSettings(screen);
    }

    @Override
    public void onDiscard() {
        MapScreen.discardRecording(screen);
    }

    @Override
    public void onStart() { MapScreen.startRecording(screen); }

    @Override
    public void onResume() {
        // With no recorder, pause and resume do nothing.
        if (MapScreen.getRecorder(screen) != null) {
            MapScreen.getRecorder(screen).resume();
        }
    }

    @Override
    public void onPause() {
        if (MapScreen.getRecorder(screen) != null) {
            MapScreen.getRecorder(screen).pause();
        }
    }

    @Override
    public void onAlertTapped()
    {
        // The state is read before switching to idle so the callback can restore it; read
        // afterwards it would already be idle.
        final MapScreen.ImproveReport priorState = MapScreen.getRecordingState(screen);
        MapScreen.showIdleState(screen);
        // Read after the switch to idle but before updateControls runs.
        final boolean wasRunning = MapScreen.isRecordingRunning(screen);
        screen.updateControls();
        MapScreen.beginRecording(screen, priorState,
                () -> MapScreen.restoreState(screen, priorState), wasRunning);
    }

    @Override
    public void onSaveFinished() {
        if (MapScreen.getRecorder(screen) != null) MapScreen.getRecorder(screen).finishSave();
    }
    @Override
    public void onMark() {
        MapScreen.markPoint(screen);
    }
    @Override
    public void onStop() {
        MapScreen.stopAndPrepare(screen);
        // Without a recorder the default name is "Rec_" plus local time as yyyy-MM-dd_HH-mm.
        // Locale.US keeps the digits ASCII whatever the device language.
        final String rideName = MapScreen.getRecorder(screen) != null
                ? MapScreen.getRecorder(screen).getDefaultRideName()
                : "Rec_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date());
        if (MapScreen.getRideNameHolder(screen) != null) MapScreen.getRideNameHolder(screen).setRideName(rideName);
    }
    @Override
    public void onSaveRide(String rideName, String rideType, String bike, int rating) {
        // Null or whitespace-only names are ignored without feedback, and the saved name is
        // trimmed, so "  Ride " becomes "Ride".
        if (MapScreen.getRecorder(screen) != null && rideName != null && !rideName.trim().isEmpty()) {
            MapScreen.getRecorder(screen).saveRide(rideName.trim(), rideType, bike, rating);
        }
    }

    @Override
    public void onOpenPhotos()
    {
        // Captured before going idle so closing the photos view can return to it.
        final MapScreen.ImproveReport priorState = MapScreen.getRecordingState(screen);
        MapScreen.showIdleState(screen);
        MapScreen.openPhotos(screen, true, () -> {
            // Compared before clearPhotoState, which may change the active state. The prior state
            // is restored only if it was still active.
            boolean wasCurrent = MapScreen.getActiveState(screen) == priorState;
            MapScreen.clearPhotoState(screen);
            if (wasCurrent) MapScreen.restoreState(screen, priorState);
        });
        // If a change is pending once photos open, the prior state is queued instead.
        if (MapScreen.hasPendingChange(screen)) MapScreen.queueState(screen, priorState);
        MapScreen.refreshAfterPhotos(screen);
    }
    @Override
    public void onNoteSaved(String message) {
        if (MapScreen.getRecorder(screen) != null) MapScreen.getRecorder(screen).addNote(message);
    }
}
