/*
 * Connects map search results to the map screen. Result rows become waypoint pins, taps open the
 * place, and selections center the map or go through openPlace. addToMyPlaces passes false as
 * openPlace's last argument and startNavigationTo passes true.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.MapView;

import java.util.ArrayList;
import java.util.List;

public class MapSearchCallbacks implements MapView.MapSearchListener {
    private final MapScreen screen;

    public MapSearchCallbacks(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onMapCleared() {
        MapScreen.resetSearch(screen);
    }

    @Override
    public void addToMyPlaces(double lat, double lng, String name,
                              String description, String snippet, String extra,
                              String category, String hubText, String hubTextBold) {
        MapScreen.openPlace(screen, lat, lng, name, description, snippet, extra, category, hubText, hubTextBold, false);

    }

    @Override
    public void setMyPlacesResults(List<MapView.SearchRow> rows) {
        // Without the layer object nothing is drawn and the rows are dropped.
        if (MapScreen.getGpxLayers(screen) == null) {
            return;
        }

        // A null or empty result list clears the selected route instead of showing pins.
        if (rows == null || rows.isEmpty()) {
            MapScreen.getGpxLayers(screen).clearSelectedRoute();
            return;
        }

        // Drop one pin per result; a tap maps back to its row by index.
        List<double[]> coords = new ArrayList<>(rows.size());
        for (MapView.SearchRow r : rows) {
            coords.add(new double[] { r.lat, r.lon });
        }
        // The tap callback gets the pin's index, which equals the row's position because coords
        // was built in row order; indexes outside the list are ignored. The callback holds a
        // reference to rows and reads it at tap time.
        MapScreen.getGpxLayers(screen).showWaypoints(coords, id -> {
            if (id < 0 || id >= rows.size()) return;
            MapView.SearchRow r = rows.get(id);
            if (MapScreen.getGpxLayers(screen) != null) {
                MapScreen.getGpxLayers(screen).showStartMarker(r.lat, r.lon, r.name);
            }
            if (MapScreen.getMapPreview(screen) != null) {
                MapScreen.getMapPreview(screen).setCenter(r.lat, r.lon);
            }
            // The last argument is the inverse of the preview-on-tap setting. With preview on,
            // openPlace gets false, as addToMyPlaces passes; with it off, it gets true, as
            // startNavigationTo passes.
            MapScreen.openPlace(screen, r.lat, r.lon, r.name, r.description,
                    r.snippet, r.extra, r.category, r.hubText, r.hubTextBold,
                    !MapScreen.getAppSettings(screen).isPreviewOnTap());
        });
    }

    @Override
    public void selectPlace(double lat, double lng, String name) {
        if (MapScreen.getMapController(screen) != null) {
            // Centering and the start marker are each skipped on their own when their object is
            // missing.
            MapScreen.getMapController(screen).centerOn(lat, lng, 16);
        }
        if (MapScreen.getGpxLayers(screen) != null) {
            MapScreen.getGpxLayers(screen).showStartMarker(lat, lng, name);
        }
    }

    @Override
    public void startNavigationTo(double lat, double lng, String name,
                                  String description, String snippet, String extra,
                                  String category, String hubText, String hubTextBold) {
        MapScreen.openPlace(screen, lat, lng, name, description, snippet, extra, category, hubText, hubTextBold, true);
    }

    @Override
    public void openMoreCategories() {
        // Search state is reset and the search panel closed before the category list is shown.
        MapScreen.resetSearch(screen);
        screen.closeSearchPanel();
        MapScreen.showMoreCategories(screen);
    }

}
