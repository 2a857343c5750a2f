/*
 * Declares the callbacks that recorder boxes call on their owner to move between screens;
 * GpxRecorderTracksEdit calls backToRoot and closeTrackEdit.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

public interface GpxRecorderInterface {
    void backToRoot();

    void viewRecordings();
    void finishRecording();
    void addWaypoint();
    void closeRecorderDialog();

    void closeListing();

    void addRecorderTrack();
    void showTracksEdit();
    void showWaypointsEdit();

    void closeWaypointsEdit();
    void closeTrackEdit();
    void closeAddWaypoint();
}
