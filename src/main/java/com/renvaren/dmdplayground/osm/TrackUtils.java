/*
 * Shared helpers for recorded tracks. isUsableStep is the accuracy and jitter filter that both the
 * recorder and the matcher apply, and trackLength sums distances between consecutive points.
 * measureCoverage marks which points lie within 25 m of a highway way in an OsmStore, ignoring
 * inactive lifecycle values. clusterBoxes splits a route into padded boxes of about 0.01 degrees.
 * The rest format distances, coordinates, descriptions, share text, GPX documents, file names and
 * trace URLs, using Locale.ROOT so number formats do not vary with the device locale.
 */
package com.renvaren.dmdplayground.osm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Helpers for recorded tracks: point filtering, length and map coverage measurement,
 * text formatting and GPX serialisation.
 */
public abstract class TrackUtils {

    /** Lifecycle tags whose ways are ignored when measuring track coverage. */
    public static final Set<String> INACTIVE_STATUSES = new HashSet<String>(Arrays.asList(
            "proposed", "abandoned", "razed", "disused", "dismantled"));

    /** A single location fix reduced to the few values the track logic needs. */
    public static final class TrackPoint {
        public final long timeMillis;
        public final double lat;
        public final double lon;
        /**
         * A NaN elevation is left out of the GPX output.
         */
        public final double elevation;
        public final double accuracy;

        public TrackPoint(long timeMillis, double lat, double lon, double elevation, double accuracy) {
            this.timeMillis = timeMillis;
            this.lat = lat;
            this.lon = lon;
            this.elevation = elevation;
            this.accuracy = accuracy;
        }
    }

    /** How much of a drive is already covered by OpenStreetMap. */
    public static final class TrackCoverage {
        public final double totalLength;
        public final double matchedLength;
        /** First point index without map coverage, or -1 when every point was matched. */
        public final int startIndex;
        /**
         * Last point index without map coverage, or -1 as for startIndex.
         */
        public final int endIndex;

        public TrackCoverage(double totalLength, double matchedLength, int startIndex, int endIndex) {
            this.totalLength = totalLength;
            this.matchedLength = matchedLength;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public boolean isSparse() {
            return startIndex < 0 || matchedLength < Math.max(50.0, totalLength * 0.25);
        }
    }

    /**
     * Groups route points into spatial clusters of at most about 0.01 degrees
     * in either direction.
     */
    public static List<double[]> clusterBoxes(List<TrackPoint> points) {
        List<double[]> clusters = new ArrayList<>();
        double[] current = null;
        TrackPoint previousPoint = null;
        for (TrackPoint point : points) {
            if (current == null) {
                // The first point opens a zero-size box laid out as min lat, min lon, max lat, max
                // lon.
                current = new double[]{point.lat, point.lon, point.lat, point.lon};
            } else {
                // Longitude degrees shrink with latitude, so the limit grows by 1/cos(lat), with
                // the 0.2 floor capping it at 0.05; at 60 degrees it is 0.02.
                double lonLimit = 0.01 /
                        Math.max(0.2, Math.cos(Math.toRadians(point.lat)));
                double minLat = Math.min(current[0], point.lat);
                double maxLat = Math.max(current[2], point.lat);
                double minLon = Math.min(current[1], point.lon);
                double maxLon = Math.max(current[3], point.lon);
                // A point that would stretch the box past either limit closes it, and the closed
                // box is padded by expandBox.
                if (maxLat - minLat > 0.01 || maxLon - minLon > lonLimit) {
                    clusters.add(expandBox(current));
                    // The new cluster starts at the straddled edge, not with the new point,
                    // so a way bridging the two boxes is still seen by both.
                    current = new double[]{
                        Math.min(previousPoint.lat, point.lat), Math.min(previousPoint.lon, point.lon),
                        Math.max(previousPoint.lat, point.lat), Math.max(previousPoint.lon, point.lon)};
                } else {
                    current[0] = minLat;
                    current[1] = minLon;
                    current[2] = maxLat;
                    current[3] = maxLon;
                }
            }
            previousPoint = point;
        }
        // An empty input gives an empty list.
        if (current != null) {
            clusters.add(expandBox(current));
        }
        return clusters;
    }

    public static String formatCoord(double value) {
        // Five decimals is roughly a metre of latitude.
        return String.format(Locale.ROOT, "%.5f", value);
    }

    /** Measures which parts of the track lie within 25 m of an active highway way. */
    public static TrackCoverage measureCoverage(List<TrackPoint> points, OsmStore store) {
        List<List<double[]>> coverageWays = new ArrayList<>();
        List<double[]> coverageBoxes = new ArrayList<>();
        // A null store yields no ways, so no point is matched.
        if (store != null) {
            for (OsmStore.Way way : store.highwayWays()) {
                if (INACTIVE_STATUSES.contains(way.getTag("highway"))) {
                    continue;
                }
                List<double[]> nodes = store.nodeCoords(way);
                // A way with fewer than two nodes has no segment to measure against.
                if (nodes.size() < 2) {
                    continue;
                }
                // Starts inverted, so the first node sets every bound.
                double[] box = {90, 180, -90, -180};
                for (double[] node : nodes) {
                    box[0] = Math.min(box[0], node[0]);
                    box[1] = Math.min(box[1], node[1]);
                    box[2] = Math.max(box[2], node[0]);
                    box[3] = Math.max(box[3], node[1]);
                }
                coverageWays.add(nodes);
                coverageBoxes.add(box);
            }
        }
        boolean[] matched = new boolean[points.size()];
        for (int i = 0; i < points.size(); i++) {
            TrackPoint point = points.get(i);
            // 25 m expressed in degrees
            double lonSlack = 0.0002245777937477542 /
                    Math.max(0.01, Math.cos(Math.toRadians(point.lat)));
            for (int way = 0; way < coverageWays.size(); way++) {
                double[] box = coverageBoxes.get(way);
                // The way's box, widened by 25 m, rejects distant ways cheaply before the costlier
                // polyline projection.
                if (point.lat < box[0] - 0.0002245777937477542 ||
                        point.lat > box[2] + 0.0002245777937477542 ||
                        point.lon < box[1] - lonSlack || point.lon > box[3] + lonSlack) {
                    continue;
                }
                if (OsmGeoMath.projectOntoPolyline(coverageWays.get(way),
                        point.lat, point.lon).distance <= 25.0) {
                    matched[i] = true;
                    // One way within 25 m is enough, so the search stops there.
                    break;
                }
            }
        }
        int startIndex = -1;
        int endIndex = -1;
        double total = 0;
        double matchedLength = 0;
        for (int i = 0; i < points.size(); i++) {
            if (!matched[i]) {
                // startIndex and endIndex record the first and last unmatched points; the
                // unmatched points between them need not be contiguous.
                if (startIndex < 0) {
                    startIndex = i;
                }
                endIndex = i;
            }
            if (i > 0) {
                TrackPoint previous = points.get(i - 1);
                TrackPoint point = points.get(i);
                double length = OsmGeoMath.distanceMeters(
                        previous.lat, previous.lon, point.lat, point.lon);
                total += length;
                if (!matched[i - 1] || !matched[i]) {
                    matchedLength += length;
                }
            }
        }
        return new TrackCoverage(total, matchedLength, startIndex, endIndex);
    }

    public static String formatDistance(double meters) {
        if (meters < 1000.0) {
            // Below 1 km the value is rounded to the nearest 10 m: 994 gives 990 m, while 996
            // gives 1000 m rather than a km figure.
            long rounded = Math.round(meters / 10.0) * 10L;
            return String.format(Locale.ROOT, "%d m", rounded);
        }
        // From 1000 m on it switches to one decimal of km, so 1500 gives 1.5 km.
        return String.format(Locale.ROOT, "%.1f km", meters / 1000.0);
    }

    /** Serialises the points as a single GPX track segment. */
    public static String toGpx(List<TrackPoint> points, String activityName) {
        // Each call builds its own formatter, so no SimpleDateFormat instance is shared between
        // calls; times are written in UTC with a literal Z.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The capacity is a rough guess of about 110 characters per point plus the header and
        // footer; StringBuilder grows past it when needed.
        StringBuilder gpx = new StringBuilder(points.size() * 110 + 300);
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"").append(escapeXml(activityName))
                .append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                .append("  <trk>\n    <name>Missing track</name>\n    <trkseg>\n");
        for (TrackPoint point : points) {
            gpx.append("      <trkpt lat=\"").append(String.format(Locale.ROOT, "%.7f", point.lat))
                    .append("\" lon=\"").append(String.format(Locale.ROOT, "%.7f", point.lon)).append("\">");
            if (!Double.isNaN(point.elevation)) {
                gpx.append("<ele>").append(String.format(Locale.ROOT, "%.1f", point.elevation)).append("</ele>");
            }
            gpx.append("<time>").append(isoFormat.format(new Date(point.timeMillis))).append("</time></trkpt>\n");
        }
        gpx.append("    </trkseg>\n  </trk>\n</gpx>\n");
        return gpx.toString();
    }

    /** Accepts a point when it is accurate enough and far enough from the previous one. */
    public static boolean isUsableStep(TrackPoint previous, TrackPoint point) {
        if (point == null) {
            return false;
        }
        // A NaN accuracy counts as unknown and is accepted; any stated value above 25 rejects the
        // point, whatever the previous one.
        if (!Double.isNaN(point.accuracy) && point.accuracy > 25.0) {
            return false;
        }
        // The first point has nothing to compare with and is kept if accurate enough.
        if (previous == null) {
            return true;
        }
        // Rejects small movement jitter.
        return OsmGeoMath.distanceMeters(
                previous.lat, previous.lon, point.lat, point.lon) >= 8.0;
    }

    public static double trackLength(List<TrackPoint> points) {
        double total = 0;
        // Fewer than two points give 0.
        for (int i = 1; i < points.size(); i++) {
            TrackPoint previous = points.get(i - 1);
            TrackPoint point = points.get(i);
            total += OsmGeoMath.distanceMeters(
                    previous.lat, previous.lon, point.lat, point.lon);
        }
        return total;
    }

    /** Short description of the track's length and end point. */
    public static String describeTrack(double lengthMeters, double lastLatitude, double lastLongitude) {
        StringBuilder description = new StringBuilder("It starts here and runs for about ")
                .append(formatDistance(lengthMeters));
        // A NaN in either coordinate leaves out the end point; the sentence always ends with a
        // period.
        if (!Double.isNaN(lastLatitude) && !Double.isNaN(lastLongitude)) {
            description.append(", ending near ")
                    .append(formatCoord(lastLatitude)).append(", ").append(formatCoord(lastLongitude));
        }
        return description.append('.').toString();
    }

    /** Share text, cut to 255 characters. */
    public static String buildShareText(double lengthMeters, String activityType,
                                        boolean hasSuggestions) {
        // A null or empty activity type falls back to motorcycle.
        String ride = (activityType == null || activityType.isEmpty()) ? "motorcycle" : activityType;
        String length = formatDistance(lengthMeters);
        String text = "A track missing from OpenStreetMap, about " + length +
                ", recorded on a " + ride + " ride with DMD2 #DMD2" +
                (hasSuggestions ? " #DMD2Suggestions" : "");
        // The activity type is the main free-length part, so mostly a long one triggers the cut to
        // 255 characters.
        if (text.length() > 255) {
            text = text.substring(0, 255);
        }
        return text;
    }

    public static String gpxFileName(long timestampMillis) {
        // The name has minute precision in UTC, so two files stamped in the same minute get the
        // same name.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ROOT);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "dmd2_missing_track_" + stamp.format(new Date(timestampMillis)) + ".gpx";
    }

    /** Public URL at which OSM lists traces for a username. */
    public static String traceUrl(String tracesSite, String username, long traceId) {
        // A missing username becomes a dash.
        String owner = username == null || username.isEmpty() ? "-" : username;
        try {
            // URLEncoder uses form encoding and turns spaces into +, which a URL path does not
            // read as a space, hence the %20 swap; UTF-8 is a charset every Java platform
            // supports, so the catch is not reached.
            owner = URLEncoder.encode(owner, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ignored) {
        }
        return tracesSite + "/user/" + owner + "/traces/" + traceId;
    }

    public static double[] expandBox(double[] box) {
        // Pads by 0.0005 degrees of latitude, about 55 m, and by the same amount of longitude
        // scaled by 1/cos of the box's middle latitude, floored at 0.2 as in clusterBoxes.
        double lat = 0.0005;
        double lon = lat / Math.max(0.2, Math.cos(Math.toRadians((box[0] + box[2]) / 2.0)));
        return new double[]{box[0] - lat, box[1] - lon, box[2] + lat, box[3] + lon};
    }

    public static String escapeXml(String value) {
        // Null gives an empty string, so the GPX creator attribute never holds the text null.
        if (value == null) {
            return "";
        }
        // & is replaced first so the & in the later entities is not escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

}
