package com.renvaren.dmdplayground.map.gpx;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses GPX files into {@link GpxFile} domain objects.
 *
 * <p>Handles all three GPX top-level structures:
 * <ul>
 *   <li>{@code <trk>} → {@link GpxTrack} via {@link #readTrack}</li>
 *   <li>{@code <rte>} → {@link RouteSession} via {@link #readRoute}</li>
 *   <li>{@code <wpt>} → {@link TrackWaypoint} via {@link #readWaypoint}</li>
 * </ul>
 *
 * <p>Also extracts embedded pre-rendered route data from the extensions
 * of GPX tracks and routes:
 * <pre>
 * &lt;extensions&gt;
 *   &lt;DisplayColor&gt;#4CAF50&lt;/DisplayColor&gt;
 *   &lt;PreRendered version="1" routedata="1" hash="abc" profile="car"&gt;
 *     &lt;CalculatedRoute&gt;lat1,lon1,ele1;lat2,lon2,ele2&lt;/CalculatedRoute&gt;
 *     &lt;Instructions&gt;&lt;I lat="..." lon="..." type="LEFT" road="..." .../&gt;&lt;/Instructions&gt;
 *     &lt;Surface&gt;&lt;S s="0" e="10" sf="asphalt" .../&gt;&lt;/Surface&gt;
 *     &lt;Timing&gt;&lt;T s="15" e="31" t="45.0" spd="12.0" /&gt;&lt;/Timing&gt;
 *     &lt;Warnings&gt;&lt;W type="TRAFFIC_SIGNAL" lat="..." lon="..." /&gt;&lt;/Warnings&gt;
 *   &lt;/PreRendered&gt;
 * &lt;/extensions&gt;
 * </pre>
 *
 * <p>Extracted route data is attached to the {@link GpxTrack} or
 * {@link RouteSession} via {@code setTrackInfo}.
 */
public abstract class GpxParser {

    private static final String TAG = "GpxParser";

    private static final long LARGE_FILE_THRESHOLD_BYTES = 8388608L;

    /**
     * Read once when the class loads, so later changes to the log level have no effect in this
     * process.
     */
    public static final boolean verboseLogging = android.util.Log.isLoggable("GpxParser", android.util.Log.VERBOSE);

    // Multiple date formats supported by GPX files
    public static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    };

    // Cache SimpleDateFormat instances—SimpleDateFormat is not thread-safe, so we use ThreadLocal.
    public static final ThreadLocal<SimpleDateFormat[]> DATE_FORMATS = ThreadLocal.withInitial(() -> {
        SimpleDateFormat[] formats = new SimpleDateFormat[DATE_PATTERNS.length];
        // The 'Z' literal patterns carry no zone of their own, so UTC makes them read as UTC
        // instead of device time. Locale.US keeps parsing independent of the device locale.
        java.util.TimeZone utc = java.util.TimeZone.getTimeZone("UTC");
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            formats[i] = new SimpleDateFormat(DATE_PATTERNS[i], Locale.US);
            formats[i].setTimeZone(utc);
        }
        return formats;
    });

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Parses a GPX file from the given URI into a {@link GpxFile}.
     *
     * <p>Parses the full structure: all tracks ({@code <trk>}), routes
     * ({@code <rte>}), and waypoints ({@code <wpt>}).
     *
     * @param context Android context for content resolver
     * @param uri     file URI (e.g. {@code content://} or {@code file://})
     * @param name    display name for the GpxFile (typically the filename)
     * @return parsed GpxFile or {@code null} on failure
     */
    @androidx.annotation.Nullable
    public static GpxFile parseGpx(@androidx.annotation.NonNull android.content.Context context,
                                   @androidx.annotation.NonNull Uri uri,
                                   @androidx.annotation.NonNull String name) {
        long sizeBytes = getUriLength(context, uri);
        // The size only triggers a warning; -1 (unknown) never does. 8388608 is 8 MiB, and the log
        // shows whole MiB, so 12 000 000 bytes logs as 11 MB.
        if (sizeBytes > LARGE_FILE_THRESHOLD_BYTES) {
            android.util.Log.w(TAG, "Importing large GPX '" + name + "': "
                    + (sizeBytes / (1024 * 1024)) + " MB");
        }
        // The stream is closed here by try-with-resources; parseDocument never closes it.
        try (java.io.InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                android.util.Log.e(TAG, "Could not open input stream for URI: " + uri);
                return null;
            }
            return parseDocument(stream, name, uri.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to open GPX file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Best-effort size of a content Uri in bytes, read from the content
     * provider's asset descriptor. Returns -1 when it cannot be determined.
     * Used only to warn about unusually large GPX files.
     */
    public static long getUriLength(@androidx.annotation.NonNull android.content.Context context,
                                    @androidx.annotation.NonNull Uri uri) {
        try (android.content.res.AssetFileDescriptor afd = context.getContentResolver()
                .openAssetFileDescriptor(uri, "r")) {
            // getLength() can itself return -1 (AssetFileDescriptor.UNKNOWN_LENGTH) when the
            // provider does not know the size. Any thrown failure also yields -1.
            return afd != null ? afd.getLength() : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Strips an XML namespace prefix from a tag/attribute name.
     * {@code "gpxd:RoutingProfile"} → {@code "RoutingProfile"};
     * {@code "PreRendered"} → {@code "PreRendered"}.
     */
    public static String stripNamespace(String tag) {
        if (tag == null) return null;
        // Only the first colon counts: "a:b:c" gives "b:c".
        int colon = tag.indexOf(':');
        return colon >= 0 ? tag.substring(colon + 1) : tag;
    }

    /**
     * Parses a GPX document from an input stream into a {@link GpxFile}.
     *
     * <p>The caller owns {@code stream} and is responsible for closing it.
     *
     * @param stream GPX document bytes
     * @param name   display name for the GpxFile
     * @return parsed GpxFile or {@code null} on failure
     */
    @androidx.annotation.Nullable
    public static GpxFile parseStream(@androidx.annotation.Nullable java.io.InputStream stream,
                                      @androidx.annotation.NonNull String name) {
        if (stream == null) {
            android.util.Log.e(TAG, "Input stream is null for: " + name);
            return null;
        }
        // The id is built from the name alone, so two streams with the same name get the same id.
        return parseDocument(stream, name, "stream://" + name);
    }

    /**
     * Shared XML walker used by both {@link #parseGpx} and {@link #parseStream}.
     */
    @androidx.annotation.Nullable
    public static GpxFile parseDocument(@androidx.annotation.NonNull java.io.InputStream stream,
                                        @androidx.annotation.NonNull String name,
                                        @androidx.annotation.NonNull String id) {
        try {
            GpxFile gpxFile = new GpxFile(name, id);
            org.xmlpull.v1.XmlPullParserFactory factory =
                    org.xmlpull.v1.XmlPullParserFactory.newInstance();
            // With namespaces off, getName() includes any prefix. The nested readers strip it with
            // stripNamespace, but the top-level checks below compare the raw name.
            factory.setNamespaceAware(false);
            org.xmlpull.v1.XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration or byte order.
            parser.setInput(stream, null);

            int event = parser.getEventType();
            while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                if (event == org.xmlpull.v1.XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("gpx".equals(tag)) {
                        String creator = parser.getAttributeValue(null, "creator");
                        // A missing creator is stored as an empty string, never null.
                        gpxFile.setCreator(creator != null ? creator.trim() : "");
                    } else if ("trk".equals(tag)) {
                        GpxTrack track = readTrack(parser);
                        if (track != null) {
                            gpxFile.getTracks().add(track);
                            // The cap is checked after every added track or route, so oversized
                            // input is trimmed while parsing rather than once at the end.
                            // Waypoints do not trigger this check.
                            trimOversized(gpxFile);
                        }
                    } else if ("rte".equals(tag)) {
                        GpxRoute route = readRoute(parser);
                        if (route != null) {
                            gpxFile.getRoutes().add(route);
                            trimOversized(gpxFile);
                        }
                    } else if ("wpt".equals(tag)) {
                        TrackWaypoint waypoint = readWaypoint(parser);
                        if (waypoint != null) {
                            gpxFile.getWaypoints().add(waypoint);
                        }
                    } else if ("metadata".equals(tag)) {
                        String metaName = readMetadataName(parser);
                        if (metaName != null && !metaName.trim().isEmpty()) {
                            gpxFile.setMetadataName(metaName.trim());
                        }
                    }
                }
                event = parser.next();
            }
            return gpxFile;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to parse GPX file: " + e.getMessage(), e);
            return null;
        }
    }

    /** Trims the file's points when it exceeds 150 000 points, logging the result. */
    public static void trimOversized(GpxFile gpxFile) {
        try {
            // 150 000 is compared with the whole file's getPointCount(). The Throwable catch makes
            // a trimming failure log only, never abort the import.
            if (gpxFile.countAllPoints() <= 150000) {
                return;
            }
            Log.w(TAG, "Oversized import trimmed while parsing: " + gpxFile.countAllPoints()
                    + " \u2192 " + GpxDecimator.decimateInPlace(gpxFile) + " pts");
        } catch (Throwable e) {
            Log.w(TAG, "in-flight file trim failed: " + e.getMessage());
        }
    }

    /** Walks {@code <metadata>}'s children and extracts the {@code <name>} text; returns null if absent. */
    @androidx.annotation.Nullable
    public static String readMetadataName(@androidx.annotation.NonNull org.xmlpull.v1.XmlPullParser parser)
            throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        String returnValue = null;
        int depth = 1;
        while (depth > 0) {
            int tag = parser.next();
            // Without this break a truncated document would loop forever, since depth never
            // reaches 0 at END_DOCUMENT.
            if (tag == org.xmlpull.v1.XmlPullParser.END_DOCUMENT) break;
            if (tag == org.xmlpull.v1.XmlPullParser.START_TAG) {
                int childDepth = depth + 1;
                // Only the first <name> directly under <metadata> is used. <author><name> sits at
                // depth 3 and is ignored.
                if (returnValue == null && childDepth == 2 && "name".equals(parser.getName())) {
                    // readText consumes the element's END_TAG, so the depth stays unchanged
                    returnValue = readText(parser);
                    continue;
                }
                depth = childDepth;
            } else if (tag == org.xmlpull.v1.XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return returnValue;
    }

    // ── GPX track parser ──────────────────────────────────────────────────────

    /**
     * Parses a {@code <trk>} element into a {@link GpxTrack}.
     *
     * <p>The track colour is taken from the {@code <trk>} level {@code <extensions>}
     * or, failing that, from the first {@code <trkseg>} {@code <extensions>} that has one.
     * Pre-rendered route data, anchors and mode come from the {@code <trk>} level
     * {@code <extensions>}.
     */
    @androidx.annotation.Nullable
    public static GpxTrack readTrack(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        List<List<GpxPoint>> segments = new ArrayList<>();
        String color          = null;
        String name           = "";
        String description     = null;
        String comment        = null;
        RouteCandidate trackRouteInfo = null;
        int[] anchorIndices  = null;  // Via-point indices from <Anchors> tag
        String anchorPrefix  = null;  // mode attribute of <Anchors>
        boolean frozen        = false;

        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    // Only direct children count for name, desc and cmt; a <name> nested deeper in
                    // the track falls to the else branch.
                    if ("name".equals(currentTag) && childDepth == 2) {
                        name = readText(parser);
                    } else if ("desc".equals(currentTag) && childDepth == 2) {
                        description = readText(parser);
                    } else if ("cmt".equals(currentTag) && childDepth == 2) {
                        comment = readText(parser);
                    } else if ("trkseg".equals(currentTag)) {
                        String[] segC = new String[1];
                        List<GpxPoint> seg = readSegment(parser, segC);
                        if (seg != null && !seg.isEmpty()) {
                            segments.add(seg);
                        }
                        // A segment colour only fills a gap, and a <trk>-level extensions colour
                        // overwrites it. The track-level colour therefore wins whichever element
                        // comes first.
                        if (color == null && segC[0] != null) {
                            color = segC[0];
                        }
                    } else if ("extensions".equalsIgnoreCase(currentTag)) {
                        TrackExtensions ext = readTrackExtensions(parser);
                        if (ext.color != null) color = ext.color;
                        // preRendered and frozen always come from the last <extensions> block.
                        // Anchors are replaced only when that block held a valid list.
                        trackRouteInfo = ext.preRendered;
                        frozen = ext.frozen;
                        if (ext.anchorIndices != null) {
                            anchorIndices = ext.anchorIndices;
                            anchorPrefix  = ext.anchorPrefix;
                        }
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }

        if (verboseLogging) {
            android.util.Log.v(TAG, "Parsed track: name='" + name + "' color='" + color + "' segments=" + segments.size());
        }

        List<List<GpxPoint>> ordered = orderSegments(segments);

        // An empty <name> gives a null track name. <cmt> text is stored with setUrl below.
        GpxTrack gpxTrack = new GpxTrack(name.isEmpty() ? null : name, ordered, color);
        if (description != null && !description.isEmpty()) gpxTrack.setDescription(description);
        if (comment    != null && !comment.isEmpty())    gpxTrack.setUrl(comment);
        // matchesPreRendered requires exactly one segment, which also keeps ordered.get(0) in
        // range; orderSegments always yields zero or one segment. Pre-rendered data whose hash
        // does not match the merged points is dropped, not attached.
        if (trackRouteInfo != null && matchesPreRendered(trackRouteInfo, ordered)) {
            trackRouteInfo.cacheMatch(ordered.get(0));
            trackRouteInfo.setSegments(RouteSegmentUtils.buildSegmentsFromPoints(trackRouteInfo.getSegments(), ordered.get(0)));
            gpxTrack.setTrackRender(trackRouteInfo);
        }
        if (anchorIndices != null) {
            gpxTrack.setRanges(anchorIndices);
            gpxTrack.setLabel(anchorPrefix);
        }
        gpxTrack.setPinned(frozen);
        return gpxTrack;
    }

    /**
     * Parses a {@code <trkseg>} element into its points. When {@code colorOut} is
     * non-null, a colour found in the segment's {@code <extensions>} is stored in
     * {@code colorOut[0]}. Segments reaching 50 000 points are trimmed.
     */
    public static List<GpxPoint> readSegment(XmlPullParser parser, String[] colorOut) throws IOException, XmlPullParserException {
        List<GpxPoint> points = new ArrayList<>();
        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    if ("trkpt".equals(currentTag)) {
                        GpxPoint point = readPoint(parser);
                        if (point != null) {
                            points.add(point);
                        }
                        // Once the list holds 50 000 points, trimSegment is called with that limit
                        // after every added point. Only a positive removal count is logged.
                        if (points.size() >= 50000) {
                            int removed = GpxDecimator.trimInFlight(points, 50000);
                            if (removed > 0) {
                                Log.w(TAG, "Oversized segment trimmed while parsing: -" + removed
                                        + " pts (now " + points.size() + ")");
                            }
                        }
                    } else if ("extensions".equalsIgnoreCase(currentTag) && colorOut != null) {
                        String segmentColor = readSegmentColor(parser);
                        if (segmentColor != null) {
                            colorOut[0] = segmentColor;
                        }
                    } else {
                        depth = childDepth;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }
        return points;
    }

    /** Reads an {@code <extensions>} element and returns only its resolved colour. */
    public static String readSegmentColor(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The full track-extension reader is reused. Pre-rendered data, anchors or mode inside a
        // segment's extensions are parsed and then discarded; only the colour survives.
        return readTrackExtensions(parser).color;
    }

    /**
     * Drops empty segments and orders the rest. If any segment starts without a
     * timestamp, segments are chained greedily from end to nearest start, beginning
     * with the segment whose start is farthest from every other segment's end;
     * otherwise they are sorted by start time. The result is merged into one segment.
     */
    public static List<List<GpxPoint>> orderSegments(List<List<GpxPoint>> segments) {
        ArrayList<List<GpxPoint>> nonEmpty = new ArrayList<>();
        for (List<GpxPoint> segment : segments) {
            if (segment != null && !segment.isEmpty()) {
                nonEmpty.add(segment);
            }
        }
        int size = nonEmpty.size();
        if (size <= 1) {
            return nonEmpty;
        }
        // A single untimed segment start switches every segment to geometric chaining; time 0
        // comes from a missing or unparseable <time>. Start times are used only when all of them
        // are positive.
        for (List<GpxPoint> segment : nonEmpty) {
            if (segment.get(0).getTime() <= 0L) {
                // For each segment, take the distance from its start to the nearest end of any
                // other segment. The start farthest from every end goes first, as the one least
                // likely to continue another segment; ties keep the lower index. Example: A's
                // start is 2 km from every end, A's end is 5 m from B's start, B's end is 8 m from
                // C's start. The result is A, B, C.
                double bestGap = -1.0;
                int first = 0;
                for (int i = 0; i < size; i++) {
                    GpxPoint start = nonEmpty.get(i).get(0);
                    double nearest = Double.POSITIVE_INFINITY;
                    for (int j = 0; j < size; j++) {
                        if (j != i) {
                            List<GpxPoint> other = nonEmpty.get(j);
                            GpxPoint end = other.get(other.size() - 1);
                            double dist = distanceMeters(end.getLat(), end.getLon(), start.getLat(), start.getLon());
                            if (dist < nearest) {
                                nearest = dist;
                            }
                        }
                    }
                    if (nearest > bestGap) {
                        first = i;
                        bestGap = nearest;
                    }
                }
                boolean[] used = new boolean[size];
                List<Integer> order = new ArrayList<>();
                order.add(first);
                used[first] = true;
                List<GpxPoint> firstSegment = nonEmpty.get(first);
                GpxPoint end = firstSegment.get(firstSegment.size() - 1);
                // Each step appends the unused segment whose start lies closest to the current
                // end. The cost grows with the square of the segment count.
                for (int step = 1; step < size; step++) {
                    int next = -1;
                    double nearest = Double.POSITIVE_INFINITY;
                    for (int j = 0; j < size; j++) {
                        if (!used[j]) {
                            GpxPoint start = nonEmpty.get(j).get(0);
                            double dist = distanceMeters(end.getLat(), end.getLon(), start.getLat(), start.getLon());
                            if (dist < nearest) {
                                next = j;
                                nearest = dist;
                            }
                        }
                    }
                    used[next] = true;
                    order.add(next);
                    List<GpxPoint> chosen = nonEmpty.get(next);
                    end = chosen.get(chosen.size() - 1);
                }
                List<List<GpxPoint>> ordered = new ArrayList<>(size);
                for (Integer index : order) {
                    ordered.add(nonEmpty.get(index));
                }
                return mergeSegments(ordered);
            }
        }
        // Collections.sort is stable, so segments with equal start times keep their file order.
        ArrayList<List<GpxPoint>> sorted = new ArrayList<>(nonEmpty);
        Collections.sort(sorted,
                (first, second) -> Long.compare(first.get(0).getTime(), second.get(0).getTime()));
        return mergeSegments(sorted);
    }

    /**
     * Concatenates the segments into a single segment, skipping points closer
     * than half a metre to the previously kept point.
     */
    public static List<List<GpxPoint>> mergeSegments(List<List<GpxPoint>> segments) {
        List<GpxPoint> merged = new ArrayList<>();
        for (List<GpxPoint> segment : segments) {
            for (GpxPoint point : segment) {
                if (!merged.isEmpty()) {
                    GpxPoint last = merged.get(merged.size() - 1);
                    // Distance is measured to the last kept point, not the previous input point.
                    // With points 0.3 m apart, every second one is kept (0.6 m from the last
                    // kept). A segment end and the next start within 0.5 m collapse to one point.
                    if (distanceMeters(last.getLat(), last.getLon(), point.getLat(), point.getLon()) < 0.5) {
                        continue;
                    }
                }
                merged.add(point);
            }
        }
        // Always exactly one segment, empty when every input is empty.
        List<List<GpxPoint>> result = new ArrayList<>();
        result.add(merged);
        return result;
    }

    /**
     * Returns whether the pre-rendered data belongs to the given single-segment
     * track, judged by its hash.
     */
    public static boolean matchesPreRendered(RouteCandidate info, List<List<GpxPoint>> segments) {
        if (info != null && segments != null && segments.size() == 1) {
            String hash = info.getProfile();
            if (hash != null && !hash.isEmpty()) {
                return RouteCandidate.signatureMatches(hash, segments.get(0), info.getRouteProfile());
            }
        }
        return false;
    }

    // ── GPX route parser ──────────────────────────────────────────────────────

    /**
     * Parses a GPX {@code <rte>} element into a {@link RouteSession},
     * extracting the route name, colour, profile, description, frozen flag,
     * and any pre-rendered route data from its {@code <extensions>}.
     */
    @androidx.annotation.Nullable
    public static GpxRoute readRoute(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        List<GpxPoint> points = new ArrayList<>();
        String color = null;
        String name = "";
        String description = null;
        String profile = null;
        String adventureSettings = null;
        RouteCandidate preRendered = null;
        boolean frozen = false;

        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    if ("name".equals(currentTag) && childDepth == 2) {
                        // Only the route's own <name> (direct child).
                        name = readText(parser);
                    } else if ("desc".equals(currentTag) && childDepth == 2) {
                        description = readText(parser);
                    } else if ("rtept".equals(currentTag)) {
                        GpxPoint point = readPoint(parser);
                        if (point != null) {
                            points.add(point);
                        }
                    } else if ("extensions".equalsIgnoreCase(currentTag)) {
                        // Colour, profile and adventure settings from a later <extensions> replace
                        // earlier ones only when present. frozen and preRendered are always
                        // overwritten.
                        RouteExtensions ext = readRouteExtensions(parser);
                        if (ext.color != null) color = ext.color;
                        if (ext.profile != null) profile = ext.profile;
                        if (ext.adventureSettings != null) adventureSettings = ext.adventureSettings;
                        frozen = ext.frozen;
                        preRendered = ext.preRendered;
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }

        if (verboseLogging) {
            android.util.Log.v(TAG, "Parsed route: name='" + name + "' color='" + color + "' profile='" + profile + "' points=" + points.size());
        }

        GpxRoute routeSession = new GpxRoute(name.isEmpty() ? null : name, points, color, profile);
        // <desc> goes to setDescription and AdventureSettings to setAdventureSettings. An empty
        // string leaves either unset.
        if (description != null && !description.isEmpty()) routeSession.setDescription(description);
        routeSession.setStraightLines(frozen);
        if (adventureSettings != null && !adventureSettings.isEmpty()) {
            routeSession.setAdventureSettings(adventureSettings);
        }
        // Unlike tracks, route pre-rendered data is attached without a hash check, and its
        // segments are built against its own calculated points.
        if (preRendered != null) {
            preRendered.setSegments(RouteSegmentUtils.buildSegmentsFromPoints(preRendered.getSegments(), preRendered.getPoints()));
            routeSession.setRouteMatch(preRendered);
        }
        return routeSession;
    }

    // ── Waypoint parser ───────────────────────────────────────────────────────

    /**
     * Parses a {@code <wpt>} element into a {@link TrackWaypoint}, including
     * {@code <extensions>} (nav card metadata).
     */
    @androidx.annotation.Nullable
    public static TrackWaypoint readWaypoint(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        // lat and lon are read before the body loop for the same reason. A missing or out-of-range
        // value becomes NaN and is only checked once the body has been consumed.
        double lat = parseBoundedDouble(parser.getAttributeValue(null, "lat"), 90.0);
        double lon = parseBoundedDouble(parser.getAttributeValue(null, "lon"), 180.0);
        String  name = "";
        String  desc   = "";
        double  ele  = 0;
        String sym   = null;  // <sym> element (standard GPX)
        String  type = null;   // <type> element
        WaypointExtensions ext = null;

        int type2 = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type2) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String tagName = stripNamespace(parser.getName());
                    // name and desc are matched at any depth. They are capped at 1 024 and 16 384
                    // characters, ending in an ellipsis when cut.
                    if ("name".equals(tagName)) {
                        name = readTextLimited(parser, 1024);
                    } else if ("desc".equals(tagName)) {
                        desc = readTextLimited(parser, 16384);
                    } else if ("ele".equals(tagName)) {
                        // A missing or unparseable <ele> yields 0.
                        ele = parseDoubleOr(readText(parser), 0.0);
                    } else if ("sym".equals(tagName)) {
                        sym = readText(parser);
                    } else if ("type".equals(tagName) && childDepth == 2) {
                        type = readText(parser);
                    } else if ("extensions".equals(tagName)) {
                        ext = readWaypointExtensions(parser);
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type2 = parser.next();
        }

        // The whole element has been consumed before this return, so a skipped waypoint leaves the
        // caller just after its END_TAG and the walk stays aligned.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            android.util.Log.w(TAG, "Skipping waypoint with invalid lat/lon: name='" + name + "'");
            return null;
        }

        // Prefer <sym>; fall back to <type> when <sym> is missing or empty.
        String effectiveSym = (sym != null && !sym.isEmpty()) ? sym :
                               (type != null && !type.isEmpty()) ? type : sym;

        if (verboseLogging) {
            android.util.Log.v(TAG, "Parsed waypoint: name='" + name
                + "' sym='" + sym + "' type='" + type
                + "' effectiveSym='" + effectiveSym
                + "' navCard=" + (ext != null && ext.navCard != null)
                + "' priority=" + (ext != null && ext.priority));
        }

        TrackWaypoint waypoint = new TrackWaypoint(name, desc, lat, lon, ele, effectiveSym);

        // Values are applied only when at least one recognised extension child existed. Otherwise
        // TrackWaypoint keeps what its constructor set.
        if (ext != null) {
            if (ext.navCard != null) {
                waypoint.setHighlighted(ext.navCard.show);
                waypoint.setThreshold(ext.navCard.distance);
                waypoint.setLabel(ext.navCard.message);
            }
            waypoint.setSelected(ext.priority);
            waypoint.setTimeOfDay(ext.plannedArrival);
            waypoint.setDurationMinutes(ext.stopMinutes);
        }

        return waypoint;
    }

    /** Intermediate container for waypoint extensions. */
    public static class WaypointExtensions {
        /**
         * Created lazily on the first recognised child, so a null instance means none was present.
         */
        public NavigationCard navCard = null;
        public boolean         priority       = false;
        public int             plannedArrival = -1;  // -1 = not set
        public int             stopMinutes    = 0;
    }

    /** Parses {@code <extensions>} children of {@code <wpt>} for nav card data. */
    @androidx.annotation.Nullable
    public static WaypointExtensions readWaypointExtensions(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        WaypointExtensions ext = null;
        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    if ("NavigationCard".equalsIgnoreCase(currentTag)) {
                        if (ext == null) ext = new WaypointExtensions();
                        ext.navCard = readNavigationCard(parser);
                    } else if ("Priority".equalsIgnoreCase(currentTag)) {
                        String p = readText(parser);
                        if (ext == null) ext = new WaypointExtensions();
                        ext.priority = "true".equalsIgnoreCase(p) || "1".equals(p);
                    } else if ("PlannedArrival".equalsIgnoreCase(currentTag)) {
                        String p = readText(parser);
                        if (ext == null) ext = new WaypointExtensions();
                        ext.plannedArrival = TimeUtils.parseTimeOfDay(p);
                    } else if ("StopMinutes".equalsIgnoreCase(currentTag)) {
                        String p = readText(parser);
                        if (ext == null) ext = new WaypointExtensions();
                        ext.stopMinutes = TimeUtils.parseDurationMinutes(p);
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }
        return ext;
    }

    /** Intermediate container for nav card data. */
    public static class NavigationCard {
        public boolean show = false;
        /**
         * 1000 is also the fallback for a missing or unparseable <distance>.
         */
        public int     distance = 1000;
        public String  message   = null;
    }

    /** Parses {@code <NavigationCard>} children. */
    @androidx.annotation.NonNull
    public static NavigationCard readNavigationCard(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        NavigationCard card = new NavigationCard();
        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    // "true" in any case or "1" enables the card; anything else disables it.
                    // <Priority> follows the same rule.
                    if ("show".equalsIgnoreCase(currentTag)) {
                        String s = readText(parser);
                        card.show = "true".equalsIgnoreCase(s) || "1".equals(s);
                    } else if ("distance".equalsIgnoreCase(currentTag)) {
                        // Parsed as double, truncated and floored at 0: "250.9" gives 250, "-5"
                        // gives 0, "abc" gives 1000.
                        card.distance = Math.max(0, (int) parseDoubleOr(readText(parser), 1000.0));
                    } else if ("message".equalsIgnoreCase(currentTag)) {
                        card.message = readTextLimited(parser, 16384);
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }
        return card;
    }

    /**
     * Parses a {@code <trkpt>} or {@code <rtept>} element: reads lat/lon from
     * attributes and ele/time/name from child elements.
     * Called with the parser positioned at the element's START_TAG.
     */
    @androidx.annotation.Nullable
    public static GpxPoint readPoint(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        double lat = parseBoundedDouble(parser.getAttributeValue(null, "lat"), 90.0);
        double lon = parseBoundedDouble(parser.getAttributeValue(null, "lon"), 180.0);
        double ele = 0;
        long   time= 0;
        String name = null;

        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    if ("ele".equals(currentTag)) {
                        ele = parseDoubleOr(readText(parser), 0.0);
                    } else if ("time".equals(currentTag)) {
                        time = parseTime(readText(parser));
                    } else if ("name".equals(currentTag)) {
                        name = readText(parser);
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }

        // Same alignment rule as waypoints. A null result drops just this point from its segment
        // or route, without failing the file.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            android.util.Log.w(TAG, "Skipping point with invalid lat/lon");
            return null;
        }
        return new GpxPoint(lat, lon, ele, time, name);
    }

    /**
     * Parses a GPX timestamp with the supported {@link #DATE_PATTERNS}.
     *
     * @return epoch milliseconds, or 0 when absent or unparseable
     */
    public static long parseTime(String value) {
        if (value != null && !value.isEmpty()) {
            // Patterns are tried in DATE_PATTERNS order and the first that parses wins.
            // DateFormat.parse(String) reads from the start and may leave trailing text unused. A
            // value with fractional seconds fails the first two patterns at the '.' and is taken
            // by the third or fourth.
            for (DateFormat format : DATE_FORMATS.get()) {
                try {
                    Date date = format.parse(normalizeFraction(value));
                    return date != null ? date.getTime() : 0L;
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        // 0 doubles as "no time". orderSegments treats a first-point time of 0 or less as untimed.
        return 0L;
    }

    /** Pads or cuts the fractional seconds after the first '.' to exactly three digits. */
    private static String normalizeFraction(String value) {
        int dot = value.indexOf('.');
        if (dot < 0) return value;
        int end = dot + 1;
        while (end < value.length() && value.charAt(end) >= '0' && value.charAt(end) <= '9') end++;
        if (end == dot + 1) return value;
        String digits = (value.substring(dot + 1, end) + "000").substring(0, 3);
        return value.substring(0, dot + 1) + digits + value.substring(end);
    }

    // ── Pre-rendered route data extraction ────────────────────────────────────

    /**
     * Collects colour values from extensions.
     * Color is resolved with priority: {@code <DisplayColor>} > {@code <color>} > first seen.
     * <ul>
     *   <li>{@code displayColor} — first valid {@code <DisplayColor>} value</li>
     *   <li>{@code color} — first valid {@code <color>} value</li>
     *   <li>{@code firstColor} — first non-blank value from either tag</li>
     * </ul>
     */
    public static final class ColorPicker {
        public String color;
        public String displayColor;
        public String firstColor;

        /** Records a {@code <DisplayColor>} value. */
        public void addDisplayColor(@androidx.annotation.Nullable String value) {
            if (value == null || value.trim().isEmpty()) return;
            // firstColor records any non-blank text, even text isColor rejects. If no valid value
            // appears, pickColor can return one that is not a colour.
            if (firstColor == null) firstColor = value.trim();
            // Only the first value isColor accepts is kept per tag; later ones are ignored.
            // <DisplayColor> outranks <color> whichever appears first.
            if (displayColor == null) {
                if (ColorParser.isColor(value)) displayColor = value.trim();
            }
        }

        /** Records a {@code <color>} value. */
        public void addColor(@androidx.annotation.Nullable String value) {
            if (value == null || value.trim().isEmpty()) return;
            if (firstColor == null) firstColor = value.trim();
            if (color == null) {
                if (ColorParser.isColor(value)) color = value.trim();
            }
        }

        /** Returns: DisplayColor > color > firstSeen. */
        @androidx.annotation.Nullable
        public String pickColor() {
            if (displayColor != null) return displayColor;
            if (color != null) return color;
            return firstColor;
        }
    }

    /**
     * Intermediate container for {@code <rte>} extensions.
     */
    public static class RouteExtensions {
        public String color;
        public String profile;
        public String adventureSettings;
        public RouteCandidate preRendered;
        public boolean frozen;
    }

    /**
     * Intermediate container for {@code <trk>} extensions.
     */
    public static class TrackExtensions {
        public String color;
        public RouteCandidate preRendered;
        public int[] anchorIndices;   // null when <Anchors> absent or malformed
        public String anchorPrefix;   // mode attribute of <Anchors>
        public boolean frozen;
    }

    /**
     * Reads {@code <extensions>} from a {@code <trk>} element, extracting the colour,
     * pre-rendered route data, anchors and mode.
     * Called with the parser positioned at the {@code <extensions>} START_TAG.
     */
    @androidx.annotation.NonNull
    public static TrackExtensions readTrackExtensions(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        TrackExtensions ext = new TrackExtensions();
        ColorPicker colorPicker = new ColorPicker();

        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    if ("DisplayColor".equalsIgnoreCase(currentTag)) {
                        colorPicker.addDisplayColor(readText(parser));
                    } else if ("color".equalsIgnoreCase(currentTag)) {
                        colorPicker.addColor(readText(parser));
                    } else if ("PreRendered".equalsIgnoreCase(currentTag)) {
                        ext.preRendered = readPreRendered(parser);
                    } else if ("Anchors".equalsIgnoreCase(currentTag)) {
                        // mode has to be read before readText, which moves the parser off the
                        // <Anchors> START_TAG.
                        ext.anchorPrefix = parser.getAttributeValue(null, "mode");
                        ext.anchorIndices = parseIntList(readText(parser));
                    } else if ("Mode".equals(currentTag)) {
                        String modeValue = readText(parser);
                        ext.frozen = isStraight(modeValue);
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }

        // Resolved once after all children, so tag order inside <extensions> does not change
        // priority.
        ext.color = colorPicker.pickColor();

        if (verboseLogging && ext.color != null) {
            android.util.Log.v(TAG, "parseTrackExtensions found color: '" + ext.color + "'");
        }
        return ext;
    }

    /**
     * Reads {@code <extensions>} from a {@code <rte>} element.
     * Extracts {@code <DisplayColor>}, {@code <RoutingProfile>} and the pre-rendered route block.
     */
    @androidx.annotation.NonNull
    public static RouteExtensions readRouteExtensions(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        RouteExtensions ext = new RouteExtensions();
        ColorPicker colorPicker = new ColorPicker();

        int type = parser.next();
        int depth = 1;
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    if ("DisplayColor".equalsIgnoreCase(currentTag)) {
                        colorPicker.addDisplayColor(readText(parser));
                    } else if ("color".equalsIgnoreCase(currentTag)) {
                        colorPicker.addColor(readText(parser));
                    } else if ("RoutingProfile".equalsIgnoreCase(currentTag)) {
                        ext.profile = readText(parser);
                    } else if ("AdventureSettings".equalsIgnoreCase(currentTag)) {
                        ext.adventureSettings = readText(parser);
                    } else if ("Mode".equals(currentTag)) {
                        String modeValue = readText(parser);
                        ext.frozen = isStraight(modeValue);
                    } else if ("PreRendered".equalsIgnoreCase(currentTag)) {
                        ext.preRendered = readPreRendered(parser);
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }

        ext.color = colorPicker.pickColor();

        if (verboseLogging) {
            if (ext.profile != null) android.util.Log.v(TAG, "parseRouteExtensions found profile: '" + ext.profile + "'");
            if (ext.adventureSettings != null) android.util.Log.v(TAG, "parseRouteExtensions found adventure settings (length=" + ext.adventureSettings.length() + ")");
        }
        return ext;
    }

    /** Returns whether a {@code <Mode>} value is "straight" (case-insensitive, trimmed). */
    public static boolean isStraight(String value) {
        return value != null && "straight".equalsIgnoreCase(value.trim());
    }

    /**
     * Parses a whitespace- or comma-separated list of integers.
     *
     * @return the values, or null when absent, shorter than two entries or malformed
     */
    public static int[] parseIntList(String value) {
        if (value == null) {
            return null;
        }
        // Example: " 0, 12 30 " gives [0, 12, 30]. "5" or "" give null (fewer than two entries),
        // and "0,x" gives null.
        String[] parts = value.trim().split("[\\s,]+");
        if (parts.length < 2) {
            return null;
        }
        int[] values = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i]);
            }
            return values;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final String SECTION_INSTRUCTIONS = "instructions";
    private static final String SECTION_SURFACE = "surface";
    private static final String SECTION_WARNINGS = "warnings";
    private static final String SECTION_TIMING = "timing";
    private static final String SECTION_REGULATIONS = "regulations";

    /**
     * Reads a {@code <PreRendered>} element containing pre-rendered route data.
     *
     * <p>Parses {@code <CalculatedRoute>} (route coordinates), {@code <Stats>},
     * {@code <Instructions>} ({@code <I>} elements), {@code <Surface>} ({@code <S>}
     * elements stored as segments), {@code <Timing>} ({@code <T>} elements stored as
     * hazards), {@code <Warnings>} ({@code <W>} elements) and {@code <Regulations>}
     * ({@code <R>} elements).
     * Called with the parser positioned at {@code <PreRendered>} START_TAG.
     */
    @androidx.annotation.NonNull
    public static RouteCandidate readPreRendered(org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {

        RouteCandidate info = new RouteCandidate();

        // Read attributes
        info.setVersion(parseIntOr(parser.getAttributeValue(null, "version"), 1));
        // The hash attribute is stored with setProfile and the profile attribute with
        // setRouteProfile. matchesPreRendered reads the hash back through getProfile. A missing
        // version defaults to 1, and only routedata="1" sets loop.
        info.setProfile(parser.getAttributeValue(null, "hash"));
        info.setRouteProfile(parser.getAttributeValue(null, "profile"));
        info.setLoop("1".equals(parser.getAttributeValue(null, "routedata")));

        List<GpxPoint> calcRoute = new ArrayList<>();
        List<RouteInstruction>        instructions = new ArrayList<>();
        List<RouteCandidate.Turn>     surface      = new ArrayList<>();
        List<RouteCandidate.Span>   timing     = new ArrayList<>();
        List<RouteCandidate.Landmark>    warnings     = new ArrayList<>();
        List<RouteCandidate.Marker>  regulations  = new ArrayList<>();

        // All attributes of <PreRendered> are read above this call, because next() moves the
        // parser off the START_TAG and getAttributeValue no longer sees them.
        int type = parser.next();
        int depth = 1;
        // currentSection gates the child tags: <I>, <S>, <T>, <W> and <R> are only read inside
        // Instructions, Surface, Timing, Warnings and Regulations respectively; elsewhere they
        // just descend one level.
        String currentSection = "";
        while (depth > 0) {
            switch (type) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    int childDepth = depth + 1;
                    String currentTag = stripNamespace(parser.getName());
                    if ("CalculatedRoute".equalsIgnoreCase(currentTag)) {
                        String rawCoords = readText(parser);
                        // All whitespace is removed first, so entries may span lines. Entries are
                        // "lat,lon[,ele]" separated by ';': "1.5,2.5; 3,4,100" gives two points,
                        // the second at elevation 100. Unparseable numbers become 0.0 instead of
                        // dropping the point; entries with fewer than two fields are skipped.
                        String[] coordPairs = rawCoords.replaceAll("\\s+", "").split(";");
                        for (String pair : coordPairs) {
                            if (pair.isEmpty()) continue;
                            String[] parts = pair.split(",");
                            if (parts.length >= 2) {
                                double lat = parseDoubleOr(parts[0], 0.0);
                                double lon = parseDoubleOr(parts[1], 0.0);
                                double ele = parts.length >= 3 ? parseDoubleOr(parts[2], 0.0) : 0;
                                calcRoute.add(new GpxPoint(lat, lon, ele, 0L));
                            }
                        }
                        // readText already consumed </CalculatedRoute>, so depth stays put. This
                        // section name matches none of the child branches.
                        currentSection = "calculatedroute";
                    } else if ("Instructions".equalsIgnoreCase(currentTag)) {
                        currentSection = SECTION_INSTRUCTIONS;
                        // Section containers raise depth because their END_TAG comes later. The
                        // END_TAG case lowers it again and clears currentSection.
                        depth = childDepth;
                    } else if ("Surface".equalsIgnoreCase(currentTag)) {
                        currentSection = SECTION_SURFACE;
                        depth = childDepth;
                    } else if ("Timing".equalsIgnoreCase(currentTag)) {
                        currentSection = SECTION_TIMING;
                        depth = childDepth;
                    } else if ("Warnings".equalsIgnoreCase(currentTag)) {
                        currentSection = SECTION_WARNINGS;
                        depth = childDepth;
                    } else if ("Regulations".equalsIgnoreCase(currentTag)) {
                        currentSection = SECTION_REGULATIONS;
                        depth = childDepth;
                    } else if ("Stats".equalsIgnoreCase(currentTag)) {
                        info.setStats(new RouteCandidate.RouteStats(
                                parseDoubleOr(parser.getAttributeValue(null, "dist"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "gain"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "loss"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "eleMin"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "eleMax"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "time"), 0.0),
                                parseIntOr(parser.getAttributeValue(null, "paved"), -1),
                                parseDoubleOr(parser.getAttributeValue(null, "maxSlope"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "minSlope"), 0.0)));
                        depth = childDepth;
                    } else if ("I".equalsIgnoreCase(currentTag) && SECTION_INSTRUCTIONS.equals(currentSection)) {
                        double lat = parseDoubleOr(parser.getAttributeValue(null, "lat"), 0.0);
                        double lon = parseDoubleOr(parser.getAttributeValue(null, "lon"), 0.0);
                        String turn = describeTurn(parser.getAttributeValue(null, "type"),
                                parseIntOr(parser.getAttributeValue(null, "exit"), 0));
                        RouteInstruction instruction = new RouteInstruction(lat, lon, turn);
                        String road = parser.getAttributeValue(null, "road");
                        String ref = parser.getAttributeValue(null, "ref");
                        String dest = parser.getAttributeValue(null, "dest");
                        String jref = parser.getAttributeValue(null, "jref");
                        if (road != null && !road.isEmpty()) instruction.setName(road);
                        if (ref != null && !ref.isEmpty()) instruction.setRef(ref);
                        if (dest != null && !dest.isEmpty()) instruction.setDestination(dest);
                        if (jref != null && !jref.isEmpty()) instruction.setNote(jref);
                        String destRef = parser.getAttributeValue(null, "destref");
                        if (destRef != null && !destRef.isEmpty()) instruction.setTowards(destRef);
                        if ("1".equals(parser.getAttributeValue(null, "stop"))) instruction.setFerry(true);
                        // gw="1" marks a highway ramp except when the instruction's turn type is
                        // ROUNDABOUT.
                        if ("1".equals(parser.getAttributeValue(null, "gw")) && instruction.getTurnType() != RouteInstruction.TurnType.ROUNDABOUT) {
                            instruction.setHighwayRamp(true);
                        }
                        String rba = parser.getAttributeValue(null, "rba");
                        if (rba != null && !rba.isEmpty()) {
                            try {
                                instruction.setDistance(Double.parseDouble(rba));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        String lanes = parser.getAttributeValue(null, "lanes");
                        if (lanes != null && !lanes.isEmpty()) {
                            // Keep empty fields (as "none") so lane positions are preserved.
                            String[] parts = lanes.split("\\|", -1);
                            // Example: "left||right|" yields four specs: left, none, right, none.
                            // The -1 limit keeps the trailing empty field.
                            List<String> laneSpecs = new ArrayList<>(parts.length);
                            for (String p : parts) {
                                String spec = p == null ? "" : p.trim();
                                laneSpecs.add(spec.isEmpty() ? "none" : spec);
                            }
                            if (!laneSpecs.isEmpty()) instruction.setSubSteps(laneSpecs);
                        }
                        // Mark pass-through via points.
                        if ("1".equals(parser.getAttributeValue(null, "pass"))) {
                            instruction.setWaypoint(true);
                        }
                        // Only positive maxspeed values are kept.
                        String maxspeed = parser.getAttributeValue(null, "maxspeed");
                        if (maxspeed != null && !maxspeed.isEmpty()) {
                            try {
                                // The value is trimmed before parsing. " 50 " is stored with
                                // setLegIndex, while "0", "-5" and "50 km/h" are dropped.
                                int mph = Integer.parseInt(maxspeed.trim());
                                if (mph > 0) instruction.setLegIndex(mph);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        instructions.add(instruction);
                        // <I> is not consumed here, so depth is raised and its own END_TAG, also
                        // for an empty <I/>, brings it back down. The same holds for Stats, S, T,
                        // W and R.
                        depth = childDepth;
                    } else if ("S".equalsIgnoreCase(currentTag) && SECTION_SURFACE.equals(currentSection)) {
                        surface.add(new RouteCandidate.Turn(
                                parseIntOr(parser.getAttributeValue(null, "s"), 0),
                                parseIntOr(parser.getAttributeValue(null, "e"), 0),
                                parser.getAttributeValue(null, "sf"),
                                parser.getAttributeValue(null, "hw"),
                                parser.getAttributeValue(null, "tt"),
                                parser.getAttributeValue(null, "sm"),
                                "1".equals(parser.getAttributeValue(null, "p")),
                                "1".equals(parser.getAttributeValue(null, "u"))));
                        depth = childDepth;
                    } else if ("T".equalsIgnoreCase(currentTag) && SECTION_TIMING.equals(currentSection)) {
                        int s = parseIntOr(parser.getAttributeValue(null, "s"), -1);
                        int e = parseIntOr(parser.getAttributeValue(null, "e"), -1);
                        double t = parseDoubleOr(parser.getAttributeValue(null, "t"), 0.0);
                        double spd = parseDoubleOr(parser.getAttributeValue(null, "spd"), 0.0);
                        // Example: s=15, e=31, t=45.0 is kept. s=15, e=10 is dropped, as is a
                        // missing t (0.0). Missing s or e default to -1 and are dropped too.
                        if (s >= 0 && e >= s && t > 0) {
                            timing.add(new RouteCandidate.Span(s, e, t, spd));
                        }
                        depth = childDepth;
                    } else if ("W".equalsIgnoreCase(currentTag) && SECTION_WARNINGS.equals(currentSection)) {
                        warnings.add(new RouteCandidate.Landmark(
                                parser.getAttributeValue(null, "type"),
                                parseDoubleOr(parser.getAttributeValue(null, "lat"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "lon"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "dist"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "val"), 0.0),
                                parseDoubleOr(parser.getAttributeValue(null, "len"), 0.0)));
                        depth = childDepth;
                    } else if ("R".equalsIgnoreCase(currentTag) && SECTION_REGULATIONS.equals(currentSection)) {
                        String rtype = parser.getAttributeValue(null, "type");
                        // Only MAXSPEED and CAMERA, compared case-sensitively, are kept. CAMERA
                        // entries are kept even when val is 0 or missing.
                        if (rtype != null && ("MAXSPEED".equals(rtype) || "CAMERA".equals(rtype))) {
                            int v = parseIntOr(parser.getAttributeValue(null, "val"), 0);
                            // Skip MAXSPEED entries without a positive value.
                            if (!"MAXSPEED".equals(rtype) || v > 0) {
                                regulations.add(new RouteCandidate.Marker(rtype,
                                        parseDoubleOr(parser.getAttributeValue(null, "lat"), 0.0),
                                        parseDoubleOr(parser.getAttributeValue(null, "lon"), 0.0),
                                        parseDoubleOr(parser.getAttributeValue(null, "dist"), 0.0), v));
                            }
                        }
                        depth = childDepth;
                    } else {
                        depth = childDepth;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    String closingTag = stripNamespace(parser.getName());
                    if ("Instructions".equalsIgnoreCase(closingTag)
                            || "Surface".equalsIgnoreCase(closingTag)
                            || "Timing".equalsIgnoreCase(closingTag)
                            || "Warnings".equalsIgnoreCase(closingTag)
                            || "Regulations".equalsIgnoreCase(closingTag)) {
                        currentSection = "";
                    }
                    depth--;
                    break;
            }
            if (depth > 0) type = parser.next();
        }

        // Each list is set only when non-empty. Absent sections leave RouteCandidate with whatever
        // it holds by default.
        if (!calcRoute.isEmpty()) info.setPoints(calcRoute);
        if (!instructions.isEmpty()) {
            // Drop pre-roundabout prompts and clustered slight-turn noise.
            int dropped = RoundaboutNoiseFilter.removeRoundaboutNoise(instructions);
            // Both filters work on the same list, roundabout noise first, then slight-turn
            // clustering.
            int dropped2 = TurnFilter.markSlightTurns(instructions);
            if ((dropped > 0 || dropped2 > 0) && verboseLogging) {
                android.util.Log.v(TAG, "parsePreRendered: dropped " + dropped + " pre-roundabout + " + dropped2 + " clustered slight-turn noise instruction(s)");
            }
        }
        // Checked again after filtering, so if no instruction is left, markers stay unset.
        if (!instructions.isEmpty()) info.setMarkers(instructions);
        if (!surface.isEmpty())      info.setSegments(surface);
        if (!timing.isEmpty())       info.setHazards(timing);
        if (!warnings.isEmpty())     info.setLandmarks(warnings);
        if (!regulations.isEmpty())  info.setMatchPoints(regulations);

        if (verboseLogging) {
            android.util.Log.v(TAG, "parsePreRendered: hash=" + info.getProfile() + " calcPts=" + calcRoute.size() + " instr=" + instructions.size() + " surface=" + surface.size() + " timing=" + timing.size() + " warnings=" + warnings.size() + " regulations=" + regulations.size());
        }
        return info;
    }

    /**
     * Converts an instruction type to display text; a roundabout becomes
     * "Take exit N" (N at least 1), unknown types are lower-cased.
     */
    public static String describeTurn(String type, int exit) {
        if (type == null) {
            return "unknown";
        }
        // Matching is case-sensitive; unmatched types such as "left" fall to the default and come
        // back lower-cased.
        switch (type) {
            case "U_TURN":
                return "u-turn";
            case "STRAIGHT":
                return "straight";
            case "SLIGHT_RIGHT":
                return "slight right";
            case "KEEP_RIGHT":
                return "keep right";
            case "SHARP_LEFT":
                return "sharp left";
            case "LEFT":
                return "left";
            case "RIGHT":
                return "right";
            case "ROUNDABOUT":
                // Example: exit 3 gives "Take exit 3"; 0 or negative, including a missing exit,
                // gives "Take exit 1".
                return new StringBuilder("Take exit ").append(exit <= 0 ? 1 : exit).toString();
            case "SHARP_RIGHT":
                return "sharp right";
            case "DESTINATION":
                return "Route Destination";
            case "KEEP_LEFT":
                return "keep left";
            case "EXIT_LEFT":
                return "exit left";
            case "SLIGHT_LEFT":
                return "slight left";
            case "EXIT_RIGHT":
                return "exit right";
            default:
                return type.toLowerCase();
        }
    }

    // ── Text reading ──────────────────────────────────────────────────────────

    /**
     * Reads the text content of the current element (without markup).
     *
     * <p>Assumes the parser is positioned at a START_TAG. If empty, returns empty string.
     * The parser is left on the first END_TAG that follows.
     *
     * @return element text content, trimmed
     * @throws java.io.IOException if I/O error occurs
     */
    @androidx.annotation.NonNull
    public static String readText(@androidx.annotation.NonNull org.xmlpull.v1.XmlPullParser parser) throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        return readTextLimited(parser, Integer.MAX_VALUE);
    }

    /**
     * Reads the text content of the current element, capturing at most
     * {@code maxLength} characters. Once the budget is reached the rest of the
     * text is skipped (parsing is not aborted) and the result ends with an
     * ellipsis.
     */
    @androidx.annotation.NonNull
    public static String readTextLimited(@androidx.annotation.NonNull org.xmlpull.v1.XmlPullParser parser, int maxLength)
            throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        boolean truncated = false;
        // The loop ignores START_TAGs and stops at the first END_TAG of any element, so text of a
        // nested child is collected up to where that child closes. Callers rely on the parser
        // resting on an END_TAG and so never raise their depth after readText.
        int type = parser.next();
        while (type != org.xmlpull.v1.XmlPullParser.END_TAG) {
            if (type == org.xmlpull.v1.XmlPullParser.TEXT && !truncated) {
                String text = parser.getText();
                if (text != null) {
                    int remaining = maxLength - sb.length();
                    if (text.length() <= remaining) {
                        sb.append(text);
                    } else {
                        // Keep budget accounting in UTF-16 code units but never
                        // split a surrogate pair, so the emitted prefix is always
                        // valid code points (no lone surrogates).
                        int take = Math.max(0, remaining);
                        // Example: maxLength 1024, 1020 chars kept, a 10-char chunk arrives.
                        // remaining is 4, and if the 4th char is a high surrogate only 3 are
                        // taken.
                        if (take > 0 && Character.isHighSurrogate(text.charAt(take - 1))) {
                            take -= 1;
                        }
                        sb.append(text, 0, take);
                        truncated = true;
                    }
                }
            }
            // Events are consumed up to the first END_TAG; after truncation further text is ignored.
            type = parser.next();
        }
        // The trim runs after truncation and the ellipsis is appended after the trim. A truncated
        // result can therefore reach maxLength + 1 characters.
        String result = sb.toString().trim();
        return truncated ? result + "…" : result;
    }

    // ── Coordinate math ───────────────────────────────────────────────────────

    /**
     * Great-circle (haversine) distance between two coordinates in metres,
     * using an Earth diameter of 12 742 km.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double halfLat = dLat / 2.0;
        double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
        double cosProduct = Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double halfLon = dLon / 2.0;
        double a = sinLat + cosProduct * Math.sin(halfLon) * Math.sin(halfLon);
        // 1.2742E07 is twice the 6 371 km radius, giving 2R·atan2(√a, √(1−a)). One degree of
        // latitude along a meridian gives a ≈ 7.615e-5, or about 111 195 m.
        return 1.2742E07 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }

    /**
     * Converts attribute string to double with range validation.
     *
     * <p>Rejects NaN/Infinite and values outside {@code ±bound} (lat ±90, lon ±180).
     *
     * @param value    attribute string (e.g. "48.1351")
     * @param bound    inclusive magnitude limit (90 for latitude, 180 for longitude)
     * @return parsed double, or {@link Double#NaN} if absent, unparseable, or out of range
     */
    public static double parseBoundedDouble(@androidx.annotation.Nullable String value, double bound) {
        if (value == null || value.isEmpty()) return Double.NaN;
        try {
            double d = Double.parseDouble(value);
            // For latitude "90.0" is kept and "90.0001" becomes NaN. "Infinity" exceeds the bound,
            // and "NaN" stays NaN.
            if (d < -bound || d > bound) return Double.NaN;
            return d;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Converts attribute string to double with fallback.
     *
     * @param value    attribute string (e.g. "48.1351")
     * @param fallback value if string is null/empty/invalid
     * @return parsed double or fallback
     */
    public static double parseDoubleOr(@androidx.annotation.Nullable String value, double fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            // Double.parseDouble trims whitespace and accepts "NaN" and "Infinity", which are
            // returned as they are.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Converts attribute string to int with fallback.
     *
     * @param value    attribute string (e.g. "42")
     * @param fallback value if string is null/empty/invalid
     * @return parsed int or fallback
     */
    public static int parseIntOr(@androidx.annotation.Nullable String value, int fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            // Integer.parseInt does not trim, so " 42" and "1.0" both return the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

}
