package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;

/**
 * Pure geographic math and track-overlap detection for GPX routes.
 *
 * <p><strong>No Android dependencies</strong> — does not need an {@link android.content.Context}.</p>
 *
 * <h3>Algorithm overview</h3>
 * <ol>
 *   <li>{@link #offsetTrack} — computes a perpendicular offset polyline that runs
 *       parallel to the original track.</li>
 *   <li>{@link #findOverlaps} — scans every pair of tracks for shared corridors
 *       using a grid-based spatial index.</li>
 *   <li>{@link #findSelfOverlaps} — detects loop closures within a single track.</li>
 * </ol>
 */
public abstract class GpxRouteMath {

    // -------------------------------------------------------------------------
    // Model classes
    // -------------------------------------------------------------------------

    /**
     * Snapshot of a single track used as input to the overlap scanner.
     *
     * @param name        Track display name.
     * @param description Track description.
     * @param points      Ordered list of GPS coordinates of the track.
     * @param index       Index of this track.
     */
    public static class Track {
        public final String  name;
        public final String  description;
        public final List<GeoPoint> points;
        public final int     index;

        /**
         * Keeps the given list itself, not a copy. Overlap scans index into it, so its contents
         * must not change while a scan runs.
         */
        public Track(String name, String description, List<GeoPoint> points, int index) {
            this.name        = name;
            this.description = description;
            this.points      = points;
            this.index       = index;
        }
    }

    /**
     * Describes a detected overlap between two tracks (or between two segments of
     * the same track).  All indices are positions within the respective point lists.
     */
    public static class OverlapPair {
        /**
         * In records built by this class, trackA and trackB carry the matched point index inside
         * each track, not a track position. ptA0..ptA1 and ptB0..ptB1 are the window of point
         * indices around that match.
         */
        public final int       trackA, ptA0, ptA1;
        public final int       trackB, ptB0, ptB1;

        /**
         * The search point is the matched point itself. The bearing is the direction of the track
         * leaving it, or arriving at it for a last point.
         */
        public final GeoPoint  searchPointA;
        public final float     searchBearingA;
        public final GeoPoint  searchPointB;
        public final float     searchBearingB;

        // Track names and descriptions
        public final String    nameA, descA;
        public final String    nameB, descB;

        public OverlapPair(
                String nameA, String descA, int trackA, int ptA0, int ptA1,
                GeoPoint searchPointA, float searchBearingA,
                String nameB, String descB, int trackB, int ptB0, int ptB1,
                GeoPoint searchPointB, float searchBearingB
        ) {
            this.nameA          = nameA;
            this.descA          = descA;
            this.trackA         = trackA;
            this.ptA0           = ptA0;
            this.ptA1           = ptA1;
            this.searchPointA   = searchPointA;
            this.searchBearingA = searchBearingA;

            this.nameB          = nameB;
            this.descB          = descB;
            this.trackB         = trackB;
            this.ptB0           = ptB0;
            this.ptB1           = ptB1;
            this.searchPointB   = searchPointB;
            this.searchBearingB = searchBearingB;
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Shifts every point of {@code points} perpendicular to the local bearing by
     * {@code offsetMeters} metres, producing a polyline that runs parallel to
     * (but visually separate from) the original track.
     *
     * <p>The perpendicular bearing is {@code localBearing + 90°}, which places
     * the offset line to the right of the direction of travel. A negative
     * {@code offsetMeters} flips it to the left.</p>
     *
     * @param points       Original track points (WGS-84). Null or empty → returned as-is.
     * @param offsetMeters Positive = right side, negative = left side.
     * @return New list of {@link GeoPoint} objects of the same size, or the original
     *         list unchanged if it has fewer than 2 points.
     */
    public static List<GeoPoint> offsetTrack(List<GeoPoint> points, double offsetMeters) {
        // With fewer than two points there is no bearing, so the same list object (or null) is
        // handed back rather than a new one.
        if (points == null || points.size() < 2) return points;

        List<GeoPoint> out = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            double localBearing;
            // Interior points use the mean of the incoming and outgoing bearings so the offset
            // bisects the corner. The first point uses only its outgoing segment and the last only
            // its incoming one.
            if (i > 0 && i < points.size() - 1) {
                float inb  = bearing(points.get(i - 1), points.get(i));
                float outb = bearing(points.get(i), points.get(i + 1));
                localBearing  = meanBearing(inb, outb);
            } else if (i < points.size() - 1) {
                localBearing  = bearing(points.get(i), points.get(i + 1));
            } else {
                localBearing  = bearing(points.get(i - 1), points.get(i));
            }
            // Brings the sum back into [0, 360), e.g. 300 + 90 = 390 becomes 30.
            double perpBearing = (localBearing + 90.0) % 360.0;
            out.add(offsetPoint(points.get(i), perpBearing, offsetMeters));
        }
        return out;
    }

    /**
     * Scans all pairs of tracks for shared corridors.
     *
     * <p>Each point in each track is indexed into a spatial grid cell whose size is
     * derived from {@code maxDistanceMeters}. A second pass ("confirm") checks whether
     * any point of one track lies within {@code maxDistanceMeters} of any neighbour
     * in the grid. Finally, overlapping point runs between each track pair are grouped
     * into {@link OverlapPair} records.</p>
     *
     * @param tracks            All tracks to scan.
     * @param maxDistanceMeters Points within this distance are considered to be on the
     *                          same corridor.
     * @return                  Overlap records, one per matched run pair.
     *                          Empty list if {@code tracks} is null or has fewer than 2 entries.
     */
    public static List<OverlapPair> findOverlaps(List<Track> tracks, double maxDistanceMeters) {

        List<OverlapPair> results = new ArrayList<>();
        // A single track has nothing to overlap with; self-overlaps go through findSelfOverlaps.
        if (tracks == null || tracks.size() < 2) return results;

        // Build the spatial grid
        // Cell size is scaled to maxDistanceMeters so that the 3×3 neighbourhood
        // always covers the full search radius without missing pairs.
        double gridCellDeg = metersToDegrees(maxDistanceMeters)
                / Math.cos(Math.toRadians(maxAbsLatitude(tracks)));
        // Cell size example: 20 m at the equator gives 20 / 111000 ≈ 0.00018 degrees per cell;
        // it is widened by 1 / cos(latitude) so longitude cells still span the radius.
        SpatialGrid grid = new SpatialGrid(gridCellDeg);

        // Index every point of every track once — O(total points)
        for (int t = 0; t < tracks.size(); t++) {
            List<GeoPoint> pts = tracks.get(t).points;
            if (pts == null) continue;
            for (int i = 0; i < pts.size(); i++) {
                // Each entry records the track's position in the tracks list, which is what later
                // lookups use, not Track.index.
                grid.addPoint(t, i, pts.get(i));
            }
        }

        // 1) Mark points that lie within maxDistanceMeters of another track
        boolean[][] nearby = new boolean[tracks.size()][];
        // nearby[t][i] becomes true once any point of another track lies within maxDistanceMeters
        // of point i of track t.
        for (int t = 0; t < tracks.size(); t++)
            nearby[t] = new boolean[tracks.get(t).points.size()];

        for (int tA = 0; tA < tracks.size(); tA++) {

            List<GeoPoint> ptsA = tracks.get(tA).points;
            if (ptsA == null) continue;

            for (int pA = 0; pA < ptsA.size(); pA++) {

                GeoPoint a = ptsA.get(pA);

                // Candidates include points of track tA itself and points up to one cell beyond
                // the radius, so both the track check and the distance check below are needed.
                for (int[] entry : grid.nearbyPoints(a)) {

                    int tB = entry[0];
                    if (tB == tA) continue; // skip same track (self-crossings are detected separately)

                    GeoPoint b = tracks.get(tB).points.get(entry[1]);

                    if (distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude()) <= maxDistanceMeters) {
                        nearby[tA][pA] = true;
                        nearby[tB][entry[1]] = true;
                    }
                }
            }
        }

        // 2) Find contiguous runs per track
        List<int[]>[] trackRuns = new List[tracks.size()];
        double[][] cumDist = new double[tracks.size()][];
        for (int t = 0; t < tracks.size(); t++) {

            // Runs are {start, end} index pairs, with gaps of up to five unflagged points bridged.
            // trackRuns is a raw List array because Java cannot create arrays of a generic type.
            trackRuns[t] = findRuns(nearby[t], tracks.get(t).points.size());

            // Along-track distances are computed once per track and reused for every overlap
            // window built below.
            cumDist[t] = cumulativeDistances(tracks.get(t).points);
        }

        // 3) Compare runs between tracks by endpoints (start of one with end of the other)
        for (int tA = 0; tA < tracks.size(); tA++) {
            // Starting tB at tA + 1 visits each unordered track pair once, with the lower list
            // position always in the A slot.
            for (int tB = tA + 1; tB < tracks.size(); tB++) {

                Track trackA = tracks.get(tA);
                Track trackB = tracks.get(tB);

                List<GeoPoint> ptsA = trackA.points;
                List<GeoPoint> ptsB = trackB.points;

                for (int[] rA : trackRuns[tA]) {
                    for (int[] rB : trackRuns[tB]) {

                        // run start vs the other run's end: only runs ridden in opposite
                        // directions are paired, and those meet start to end
                        GeoPoint a0 = ptsA.get(rA[0]);
                        GeoPoint b0 = ptsB.get(rB[1]);

                        // Each run end was flagged for being close to some point of the other
                        // track, not necessarily to the other run's end, so endpoints are matched
                        // within twice the radius; 20 m gives 40 m.
                        double DIST_TOLERANCE_METERS = 2.0 * maxDistanceMeters;

                        if (distanceMeters(a0.getLatitude(), a0.getLongitude(), b0.getLatitude(), b0.getLongitude()) <= DIST_TOLERANCE_METERS) {

                            // Direction is taken over the whole run rather than at the endpoint,
                            // so a single noisy segment near the end does not decide it.
                            float bearingA = bearingBetween(ptsA, rA[0], rA[1]);
                            float bearingB = bearingBetween(ptsB, rB[0], rB[1]);

                            // Only pair runs whose directions are not the same
                            if (!isSameDirection(bearingA, bearingB)) {
                                OverlapPair pair = buildOverlap(
                                        trackA, ptsA, cumDist[tA], rA[0],
                                        trackB, ptsB, cumDist[tB], rB[1]
                                );
                                results.add(pair);
                            }
                        }

                        // run end vs the other run's start
                        GeoPoint a1 = ptsA.get(rA[1]);
                        // The start and end checks are independent, so one pair of runs can add up
                        // to two records, one at each end.
                        GeoPoint b1 = ptsB.get(rB[0]);

                        if (distanceMeters(a1.getLatitude(), a1.getLongitude(), b1.getLatitude(), b1.getLongitude()) <= DIST_TOLERANCE_METERS) {

                            float bearingA = bearingBetween(ptsA, rA[0], rA[1]);
                            float bearingB = bearingBetween(ptsB, rB[0], rB[1]);

                            // Only pair runs whose directions are not the same
                            if (!isSameDirection(bearingA, bearingB)) {
                                // Only runs more than 90 degrees apart are paired, i.e. tracks
                                // passing the shared corridor in opposite directions.
                                OverlapPair pair = buildOverlap(
                                        trackA, ptsA, cumDist[tA], rA[1],
                                        trackB, ptsB, cumDist[tB], rB[0]
                                );
                                results.add(pair);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Detects loop closures: places where a single track passes over itself.
     *
     * <p>In addition to the distance threshold, a minimum along-track distance
     * ({@code minAlongTrackMeters}) ensures that points which are close along the
     * path are not falsely flagged.</p>
     *
     * @param track             The track to scan for self-intersections.
     * @param maxDistanceMeters Max gap for the spatial grid; run endpoints are matched
     *                          within twice this distance.
     * @param minAlongTrackMeters Points closer than this along the track
     *                            are not treated as a loop closure.
     * @return Overlap pairs found within the single track.
     */
    public static List<OverlapPair> findSelfOverlaps(Track track,
                                                     double maxDistanceMeters,
                                                     double minAlongTrackMeters) {
        List<OverlapPair> results = new ArrayList<>();
        // The track itself must not be null; a null or short point list yields an empty result.
        List<GeoPoint> pts = track.points;
        if (pts == null || pts.size() < 10) return results;
        
        double[] cumDist = cumulativeDistances(pts);

        // Widened by 1 / cos(latitude) as in findOverlaps, so longitude cells still span the radius.
        double gridCellDeg = metersToDegrees(maxDistanceMeters)
                / Math.cos(Math.toRadians(maxAbsLatitude(Collections.singletonList(track))));
        SpatialGrid grid = new SpatialGrid(gridCellDeg);

        // Only one track is indexed, so every entry carries track position 0 and only entry[1] is
        // read below.
        for (int i = 0; i < pts.size(); i++)
            grid.addPoint(0, i, pts.get(i));

        // Find points that both:
        //   1. lie within maxDistanceMeters of another point in the grid
        //   2. are at least minAlongTrackMeters apart along the path
        boolean[] nodes = new boolean[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            GeoPoint a = pts.get(i);
            for (int[] entry : grid.nearbyPoints(a)) {
                int j = entry[1];
                int MIN_INDEX_GAP = 20;
                if (j == i) continue;
                // Points fewer than 20 indices apart are never paired, whatever their distance, so
                // consecutive samples cannot match each other.
                if (Math.abs(i - j) < MIN_INDEX_GAP) continue;     // filter adjacent sample points
                GeoPoint b = pts.get(j);
                if (distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude()) > maxDistanceMeters) continue;
                // The index gap alone does not reject slow, densely sampled stretches, so the two
                // points must also be at least minAlongTrackMeters apart along the path.
                if (Math.abs(cumDist[i] - cumDist[j]) < minAlongTrackMeters) continue;
                // Both points are flagged, so the outbound and the returning pass each form their
                // own run.
                nodes[i] = true;
                nodes[j] = true;
            }
        }

        List<int[]> runs = findRuns(nodes, pts.size());

        double DIST_TOLERANCE_METERS = 2.0 * maxDistanceMeters;
        boolean[] usedRun = new boolean[runs.size()];

        // findRuns returns runs in ascending index order, so runB always starts later on the track
        // than runA.
        for (int rA = 0; rA < runs.size(); rA++) {
            for (int rB = rA + 1; rB < runs.size(); rB++) {

                int[] runA = runs.get(rA);
                int[] runB = runs.get(rB);

                // run end vs run start
                GeoPoint a = pts.get(runA[1]);
                // On a stretch ridden out and back, the end of the earlier run lies near the start
                // of the later one, and its start near the other's end. One such stretch can
                // therefore add two records. Unlike findOverlaps, no direction check is made here.
                GeoPoint b = pts.get(runB[0]);

                if (distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude()) <= DIST_TOLERANCE_METERS) {
                    results.add(buildSelfOverlap(track, pts, cumDist, runA[1], runB[0]));
                    usedRun[rA] = true;
                    usedRun[rB] = true;
                }

                // run start vs run end
                a = pts.get(runA[0]);
                b = pts.get(runB[1]);

                if (distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude()) <= DIST_TOLERANCE_METERS) {
                    results.add(buildSelfOverlap(track, pts, cumDist, runA[0], runB[1]));
                    usedRun[rA] = true;
                    usedRun[rB] = true;
                }
            }
        }
        return results;
    }

    // -------------------------------------------------------------------------
    // Grid helpers
    // -------------------------------------------------------------------------

    /**
     * Builds an {@link OverlapPair} for a self-intersection detected within a single track.
     * Both segments reference the same track; the smaller index is placed in the A slot.
     *
     * @param t      The track.
     * @param pts    The track's point list.
     * @param pA     Point index of the first endpoint.
     * @param pB     Point index of the second endpoint.
     */
    public static OverlapPair buildSelfOverlap(
            Track t, List<GeoPoint> pts, double[] cumDist, int pA, int pB
    ) {

        // Ensure pA < pB
        if (pA > pB) {
            // Puts the earlier point in the A slot so the record reads in travel order.
            int tmp = pA;
            pA = pB;
            pB = tmp;
        }

        // The 50 m radius matches OVERLAP_WINDOW_METERS used for overlaps between tracks.
        int[] wA = findWindow(cumDist, pA, 50.0);
        int[] wB = findWindow(cumDist, pB, 50.0);

        // The track slots receive the point indices pA and pB, the same way buildOverlap fills
        // them.
        return new OverlapPair(
                t.name, t.description, pA, wA[0], wA[1],
                pts.get(pA), bearingAt(pts, pA),
                t.name, t.description, pB, wB[0], wB[1],
                pts.get(pB), bearingAt(pts, pB)
        );
    }

    /**
     * A simple spatial grid backed by a hash map.
     * Coordinates are snapped to a grid of square cells so that only points in the
     * same or adjacent cells need to be compared, reducing pair comparisons from
     * O(n²) to approximately O(n).
     *
     * <p>Each cell stores a list of {@code int[]{trackIndex, pointIndex}} pairs.
     * An extra "confirm" pass later filters by real Haversine distance, because grid
     * neighbours may be further apart than the cell diagonal.</p>
     */
    public static class SpatialGrid {

        public final double cellSize;

        /**
         * Each cell is keyed by packCell and holds {trackIndex, pointIndex} arrays in insertion
         * order.
         */
        public final Map<Long, List<int[]>> cells = new HashMap<>();

        /**
         * @param cellSize Grid cell size in degrees of latitude/longitude.
         */
        public SpatialGrid(double cellSize) {
            this.cellSize = cellSize;
        }

        /**
         * Packs a signed 2D grid cell coordinate into a single {@code long} key.
         *
         * <p>The upper 32 bits hold the X cell, the lower 32 bits hold the Y cell.</p>
         */
        public static long packCell(int cx, int cy) {
            // The mask stops a negative cy from sign-extending over the X half: cy = -1 would
            // otherwise set all 64 bits and erase cx.
            return ((long) cx << 32) | ((long) cy & 0xFFFFFFFFL);
        }

        /** @return The packed long key for the cell containing ({@code lat}, {@code lon}). */
        public final long cellKey(double lat, double lon) {
            // Uses floor rather than an int cast so negative coordinates land in the right cell.
            // For example, -0.5 cells maps to -1, while a cast would give 0 and merge cells -1 and
            // 0. Latitude goes in the X half, longitude in the Y half.
            final int x = (int) Math.floor(lat / cellSize);
            final int y = (int) Math.floor(lon / cellSize);
            return packCell(x, y);
        }

        /**
         * Adds a point to its grid cell.
         *
         * @param trackIndex Index of the track that owns this point.
         * @param pointIndex Index of this point within the track's point list.
         * @param p          The GPS coordinate to index.
         */
        public void addPoint(int trackIndex, int pointIndex, GeoPoint p) {
            long key = cellKey(p.getLatitude(), p.getLongitude());
            List<int[]> list = cells.get(key);
            if (list == null) {
                list = new ArrayList<>();
                cells.put(key, list);
            }
            list.add(new int[]{trackIndex, pointIndex});
        }

        /**
         * Returns all stored points that lie in the 3×3 neighbourhood of the cell containing {@code p}.
         * No distance filtering is applied — callers must check actual distance afterwards.
         *
         * @return Flat list of {@code int[]{trackIndex, pointIndex}} entries.
         *         May be empty but never null.
         */
        public List<int[]> nearbyPoints(GeoPoint p) {
            List<int[]> result = new ArrayList<>();

            // Center cell (not packed yet)
            int centerX = (int) Math.floor(p.getLatitude() / cellSize);
            int centerY = (int) Math.floor(p.getLongitude() / cellSize);

            // The 3×3 block reaches every stored point within one cell size of p on both axes.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {

                    int nx = centerX + dx;
                    int ny = centerY + dy;

                    long key = packCell(nx, ny);

                    List<int[]> list = cells.get(key);
                    if (list != null) {
                        // The returned list shares the int[] entries stored in the grid, so
                        // callers must not modify them.
                        result.addAll(list);
                    }
                }
            }
            return result;
        }
    }

    private static final int OVERLAP_WINDOW_METERS = 50;

    public static boolean isSameDirection(float bearingA, float bearingB) {
        double diff = Math.abs(bearingA - bearingB);

        // Folds the difference onto the shorter arc: 350 vs 10 gives 340, then 20, so they count
        // as the same direction. Exactly 90 degrees counts as different.
        if (diff > 180) diff = 360 - diff;

        // Bearings less than 90 degrees apart count as the same direction
        return diff < 90.0;
    }

    /**
     * Builds an {@link OverlapPair} for a confirmed overlap between two different tracks.
     *
     * @param trackA  First track.
     * @param ptsA    First track's point list.
     * @param startA  Matched point index in track A.
     * @param trackB  Second track.
     * @param ptsB    Second track's point list.
     * @param startB  Matched point index in track B.
     */
    public static OverlapPair buildOverlap(
            Track trackA, List<GeoPoint> ptsA, double[] distA, int startA,
            Track trackB, List<GeoPoint> ptsB, double[] distB, int startB
    ) {

        // Use ORIGINAL indices (not swapped)
        int[] wA = findWindow(distA, startA, OVERLAP_WINDOW_METERS);
        // The window reaches up to 50 m on each side of the matched point, balanced by findWindow.
        int[] wB = findWindow(distB, startB, OVERLAP_WINDOW_METERS);

        return new OverlapPair(
                trackA.name, trackA.description, startA, wA[0], wA[1],
                ptsA.get(startA), bearingAt(ptsA, startA),
                trackB.name, trackB.description, startB, wB[0], wB[1],
                ptsB.get(startB), bearingAt(ptsB, startB)
        );
    }

    /**
     * Groups {@code true} positions in a boolean array into runs, allowing gaps of
     * up to 5 {@code false} positions inside a run.
     * Only runs whose last {@code true} index is at least 3 past the start are returned.
     *
     * @param flags Boolean array where {@code true} indicates an overlap candidate.
     * @param total Number of positions to scan.
     * @return      List of {@code int[]{start, end}} pairs (inclusive end).
     *              The pair of run indices to overlap per track
     */
    public static List<int[]> findRuns(boolean[] flags, int total) {
        List<int[]> runs = new ArrayList<>();
        int i = 0;

        // total must not exceed flags.length.
        while (i < total) {

            if (!flags[i]) {
                i++;
                continue;
            }

            // start of run
            int runStart = i;
            // lastTrue, not i, ends the run, so trailing unflagged points are never part of it.
            int lastTrue = i;
            int gap = 0;

            // expand run
            while (i < total) {
                if (flags[i]) {
                    lastTrue = i;
                    gap = 0; // reset gap
                } else {
                    gap++;
                    if (gap > 5) { // allow up to 5 false points
                        // The sixth consecutive false ends the run. The outer loop then resumes at
                        // that index, which is false and is skipped.
                        break;
                    }
                }
                i++;
            }

            // only keep valid runs
            if (lastTrue - runStart >= 3) {
                // The span must be at least three indices: {T,F,F,T} from 0 is kept as {0,3},
                // while three flags at 0..2 are dropped.
                runs.add(new int[]{runStart, lastTrue});
            }
        }
        return runs;
    }

    // -------------------------------------------------------------------------
    // Distance index helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the index of the point that is at least {@code targetMeters} before
     * (or after, if {@code forward} is true) {@code startIndex} along the track.
     * Clamped to the track bounds.
     */
    public static int findIndexAtDistance(
            double[] cumDist, int startIndex, double targetMeters, boolean forward
    ) {
        // cumDist must be non-decreasing, as cumulativeDistances produces. A target of 0 still
        // steps one point when a neighbour exists, because any neighbour satisfies >= 0. At a
        // track end the clamp returns startIndex itself.
        double base = cumDist[startIndex];

        if (forward) {
            for (int i = startIndex + 1; i < cumDist.length; i++) {
                if (cumDist[i] - base >= targetMeters) {
                    return i;
                }
            }
            return cumDist.length - 1;

        } else {
            for (int i = startIndex - 1; i >= 0; i--) {
                if (base - cumDist[i] >= targetMeters) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * dist[i] is metres from the first point along the path. The list must hold at least one
     * point, since dist[0] is written unconditionally.
     */
    public static double[] cumulativeDistances(List<GeoPoint> pts) {
        double[] dist = new double[pts.size()];
        dist[0] = 0.0;
        for (int i = 1; i < pts.size(); i++) {
            GeoPoint p1 = pts.get(i - 1);
            GeoPoint p2 = pts.get(i);
            dist[i] = dist[i - 1] + distanceMeters(
                    p1.getLatitude(), p1.getLongitude(),
                    p2.getLatitude(), p2.getLongitude()
            );
        }
        return dist;
    }

    public static int[] findWindow(double[] cumDist, int startIndex, double radiusMeters) {

        // Example: a 50 m radius finds only 30 m of track behind the point but reaches 52 m ahead.
        // back becomes 0 and fwd is re-searched for 30 m, so the window spans about the same
        // distance on both sides.
        int fwd = findIndexAtDistance(cumDist, startIndex, radiusMeters, true);
        int back = findIndexAtDistance(cumDist, startIndex, radiusMeters, false);

        double distFwd = cumDist[fwd] - cumDist[startIndex];
        double distBack = cumDist[startIndex] - cumDist[back];

        double minDist = Math.min(distFwd, distBack);

        // rebalance the longer side to the shorter side's distance
        if (distBack <= distFwd) {
            // When both sides are equal, this search repeats with the same distance and returns
            // the same index.
            fwd = findIndexAtDistance(cumDist, startIndex, minDist, true);
        } else {
            back = findIndexAtDistance(cumDist, startIndex, minDist, false);
        }

        return new int[]{back, fwd};
    }
    // -------------------------------------------------------------------------
    // GeoPoint helpers
    // -------------------------------------------------------------------------

    /**
     * Computes the forward azimuth from {@code from} to {@code to}.
     *
     * @return Bearing in degrees, range [0, 360).
     */
    public static float bearing(GeoPoint from, GeoPoint to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        // atan2 gives (-180, 180]; adding 360 before the modulo maps e.g. -90 to 270.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    public static float bearingAt(List<GeoPoint> pts, int index) {

        GeoPoint from;
        GeoPoint to;

        // Prefer forward segment
        if (index < pts.size() - 1) {
            // Identical consecutive points give a bearing of 0, since atan2(0, 0) is 0.
            from = pts.get(index);
            to   = pts.get(index + 1);
        } else if (index > 0) {
            from = pts.get(index - 1);
            to   = pts.get(index);
        } else {
            return 0f; // single-point case
        }

        return bearing(from, to);
    }

    public static float bearingBetween(List<GeoPoint> pts, int startIndex, int endIndex) {

        // Safety clamp
        if (endIndex <= startIndex) {
            return bearingAt(pts, startIndex);
        }

        int span = endIndex - startIndex;

        // Use middle portion if long enough
        if (span >= 10) {
            // For ten or more indices a fifth is trimmed from each end, so wobble at run ends does
            // not set the direction. For example, 0..20 uses points 4 and 16.
            int mid1 = startIndex + span / 5;
            int mid2 = endIndex - span / 5;

            return bearing(pts.get(mid1), pts.get(mid2));
        }

        // Fallback for short runs
        return bearing(pts.get(startIndex), pts.get(endIndex));
    }

    /**
     * Average two compass bearings correctly, handling the 359° ↔ 1° wrap-around
     * using vector (unit-circle) averaging rather than arithmetic mean.
     */
    public static double meanBearing(double a1, double a2) {
        // Example: 350 and 10 give 0, where the arithmetic mean would give 180.
        double x = Math.cos(Math.toRadians(a1)) + Math.cos(Math.toRadians(a2));
        double y = Math.sin(Math.toRadians(a1)) + Math.sin(Math.toRadians(a2));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Projects a point from {@code origin} along {@code bearingDegrees} for
     * {@code distanceMeters}, returning the new WGS-84 position.
     *
     * @param origin         Starting coordinate.
     * @param bearingDegrees Direction of travel (0 = North, 90 = East).
     * @param distanceMeters Distance to move in meters.
     * @return New {@link GeoPoint} with updated latitude and longitude.
     */
    public static GeoPoint offsetPoint(GeoPoint origin, double bearingDegrees, double distanceMeters) {
        double lat1 = Math.toRadians(origin.getLatitude());
        double lon1 = Math.toRadians(origin.getLongitude());
        double brng = Math.toRadians(bearingDegrees);
        // Angular distance on a sphere of 6371 km, the same radius distanceMeters uses, so offsets
        // and measured distances agree.
        double dR   = distanceMeters / 6_371_000.0;

        double lat2 = Math.asin(
                Math.sin(lat1) * Math.cos(dR) +
                        Math.cos(lat1) * Math.sin(dR) * Math.cos(brng)
        );
        double lon2 = lon1 + Math.atan2(
                Math.sin(brng) * Math.sin(dR) * Math.cos(lat1),
                Math.cos(dR) - Math.sin(lat1) * Math.sin(lat2)
        );

        return new GeoPoint(
                Math.toDegrees(lat2),
                Math.toDegrees(lon2)
        );
    }

    // -------------------------------------------------------------------------
    // Math helpers
    // -------------------------------------------------------------------------

    /** Largest absolute latitude among all points of the given tracks. */
    private static double maxAbsLatitude(List<Track> tracks) {
        double max = 0.0;
        for (Track t : tracks) {
            if (t.points == null) continue;
            for (GeoPoint p : t.points) max = Math.max(max, Math.abs(p.getLatitude()));
        }
        return max;
    }

    /** Converts a distance in metres to an approximate angular distance in degrees. */
    public static double metersToDegrees(double meters) {
        // One degree of latitude is about 111 km; e.g. 50 m gives about 0.00045 degrees.
        return meters / 111_000.0;
    }

    /**
     * Haversine great-circle distance between two WGS-84 coordinates, in metres.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
