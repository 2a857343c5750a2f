package com.renvaren.dmdplayground.roadbook.generator;

import com.renvaren.dmdplayground.map.gpx.RouteInstruction;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;
import com.renvaren.dmdplayground.roadbook.openrally.WaypointType;

import java.util.Locale;

/**
 * Classification rules that map speeds, route instructions and authored
 * waypoints to roadbook notes (speed level, waypoint type, roundabout data).
 */
public abstract class RoadbookRules {

    /** Speed (km/h) level thresholds. */
    private static final double SPEED_L1 = 60.0;
    private static final double SPEED_L2 = 90.0;
    private static final double SPEED_L3 = 120.0;

    /** Band classification (0 = at/under L1, 3 = over L3). */
    public static int speedLevel(double kph) {
        // Thresholds are exclusive: exactly 60 gives 0, 90 gives 1 and 120 gives 2. NaN fails
        // every comparison and gives 0.
        if (kph > SPEED_L3) return 3;
        if (kph > SPEED_L2) return 2;
        if (kph > SPEED_L1) return 1;
        return 0;
    }

    // ---- result carrier ---------------------------------------------------

    /** A roadbook note: speed level, waypoint type and roundabout details. */
    public static final class NoteResult {
        /** Speed level 0..3. */
        public int level;
        /** Set for fuel / gas waypoints. */
        public boolean refuel;
        public boolean roundabout;
        /** Roundabout exit number; 0 if unknown. */
        public int exitNumber;
        /**
         * Defaults give a plain waypoint note at level 0 with no roundabout.
         */
        public WaypointType type = WaypointType.WAYPOINT;
        /** Roundabout exit angle; NaN if the instruction has none. */
        public double exitAngle = Double.NaN;
    }

    /**
     * Maps a route instruction and the current speed to a note. Sharp turns
     * raise the speed level to at least 1, roundabouts carry the exit number
     * and angle, and the destination becomes an ASS note.
     */
    public static NoteResult classifyInstruction(RouteInstruction instruction, double speedKph) {
        NoteResult result = new NoteResult();
        result.level = speedLevel(speedKph);
        if (instruction != null) {
            if (instruction.isSharpTurn()) {
                // Applied after the speed band, so a slow sharp turn gets level 1 while a higher
                // band is kept.
                result.level = Math.max(result.level, 1);
            }
            if (instruction.getType() == RouteInstruction.Type.ROUNDABOUT) {
                result.roundabout = true;
                result.exitNumber = parseExitNumber(instruction.getText());
                result.exitAngle = instruction.hasAngle() ? instruction.getAngle() : Double.NaN;
            }
            // Not else-if: both checks run, so one instruction could set roundabout data and ASS.
            if (instruction.getType() == RouteInstruction.Type.DESTINATION) {
                result.type = WaypointType.ASS;
            }
        }
        return result;
    }

    // ---- classifiers ------------------------------------------------------

    /** Maps a live speed to a band note; only 0..3 are ever emitted. */
    public static NoteResult classifySpeed(double kph) {
        NoteResult r = new NoteResult();
        r.level = speedLevel(kph);
        return r;
    }

    /**
     * Maps an authored waypoint to a note. Returns {@code null} for plain
     * waypoints so they stay silent.
     */
    public static NoteResult classifyWaypoint(TrackWaypoint wp) {
        if (wp == null) {
            return null;
        }
        String symRaw = wp.getDescription();
        String nameRaw = wp.getName();
        // Locale.US keeps the lowercasing independent of the device locale, so the English
        // keywords still match.
        String nameLower = nameRaw != null ? nameRaw.toLowerCase(Locale.US) : "";
        String sym = symRaw != null ? symRaw.toLowerCase(Locale.US) : "";
        NoteResult r = new NoteResult();
        // Checks run in order and the first match wins, so a fuel or gas marker overrides hazard
        // or flag wording. Only this check also reads the name; later ones read the description
        // alone.
        if (containsText(sym, "fuel") || containsText(sym, "gas")
                || containsText(nameLower, "fuel") || containsText(nameLower, "gas")) {
            r.refuel = true;
            r.type = WaypointType.WPC;
            return r;
        }
        if (containsText(sym, "danger") || containsText(sym, "hazard")
                || containsText(sym, "warning") || containsText(sym, "caution")
                || containsText(sym, "skull")) {
            r.level = 2;
            r.type = WaypointType.WPV;
            return r;
        }
        if (containsText(sym, "speed") && containsText(sym, "camera")) {
            r.level = 2;
            r.type = WaypointType.WPC;
            return r;
        }
        // Must stay ahead of the generic "flag" check below, which would otherwise turn green and
        // red flags into plain waypoints.
        if (containsText(sym, "start") || containsText(sym, "flag, green")
                || containsText(sym, "trailhead")) {
            r.type = WaypointType.DSS;
            return r;
        }
        if (containsText(sym, "finish") || containsText(sym, "flag, red")
                || containsText(sym, "destination")) {
            r.type = WaypointType.ASS;
            return r;
        }
        if (containsText(sym, "summit") || containsText(sym, "peak")
                || containsText(sym, "viewpoint")) {
            r.type = WaypointType.WPP;
            return r;
        }
        if (containsText(sym, "camp")) {
            r.type = WaypointType.WPC;
            return r;
        }
        // Water and generic markers still return a note, unlike the null at the end.
        if (containsText(sym, "water")) {
            r.type = WaypointType.WAYPOINT;
            return r;
        }
        if (containsText(sym, "flag") || containsText(sym, "pin")
                || containsText(sym, "waypoint")) {
            r.type = WaypointType.WAYPOINT;
            return r;
        }
        return null; // plain waypoint: no note
    }

    // ---- small helpers ----------------------------------------------------

    public static boolean containsText(String text, String needle) {
        // A null text never matches.
        return text != null && text.contains(needle);
    }

    /** Parses a 1-based roundabout exit number out of turn text; 0 if unknown. */
    public static int parseExitNumber(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // All digits in the text are joined before parsing, so "3rd exit" gives 3; a digit run
            // too long for an int throws and is caught below, giving 0.
            String digits = text.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                int n = Integer.parseInt(digits);
                // Exits are 1-based, so a parsed 0 counts as unknown.
                if (n >= 1) {
                    return n;
                }
            }
        } catch (NumberFormatException ignored) {
            // fall through
        }
        return 0;
    }
}
