/*
 * Callback contract through which a calculation thread reports values: two waypoints with
 * distances and bearings plus an estimated time, a track name with distance, track progress with a
 * percentage, and an on-track flag.
 */
package com.renvaren.dmd2launcher.Map.RTCalcs;

import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;

public interface CalcThreadInterface {

    public void NextWaypointData(WayPoint waypoint,double waypointdistance,double waypointbearing,WayPoint nextWaypoint,double nextWaypointdistance,double nextwaypointbearing,double estimatedtime);

    public void NextTrackUpdate(String t,double trackdistance);

    public void TrackProgressUpdate(String trackname,double distancedone,double distanceleft,int percentage);

    public void OnTrack(boolean onTrack);
}
