package com.renvaren.dmd2launcher.Map.TripPlanner;

import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Points of interest along the planned trip: the routed lines are collected as they are
 * calculated, and on apply the enabled favourite POI types (fuel, food, ...) are looked up in the
 * offline POI files of the loaded maps and shown where they lie within CORRIDOR_METERS of a line.
 */
public class TripAutoPOI {
    static final double CORRIDOR_METERS = 1000;
    /** Route points closer than this to the last kept one are skipped in the corridor test. */
    static final double SAMPLE_METERS = 250;
    private static final int MAX_RESULTS = Integer.MAX_VALUE;

    private final MapInstance mapInstance;
    private final List<List<GeoPoint>> routeLines = new ArrayList<>();
    private final List<SafeItemizedLayer> layers = new ArrayList<>();

    public TripAutoPOI(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    public void addPoints(List<GeoPoint> points) {
        if (points == null || points.isEmpty()) return;
        synchronized (routeLines) {
            routeLines.add(new ArrayList<>(points));
        }
    }

    public void removePoints(List<GeoPoint> points) {
        synchronized (routeLines) {
            routeLines.remove(points);
        }
    }

    public void cleanAll() {
        synchronized (routeLines) {
            routeLines.clear();
        }
        mapInstance.getMainThreadHandler().post(this::removeMarkers);
    }

    /** The POI choice was applied: the markers are looked up again for the current trip. */
    public void dialogApplyPressed() {
        mapInstance.runInSingleThread_1(this::reload);
    }

    /** Puts the POI markers back above the trip's lines. */
    public void moveToTop() {
        for (SafeItemizedLayer layer : layers) {
            mapInstance.getSourceManager().moveLayerToTop(layer);
        }
    }

    private void removeMarkers() {
        for (SafeItemizedLayer layer : layers) {
            mapInstance.getSourceManager().removeLayer(layer);
        }
        layers.clear();
    }

    private void reload() {
        List<GeoPoint> samples = new ArrayList<>();
        synchronized (routeLines) {
            for (List<GeoPoint> line : routeLines) {
                samples.addAll(sample(line));
            }
        }
        List<POIsTypes> enabled = new ArrayList<>();
        for (POIsTypes type : mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs()) {
            if (type.getState()) enabled.add(type);
        }
        List<List<PointOfInterest>> found = new ArrayList<>();
        for (POIsTypes type : enabled) {
            found.add(samples.isEmpty() ? new ArrayList<>() : findAlong(samples, type.getPOICatIds()));
        }
        mapInstance.getMainThreadHandler().post(() -> {
            removeMarkers();
            for (int i = 0; i < enabled.size(); i++) {
                if (found.get(i).isEmpty()) continue;
                MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(GpxUtils.drawableToBitmap(enabled.get(i).getIcon())), MarkerSymbol.HotspotPlace.CENTER, true);
                SafeItemizedLayer layer = new SafeItemizedLayer(mapInstance.getMapView().map(), symbol);
                List<MarkerInterface> items = new ArrayList<>();
                for (PointOfInterest poi : found.get(i)) {
                    items.add(new MarkerItem(poi.getName(), "", new GeoPoint(poi.getLatitude(), poi.getLongitude())));
                }
                layer.addItems(items);
                layers.add(layer);
                mapInstance.getSourceManager().addLayer(layer);
            }
        });
    }

    /** The line's points, one every SAMPLE_METERS at most (the first and last always kept). */
    static List<GeoPoint> sample(List<GeoPoint> line) {
        List<GeoPoint> out = new ArrayList<>();
        GeoPoint last = null;
        for (GeoPoint p : line) {
            if (last == null || last.sphericalDistance(p) >= SAMPLE_METERS) {
                out.add(p);
                last = p;
            }
        }
        if (!line.isEmpty() && last != line.get(line.size() - 1)) out.add(line.get(line.size() - 1));
        return out;
    }

    static boolean nearRoute(List<GeoPoint> samples, double lat, double lon) {
        GeoPoint p = new GeoPoint(lat, lon);
        for (GeoPoint s : samples) {
            if (s.sphericalDistance(p) <= CORRIDOR_METERS + SAMPLE_METERS) return true;
        }
        return false;
    }

    private List<PointOfInterest> findAlong(List<GeoPoint> samples, List<String> categoryTitles) {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (GeoPoint s : samples) {
            minLat = Math.min(minLat, s.getLatitude());
            maxLat = Math.max(maxLat, s.getLatitude());
            minLon = Math.min(minLon, s.getLongitude());
            maxLon = Math.max(maxLon, s.getLongitude());
        }
        // About 0.01 degree of latitude margin per kilometre of corridor, widened in longitude by latitude.
        double margin = CORRIDOR_METERS / 100000.0;
        double lonMargin = margin / Math.cos(Math.toRadians(Math.min(90, Math.max(Math.abs(minLat), Math.abs(maxLat)) + margin)));
        BoundingBox box = new BoundingBox(Math.max(-90, minLat - margin), Math.max(-180, minLon - lonMargin),
                Math.min(90, maxLat + margin), Math.min(180, maxLon + lonMargin));
        List<PointOfInterest> result = new ArrayList<>();
        for (File map : mapInstance.getSourceManager().getLoadedMaps()) {
            File poiFile = new File(map.getAbsolutePath().replace("osm.map", "osm.poi"));
            if (!poiFile.exists() || poiFile.equals(map)) continue;
            PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
            try {
                if (!pm.isValidDataBase() || !pm.getPoiFileInfo().bounds.intersects(box)) continue;
                PoiCategoryManager categories = pm.getCategoryManager();
                PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();
                for (String title : categoryTitles) {
                    try {
                        filter.addCategory(categories.getPoiCategoryByTitle(title));
                    } catch (Exception ignore) {
                        // A category the file doesn't have is skipped.
                    }
                }
                Collection<PointOfInterest> inBox = pm.findInRect(box, filter, null, new LatLong(box.getCenterPoint().latitude, box.getCenterPoint().longitude), MAX_RESULTS, true);
                for (PointOfInterest poi : inBox) {
                    if (nearRoute(samples, poi.getLatitude(), poi.getLongitude())) result.add(poi);
                }
            } catch (Exception ignore) {
                // An unreadable POI file adds nothing.
            } finally {
                pm.close();
            }
        }
        return result;
    }
}
