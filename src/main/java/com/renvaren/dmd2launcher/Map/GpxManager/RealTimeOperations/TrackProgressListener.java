/*
 * Callbacks that report on-track status and the next waypoint with a bearing hint and distance.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;

public interface TrackProgressListener {
    void setOnTrack(boolean onTrack);
    void nextWaypoint(GpxWaypoint waypoint, String bearingAdjustment, double distance);
}
