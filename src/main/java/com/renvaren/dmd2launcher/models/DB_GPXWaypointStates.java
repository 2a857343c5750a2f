/*
 * LitePalSupport record that pairs a GPX file path and a waypoint position with a boolean state;
 * it matches DB_GPXTrackStates but has no colour.
 */
package com.renvaren.dmd2launcher.models;

import com.renvaren.dmd2_utils.litepal.crud.LitePalSupport;

public class DB_GPXWaypointStates extends LitePalSupport {
    private long id;
    private String GPXPath;
    /**
     * GPXPath together with this position selects one waypoint of that file.
     */
    private int WaypointPosition;
    private boolean WaypointState;


    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    public String getGPXPath() {
        return GPXPath;
    }
    public void setGPXPath(String GPXPath) {
        this.GPXPath = GPXPath;
    }

    public int getWaypointPosition() {
        return WaypointPosition;
    }
    public void setWaypointPosition(int WaypointPosition) {
        this.WaypointPosition = WaypointPosition;
    }

    public boolean getWaypointState() {
        return WaypointState;
    }
    public void setWaypointState(boolean WaypointState) {
        this.WaypointState = WaypointState;
    }

}
