/*
 * Converts a GpxFile into GPX 1.1 XML. writeGpx emits metadata, waypoints, routes and tracks in
 * that order into one StringBuilder, which is drained into a UTF-8 buffered writer each time it
 * reaches 64K characters, so memory stays bounded for large files. Routes always get an extensions
 * block with rumo, gpxx and dmd elements. When a route has a current calculated line,
 * appendPreRendered also embeds that polyline, its instructions, the surface and route-data extras
 * from appendRouteExtras, and summary stats computed by walking the polyline with haversine
 * distances. The remaining static helpers format numbers, times and escaped text and find nearest
 * points; toGpxBytes and extensionsXml are in-memory entry points over the same code.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serializes a {@link GpxFile} to GPX 1.1 XML, including the DMD, Garmin
 * and Rumo extension elements.
 */
public abstract class GpxWriter {

    /**
     * Returns only the dmd:PreRendered block for one route. The result is empty for a null route
     * or when a precondition in appendPreRendered fails and nothing is appended. trim strips the
     * leading six-space indent and the trailing newline, so the fragment can be embedded at any
     * depth.
     */
    public static String extensionsXml(GpxRoute route) {
        if (route == null) return "";
        StringBuilder sb = new StringBuilder(256);
        appendPreRendered(sb, route, "      ");
        return sb.toString().trim();
    }

    public static byte[] toGpxBytes(GpxFile file) {
        // The 64 KB figure only presizes the in-memory stream, which grows as needed.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream(64 * 1024);
        try {
            writeGpx(file, b);
        } catch (java.io.IOException e) {
            // The target is an in-memory stream, so an IOException is not expected here; it is
            // rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    // ---- Main writer ----

    public static void writeGpx(GpxFile file, java.io.OutputStream out) throws java.io.IOException {
        // Write through a 32 KB buffer and drain the builder periodically so
        // the whole document never has to sit in memory as one string.
        java.io.Writer w = new java.io.BufferedWriter(
                new java.io.OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8), 32 * 1024);
        // The builder starts slightly above the 64K drain threshold of flushIfLarge, which leaves
        // room for the element that crosses the threshold before the next drain.
        StringBuilder sb = new StringBuilder(72 * 1024);
        // The root element declares every prefix used below (rumo, gpxx, dmd). A new extension
        // prefix must be declared here, or the output is not namespace-well-formed.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<gpx version=\"1.1\" creator=\"DMD2\"\n")
          .append("     xmlns=\"http://www.topografix.com/GPX/1/1\"\n")
          .append("     xmlns:rumo=\"https://www.rumoadventures.com/xmlschemas/GpxExtensions/v1\"\n")
          .append("     xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\"\n")
          .append("     xmlns:dmd=\"https://dmdnavigation.com/ns/gpx/1\">\n");

        // File metadata
        if (file.getName() != null) {
            // Metadata depends only on a non-null name, so an empty name still produces an empty
            // name element.
            sb.append("  <metadata>\n")
              .append("    <name>").append(escapeXml(file.getName())).append("</name>\n")
              .append("  </metadata>\n");
        }

        // Waypoints
        for (TrackWaypoint wpt : file.getWaypoints()) {
            // formatDecimal writes coordinates without exponent notation, so very small or very
            // precise values remain valid decimal attributes.
            sb.append("  <wpt lat=\"").append(formatDecimal(wpt.getLatitude()))
              .append("\" lon=\"").append(formatDecimal(wpt.getLongitude())).append("\">\n");
            // An elevation of exactly 0 counts as absent, so a waypoint at sea level gets no ele
            // element.
            if (wpt.getElevation() != 0) {
                sb.append("    <ele>").append(formatDecimal(wpt.getElevation())).append("</ele>\n");
            }
            if (wpt.getName() != null && !wpt.getName().isEmpty()) {
                sb.append("    <name>").append(escapeXml(wpt.getName())).append("</name>\n");
            }
            // The category string is written as the desc element, and the description below as the
            // sym element.
            if (wpt.getCategory() != null && !wpt.getCategory().isEmpty()) {
                sb.append("    <desc>").append(escapeXml(wpt.getCategory())).append("</desc>\n");
            }
            if (wpt.getDescription() != null && !wpt.getDescription().isEmpty()) {
                sb.append("    <sym>").append(escapeXml(wpt.getDescription())).append("</sym>\n");
            }
            // Writes a waypoint extensions block only when the waypoint has card, priority,
            // planned-arrival or stop-minute data.
            appendNavigationCard(sb, wpt);
            sb.append("  </wpt>\n");
            // Draining after each waypoint keeps the builder near the threshold, however many
            // waypoints there are.
            flushIfLarge(sb, w);
        }

        // Routes
        for (GpxRoute route : file.getRoutes()) {
            // Unlike tracks, every route writes an extensions element, even when it ends up empty.
            sb.append("  <rte>\n");
            if (route.getName() != null && !route.getName().isEmpty()) {
                sb.append("    <name>").append(escapeXml(route.getName())).append("</name>\n");
            }
            if (route.getDescription() != null && !route.getDescription().isEmpty()) {
                sb.append("    <desc>").append(escapeXml(route.getDescription())).append("</desc>\n");
            }
            sb.append("    <extensions>\n");
            // Adventure settings are nested inside the rumo route extension, so they are dropped
            // when the routing profile is null or empty.
            if (route.getRoutingProfile() != null && !route.getRoutingProfile().isEmpty()) {
                sb.append("      <rumo:RouteExtension>\n")
                  .append("        <rumo:RoutingProfile>").append(escapeXml(route.getRoutingProfile())).append("</rumo:RoutingProfile>\n");
                if (route.getAdventureSettings() != null && !route.getAdventureSettings().isEmpty()) {
                    sb.append("        <rumo:AdventureSettings>").append(escapeXml(route.getAdventureSettings())).append("</rumo:AdventureSettings>\n");
                }
                sb.append("      </rumo:RouteExtension>\n");
            }
            // A non-null user colour wins even when it is empty. In that case no color is written and the
            // GPX colour is not consulted.
            String routeColor = route.getUserColor() != null ? route.getUserColor() : route.getColor();
            if (routeColor != null && !routeColor.isEmpty()) {
                sb.append("      <gpxx:RouteExtension>\n")
                        .append("        <gpxx:DisplayColor>").append(escapeXml(routeColor)).append("</gpxx:DisplayColor>\n")
                        .append("      </gpxx:RouteExtension>\n");
            }
            // The straight-line flag is written as a bare dmd:Mode element. The same element is
            // used for pinned tracks below.
            if (route.isStraightLines()) {
                sb.append("      <dmd:Mode>straight</dmd:Mode>\n");
            }
            // The pre-rendered block sits inside the same extensions element, with the six-space
            // indent of its siblings.
            appendPreRendered(sb, route, "      ");
            sb.append("    </extensions>\n");

            // Route points
            List<GpxPoint> shaping = null;
            // Elevation source for route points: the calculated polyline when it exists and is not
            // stale, otherwise the route match points. If neither exists, shaping stays null and
            // nearestElevation yields 0, so no ele is written.
            if (route.hasCalculatedRoute() && !route.isStaleLine()) shaping = route.getCalculatedPoints();
            else if (route.getRouteMatch() != null) shaping = route.getRouteMatch().getPoints();
            for (GpxPoint rp : route.getPoints()) {
                sb.append("    <rtept lat=\"").append(formatDecimal(rp.getLatitude()))
                  .append("\" lon=\"").append(formatDecimal(rp.getLongitude())).append("\">\n");
                if (rp.getElevation() != 0) {
                    sb.append("      <ele>").append(formatDecimal(rp.getElevation())).append("</ele>\n");
                } else {
                    // A route point with zero elevation borrows the altitude of the nearest
                    // shaping point within 250 m. Locale.US keeps the decimal separator a dot
                    // whatever the default locale, and %.1f rounds, e.g. 123.456 becomes "123.5".
                    double ele = nearestElevation(shaping, rp.getLatitude(), rp.getLongitude());
                    if (ele != 0) sb.append("      <ele>").append(String.format(Locale.US, "%.1f", ele)).append("</ele>\n");
                }
                // Times of zero or less are treated as unset and are not written.
                if (rp.getTime() > 0) {
                    sb.append("      <time>").append(formatTime(rp.getTime())).append("</time>\n");
                }
                if (rp.getName() != null && !rp.getName().isEmpty()) {
                    sb.append("      <name>").append(escapeXml(rp.getName())).append("</name>\n");
                }
                sb.append("    </rtept>\n");
            }
            sb.append("  </rte>\n");
            // Routes are drained once per route rather than per point.
            flushIfLarge(sb, w);
        }

        // Tracks
        for (GpxTrack track : file.getTracks()) {
            sb.append("  <trk>\n");
            if (track.getName() != null && !track.getName().isEmpty()) {
                sb.append("    <name>").append(escapeXml(track.getName())).append("</name>\n");
            }
            // The track URL is written into the cmt element.
            if (track.getUrl() != null && !track.getUrl().isEmpty()) {
                sb.append("    <cmt>").append(escapeXml(track.getUrl())).append("</cmt>\n");
            }
            if (track.getDescription() != null && !track.getDescription().isEmpty()) {
                sb.append("    <desc>").append(escapeXml(track.getDescription())).append("</desc>\n");
            }
            // Track display colour comes from the title, and from the creator only when the title
            // is null. An empty title therefore suppresses the colour, the same precedence rule
            // used for route colours.
            String trackColor = track.getTitle() != null ? track.getTitle() : track.getCreator();
            boolean hasColor = trackColor != null && !trackColor.isEmpty();
            // Anchors count as present whenever the array is non-null, so an empty array still
            // yields an empty dmd:Anchors element.
            boolean hasAnchors = track.getRanges() != null;
            boolean hasStraight = track.isPinned();
            // The extensions element is written only when at least one of colour, anchors or
            // straight mode applies.
            if (hasColor || hasAnchors || hasStraight) {
                sb.append("    <extensions>\n");
                if (hasColor) {
                    sb.append("      <gpxx:TrackExtension>\n")
                            .append("        <gpxx:DisplayColor>").append(escapeXml(trackColor)).append("</gpxx:DisplayColor>\n")
                            .append("      </gpxx:TrackExtension>\n");
                }
                // Anchor indices, space-separated, with an optional mode attribute.
                if (hasAnchors) {
                    sb.append("      <dmd:Anchors");
                    // The mode attribute depends only on a non-null label, so an empty label
                    // writes mode="".
                    if (track.getLabel() != null) {
                        sb.append(" mode=\"").append(escapeXml(track.getLabel())).append("\"");
                    }
                    sb.append(">");
                    int[] anchors = track.getRanges();
                    // Indices are space-separated with no trailing space, e.g. {0, 12, 40} gives
                    // "0 12 40".
                    for (int i = 0; i < anchors.length; i++) {
                        if (i > 0) sb.append(' ');
                        sb.append(anchors[i]);
                    }
                    sb.append("</dmd:Anchors>\n");
                }
                if (hasStraight) {
                    sb.append("      <dmd:Mode>straight</dmd:Mode>\n");
                }
                sb.append("    </extensions>\n");
            }
            // Each segment becomes its own trkseg, and an empty segment still produces an empty
            // trkseg.
            for (List<GpxPoint> seg : track.getSegments()) {
                sb.append("    <trkseg>\n");
                for (GpxPoint tp : seg) {
                    sb.append("      <trkpt lat=\"").append(formatDecimal(tp.getLatitude()))
                      .append("\" lon=\"").append(formatDecimal(tp.getLongitude())).append("\">\n");
                    if (tp.getElevation() != 0) {
                        sb.append("        <ele>").append(formatDecimal(tp.getElevation())).append("</ele>\n");
                    }
                    if (tp.getTime() > 0) {
                        sb.append("        <time>").append(formatTime(tp.getTime())).append("</time>\n");
                    }
                    sb.append("      </trkpt>\n");
                    // Track points are drained individually because a single track can hold far
                    // more points than a route.
                    flushIfLarge(sb, w);
                }
                sb.append("    </trkseg>\n");
            }
            sb.append("  </trk>\n");
            flushIfLarge(sb, w);
        }

        sb.append("</gpx>\n");
        // Drains whatever remains, then flushes the buffered writer. The output stream is not
        // closed here, so the caller keeps ownership of it.
        flushBuilder(sb, w);
        w.flush();
    }

    /** Drains the accumulated builder content into the writer. */
    public static void flushBuilder(StringBuilder sb, java.io.Writer w) throws java.io.IOException {
        // An empty builder is skipped, so repeated drains cost nothing.
        if (sb.length() == 0) return;
        w.append(sb);
        // setLength(0) clears the content but keeps the allocated capacity for the next batch.
        sb.setLength(0);
    }

    /** Bounds peak memory during serialization by draining periodically. */
    public static void flushIfLarge(StringBuilder sb, java.io.Writer w) throws java.io.IOException {
        // The threshold counts UTF-16 chars, not encoded bytes, so non-ASCII text produces more
        // than 64 KB of output per drain.
        if (sb.length() >= 64 * 1024) flushBuilder(sb, w);
    }

    /**
     * Appends nothing unless all of these hold: the calculated points are non-empty and not stale,
     * no route point is disabled, at least one instruction is visible, RouteComparison accepts the
     * calculated line against the route points, and the signature is non-empty. It then writes the
     * polyline, the instructions, the surface and route-data extras, and a Stats element, in that
     * order.
     */
    public static void appendPreRendered(StringBuilder sb, GpxRoute route, String indent) {
        final List<GpxPoint> routePoints = route.getCalculatedPoints();
        if (routePoints == null || routePoints.isEmpty() || route.isStaleLine()) return;
        // Pre-render only when every route point is null or enabled: the line was calculated through all of them.
        for (GpxPoint wp : new ArrayList<GpxPoint>(route.getPoints())) {
            if (wp != null && !wp.isEnabled()) return;
        }
        // A null instruction list, or one whose instructions all have alternates, suppresses the
        // whole block.
        if (!hasVisibleInstructions(route.getInstructionPoints())) return;
        if (!RouteComparison.isAcceptable(routePoints, route.getPoints())) return;

        // A null profile becomes an empty string, both for the signature and for the profile
        // attribute.
        String profile = route.getRoutingProfile() != null ? route.getRoutingProfile() : "";
        String signature = RouteCandidate.signature(route.getPoints(), profile);
        if (signature.isEmpty()) return;

        // Route data is only embedded when the match belongs to this geometry.
        RouteCandidate match = route.getRouteMatch();
        // Route data counts only when the match agrees with this calculated polyline. The
        // routedata attribute additionally requires a loop; hasRoutedata alone still gates the
        // timing, warnings and regulations in appendRouteExtras.
        boolean hasRoutedata = match != null && match.matchesRoute(routePoints);
        sb.append(indent).append("<dmd:PreRendered version=\"1\" hash=\"")
                .append(signature).append("\" profile=\"").append(escapeXml(profile)).append("\"");
        if (hasRoutedata && match.isLoop()) sb.append(" routedata=\"1\"");
        sb.append(">\n");

        sb.append(indent).append("  <dmd:CalculatedRoute>");
        for (int i = 0; i < routePoints.size(); i++) {
            if (i > 0) sb.append(';');
            GpxPoint p = routePoints.get(i);
            // Points are written as lat,lon,ele with 6, 6 and 1 decimals, joined by semicolons,
            // e.g. "52.100000,4.300000,12.5;52.100100,4.300200,13.0".
            sb.append(String.format(Locale.US, "%.6f,%.6f,%.1f",
                    p.getLatitude(), p.getLongitude(), p.getElevation()));
        }
        sb.append("</dmd:CalculatedRoute>\n");

        List<InstructionPoint> instructions = route.getInstructionPoints();
        if (instructions != null && !instructions.isEmpty()) {
            sb.append(indent).append("  <dmd:Instructions>\n");
            // cum[i] is the distance in meters from the first calculated point to point i. It is
            // computed once here and reused for every instruction lookup.
            double[] cum = cumulativeDistances(routePoints);
            for (RouteInstruction instruction : instructions) {
                // Instructions with alternates are skipped, matching the test in
                // hasVisibleInstructions.
                if (instruction.hasAlternate()) continue;

                String itype = toInstructionType(instruction.getInstruction());
                // The start and end offsets are used as the instruction's lat and lon. dist is the
                // cumulative distance to the calculated point nearest that position, and %.0f
                // rounds it to whole meters.
                double dist = distanceAlongRoute(instruction.getStartOffset(), instruction.getEndOffset(), routePoints, cum);
                sb.append(indent)
                        .append("    <dmd:I lat=\"").append(String.format(Locale.US, "%.6f", instruction.getStartOffset()))
                        .append("\" lon=\"").append(String.format(Locale.US, "%.6f", instruction.getEndOffset()))
                        .append("\" type=\"").append(itype)
                        .append("\" dist=\"").append(String.format(Locale.US, "%.0f", dist)).append("\"");
                // Roundabout exit count rides the verbal text as "Take exit N".
                if ("ROUNDABOUT".equals(itype) && instruction.getInstruction() != null
                        && instruction.getInstruction().startsWith("Take exit ")) {
                    // "Take exit " is 10 characters long, so "Take exit 3" yields substring "3"
                    // and exit="3". A non-numeric tail throws and is ignored, and zero or negative
                    // values are also left out; either way the element has no exit attribute.
                    try {
                        int exit = Integer.parseInt(
                                instruction.getInstruction().substring(10).trim());
                        if (exit > 0) sb.append(" exit=\"").append(exit).append("\"");
                    } catch (NumberFormatException ignore) { /* keep exit-less */ }
                }
                // Optional text attributes are written only when non-empty and are always escaped:
                // name as road, ref as ref, destination as dest, note as jref, towards as destref.
                if (instruction.getName() != null && !instruction.getName().isEmpty()) {
                    sb.append(" road=\"").append(escapeXml(instruction.getName())).append("\"");
                }
                if (instruction.getRef() != null && !instruction.getRef().isEmpty()) {
                    sb.append(" ref=\"").append(escapeXml(instruction.getRef())).append("\"");
                }
                if (instruction.getDestination() != null && !instruction.getDestination().isEmpty()) {
                    sb.append(" dest=\"").append(escapeXml(instruction.getDestination())).append("\"");
                }
                if (instruction.getNote() != null && !instruction.getNote().isEmpty()) {
                    sb.append(" jref=\"").append(escapeXml(instruction.getNote())).append("\"");
                }
                if (instruction.getTowards() != null && !instruction.getTowards().isEmpty()) {
                    sb.append(" destref=\"").append(escapeXml(instruction.getTowards())).append("\"");
                }
                // Boolean flags appear only when true; readers should treat a missing attribute as
                // false.
                if (instruction.isFerry()) sb.append(" stop=\"1\"");
                if (instruction.isHighwayRamp()) sb.append(" gw=\"1\"");
                // rba is written with one decimal, and only when the instruction reports a
                // distance.
                if (instruction.hasDistance()) {
                    sb.append(" rba=\"").append(String.format(Locale.US, "%.1f", instruction.getDistance())).append("\"");
                }
                if (instruction.hasSubSteps()) {
                    // Lanes are written pipe-joined.
                    StringBuilder lanes = new StringBuilder();
                    java.util.List<String> parts = instruction.getSubSteps();
                    // Lane strings are joined with '|' and escaped as a whole, e.g. ["left",
                    // "left;straight"] gives "left|left;straight".
                    for (int i = 0; i < parts.size(); i++) {
                        if (i > 0) lanes.append('|');
                        lanes.append(parts.get(i));
                    }
                    sb.append(" lanes=\"").append(escapeXml(lanes.toString())).append("\"");
                }
                if (instruction.isWaypoint()) sb.append(" pass=\"1\"");
                // The maxspeed attribute carries the leg index as an integer.
                if (instruction.hasLegIndex()) sb.append(" maxspeed=\"").append(instruction.getLegIndex()).append("\"");
                sb.append("/>\n");
            }
            sb.append(indent).append("  </dmd:Instructions>\n");
        }
        // The extras are placed after the instructions and before Stats, with the same route-data
        // decision as the routedata attribute.
        appendRouteExtras(sb, match, routePoints, hasRoutedata, indent);

        double distance = 0.0;
        double ascent = 0.0;
        double descent = 0.0;
        double steepestDown = 0.0;
        double steepestUp = 0.0;
        // The extreme sentinels let the first point set both min and max.
        double minElevation = Double.MAX_VALUE;
        double maxElevation = -Double.MAX_VALUE;
        for (int i = 0; i < routePoints.size(); i++) {
            GpxPoint current = routePoints.get(i);
            if (current.getElevation() < minElevation) minElevation = current.getElevation();
            if (current.getElevation() > maxElevation) maxElevation = current.getElevation();
            if (i > 0) {
                GpxPoint previous = routePoints.get(i - 1);
                double segment = haversineDistance(previous.getLatitude(), previous.getLongitude(),
                        current.getLatitude(), current.getLongitude());
                distance += segment;
                double delta = current.getElevation() - previous.getElevation();
                // A zero change falls into the descent branch but adds nothing.
                if (delta > 0.0) {
                    ascent += delta;
                } else {
                    descent += Math.abs(delta);
                }
                // Slopes are taken only over segments longer than 5 m, because a 2 m rise over a 1
                // m hop would read as 200%. For example, 10 m of gain over 200 m gives 5.0.
                // steepestUp never goes below 0, and steepestDown never goes above 0.
                if (segment > 5.0) {
                    double slope = delta / segment * 100.0;
                    if (slope > steepestUp) steepestUp = slope;
                    if (slope < steepestDown) steepestDown = slope;
                }
            }
        }
        // Any sentinel still untouched is reset to 0 so the attributes never print the extreme
        // values.
        if (minElevation == Double.MAX_VALUE) minElevation = 0.0;
        if (maxElevation == -Double.MAX_VALUE) maxElevation = 0.0;

        // Planning stats: distance, elevation and slopes from the calculated
        // polyline, time from the route's own estimate or the provider
        // duration, paved share from the surface segments.
        RouteCandidate.RouteStats stats = match != null ? match.getStats() : null;
        double duration;
        // A positive router total time is adjusted by GpxProgressTracker using distance in km,
        // profile and time model. Otherwise the value falls back to the match stats' avgSpeed
        // field, or to 0; a negative result is clamped to 0.
        if (route.getRouterTotalTimeSec() > 0) {
            duration = GpxProgressTracker.adjustRouterTime(
                    route.getRouterTotalTimeSec(), distance / 1000.0, profile, route.getRouterTimeModel());
        } else {
            duration = stats != null && stats.avgSpeed > 0 ? stats.avgSpeed : 0.0;
        }
        if (duration < 0) duration = 0.0;
        // Surface segments are used only when match.matchesSegments confirms they belong to this
        // polyline. Otherwise paved comes from the provider or stays -1.
        int paved = findPavedIndex(
                match != null && match.matchesSegments(routePoints) ? match.getSegments() : null,
                routePoints, distance);
        // Fall back to the provider's whole-route coverage only when the
        // surface segments gave no number.
        if (paved < 0 && stats != null && stats.sampleCount >= 0) {
            // The provider figure is used only when the surface segments gave -1, and it is capped
            // at 100.
            paved = Math.min(100, stats.sampleCount);
        }
        // All numbers use Locale.US. The paved attribute is omitted entirely while paved is still
        // negative.
        sb.append(indent).append("  <dmd:Stats")
                .append(" dist=\"").append(String.format(Locale.US, "%.0f", distance)).append("\"")
                .append(" gain=\"").append(String.format(Locale.US, "%.0f", ascent)).append("\"")
                .append(" loss=\"").append(String.format(Locale.US, "%.0f", descent)).append("\"")
                .append(" eleMin=\"").append(String.format(Locale.US, "%.1f", minElevation)).append("\"")
                .append(" eleMax=\"").append(String.format(Locale.US, "%.1f", maxElevation)).append("\"")
                .append(" time=\"").append(String.format(Locale.US, "%.0f", duration)).append("\"")
                .append(paved >= 0 ? " paved=\"" + paved + "\"" : "")
                .append(" maxSlope=\"").append(String.format(Locale.US, "%.1f", steepestUp)).append("\"")
                .append(" minSlope=\"").append(String.format(Locale.US, "%.1f", steepestDown)).append("\"")
                .append("/>\n");

        sb.append(indent).append("</dmd:PreRendered>\n");
    }

    /** Surface segments, plus timing, warnings and regulations when route data is present. */
    public static void appendRouteExtras(StringBuilder sb, RouteCandidate match, List<GpxPoint> points, boolean hasRoutedata, String indent) {
        // A null match writes nothing. Surface segments depend only on matchesSegments, not on
        // hasRoutedata.
        if (match == null) return;
        if (match.matchesSegments(points)) {
            sb.append(indent).append("  <dmd:Surface>\n");
            for (RouteCandidate.Turn seg : new ArrayList<RouteCandidate.Turn>(match.getSegments())) {
                if (seg == null) continue;
                // A special segment is written as unknown: empty sf and hw, p forced to "1", no tt
                // or sm, and u="1".
                boolean unknown = seg.special;
                sb.append(indent)
                        .append("    <dmd:S s=\"").append(seg.startIndex)
                        .append("\" e=\"").append(seg.endIndex)
                        .append("\" sf=\"").append(unknown ? "" : escapeXml(emptyIfNull(seg.surface)))
                        .append("\" hw=\"").append(unknown ? "" : escapeXml(emptyIfNull(seg.highway)))
                        .append("\" p=\"").append(unknown || seg.paved ? "1" : "0")
                        .append("\"");
                // tracktype and extraTag are trimmed, and values that are only whitespace are
                // omitted.
                if (!unknown && !emptyIfNull(seg.tracktype).trim().isEmpty()) {
                    sb.append(" tt=\"").append(escapeXml(seg.tracktype.trim())).append("\"");
                }
                if (!unknown && !emptyIfNull(seg.extraTag).trim().isEmpty()) {
                    sb.append(" sm=\"").append(escapeXml(seg.extraTag.trim())).append("\"");
                }
                if (unknown) sb.append(" u=\"1\"");
                sb.append("/>\n");
            }
            sb.append(indent).append("  </dmd:Surface>\n");
        }

        // Timing, warnings and regulations are only written with route data.
        if (!hasRoutedata) return;
        // Timing spans come from getHazards. t is fromKm with one decimal, and spd is written only
        // when toKm is positive.
        List<RouteCandidate.Span> timings = match.getHazards();
        if (timings != null && !timings.isEmpty()) {
            sb.append(indent).append("  <dmd:Timing>\n");
            for (RouteCandidate.Span t : new ArrayList<RouteCandidate.Span>(timings)) {
                if (t == null) continue;
                sb.append(indent)
                        .append("    <dmd:T s=\"").append(t.startIndex)
                        .append("\" e=\"").append(t.endIndex)
                        .append("\" t=\"").append(String.format(Locale.US, "%.1f", t.fromKm)).append("\"");
                if (t.toKm > 0) {
                    sb.append(" spd=\"").append(String.format(Locale.US, "%.1f", t.toKm)).append("\"");
                }
                sb.append("/>\n");
            }
            sb.append(indent).append("  </dmd:Timing>\n");
        }
        List<RouteCandidate.Landmark> landmarks = match.getLandmarks();
        if (landmarks != null && !landmarks.isEmpty()) {
            sb.append(indent).append("  <dmd:Warnings>\n");
            for (RouteCandidate.Landmark w : new ArrayList<RouteCandidate.Landmark>(landmarks)) {
                if (w == null) continue;
                // A null name is written as type "SLOPE". dist comes from bearingDeg rounded to a
                // whole number, and val and len appear only when non-zero.
                sb.append(indent)
                        .append("    <dmd:W type=\"").append(escapeXml(w.name != null ? w.name : "SLOPE"))
                        .append("\" lat=\"").append(String.format(Locale.US, "%.6f", w.lat))
                        .append("\" lon=\"").append(String.format(Locale.US, "%.6f", w.lon))
                        .append("\" dist=\"").append(String.format(Locale.US, "%.0f", w.bearingDeg))
                        .append("\"");
                if (w.distanceM != 0) sb.append(" val=\"").append(String.format(Locale.US, "%.1f", w.distanceM)).append("\"");
                if (w.radiusM != 0) sb.append(" len=\"").append(String.format(Locale.US, "%.0f", w.radiusM)).append("\"");
                sb.append("/>\n");
            }
            sb.append(indent).append("  </dmd:Warnings>\n");
        }
        // Regulations need both route data (checked above) and matchesFresh on the same points.
        if (match.matchesFresh(points)) {
            sb.append(indent).append("  <dmd:Regulations>\n");
            for (RouteCandidate.Marker m : new ArrayList<RouteCandidate.Marker>(match.getMatchPoints())) {
                // Null markers and markers without a name are skipped, because type is required.
                if (m == null || m.name == null) continue;
                sb.append(indent)
                        .append("    <dmd:R type=\"").append(escapeXml(m.name))
                        .append("\" lat=\"").append(String.format(Locale.US, "%.6f", m.lat))
                        .append("\" lon=\"").append(String.format(Locale.US, "%.6f", m.lon))
                        .append("\" dist=\"").append(String.format(Locale.US, "%.0f", m.elevation))
                        .append("\"");
                if (m.kind > 0) sb.append(" val=\"").append(m.kind).append("\"");
                sb.append("/>\n");
            }
            sb.append(indent).append("  </dmd:Regulations>\n");
        }
    }

    // ---- Shared helpers ----

    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle distance in meters on a sphere of radius 6,371,000 m. One degree of
        // latitude gives about 111,195 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Altitude of the shaping point nearest to (lat, lon), or 0 if none lies within 250 m. */
    public static double nearestElevation(List<GpxPoint> shaping, double lat, double lon) {
        // Only non-null shaping points with non-zero elevation are candidates. best starts at the
        // 250 m cap, and <= lets a later point at an equal distance replace an earlier one.
        if (shaping == null || shaping.isEmpty()) return 0;
        double best = 250.0;
        double ele = 0;
        for (GpxPoint cp : new ArrayList<GpxPoint>(shaping)) {
            if (cp == null || cp.getElevation() == 0) continue;
            // The latitude prefilter is cheap and exact for the cap: 0.0025 degrees is about 278
            // m, which is already beyond 250 m, so no qualifying point is lost. Longitude is not
            // prefiltered.
            if (Math.abs(cp.getLatitude() - lat) > 0.0025) continue;
            double d = haversineDistance(lat, lon, cp.getLatitude(), cp.getLongitude());
            if (d <= best) { best = d; ele = cp.getElevation(); }
        }
        return ele;
    }

    /** Converts a verbal instruction to the DMD icon enum name. */
    public static String toInstructionType(String verbal) {
        // Matching is exact and case-sensitive, and null gives UNKNOWN. Any other text starting
        // with "Take exit" (no trailing space required) maps to ROUNDABOUT.
        if (verbal == null) return "UNKNOWN";
        switch (verbal) {
            case "Route Destination":
            case "destination": case "finish": return "DESTINATION";
            case "straight":     return "STRAIGHT";
            case "slight right": return "SLIGHT_RIGHT";
            case "right":        return "RIGHT";
            case "sharp right":  return "SHARP_RIGHT";
            case "u-turn":       return "U_TURN";
            case "sharp left":   return "SHARP_LEFT";
            case "left":         return "LEFT";
            case "slight left":  return "SLIGHT_LEFT";
            case "keep right":   return "KEEP_RIGHT";
            case "keep left":    return "KEEP_LEFT";
            case "exit right":   return "EXIT_RIGHT";
            case "exit left":    return "EXIT_LEFT";
            default:
                if (verbal.startsWith("Take exit")) return "ROUNDABOUT";
                return "UNKNOWN";
        }
    }

    public static String formatDecimal(double value) {
        // BigDecimal.valueOf rejects NaN and infinities, so those pass through Double.toString.
        // Finite values print in plain form, e.g. 1.0E-5 becomes "0.000010".
        if (!Double.isFinite(value)) return Double.toString(value);
        return BigDecimal.valueOf(value).toPlainString();
    }

    /**
     * True as soon as one non-null instruction has no alternate; false for a null or empty list.
     */
    public static boolean hasVisibleInstructions(List<? extends RouteInstruction> instructions) {
        if (instructions == null) return false;
        for (RouteInstruction instruction : new ArrayList<RouteInstruction>(instructions)) {
            if (instruction != null && !instruction.hasAlternate()) return true;
        }
        return false;
    }

    /**
     * A card is written when the waypoint is highlighted, its threshold differs from the default
     * of 1000, or it has a message. Once written, the card always includes show and distance, so
     * show can be "false" and distance can be 1000.
     */
    public static void appendNavigationCard(StringBuilder sb, TrackWaypoint wpt) {
        boolean show = wpt.isHighlighted();
        int distance = wpt.getThreshold();
        String message = wpt.getLabel();
        boolean hasDistance = distance != 1000;
        boolean hasMessage = message != null && !message.isEmpty();
        boolean hasCard = show || hasDistance || hasMessage;
        boolean priority = wpt.isSelected();
        boolean hasPlannedArrival = wpt.hasTimeOfDay();
        boolean hasStopMinutes = wpt.hasDuration();
        // Returns without writing any extensions element when nothing applies.
        if (!hasCard && !priority && !hasPlannedArrival && !hasStopMinutes) return;

        sb.append("    <extensions>\n");
        if (hasCard) {
            sb.append("      <dmd:NavigationCard>\n")
                    .append("        <dmd:show>").append(show ? "true" : "false").append("</dmd:show>\n")
                    .append("        <dmd:distance>").append(distance).append("</dmd:distance>\n");
            if (hasMessage) {
                sb.append("        <dmd:message>").append(escapeXml(message)).append("</dmd:message>\n");
            }
            sb.append("      </dmd:NavigationCard>\n");
        }
        if (priority) {
            sb.append("      <dmd:Priority>true</dmd:Priority>\n");
        }
        if (hasPlannedArrival) {
            // The planned arrival is the time of day formatted by TimeUtils.formatMinutes.
            sb.append("      <dmd:PlannedArrival>")
                    .append(TimeUtils.formatMinutes(wpt.getTimeOfDay()))
                    .append("</dmd:PlannedArrival>\n");
        }
        if (hasStopMinutes) {
            sb.append("      <dmd:StopMinutes>").append(wpt.getDurationMinutes()).append("</dmd:StopMinutes>\n");
        }
        sb.append("    </extensions>\n");
    }

    // ---- Timestamp formatting (cached, synchronized) ----

    public static final SimpleDateFormat isoDateFormat;
    static {
        // The pattern writes a literal Z, and the UTC zone makes that literal accurate.
        // SimpleDateFormat is not thread-safe, and this shared public instance is guarded by
        // synchronizing on itself, which any other user must also do.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String formatTime(long epochMillis) {
        synchronized (isoDateFormat) {
            // Milliseconds are dropped, e.g. 1500 becomes "1970-01-01T00:00:01Z".
            return isoDateFormat.format(new Date(epochMillis));
        }
    }

    /** Paved percentage derived from the surface segments, or -1 when it can't be computed. */
    public static int findPavedIndex(List<RouteCandidate.Turn> segments, List<GpxPoint> points, double totalMeters) {
        // Returns -1 without segments, with fewer than two points, or with a non-positive total
        // length. totalMeters only acts as this gate.
        if (segments == null || segments.isEmpty() || points.size() < 2 || totalMeters <= 0) return -1;
        RouteSegmentUtils.ClassTotals totals = RouteSegmentUtils.summarizeClasses(segments, cumulativeDistances(points));
        // Segment classes are summarized over cumulative distances, and the percentage comes from
        // lowPercent only when the summary covers some distance.
        return totals.hasDistance() ? totals.lowPercent() : -1;
    }

    public static double[] cumulativeDistances(List<GpxPoint> points) {
        // The list must be non-empty, since result[0] is written unconditionally. For example,
        // three points 100 m apart give {0, 100, 200}.
        double[] result = new double[points.size()];
        result[0] = 0;
        for (int i = 1; i < points.size(); i++) {
            result[i] = result[i - 1] + haversineDistance(points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude(),
                    points.get(i).getLatitude(), points.get(i).getLongitude());
        }
        return result;
    }

    /** Distance (meters) along the route to the point nearest (lat, lon). */
    public static double distanceAlongRoute(double startLat, double startLon,
                                             List<GpxPoint> points, double[] cumulative) {
        // cumulative must be built from the same points list, so the nearest index is valid for
        // it.
        int startIdx = nearestPointIndex(startLat, startLon, points);
        return cumulative[startIdx];
    }

    /** Escapes the five XML special characters; null becomes an empty string. */
    public static String escapeXml(String value) {
        if (value == null) return "";
        // & is replaced first, so the entities added by later replacements are not escaped again,
        // e.g. "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    public static String emptyIfNull(String value) {
        return value != null ? value : "";
    }

    /**
     * Linear scan over all points. The strict < keeps the first of equally near points, and an
     * empty list returns 0.
     */
    private static int nearestPointIndex(double targetLat, double targetLon, List<GpxPoint> points) {
        double minDist = Double.MAX_VALUE;
        int bestIndex = 0;
        for (int i = 0; i < points.size(); i++) {
            double d = haversineDistance(targetLat, targetLon, points.get(i).getLatitude(), points.get(i).getLongitude());
            if (d < minDist) { minDist = d; bestIndex = i; }
        }
        return bestIndex;
    }
}
