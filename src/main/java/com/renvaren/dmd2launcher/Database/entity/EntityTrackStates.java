/*
 * Room entity for tracks_state_list, keeping a position, an on/off state and a colour string for
 * an entry tied to a GPX file path. The path is fixed by the constructor, while the other three
 * are set afterwards through setters.
 */
package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "tracks_state_list")
public class EntityTrackStates {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    public EntityTrackStates(String GPXPath) {
        this.GPXPath = GPXPath;
    }

    @ColumnInfo(name = "path")
    private final String GPXPath;
    public String getGPXPath() {return GPXPath;}

    /**
     * The position is an int chosen by callers. With no unique index, several rows may share the
     * same path and position.
     */
    @ColumnInfo(name = "position")
    private int TrackPosition;
    public int getTrackPosition() {return TrackPosition;}
    public void setTrackPosition(int TrackPosition) {this.TrackPosition = TrackPosition;}

    @ColumnInfo(name = "state")
    private boolean TrackState;
    public boolean getTrackState() {return TrackState;}
    public void setTrackState(boolean TrackState) {this.TrackState = TrackState;}

    /**
     * The colour is stored as a string as given, with no format check, and is null until set.
     */
    @ColumnInfo(name = "color")
    private String TrackColor;
    public String getTrackColor() {return TrackColor;}
    public void setTrackColor(String TrackColor) {this.TrackColor = TrackColor;}

}
