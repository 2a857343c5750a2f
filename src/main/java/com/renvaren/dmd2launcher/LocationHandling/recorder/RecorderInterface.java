package com.renvaren.dmd2launcher.LocationHandling.recorder;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;

/**
 * Callbacks the recorder uses to report points, waypoints, state changes and save failures.
 */
public interface RecorderInterface {
    void addRecordedPoint(EntityRecorderPoint point);
    void addRecorderWaypoint(String waypointTitle, String description, double latitude, double longitude);
    void setRecorderState(int state);
    void errorSavingGPX();
    void clearRecording();
}
