package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a GPX route with user-defined waypoints and optionally a calculated route.
 * The user waypoints (stages/checkpoints) are defined in points.
 * The calculated route geometry is stored in calculatedPoints, with turn-by-turn instruction points.
 */
public class GpxRoute {

    private final String name;
    private final List<GpxPoint> points;
    private List<GpxPoint> calculatedPoints;
    private List<InstructionPoint> instructionPoints;
    private String color;
    private String routingProfile; // null = simple route, no routing
    private String adventureSettings; // adventure mode settings, null/empty = normal route
    private String originalRoutingProfile;
    private String foreignRoutingProfile;
    private boolean visible = true;
    private PreRenderedData preRendered; // pre-rendered block (null if none)
    private String userColor = null; // User-chosen route color (null = use GPX color)
    private boolean reversed = false; // User toggled route direction (B->A instead of A->B)
    private boolean progressLocked = false; // User locked the route's progress state
    private String description = null; // Optional free-text route description (null = none)
    private double routerTotalTimeSec = -1; // Router-reported total time in seconds (-1 = not yet calculated)
    private int routerTimeModel = ROUTER_TIME_LEGACY; // which time model produced routerTotalTimeSec (see ROUTER_TIME_LEGACY/CALIBRATED)
    /** Time model marker for legacy router times. */
    public static final int ROUTER_TIME_LEGACY = 0;
    /** Time model marker for calibrated router times; used by the one-argument setter. */
    public static final int ROUTER_TIME_CALIBRATED = 1;
    private boolean startIsRiderFix = false; // true = stage[0] is a GPS fix of the rider, not a planned waypoint

    private boolean straightLines = false; // stages joined by straight lines instead of routing
    private boolean staleLine = false; // the calculated line is kept from an earlier calculation

    private double distance = -1; // length of the calculated line in metres, as the router reports it (-1 = unknown)
    private boolean calcFailed = false; // last calculation failed
    private String calcFailReason = null; // reason of the last failure, null if none reported

    // ==================== ROUTING / CALCULATION ====================

    /**
     * True if this route has no calculated geometry, or its last calculation failed and left no
     * instructions.
     */
    public boolean needsRouting() {
        // A failed calculation that still left instructions does not count as needing routing.
        return !hasCalculatedRoute() || (calcFailed && !hasInstructions());
    }

    /**
     * True if a calculated (routed) geometry is available.
     */
    public boolean hasCalculatedRoute() {
        // An empty calculated list counts the same as none.
        return calculatedPoints != null && !calculatedPoints.isEmpty();
    }

    public GpxRoute(String name, List<GpxPoint> points) {
        // Without a color or routing profile, this is a simple route.
        this(name, points, null, null);
    }

    public GpxRoute(String name, List<GpxPoint> points, String color) {
        this(name, points, color, null);
    }

    public GpxRoute(String name, List<GpxPoint> points, String color, String routingProfile) {
        this.name = name;
        // A non-null list is held by reference, so edits made through getPoints(), such as
        // decimation, change this route.
        this.points = points != null ? points : new ArrayList<>();
        // This starts empty, so hasCalculatedRoute() is false until geometry is set. Both list
        // getters never return null, because the setters replace null with an empty list.
        this.calculatedPoints = new ArrayList<>();
        this.instructionPoints = new ArrayList<>();
        this.color = color;
        this.routingProfile = routingProfile;
    }

    public String getName() {
        return name;
    }

    public List<GpxPoint> getPoints() {
        return points;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getRoutingProfile() {
        return routingProfile;
    }

    public void setRoutingProfile(String routingProfile) {
        this.routingProfile = routingProfile;
    }

    /**
     * Adventure settings (null or empty = no adventure mode).
     */
    public String getAdventureSettings() {
        return adventureSettings;
    }

    public void setAdventureSettings(String adventureSettings) {
        this.adventureSettings = adventureSettings;
    }

    public boolean isAdventureMode() {
        return adventureSettings != null && !adventureSettings.isEmpty();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // ==================== CALCULATED ROUTE ====================

    public List<GpxPoint> getCalculatedPoints() {
        return calculatedPoints;
    }

    public void setCalculatedPoints(List<GpxPoint> calculatedPoints) {
        this.calculatedPoints = calculatedPoints != null ? calculatedPoints : new ArrayList<>();
    }

    /** The routed line (the calculated points), never null. */
    public List<GpxPoint> getRoutePoints() {
        return calculatedPoints;
    }

    /**
     * Returns the turn-by-turn instruction points of the calculated route.
     */
    public List<InstructionPoint> getInstructionPoints() {
        return instructionPoints;
    }

    /**
     * Sets the instruction points (null = empty list).
     */
    public void setInstructionPoints(List<InstructionPoint> instructionPoints) {
        this.instructionPoints = instructionPoints != null ? instructionPoints : new ArrayList<>();
    }

    /**
     * True if turn-by-turn instructions are available for this route.
     */
    public boolean hasInstructions() {
        return instructionPoints != null && !instructionPoints.isEmpty();
    }

    // ==================== ORIGINAL / FOREIGN PROFILE ====================

    public String getOriginalRoutingProfile() {
        return originalRoutingProfile;
    }

    public void setOriginalRoutingProfile(String originalRoutingProfile) {
        this.originalRoutingProfile = originalRoutingProfile;
    }

    public String getForeignRoutingProfile() {
        return foreignRoutingProfile;
    }

    public void setForeignRoutingProfile(String foreignRoutingProfile) {
        this.foreignRoutingProfile = foreignRoutingProfile;
    }

    // ==================== DESCRIPTION ====================

    /**
     * Optional free-text route description. It is stored trimmed, and a blank or null value is
     * stored as null.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // A whitespace-only value becomes null. Anything else is stored trimmed.
        this.description = (description != null && description.trim().isEmpty()) ? null : (description == null ? null : description.trim());
    }

    // ==================== USER COLOR ====================

    /**
     * User-chosen route line color (null = use the original GPX color).
     */
    public String getUserColor() {
        return userColor;
    }

    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    // ==================== REVERSED STATE ====================

    /**
     * True if the user toggled route direction via the reverse button.
     */
    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    // ==================== PROGRESS LOCKED STATE ====================

    /**
     * True if the user locked this route's progress state.
     */
    public boolean isProgressLocked() {
        return progressLocked;
    }

    public void setProgressLocked(boolean progressLocked) {
        this.progressLocked = progressLocked;
    }

    public boolean isStraightLines() { return straightLines; }
    public void setStraightLines(boolean straightLines) { this.straightLines = straightLines; }
    public boolean isStaleLine() { return staleLine; }
    public void setStaleLine(boolean staleLine) { this.staleLine = staleLine; }

    // ==================== CALCULATION FAILURE STATE ====================

    /**
     * True if the last route calculation failed.
     */
    public boolean isCalcFailed() {
        return calcFailed;
    }

    public void setCalcFailed(boolean calcFailed) {
        this.calcFailed = calcFailed;
    }

    /**
     * Why the last calculation failed; null when no reason was reported.
     */
    public String getCalcFailReason() {
        return calcFailReason;
    }

    public void setCalcFailReason(String calcFailReason) {
        this.calcFailReason = calcFailReason;
    }

    // ==================== PRE-RENDERED DATA ====================

    /**
     * Pre-calculated render block (null if none).
     */
    public PreRenderedData getPreRendered() {
        return preRendered;
    }

    public void setPreRendered(PreRenderedData preRendered) {
        this.preRendered = preRendered;
        // a geometry block carrying calculated points also stamps the server-baked hash
        if (preRendered != null && preRendered.isGeometryBlock() && preRendered.hasCalculatedPoints()) {
            serverBakedHash = preRendered.getHash();
        }
    }

    // ==================== ROUTE MATCH ====================

    /** Pre-rendered block read with the route (surface, timing, warnings, regulations), or null. */
    private RouteCandidate routeMatch;

    public RouteCandidate getRouteMatch() {
        return routeMatch;
    }

    /** The block the route was read with (its track info), or null. */
    public RouteCandidate getTrackInfo() {
        return routeMatch;
    }

    public void setRouteMatch(RouteCandidate routeMatch) {
        this.routeMatch = routeMatch;
        // a block carrying its hash and calculated points also stamps the server-baked hash
        if (routeMatch != null && routeMatch.hasProfile() && routeMatch.hasPoints()) {
            serverBakedHash = routeMatch.getProfile();
        }
    }

    // ==================== SERVER-BAKED GEOMETRY ====================

    /**
     * Hash of the geometry block that this route was baked against on the server. Empty = none.
     */
    private String serverBakedHash = "";

    public String getServerBakedHash() {
        return serverBakedHash;
    }

    public void setServerBakedHash(String serverBakedHash) {
        // Null is stored as "", so the getter never returns null.
        this.serverBakedHash = serverBakedHash != null ? serverBakedHash : "";
    }

    /** True if a server-baked hash is set. */
    public boolean hasServerBakedBlock() {
        return serverBakedHash != null && !serverBakedHash.isEmpty();
    }

    // ==================== ROUTER PLAN TIME ====================

    /**
     * Router-reported total time of the last calculated route in seconds (-1 = never calculated).
     */
    public double getRouterTotalTimeSec() {
        return routerTotalTimeSec;
    }

    /**
     * Stores a router time under {@link #ROUTER_TIME_CALIBRATED}.
     *
     * @param routerTotalTimeSec total time in seconds.
     */
    public void setRouterTotalTimeSec(double routerTotalTimeSec) {
        // The one-argument form always tags the time as calibrated. Use the two-argument form to
        // store a legacy time.
        setRouterTotalTimeSec(routerTotalTimeSec, ROUTER_TIME_CALIBRATED);
    }

    /**
     * Stores the router time together with the time model that produced it
     * ({@link #ROUTER_TIME_LEGACY} or {@link #ROUTER_TIME_CALIBRATED}).
     */
    public void setRouterTotalTimeSec(double routerTotalTimeSec, int timeModel) {
        this.routerTotalTimeSec = routerTotalTimeSec;
        this.routerTimeModel = timeModel;
    }

    /** The model that produced {@link #getRouterTotalTimeSec()} (see {@link #ROUTER_TIME_LEGACY}). */
    public int getRouterTimeModel() {
        return routerTimeModel;
    }

    // ==================== ENABLED POINTS ====================

    /**
     * Returns only the enabled user waypoints (null entries skipped). It iterates over a snapshot
     * copy of the list.
     */
    public java.util.List<GpxPoint> getEnabledPoints() {
        java.util.List<GpxPoint> enabled = new java.util.ArrayList<>();
        // The filter walks a copy of the list. The result holds the same point objects, not
        // copies.
        for (GpxPoint p : new java.util.ArrayList<>(points)) {
            if (p != null && p.isEnabled()) {
                enabled.add(p);
            }
        }
        return enabled;
    }

    /**
     * True when stage[0] is a real GPS fix of the rider rather than a planned waypoint.
     */
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public boolean isStartIsRiderFix() { return startIsRiderFix; }
    public void setStartIsRiderFix(boolean value) { this.startIsRiderFix = value; }

    // ==================== ORIGINAL INDEX ====================

    /**
     * Gives every user waypoint that has no originalIndex yet (negative) its list position.
     * Points that already have an index keep it.
     */
    public void initializeOriginalIndices() {
        for (int i = 0; i < points.size(); i++) {
            // Unlike getEnabledPoints, this loop does not skip nulls, so the list must not contain
            // null entries.
            if (points.get(i).getOriginalIndex() < 0) {
                points.get(i).setOriginalIndex(i);
            }
        }
    }
}
