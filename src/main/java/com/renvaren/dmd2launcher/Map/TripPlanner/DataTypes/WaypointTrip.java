/*
 * Holds a waypoint's title, description, type and location together with the map marker that shows
 * it. Only setLocation touches the marker, moving it by assigning its geo point. The other setters
 * change only the stored fields, so the marker's own title is not updated by them.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

public class WaypointTrip {

    private String title;
    private String description;
    private WaypointTypes waypointTypes;
    private GeoPoint location;
    /**
     * Assigned once in the constructor and not null-checked, so setLocation needs a non-null
     * marker.
     */
    private MarkerItem markerItem;


    public WaypointTrip(MarkerItem markerItem, String title, String description, WaypointTypes waypointType, GeoPoint location){
        this.title = title;
        this.description = description;
        this.waypointTypes = waypointType;
        this.location = location;
        this.markerItem = markerItem;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WaypointTypes getType() {
        return waypointTypes;
    }

    public void setWaypointTypes(WaypointTypes waypointTypes){
        this.waypointTypes = waypointTypes;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
        // The marker's geoPoint is assigned directly. No layer update or map redraw happens here,
        // so the marker shows at the new place only after something refreshes its layer.
        markerItem.geoPoint = location;
    }

    public MarkerItem getMarkerItem(){
        return  markerItem;
    }
}
