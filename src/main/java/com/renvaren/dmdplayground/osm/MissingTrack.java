package com.renvaren.dmdplayground.osm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Rules for reporting a missing road: decide which fixes are usable, measure how much of
 * a recording OSM already maps, and build the GPS trace.
 */
public final class MissingTrack {

    private MissingTrack() {}

    /** A position as the recorder hands it over. */
    public static final class Point {
        public final long t;
        public final double lat;
        public final double lon;
        public final double ele;   // NaN when the fix carried no altitude
        public final double acc;   // accuracy in metres; NaN when unknown

        public Point(long t, double lat, double lon, double ele, double acc) {
            this.t = t;
            this.lat = lat;
            this.lon = lon;
            this.ele = ele;
            this.acc = acc;
        }
    }

    // ── Thresholds ────────────────────────────────────────────────────────────

    /** Minimum distance between two kept fixes. */
    public static final double STEP_M = 8.0;
    /** Fixes with a worse accuracy are dropped. */
    public static final double MAX_ACCURACY_M = 25.0;
    /** Below this walked distance there is no trace worth uploading. */
    public static final double MIN_LENGTH_M = 50.0;
    /** Longest stretch that is followed. */
    public static final double MAX_LENGTH_M = 30_000.0;
    /** Distance from way geometry that still counts as "OSM knows this road". */
    public static final double ON_ROAD_M = 25.0;
    /** Longest capture duration. */
    public static final long MAX_DURATION_MS = 3 * 60 * 60 * 1000L;

    // ── OSM names ─────────────────────────────────────────────────────────────

    public static final String REPORT = "missing_track";
    public static final String TRACE_TAGS = "DMD2, missing track";
    public static final String TRACE_VISIBILITY = "identifiable";

    /**
     * Metres per degree of latitude. The 25 m road tolerance becomes about 0.000225 degrees.
     */
    private static final double M_PER_DEG_LAT = 111_320.0;

    // ── Keeping fixes ─────────────────────────────────────────────────────────

    /**
     * Decides whether a fix extends the capture: it must be accurate enough and at least one step
     * away from the last kept fix.
     */
    public static boolean keep(Point last, Point p) {
        if (p == null) return false;
        // An unknown accuracy (NaN) does not reject the fix. Only a known value above 25 m does.
        if (!Double.isNaN(p.acc) && p.acc > MAX_ACCURACY_M) return false;
        // The first accurate fix is always kept, since there is nothing to measure the step from.
        if (last == null) return true;
        return OsmWayMatcher.distanceM(last.lat, last.lon, p.lat, p.lon) >= STEP_M;
    }

    /**
     * Sum of the straight segments between consecutive fixes. An empty or single-fix list gives 0.
     */
    public static double lengthM(List<Point> points) {
        double m = 0;
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1), b = points.get(i);
            m += OsmWayMatcher.distanceM(a.lat, a.lon, b.lat, b.lon);
        }
        return m;
    }

    /** Text describing the stretch; the end coordinates are left out when either is NaN. */
    public static String noteDetail(double lengthM, double endLat, double endLon) {
        StringBuilder s = new StringBuilder("It starts here and runs for about ").append(distance(lengthM));
        if (!Double.isNaN(endLat) && !Double.isNaN(endLon)) {
            s.append(", ending near ").append(coordinate(endLat)).append(", ").append(coordinate(endLon));
        }
        return s.append('.').toString();
    }

    // ── Coverage ──────────────────────────────────────────────────────────────

    /** How much of a recording lies on roads OSM already maps. */
    public static final class Coverage {
        /** Walked distance of the whole recording. */
        public final double totalM;
        /** The part lying on no mapped road. */
        public final double offRoadM;
        /** Index of the first fix on an unmapped stretch, -1 when all of it is mapped. */
        public final int firstOff;
        /** Index of the last fix on an unmapped stretch, -1 when all of it is mapped. */
        public final int lastOff;

        Coverage(double totalM, double offRoadM, int firstOff, int lastOff) {
            this.totalM = totalM;
            this.offRoadM = offRoadM;
            this.firstOff = firstOff;
            this.lastOff = lastOff;
        }

        /**
         * True when no fix is off the mapped roads, or the off-road part is shorter than
         * 50 m or a quarter of the whole recording.
         */
        public boolean alreadyMapped() {
            // The off-road part must reach the larger of 50 m and a quarter of the total. For 1000
            // m total it needs 250 m; for 120 m total it needs 50 m.
            double floor = Math.max(50.0, totalM * 0.25);
            return firstOff < 0 || offRoadM < floor;
        }
    }

    /** Side of one check box in degrees of latitude. */
    static final double CHECK_BOX_DEG = 0.01;
    static final int MAX_CHECK_BOXES = 40;
    /** Margin added around each check box, in degrees of latitude. */
    static final double CHECK_MARGIN_DEG = 0.0005;

    /**
     * Ways carrying these highway values are left out and never count as a mapped road. A way
     * without a highway tag is not in this set, so it is kept.
     */
    private static final Set<String> NOT_A_ROAD =
            new HashSet<>(Arrays.asList("proposed", "abandoned", "razed", "disused", "dismantled"));

    /**
     * Measures a recording against the mapped roads around it. A null {@code road} reads as
     * nothing mapped.
     */
    public static Coverage coverage(List<Point> points, OsmData road) {
        List<List<double[]>> ways = new ArrayList<>();
        // Bounding box of each way, used to skip ways that are clearly too far from a fix.
        List<double[]> boxes = new ArrayList<>();
        if (road != null) {
            for (OsmData.Way w : road.highways()) {
                if (NOT_A_ROAD.contains(w.tag("highway"))) continue;
                List<double[]> geom = road.geometry(w);
                // A way with fewer than two nodes has no segment to measure against.
                if (geom.size() < 2) continue;
                // Box is {south, west, north, east}, and it starts inverted so the first node sets
                // all four sides.
                double[] box = {90, 180, -90, -180};
                for (double[] p : geom) {
                    box[0] = Math.min(box[0], p[0]);
                    box[1] = Math.min(box[1], p[1]);
                    box[2] = Math.max(box[2], p[0]);
                    box[3] = Math.max(box[3], p[1]);
                }
                ways.add(geom);
                boxes.add(box);
            }
        }

        boolean[] covered = new boolean[points.size()];
        double latSlack = ON_ROAD_M / M_PER_DEG_LAT;
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            // Longitude slack grows by 1/cos(latitude), so at 60° it is about 0.00045°. The 0.01
            // floor avoids dividing by zero near the poles.
            double lonSlack = latSlack / Math.max(0.01, Math.cos(Math.toRadians(p.lat)));
            for (int w = 0; w < ways.size(); w++) {
                double[] b = boxes.get(w);
                // This box test only rules ways out cheaply. The exact distance check against the
                // way follows.
                if (p.lat < b[0] - latSlack
                        || p.lat > b[2] + latSlack
                        || p.lon < b[1] - lonSlack || p.lon > b[3] + lonSlack) continue;
                if (OsmWayMatcher.nearest(ways.get(w), p.lat, p.lon).distanceM <= ON_ROAD_M) {
                    covered[i] = true;
                    // One matching way is enough, so the remaining ways are not checked for this
                    // fix.
                    break;
                }
            }
        }

        int firstOff = -1, lastOff = -1;
        double total = 0, offRoad = 0;
        for (int i = 0; i < points.size(); i++) {
            if (!covered[i]) {
                if (firstOff < 0) firstOff = i;
                lastOff = i;
            }
            // The first fix has no segment leading into it, but it can still set firstOff.
            if (i == 0) continue;
            Point a = points.get(i - 1), b = points.get(i);
            double seg = OsmWayMatcher.distanceM(a.lat, a.lon, b.lat, b.lon);
            total += seg;
            // A segment counts as off-road unless both of its ends are on a mapped road.
            if (!(covered[i - 1] && covered[i])) offRoad += seg;
        }
        // An empty or single-fix recording gives total 0 and firstOff -1, so alreadyMapped() is
        // true.
        return new Coverage(total, offRoad, firstOff, lastOff);
    }

    /**
     * Splits a capture into boxes of about {@link #CHECK_BOX_DEG} a side, each widened by
     * {@link #CHECK_MARGIN_DEG}; returned as {south, west, north, east}.
     */
    public static List<double[]> checkBoxes(List<Point> points) {
        // An empty capture gives no boxes. A single fix gives one box that is only the margin
        // wide.
        List<double[]> boxes = new ArrayList<>();
        double[] cur = null;
        Point prev = null;
        for (Point p : points) {
            if (cur == null) {
                cur = new double[]{p.lat, p.lon, p.lat, p.lon};
            } else {
                // Longitude span scaled by latitude so the box stays roughly square on the ground.
                double degLon = CHECK_BOX_DEG / Math.max(0.2, Math.cos(Math.toRadians(p.lat)));
                double s = Math.min(cur[0], p.lat), w = Math.min(cur[1], p.lon);
                double n = Math.max(cur[2], p.lat), e = Math.max(cur[3], p.lon);
                // The current box closes as soon as taking in this fix would exceed the span on
                // either axis.
                if (n - s > CHECK_BOX_DEG || e - w > degLon) {
                    // The new box starts with the segment from the previous point, so the boxes overlap.
                    boxes.add(withMargin(cur));
                    // prev is always set here, because cur exists only after at least one fix has
                    // been seen.
                    cur = new double[]{Math.min(prev.lat, p.lat), Math.min(prev.lon, p.lon),
                            Math.max(prev.lat, p.lat), Math.max(prev.lon, p.lon)};
                } else {
                    cur[0] = s; cur[1] = w; cur[2] = n; cur[3] = e;
                }
            }
            prev = p;
        }
        if (cur != null) boxes.add(withMargin(cur));
        return boxes;
    }

    private static double[] withMargin(double[] box) {
        // The longitude margin is scaled at the box's middle latitude. At the equator it is
        // 0.0005°, the same as the latitude margin.
        double degLon = CHECK_MARGIN_DEG / Math.max(0.2, Math.cos(Math.toRadians((box[0] + box[2]) / 2.0)));
        return new double[]{box[0] - CHECK_MARGIN_DEG, box[1] - degLon,
                box[2] + CHECK_MARGIN_DEG, box[3] + degLon};
    }

    // ── GPX ───────────────────────────────────────────────────────────────────

    public static String gpx(List<Point> points, String creator) {
        // Created on each call, with 'Z' as a literal and UTC as the zone, so times are written in
        // whole seconds of UTC. Milliseconds are dropped.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Capacity estimate of about 110 characters per trkpt plus the header and footer.
        StringBuilder s = new StringBuilder(points.size() * 110 + 300);
        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"").append(xml(creator))
                .append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                .append("  <trk>\n    <name>Missing track</name>\n    <trkseg>\n");
        Iterator<Point> it = points.iterator();
        while (it.hasNext()) {
            Point p = it.next();
            // Locale.ROOT keeps the decimal point a dot on every device locale. Seven decimals
            // resolve about a centimetre.
            s.append(String.format(Locale.ROOT, "      <trkpt lat=\"%.7f\" lon=\"%.7f\">",
                    p.lat, p.lon));
            // Elevation is left out when unknown.
            if (!Double.isNaN(p.ele)) s.append(String.format(Locale.ROOT, "<ele>%.1f</ele>", p.ele));
            s.append("<time>").append(iso.format(new Date(p.t))).append("</time></trkpt>\n");
        }
        return s.append("    </trkseg>\n  </trk>\n</gpx>\n").toString();
    }

    /** File name with the start time in UTC. */
    public static String traceFileName(long startMs) {
        // Minute resolution, so two traces started in the same UTC minute get the same name.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "dmd2_missing_track_" + f.format(new Date(startMs)) + ".gpx";
    }

    /** Longest trace description; longer ones are cut. */
    static final int TRACE_DESCRIPTION_MAX = 255;

    public static String traceDescription(double lengthM, String vehicle) {
        return traceDescription(lengthM, vehicle, false);
    }

    public static String traceDescription(double lengthM, String vehicle, boolean draft) {
        // A null or empty vehicle reads as "motorcycle".
        String v = (vehicle == null || vehicle.isEmpty()) ? "motorcycle" : vehicle;
        String desc = "A track missing from OpenStreetMap, about " + distance(lengthM)
                + ", recorded on a " + v + " ride with DMD2 #DMD2"
                + (draft ? " #DMD2Suggestions" : "");
        // Cut at 255 characters, even if that splits a word or hashtag.
        return desc.length() <= TRACE_DESCRIPTION_MAX
                ? desc : desc.substring(0, TRACE_DESCRIPTION_MAX);
    }

    /** Page of an uploaded trace; an empty user name becomes "-". */
    public static String traceUrl(String baseUrl, String user, long uploadId) {
        String u = (user == null || user.isEmpty()) ? "-" : user;
        try {
            // URLEncoder turns spaces into '+', which a path segment would not read as a space.
            // Every Java platform supports UTF-8, so the catch is not reached.
            u = URLEncoder.encode(u, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ignored) { }
        return baseUrl + "/user/" + u + "/traces/" + uploadId;
    }

    private static String xml(String s) {
        if (s == null) return "";
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. A null string becomes "".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Metric, independent of the device locale. */
    static String distance(double m) {
        // Below 1000 m the value is rounded to 10 m: 994 gives "990 m" and 995 gives "1000 m".
        // 1234 gives "1.2 km".
        return m < 1000
                ? String.format(Locale.ROOT, "%d m", Math.round(m / 10) * 10)
                : String.format(Locale.ROOT, "%.1f km", m / 1000.0);
    }

    static String coordinate(double deg) {
        // Five decimals is roughly a metre on the ground.
        return String.format(Locale.ROOT, "%.5f", deg);
    }
}
