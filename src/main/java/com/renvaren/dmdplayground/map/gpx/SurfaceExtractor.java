/*
 * Works out road-surface segments for a track of GeoPoints by matching points along it to nearby
 * highway ways read from map files. extractSurface samples the track about every 30 m and asks
 * findNearestRoad for the closest highway way within 30 m of each sample. findNearestRoad measures
 * distance with distanceToWay and segmentDistance in pixel coordinates at zoom 19, then reads the
 * way's normalized tags. Unmatched samples borrow values from a matched neighbour through
 * fillUnknownSamples, and runs of alike samples become SurfaceSegments that are then smoothed and
 * absorbed. selectInBounds can narrow the map sources to those overlapping the track, and
 * executeTask runs work on one shared low-priority background thread, recreated after shutdown.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BoundingBox;
import unnamed.GeoPoint;
import com.renvaren.dmdplayground.map.gpx.MapConstants;
import unnamed.MapMath;
import unnamed.MapReadResult;
import unnamed.RouteSourceBase;
import unnamed.Tag;
import unnamed.Way;

/**
 * Every member is static, including the nested classes, so the class is only used through its
 * static methods.
 */
public abstract class SurfaceExtractor {

    /**
     * Volatile so that reads outside the class lock see an executor replaced by executeTask.
     */
    public static volatile ExecutorService executor = newExecutor();

    // Merges a short segment into its neighbours when both neighbours share the same type.
    public static void absorbShortSegments(List<SurfaceSegment> segments) {
        // Repeats full passes until a pass merges nothing, because one merge can make a new short
        // middle segment whose neighbours now match.
        boolean changed = true;
        while (changed && segments.size() >= 3) {
            changed = false;
            // Walks right to left so removals only shift indices already visited; the guard skips
            // an index that a merge has pushed past the end, for example size 5 merging at 3
            // leaves size 3 and then i=2.
            for (int i = segments.size() - 2; i >= 1; i--) {
                if (i + 1 >= segments.size()) {
                    continue;
                }
                SurfaceSegment p = segments.get(i - 1);
                SurfaceSegment curr = segments.get(i);
                SurfaceSegment n = segments.get(i + 1);
                // The middle segment may carry a different surface or highway as long as its paved
                // state matches; only the two neighbours must agree on surface, tracktype and
                // smoothness, and no segment may be unknown.
                if (curr.sampleCount <= 5 && !curr.unknown && !p.unknown && !n.unknown
                        && curr.unpaved == p.unpaved && curr.unpaved == n.unpaved
                        && sameValue(p.surface, n.surface) && sameValue(p.tracktype, n.tracktype)
                        && sameValue(p.smoothness, n.smoothness)) {
                    // The merged segment spans from p's start to n's end, keeps p's tags and adds
                    // up all three sample counts, so the middle segment's tags are lost.
                    segments.set(i - 1, new SurfaceSegment(
                            p.startIdx, n.endIdx,
                            p.surface, p.highway, p.tracktype, p.smoothness,
                            p.unpaved, p.sampleCount + curr.sampleCount + n.sampleCount));
                    // i+1 is removed before i because removing i first would shift n down to index
                    // i.
                    segments.remove(i + 1);
                    segments.remove(i);
                    Log.d("SurfaceExtract", "Connecting road absorption: absorbed " + curr.sampleCount
                            + "-sample segment (hw=" + curr.highway + " sfc=" + curr.surface
                            + ") between same-type neighbors at idx "
                            + curr.startIdx + "-" + curr.endIdx);
                    changed = true;
                }
            }
        }
    }

    public static void executeTask(Runnable task) {
        // Same monitor as the static synchronized shutdown, so a task cannot be submitted to an
        // executor that is being shut down at the same moment.
        synchronized (SurfaceExtractor.class) {
            if (executor.isShutdown()) {
                executor = newExecutor();
            }
            executor.execute(task);
        }
    }

    // Unmatched samples take the values of the nearest matched sample within 300 m along the track.
    public static void fillUnknownSamples(List<RoadSample> samples, boolean[] hasRoad, double[] cumulative) {
        // The 300 m limit is compared against cumulative distances along the track, not
        // straight-line distances.
        int maxGapMeters = 300;
        int n = samples.size();
        int[] donor = new int[n];
        Arrays.fill(donor, -1);

        int lastKnown = -1;
        // Forward pass: each unmatched sample takes the nearest earlier matched sample if it lies
        // within the limit.
        for (int i = 0; i < n; i++) {
            if (hasRoad[i]) {
                lastKnown = i;
            } else if (lastKnown >= 0) {
                // hasRoad and samples are indexed by sample position, while cumulative is indexed
                // by the point index stored in sampleIndex.
                double gap = cumulative[samples.get(i).sampleIndex] - cumulative[samples.get(lastKnown).sampleIndex];
                if (gap <= maxGapMeters) {
                    donor[i] = lastKnown;
                }
            }
        }

        int nextKnown = -1;
        // Backward pass: the next matched sample replaces the forward donor only when strictly
        // closer, so ties keep the earlier one; e.g. an unmatched sample at 1000 m with matches at
        // 800 m and 1100 m takes the one at 1100 m.
        for (int i = n - 1; i >= 0; i--) {
            if (hasRoad[i]) {
                nextKnown = i;
            } else if (nextKnown >= 0) {
                double gap = cumulative[samples.get(nextKnown).sampleIndex] - cumulative[samples.get(i).sampleIndex];
                if (gap <= maxGapMeters && (donor[i] < 0
                        || gap < cumulative[samples.get(i).sampleIndex] - cumulative[samples.get(donor[i]).sampleIndex])) {
                    donor[i] = nextKnown;
                }
            }
        }

        for (int i = 0; i < n; i++) {
            if (hasRoad[i] || donor[i] < 0) {
                continue;
            }
            RoadSample d = samples.get(donor[i]);
            RoadSample original = samples.get(i);
            // The filled sample is marked known, but hasRoad is left unchanged.
            samples.set(i, new RoadSample(
                    original.sampleIndex, d.surface, d.highway, d.tracktype, d.smoothness, d.unpaved, false));
        }
    }

    public static List<SurfaceSegment> extractSurface(List<GeoPoint> points, List<RouteSourceBase> maps) {
        List<SurfaceSegment> result = new ArrayList<>();
        // At least two points are needed to form any segment.
        if (points == null || points.size() < 2) {
            return result;
        }
        if (maps == null || maps.isEmpty()) {
            return result;
        }

        // Sample the track about every 30 m, always keeping the first and last point.
        List<Integer> sourceIndices = new ArrayList<>();
        List<GeoPoint> samples = new ArrayList<>();
        // Only i == 0 can see this starting value, and that point is sampled anyway, so the
        // counter is then reset to zero.
        double distanceSinceLastSample = Double.MAX_VALUE;
        GeoPoint previous = null;
        for (int i = 0; i < points.size(); i++) {
            GeoPoint current = points.get(i);
            if (previous != null) {
                distanceSinceLastSample += previous.distance(current);
            }
            // A sample is taken once at least 30 m of path has built up since the last one; e.g.
            // points 12 m apart are sampled every third point (36 m).
            if (i == 0 || i == points.size() - 1 || distanceSinceLastSample >= 30.0) {
                sourceIndices.add(i);
                samples.add(current);
                distanceSinceLastSample = 0.0;
            }
            previous = current;
        }
        // Thread.interrupted clears the interrupt flag while checking it, so a cancelled
        // extraction returns an empty list.
        if (sourceIndices.isEmpty() || Thread.interrupted()) {
            return result;
        }

        List<RoadSample> roadSamples = new ArrayList<>();
        boolean[] hasRoadData = new boolean[sourceIndices.size()];
        int foundCount = 0;
        // The finally block closes the readers on every exit, including the early returns for no
        // readers and interruption.
        List<MapFileReader> readers = MapFileReader.openAll(maps);
        try {
            if (readers.isEmpty()) {
                Log.d("SurfaceExtract", "No map readers could be opened for surface extraction");
                return result;
            }
            for (int i = 0; i < sourceIndices.size(); i++) {
                if (Thread.interrupted()) {
                    return result;
                }
                double sampleLat = samples.get(i).getLatitude();
                double sampleLon = samples.get(i).getLongitude();
                SurfaceTags road = findNearestRoad(readers, sampleLat, sampleLon, 30.0);
                if (road != null) {
                    foundCount++;
                    hasRoadData[i] = true;
                    boolean paved = RouteSegmentUtils.isPaved(road.highway, road.surface, road.tracktype);
                    boolean unpaved = !paved;
                    if (paved) {
                        Log.d("SurfaceExtract", String.format(Locale.US,
                                "Sample[%d] @ %.5f,%.5f: hw=%s sfc=%s tt=%s sm=%s paved=%b",
                                sourceIndices.get(i), sampleLat, sampleLon,
                                road.highway, road.surface, road.tracktype, road.smoothness, unpaved));
                    }
                    // A matched sample stores the point index it came from, so later steps can
                    // look up its cumulative distance.
                    roadSamples.add(new RoadSample(sourceIndices.get(i), road.surface, road.highway,
                            road.tracktype, road.smoothness, unpaved, false));
                } else {
                    // Unmatched samples get null tags and are flagged unknown, which also forces
                    // unpaved to true.
                    roadSamples.add(new RoadSample(sourceIndices.get(i), null, null, null, null, true, true));
                }
            }
        } finally {
            MapFileReader.closeAll(readers);
        }

        // Too few samples matched a road: report nothing instead of guessing.
        int minCoveredMatches = Math.max(1, (int) Math.ceil(sourceIndices.size() * 0.15));
        if (foundCount < minCoveredMatches) {
            Log.w("SurfaceExtract", "Road data under only " + foundCount + " of "
                    + sourceIndices.size() + " samples — reporting unknown rather than guessing (not cached)");
            return result;
        }

        // Distances are built for every track point, not only sampled ones, so any point index can
        // be looked up.
        double[] cumulative = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            GeoPoint prev = points.get(i - 1);
            GeoPoint curr = points.get(i);
            cumulative[i] = cumulative[i - 1]
                    + RouteSegmentUtils.haversineMeters(prev.getLatitude(), prev.getLongitude(),
                    curr.getLatitude(), curr.getLongitude());
        }
        fillUnknownSamples(roadSamples, hasRoadData, cumulative);

        // Group consecutive samples of the same type; segment borders lie halfway between samples.
        RoadSample current = roadSamples.get(0);
        int segStart = 0;
        int sampleCount = 1;

        for (int i = 1; i < roadSamples.size(); i++) {
            RoadSample sample = roadSamples.get(i);
            // Border is the integer midpoint of the two point indices; e.g. samples at points 10
            // and 17 give 13.
            int boundIdx = (current.sampleIndex + sample.sampleIndex) / 2;

            int currentClass = current.surfaceClass();
            int sampleClass = sample.surfaceClass();
            // Highway is not compared, so a change of road type alone with the same surface values
            // does not start a new segment.
            boolean classChanged = (sampleClass != currentClass)
                    || !sameValue(sample.tracktype, current.tracktype)
                    || !sameValue(sample.surface, current.surface)
                    || !sameValue(sample.smoothness, current.smoothness);

            if (classChanged) {
                // The closed segment takes its tags from the last sample of its run; it ends at
                // boundIdx and the next segment starts at the same index.
                result.add(new SurfaceSegment(
                        segStart, boundIdx,
                        current.surface, current.highway, current.tracktype, current.smoothness,
                        current.unpaved, sampleCount, current.unknown));
                segStart = boundIdx;
                sampleCount = 1;
            } else {
                sampleCount++;
            }
            current = sample;
        }

        // The last segment always runs to the final point, so segments together cover indices 0 to
        // points.size()-1.
        result.add(new SurfaceSegment(
                segStart, points.size() - 1,
                current.surface, current.highway, current.tracktype, current.smoothness,
                current.unpaved, sampleCount, current.unknown));

        // Smoothing runs before absorption, so absorbShortSegments sees the smoothed list.
        result = RouteSegmentUtils.smoothShortSegments(result, cumulative);
        absorbShortSegments(result);
        return result;
    }

    public static double cellSize(double latDeg, long maxZoom) {
        // Ground resolution in metres per pixel at this latitude for the given map size.
        return MapMath.groundResolution(latDeg, maxZoom);
    }

    public static List<RouteSourceBase> selectInBounds(List<RouteSourceBase> maps, List<GeoPoint> points) {
        List<RouteSourceBase> result = new ArrayList<>();
        if (maps == null || maps.isEmpty() || points == null || points.size() < 2) {
            return result;
        }

        // Bounding box of all track points, built by a single pass over them.
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        for (GeoPoint p : points) {
            double lat = p.getLatitude();
            double lon = p.getLongitude();
            if (lat < minLat) {
                minLat = lat;
            }
            if (lat > maxLat) {
                maxLat = lat;
            }
            if (lon < minLon) {
                minLon = lon;
            }
            if (lon > maxLon) {
                maxLon = lon;
            }
        }

        for (RouteSourceBase map : maps) {
            if (map == null || map.getInfo() == null || map.getInfo().boundingBox == null) {
                continue;
            }
            BoundingBox bb = map.getInfo().boundingBox;
            // Inclusive overlap test on both axes; a map touching the track box at an edge is
            // kept.
            boolean intersects = bb.getMaxLatitude() >= minLat
                    && bb.getMinLatitude() <= maxLat
                    && bb.getMaxLongitude() >= minLon
                    && bb.getMinLongitude() <= maxLon;
            if (intersects) {
                result.add(map);
            }
        }
        return result;
    }

    public static SurfaceTags findNearestRoad(List<MapFileReader> readers, double lat, double lon, double radiusMeters) {
        if (readers == null || readers.isEmpty()) {
            return null;
        }

        // Despite its name, maxZoom holds the map size at zoom 19 and is used as such in every
        // pixel conversion.
        long maxZoom = MapMath.getMapSize((byte) 19);
        double worldX = MapMath.longitudeToPixelX(lon, maxZoom);
        double worldY = MapMath.latitudeToPixelY(lat, maxZoom);
        double cellSize = cellSize(lat, maxZoom);
        // Search radius in pixels, never below one; e.g. if one pixel covered 0.2 m, 30 m would
        // give 150 pixels.
        double searchRadiusCells = Math.max(1.0, radiusMeters / cellSize);

        // Converts the pixel search box into the tile range that readRange is asked for.
        int minTileX = MapMath.pixelXToTileX(worldX - searchRadiusCells, (byte) 19);
        int maxTileX = MapMath.pixelXToTileX(worldX + searchRadiusCells, (byte) 19);
        int minTileY = MapMath.pixelYToTileY(worldY - searchRadiusCells, (byte) 19);
        int maxTileY = MapMath.pixelYToTileY(worldY + searchRadiusCells, (byte) 19);

        MapConstants from = new MapConstants(minTileX, minTileY, (byte) 19);
        MapConstants to = new MapConstants(maxTileX, maxTileY, (byte) 19);
        GeoPoint target = new GeoPoint(lat, lon);

        double bestDistanceCells = Double.MAX_VALUE;
        Way bestWay = null;

        for (MapFileReader reader : readers) {
            if (reader == null) {
                continue;
            }
            BoundingBox rb = reader.getFilter();
            // A reader whose filter box does not contain the sample point is skipped without being
            // read.
            if (rb == null || !rb.contains(target)) {
                continue;
            }
            try {
                MapReadResult mapReadResult = reader.readRange(from, to);
                if (mapReadResult == null) {
                    continue;
                }
                if (mapReadResult.ways == null || mapReadResult.ways.isEmpty()) {
                    continue;
                }
                for (Way way : mapReadResult.ways) {
                    // Only ways with a highway-like tag key are considered as roads.
                    if (way == null || !hasHighwayTag(way.tags)) {
                        continue;
                    }
                    double dCells = distanceToWay(worldX, worldY, way, maxZoom);
                    double dMeters = dCells * cellSize;
                    // bestDistanceCells holds metres, not pixels; the strict comparison keeps the
                    // first of equally near ways, and ways beyond the radius are never chosen.
                    if (dMeters < bestDistanceCells && dMeters <= radiusMeters) {
                        bestDistanceCells = dMeters;
                        bestWay = way;
                    }
                    // Close enough: stop searching.
                    if (bestDistanceCells <= 1.3) {
                        break;
                    }
                }
                // Also stops the loop over readers, so once a way within 1.3 m is found, later
                // readers are not read.
                if (bestDistanceCells <= 1.3) {
                    break;
                }
            } catch (Exception e) {
                Log.w("SurfaceExtract", "Map read error: " + e.getMessage());
            }
        }

        if (bestWay == null) {
            return null;
        }

        String surface = null;
        String trackType = null;
        String smoothness = null;
        String highway = null;
        // If a key appears more than once, its last value wins.
        for (Tag tag : bestWay.tags) {
            if (tag == null || tag.key == null || tag.value == null) {
                continue;
            }
            switch (tag.key) {
                case "surface":
                    surface = normalizeTag(tag.value);
                    break;
                case "tracktype":
                    trackType = normalizeTag(tag.value);
                    break;
                case "smoothness":
                    smoothness = normalizeTag(tag.value);
                    break;
                case "highway":
                    highway = normalizeTag(tag.value);
                    break;
            }
        }

        // Any field can be null, including highway, when the way has no exact "highway" key or its
        // value normalizes to null.
        return new SurfaceTags(highway, surface, trackType, smoothness);
    }

    public static boolean hasHighwayTag(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return false;
        }
        for (Tag tag : tags) {
            // Matches any key containing the text, not only keys equal to it.
            if (tag != null && tag.key != null && tag.key.contains("highway")) {
                return true;
            }
        }
        return false;
    }

    // Distance in map pixels from the given pixel position to the nearest part of the way.
    public static double distanceToWay(double px, double py, Way way, long maxZoom) {
        double best = Double.MAX_VALUE;
        // A way without coordinates returns a distance that can never be within the search radius.
        if (way == null || way.coordinates == null) {
            return best;
        }

        for (int b = 0; b < way.coordinates.length; b++) {
            if (way.coordinates[b] == null || way.coordinates[b].length == 0) {
                continue;
            }

            // Each inner coordinate array is a separate polyline; its first vertex is checked on
            // its own, so a one-point line still counts.
            double prevX = MapMath.longitudeToPixelX(way.coordinates[b][0].getLongitude(), maxZoom);
            double prevY = MapMath.latitudeToPixelY(way.coordinates[b][0].getLatitude(), maxZoom);
            best = Math.min(best, squaredDistance(px, py, prevX, prevY));

            for (int i = 1; i < way.coordinates[b].length; i++) {
                double curX = MapMath.longitudeToPixelX(way.coordinates[b][i].getLongitude(), maxZoom);
                double curY = MapMath.latitudeToPixelY(way.coordinates[b][i].getLatitude(), maxZoom);
                double d = segmentDistance(px, py, prevX, prevY, curX, curY);
                if (d < best) {
                    best = d;
                }
                // Returns early once within one pixel (squared distance ≤ 1), so the result then
                // need not be the true minimum.
                if (best <= 1.0) {
                    return Math.sqrt(best);
                }
                prevX = curX;
                prevY = curY;
            }
        }

        return Math.sqrt(best);
    }

    public static ExecutorService newExecutor() {
        // A single thread means submitted tasks run one at a time in submission order.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SurfaceExtract");
            // Daemon threads do not keep the JVM alive, and minimum priority leaves the thread
            // behind other work.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    public static String normalizeTag(String value) {
        if (value == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing the same on every device locale, for example for the
        // letter I.
        String out = value.trim().toLowerCase(Locale.ROOT);
        int semi = out.indexOf(';');
        // Keeps only the first of several semicolon-separated values, e.g. " Asphalt;Concrete "
        // gives "asphalt"; a leading semicolon is left in place.
        if (semi > 0) {
            out = out.substring(0, semi).trim();
        }
        return out.isEmpty() ? null : out;
    }

    // Squared distance from point p to the segment a-b.
    public static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double abLenSq = dx * dx + dy * dy;
        // A zero-length segment reduces to the distance to point a.
        if (abLenSq <= 0.0) {
            return squaredDistance(px, py, ax, ay);
        }
        // t is the projection of p onto a-b as a fraction of its length, clamped to the segment;
        // e.g. a=(0,0), b=(10,0), p=(15,3) gives t=1.5, clamped to 1, and 25+9=34.
        double t = ((px - ax) * dx + (py - ay) * dy) / abLenSq;
        if (t < 0.0) {
            t = 0.0;
        } else if (t > 1.0) {
            t = 1.0;
        }
        return squaredDistance(px, py, ax + t * dx, ay + t * dy);
    }

    public static boolean sameValue(String a, String b) {
        // Two nulls are equal, so samples whose tags are all null group together.
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public static synchronized void shutdown() {
        // The next executeTask call notices the shutdown and creates a new executor.
        executor.shutdown();
    }

    public static double squaredDistance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Normalized tag values of the nearest matched way; each may be null.
     */
    public static class SurfaceTags {
        public final String surface;
        public final String tracktype;
        public final String smoothness;
        public final String highway;

        public SurfaceTags(String highway, String surface, String tracktype, String smoothness) {
            this.highway = highway;
            this.surface = surface;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
        }
    }

    /**
     * One track sample; sampleIndex is the index of its source point in the full track.
     */
    public static class RoadSample {
        public final int sampleIndex;
        public final String surface;
        public final String highway;
        public final String tracktype;
        public final String smoothness;
        // Also set for unknown samples.
        public final boolean unpaved;
        public final boolean unknown;

        public RoadSample(int sampleIndex, String surface, String highway, String tracktype,
                          String smoothness, boolean unpaved, boolean unknown) {
            this.sampleIndex = sampleIndex;
            this.surface = surface;
            this.highway = highway;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
            // Unknown samples are always unpaved, whatever was passed.
            this.unpaved = unpaved || unknown;
            this.unknown = unknown;
        }

        public int surfaceClass() {
            // Class 0 is unpaved, 1 paved and 2 unknown; unknown is checked first because unknown
            // samples are also unpaved.
            return unknown ? 2 : (unpaved ? 0 : 1);
        }
    }
}
