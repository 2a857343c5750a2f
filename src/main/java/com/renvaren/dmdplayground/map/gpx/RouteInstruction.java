/*
 * Holds one turn-by-turn maneuver: the constructor fixes two offsets and the instruction text, and
 * everything else is set afterwards through public fields or setters. Coordinate and distance
 * fields start as NaN, meaning "not set", and the has* methods test for that. getTurnType derives
 * a TurnType from the instruction text with parseTurn, so the turn kind is never stored
 * separately.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * Single turn-by-turn instruction
 */
public class RouteInstruction {
    public enum TurnType {
        LEFT, RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT,
        SHARP_LEFT, SHARP_RIGHT, KEEP_LEFT, KEEP_RIGHT,
        U_TURN, ROUNDABOUT, STRAIGHT, EXIT_RIGHT, EXIT_LEFT, DESTINATION,
        UNKNOWN
    }

    /**
     * Only stored and returned by getStartOffset; nothing in this class reads it for geometry.
     */
    public final double startOffset;  // Latitude of the turn
    public final double endOffset;    // Longitude of the turn
    /**
     * Input to parseTurn, which matches it exactly and case-sensitively.
     */
    public final String instruction;  // Original text, e.g. "left" or "Take exit 2"

    // "From" location of this maneuver
    public double fromLatitude = Double.NaN;
    /**
     * NaN marks an unset coordinate; each has*Location method requires both halves of its pair to
     * be set.
     */
    public double fromLongitude = Double.NaN;
    public double toLatitude = Double.NaN;
    public double toLongitude = Double.NaN;
    public double viaLatitude = Double.NaN;
    public double viaLongitude = Double.NaN;

    public String name;
    public String ref; // Road reference when available (e.g. "A409")
    public String destination;
    public String towards;
    public double pointLat = Double.NaN;
    public double pointLon = Double.NaN;
    /**
     * Elevation is optional; hasPoint does not check it.
     */
    public double pointEle = Double.NaN;
    public boolean waypoint;
    // Distance stored
    public double distance = Double.NaN;

    public boolean alternate;
    /**
     * Read and written through isFinal and setFinal.
     */
    public boolean clusteredNoise;

    // Location of the maneuver
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public boolean highlighted;

    public boolean highwayRamp;
    public String exitNumber;
    public String exitInfo;
    public boolean ferry;

    public String note;

    /**
     * Raw List; null and empty are treated alike by hasSubSteps.
     */
    public List subSteps;
    public boolean landmark;
    // Set by the router for a motorway maneuver, a fork, and the signed name of an exit
    public boolean motorway;
    public boolean fork;
    public String exitName;

    // Route leg index; -1 = unknown
    public int legIndex = -1;

    /**
     * Only these three values are final; all other state is mutable after construction.
     */
    public RouteInstruction(double startOffset, double endOffset, String instruction) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.instruction = instruction;
    }

    /** True when this instruction has valid geometry for map display. */
    public boolean hasLocation() {
        // Tests the maneuver location fields, not startOffset and endOffset.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    /** True when this instruction has an exact point. */
    public boolean hasPoint() {
        return !Double.isNaN(pointLat) && !Double.isNaN(pointLon);
    }

    /** True when this instruction has valid "from" geometry. */
    public boolean hasFromLocation() {
        return !Double.isNaN(fromLatitude) && !Double.isNaN(fromLongitude);
    }

    public boolean hasViaLocation() {
        return !Double.isNaN(viaLatitude) && !Double.isNaN(viaLongitude);
    }

    public boolean hasToLocation() {
        return !Double.isNaN(toLatitude) && !Double.isNaN(toLongitude);
    }

    public boolean hasDistance() {
        return !Double.isNaN(distance);
    }

    public boolean hasSubSteps() {
        // Copies the field to a local so the null test and the isEmpty call see the same list.
        List steps = this.subSteps;
        return steps != null && !steps.isEmpty();
    }

    public boolean hasLegIndex() {
        // Both 0 and the -1 "unknown" value count as no leg index here, while getLegIndex returns
        // the raw value.
        return legIndex > 0;
    }

    /** True when any of the descriptive details is set. */
    public boolean hasDetails() {
        // Exit number, exit info, motorway, fork and landmark values do not count as details.
        return name != null || ref != null || destination != null || towards != null || note != null
                || ferry || highwayRamp || hasSubSteps() || hasLegIndex();
    }

    // ==================== GETTERS ====================

    // Parse turn type from the instruction text
    public TurnType getTurnType() {
        return parseTurn(instruction);
    }

    public static TurnType parseTurn(String text) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (text == null) return TurnType.UNKNOWN;

        switch (text) {
            case "Route Destination":
            case "finish":
            case "destination": return TurnType.DESTINATION;

            case "left":         return TurnType.LEFT;
            case "right":        return TurnType.RIGHT;
            case "slight left":  return TurnType.SLIGHT_LEFT;
            case "slight right": return TurnType.SLIGHT_RIGHT;
            case "sharp left":   return TurnType.SHARP_LEFT;
            case "sharp right":  return TurnType.SHARP_RIGHT;
            case "keep left":    return TurnType.KEEP_LEFT;
            case "keep right":   return TurnType.KEEP_RIGHT;

            case "u-turn":       return TurnType.U_TURN;
            case "straight":     return TurnType.STRAIGHT;

            case "exit left":    return TurnType.EXIT_LEFT;
            case "exit right":   return TurnType.EXIT_RIGHT;

            default:
                // Any text starting with "Take exit", such as "Take exit 2", maps to ROUNDABOUT;
                // other unmatched text, including "Left" with a capital letter, gives UNKNOWN.
                if (text.startsWith("Take exit")) return TurnType.ROUNDABOUT;
                return RouteInstruction.TurnType.UNKNOWN;
        }
    }

    /** True when this maneuver is a highway on-ramp. */
    public boolean isHighwayRamp() { return highwayRamp; }

    /** Sub-step intersections, or null. */
    public List getSubSteps() { return subSteps; }

    public boolean isLandmark() { return landmark; }

    /** Route leg this instruction starts on, or -1 if unknown. */
    public int getLegIndex() { return legIndex; }

    public boolean isFerry() { return ferry; }

    public boolean isMotorway() { return motorway; }

    public boolean isFork() { return fork; }

    public String getExitName() { return exitName; }

    public boolean isAlternate() { return alternate; }
    /**
     * Returns the same flag as isAlternate.
     */
    public boolean hasAlternate() { return alternate; }

    /** Set with alternate when a slight turn sits in a cluster of close turns (saved as clusteredNoise). */
    public boolean isFinal() { return clusteredNoise; }
    /**
     * Writes clusteredNoise, the field isFinal reads.
     */
    public void setFinal(boolean clusteredNoise) { this.clusteredNoise = clusteredNoise; }

    public boolean isHighlighted() { return highlighted; }

    public boolean isWaypoint() { return waypoint; }

    public double getStartOffset() { return startOffset; }

    public double getEndOffset() { return endOffset; }

    public String getInstruction() { return instruction; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public double getFromLatitude() { return fromLatitude; }

    public double getFromLongitude() { return fromLongitude; }

    public double getToLatitude() { return toLatitude; }

    public double getToLongitude() { return toLongitude; }

    public double getViaLatitude() { return viaLatitude; }

    public double getViaLongitude() { return viaLongitude; }

    public double getPointLat() { return pointLat; }

    public double getPointLon() { return pointLon; }

    public double getPointEle() { return pointEle; }

    public double getDistance() { return distance; }

    public String getName() { return name; }

    public String getRef() { return ref; }

    public String getDestination() { return destination; }

    public String getTowards() { return towards; }

    public String getExitNumber() { return exitNumber; }

    public String getExitInfo() { return exitInfo; }

    public String getNote() { return note; }

    /** "ref · name" when both are set, else whichever is set, else null. */
    public String getDisplayName() {
        // Empty strings count as unset; ref "A409" with name "Main St" gives "A409 · Main St",
        // joined by a middle dot.
        boolean hasRef = ref != null && !ref.isEmpty();
        boolean hasName = name != null && !name.isEmpty();
        if (hasRef && hasName) {
            return ref + " \u00b7 " + name;
        }
        if (hasRef) {
            return ref;
        }
        if (hasName) {
            return name;
        }
        return null;
    }

    // ==================== SETTERS ====================

    public void setLocation(double latitude, double longitude) {
        // No validation; passing NaN for either value makes hasLocation false again.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setFromLocation(double fromLatitude, double fromLongitude) {
        this.fromLatitude = fromLatitude;
        this.fromLongitude = fromLongitude;
    }

    public void setToLocation(double toLatitude, double toLongitude) {
        this.toLatitude = toLatitude;
        this.toLongitude = toLongitude;
    }

    public void setViaLocation(double viaLatitude, double viaLongitude) {
        this.viaLatitude = viaLatitude;
        this.viaLongitude = viaLongitude;
    }

    /**
     * Elevation is stored as given; hasPoint depends only on latitude and longitude.
     */
    public void setPoint(double pointLat, double pointLon, double pointEle) {
        this.pointLat = pointLat;
        this.pointLon = pointLon;
        this.pointEle = pointEle;
    }

    public void setDistance(double distance) { this.distance = distance; }

    public void setLandmark(boolean landmark) { this.landmark = landmark; }

    public void setHighwayRamp(boolean highwayRamp) { this.highwayRamp = highwayRamp; }

    public void setFerry(boolean ferry) { this.ferry = ferry; }

    public void setAlternate(boolean alternate) { this.alternate = alternate; }

    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }

    public void setWaypoint(boolean waypoint) { this.waypoint = waypoint; }

    public void setName(String name) { this.name = name; }

    public void setRef(String ref) { this.ref = ref; }

    public void setDestination(String destination) { this.destination = destination; }

    public void setTowards(String towards) { this.towards = towards; }

    public void setExitNumber(String exitNumber) { this.exitNumber = exitNumber; }

    public void setExitInfo(String exitInfo) { this.exitInfo = exitInfo; }

    public void setNote(String note) { this.note = note; }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getSubSteps.
     */
    public void setSubSteps(List subSteps) { this.subSteps = subSteps; }

    /**
     * No range check; values of 0 or below make hasLegIndex false.
     */
    public void setLegIndex(int legIndex) { this.legIndex = legIndex; }

}
