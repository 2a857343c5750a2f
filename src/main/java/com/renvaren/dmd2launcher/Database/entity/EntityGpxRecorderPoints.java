/*
 * Room entity for the itinerary table, one row per recorded GPS fix with latitude, longitude,
 * elevation, a timestamp and the trackID that groups fixes into a track; Room reads and writes the
 * private columns through the getters and setters.
 */
package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "itinerary")
public class EntityGpxRecorderPoints {

    /**
     * On insert Room replaces an id of 0 with a new generated one, so callers never set it, and no
     * setter is offered.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    // GPS POINT

    @ColumnInfo(name = "lat")
    private double Latitude;
    public double getLatitude() {return Latitude;}
    public void setLatitude(double Latitude) {this.Latitude = Latitude;}

    @ColumnInfo(name = "lon")
    private double Longitude;
    public double getLongitude() {return Longitude;}
    public void setLongitude(double Longitude) {this.Longitude = Longitude;}

    @ColumnInfo(name = "ele")
    private double Altitude;
    public double getAltitude() {return Altitude;}
    public void setAltitude(double Altitude) {this.Altitude = Altitude;}

    @ColumnInfo(name = "time")
    private long Timestamp;
    public long getTimestamp() {return Timestamp;}
    public void setTimestamp(long Timestamp) {this.Timestamp = Timestamp;}

    // TRACKID to attach the point to the gpx

    @ColumnInfo(name = "trackID")
    private long TrackID;
    /**
     * The trackID is stored as a plain value, so nothing in the table checks that a matching track
     * row exists.
     */
    public long getTrackID() {return TrackID;}
    public void setTrackID(long TrackID) {this.TrackID = TrackID;}

}
