/*
 * LitePalSupport record for one GPX file path, with a boolean GPXState and per-file options:
 * merging visible tracks under one colour, deleting hidden tracks or waypoints, and reversing the
 * direction. It only holds these values; nothing in the class acts on them.
 */
package com.renvaren.dmd2launcher.models;

import com.renvaren.dmd2_utils.litepal.crud.LitePalSupport;

public class DB_OpenGPXFiles extends LitePalSupport {

    private long id;
    private String GPXPath;
    private boolean GPXState;


    /**
     * The merge option is a flag together with the colour string used for the merged track.
     */
    private boolean MergedVisibleTracks;
    private String MergedTrackColor;

    /**
     * Two independent flags, one for tracks and one for waypoints.
     */
    private boolean DeleteHiddenTracks;
    private boolean DeleteHiddenWaypoints;

    /**
     * Java sets unassigned boolean fields to false, so every flag getter returns false until its
     * setter is called.
     */
    private boolean ReverseDirection;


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

    public boolean getGPXState() {
        return GPXState;
    }
    public void setGPXState(boolean GPXState) {
        this.GPXState = GPXState;
    }

    public boolean getMergedVisibleTracks() {
        return MergedVisibleTracks;
    }
    public void setMergedVisibleTracks(boolean MergedVisibleTracks) {
        this.MergedVisibleTracks = MergedVisibleTracks;
    }

    public String getMergedTrackColor() {
        return MergedTrackColor;
    }
    public void setMergedTrackColor(String MergedTrackColor) {
        this.MergedTrackColor = MergedTrackColor;
    }

    public boolean getDeleteHiddenTracks() {
        return DeleteHiddenTracks;
    }
    public void setDeleteHiddenTracks(boolean DeleteHiddenTracks) {
        this.DeleteHiddenTracks = DeleteHiddenTracks;
    }

    public boolean getDeleteHiddenWaypoints() {
        return DeleteHiddenWaypoints;
    }
    public void setDeleteHiddenWaypoints(boolean DeleteHiddenWaypoints) {
        this.DeleteHiddenWaypoints = DeleteHiddenWaypoints;
    }

    public boolean getReverseDirection() {
        return ReverseDirection;
    }
    public void setReverseDirection(boolean ReverseDirection) {
        this.ReverseDirection = ReverseDirection;
    }
}
