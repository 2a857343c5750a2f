/*
 * Holds one track waypoint: fixed name, category, position, elevation and description, plus
 * settable display state. Its setters keep time of day and duration in bounded ranges, with -1 and
 * 0 meaning unset.
 */
package com.renvaren.dmdplayground.map.gpx;

public class TrackWaypoint {
    public final String name;
    public final String category;
    public final double longitude;
    public final double latitude;
    public final double elevation;
    public final String description;
    /**
     * Starts at 1000 from the constructor and is never bounded by setThreshold.
     */
    public int threshold;
    public String label=null;
    public boolean selected=false;
    /**
     * -1 means no time set; hasTimeOfDay tests for that.
     */
    public int timeOfDay=-1;
    public int durationMinutes=0;
    public boolean highlighted=false;
    public boolean enabled=true;
    /**
     * Takes latitude before longitude and leaves the description null.
     */
    public TrackWaypoint(String name,String category, double latitude, double longitude, double elevation){
        this(name,category,latitude,longitude,elevation,null);
    }
    public TrackWaypoint(String name,String category, double latitude, double longitude, double elevation, String description) {
        this.name=name;
        this.category=category;
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
        this.description = description;
        // Every waypoint starts with this threshold until setThreshold is called.
        this.threshold=1000;
    }
    public String getCategory() {
        return category;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getElevation() {
        return elevation;
    }

    public String getName() {
        return name;
    }

    public int getTimeOfDay() {
        return timeOfDay;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public String getDescription() {
        return description;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasTimeOfDay() {
        return timeOfDay >= 0;
    }

    public boolean hasDuration() {
        return durationMinutes > 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTimeOfDay(int timeOfDay) {
        // Only 0 to 1439 are kept; any other value, e.g. 1440 or -5, clears the time to -1.
        this.timeOfDay = timeOfDay >= 0 && timeOfDay < 1440 ? timeOfDay : -1;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setDurationMinutes(int durationMinutes) {
        // Clamped to 0..720, so 800 becomes 720 and -3 becomes 0, which hasDuration treats as no
        // duration.
        this.durationMinutes = Math.max(0, Math.min(720, durationMinutes));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
