package com.renvaren.dmd2launcher.Map.TripPlanner.drag;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

/** A map marker that can be dragged; its listener hears the drag's start, moves and drop. */
public class DraggableMarkerItem extends MarkerItem {
    private final DragAndDropListener dragAndDropListener;

    public DraggableMarkerItem(String title, String description, GeoPoint geoPoint, DragAndDropListener dragAndDropListener) {
        super(title, description, geoPoint);
        this.dragAndDropListener = dragAndDropListener;
    }

    public DragAndDropListener getDragAndDropListener() {
        return dragAndDropListener;
    }
}
