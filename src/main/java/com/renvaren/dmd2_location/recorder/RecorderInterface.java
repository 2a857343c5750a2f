/*
 * Callbacks for recorder state changes, GPX save failure, clearing the recording, and adding
 * waypoints or recorded points.
 */
package com.renvaren.dmd2_location.recorder;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;

public interface RecorderInterface {

    void setRecorderState(int state);

    void errorSavingGPX();

    void clearRecording();

    void addRecorderWaypoint(String title, String description, double latitude, double longitude);

    void addRecordedPoint(EntityRecorderPoint rPoint);
}
