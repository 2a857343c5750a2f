package com.renvaren.dmdplayground.map.gpx;

/**
 * One point of a GPX track, route or calculated line: position, elevation (metres, 0 when unknown),
 * time (epoch milliseconds, 0 when unknown), optional name and description, and the flags a route
 * point carries (enabled, user-added, inserted by the planner) with its list position (index and
 * originalIndex, negative while unset). A disabled route point is one the rider skips.
 */
public class GpxPoint {
    private final double latitude;
    private final double longitude;
    private final double elevation;
    private final long time;
    private String name;
    private String description;
    private int index = -1;
    private int originalIndex = -1;
    private boolean enabled = true;
    private boolean userAdded;
    private boolean inserted;

    public GpxPoint(double latitude, double longitude) {
        this(latitude, longitude, 0.0, 0L, null);
    }

    public GpxPoint(double latitude, double longitude, double elevation, long time) {
        this(latitude, longitude, elevation, time, null);
    }

    public GpxPoint(double latitude, double longitude, double elevation, long time, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.time = time;
        this.name = name;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getElevation() { return elevation; }
    public double getLat() { return latitude; }
    public double getLon() { return longitude; }
    public double getEle() { return elevation; }
    public long getTime() { return time; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getOriginalIndex() { return originalIndex; }
    public void setOriginalIndex(int originalIndex) { this.originalIndex = originalIndex; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isActive() { return enabled; }
    public void setActive(boolean active) { this.enabled = active; }

    public boolean isUserAdded() { return userAdded; }
    public void setUserAdded(boolean userAdded) { this.userAdded = userAdded; }
    public boolean isInserted() { return inserted; }
    public void setInserted(boolean inserted) { this.inserted = inserted; }
}
