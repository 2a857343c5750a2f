package com.renvaren.dmd2launcher.LocationHandling.recorder;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;

/**
 * Callbacks the recorder uses to report points, waypoints, state changes and save failures. The
 * recorder is the location module's, whose service manager calls them under its own name for this type.
 */
public interface RecorderInterface extends com.renvaren.dmd2_location.recorder.RecorderInterface {
    void addRecordedPoint(EntityRecorderPoint point);
    void addRecorderWaypoint(String waypointTitle, String description, double latitude, double longitude);
    void setRecorderState(int state);
    void errorSavingGPX();
    void clearRecording();
}
