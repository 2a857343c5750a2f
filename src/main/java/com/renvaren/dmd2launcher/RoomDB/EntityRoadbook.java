package com.renvaren.dmd2launcher.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One saved roadbook session: its file, trip meters, instruments, view position and last location. */
@Entity(tableName = "roadbook")
public class EntityRoadbook {

    @PrimaryKey
    @NonNull
    private String name;
    private long date;
    private String filePath;
    private boolean totalSingleDecimal;
    private boolean partialSingleDecimal;
    private int instrument1;
    private int instrument2;
    private int instrument3;
    private int instrument5;
    private float positionX;
    private float positionY;
    private float zoom;
    private boolean colorInverted;
    private float distanceCorrection;
    private float totalDistance;
    private float partialDistance;
    private long totalTime;
    private long travelTime;
    private float maxSpeed;
    private double latitude;
    private double longitude;
    @ColumnInfo(defaultValue = "0")
    private boolean isOpenRally;
    @ColumnInfo(defaultValue = "0")
    private int openRallyEntryIndex;

    public EntityRoadbook(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() { return name; }

    public void setName(@NonNull String name) { this.name = name; }

    public long getDate() { return date; }

    public void setDate(long date) { this.date = date; }

    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public boolean getTotalSingleDecimal() { return totalSingleDecimal; }

    public void setTotalSingleDecimal(boolean totalSingleDecimal) { this.totalSingleDecimal = totalSingleDecimal; }

    public boolean getPartialSingleDecimal() { return partialSingleDecimal; }

    public void setPartialSingleDecimal(boolean partialSingleDecimal) { this.partialSingleDecimal = partialSingleDecimal; }

    public int getInstrument1() { return instrument1; }

    public void setInstrument1(int instrument1) { this.instrument1 = instrument1; }

    public int getInstrument2() { return instrument2; }

    public void setInstrument2(int instrument2) { this.instrument2 = instrument2; }

    public int getInstrument3() { return instrument3; }

    public void setInstrument3(int instrument3) { this.instrument3 = instrument3; }

    public int getInstrument5() { return instrument5; }

    public void setInstrument5(int instrument5) { this.instrument5 = instrument5; }

    public float getPositionX() { return positionX; }

    public void setPositionX(float positionX) { this.positionX = positionX; }

    public float getPositionY() { return positionY; }

    public void setPositionY(float positionY) { this.positionY = positionY; }

    public float getZoom() { return zoom; }

    public void setZoom(float zoom) { this.zoom = zoom; }

    public boolean getColorInverted() { return colorInverted; }

    public void setColorInverted(boolean colorInverted) { this.colorInverted = colorInverted; }

    public float getDistanceCorrection() { return distanceCorrection; }

    public void setDistanceCorrection(float distanceCorrection) { this.distanceCorrection = distanceCorrection; }

    public float getTotalDistance() { return totalDistance; }

    public void setTotalDistance(float totalDistance) { this.totalDistance = totalDistance; }

    public float getPartialDistance() { return partialDistance; }

    public void setPartialDistance(float partialDistance) { this.partialDistance = partialDistance; }

    public long getTotalTime() { return totalTime; }

    public void setTotalTime(long totalTime) { this.totalTime = totalTime; }

    public long getTravelTime() { return travelTime; }

    public void setTravelTime(long travelTime) { this.travelTime = travelTime; }

    public float getMaxSpeed() { return maxSpeed; }

    public void setMaxSpeed(float maxSpeed) { this.maxSpeed = maxSpeed; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public boolean getIsOpenRally() { return isOpenRally; }

    public void setIsOpenRally(boolean isOpenRally) { this.isOpenRally = isOpenRally; }

    public int getOpenRallyEntryIndex() { return openRallyEntryIndex; }

    public void setOpenRallyEntryIndex(int openRallyEntryIndex) { this.openRallyEntryIndex = openRallyEntryIndex; }
}
