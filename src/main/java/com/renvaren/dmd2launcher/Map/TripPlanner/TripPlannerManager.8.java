package com.renvaren.dmd2launcher.Map.TripPlanner;
import android.util.Log;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.utils.RoadNameReverse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;
import org.oscim.core.GeoPoint;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class TripPlannerManager {

    private static final List<String> AUTO_PLAN_FUEL_POI_CATEGORIES = List.of("Fuel Stations / Tankstellen");
    private List<String> autoPlanPoiCategoryIds = null;
    private List<File> autoPlanPoiFiles = null;
    private List<File> autoPlanFuelPoiFiles = null;
    private final Set<String> autoPlanUsedPoiKeys = new HashSet<>();
    private final MapInstance mapInstance;

    /**
     * A POI found near a search target, with its dedup key and its distance in meters from that
     * target.
     */
    private static class PoiCandidate {
        final String key;
        final GeoPoint point;
        final double distanceMeters;

        PoiCandidate(String key, GeoPoint point, double distanceMeters) {
            this.key = key;
            this.point = point;
            this.distanceMeters = distanceMeters;
        }
    }

    /**
     * Returns the nearest fuel POI around the point that passes the bounds and radius checks, or
     * null if there is none.
     */
    private GeoPoint resolveAutoPlanFuelStop(GeoPoint fallbackPoint) {
        if (fallbackPoint == null) {
            return null;
        }

        List<File> fuelFiles = getAutoPlanFuelPoiFiles();
        if (fuelFiles == null || fuelFiles.isEmpty()) {
            return null;
        }

        Map<String, PoiCandidate> fuelCandidates = new HashMap<>();
        // Two passes: the per-category radius with up to 8 results first, then 50 km with up to 16
        // results only if the first pass found nothing.
        boolean found = collectAutoPlanPoiCandidates(fallbackPoint, AUTO_PLAN_FUEL_POI_CATEGORIES, fuelFiles, fuelCandidates, false);
        if (!found) {
            collectAutoPlanPoiCandidates(fallbackPoint, AUTO_PLAN_FUEL_POI_CATEGORIES, fuelFiles, fuelCandidates, true);
        }

        if (fuelCandidates.isEmpty()) {
            return null;
        }

        List<PoiCandidate> sorted = new ArrayList<>(fuelCandidates.values());
        sorted.sort(Comparator.comparingDouble(c -> c.distanceMeters));
        for (PoiCandidate candidate : sorted) {
            if (candidate == null || candidate.point == null) {
                continue;
            }
            // Fuel stops are not recorded in autoPlanUsedPoiKeys, so the same station can be
            // returned for several stops.
            if (!isInsideAutoPlanBounds(candidate.point) || !isInsideAutoPlanRadius(candidate.point)) {
                continue;
            }
            return candidate.point;
        }
        return null;
    }

    private List<File> getAutoPlanFuelPoiFiles() {
        if (autoPlanFuelPoiFiles == null) {
            // Fuel stops use all POI files, independent of the selected POI categories.
            autoPlanFuelPoiFiles = autoPlanPoiFiles != null
                    ? autoPlanPoiFiles
                    : resolveAutoPlanPoiFiles();
            if (autoPlanFuelPoiFiles == null || autoPlanFuelPoiFiles.isEmpty()) {
                // An empty result is stored as null so the next call resolves the files again
                // instead of caching "no files".
                autoPlanFuelPoiFiles = null;
            }
        }
        return autoPlanFuelPoiFiles;
    }



    private GeoPoint snapAutoPlanPointToPoi(GeoPoint target) {
        // Categories and files must already be resolved into the fields; this method does not
        // resolve them itself.
        if (target == null || autoPlanPoiCategoryIds == null || autoPlanPoiCategoryIds.isEmpty()) {
            return null;
        }
        if (autoPlanPoiFiles == null || autoPlanPoiFiles.isEmpty()) {
            return null;
        }

        Map<String, PoiCandidate> candidates = new HashMap<>();
        boolean found = collectAutoPlanPoiCandidates(target, autoPlanPoiCategoryIds, autoPlanPoiFiles, candidates, false);
        if (!found) {
            collectAutoPlanPoiCandidates(target, autoPlanPoiCategoryIds, autoPlanPoiFiles, candidates, true);
        }

        if (candidates.isEmpty()) {
            return null;
        }

        List<PoiCandidate> sorted = new ArrayList<>(candidates.values());
        sorted.sort(Comparator.comparingDouble(c -> c.distanceMeters));
        PoiCandidate closest = null;
        for (PoiCandidate candidate : sorted) {
            if (candidate == null || candidate.point == null) {
                continue;
            }
            if (!isInsideAutoPlanBounds(candidate.point)) {
                continue;
            }
            if (!isInsideAutoPlanRadius(candidate.point)) {
                continue;
            }
            // The first candidate that passes both filters is kept even if already used, so when
            // every nearby POI has been handed out the nearest one is reused rather than returning
            // null.
            if (closest == null) {
                closest = candidate;
            }
            // Each POI key is handed out once, so later snaps prefer a different POI over the same
            // one again.
            if (autoPlanUsedPoiKeys.contains(candidate.key)) {
                continue;
            }
            autoPlanUsedPoiKeys.add(candidate.key);
            return candidate.point;
        }
        return closest != null ? closest.point : null;
    }

    /**
     * Collects POIs of the given categories near target from every readable file that covers it
     * into outCandidates; returns true if any POI was returned.
     */
    private boolean collectAutoPlanPoiCandidates(GeoPoint target,
                                                 List<String> categoryIds,
                                                 List<File> poiFiles,
                                                 Map<String, PoiCandidate> outCandidates,
                                                 boolean fallbackRadius) {
        if (target == null || categoryIds == null || categoryIds.isEmpty() || poiFiles == null || poiFiles.isEmpty()) {
            return false;
        }

        double targetLat = target.getLatitude();
        double targetLon = target.getLongitude();
        LatLong center = new LatLong(targetLat, targetLon);
        int maxResults = fallbackRadius ? 16 : 8;
        boolean foundAny = false;

        for (File poiFile : poiFiles) {
            if (poiFile == null) {
                continue;
            }
            PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory
                    .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
            try {
                if (!pm.isValidDataBase()) {
                    continue;
                }
                PoiFileInfo info = pm.getPoiFileInfo();
                // Files whose bounds do not contain the target are skipped before any category
                // lookup.
                if (info == null || info.bounds == null || !info.bounds.contains(targetLat, targetLon)) {
                    continue;
                }

                PoiCategoryManager catManager = pm.getCategoryManager();
                for (String categoryId : categoryIds) {
                    if (categoryId == null || catManager == null) {
                        continue;
                    }
                    // The strings in the category lists are matched as category titles, not
                    // numeric ids.
                    PoiCategory category = catManager.getPoiCategoryByTitle(categoryId);
                    if (category == null) {
                        continue;
                    }
                    PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();
                    filter.addCategory(category);
                    // In the fallback pass every category uses 50 km, ignoring the per-category
                    // radius.
                    int searchRadius = fallbackRadius ? 50000 : getAutoPlanPoiSearchRadius(categoryId);
                    // The result limit applies per category per file, so the merged map can hold
                    // more than maxResults entries.
                    Collection<PointOfInterest> pois = pm.findNearPosition(center, searchRadius, filter, null, center, maxResults, true);
                    if (pois == null || pois.isEmpty()) {
                        continue;
                    }
                    for (PointOfInterest poi : pois) {
                        if (poi == null) {
                            continue;
                        }
                        double lat = poi.getLatitude();
                        double lon = poi.getLongitude();
                        GeoPoint candidate = new GeoPoint(lat, lon);
                        double distance = target.sphericalDistance(candidate);
                        String key = buildPoiKey(poi);
                        PoiCandidate existing = outCandidates.get(key);
                        // Candidates are merged across files and categories by key; a POI seen
                        // twice keeps its shorter distance.
                        if (existing == null || distance < existing.distanceMeters) {
                            outCandidates.put(key, new PoiCandidate(key, candidate, distance));
                        }
                        // This is set for every non-null POI returned, even one whose existing
                        // entry was kept, so true does not mean the map grew.
                        foundAny = true;
                    }
                }
            } catch (Exception e) {
                Log.v("TripPlannerAuto", "Auto plan POI search failed: " + e.getMessage());
            } finally {
                // Runs on every path out of the try, including the continue statements, so each
                // opened file is closed.
                try {
                    pm.close();
                } catch (Exception ignored) {
                }
            }
        }
        return foundAny;
    }

    /**
     * Variant with caller-chosen radius and limit; otherwise the same search and merge rules as
     * the first overload.
     */
    private boolean collectAutoPlanPoiCandidates(GeoPoint target,
                                                 List<String> categoryIds,
                                                 List<File> poiFiles,
                                                 Map<String, PoiCandidate> outCandidates,
                                                 int radiusMeters,
                                                 int maxResults) {
        if (target == null || categoryIds == null || categoryIds.isEmpty() || poiFiles == null || poiFiles.isEmpty()) {
            return false;
        }

        double targetLat = target.getLatitude();
        double targetLon = target.getLongitude();
        LatLong center = new LatLong(targetLat, targetLon);
        // Clamped to at least 1 result and at least 1000 m, e.g. radiusMeters 300 searches 1000 m.
        int resultLimit = Math.max(1, maxResults);
        int radius = Math.max(1000, radiusMeters);
        boolean foundAny = false;

        for (File poiFile : poiFiles) {
            if (poiFile == null) {
                continue;
            }
            PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory
                    .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
            try {
                if (!pm.isValidDataBase()) {
                    continue;
                }
                PoiFileInfo info = pm.getPoiFileInfo();
                if (info == null || info.bounds == null || !info.bounds.contains(targetLat, targetLon)) {
                    continue;
                }

                PoiCategoryManager catManager = pm.getCategoryManager();
                for (String categoryId : categoryIds) {
                    if (categoryId == null || catManager == null) {
                        continue;
                    }
                    PoiCategory category = catManager.getPoiCategoryByTitle(categoryId);
                    if (category == null) {
                        continue;
                    }
                    PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();
                    filter.addCategory(category);
                    Collection<PointOfInterest> pois = pm.findNearPosition(center, radius, filter, null, center, resultLimit, true);
                    if (pois == null || pois.isEmpty()) {
                        continue;
                    }
                    for (PointOfInterest poi : pois) {
                        if (poi == null) {
                            continue;
                        }
                        double lat = poi.getLatitude();
                        double lon = poi.getLongitude();
                        GeoPoint candidate = new GeoPoint(lat, lon);
                        double distance = target.sphericalDistance(candidate);
                        String key = buildPoiKey(poi);
                        PoiCandidate existing = outCandidates.get(key);
                        if (existing == null || distance < existing.distanceMeters) {
                            outCandidates.put(key, new PoiCandidate(key, candidate, distance));
                        }
                        foundAny = true;
                    }
                }
            } catch (Exception e) {
                Log.v("TripPlannerAuto", "Auto plan POI search failed: " + e.getMessage());
            } finally {
                try {
                    pm.close();
                } catch (Exception ignored) {
                }
            }
        }
        return foundAny;
    }

    private String buildPoiKey(PointOfInterest poi) {
        if (poi == null) {
            return "poi:unknown";
        }
        long id = poi.getId();
        // POIs without a positive id fall back to a coordinate key, e.g. "loc:47.1,11.4"; two such
        // POIs at the same coordinates share one key.
        if (id > 0) {
            return "id:" + id;
        }
        return "loc:" + poi.getLatitude() + "," + poi.getLongitude();
    }

    /**
     * Search radius in meters per category title; null and unlisted titles get 10 km.
     */
    private int getAutoPlanPoiSearchRadius(String poiCategory) {
        if (poiCategory == null) {
            return 10000;
        }
        switch (poiCategory) {
            case "Border Controls / Grenzposten":
            case "Hospital / Krankenh\u00e4user":
                return 25000;
            case "Camping Sites / Campingpl\u00e4tze":
            case "Caravan Sites / WOMO Stellpl\u00e4tze":
                return 15000;
            case "Motorcycle Repair / Motorradwerkst.":
                return 20000;
            case "Car Repair / Autowerkst.":
                return 20000;
            case "Drinking water / Trinkwasser":
                return 5000;
            default:
                return 10000;
        }
    }

    private List<String> resolveAutoPlanPoiCategoryIds() {
        List<String> ids = new ArrayList<>();
        if (mapInstance == null || mapInstance.getLocationsManager() == null) {
            return ids;
        }
        // An empty or null auto-load list returns no categories, so the base categories below are
        // added only when that list is non-empty.
        List<POIsTypes> poiList = mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs();
        if (poiList == null || poiList.isEmpty()) {
            return ids;
        }
        // Base POI categories are always included for auto planning.
        Set<String> merged = new HashSet<>();
        merged.add("Viewpoint / Aussichtspunkt");
        merged.add("Nature Reserves / Naturschutzgebiete");
        merged.add("Springs / Quellen");
        merged.add("NaturalSwimmingArea/Naturbadeplatz");
        merged.add("Ruins / Ruinen");
        merged.add("Attractions / Sehensw\u00fcrdigkeiten");
        for (POIsTypes type : poiList) {
            if (type == null || type.getName() == null) {
                continue;
            }
            // A type counts only when its "trip_planner_poi_<name>" preference is true; a missing
            // preference means off.
            boolean enabled = mapInstance.getPreferencesManagerMap()
                    .getMapPreferences()
                    .getBoolean("trip_planner_poi_" + type.getName(), false);
            if (!enabled) {
                continue;
            }
            List<String> catIds = type.getPOICatIds();
            if (catIds == null || catIds.isEmpty()) {
                continue;
            }
            merged.addAll(catIds);
        }
        ids.addAll(merged);
        return ids;
    }

    private List<File> resolveAutoPlanPoiFiles() {
        List<File> files = new ArrayList<>();
        if (mapInstance == null || mapInstance.getSourceManager() == null) {
            return files;
        }
        Collection<File> mapFiles = mapInstance.getSourceManager().getLoadedMaps();
        if (mapFiles == null || mapFiles.isEmpty()) {
            return files;
        }
        for (File mapFile : mapFiles) {
            if (mapFile == null) {
                continue;
            }
            String mapPath = mapFile.getAbsolutePath();
            // Any map whose path contains "world" is skipped.
            if (mapPath.contains("world")) {
                continue;
            }
            // The POI file is expected beside the map with the same name, e.g. "alps.osm.map"
            // becomes "alps.osm.poi"; maps without an existing POI file are left out.
            String poiPath = mapPath.replace("osm.map", "osm.poi");
            File poiFile = new File(poiPath);
            if (poiFile.exists()) {
                files.add(poiFile);
            }
        }
        return files;
    }

    private GeoPoint snapAutoPlanPointToRoad(GeoPoint target, RoutedPart.routingProfiles profile) {
        if (target == null || mapInstance == null || mapInstance.getSourceManager() == null) {
            return null;
        }
        List<MapFileTileSource> sources = mapInstance.getSourceManager().getMapFileTileSources();
        if (sources == null || sources.isEmpty()) {
            return null;
        }
        Set<String> allowed = getAllowedHighwayTypes(profile);
        // True only for a non-null profile that is not off-road.
        boolean used = profile != null && !isProfileOffroad(profile);
        // Radii are tried from smallest to largest, and the search stops at the first acceptable
        // road.
        int[] radii = new int[] {200, 1000, 5000};
        RoadNameReverse.RoadData roadData = null;
        for (int radius : radii) {
            roadData = RoadNameReverse.findClosestRoad(sources,
                    target.getLatitude(),
                    target.getLongitude(),
                    radius,
                    allowed,
                    used);
            // A road rejected here is dropped, and the next larger radius is tried.
            if (roadData != null && isDisallowedAutoPlanHighway(roadData.highway)) {
                roadData = null;
                continue;
            }
            if (roadData != null) {
                break;
            }
        }
        if (roadData == null) {
            return null;
        }
        return roadData.point;
    }

    private Set<String> getAllowedHighwayTypes(RoutedPart.routingProfiles profile) {
        if (profile == null) {
            // With no profile, null is passed on as the allowed set.
            return null;
        }
        Set<String> allowed = new HashSet<>();
        // Off-road profiles get every normal road type plus track, cycleway, steps and pedestrian.
        if (isProfileOffroad(profile)) {
            // Off-road profiles also allow tracks and other minor ways besides roads
            addHighways(allowed, "track", "cycleway", "steps", "pedestrian", "service",
                    "unclassified", "residential", "living_street", "road", "tertiary",
                    "secondary", "primary", "trunk", "motorway");
            return allowed;
        }
        addHighways(allowed,
                "motorway",
                "trunk",
                "primary",
                "secondary",
                "tertiary",
                "unclassified",
                "residential",
                "service",
                "living_street",
                "road");
        return allowed;
    }

    private boolean isProfileOffroad(RoutedPart.routingProfiles profile) {
        return profile == RoutedPart.routingProfiles.off_road_easy
                || profile == RoutedPart.routingProfiles.off_road_medium
                || profile == RoutedPart.routingProfiles.off_road_hard;
    }

}
