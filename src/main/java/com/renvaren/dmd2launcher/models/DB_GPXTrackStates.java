/*
 * LitePalSupport record that pairs a GPX file path and a track position with a boolean TrackState
 * and a colour string, using plain getters and setters.
 */
package com.renvaren.dmd2launcher.models;

import com.renvaren.dmd2_utils.litepal.crud.LitePalSupport;

public class DB_GPXTrackStates extends LitePalSupport {

    private long id;
    private String GPXPath;
    /**
     * Index of the track within the file at GPXPath, so one file can have several rows, one for
     * each position.
     */
    private int TrackPosition;
    private boolean TrackState;
    private String TrackColor;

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

    public int getTrackPosition() {
        return TrackPosition;
    }
    public void setTrackPosition(int TrackPosition) {
        this.TrackPosition = TrackPosition;
    }

    public boolean getTrackState() {
        return TrackState;
    }
    public void setTrackState(boolean TrackState) {
        this.TrackState = TrackState;
    }

    public String getTrackColor() {
        return TrackColor;
    }
    public void setTrackColor(String TrackColor) {
        this.TrackColor = TrackColor;
    }
}
