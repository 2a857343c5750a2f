package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One recorded location of the GPX recorder, in the track it belongs to. */
@Entity(tableName = "points")
public class EntityRecorderPoint {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private double latitude;
    private double longitude;
    private double altitude;
    private long timestamp;
    private float speed;
    @ColumnInfo(name = "track")
    private long trackId;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getAltitude() { return altitude; }

    public void setAltitude(double altitude) { this.altitude = altitude; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public long getTrackId() { return trackId; }

    public void setTrackId(long trackId) { this.trackId = trackId; }
}
