package com.renvaren.dmd2launcher.Map;

import com.renvaren.dmd2launcher.Map.TripPlanner.drag.DragMapView;

/**
 * The map's view: VTM's MapView with the trip planner's drag gestures. The map code reads its
 * map as mMap, so the view hands it out under that name.
 */
public class MapView extends DragMapView {
    public final org.oscim.map.Map mMap;

    public MapView(MapInstance mapInstance) {
        super(mapInstance);
        mMap = map();
    }
}
