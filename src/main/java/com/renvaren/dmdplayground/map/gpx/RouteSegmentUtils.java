package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared helpers for turning route turns into classified route segments.
 */
public abstract class RouteSegmentUtils {

    /**
     * Duplicate values collapse into one entry, and the returned set rejects any modification.
     */
    public static Set toUnmodifiableSet(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    /**
     * Highway values treated as unpaved when neither tracktype nor surface decides.
     */
    public static final Set nonMotorWayTypes = toUnmodifiableSet(
            "track", "path", "bridleway", "footway", "byway");

    /**
     * OSM tracktype values that mean a track is unpaved.
     */
    public static final Set trackGradeTypes = toUnmodifiableSet(
            "grade2", "grade3", "grade4", "grade5");

    /** Recognised OSM surface tag values that mean the way is paved. */
    public static final Set pavedSurfaces = toUnmodifiableSet(
            "paved", "asphalt", "chipseal",
            "concrete", "concrete:lanes", "concrete:plates", "cement",
            "paving_stones", "paving_stones:lanes",
            "sett", "cobblestone", "cobblestone:flattened", "unhewn_cobblestone",
            "bricks", "brick",
            "metal", "metal_grid", "tiles",
            "resin_bound", "fibre_reinforced", "fibre_reinforced_polymer_grate",
            "tartan", "artificial_turf", "acrylic", "carpet", "plastic", "rubber");

    /** Recognised OSM surface tag values that mean the way is unpaved. */
    public static final Set unpavedSurfaces = toUnmodifiableSet(
            "unpaved", "compacted", "fine_gravel", "gravel", "shells",
            "rock", "rocks", "rocky", "bare_rock", "pebblestone",
            "ground", "dirt", "earth", "soil", "mud",
            "laterite", "grass", "grass_paver", "sand", "woodchips",
            "snow", "ice", "salt", "clay", "wood", "stepping_stones");

    /**
     * Infers whether a way is unpaved from its raw OSM tags. Priority:
     * <ol>
     *   <li>Explicit {@code tracktype} value in {@code grade2}-{@code grade5}
     *       → unpaved.</li>
     *   <li>Explicit {@code surface} in {@link #unpavedSurfaces} → unpaved.</li>
     *   <li>Explicit {@code surface} in {@link #pavedSurfaces} → paved.</li>
     *   <li>Unknown surface → fall back to highway: track/path/footway/etc.
     *       are unpaved, anything else is paved.</li>
     * </ol>
     * Values are matched after trimming, lower-casing and cutting any
     * semicolon-separated suffix. Blank inputs are tolerated.
     *
     * @return {@code true} for unpaved ways, {@code false} for paved ways.
     */
    public static boolean isUnpaved(String highway, String surface, String tracktype) {
        // Tracktype is checked before surface, so grade3 with surface=asphalt still counts as
        // unpaved.
        String tt = normalizeTag(tracktype);
        if (tt != null && trackGradeTypes.contains(tt)) {
            return true;
        }

        String sf = normalizeTag(surface);
        if (sf != null) {
            if (unpavedSurfaces.contains(sf)) return true;
            if (pavedSurfaces.contains(sf)) return false;
            // Unknown surface value – fall through to highway fallback.
        }

        // A blank or missing highway gives false, so a way with no usable tags counts as paved.
        String hw = normalizeTag(highway);
        return hw != null && nonMotorWayTypes.contains(hw);
    }

    /**
     * Example: " Gravel;Dirt " becomes "gravel". Locale.ROOT keeps lower-casing independent of the
     * device language. Blank input, or input that is blank before the first semicolon, gives null.
     */
    public static String normalizeTag(String value) {
        if (value == null) return null;
        String v = value.trim().toLowerCase(Locale.ROOT);
        int semi = v.indexOf(';');
        if (semi >= 0) v = v.substring(0, semi).trim();
        return v.isEmpty() ? null : v;
    }

    /** OSM tag keys that commonly restrict motorcycle access. */
    public static final String[] motorAccessTags = {
            "motorcycle", "motor_vehicle", "vehicle", "motorcar", "access"
    };

    /**
     * Convert a point sampling map-match result into merged segments.
     */
    public static List buildSegmentsFromPoints(List turns, List points) {
        // With fewer than two points there are no distances, so buildSegments only merges equal
        // neighbours.
        double[] distances = null;
        if (points != null && points.size() >= 2) {
            distances = cumulativeDistances(points);
        }
        return buildSegments(turns, distances);
    }

    /**
     * Classifies the turns as segments, smooths short runs when
     * {@code cumulativeDistances} has at least two entries (otherwise only
     * merges equal neighbours) and returns the result as turns again.
     * A null or empty list is returned unchanged.
     */
    public static List buildSegments(List turns, double[] cumulativeDistances) {
        // Returns the same list instance, not a copy.
        if (turns == null || turns.isEmpty()) return turns;

        List segments = new ArrayList(turns.size());
        for (Iterator it = turns.iterator(); it.hasNext(); ) {
            RouteCandidate.Turn t = (RouteCandidate.Turn) it.next();
            if (t == null) continue;
            boolean special = isSpecialSegment(t);
            // Special ways always count as paved; others unless their tags say unpaved.
            boolean motorcycleAllowed = special
                    || !isUnpaved(t.highway, t.surface, t.tracktype);
            // Blank tags are stored as null so mergeAdjacent treats "", " " and null as the same
            // value. Each turn starts with a count of 1.
            segments.add(new SurfaceSegment(t.startIndex, t.endIndex,
                    nullIfBlank(t.surface), nullIfBlank(t.highway),
                    nullIfBlank(t.tracktype), nullIfBlank(t.extraTag),
                    motorcycleAllowed, 1, special));
        }
        return toSegmentData(cumulativeDistances != null && cumulativeDistances.length >= 2
                ? smoothShortSegments(segments, cumulativeDistances)
                : mergeAdjacent(segments));
    }

    /** Segment class: 0 = paved, 1 = unpaved, 2 = special. */
    public static int routeClassOf(SurfaceSegment segment) {
        // The special flag wins over paved, so a special segment is class 2 whatever its paved
        // flag says.
        return segment.unknown ? 2 : (segment.isPaved ? 0 : 1);
    }

    /** Minimum run length (meters) that is kept as a standalone segment. */
    private static final double SHORT_SEGMENT_METERS = 150.0;

    /**
     * Repeatedly gives the shortest run under {@link #SHORT_SEGMENT_METERS}
     * the tags and class of its neighbours, then merges equal neighbours.
     * Special runs are never changed and never used as a replacement.
     */
    public static List smoothShortSegments(List segments, double[] cumulativeDistances) {
        if (segments == null) return null;
        // Works on a copy so the caller's list keeps its entries; replaced segments are new
        // objects.
        List current = new ArrayList(segments);
        int maxSample = cumulativeDistances == null ? -1 : cumulativeDistances.length - 1;

        // Each pass gives a run the class of a neighbouring run, so at least one run merges away.
        // The loop therefore ends after at most as many passes as there are runs.
        while (current.size() >= 2 && cumulativeDistances != null && cumulativeDistances.length >= 2) {
            // Collect contiguous runs of the same class.
            int runCount = 0;
            // Sized for the worst case of one run per segment.
            int[] runStart = new int[current.size()];
            int[] runEnd = new int[current.size()];
            for (int i = 0; i < current.size(); ) {
                int cls = routeClassOf((SurfaceSegment) current.get(i));
                int j = i;
                while (j + 1 < current.size()
                        && routeClassOf((SurfaceSegment) current.get(j + 1)) == cls) j++;
                runStart[runCount] = i;
                runEnd[runCount] = j;
                runCount++;
                i = j + 1;
            }

            // Pick the shortest short run that can take a neighbour's class.
            int bestRun = -1;
            double bestLen = Double.MAX_VALUE;
            int bestReplacementClass = -1;
            for (int k = 0; k < runCount; k++) {
                int cls = routeClassOf((SurfaceSegment) current.get(runStart[k]));
                if (cls == 2) continue; // special runs stay
                // Length uses clamped sample indices. Example: a run from sample 10 to 14 with
                // cumulative 100 m and 220 m is 120 m, which is short.
                double length = cumulativeDistances[clampIndex(((SurfaceSegment) current.get(runEnd[k])).endIdx, maxSample)]
                        - cumulativeDistances[clampIndex(((SurfaceSegment) current.get(runStart[k])).startIdx, maxSample)];
                if (length >= SHORT_SEGMENT_METERS) continue;

                int prevCls = k > 0 ? routeClassOf((SurfaceSegment) current.get(runStart[k - 1])) : -1;
                int nextCls = k + 1 < runCount ? routeClassOf((SurfaceSegment) current.get(runStart[k + 1])) : -1;

                int replaceCls = -1;
                // Between two runs, a short run changes only when both neighbours share one
                // non-special class. Example: paved 800 m, unpaved 90 m, paved 500 m turns the
                // unpaved run paved. Paved, unpaved, special leaves it alone.
                if (prevCls >= 0 && nextCls >= 0) {
                    if (prevCls == nextCls && prevCls != 2 && prevCls != cls) {
                        replaceCls = prevCls;
                    }
                } else if (prevCls >= 0) {
                    if (prevCls != 2 && prevCls != cls) replaceCls = prevCls;
                } else if (nextCls >= 0) {
                    if (nextCls != 2 && nextCls != cls) replaceCls = nextCls;
                }

                // The strict comparison keeps the earliest run when lengths tie.
                if (replaceCls >= 0 && length < bestLen) {
                    bestLen = length;
                    bestRun = k;
                    bestReplacementClass = replaceCls;
                }
            }

            if (bestRun < 0) break;

            // Copies tags from the previous run's last segment, or from the next run's first
            // segment when the short run comes first. That next run exists because a replacement
            // class was found.
            SurfaceSegment template = (SurfaceSegment) current.get(
                    bestRun > 0 ? runEnd[bestRun - 1] : runStart[bestRun + 1]);
            for (int i = runStart[bestRun]; i <= runEnd[bestRun]; i++) {
                SurfaceSegment s = (SurfaceSegment) current.get(i);
                // Paved follows the new class. Indices, count and the special flag of each segment
                // are kept.
                current.set(i, new SurfaceSegment(s.startIdx, s.endIdx,
                        template.surface, template.highway, template.tracktype, template.smoothness,
                        bestReplacementClass == 0,
                        s.sampleCount, s.unknown));
            }
        }

        // Neighbours that now share class and tags become one segment.
        return mergeAdjacent(current);
    }

    /** Distance per segment class: paved, unpaved and special. */
    public static final class ClassTotals {
        /**
         * Low is paved, mid is unpaved and high is special distance, in meters.
         */
        public final double lowMeters;
        public final double midMeters;
        public final double highMeters;

        public ClassTotals(double lowMeters, double midMeters, double highMeters) {
            this.lowMeters = lowMeters;
            this.midMeters = midMeters;
            this.highMeters = highMeters;
        }

        public boolean hasDistance() {
            // Special distance alone does not count as distance here.
            return (lowMeters + midMeters) > 0.0;
        }

        /**
         * Paved share of the paved + unpaved distance, or -1 when neither
         * class has any distance. Special distance is not counted.
         */
        public double lowRatio() {
            double motorable = lowMeters + midMeters;
            return motorable > 0.0 ? lowMeters / motorable : -1.0;
        }

        /** Integer percentages that add up to exactly 100 when distance exists. */
        public int lowPercent() {
            double r = lowRatio();
            // Rounds half up. Example: a ratio of 2/3 gives 67, and midPercent gives 33.
            return r < 0.0 ? 0 : (int) Math.floor(r * 100.0 + 0.5);
        }

        public int midPercent() {
            return hasDistance() ? 100 - lowPercent() : 0;
        }
    }

    /**
     * Sums the distance covered by each class along the sampled route;
     * overlapping spans are counted once.
     */
    public static ClassTotals summarizeClasses(List platformTurns, double[] cumulativeDistances) {
        double[] totals = new double[3];
        if (platformTurns != null && cumulativeDistances != null && cumulativeDistances.length >= 2) {
            int max = cumulativeDistances.length - 1;
            List runs = new ArrayList(platformTurns.size());
            for (Iterator it = platformTurns.iterator(); it.hasNext(); ) {
                RouteCandidate.Turn t = (RouteCandidate.Turn) it.next();
                if (t == null) continue;
                // Uses only the flags, so a turn with blank tags but no special flag counts by its
                // paved flag.
                int cls = t.special ? 2 : (t.paved ? 0 : 1);
                // Indices are clamped into the samples. A turn whose start is not below its end
                // adds nothing.
                int first = clampIndex(t.startIndex, max);
                int last = clampIndex(t.endIndex, max);
                runs.add(new int[]{first, last, cls});
            }
            accumulateByClass(runs, cumulativeDistances, totals);
        }
        return new ClassTotals(totals[0], totals[1], totals[2]);
    }

    public static void accumulateByClass(List runs, double[] cumulativeDistances, double[] totals) {
        // Sorts the caller's list in place, by start and then by end.
        Collections.sort(runs, new Comparator() {
            public int compare(Object a, Object b) {
                int[] ra = (int[]) a;
                int[] rb = (int[]) b;
                return ra[0] != rb[0] ? Integer.compare(ra[0], rb[0])
                        : Integer.compare(ra[1], rb[1]);
            }
        });
        // The cursor only grows. Example: runs [0,10] and [5,15] add 0→10 to the first run's class
        // and 10→15 to the second's.
        int cursor = 0;
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            int[] r = (int[]) it.next();
            int first = Math.max(r[0], cursor);
            int last = r[1];
            // Zero-length runs and runs fully covered by earlier ones add nothing.
            if (first >= last) continue;
            // Parts already credited to an earlier run are skipped so no
            // interval is counted twice.
            totals[r[2]] += cumulativeDistances[last] - cumulativeDistances[first];
            cursor = last;
        }
    }

    /** cumulative[i] = distance in meters from points[0] to points[i]. */
    public static double[] cumulativeDistances(List points) {
        // A null list gives an empty array, and a single point gives {0}.
        int count = points == null ? 0 : points.size();
        double[] lats = new double[count];
        double[] lons = new double[count];
        for (int i = 0; i < count; i++) {
            lats[i] = ((GpxPoint) points.get(i)).getLatitude();
            lons[i] = ((GpxPoint) points.get(i)).getLongitude();
        }
        return cumulativeHaversine(lats, lons);
    }

    /**
     * Example: clampIndex(-3, 9) is 0 and clampIndex(12, 9) is 9. A negative max always gives 0.
     */
    public static int clampIndex(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in meters. With this radius, one degree of latitude is about 111195 m.
        final double R = 6371000.0;
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double sinLat = Math.sin(dLat / 2);
        double sinLon = Math.sin(dLon / 2);
        double h = sinLat * sinLat + Math.cos(p1) * Math.cos(p2) * sinLon * sinLon;
        return 2.0 * R * Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h));
    }

    /** cumulative[i] = distance in meters from point 0 to point i. */
    public static double[] cumulativeHaversine(double[] lats, double[] lons) {
        int size = lats == null ? 0 : lats.length;
        double[] out = new double[size];
        for (int i = 1; i < size; i++) {
            // out[0] stays 0, and every value is at least the one before it.
            out[i] = out[i - 1] + haversineMeters(lats[i - 1], lons[i - 1], lats[i], lons[i]);
        }
        return out;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String nullIfBlank(String value) {
        // Non-blank values are returned untrimmed.
        return isBlank(value) ? null : value;
    }

    public static boolean equalsNullable(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /** Special when flagged, or when both highway and surface are blank. */
    public static boolean isSpecialSegment(RouteCandidate.Turn val) {
        return val.special || (isBlank(val.highway) && isBlank(val.surface));
    }

    /**
     * Merges neighbouring segments that share their class and all four tags
     * into a single {@code SurfaceSegment}; null entries are skipped.
     */
    public static List mergeAdjacent(List segments) {
        // Each merged segment keeps its first part's startIndex and tags. It takes the larger
        // endIndex and sums the counts.
        List merged = new ArrayList(segments.size());
        for (Iterator it = segments.iterator(); it.hasNext(); ) {
            SurfaceSegment segment = (SurfaceSegment) it.next();
            if (segment == null) continue;
            if (!merged.isEmpty()) {
                SurfaceSegment last = (SurfaceSegment) merged.get(merged.size() - 1);
                // The class is compared too, so equal tags with a different paved or special flag
                // stay separate.
                if (routeClassOf(last) == routeClassOf(segment)
                        && equalsNullable(last.surface, segment.surface)
                        && equalsNullable(last.highway, segment.highway)
                        && equalsNullable(last.tracktype, segment.tracktype)
                        && equalsNullable(last.smoothness, segment.smoothness)) {
                    merged.set(merged.size() - 1, new SurfaceSegment(
                            last.startIdx, Math.max(last.endIdx, segment.endIdx),
                            last.surface, last.highway, last.tracktype, last.smoothness,
                            last.isPaved, last.sampleCount + segment.sampleCount, last.unknown));
                    continue;
                }
            }
            merged.add(segment);
        }
        return merged;
    }

    /**
     * Copies tags as given, without turning blanks into null. Each segment gets a count of 1.
     */
    public static List toSegments(List platformTurns) {
        if (platformTurns == null) return null;
        List out = new ArrayList(platformTurns.size());
        for (Iterator it = platformTurns.iterator(); it.hasNext(); ) {
            RouteCandidate.Turn t = (RouteCandidate.Turn) it.next();
            if (t == null) continue;
            out.add(new SurfaceSegment(t.startIndex, t.endIndex,
                    t.surface, t.highway, t.tracktype, t.extraTag, t.paved, 1, t.special));
        }
        return out;
    }

    /** Converts segments back to turns. */
    public static List toSegmentData(List segments) {
        // Segment counts are not carried over into turns.
        if (segments == null) return null;
        List out = new ArrayList(segments.size());
        for (Iterator it = segments.iterator(); it.hasNext(); ) {
            SurfaceSegment s = (SurfaceSegment) it.next();
            if (s == null) continue;
            out.add(new RouteCandidate.Turn(s.startIdx, s.endIdx,
                    s.surface, s.highway, s.tracktype, s.smoothness, s.isPaved, s.unknown));
        }
        return out;
    }

    /** A run of consecutive unpaved segments. */
    public static final class PlainSection {
        /** Segment index range covered (inclusive). */
        public final int firstIndex;
        /**
         * Inclusive, so firstIndex equals lastIndex for a single-segment run.
         */
        public final int lastIndex;
        /** Sample index range covered (inclusive). */
        public final int startSample;
        public final int endSample;

        public PlainSection(int firstIndex, int lastIndex, int startSample, int endSample) {
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.startSample = startSample;
            this.endSample = endSample;
        }
    }

    /** Minimum length of a reported run. */
    private static final double MIN_PLAIN_SECTION_METERS = 250.0;

    /**
     * Finds the runs of consecutive unpaved segments that span at least five
     * samples and at least {@code MIN_PLAIN_SECTION_METERS}.
     */
    public static List findPlainSections(List segments, double[] cumulativeDistances) {
        List sections = new ArrayList();
        if (segments == null || cumulativeDistances == null || cumulativeDistances.length < 2) {
            return sections;
        }
        int max = cumulativeDistances.length - 1;
        int i = 0;
        while (i < segments.size()) {
            // Only class 1 runs are reported; paved and special segments break a run.
            if (routeClassOf((SurfaceSegment) segments.get(i)) != 1) {
                i++;
                continue;
            }
            int j = i;
            while (j + 1 < segments.size() && routeClassOf((SurfaceSegment) segments.get(j + 1)) == 1) j++;

            int startSample = clampIndex(((SurfaceSegment) segments.get(i)).startIdx, max);
            int endSample = clampIndex(((SurfaceSegment) segments.get(j)).endIdx, max);
            // Example: samples 10 to 14 are five samples. They are reported only if they also span
            // at least 250 m.
            if (endSample > startSample && endSample - startSample + 1 >= 5
                    && !(cumulativeDistances[endSample] - cumulativeDistances[startSample] < MIN_PLAIN_SECTION_METERS)) {
                sections.add(new PlainSection(i, j, startSample, endSample));
            }
            i = j + 1;
        }
        return sections;
    }

    /** Reverses the segment order and mirrors their spans over {@code pointCount} points. */
    public static List reverseSegments(List segments, int pointCount) {
        if (segments == null) return null;
        // Example: with pointCount 100, the span [10,20] becomes [79,89]. Walking backwards keeps
        // the output in ascending order.
        int last = pointCount - 1;
        List out = new ArrayList(segments.size());
        for (int i = segments.size() - 1; i >= 0; i--) {
            SurfaceSegment s = (SurfaceSegment) segments.get(i);
            if (s == null) continue;
            out.add(new SurfaceSegment(last - s.endIdx, last - s.startIdx, s.surface, s.highway,
                    s.tracktype, s.smoothness, s.isPaved, s.sampleCount, s.unknown));
        }
        return out;
    }
}
