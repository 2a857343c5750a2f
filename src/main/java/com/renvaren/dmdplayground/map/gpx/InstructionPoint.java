package com.renvaren.dmdplayground.map.gpx;

/**
 * A turn instruction pinned to a position on a route: what the map marks with a turn icon and
 * what a planner leg or a pre-rendered route carries. A roundabout may carry its turn angle
 * (NaN when unknown); a slight turn among close turns is flagged as noise and left out of
 * roadbooks.
 */
public class InstructionPoint {
    public enum InstructionType {
        LEFT, RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT,
        SHARP_LEFT, SHARP_RIGHT, KEEP_LEFT, KEEP_RIGHT,
        U_TURN, ROUNDABOUT, STRAIGHT, EXIT_RIGHT, EXIT_LEFT, DESTINATION,
        UNKNOWN
    }

    private final double lat;
    private final double lon;
    private final InstructionType type;
    private final String instruction;
    private final double roundaboutTurnAngleDeg;
    private final boolean slightTurnNoise;

    public InstructionPoint(double lat, double lon, InstructionType type, String instruction,
                            double roundaboutTurnAngleDeg, boolean slightTurnNoise) {
        this.lat = lat;
        this.lon = lon;
        this.type = type == null ? InstructionType.UNKNOWN : type;
        this.instruction = instruction;
        this.roundaboutTurnAngleDeg = roundaboutTurnAngleDeg;
        this.slightTurnNoise = slightTurnNoise;
    }

    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public InstructionType getType() { return type; }
    public String getInstruction() { return instruction; }
    public boolean hasRoundaboutTurnAngle() { return !Double.isNaN(roundaboutTurnAngleDeg); }
    public double getRoundaboutTurnAngleDeg() { return roundaboutTurnAngleDeg; }
    public boolean isSlightTurnNoise() { return slightTurnNoise; }
}
