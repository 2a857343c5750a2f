package com.renvaren.dmdplayground.map.gpx;

/**
 * A tap on a drawn track or route line: which file and line, where on it, and how far along
 * (travelled) and to its end (remaining), in metres, in the line's riding direction.
 */
public final class TappedLinePoint {
    public final String fileId;
    public final boolean isTrack;
    /** Track or route index within the file. */
    public final int index;
    public final double lat;
    public final double lon;
    public final double travelledM;
    public final double remainingM;

    public TappedLinePoint(String fileId, boolean isTrack, int index, double lat, double lon,
                           double travelledM, double remainingM) {
        this.fileId = fileId;
        this.isTrack = isTrack;
        this.index = index;
        this.lat = lat;
        this.lon = lon;
        this.travelledM = travelledM;
        this.remainingM = remainingM;
    }
}
