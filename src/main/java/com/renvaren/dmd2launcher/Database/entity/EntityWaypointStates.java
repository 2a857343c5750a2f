/*
 * Room entity for waypoints_state_list, holding a position and an on/off state for an entry tied
 * to a GPX file path. The path is fixed by the constructor, and both other values are set later.
 */
package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "waypoints_state_list")
public class EntityWaypointStates {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    public EntityWaypointStates(String GPXPath) {
        this.GPXPath = GPXPath;
    }

    @ColumnInfo(name = "path")
    private final String GPXPath;
    public String getGPXPath() {return GPXPath;}

    /**
     * The position is a caller-chosen int. No uniqueness is enforced on path and position, and a
     * fresh instance holds 0 and false.
     */
    @ColumnInfo(name = "position")
    private int WaypointPosition;
    public int getWaypointPosition() {return WaypointPosition;}
    public void setWaypointPosition(int WaypointPosition) {this.WaypointPosition = WaypointPosition;}

    @ColumnInfo(name = "state")
    private boolean WaypointState;
    public boolean getWaypointState() {return WaypointState;}
    public void setWaypointState(boolean WaypointState) {this.WaypointState = WaypointState;}
}
