/*
 * Converts a parsed track item into an Open Rally Route. generate measures cumulative metres along
 * the track points and builds waypoints either from route instructions or from detected corners
 * and roundabouts. One mutable list then passes through start and finish marking, GPX waypoint
 * merging, sorting with partial distances, hazard notes and speed limits, before being copied into
 * the Route. Waypoint distances are kilometres while the cum array holds metres, so helpers
 * multiply or divide by 1000 when comparing. Images are base64 strings rendered by RoadbookImages.
 */
package com.renvaren.dmdplayground.roadbook.generator;

import android.content.Context;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.RouteCandidate;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;
import com.renvaren.dmdplayground.roadbook.openrally.Route;
import com.renvaren.dmdplayground.roadbook.openrally.Waypoint;
import com.renvaren.dmdplayground.roadbook.openrally.WaypointType;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Generates Open Rally waypoints from a parsed {@link RoadbookItem}.
 * <p>
 * Two modes:
 * <ul>
 *   <li><b>Instructions</b> ({@link RoadbookItem#hasInstructions()} true): every
 *       route instruction becomes a rally point; no automatic turn/roundabout
 *       detection.</li>
 *   <li><b>Plain track</b>: turns, hairpins and roundabouts are detected from
 *       geometry (a roundabout collapses to one point).</li>
 * </ul>
 * <p>
 * Both modes then merge GPX waypoints and apply notes such as
 * "Steep descent 28%" or "Unpaved 1.8 km", plus speed limits.
 */
public final class RoadbookGenerator {

    /**
     * Lower bound for a plain "Right"/"Left" in describeAngle: an angle of exactly 45 or less
     * reads as "Slight".
     */
    private static final double MIN_ARC_DEGREES = 45.0;

    public final Context context;

    public RoadbookGenerator(Context context) {
        this.context = context;
    }

    /**
     * A null item or fewer than two points gives an empty Route whose total distance is never set.
     */
    public Route generate(RoadbookItem item) {
        Route route = new Route();
        if (item == null) return route;

        List<GpxPoint> pts = item.getPoints();
        if (pts.size() < 2) return route;

        // cum[i] is metres from the first point to pts[i], so the last entry is the measured track
        // length.
        double[] cum = RouteGeometry.cumulativeDistances(pts);
        // The item's own total wins when positive; otherwise the measured length is used, e.g.
        // 12345 m gives 12.345 km.
        float totalKm = (float) ((item.getTotalDistance() > 0 ? item.getTotalDistance() : cum[cum.length - 1]) / 1000.0);
        route.setTotalDistance(totalKm);

        List<Waypoint> built;
        if (item.hasInstructions()) {
            built = buildFromWaypoints(item, pts, cum);
        } else {
            built = buildFromCorners(pts, cum);
        }

        // Start and finish are settled before GPX waypoints are merged, so a named GPX point
        // within 30 m of either merges into it instead of duplicating it.
        ensureStart(built, pts);
        ensureFinish(built, pts, cum);
        applyGpxWaypoints(built, pts, cum, item.getWaypoints());
        // Must follow every step that adds points, because it sorts the list and derives each
        // partial distance from the previous entry.
        computeIncrementalDistances(built);
        applySlopeAndSurfaceWarnings(built, item.getHazards());
        // Runs last and skips points that already have a limit, so an instruction's own speed
        // limit takes precedence over MAXSPEED events.
        applySpeedLimits(built, item.getSpeedChanges());

        for (Waypoint w : built) route.addWaypoint(w);
        return route;
    }

    /**
     * Instruction mode: every route instruction becomes a rally point carrying
     * its instruction text.
     */
    public final List<Waypoint> buildFromWaypoints(RoadbookItem item, List<GpxPoint> pts, double[] cum) {
        List<Waypoint> out = new ArrayList<>();
        List<RouteCandidate.SurfaceSegment> segments = item.getSurfaceSegments();
        boolean hasSegments = segments != null && !segments.isEmpty();
        // Seeds the previous surface from the segment at index 0, so the first instruction gets a
        // note only if it differs from the start. Without segments the start is assumed paved. A
        // null seed suppresses the first change.
        Boolean prevUnpaved = hasSegments ? findSurfaceUnpaved(segments, 0) : Boolean.FALSE;

        for (RouteInstruction ins : item.getInstructions()) {
            if (ins.isSkipped()) continue;
            // Snaps the instruction to its nearest track point to get a route distance; a negative
            // index drops the instruction.
            int idx = RouteGeometry.nearestIndex(pts, ins.getLatitude(), ins.getLongitude());
            if (idx < 0) continue;

            // 75 m of track on each side, used only for the sketch image when the rules choose no
            // compass.
            List<GpxPoint> segBefore = RouteGeometry.segment(pts, cum, idx, 75.0, false);
            List<GpxPoint> segAfter = RouteGeometry.segment(pts, cum, idx, 75.0, true);

            double inBearing = measureSegmentAngle(pts, cum, idx, false);
            double outBearing = measureSegmentAngle(pts, cum, idx, true);
            // Only the magnitude of the turn reaches the rules; the direction comes from the rules
            // result.
            double turnAngle = RouteGeometry.angleDifference(inBearing, outBearing);

            RoadbookRules.RuleResult rules = RoadbookRules.forInstruction(ins, Math.abs(turnAngle));

            // The point keeps the instruction's own coordinates, but its distance comes from the
            // snapped track point.
            Waypoint w = createPoint(ins.getLatitude(), ins.getLongitude(), cum[idx]);
            w.setHeading((int) Math.round(outBearing));
            w.setDanger(rules.danger);
            WaypointType ruleType = rules.type;
            // A rule result without a type falls back to a plain WAYPOINT.
            w.setType(ruleType != null ? ruleType : WaypointType.WAYPOINT);

            if (ins.hasSpeedLimit()) {
                int limit = ins.getSpeedLimit();
                w.setSpeedLimit(limit);
            }
            w.setInstruction(describeStep(ins));

            // Surface note, only when the surface changes
            String surfaceNote = null;
            // With segments, the surface comes from the segment covering the snapped index;
            // otherwise from the instruction's flag. A null result leaves prevUnpaved untouched,
            // so unknown stretches neither trigger nor reset a change.
            Boolean nowUnpaved = hasSegments ? findSurfaceUnpaved(segments, idx) : ins.isUnpaved();
            if (nowUnpaved != null) {
                // A note is written only on a transition, e.g. paved then unpaved yields "Surface:
                // " plus the segment's surface text.
                if (prevUnpaved != null && nowUnpaved.booleanValue() != prevUnpaved.booleanValue()) {
                    if (nowUnpaved) {
                        String s = hasSegments ? findSurface(segments, idx) : "unpaved";
                        surfaceNote = "Surface: " + s;
                    } else {
                        surfaceNote = "Surface: paved";
                    }
                    // Entering an unpaved stretch raises danger to at least 1; returning to paved
                    // never lowers it.
                    if (nowUnpaved) w.setDanger(Math.max(w.getDanger(), 1));
                }
                prevUnpaved = nowUnpaved;
            }

            String note = combineInstructionText(ins, surfaceNote);
            if (note != null) w.setNotes(note);

            // Image: compass arrow or sketch of the track around the point
            if (rules.useCompass) {
                applyTurnInstruction(w, rules.direction, rules.turnAngle);
            } else {
                applyCornerText(w, segBefore, segAfter, inBearing);
            }
            out.add(w);
        }
        return out;
    }

    /**
     * Plain-track mode: auto-detect roundabouts and turns/hairpins; turns inside
     * a roundabout are skipped.
     */
    public final List<Waypoint> buildFromCorners(List<GpxPoint> pts, double[] cum) {
        List<RouteGeometry.Turn> turns = RouteGeometry.detectTurns(pts, cum, 60.0, 35.0, 100.0);
        List<RouteGeometry.IndexRange> roundabouts = RouteGeometry.detectRoundabouts(pts, cum);
        List<Waypoint> out = new ArrayList<>();

        // Each roundabout becomes one point at its entry index. The turn is the difference between
        // the bearing into the entry and the bearing out of the exit, so it reflects the net
        // change of heading through the roundabout.
        for (RouteGeometry.IndexRange r : roundabouts) {
            GpxPoint seg = pts.get(r.startIndex);
            double inBearing = measureSegmentAngle(pts, cum, r.startIndex, false);
            double outBearing = measureSegmentAngle(pts, cum, r.endIndex, true);
            double turnAngle = RouteGeometry.angleDifference(inBearing, outBearing);

            Waypoint w = createPoint(seg.getLatitude(), seg.getLongitude(), cum[r.startIndex]);
            w.setHeading((int) Math.round(outBearing));
            // Roundabouts always get danger 1 and direction 0 for the compass image.
            w.setDanger(1);
            w.setType(WaypointType.WAYPOINT);
            w.setInstruction("Roundabout");
            applyTurnInstruction(w, 0, turnAngle);
            out.add(w);
        }

        for (RouteGeometry.Turn t : turns) {
            // Turns whose index lies inside any roundabout range, ends inclusive, are dropped so
            // the roundabout keeps a single point.
            if (isIndexInRanges(t.index, roundabouts)) continue;
            GpxPoint seg = pts.get(t.index);
            List<GpxPoint> segBefore = RouteGeometry.segment(pts, cum, t.index, 75.0, false);
            List<GpxPoint> segAfter = RouteGeometry.segment(pts, cum, t.index, 75.0, true);
            RoadbookRules.RuleResult r = RoadbookRules.forTurnAngle(t.absTurnAngle());

            Waypoint w = createPoint(seg.getLatitude(), seg.getLongitude(), cum[t.index]);
            w.setHeading((int) Math.round(t.outBearing));
            w.setDanger(r.danger);
            w.setType(r.type);
            // Text uses the signed angle, positive meaning right.
            w.setInstruction(describeAngle(t.turnAngle));
            applyCornerText(w, segBefore, segAfter, t.inBearing);
            out.add(w);
        }

        return out;
    }

    /**
     * The first point within 0.005 km (5 m) of the measured track end becomes the finish (ASS) and
     * keeps any non-empty instruction. Otherwise a new finish is appended at the last track point.
     * The comparison uses the measured length, not the item's reported total.
     */
    public final void ensureFinish(List<Waypoint> out, List<GpxPoint> pts, double[] cum) {
        GpxPoint last = pts.get(pts.size() - 1);
        double totalM = cum[cum.length - 1];
        for (Waypoint ep : out) {
            if (Math.abs(ep.getDistance() - totalM / 1000.0) < 0.005f) {
                ep.setType(WaypointType.ASS);
                if (ep.getInstruction() == null || ep.getInstruction().isEmpty()) ep.setInstruction("Finish");
                return;
            }
        }
        Waypoint w = createPoint(last.getLatitude(), last.getLongitude(), totalM);
        w.setType(WaypointType.ASS);
        w.setInstruction("Finish");
        out.add(w);
    }

    /**
     * The first point within the first 5 m becomes the start (DSS). Otherwise a new start is
     * inserted at the front of the list.
     */
    public final void ensureStart(List<Waypoint> out, List<GpxPoint> pts) {
        GpxPoint first = pts.get(0);
        for (Waypoint sp : out) {
            if (sp.getDistance() < 0.005f) {
                sp.setType(WaypointType.DSS);
                if (sp.getInstruction() == null || sp.getInstruction().isEmpty()) sp.setInstruction("Start");
                return;
            }
        }
        Waypoint w = createPoint(first.getLatitude(), first.getLongitude(), 0);
        w.setType(WaypointType.DSS);
        w.setInstruction("Start");
        out.add(0, w);
    }

    // ---- Instructions ----

    public final void applyTurnInstruction(Waypoint w, int dir, double turnAngle) {
        // The compass image uses the magnetic declination at the waypoint's own position; a null
        // image leaves any earlier image in place.
        String b64 = RoadbookImages.compassBase64(dir, RouteGeometry.magneticDeclination(w.getLatitude(), w.getLongitude()), turnAngle, DisplayUtils::getScaledPx);
        if (b64 != null) w.setImage(b64);
    }

    public final void applyCornerText(Waypoint w, List<GpxPoint> segBefore, List<GpxPoint> segAfter, double inBearing) {
        String b64 = RoadbookImages.trackBase64(segBefore, segAfter, inBearing, DisplayUtils::getScaledPx);
        if (b64 != null) w.setImage(b64);
    }

    /**
     * All thresholds are exclusive, e.g. 130 gives "Sharp right (hairpin)", -100 gives "Sharp
     * left", and 0 gives "Slight left" because right requires a positive angle.
     */
    public static String describeAngle(double a) {
        double abs = Math.abs(a);
        boolean right = a > 0;
        if (abs > 120) return (right ? "Sharp right (hairpin)" : "Sharp left (hairpin)");
        if (abs > 90) return (right ? "Sharp right" : "Sharp left");
        if (abs > MIN_ARC_DEGREES) return (right ? "Right" : "Left");
        return (right ? "Slight right" : "Slight left");
    }

    /**
     * Info and detail share one line, joined by a middle dot. The stop sign and the surface note
     * each start a new line. Returns null when nothing was added, so the caller leaves the notes
     * unset.
     */
    public static String combineInstructionText(RouteInstruction ins, String surfaceNote) {
        StringBuilder sb = new StringBuilder();
        if (ins.getInfo() != null) sb.append(ins.getInfo());
        if (ins.getDetail() != null) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(ins.getDetail());
        }
        if (ins.hasStopSign()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("STOP sign");
        }
        if (surfaceNote != null) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(surfaceNote);
        }
        if (sb.length() == 0) return null;
        return sb.toString();
    }

    /** Human text for a turn-by-turn step, e.g. "Roundabout, exit 2 onto ...". */
    public static String describeStep(RouteInstruction ins) {
        // A roundabout exit number parsed from the text is used when positive. Otherwise a
        // non-zero turn angle picks the bear direction by its sign, and the plain word is the last
        // fallback.
        if (ins.getManeuverType() == RouteInstruction.ManeuverType.ROUNDABOUT) {
            StringBuilder sb = new StringBuilder();
            int rdNum = RoadbookRules.exitNumber(ins.getText());
            if (rdNum > 0) {
                sb.append("Roundabout, exit ").append(rdNum);
            } else if (ins.hasTurnAngle() && ins.getTurnAngle() != 0) {
                sb.append("Roundabout, bear ").append(ins.getTurnAngle() >= 0 ? "right" : "left");
            } else {
                sb.append("Roundabout");
            }
            String onto = ins.getRoadName();
            if (onto != null) sb.append(" onto ").append(onto);
            return sb.toString();
        }
        // Non-roundabout steps start from the capitalized text. Null or empty text gives an empty
        // start, so the result may begin with " onto ".
        StringBuilder sb = new StringBuilder(capitalize(ins.getText()));
        if (ins.getManeuverType() == RouteInstruction.ManeuverType.EXIT_LEFT
                || ins.getManeuverType() == RouteInstruction.ManeuverType.EXIT_RIGHT) {
            // Exit manoeuvres append the exit label instead of the road name.
            String exitNum = ins.getExitLabel();
            if (exitNum != null && !exitNum.isEmpty()) sb.append(' ').append(exitNum);
        } else {
            String onto = ins.getRoadName();
            if (onto != null) sb.append(" onto ").append(onto);
        }
        return sb.toString();
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        // Locale.US keeps the upper-casing independent of the device locale.
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    // ---- GPX named waypoints / notes ----

    private static final double WAYPOINT_MERGE_DISTANCE_M = 30.0;

    /**
     * A GPX waypoint farther than 50 m from its nearest track point is ignored. Otherwise it
     * merges into the first existing point within 30 m in straight-line distance, or becomes a new
     * point. Points created earlier in this loop are in the list, so two GPX waypoints within 30 m
     * of each other also merge.
     */
    public final void applyGpxWaypoints(List<Waypoint> out, List<GpxPoint> pts, double[] cum, List<TrackWaypoint> gpxWpts) {
        if (gpxWpts == null || gpxWpts.isEmpty()) return;
        for (TrackWaypoint gw : gpxWpts) {
            int idx = RouteGeometry.nearestIndex(pts, gw.getLatitude(), gw.getLongitude());
            if (idx < 0) continue;
            if (RouteGeometry.distance(gw.getLatitude(), gw.getLongitude(),
                    pts.get(idx).getLatitude(), pts.get(idx).getLongitude()) > 50) continue;

            RoadbookRules.RuleResult rules = RoadbookRules.forWaypoint(gw);
            Waypoint existing = findWaypointNear(out, gw.getLatitude(), gw.getLongitude(), WAYPOINT_MERGE_DISTANCE_M);
            if (existing != null) {
                if (rules != null) {
                    // Merging only raises danger and only sets caution. The type is upgraded only
                    // from a plain WAYPOINT, so start, finish and rule types survive.
                    existing.setDanger(Math.max(existing.getDanger(), rules.danger));
                    if (rules.caution) existing.setCaution(true);
                    if (rules.type != null && rules.type != WaypointType.WAYPOINT
                            && existing.getType() == WaypointType.WAYPOINT) {
                        existing.setType(rules.type);
                    }
                }
                String note = noteText(gw);
                if (note != null) {
                    String curMsg = existing.getInstruction();
                    if (curMsg != null && !curMsg.isEmpty()) {
                        // The GPX name is appended to the existing instruction after an em dash.
                        note = curMsg + " \u2014 " + note;
                    }
                    existing.setInstruction(note);
                }
                applyGpxNote(existing, gw);
                continue;
            }

            // No existing point nearby: create a new one.
            Waypoint w = createPoint(gw.getLatitude(), gw.getLongitude(), cum[idx]);
            // A new point's heading is the bearing over roughly the next 75 m of track.
            w.setHeading((int) Math.round(measureSegmentAngle(pts, cum, idx, true)));
            if (rules != null) {
                w.setDanger(rules.danger);
                w.setCaution(rules.caution);
                if (rules.type != null) w.setType(rules.type);
            } else {
                w.setType(WaypointType.WAYPOINT);
            }
            // May be null when the GPX waypoint has neither a name nor a symbol.
            w.setInstruction(noteText(gw));
            if (gw.getComment() != null && !gw.getComment().isEmpty()) w.setNotes(gw.getComment());
            applyGpxNote(w, gw);
            out.add(w);
        }
    }

    /**
     * Name first, then symbol; empty strings count as absent.
     */
    public static String noteText(TrackWaypoint gw) {
        if (gw.getName() != null && !gw.getName().isEmpty()) return gw.getName();
        if (gw.getSymbol() != null && !gw.getSymbol().isEmpty()) return gw.getSymbol();
        return null;
    }

    /**
     * Skips a note that already exists as an exact whole line, so repeated hazards do not stack.
     */
    public static void appendNote(Waypoint w, String note) {
        if (note == null || note.isEmpty()) return;
        String cur = w.getNotes();
        if (cur != null && !cur.isEmpty()) {
            // Don't append a duplicate line
            for (String line : cur.split("\n")) {
                if (line.equals(note)) return;
            }
            w.setNotes(cur + "\n" + note);
        } else {
            w.setNotes(note);
        }
    }

    /**
     * Returns the first match in list order, not the nearest one.
     */
    public static Waypoint findWaypointNear(List<Waypoint> out, double lat, double lon, double maxM) {
        for (Waypoint w : out) {
            if (RouteGeometry.distance(w.getLatitude(), w.getLongitude(), lat, lon) <= maxM) return w;
        }
        return null;
    }

    /**
     * Unlike appendNote, the description is appended without a duplicate check. A flagged point
     * turns WAYPOINT, WPN or WPP into WPS and raises danger to at least 2. A positive radius sets
     * the open radius to at least 50, e.g. 30 gives 50 and 80 gives 80.
     */
    public static void applyGpxNote(Waypoint w, TrackWaypoint gw) {
        if (gw == null) return;
        String desc = gw.getDescription();
        boolean feat = gw.isFlagged();
        boolean descNote = desc != null && !desc.isEmpty();
        if (!feat && !descNote) return;

        if (descNote) {
            String curMsg = w.getNotes();
            if (curMsg != null && !curMsg.isEmpty()) w.setNotes(curMsg + "\n" + desc);
            else w.setNotes(desc);
        }

        if (feat) {
            // Flagged point: promote plain waypoints to WPS and raise the danger level.
            WaypointType cur = w.getType();
            if (cur == WaypointType.WAYPOINT || cur == WaypointType.WPN
                    || cur == WaypointType.WPP) {
                w.setType(WaypointType.WPS);
            }
            w.setDanger(Math.max(w.getDanger(), 2));
        }

        int radius = gw.getRadius();
        if (radius > 0) w.setOpenRadius(Math.max(50.0f, radius));
    }

    // ---- Surface / slope segment utilities ----

    /**
     * Attaches slope and unpaved-stretch notes to the waypoint closest (within
     * 60 m of route distance) to each hazard, raising its danger level.
     */
    public static void applySlopeAndSurfaceWarnings(List<Waypoint> out, List<RouteCandidate.Landmark> landmarks) {
        if (landmarks == null || landmarks.isEmpty()) return;
        for (RouteCandidate.Landmark lm : landmarks) {
            String msg;
            int danger = 1;
            // Danger rises with the absolute grade: below 20 gives 1, 20 up to 25 gives 2, and 25
            // or more gives 3. A grade of -28 gives "Steep descent 28%" with danger 3.
            if ("SLOPE".equals(lm.kind)) {
                double absPct = Math.abs(lm.grade);
                if (absPct >= 25) danger = 3;
                else if (absPct >= 20) danger = 2;
                msg = "Steep " + (lm.grade < 0 ? "descent" : "climb") + " " + Math.round(absPct) + "%";
            } else if ("UNPAVED".equals(lm.kind)) {
                double len = lm.length;
                if (len >= 1000) {
                    // Rounds to one decimal kilometre and drops a whole ".0": 1849 m gives 1.8 km,
                    // 2000 m gives "2 km".
                    double km = Math.round(len / 100.0) / 10.0;
                    msg = "Unpaved " + (km == Math.floor(km) ? String.valueOf((int) km) : String.valueOf(km)) + " km";
                } else {
                    msg = "Unpaved " + Math.round(len) + " m";
                }
            } else {
                continue;
            }
            // Matching uses route distance, not position; a hazard with no point within 60 m is
            // dropped.
            Waypoint best = findClosestWaypoint(out, lm.distance, 60.0);
            if (best != null) {
                best.setDanger(Math.max(best.getDanger(), danger));
                appendNote(best, msg);
            }
        }
    }

    /** Gives each waypoint without a speed limit the last MAXSPEED value at or before it. */
    public static void applySpeedLimits(List<Waypoint> out, List<RouteCandidate.RoadEvent> events) {
        if (events == null || events.isEmpty()) return;
        List<RouteCandidate.RoadEvent> limits = new ArrayList<>();
        for (RouteCandidate.RoadEvent ev : events) {
            if ("MAXSPEED".equals(ev.kind) && ev.value > 0) limits.add(ev);
        }
        if (limits.isEmpty()) return;
        // Ascending order lets the inner loop stop at the first event beyond a waypoint.
        limits.sort((first, second) -> Double.compare(first.distance, second.distance));
        for (Waypoint w : out) {
            if (w.getSpeedLimit() > 0) continue;
            double distM = w.getDistance() * 1000.0;
            int limit = 0;
            for (RouteCandidate.RoadEvent ev : limits) {
                // The limit ends as the last event at or before the waypoint, e.g. with events at
                // 0 m (50) and 800 m (90), a point at 0.5 km gets 50. Points before the first
                // event get none.
                if (!(ev.distance <= distM)) break;
                limit = ev.value;
            }
            if (limit > 0) w.setSpeedLimit(limit);
        }
    }

    /**
     * Ties keep the earlier point because the comparison is strict.
     */
    public static Waypoint findClosestWaypoint(List<Waypoint> out, double targetDistM, double maxDistM) {
        Waypoint best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Waypoint w : out) {
            double d = Math.abs(w.getDistance() * 1000.0 - targetDistM);
            if (d <= maxDistM && d < bestDiff) {
                best = w;
                bestDiff = d;
            }
        }
        return best;
    }

    public static void computeIncrementalDistances(List<Waypoint> out) {
        // After sorting, each partial distance is the gap to the previous point, and the first
        // point's partial equals its own distance.
        out.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        float prev = 0;
        for (Waypoint w : out) {
            float inc = w.getDistance() - prev;
            if (inc < 0) inc = 0;
            w.setPartialDistance(inc);
            prev = w.getDistance();
        }
    }

    /**
     * The first segment covering the index supplies its surface, else its description, else
     * "unpaved". "unpaved" is also returned when no segment covers the index.
     */
    public static String findSurface(List<RouteCandidate.SurfaceSegment> segments, int idx) {
        for (RouteCandidate.SurfaceSegment t : segments) {
            if (idx >= t.startIndex && idx <= t.endIndex) {
                if (t.surface != null && !t.surface.isEmpty()) return t.surface;
                if (t.description != null && !t.description.isEmpty()) return t.description;
                return "unpaved";
            }
        }
        return "unpaved";
    }

    public static boolean isIndexInRanges(int idx, List<RouteGeometry.IndexRange> ranges) {
        for (RouteGeometry.IndexRange r : ranges) {
            if (idx >= r.startIndex && idx <= r.endIndex) return true;
        }
        return false;
    }

    /**
     * Null means no segment covers the index, which buildFromWaypoints treats as an unknown
     * surface.
     */
    public static Boolean findSurfaceUnpaved(List<RouteCandidate.SurfaceSegment> segments, int idx) {
        for (RouteCandidate.SurfaceSegment t : segments) {
            if (idx >= t.startIndex && idx <= t.endIndex) return !t.paved;
        }
        return null;
    }

    /**
     * The bearing is taken over about 75 m of track instead of the next point, so small wiggles do
     * not skew it. When the search does not move, the adjacent point is used, clamped to the list
     * bounds.
     */
    public static double measureSegmentAngle(List<GpxPoint> pts, double[] cum, int idx, boolean outgoing) {
        int n = 75;
        if (outgoing) {
            int effEnd = findIndexForward(cum, idx, n);
            if (effEnd == idx) effEnd = Math.min(idx + 1, pts.size() - 1);
            GpxPoint a = pts.get(idx);
            GpxPoint b = pts.get(effEnd);
            return RouteGeometry.bearing(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        } else {
            int effStart = findIndexBackward(cum, idx, n);
            if (effStart == idx) effStart = Math.max(idx - 1, 0);
            GpxPoint a = pts.get(effStart);
            GpxPoint b = pts.get(idx);
            return RouteGeometry.bearing(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        }
    }

    /**
     * Returns the first index whose distance reaches start + target, or the last index. With cum
     * [0, 40, 90, 150], start 0 and target 75, it returns 2.
     */
    public static int findIndexForward(double[] cum, int startIdx, double targetM) {
        double targetCum = cum[startIdx] + targetM;
        int i = startIdx;
        while (i < cum.length - 1 && cum[i] < targetCum) i++;
        return i;
    }

    /**
     * Walks back to the first index at or below start - target, or 0. With cum [0, 40, 90, 150],
     * start 3 and target 75, the target is 75, cum[2]=90 is still above it, and the result is 1.
     */
    public static int findIndexBackward(double[] cum, int startIdx, double targetM) {
        double targetCum = cum[startIdx] - targetM;
        int i = startIdx;
        while (i > 0 && cum[i] > targetCum) i--;
        return i;
    }

    // ---- Waypoint builder ----

    public final Waypoint createPoint(double lat, double lon, double distanceToStart) {
        Waypoint w = new Waypoint();
        w.setLatitude(lat);
        w.setLongitude(lon);
        // Metres to kilometres. The default radii of 50 open and 20 clear may later be raised by
        // applyGpxNote.
        w.setDistance((float) (distanceToStart / 1000.0));
        w.setOpenRadius(50);
        w.setClearRadius(20);
        return w;
    }

}
