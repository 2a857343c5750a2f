/*
 * Holds one waypoint's projection onto a track as CalcThreadLoop builds it: its along-track
 * position, its offset from the closest point, and its source indexes.
 */
package com.renvaren.dmd2launcher.Map.RTCalcs;

import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;

public class WaypointOrganizer {
    public long OriginalIndex;
    public long GPXIndex;
    public long TrackIndex;
    public double DistanceFromTrackStart;
    public double DistanceToTrackPoint;
    public long TrackPointIndex;
    public double TrackSize;
    WayPoint waypoint;
}
