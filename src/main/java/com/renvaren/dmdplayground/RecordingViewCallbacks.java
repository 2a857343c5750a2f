package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.recording.views.OverlayStylePanel;
import com.renvaren.dmdplayground.recording.views.RecordingPanelView;
import com.renvaren.dmdplayground.recording.views.RidePhotosView;

/**
 * Forwards recording panel events to MapScreen's recorder and panel; the only state kept here is
 * the screen reference.
 */
public class RecordingViewCallbacks implements RecordingPanelView.RecordingPanelListener
{
    public final MapScreen screen;
    public RecordingViewCallbacks(MapScreen screen) { this.screen = screen; }

    /** The recorder's state on the panel: recording, paused, else idle. */
    @Override
    public void onBackPressed()
    {
        screen.getRecordingPanel().showState(screen.recordingManager.getState());
    }

    /** The recorded path's style: shown or not, colour, opacity and dashes, kept by the recorder. */
    @Override
    public void onOpenSettings() {
        final GpxRecordingManager recorder = screen.recordingManager;
        OverlayStylePanel style = new OverlayStylePanel(screen.activity, recorder.isPathShown(),
                recorder.getPathColor(), recorder.getPathTransparency(), recorder.isPathDashed());
        style.setListener(new OverlayStylePanel.OverlayStyleListener() {
            @Override public void onColorSelected(int color) { recorder.setPathColor(color); }
            @Override public void onOpacityChanged(int opacity) { recorder.setPathTransparency(opacity); }
            @Override public void onModeChanged(boolean enabled) { recorder.setPathDashed(enabled); }
            @Override public void onExtrasToggled(boolean visible) { recorder.setShowPath(visible); }
            @Override public void onBackClicked() { onBackPressed(); }
        });
        screen.getRecordingPanel().showPage(style.getRoot());
    }

    @Override
    public void onDiscard() {
        screen.recordingManager.discardRecording();
    }

    @Override
    public void onStart() { screen.recordingManager.startRecording(); }

    @Override
    public void onResume() {
        screen.recordingManager.resumeRecording();
    }

    @Override
    public void onPause() {
        screen.recordingManager.pauseRecording();
    }

    /** The recorder's alert starts the recording it offers (nothing while one runs) and shows its state. */
    @Override
    public void onAlertTapped()
    {
        screen.recordingManager.startRecording();
        onBackPressed();
    }

    @Override
    public void onSaveFinished() {
        onBackPressed();
    }
    @Override
    public void onMark() {
        screen.recordingManager.addWaypoint(null, null);
    }
    /** The ride pauses while its questions are answered, under the recorder's default name. */
    @Override
    public void onStop() {
        screen.recordingManager.pauseRecording();
        screen.getRecordingPanel().setRideName(screen.recordingManager.currentRecordingName());
    }
    @Override
    public void onSaveRide(String rideName, String rideType, String bike, int rating) {
        // Null or whitespace-only names are ignored without feedback, and the saved name is
        // trimmed, so "  Ride " becomes "Ride".
        if (rideName != null && !rideName.trim().isEmpty()) {
            screen.recordingManager.finishWithMeta(rideName.trim(), rideType, bike, rating);
        }
    }

    @Override
    public void onOpenPhotos()
    {
        final RidePhotosView[] photos = new RidePhotosView[1];
        photos[0] = new RidePhotosView(screen.activity, () -> {
            photos[0].destroy();
            onBackPressed();
        });
        screen.getRecordingPanel().showPage(photos[0].getView());
    }
    @Override
    public void onNoteSaved(String message) {
        screen.recordingManager.addWaypoint(message, null);
    }
}
