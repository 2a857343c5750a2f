/*
 * Splits a GPS track into stretches of road surface by looking up offline map data. The track is
 * sampled about every 30 m, and the nearest way with a highway key is found for each sample. Its
 * normalized tags decide whether the sample is paved, unpaved or unknown. Runs of matching samples
 * become SurfaceSegment ranges over track point indices, which are then smoothed and merged.
 * filterRelevantSources narrows the map sources to those worth opening, and extractSurfaceSegments
 * runs the rest of the pipeline. The only shared state is the static executor, which execute and
 * shutdown guard by locking the class.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Extracts surface quality data (from OSM map files) for GPX tracks.
 *
 * <p>Samples road data along the route, classifies each sample from its
 * highway, surface and tracktype tags, fills samples without road data from
 * nearby on-road samples, groups samples into segments and applies smoothing
 * heuristics.
 *
 * <p>A single background executor is provided for running this work off the UI thread.
 */
public class SurfaceDataExtractor {

    /**
     * Also used as the worker thread name and as the log tag.
     */
    private static final String TAG = "SurfaceExtract";
    /**
     * A way farther than this from a sample is ignored, even when it is the nearest one found.
     */
    private static final double SEARCH_RADIUS_METERS = 30.0;
    /**
     * Distance along the track, in meters, between consecutive samples.
     */
    private static final double SAMPLE_INTERVAL_METERS = 30.0;
    /**
     * A road this close to the sample point counts as a direct match; the
     * search over further ways and readers stops once one is found.
     */
    private static final double ON_ROAD_METERS = 1.3;
    /**
     * Longest segment, in samples, that may be absorbed into matching
     * neighbours by {@link #absorbConnectorRoads(List)}.
     */
    private static final int MAX_CONNECTING_ROAD_SAMPLES = 5;

    /** Replaced by execute() after shutdown(). */
    private static volatile ExecutorService executor = createExecutor();

    /**
     * Daemon threads do not keep the JVM alive, and minimum priority keeps extraction behind UI
     * work.
     */
    private static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /**
     * Submit a task to run in the background on the extraction executor.
     */
    public static synchronized void execute(Runnable task) {
        // The check and the replacement happen under the class lock, so a concurrent shutdown()
        // cannot slip between them. Tasks already queued on the old executor still run, because
        // ExecutorService.shutdown only stops new submissions.
        if (executor.isShutdown()) {
            executor = createExecutor();
        }
        executor.execute(task);
    }

    /**
     * Shutdown the background executor.
     * The executor will be automatically recreated the next time execute() is called.
     */
    public static synchronized void shutdown() {
        // Does not interrupt a running task; queued tasks still finish on the old executor.
        executor.shutdown();
    }

    /**
     * Keeps each source whose map bounding box overlaps the track's latitude/longitude bounding
     * box. Returns an empty list for null or empty sources, or for fewer than two track points.
     */
    public static List<MapFileTileSource> filterRelevantSources(List<MapFileTileSource> sources,
                                                                 List<GeoPoint> track) {
        List<MapFileTileSource> result = new ArrayList<>();
        if (sources == null || sources.isEmpty()) return result;
        if (track == null || track.size() < 2) return result;

        // The max trackers start at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest
        // positive value and would break negative coordinates.
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        for (GeoPoint p : track) {
            double lat = p.getLatitude();
            double lng = p.getLongitude();
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lng < minLng) minLng = lng;
            if (lng > maxLng) maxLng = lng;
        }

        for (MapFileTileSource source : sources) {
            if (source == null || source.getMapInfo() == null || source.getMapInfo().boundingBox == null) {
                continue;
            }
            BoundingBox bbox = source.getMapInfo().boundingBox;
            // Rejects a box only when it lies wholly beyond one side of the track box. Example:
            // track latitudes 10 to 11 against a box spanning 10.5 to 12 match neither test, so
            // the source is kept.
            if (bbox.getMaxLatitude() < minLat || bbox.getMinLatitude() > maxLat
                    || bbox.getMaxLongitude() < minLng || bbox.getMinLongitude() > maxLng) {
                continue;
            }
            result.add(source);
        }

        return result;
    }

    /**
     * Returns segments that together span point index 0 to the last index. Returns an empty list
     * when input is too short, when no reader opens, when the thread is interrupted, or when road
     * coverage is too low.
     */
    public static List<SurfaceSegment> extractSurfaceSegments(List<GeoPoint> points,
                                                               List<MapFileTileSource> mapSources) {
        List<SurfaceSegment> result = new ArrayList<>();
        if (points == null || points.size() < 2) return result;
        if (mapSources == null || mapSources.isEmpty()) return result;

        // 1. Sample at regular intervals
        List<Integer> sampleIndices = new ArrayList<>();
        List<GeoPoint> samplePoints = new ArrayList<>();
        // A point becomes a sample once the distance since the last sample reaches 30 m, and the
        // counter then resets; the first and last points are always samples. Example: with points
        // 12 m apart, the counter reads 12, 24, 36 after a sample, so every third point is taken.
        double runningDistance = SAMPLE_INTERVAL_METERS;
        GeoPoint prev = null;
        for (int i = 0; i < points.size(); i++) {
            GeoPoint point = points.get(i);
            if (prev != null) {
                runningDistance += prev.sphericalDistance(point);
            }
            prev = point;

            if (i == 0 || i == points.size() - 1 || runningDistance >= SAMPLE_INTERVAL_METERS) {
                sampleIndices.add(i);
                samplePoints.add(point);
                runningDistance = 0.0;
            }
        }
        if (sampleIndices.isEmpty()) return result;
        // Thread.interrupted() clears the interrupt flag; cancellation is reported as an empty
        // result, not an exception.
        if (Thread.interrupted()) return result;

        // 2. Open shared map readers once for the whole track
        List<Sample> samples = new ArrayList<>();
        // Parallel to samples, this marks real map hits. Gap filling picks donors only from these,
        // so a filled sample never passes its value on further.
        boolean[] foundRoad = new boolean[sampleIndices.size()];
        int hits = 0;
        // Readers are opened once and closed in the finally block, even on the early returns
        // inside the try.
        List<SafeMapFileReader> readers = SafeMapFileReader.openAll(mapSources);
        try {
            if (readers.isEmpty()) {
                Log.d(TAG, "No map readers could be opened for surface extraction");
                return result;
            }

            // 3. Find road + surface at each sample point
            for (int s = 0; s < sampleIndices.size(); s++) {
                // Checked before every lookup so cancellation takes effect within one sample.
                if (Thread.interrupted()) return result;
                GeoPoint point = samplePoints.get(s);

                RoadData road = findClosestRoad(readers,
                        point.getLatitude(), point.getLongitude(),
                        SEARCH_RADIUS_METERS);
                if (road != null) {
                    hits++;
                    foundRoad[s] = true;
                    // Only unpaved hits are logged, which keeps per-sample logging down on mostly
                    // paved routes.
                    boolean paved = !RouteSegmentUtils.isUnpaved(road.highway, road.surface, road.tracktype);
                    if (!paved) {
                        Log.d(TAG, String.format(Locale.US,
                                "Sample[%d] @ %.5f,%.5f: hw=%s sfc=%s tt=%s sm=%s paved=%b",
                                sampleIndices.get(s), point.getLatitude(), point.getLongitude(),
                                road.highway, road.surface, road.tracktype, road.smoothness, paved));
                    }
                    samples.add(new Sample(sampleIndices.get(s),
                            road.surface, road.highway, road.tracktype, road.smoothness, paved, false));
                } else {
                    // An unknown sample has no tags. Sample's constructor forces isPaved to true
                    // for it.
                    samples.add(new Sample(sampleIndices.get(s),
                            null, null, null, null, true, true));
                }
            }
        } finally {
            SafeMapFileReader.closeAll(readers);
        }

        // 4. Coverage threshold: at least 15% of samples (minimum one) must have road data.
        int minHits = Math.max(1, (int) Math.ceil(sampleIndices.size() * 0.15));
        if (hits < minHits) {
            Log.w(TAG, "Road data under only " + hits + " of " + sampleIndices.size()
                    + " samples — reporting unknown rather than guessing (not cached)");
            return result;
        }

        // 5. Cumulative distance so fill/absorption can judge real gap span
        double[] cumulative = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            GeoPoint p0 = points.get(i - 1);
            GeoPoint p1 = points.get(i);
            cumulative[i] = cumulative[i - 1] + SurfaceRules.haversineM(
                    p0.getLatitude(), p0.getLongitude(), p1.getLatitude(), p1.getLongitude());
        }

        // 6. Fill samples with no road coverage from nearby known values.
        fillNoRoadSamples(samples, foundRoad, cumulative);

        // 7. Group consecutive samples with same surface class into segments
        Sample current = samples.get(0);
        int segmentStartIdx = 0;
        int segmentCount = 1;

        for (int s = 1; s < samples.size(); s++) {
            Sample next = samples.get(s);
            // Both segments share the midpoint between the two samples' point indices. Example:
            // samples at points 10 and 13 give a boundary at 11, which ends one segment and starts
            // the next.
            int boundaryPointIndex = (current.pointIndex + next.pointIndex) / 2;

            // A change of highway alone does not split a run. Because current advances every step,
            // a segment carries the highway of the last sample in its run.
            if (next.surfaceClass() != current.surfaceClass()
                    || !strEquals(next.tracktype, current.tracktype)
                    || !strEquals(next.surface, current.surface)
                    || !strEquals(next.smoothness, current.smoothness)) {
                // segmentCount is the number of samples in the run being closed.
                result.add(new SurfaceSegment(segmentStartIdx, boundaryPointIndex,
                        current.surface, current.highway, current.tracktype,
                        current.smoothness, current.isPaved, segmentCount,
                        current.unknown));
                segmentStartIdx = boundaryPointIndex;
                segmentCount = 1;
            } else {
                segmentCount++;
            }
            current = next;
        }

        // 8. Final segment
        result.add(new SurfaceSegment(segmentStartIdx, points.size() - 1,
                current.surface, current.highway, current.tracktype,
                current.smoothness, current.isPaved, segmentCount,
                current.unknown));

        // 9. Smoothing passes
        List<SurfaceSegment> smoothed = RouteSegmentUtils.smoothShortSegments(result, cumulative);

        // 10. Spurious short-segment absorption
        absorbConnectorRoads(smoothed);

        return smoothed;
    }

    /**
     * Gives each no-coverage sample the classification of the preceding on-road
     * sample within 300 m, or else of the following one within 300 m.
     */
    private static void fillNoRoadSamples(List<Sample> samples,
                                          boolean[] foundRoad,
                                          double[] cumulative) {
        int n = samples.size();
        final double maxFillM = 300.0;
        // nearest[i] holds the index of the donor sample for i, or -1 when none is close enough.
        int[] nearest = new int[n];
        Arrays.fill(nearest, -1);
        int last = -1;
        // Forward pass: last is the most recent real hit, and the gap is measured along the track.
        // Example: a hit at 100 m and a gap sample at 350 m differ by 250 m, which is within 300
        // m, so the sample takes the earlier hit.
        for (int i = 0; i < n; i++) {
            if (foundRoad[i]) last = i;
            else if (last >= 0 && cumulative[samples.get(i).pointIndex]
                    - cumulative[samples.get(last).pointIndex] <= maxFillM) {
                nearest[i] = last;
            }
        }
        // Backward pass: it only serves samples that found no earlier donor, so the preceding hit
        // always wins.
        int next = -1;
        for (int i = n - 1; i >= 0; i--) {
            if (foundRoad[i]) next = i;
            else if (nearest[i] < 0 && next >= 0 && cumulative[samples.get(next).pointIndex]
                    - cumulative[samples.get(i).pointIndex] <= maxFillM) {
                nearest[i] = next;
            }
        }
        // All donors are chosen before any sample is replaced, so the order of replacement cannot
        // change the result. Filled samples become known, and samples with no hit within 300 m on
        // either side stay unknown.
        for (int i = 0; i < n; i++) {
            if (foundRoad[i] || nearest[i] < 0) continue;
            Sample donor = samples.get(nearest[i]);
            samples.set(i, new Sample(samples.get(i).pointIndex,
                    donor.surface, donor.highway, donor.tracktype, donor.smoothness,
                    donor.isPaved, false));
        }
    }

    /**
     * Absorbs a short known segment (at most {@link #MAX_CONNECTING_ROAD_SAMPLES}
     * samples) lying between two known neighbours with the same paved state,
     * when both neighbours have equal surface, tracktype and smoothness.
     * The three segments are merged into one; repeats until nothing changes.
     */
    private static void absorbConnectorRoads(List<SurfaceSegment> segments) {
        boolean changed = true;
        while (changed && segments.size() >= 3) {
            changed = false;
            // Walking from right to left means removing i and i+1 never shifts the lower indices
            // still to be visited. A merged segment at i-1 can itself be absorbed later in the
            // same pass.
            for (int i = segments.size() - 2; i >= 1; i--) {
                // Earlier merges in this pass may have shortened the list
                if (i + 1 >= segments.size()) continue;

                SurfaceSegment prev = segments.get(i - 1);
                SurfaceSegment seg = segments.get(i);
                SurfaceSegment next = segments.get(i + 1);

                int maxSamples = MAX_CONNECTING_ROAD_SAMPLES;

                // Only the middle segment has a size limit. Example: 40-sample gravel, then 3
                // samples of another unpaved kind, then 20-sample gravel merge into one 63-sample
                // gravel segment.
                if (seg.sampleCount > maxSamples) continue;

                // Unknown segments are never absorbed and never absorb others.
                if (seg.unknown || prev.unknown || next.unknown) continue;

                if (seg.isPaved != prev.isPaved || seg.isPaved != next.isPaved) continue;

                if (strEquals(prev.surface, next.surface)
                        && strEquals(prev.tracktype, next.tracktype)
                        && strEquals(prev.smoothness, next.smoothness)) {
                    // The merged segment takes prev's highway and tags and uses the constructor
                    // without the unknown argument.
                    SurfaceSegment merged = new SurfaceSegment(
                            prev.startIdx, next.endIdx,
                            prev.surface, prev.highway, prev.tracktype, prev.smoothness,
                            prev.isPaved, prev.sampleCount + seg.sampleCount + next.sampleCount);
                    // i+1 is removed before i so that index i+1 still refers to next at the time
                    // of its removal.
                    segments.set(i - 1, merged);
                    segments.remove(i + 1);
                    segments.remove(i);
                    changed = true;
                    Log.d(TAG, "Connecting road absorption: absorbed "
                            + seg.sampleCount + "-sample segment"
                            + " (hw=" + seg.highway + " sfc=" + seg.surface + ")"
                            + " between same-type neighbors"
                            + " at idx " + seg.startIdx + "-" + seg.endIdx);
                }
            }
        }
    }

    /**
     * Returns the normalized tags of the nearest way within searchRadiusM, searching readers in
     * order, or null when there is none.
     */
    private static RoadData findClosestRoad(List<SafeMapFileReader> readers,
                                            double lat, double lng,
                                            double searchRadiusM) {
        if (readers == null || readers.isEmpty()) return null;

        // Distances are worked out in zoom-19 pixel space and converted to meters using the ground
        // resolution at the sample's latitude.
        long mapSize = MercatorProjection.getMapSize((byte) 19);
        double cx = MercatorProjection.longitudeToPixelX(lng, mapSize);
        double cy = MercatorProjection.latitudeToPixelY(lat, mapSize);
        double metersPerPixel = metersPerPixel(lat, mapSize);
        // The radius is at least one pixel, so the tile query box never shrinks to nothing.
        double searchPixels = Math.max(1.0, searchRadiusM / metersPerPixel);

        // Tile range that covers a square of ±searchPixels around the point.
        int left = MercatorProjection.pixelXToTileX(cx - searchPixels, (byte) 19);
        int right = MercatorProjection.pixelXToTileX(cx + searchPixels, (byte) 19);
        int top = MercatorProjection.pixelYToTileY(cy - searchPixels, (byte) 19);
        int bottom = MercatorProjection.pixelYToTileY(cy + searchPixels, (byte) 19);
        Tile upperLeft = new Tile(left, top, (byte) 19);
        Tile lowerRight = new Tile(right, bottom, (byte) 19);

        Way bestWay = null;
        double bestDistance = Double.MAX_VALUE;
        GeoPoint lookupPoint = new GeoPoint(lat, lng);

        for (SafeMapFileReader reader : readers) {
            if (reader == null) continue;
            BoundingBox readerBox = reader.getBoundingBox();
            // A reader whose bounding box does not contain the point is skipped without any read.
            if (readerBox == null || !readerBox.contains(lookupPoint)) continue;

            try {
                MapReadResult result = reader.readMapData(upperLeft, lowerRight);
                if (result == null || result.ways == null || result.ways.isEmpty()) continue;

                for (Way way : result.ways) {
                    if (way == null || !hasHighwayTag(way.tags)) continue;

                    double pixels = minDistancePixelsToWay(cx, cy, way, mapSize);
                    double meters = pixels * metersPerPixel;
                    // The strict < keeps the first way found among equal distances, so earlier
                    // readers win ties.
                    if (meters < bestDistance && meters <= searchRadiusM) {
                        bestDistance = meters;
                        bestWay = way;
                    }

                    // A way within ON_ROAD_METERS ends this reader's scan, and the check after the
                    // try block skips the remaining readers.
                    if (bestDistance <= ON_ROAD_METERS) {
                        break;
                    }
                }
            } catch (Exception e) {
                // A failing reader is logged and the next reader is tried; a way found before the
                // failure stays a candidate.
                Log.w(TAG, "Map read error: " + e.getMessage());
            }

            if (bestDistance <= ON_ROAD_METERS) {
                break;
            }
        }

        if (bestWay == null) return null;

        String surface = null, tracktype = null, smoothness = null, highway = null;
        // If a key appears more than once, the last value read wins.
        for (Tag tag : bestWay.tags) {
            if (tag == null || tag.key == null || tag.value == null) continue;
            switch (tag.key) {
                case "surface":      surface = normalizeValue(tag.value); break;
                case "tracktype":    tracktype = normalizeValue(tag.value); break;
                case "smoothness":   smoothness = normalizeValue(tag.value); break;
                case "highway":      highway = normalizeValue(tag.value); break;
            }
        }
        return new RoadData(highway, surface, tracktype, smoothness);
    }

    private static double metersPerPixel(double lat, long mapSize) {
        return MercatorProjection.groundResolution(lat, mapSize);
    }

    /**
     * Matches any key that contains "highway". findClosestRoad reads only the exact key, so
     * RoadData.highway can still be null.
     */
    private static boolean hasHighwayTag(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) return false;
        for (Tag tag : tags) {
            if (tag == null || tag.key == null) continue;
            if (tag.key.contains("highway")) return true;
        }
        return false;
    }

    /**
     * geoPoints holds one or more polylines. The result is the minimum pixel distance from the
     * point to any of their segments.
     */
    private static double minDistancePixelsToWay(double px, double py,
                                                 Way way, long mapSize) {
        if (way == null || way.geoPoints == null) return Double.MAX_VALUE;
        double minDistSq = Double.MAX_VALUE;

        for (int seg = 0; seg < way.geoPoints.length; seg++) {
            if (way.geoPoints[seg] == null || way.geoPoints[seg].length == 0) continue;
            double x0 = MercatorProjection.longitudeToPixelX(
                    way.geoPoints[seg][0].getLongitude(), mapSize);
            double y0 = MercatorProjection.latitudeToPixelY(
                    way.geoPoints[seg][0].getLatitude(), mapSize);
            // The first vertex is measured on its own, so a polyline with a single point still
            // gets a distance.
            minDistSq = Math.min(minDistSq, distanceSq(px, py, x0, y0));
            for (int i = 1; i < way.geoPoints[seg].length; i++) {
                double x1 = MercatorProjection.longitudeToPixelX(
                        way.geoPoints[seg][i].getLongitude(), mapSize);
                double y1 = MercatorProjection.latitudeToPixelY(
                        way.geoPoints[seg][i].getLatitude(), mapSize);
                double d = pointToSegmentDistanceSq(px, py, x0, y0, x1, y1);
                if (d < minDistSq) minDistSq = d;
                // Once within one pixel, the rest of the way cannot matter for the ON_ROAD_METERS
                // test, so it returns early.
                if (minDistSq <= 1.0) return Math.sqrt(minDistSq);
                x0 = x1; y0 = y1;
            }
        }
        return Math.sqrt(minDistSq);
    }

    /**
     * Normalizes a raw tag value: trims whitespace, lowercases, and strips
     * compound values (e.g. "asphalt; compacted" → "asphalt").
     */
    private static String normalizeValue(String value) {
        if (value == null) return null;
        // Locale.ROOT keeps lowercasing independent of the device locale, such as the Turkish
        // dotted and dotless i.
        String v = value.trim().toLowerCase(Locale.ROOT);
        int sc = v.indexOf(';');
        // Cuts only when the semicolon is not the first character.
        if (sc > 0) v = v.substring(0, sc).trim();
        // Blank values become null so that strEquals treats them like missing tags.
        return v.isEmpty() ? null : v;
    }

    /** Null-safe string equality. */
    private static boolean strEquals(String a, String b) {
        if (a == null && b == null) return true;
        return a != null && a.equals(b);
    }

    /**
     * The projection factor t is clamped to [0,1] so the nearest point lies on the segment, and a
     * zero-length segment falls back to its endpoint. Example: A(0,0), B(10,0), P(15,3) give
     * t=1.5, clamped to 1, so the distance squared is 25+9=34.
     */
    private static double pointToSegmentDistanceSq(double px, double py,
                                                   double ax, double ay,
                                                   double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double apx = px - ax;
        double apy = py - ay;
        double denom = dx * dx + dy * dy;
        if (denom <= 0.0) return distanceSq(px, py, ax, ay);
        double t = (apx * dx + apy * dy) / denom;
        if (t < 0.0) t = 0.0;
        else if (t > 1.0) t = 1.0;
        double projX = ax + t * dx;
        double projY = ay + t * dy;
        return distanceSq(px, py, projX, projY);
    }

    /**
     * Squared distances avoid a square root until the minimum is known.
     */
    private static double distanceSq(double ax, double ay, double bx, double by) {
        double dx = ax - bx;
        double dy = ay - by;
        return dx * dx + dy * dy;
    }

    /**
     * The classification of one sampled track point.
     */
    private static class Sample {
        final int pointIndex;
        final String surface;
        final String highway;
        final String tracktype;
        final String smoothness;
        final boolean isPaved;
        final boolean unknown;

        Sample(int pointIndex, String surface, String highway, String tracktype,
               String smoothness, boolean isPaved, boolean unknown) {
            this.pointIndex = pointIndex;
            this.surface = surface;
            this.highway = highway;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
            // An unknown sample always counts as paved, so it never appears unpaved in later
            // checks.
            this.isPaved = unknown || isPaved;
            this.unknown = unknown;
        }

        /**
         * 0 means paved, 1 unpaved and 2 unknown; grouping splits runs where this value changes.
         */
        int surfaceClass() {
            if (unknown) return 2;
            return isPaved ? 0 : 1;
        }
    }

    /**
     * Normalized tag values of the chosen way; any of them may be null.
     */
    private static class RoadData {
        final String highway;
        final String surface;
        final String tracktype;
        final String smoothness;

        RoadData(String highway, String surface, String tracktype, String smoothness) {
            this.highway = highway;
            this.surface = surface;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
        }
    }
}
