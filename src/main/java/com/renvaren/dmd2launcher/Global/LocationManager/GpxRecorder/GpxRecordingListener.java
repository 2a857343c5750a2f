/*
 * Callbacks for observers of a GPX recording: new points, state changes and two further
 * notifications without arguments.
 */
package com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints;

public interface GpxRecordingListener {
    void reportNewPoint(EntityGpxRecorderPoints newPoint);
    void reportState(GpxRecorder.state newState);
    void organizeLayers();
    void setLocationStateZero();
}
