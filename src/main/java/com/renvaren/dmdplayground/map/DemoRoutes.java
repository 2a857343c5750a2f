package com.renvaren.dmdplayground.map;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;
import com.renvaren.dmdplayground.map.gpx.RouteSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Builds a synthetic eastbound route with four demo instructions.
 */
public abstract class DemoRoutes {

    // Distances (metres) from the route start at which the four demo instructions sit.
    public static final double[] alertDistances = {500.0, 1000.0, 1500.0, 2000.0};

    /**
     * Builds a fully-populated demo route for "Nav Scopes".
     * <p>
     * The returned GpxFile is flagged as navigation and carries one RouteSession
     * "Nav Scope Demo" whose route points are a 2.5 km polyline of 61 points and
     * whose waypoints are the four demo instructions.
     *
     * @param lat  Latitude of the route.  The route runs east from the start point.
     * @param lon  Start longitude of the route.
     */
    public static GpxFile createDemoRoute(double lat, double lon) {
        List<GpxPoint> points = new ArrayList<>(61);
        // Metres per degree of longitude at this latitude
        double metersPerDegLon = Math.cos(Math.toRadians(lat)) * 111320.0;
        // 61 points in 60 equal steps of 2500 / 60 ≈ 41.7 m, so the last point lies 2.5 km east of
        // the start.
        for (int i = 0; i <= 60; i++) {
            points.add(new GpxPoint(lat, lon + i * 2500.0 / 60.0 / metersPerDegLon));
        }

        // Convert metres east of the start to a longitude
        DoubleUnaryOperator dLon = (distance) -> lon + distance / metersPerDegLon;

        List<RouteInstruction> demoInstructions = new ArrayList<>();

        // 0: 500 m — simple left
        RouteInstruction i0 = new RouteInstruction(lat, dLon.applyAsDouble(alertDistances[0]), "left");
        i0.setFerry(true);
        i0.setName("Main Street");
        // The location is set 25 m west of the point given to the constructor; each instruction
        // below repeats this.
        i0.setLocation(lat, dLon.applyAsDouble(alertDistances[0] - 25.0));
        demoInstructions.add(i0);

        // 1: 1000 m — right with sub-steps
        RouteInstruction i1 = new RouteInstruction(lat, dLon.applyAsDouble(alertDistances[1]), "right");
        i1.setHighwayRamp(true);
        i1.setName("Oak Avenue");
        i1.setLocation(lat, dLon.applyAsDouble(alertDistances[1] - 25.0));
        i1.setSubSteps(new ArrayList<>(Arrays.asList("through", "right")));
        demoInstructions.add(i1);

        // 2: 1500 m — numbered exit
        RouteInstruction i2 = new RouteInstruction(lat, dLon.applyAsDouble(alertDistances[2]), "Take exit 2");
        i2.setDistance(-45.0);
        i2.setName("Park Boulevard");
        i2.setLocation(lat, dLon.applyAsDouble(alertDistances[2] - 25.0));
        demoInstructions.add(i2);

        // 3: 2000 m — interstate exit with ref, destination and a 5-step sub-step list
        RouteInstruction i3 = new RouteInstruction(lat, dLon.applyAsDouble(alertDistances[3]), "exit right");
        i3.setName("I-95 N");
        i3.setRef("I-95");
        i3.setNote("339");
        i3.setDestination("Newark");
        i3.setTowards("I-78");
        i3.setLocation(lat, dLon.applyAsDouble(alertDistances[3] - 25.0));
        i3.setSubSteps(new ArrayList<>(Arrays.asList("through", "through", "through", "through;right", "right")));
        demoInstructions.add(i3);

        // ── Build wrapper objects ───────────────────────────────────────────────
        List<GpxPoint> sessionPoints = new ArrayList<>();

        // The session's own points are the start, one point per instruction at its location,
        // and the end: six points for four instructions.
        sessionPoints.add(points.get(0));

        for (int k = 0; k < demoInstructions.size(); k++) {
            sessionPoints.add(new GpxPoint(lat, dLon.applyAsDouble(alertDistances[k] - 25.0)));
        }

        sessionPoints.add(points.get(points.size() - 1));

        RouteSession session = new RouteSession("Nav Scope Demo", sessionPoints);
        session.setRoutePoints(points);
        session.setWaypoints(demoInstructions);
        session.setDetail("road-fast-all");

        GpxFile gpx = new GpxFile("Nav Scope Demo", "");
        gpx.setNavigation(true);
        gpx.getRoutes().add(session);

        return gpx;
    }

    /**
     * Returns the points of the first route in a GpxFile.
     * Falls back to an empty list if no route data is present.
     */
    public static List<GpxPoint> extractPoints(GpxFile gpxFile) {
        if (gpxFile == null || gpxFile.getRoutes().isEmpty()) return new ArrayList<>();
        // Assumes the first route is a RouteSession; any other type fails the cast.
        RouteSession rs = (RouteSession) gpxFile.getRoutes().get(0);
        // Uses the route points when hasPoints() is true, otherwise the session's own points.
        if (rs.hasPoints()) return rs.getRoutePoints();
        return rs.getPoints();
    }
}
