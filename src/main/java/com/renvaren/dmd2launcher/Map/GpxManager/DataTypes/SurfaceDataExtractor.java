/*
 * Splits a GPS track into runs of point indices that share one surface classification, using road
 * tags looked up from map-file tile sources, and saves or reloads those runs as a JSON sidecar
 * file next to the track. extractSurfaceSegments picks sample points along the track and asks
 * RoadNameReverse for road data on all of them in one batch. It then classifies each sample as
 * paved or unpaved through isUnpaved and merges neighbouring samples into SurfaceSegment ranges.
 * filterRelevantSources can first narrow the sources to those whose bounds overlap the track.
 * Callers can hand work to one shared low-priority background thread through execute.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.DataTypes;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.utils.RoadNameReverse;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class SurfaceDataExtractor {

    /**
     * Passed to the batched road lookup as the search distance around each sampled point.
     */
    private static final double SEARCH_RADIUS_METERS = 80.0;
    /**
     * Minimum track distance accumulated between two sampled points; the first and last points are
     * sampled regardless.
     */
    private static final double SAMPLE_INTERVAL_METERS = 30.0;

    /**
     * A single daemon worker thread, so queued tasks run one at a time in submission order and
     * never keep the process alive on their own.
     */
    private static final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "SurfaceExtract");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /**
     * Each queued task first calls suppressCloseGuard on the worker thread, so the guard is
     * switched off before the task opens any map files.
     */
    public static void execute(Runnable task) {
        executor.execute(() -> {
            suppressCloseGuard();
            task.run();
        });
    }

    /**
     * Set only after the reflective call succeeds, so a failed attempt is retried on the next call
     * while a success makes later calls return at once.
     */
    private static volatile boolean closeGuardDisabled = false;

    /**
     * Looks up the platform CloseGuard class by reflection and turns it off for the process; any
     * failure, such as the class being absent, is logged and ignored.
     */
    public static void suppressCloseGuard() {
        if (closeGuardDisabled) return;
        try {
            Class<?> cg = Class.forName("dalvik.system.CloseGuard");
            java.lang.reflect.Method m = cg.getMethod("setEnabled", boolean.class);
            m.invoke(null, false);
            closeGuardDisabled = true;
            android.util.Log.v("DMD2", "Surface: CloseGuard disabled to suppress VTM MapFile leak warnings");
        } catch (Exception e) {
            android.util.Log.v("DMD2", "Surface: Could not disable CloseGuard: " + e.getMessage());
        }
    }

    /**
     * Returns the sources whose map bounding box overlaps the track's bounding box; with null or
     * empty sources, or fewer than two track points, the result is an empty list.
     */
    public static List<MapFileTileSource> filterRelevantSources(List<MapFileTileSource> allSources, List<GeoPoint> trackPoints) {
        List<MapFileTileSource> relevant = new ArrayList<>();
        if (allSources == null || allSources.isEmpty() || trackPoints == null || trackPoints.size() < 2) {
            return relevant;
        }

        // Starting from the extreme opposite values lets the first point set all four bounds.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GeoPoint gp : trackPoints) {
            double lat = gp.getLatitude();
            double lon = gp.getLongitude();
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lon < minLon) minLon = lon;
            if (lon > maxLon) maxLon = lon;
        }

        for (MapFileTileSource src : allSources) {
            if (src == null) continue;
            org.oscim.tiling.source.mapfile.MapInfo mi = src.getMapInfo();
            // Sources without map info or bounds cannot be tested and are left out.
            if (mi == null || mi.boundingBox == null) continue;
            BoundingBox bb = mi.boundingBox;
            // Two boxes overlap when each one's maximum is at least the other's minimum on both
            // axes; for example, a track spanning latitudes 48.1 to 48.3 matches a map covering
            // 48.2 to 49.0.
            if (bb.getMaxLatitude() >= minLat && bb.getMinLatitude() <= maxLat
                    && bb.getMaxLongitude() >= minLon && bb.getMinLongitude() <= maxLon) {
                relevant.add(src);
            }
        }
        return relevant;
    }

    /**
     * Returns an empty list for null or short input; otherwise the segments cover every track
     * index from 0 to size-1 with contiguous, non-overlapping inclusive ranges.
     */
    public static List<SurfaceSegment> extractSurfaceSegments(List<GeoPoint> trackPoints, List<MapFileTileSource> mapSources) {
        List<SurfaceSegment> segments = new ArrayList<>();
        if (trackPoints == null || trackPoints.size() < 2 || mapSources == null || mapSources.isEmpty()) {
            return segments;
        }

        List<Integer> sampledIndices = new ArrayList<>();
        List<GeoPoint> sampledPoints = new ArrayList<>();
        double accumulatedDist = Double.MAX_VALUE;
        GeoPoint prevGp = null;

        for (int i = 0; i < trackPoints.size(); i++) {
            GeoPoint gp = trackPoints.get(i);
            if (prevGp != null) {
                double d = GpxUtils.Distance(prevGp.getLatitude(), prevGp.getLongitude(), 0,
                        gp.getLatitude(), gp.getLongitude(), 0) * 1000.0;
                accumulatedDist += d;
            }
            // With points 10 m apart, the running sum reaches 30 at index 3, so indices 0, 3, 6
            // and so on are sampled, plus the last index whatever its distance.
            if (i == 0 || i == trackPoints.size() - 1 || accumulatedDist >= SAMPLE_INTERVAL_METERS) {
                sampledIndices.add(i);
                sampledPoints.add(gp);
                accumulatedDist = 0;
            }
            prevGp = gp;
        }

        // Thread.interrupted() also clears the interrupt flag, so a cancelled task stops before
        // the costly lookup and returns no segments.
        if (sampledIndices.isEmpty() || Thread.interrupted()) {
            return segments;
        }

        // One batched road lookup for all sampled points.
        RoadNameReverse.RoadData[] batchResults =
                RoadNameReverse.findClosestRoadBatch(mapSources, sampledPoints, SEARCH_RADIUS_METERS);

        List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < sampledIndices.size(); i++) {
            int pointIdx = sampledIndices.get(i);

            String surface = null, highway = null, tracktype = null, smoothness = null;
            boolean isPaved = false;

            // Results line up with sampledPoints by position; a null entry leaves every tag null
            // and isPaved false.
            RoadNameReverse.RoadData r = batchResults[i];
            if (r != null) {
                surface = r.surface;
                highway = r.highway;
                tracktype = r.tracktype;
                smoothness = r.smoothness;
                isPaved = !isUnpaved(tracktype, surface, highway);
            }

            samples.add(new Sample(pointIdx, surface, highway, tracktype, smoothness, isPaved));
        }

        if (samples.isEmpty()) {
            return segments;
        }

        Sample prev = samples.get(0);
        int startIdx = 0;

        for (int i = 1; i < samples.size(); i++) {
            Sample current = samples.get(i);
            // Only paved state, tracktype and surface start a new segment; changes in highway or
            // smoothness alone stay inside the current one.
            boolean changed = current.isPaved != prev.isPaved
                    || !strEquals(current.tracktype, prev.tracktype)
                    || !strEquals(current.surface, prev.surface);
            if (changed) {
                // The split falls midway between the two samples: samples at indices 6 and 9 give
                // boundary 7, so the finished segment ends at 7 and the next starts at 8.
                int boundary = (prev.pointIndex + current.pointIndex) / 2;
                // The segment takes its tags from prev, the last sample of the run, which matters
                // only for highway and smoothness since the other fields match across the run.
                segments.add(new SurfaceSegment(startIdx, boundary,
                        prev.surface, prev.highway, prev.tracktype, prev.smoothness, prev.isPaved));
                startIdx = boundary + 1;
            }
            prev = current;
        }
        // The final run always extends to the last track point, so the whole track is covered even
        // when no change was found.
        segments.add(new SurfaceSegment(startIdx, trackPoints.size() - 1,
                prev.surface, prev.highway, prev.tracktype, prev.smoothness, prev.isPaved));

        return segments;
    }

    /**
     * Precedence is tracktype, then surface, then highway; grade2 to grade5 alone make a way
     * unpaved, and when all three tags are null or empty the result is unpaved.
     */
    static boolean isUnpaved(String tracktype, String surface, String highway) {
        // tracktype grades 2-5 = always unpaved
        if (tracktype != null && !tracktype.isEmpty()) {
            switch (tracktype) {
                case "grade1":
                    // grade1 is unpaved only if the surface tag says so
                    return surface != null && !surface.isEmpty() && RoadNameReverse.isSurfaceUnpaved(surface);
                case "grade2":
                case "grade3":
                case "grade4":
                case "grade5":
                    return true;
                default:
                    break;
            }
        }
        // Surface tag is the authoritative signal — use it before highway.
        if (surface != null && !surface.isEmpty()) {
            return RoadNameReverse.isSurfaceUnpaved(surface);
        }
        // No surface tag — fall back to highway type.
        // Paved road types are definitively not unpaved.
        // Anything else (tracks, paths, cycleways, null) counts as unpaved.
        if (highway != null && !highway.isEmpty()) {
            switch (highway) {
                case "motorway":
                case "motorway_link":
                case "trunk":
                case "trunk_link":
                case "primary":
                case "primary_link":
                case "secondary":
                case "secondary_link":
                case "tertiary":
                case "tertiary_link":
                case "unclassified":
                case "residential":
                case "service":
                case "living_street":
                    return false;
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Null-aware equality: two missing tags compare equal, so runs of samples without road data
     * merge.
     */
    private static boolean strEquals(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    // ---- Surface cache (.surface_cache sidecar JSON) ----

    public static void saveSurfaceCache(String gpxFilePath, List<SurfaceSegment> segments) {
        try {
            if (gpxFilePath == null || segments == null || segments.isEmpty()) return;
            java.io.File cacheFile = new java.io.File(gpxFilePath + ".surface_cache");
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (int i = 0; i < segments.size(); i++) {
                SurfaceSegment s = segments.get(i);
                if (i > 0) sb.append(",");
                sb.append("{\"si\":").append(s.startIdx)
                        .append(",\"ei\":").append(s.endIdx)
                        .append(",\"s\":").append(escapeJsonString(s.surface))
                        .append(",\"h\":").append(escapeJsonString(s.highway))
                        .append(",\"t\":").append(escapeJsonString(s.tracktype))
                        .append(",\"sm\":").append(escapeJsonString(s.smoothness))
                        .append(",\"p\":").append(s.isPaved)
                        .append("}");
            }
            sb.append("]");
            java.io.FileWriter fw = null;
            try {
                fw = new java.io.FileWriter(cacheFile);
                fw.write(sb.toString());
            } finally {
                // Closing in finally releases the file even when the write throws; close errors
                // are swallowed so they cannot hide the earlier result.
                if (fw != null) try { fw.close(); } catch (Exception ignored) {}
            }
            android.util.Log.v("DMD2", "Surface cache saved: " + segments.size() + " segments -> " + cacheFile.getName());
        } catch (Exception e) {
            android.util.Log.v("DMD2", "Surface cache save failed: " + e.getMessage());
        }
    }

    /**
     * Returns null when the path is null, no cache file exists, the file holds no objects, or any
     * error occurs, so callers can treat null as "no usable cache".
     */
    public static List<SurfaceSegment> loadSurfaceCache(String gpxFilePath) {
        try {
            if (gpxFilePath == null) return null;
            java.io.File cacheFile = new java.io.File(gpxFilePath + ".surface_cache");
            if (!cacheFile.exists()) return null;

            java.io.InputStream fis = null;
            try {
                fis = new java.io.FileInputStream(cacheFile);
                StringBuilder sb = new StringBuilder();
                java.io.BufferedReader br = null;
                try {
                    br = new java.io.BufferedReader(new java.io.InputStreamReader(fis, "UTF-8"));
                    char[] buf = new char[4096];
                    int n;
                    while ((n = br.read(buf)) != -1) {
                        sb.append(buf, 0, n);
                    }
                } finally {
                    if (br != null) try { br.close(); } catch (Exception ignored) {}
                }
                // Closing the BufferedReader already closed the wrapped stream, so clearing fis
                // stops the outer finally from closing it a second time.
                fis = null;

                // Manual JSON array parsing
                String json = sb.toString();
                List<SurfaceSegment> segments = new ArrayList<>();
                int pos = 0;
                // Each object is taken as the text between a '{' and the next '}', which matches
                // the flat objects written by saveSurfaceCache.
                while (true) {
                    int objStart = json.indexOf('{', pos);
                    if (objStart == -1) break;
                    int objEnd = json.indexOf('}', objStart);
                    if (objEnd == -1) break;
                    String obj = json.substring(objStart + 1, objEnd);
                    pos = objEnd + 1;

                    // Missing or malformed fields fall back to 0 for indices, null for strings and
                    // false for the paved flag instead of failing the load.
                    int startIdx = parseIntField(obj, "\"si\":");
                    int endIdx = parseIntField(obj, "\"ei\":");
                    String surface = parseStringField(obj, "\"s\":");
                    String highway = parseStringField(obj, "\"h\":");
                    String tracktype = parseStringField(obj, "\"t\":");
                    String smoothness = parseStringField(obj, "\"sm\":");
                    boolean isPaved = parseBoolField(obj, "\"p\":");

                    segments.add(new SurfaceSegment(startIdx, endIdx, surface, highway, tracktype, smoothness, isPaved));
                }

                if (segments.isEmpty()) return null;
                android.util.Log.v("DMD2", "Surface cache loaded: " + segments.size() + " segments from " + cacheFile.getName());
                return segments;
            } finally {
                if (fis != null) try { fis.close(); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            android.util.Log.v("DMD2", "Surface cache load failed: " + e.getMessage());
            return null;
        }
    }

    public static void deleteSurfaceCache(String gpxFilePath) {
        if (gpxFilePath == null) return;
        java.io.File cacheFile = new java.io.File(gpxFilePath + ".surface_cache");
        if (cacheFile.exists()) {
            if (cacheFile.delete()) {
                android.util.Log.v("DMD2", "Surface cache deleted: " + cacheFile.getName());
            }
        }
    }

    /**
     * Escapes only backslashes and double quotes, the two characters parseStringField undoes; a
     * null value is written as the bare literal null.
     */
    private static String escapeJsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static int parseIntField(String obj, String key) {
        int keyIdx = obj.indexOf(key);
        if (keyIdx == -1) return 0;
        int start = keyIdx + key.length();
        int end = start;
        while (end < obj.length() && obj.charAt(end) != ',' && obj.charAt(end) != '}') end++;
        try {
            return Integer.parseInt(obj.substring(start, end).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String parseStringField(String obj, String key) {
        int keyIdx = obj.indexOf(key);
        if (keyIdx == -1) return null;
        int pos = keyIdx + key.length();
        // Skip whitespace
        while (pos < obj.length() && obj.charAt(pos) == ' ') pos++;
        if (pos >= obj.length()) return null;
        // A leading 'n' is read as the JSON null literal that escapeJsonString writes for missing
        // tags.
        if (obj.charAt(pos) == 'n') return null; // null
        if (obj.charAt(pos) != '"') return null;
        pos++; // skip opening quote
        StringBuilder sb = new StringBuilder();
        while (pos < obj.length()) {
            char c = obj.charAt(pos);
            // A backslash copies the following character literally, reversing the escaping for
            // quotes and backslashes.
            if (c == '\\' && pos + 1 < obj.length()) {
                char next = obj.charAt(pos + 1);
                sb.append(next);
                pos += 2;
                continue;
            }
            if (c == '"') break;
            sb.append(c);
            pos++;
        }
        return sb.toString();
    }

    private static boolean parseBoolField(String obj, String key) {
        int keyIdx = obj.indexOf(key);
        if (keyIdx == -1) return false;
        int pos = keyIdx + key.length();
        // Skip whitespace
        while (pos < obj.length() && obj.charAt(pos) == ' ') pos++;
        if (pos >= obj.length()) return false;
        char c = obj.charAt(pos);
        // Only the first character is checked, so any value starting with 't' reads as true and
        // everything else as false.
        return c == 't'; // "true"
    }

    /**
     * Road tags and paved flag found for one sampled track point, with pointIndex referring back
     * into the full track list.
     */
    private static class Sample {
        final int pointIndex;
        final String surface;
        final String highway;
        final String tracktype;
        final String smoothness;
        final boolean isPaved;

        Sample(int pointIndex, String surface, String highway, String tracktype, String smoothness, boolean isPaved) {
            this.pointIndex = pointIndex;
            this.surface = surface;
            this.highway = highway;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
            this.isPaved = isPaved;
        }
    }
}
