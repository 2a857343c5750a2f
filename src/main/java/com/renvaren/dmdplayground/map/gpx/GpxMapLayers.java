package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.vector.PathLayer;

/**
 * The GPX layers of the map, as MapLayerManager orders them: the track bitmap (segment cache),
 * the basemap overlay and layers, the track segment and pending track overlays, and the POI and
 * track marker layers.
 */
public interface GpxMapLayers {
    PathLayer getSegmentCache();

    Layer getOverlay();

    List<Layer> getAllLayers();

    List<Layer> getTrackPoints();

    List<Layer> getPendingTracks();

    ItemizedLayer getPoiLayer();

    ItemizedLayer getTrackLayer();
}
