/*
 * Connects the map search overlay to a track being edited, and chosen results become waypoints on
 * the track at trackIndex. Closing the overlay or opening more categories closes it. Selecting a
 * place only moves the map, and "my places" results become tappable markers.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.views.MapView;

import java.util.ArrayList;
import java.util.List;

public class MapPopupCallbacks implements MapView.MapSearchListener
{
    public final MapScreen screen;
    public final GpxFile track;
    public final int trackIndex;
    public MapPopupCallbacks(MapScreen screen, GpxFile track, int trackIndex) {
        this.screen     = screen;
        this.track      = track;
        this.trackIndex = trackIndex;
    }

    @Override
    public void onClosed()
    {
        MapScreen.closeSearchOverlay(screen);
    }

    @Override
    public void openMoreCategories()
    {
        MapScreen.closeSearchOverlay(screen);
        MapScreen.clearRouteSearch(screen);
    }

    @Override
    public void setMyPlacesResults(List<MapView.SearchRow> places)
    {
        if (MapScreen.getHubPlacePins(screen) == null) return;
        // A null or empty list clears any old markers.
        if (places == null || places.isEmpty()) {
            MapScreen.getHubPlacePins(screen).clearPlaceMarkers();
            return;
        }
        // Markers are built in list order, so the index the marker callback reports maps straight
        // back into places. For example, tapping the third marker adds places.get(2) as a
        // waypoint; indices out of range are ignored.
        List<double[]> connectors = new ArrayList<>(places.size());
        for (MapView.SearchRow r : places) connectors.add(new double[]{ r.lat, r.lon });
        MapScreen.getHubPlacePins(screen).showPlaceMarkers(connectors, idx -> {
            if (idx < 0 || idx >= places.size()) return;
            MapView.SearchRow r = places.get(idx);
            MapScreen.addWaypoint(screen, track, trackIndex, r.lat, r.lon, r.name);
        });
    }

    @Override
    public void selectPlace(double lat, double lon, String name)
    {
        // Moves to zoom level 16; nothing happens without a map controller.
        if (MapScreen.getMapController(screen) != null) MapScreen.getMapController(screen).moveTo(lat, lon, 16);
    }

    @Override
    public void startNavigationTo(double lat, double lon, String name, String address, String extra,
                                  String hubPlaceId, String street, String city, String phone)
    {
        // Only the coordinates and name are used; the address, street, city, phone, extra and hub
        // ID are ignored.
        MapScreen.addWaypoint(screen, track, trackIndex, lat, lon, name);
    }

    @Override
    public void addToMyPlaces(double lat, double lon, String name, String address, String extra,
                              String hubPlaceId, String street, String city, String phone)
    {
        MapScreen.addWaypoint(screen, track, trackIndex, lat, lon, name);
    }
}
