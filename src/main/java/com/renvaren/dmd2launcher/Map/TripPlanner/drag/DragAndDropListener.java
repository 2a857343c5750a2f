/*
 * Callbacks a DraggableMarkerItem drag reports at start, while moving, and on drop, with its
 * GeoPoint.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner.drag;

import org.oscim.core.GeoPoint;

public interface DragAndDropListener {
    public void startDragItemAtGeoPoint(DraggableMarkerItem item, GeoPoint geoPoint);
    public void ongoingDragItemToGeoPoint(DraggableMarkerItem item, GeoPoint geoPoint);
    public void dropItemAtGeoPoint(DraggableMarkerItem item, GeoPoint geoPoint);
}
