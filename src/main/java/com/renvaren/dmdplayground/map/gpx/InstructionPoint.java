package com.renvaren.dmdplayground.map.gpx;

/**
 * A turn instruction pinned to a position on a route: what the map marks with a turn icon and
 * what a planner leg or a pre-rendered route carries. It is a {@link RouteInstruction} whose
 * offsets are the turn's latitude and longitude; a roundabout may carry its turn angle (the
 * instruction's distance, NaN when unknown); a slight turn among close turns is flagged as noise
 * (the instruction's alternate flag) and left out of roadbooks.
 */
public class InstructionPoint extends RouteInstruction {
    public enum InstructionType {
        LEFT, RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT,
        SHARP_LEFT, SHARP_RIGHT, KEEP_LEFT, KEEP_RIGHT,
        U_TURN, ROUNDABOUT, STRAIGHT, EXIT_RIGHT, EXIT_LEFT, DESTINATION,
        UNKNOWN
    }

    public InstructionPoint(double lat, double lon, String instruction) {
        super(lat, lon, instruction);
    }

    public double getLat() { return startOffset; }
    public double getLon() { return endOffset; }
    public InstructionType getType() { return InstructionType.valueOf(getTurnType().name()); }
    public boolean hasRoundaboutTurnAngle() { return hasDistance(); }
    public double getRoundaboutTurnAngleDeg() { return distance; }
    public boolean isSlightTurnNoise() { return alternate; }
}
