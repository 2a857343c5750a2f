/*
 * Finds the road nearest a WGS84 coordinate by reading ways from offline map files at zoom 19.
 * Each public lookup projects the coordinate to zoom-19 pixels and widens it by a radius into a
 * rectangle of tiles. It then reads ways from the map sources, keeps ways with a highway-like tag
 * key, and measures the pixel distance to each polyline segment, converted to meters. The single
 * lookups read only sources whose bounding box holds the point; the batch lookup queries every
 * opened reader. getRoadName turns the winning way into display text, while findClosestRoad and
 * findClosestRoadBatch return RoadData built from RoadTags. No state is kept between calls, and
 * each call opens and closes its own readers.
 */
package com.renvaren.dmd2launcher.Map.utils;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmd2launcher.R;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Class that finds a road by coordinates from local map tiles.
 */
public class RoadNameReverse {

    /** Search radius in meters around candidate point. */
    private static final double SEARCH_RADIUS_METERS = 60;

    /**
     * Returns the name, or failing that the ref, of the closest highway-tagged way under 20 m
     * away, otherwise the localized unnamed-road string; with fullData, the highway and surface
     * values are added on their own lines. Only tiles overlapping a square of SEARCH_RADIUS_METERS
     * around the point are read. For example, at the equator one zoom-19 pixel is about 0.30 m, so
     * 60 m spans about 201 pixels in each direction.
     */
    public static String getRoadName(Context context, List<MapFileTileSource> mapSources, double latitude, double longitude, boolean fullData){
        String toReturn = context.getString(R.string.reverse_geo_unnamed_road);
        // Despite its name this holds the best distance in meters, since it is compared with and
        // set from distanceToWayMeters; starting at Double.MAX_VALUE lets the first measured way
        // win.
        double bestDistancePixels = Double.MAX_VALUE;

        // Everything is projected at zoom 19 so that pixel distances can be turned into meters
        // with metersPerPixel, which is fixed to the same zoom.
        long mapSize = MercatorProjection.getMapSize((byte)19);
        double centralX = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double centralY = MercatorProjection.latitudeToPixelY(latitude, mapSize);
        double pixelSize = metersPerPixel(latitude);
        // The radius is kept at one pixel or more so the tile rectangle always has some extent.
        double pixelRadius = Math.max(1, SEARCH_RADIUS_METERS / pixelSize);

        // The corners of the square of pixelRadius around the point become tile indices; the
        // upper-left and lower-right tiles bound the rectangle handed to the reader.
        int minTileX = MercatorProjection.pixelXToTileX(centralX - pixelRadius, (byte) 19);
        int maxTileX = MercatorProjection.pixelXToTileX(centralX + pixelRadius, (byte) 19);
        int minTileY = MercatorProjection.pixelYToTileY(centralY - pixelRadius, (byte) 19);
        int maxTileY = MercatorProjection.pixelYToTileY(centralY + pixelRadius, (byte) 19);
        
        Tile tileUpperLeft = new Tile(minTileX, minTileY, (byte) 19);
        Tile tileLowerRight = new Tile(maxTileX, maxTileY, (byte) 19);

        Way wayToUse = null;

        // A null or empty source list skips the search entirely, leaving the unnamed-road string
        // as the result.
        if (mapSources != null && !mapSources.isEmpty()) {
            for (MapFileTileSource source : mapSources) {
                // Sources without map info or a bounding box are skipped, as are sources whose box
                // does not contain the point.
                if (source == null || source.getMapInfo() == null || source.getMapInfo().boundingBox == null) {
                    continue;
                }

                GeoPoint center = new GeoPoint(latitude, longitude);
                if (!source.getMapInfo().boundingBox.contains(center)) {
                    continue;
                }

                // A source that cannot be opened yields null and is skipped rather than failing
                // the whole lookup.
                SafeMapFileReader reader = SafeMapFileReader.open(source);
                if (reader == null) {
                    continue;
                }

                try {
                    MapReadResult read_result = reader.readNamedItems(tileUpperLeft, tileLowerRight);

                    if (read_result != null && read_result.ways != null && !read_result.ways.isEmpty()) {
                        for (Way way : read_result.ways) {
                            // The key test is a substring match, so any key containing "highway"
                            // qualifies the way.
                            if (way == null || !hasHighwayTagKey(way.tags)) {
                                continue;
                            }

                            // The shortest distance to any segment of the way is multiplied by
                            // pixelSize to get meters at this latitude.
                            double distanceToWayPixels = minDistancePixelsToWay(centralX, centralY, way);
                            double distanceToWayMeters = distanceToWayPixels * pixelSize;
                            if (distanceToWayMeters < bestDistancePixels) {
                                bestDistancePixels = distanceToWayMeters;
                                wayToUse = way;
                            }

                            // A way within 3 m is treated as good enough: this stops checking the
                            // remaining ways, and the matching check after the reader is closed
                            // stops the remaining sources as well.
                            if (bestDistancePixels <= 3) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Closing in finally releases the reader whether the read succeeds, throws
                    // (the exception is swallowed and the source is skipped), or the loop breaks
                    // early.
                    reader.close();
                }

                if (bestDistancePixels <= 3) {
                    break;
                }
            }
        }

        // The winner is used only when it is under 20 m away; a farther way still leaves the
        // unnamed-road text.
        if (wayToUse != null && bestDistancePixels < 20) {
            String name = null;
            String ref = null;
            String highway = null;
            String surface = null;
            // Keys are matched by substring, so any key containing name, ref, highway or surface
            // counts, and when several keys match, the last one in tag order wins.
            // Semicolon-separated values are shown with dashes: "A;B" becomes "A - B".
            for (Tag tag : wayToUse.tags) {
                if (tag != null && tag.key != null && tag.value != null) {
                    if (tag.key.contains("name")) {
                        name = tag.value.replace(";", " - ");
                    }
                    if (tag.key.contains("ref")) {
                        ref = tag.value.replace(";", " - ");
                    }
                    if (tag.key.contains("highway")) {
                        highway = tag.value.replace(";", " - ");
                    }
                    if (tag.key.contains("surface")) {
                        surface = tag.value.replace(";", " - ");
                    }
                }
            }
            // A name is preferred over a ref; if neither exists, the unnamed-road string stays as
            // the first line even when highway and surface are appended.
            if (name != null) {
                toReturn = name;
            } else if (ref != null) {
                toReturn = ref;
            }
            // For example, name "Main St", highway "residential" and surface "asphalt" give "Main
            // St\nresidential\nasphalt".
            if  (fullData){
                if (highway!=null){
                    toReturn+="\n" + highway;
                }
                if (surface!=null){
                    toReturn+="\n" + surface;
                }
            }
        }

        return toReturn;
    }



    /**
     * Finds the closest road near coordinates.
     *
     * @param mapSources local map tile sources
     * @param latitude latitude in WGS84
     * @param longitude longitude in WGS84
     * @param searchRadiusMeters search radius for map file lookup
     * @param allowedHighways allowed highway values (nullable = all)
     * @return closest road or null
     */
    public static RoadData findClosestRoad(List<MapFileTileSource> mapSources,
                                           double latitude,
                                           double longitude,
                                           double searchRadiusMeters,
                                           Set<String> allowedHighways) {
        // Delegates with avoidUnpavedSurfaces set to false, so no surface filtering happens.
        return findClosestRoad(mapSources, latitude, longitude, searchRadiusMeters, allowedHighways, false);
    }

    /**
     * Finds the closest road near coordinates.
     *
     * @param mapSources        local map tile sources
     * @param latitude          latitude in WGS84
     * @param longitude         longitude in WGS84
     * @param searchRadiusMeters search radius for map file lookup
     * @param allowedHighways   allowed highway values (nullable = all)
     * @param avoidUnpavedSurfaces when true, skip ways whose surface looks unpaved
     * @return closest road or null
     */
    public static RoadData findClosestRoad(List<MapFileTileSource> mapSources,
                                           double latitude,
                                           double longitude,
                                           double searchRadiusMeters,
                                           Set<String> allowedHighways,
                                           boolean avoidUnpavedSurfaces) {
        // Returns null without reading anything when there are no sources or the radius is zero or
        // negative.
        if (mapSources == null || mapSources.isEmpty()) {
            return null;
        }
        if (searchRadiusMeters <= 0) {
            return null;
        }

        long mapSize = MercatorProjection.getMapSize((byte) 19);
        double centralX = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double centralY = MercatorProjection.latitudeToPixelY(latitude, mapSize);
        double pixelSize = metersPerPixel(latitude);
        // Here the caller's radius sets the tile rectangle, clamped to at least one pixel; for
        // example, 0.1 m at the equator is about 0.33 pixels and becomes 1.
        double pixelRadius = Math.max(1, searchRadiusMeters / pixelSize);

        int minTileX = MercatorProjection.pixelXToTileX(centralX - pixelRadius, (byte) 19);
        int maxTileX = MercatorProjection.pixelXToTileX(centralX + pixelRadius, (byte) 19);
        int minTileY = MercatorProjection.pixelYToTileY(centralY - pixelRadius, (byte) 19);
        int maxTileY = MercatorProjection.pixelYToTileY(centralY + pixelRadius, (byte) 19);

        Tile tileUpperLeft = new Tile(minTileX, minTileY, (byte) 19);
        Tile tileLowerRight = new Tile(maxTileX, maxTileY, (byte) 19);

        Way closestWay = null;
        double closestDistanceMeters = Double.MAX_VALUE;
        RoadTags closestTags = null;

        // center is built once and reused for every bounding-box test and for the final vertex
        // search.
        GeoPoint center = new GeoPoint(latitude, longitude);

        for (MapFileTileSource source : mapSources) {
            if (source == null || source.getMapInfo() == null || source.getMapInfo().boundingBox == null) {
                continue;
            }
            if (!source.getMapInfo().boundingBox.contains(center)) {
                continue;
            }

            SafeMapFileReader reader = SafeMapFileReader.open(source);
            if (reader == null) {
                continue;
            }

            try {
                MapReadResult readResult = reader.readNamedItems(tileUpperLeft, tileLowerRight);
                // continue inside the try still runs the finally block, so the reader is closed
                // before moving on to the next source.
                if (readResult == null || readResult.ways == null || readResult.ways.isEmpty()) {
                    continue;
                }

                for (Way way : readResult.ways) {
                    if (way == null || !hasHighwayTagKey(way.tags)) {
                        continue;
                    }

                    // extractRoadTags matches keys exactly, unlike the substring test above, so a
                    // way whose only highway-like key merely contains "highway" gets a null
                    // highway and is skipped below.
                    RoadTags tags = extractRoadTags(way.tags);
                    String highway = normalizeHighwayValue(tags.highway);
                    if (highway == null) {
                        continue;
                    }

                    // An empty allowed set is treated like null and admits every highway value;
                    // values are compared after normalization, so the set must hold trimmed
                    // lower-case strings.
                    if (allowedHighways != null && !allowedHighways.isEmpty() && !allowedHighways.contains(highway)) {
                        continue;
                    }

                    // Ways with no surface tag are kept, because isSurfaceUnpaved returns false
                    // for null.
                    if (avoidUnpavedSurfaces && isSurfaceUnpaved(tags.surface)) {
                        continue;
                    }

                    double distancePixels = minDistancePixelsToWay(centralX, centralY, way);
                    double distanceMeters = distancePixels * pixelSize;
                    // closestWay and closestTags are set together so the tags always belong to the
                    // chosen way.
                    if (distanceMeters < closestDistanceMeters) {
                        closestDistanceMeters = distanceMeters;
                        closestWay = way;
                        closestTags = tags;
                    }

                    // The same 3 m early exit as in getRoadName: stop scanning ways here, and stop
                    // scanning sources just below.
                    if (closestDistanceMeters <= 3) {
                        break;
                    }
                }

                if (closestDistanceMeters <= 3) {
                    break;
                }
            } catch (Exception e) {
            } finally {
                reader.close();
            }
        }

        // The tile rectangle can hold ways farther away than the radius, so the final distance is
        // checked against searchRadiusMeters here.
        if (closestWay == null || closestDistanceMeters > searchRadiusMeters) {
            return null;
        }

        // The returned point is the way vertex nearest the query, not the nearest point on a
        // segment, so it can lie farther away than the reported distance.
        GeoPoint geo_point = findClosestVertex(center, closestWay);
        if (geo_point == null) {
            return null;
        }

        if (closestTags == null) {
            closestTags = extractRoadTags(closestWay.tags);
        }

        // Only the highway value is normalized here; surface and the other tags are returned
        // exactly as stored on the way.
        String highwayValue = normalizeHighwayValue(closestTags.highway);

        return new RoadData(geo_point, highwayValue, closestTags.surface,
                closestTags.name, closestTags.ref, closestTags.tracktype,
                closestTags.smoothness, closestDistanceMeters);
    }

    /**
     * Meters covered by one pixel at this latitude: the equatorial circumference from radius
     * 6378137 m, scaled by cos(latitude), divided by 134217728, which is 2^27 or 256 × 2^19. At
     * the equator this gives about 40075017 / 134217728 ≈ 0.30 m, and at 60° latitude it halves to
     * about 0.15 m.
     */
    private static double metersPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137 / 134217728;
    }

    /**
     * True if any non-null tag key contains "highway" as a substring; a null or empty tag list
     * gives false.
     */
    private static boolean hasHighwayTagKey(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return false;
        }
        for (Tag tag : tags) {
            if (tag != null && tag.key != null && tag.key.contains("highway")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates minimum distance between target pixel and way polyline.
     *
     * @param targetPixelX target x in pixels
     * @param targetPixelY target y in pixels
     * @param way way geometry
     * @return distance in pixels
     */
    private static double minDistancePixelsToWay(double targetPixelX, double targetPixelY, Way way) {
        // Squared distances are compared throughout and a single square root is taken at the end,
        // which keeps the ordering the same while saving work per segment.
        double minDistanceSquared = Double.MAX_VALUE;
        if (way == null || way.geoPoints == null) {
            return Double.MAX_VALUE;
        }

        // geoPoints holds one or more polylines; null or empty ones are skipped, and the minimum
        // is taken over all of them.
        for (int wayIndex = 0; wayIndex< way.geoPoints.length; wayIndex++){
            if (way.geoPoints[wayIndex] == null || way.geoPoints[wayIndex].length == 0){
                continue;
            }

            // The first vertex is measured on its own, so a one-point polyline, which has no
            // segments, still contributes a distance.
            double preX = MercatorProjection.longitudeToPixelX(way.geoPoints[wayIndex][0].getLongitude(), MercatorProjection.getMapSize((byte)19));
            double preY = MercatorProjection.latitudeToPixelY(way.geoPoints[wayIndex][0].getLatitude(), MercatorProjection.getMapSize((byte)19));

            double point_distance = distanceSq(targetPixelX, targetPixelY, preX, preY);

            minDistanceSquared = Math.min(minDistanceSquared, point_distance);

            // Each pair of consecutive vertices forms a segment; preX and preY carry the previous
            // vertex forward so each point is projected only once.
            for (int i = 1; i< way.geoPoints[wayIndex].length; i++){
                double pointX = MercatorProjection.longitudeToPixelX(way.geoPoints[wayIndex][i].getLongitude(), MercatorProjection.getMapSize((byte)19));
                double pointY = MercatorProjection.latitudeToPixelY(way.geoPoints[wayIndex][i].getLatitude(), MercatorProjection.getMapSize((byte)19));

                double distanceSquared = pointToSegmentDistanceSq(targetPixelX, targetPixelY, preX,preY,pointX,pointY);

                if (distanceSquared < minDistanceSquared){
                    minDistanceSquared = distanceSquared;
                }

                // Once the way is within one pixel (squared distance 1 or less), no closer result
                // matters, so the remaining segments and polylines are skipped.
                if (minDistanceSquared <= 1) {
                    return Math.sqrt(minDistanceSquared);
                }
                preX = pointX;
                preY = pointY;
            }
        }
        // If every polyline was null or empty, the minimum stays at Double.MAX_VALUE and its
        // square root, a very large distance, is returned.
        return Math.sqrt(minDistanceSquared);
    }

    /**
     * Finds the closest way vertex to the selected coordinates.
     *
     * @param target selected coordinates
     * @param way found way
     * @return closest geometry point or null
     */
    private static GeoPoint findClosestVertex(GeoPoint target, Way way) {
        if (target == null || way == null || way.geoPoints == null) {
            return null;
        }

        GeoPoint toReturn = null;
        double minDistance =  Double.MAX_VALUE;
        // Every vertex of every polyline is compared by great-circle distance (sphericalDistance);
        // on ties the first vertex found is kept, and null comes back only when the way has no
        // non-null vertex.
        for (GeoPoint[] way_point : way.geoPoints) {
            if (way_point == null) {
                continue;
            }
            for (GeoPoint point : way_point) {
                if (point != null) {
                    double distance = target.sphericalDistance(point);
                    if (distance < minDistance) {
                        toReturn = point;
                        minDistance = distance;
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Keys are matched exactly, a repeated key keeps the value of its last occurrence, and tags
     * with a null key or value are ignored.
     */
    private static RoadTags extractRoadTags(List<Tag> tags) {
        String highway = null;
        String surface = null;
        String name = null;
        String ref = null;
        String tracktype = null;
        String smoothness = null;

        if (tags != null) {
            for (Tag tag : tags) {
                if (tag == null || tag.key == null || tag.value == null) {
                    continue;
                }

                switch (tag.key) {
                    case "highway":
                        highway = tag.value;
                        break;
                    case "surface":
                        surface = tag.value;
                        break;
                    case "name":
                        name = tag.value;
                        break;
                    case "ref":
                        ref = tag.value;
                        break;
                    case "tracktype":
                        tracktype = tag.value;
                        break;
                    case "smoothness":
                        smoothness = tag.value;
                        break;
                    default:
                        break;
                }
            }
        }

        return new RoadTags(highway, surface, name, ref, tracktype, smoothness);
    }

    private static String normalizeHighwayValue(String value) {
        if (value == null) {
            return null;
        }

        // Trims and lower-cases the value, then keeps only the part before the first semicolon: "
        // Residential;Service " becomes "residential". A semicolon in the first position is not
        // split on, because idx must be above zero.
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        int idx = trimmed.indexOf(';');
        if (idx > 0) {
            trimmed = trimmed.substring(0, idx).trim();
        }

        // An empty or whitespace-only value becomes null, which the callers treat as having no
        // highway.
        if (trimmed.isEmpty()) {
            return null;
        }

        return trimmed;
    }

    private static String normalizeSurfaceValue(String value) {
        if (value == null) {
            return null;
        }

        // Uses the same trimming, lower-casing and semicolon rule as normalizeHighwayValue.
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        int idx = trimmed.indexOf(';');
        if (idx > 0) {
            trimmed = trimmed.substring(0, idx).trim();
        }

        if (trimmed.isEmpty()) {
            return null;
        }

        return trimmed;
    }

    /**
     * Checks whether an OSM surface value indicates an unpaved way.
     *
     * @param surface raw surface tag value (may contain semicolons)
     * @return true when surface is unpaved
     */
    public static boolean isSurfaceUnpaved(String surface) {
        // Only the first semicolon-separated value decides, so "gravel;asphalt" counts as unpaved
        // and "asphalt;gravel" does not; a missing or blank surface counts as paved.
        String normalized = normalizeSurfaceValue(surface);
        if (normalized == null) {
            return false;
        }

        // Any value outside this list, including unknown ones, counts as paved.
        switch (normalized) {
            case "unpaved":
            case "gravel":
            case "ground":
            case "dirt":
            case "earth":
            case "sand":
            case "grass":
            case "grass_paver":
            case "mud":
            case "clay":
            case "compacted":
            case "fine_gravel":
            case "pebblestone":
            case "rock":
            case "rocky":
            case "bare_rock":
            case "ice":
            case "snow":
            case "woodchips":
            case "wood":
            case "soil":
                return true;
            default:
                return false;
        }
    }

    /**
     * Projects the point onto the segment's line, clamps the projection to the segment, and
     * returns the squared distance to that clamped point.
     */
    private static double pointToSegmentDistanceSq(double pointX, double pointY, double segmentStartX, double segmentStartY, double segmentEndX, double segmentEndY) {
        double deltaX = segmentEndX - segmentStartX;
        double deltaY = segmentEndY - segmentStartY;
        double toPointX = pointX - segmentStartX;
        double toPointY = pointY - segmentStartY;
        double segmentLengthSq = deltaX * deltaX + deltaY * deltaY;

        // A zero-length segment has no direction, so the distance to its start is used instead of
        // dividing by zero.
        if (segmentLengthSq <= 0) {
            return distanceSq(pointX, pointY, segmentStartX, segmentStartY);
        }

        // t is the projection's position along the segment, 0 at the start and 1 at the end. For
        // example, segment (0,0)-(10,0) and point (5,3) give t = 50/100 = 0.5, projection (5,0)
        // and squared distance 9; point (-4,3) gives t = -0.4, clamped to 0, so the squared
        // distance is 16 + 9 = 25.
        double t = (toPointX * deltaX + toPointY * deltaY) / segmentLengthSq;
        if (t < 0) {
            t = 0;
        } else if (t > 1) {
            t = 1;
        }

        double projectionX = segmentStartX + t * deltaX;
        double projectionY = segmentStartY + t * deltaY;
        return distanceSq(pointX, pointY, projectionX, projectionY);
    }

    /**
     * Reverse-geocode a batch of coordinates.
     * Opens the readers once and reuses them for all sample points,
     * then finds the nearest road for each point.
     *
     * @param mapSources      local map tile sources
     * @param points          coordinates to look up
     * @param searchRadiusMeters search radius from each sample point
     * @return array parallel to points — null entries where no road was found
     */
    public static RoadData[] findClosestRoadBatch(List<MapFileTileSource> mapSources,
                                                  List<GeoPoint> points,
                                                  double searchRadiusMeters) {
        // The array is sized before any check, so points must not be null; each index matches the
        // same index in points and stays null where no road is found.
        RoadData[] results = new RoadData[points.size()];
        if (mapSources == null || mapSources.isEmpty() || points.isEmpty()) {
            return results;
        }

        // Every source is opened once for the whole batch instead of once per point, and with no
        // bounding-box filter every reader is queried for every point.
        List<SafeMapFileReader> readers = SafeMapFileReader.openAll(mapSources);
        if (readers.isEmpty()) {
            Log.v("DMD2", "Surface batch: no SafeMapFileReaders opened from " + mapSources.size() + " sources");
            return results;
        }
        Log.v("DMD2", "Surface batch: " + readers.size() + " readers, " + points.size() + " sample points");

        int roadsFound = 0;
        try {
        long mapSize = MercatorProjection.getMapSize((byte) 19);

        for (int p = 0; p < points.size(); p++) {
            // Thread.interrupted clears the interrupt flag; an interrupt returns the partly filled
            // array, and the finally block still closes the readers.
            if (Thread.interrupted()) {
                return results;
            }

            GeoPoint gp = points.get(p);
            double lat = gp.getLatitude();
            double centralX = MercatorProjection.longitudeToPixelX(gp.getLongitude(), mapSize);
            double centralY = MercatorProjection.latitudeToPixelY(lat, mapSize);
            double pixelSize = metersPerPixel(lat);
            double pixelRadius = Math.max(1, searchRadiusMeters / pixelSize);

            int minTileX = MercatorProjection.pixelXToTileX(centralX - pixelRadius, (byte) 19);
            int maxTileX = MercatorProjection.pixelXToTileX(centralX + pixelRadius, (byte) 19);
            int minTileY = MercatorProjection.pixelYToTileY(centralY - pixelRadius, (byte) 19);
            int maxTileY = MercatorProjection.pixelYToTileY(centralY + pixelRadius, (byte) 19);

            Tile tileUpperLeft = new Tile(minTileX, minTileY, (byte) 19);
            Tile tileLowerRight = new Tile(maxTileX, maxTileY, (byte) 19);

            double closestDistMeters = Double.MAX_VALUE;
            Way closestWay = null;
            RoadTags closestTags = null;

            for (SafeMapFileReader reader : readers) {
                try {
                    // readMapData is used here rather than readNamedItems, and a reader that
                    // throws is skipped for this point only.
                    MapReadResult result = reader.readMapData(tileUpperLeft, tileLowerRight);
                    if (result == null || result.ways == null) {
                        continue;
                    }

                    for (Way way : result.ways) {
                        if (way == null || !hasHighwayTagKey(way.tags)) {
                            continue;
                        }
                        RoadTags tags = extractRoadTags(way.tags);
                        if (normalizeHighwayValue(tags.highway) == null) {
                            continue;
                        }

                        double distPx = minDistancePixelsToWay(centralX, centralY, way);
                        double distMeters = distPx * pixelSize;
                        // The radius is checked for each way, so only ways within
                        // searchRadiusMeters can win; there is no 3 m early exit, so every way
                        // from every reader is measured.
                        if (distMeters < closestDistMeters && distMeters <= searchRadiusMeters) {
                            closestDistMeters = distMeters;
                            closestWay = way;
                            closestTags = tags;
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (closestWay != null && closestTags != null) {
                GeoPoint closestPoint = findClosestVertex(gp, closestWay);
                // If the way has no usable vertex, the query point itself is stored; in batch
                // results both highway and surface are normalized.
                results[p] = new RoadData(closestPoint != null ? closestPoint : gp,
                        normalizeHighwayValue(closestTags.highway),
                        normalizeSurfaceValue(closestTags.surface),
                        closestTags.name, closestTags.ref,
                        closestTags.tracktype, closestTags.smoothness,
                        closestDistMeters);
                roadsFound++;
            }
        }
        Log.v("DMD2", "Surface batch: found roads for " + roadsFound + "/" + points.size() + " points");
        } finally {
            // Closing all readers in finally releases them after normal completion, after an
            // interrupt, and after an unexpected exception.
            SafeMapFileReader.closeAll(readers);
        }
        return results;
    }

    /**
     * Squared Euclidean distance; callers compare these values directly and take a root only for
     * the final answer.
     */
    private static double distanceSq(double ax, double ay, double bx, double by) {
        double dx = ax - bx;
        double dy = ay - by;
        return dx * dx + dy * dy;
    }

    /** Result data for nearest road. */
    public static class RoadData {
        /**
         * The road vertex nearest the query, or in batch results the query point itself when the
         * way has no vertex; it is not the nearest point on a segment.
         */
        public final GeoPoint point;
        public final String highway;
        public final String surface;
        public final String name;
        public final String ref;
        public final String tracktype;
        public final String smoothness;
        /**
         * Distance from the query to the closest segment of the road, in meters at the query's
         * latitude.
         */
        public final double distanceMeters;

        public RoadData(GeoPoint point, String highway, String surface,
                        String name, String ref, String tracktype,
                        String smoothness, double distanceMeters) {
            this.point = point;
            this.highway = highway;
            this.surface = surface;
            this.name = name;
            this.ref = ref;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
            this.distanceMeters = distanceMeters;
        }
    }

    /**
     * Raw tag values collected by exact key match; any of the fields may be null.
     */
    private static class RoadTags {
        final String highway;
        final String surface;
        final String name;
        final String ref;
        final String tracktype;
        final String smoothness;

        RoadTags(String highway, String surface, String name, String ref, String tracktype, String smoothness) {
            this.highway = highway;
            this.surface = surface;
            this.name = name;
            this.ref = ref;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
        }
    }
}
