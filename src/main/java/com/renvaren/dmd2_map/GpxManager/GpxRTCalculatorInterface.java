/*
 * Declares the callbacks a listener implements to receive updates. Six take a boolean, and two of
 * those also pass an instruction or a nearest-point result. The rest pass a waypoint with a value
 * and distance, progress text with a number, or a distance, name and icon for each of three POI
 * slots.
 */
package com.renvaren.dmd2_map.GpxManager;

import android.graphics.drawable.Drawable;

import com.renvaren.dmd2launcher.Map.GpxManager.CalculationFileTrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.GPXInstruction;

public interface GpxRTCalculatorInterface {

    public void setNextWaypointPresent(boolean show);
    public void nextInstruction(boolean nextInTrack, GPXInstruction gpxInstruction);
    public void showLineToTrack(boolean show, CalculationFileTrackPoint fileTrackPoint);
    public void setOnTrack(boolean onTrack);
    public void showWrongDirection(boolean show);
    public void showAwayFromTrack(boolean show);
    public void nextWaypoint(GpxWaypoint gpxWaypoint, String value, double originalDistance);

    void setTrackProgress(String eta,int progress,String showProgress,String showTimeLeft);
    void setNextPOI1(String distance,String name,Drawable icon);
    void setNextPOI2(String distance,String name,Drawable icon);
    void setNextPOI3(String distance,String name,Drawable icon);


}
