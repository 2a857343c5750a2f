/*
 * Room entity for gpx_to_load, one row per GPX file path with a fixed on/off state and five
 * per-file display options. Path and state are final and set only in the constructor. Room can
 * also build rows through it when reading, because its parameter names match the field names. The
 * remaining four flags and one colour string are set through setters after construction.
 */
package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "gpx_to_load")
public class EntityGpxToLoad {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    /**
     * To change the path or state, build a new instance. It starts with id 0, so inserting it adds
     * a new row unless the old id is carried over.
     */
    public EntityGpxToLoad(String GPXPath, boolean GPXState) {
        this.GPXPath = GPXPath;
        this.GPXState = GPXState;
    }

    @ColumnInfo(name = "path")
    private final String GPXPath;
    public String getGPXPath() {return GPXPath;}

    @ColumnInfo(name = "state")
    private final boolean GPXState;
    public boolean getGPXState() {return GPXState;}

    /**
     * On a fresh instance the four option flags start false and the merged colour starts null
     * until a setter runs.
     */
    @ColumnInfo(name = "MergedVisibleTracks")
    private boolean MergedVisibleTracks;
    public boolean getMergedVisibleTracks() {return MergedVisibleTracks;}
    public void setMergedVisibleTracks(boolean MergedVisibleTracks) {this.MergedVisibleTracks = MergedVisibleTracks;}

    @ColumnInfo(name = "MergedTrackColor")
    private String MergedTrackColor;
    public String getMergedTrackColor() {return MergedTrackColor;}
    public void setMergedTrackColor(String MergedTrackColor) {this.MergedTrackColor = MergedTrackColor;}

    @ColumnInfo(name = "DeleteHiddenTracks")
    private boolean DeleteHiddenTracks;
    public boolean getDeleteHiddenTracks() {return DeleteHiddenTracks;}
    public void setDeleteHiddenTracks(boolean DeleteHiddenTracks) {this.DeleteHiddenTracks = DeleteHiddenTracks;}

    @ColumnInfo(name = "DeleteHiddenWaypoints")
    private boolean DeleteHiddenWaypoints;
    public boolean getDeleteHiddenWaypoints() {return DeleteHiddenWaypoints;}
    public void setDeleteHiddenWaypoints(boolean DeleteHiddenWaypoints) {this.DeleteHiddenWaypoints = DeleteHiddenWaypoints;}

    @ColumnInfo(name = "ReverseDirection")
    private boolean ReverseDirection;
    public boolean getReverseDirection() {return ReverseDirection;}
    public void setReverseDirection(boolean ReverseDirection) {this.ReverseDirection = ReverseDirection;}
}
