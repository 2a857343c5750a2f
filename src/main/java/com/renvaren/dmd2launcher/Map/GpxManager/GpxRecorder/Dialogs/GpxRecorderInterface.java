/*
 * Callbacks through which the recorder dialogs ask the implementing host to open, close or switch
 * between recorder screens and actions.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

public interface GpxRecorderInterface {
    void closeRecorderDialog();

     void addRecorderTrack();
     void viewRecordings();
     void finishRecording();

     void addWaypoint();

     void showWaypointsEdit();
     void closeWaypointsEdit();

    void showTracksEdit();
    void closeTrackEdit();

    void backToRoot();

     void closeAddWaypoint();
    void closeListing();

}
