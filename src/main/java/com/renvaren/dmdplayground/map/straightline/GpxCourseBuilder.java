package com.renvaren.dmdplayground.map.straightline;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extracts straight-line courses out of an imported GPX file.<br><br>
 *
 * <ul>
 * <li>waypoints that are enabled become one course in their file order</li>
 * <li>every route becomes a course; round trip routes are reversed</li>
 * <li>every pinned track becomes a course; highlighted tracks are reversed</li>
 * <li>frozen routes and all tracks are marked as {@link GpxCourse#priority priority}. Priority
 * just orders the courses, nothing else.</li>
 * </ul>
 *
 * Courses with more than {@value #MAX_COURSE_POINTS} points are cut and marked as truncated.
 */
public abstract class GpxCourseBuilder {


    /**
     * What a course was built from.
     */
    public enum CourseKind {
        WAYPOINTS,
        ROUTE,
        TRACK;

        /**
         * Returns a new array on each call, so callers may modify it.
         */
        public static CourseKind[] allKinds () {
            return new CourseKind[] { WAYPOINTS, ROUTE, TRACK };
        }
    }


    /**
     * Maximum number of points of a course; longer ones are cut.
     */
    private static final int MAX_COURSE_POINTS = 200;


    /**
     * One finished course.
     */
    public static final class GpxCourse {
        /** what it was built from */
        public final CourseKind kind;
        /** route key for routes, track name for tracks, null for waypoints */
        public final String name;
        /** the points in ride order */
        public final List<StraightLineCourse.Stop> stops;
        /** true for frozen routes and for tracks */
        public final boolean priority;
        /** the points were cut to the maximum count */
        public final boolean truncated;

        public GpxCourse(CourseKind kind, String name, List<StraightLineCourse.Stop> stops,
                         boolean priority, boolean truncated) {
            this.kind = kind;
            this.name = name;
            // The list is stored as given. When a course is not truncated, buildCourse passes the
            // caller's list through unchanged.
            this.stops = stops;
            this.priority = priority;
            this.truncated = truncated;
        }
    }


    /**
     * Builds all courses of this gpx. The priority content first, then the waypoints, then the rest.
     */
    public static List<GpxCourse> buildCourses (GpxFile file) {
        List<GpxCourse> flagged = new ArrayList<>();
        List<GpxCourse> unflagged = new ArrayList<>();

        // A null file gives an empty list, not null.
        if (file == null) return unflagged;

        // waypoints - in file order
        List<StraightLineCourse.Stop> waypoints = new ArrayList<>();
        if (file.getWaypoints() != null) {
            for (TrackWaypoint p : file.getWaypoints()) {
                // All enabled waypoints together form a single course.
                if (p == null || !p.isEnabled()) {
                    continue;
                }
                waypoints.add(new StraightLineCourse.Stop(
                        p.getLatitude(),
                        p.getLongitude(),
                        p.getName()));
            }
        }
        List<GpxCourse> result = new ArrayList<>();
        if (!waypoints.isEmpty()) {
            result.add(buildCourse(CourseKind.WAYPOINTS, null, waypoints, false));
        }

        // routes
        if (file.getRoutes() != null) {
            for (GpxRoute route : file.getRoutes()) {
                if (route == null) {
                    continue;
                }

                List<StraightLineCourse.Stop> routePoints = new ArrayList<>();
                for (GpxPoint p : route.getActivePoints()) {
                    routePoints.add(new StraightLineCourse.Stop(
                            p.getLatitude(),
                            p.getLongitude(),
                            p.getName()));
                }

                // round trips are reversed
                if (route.isRoundTrip()) {
                    // Reversal comes before truncation. A 300-point round trip keeps file points
                    // 299 down to 100.
                    Collections.reverse(routePoints);
                }

                if (routePoints.isEmpty()) continue;

                GpxCourse built = buildCourse(CourseKind.ROUTE,
                        route.getRouteKey(),
                        routePoints,
                        route.isFrozen());
                (built.priority ? flagged : unflagged).add(built);
            }
        }

        // tracks - only the pinned ones
        if (file.getTracks() != null) {
            for (GpxTrack t : file.getTracks()) {
                if (t == null || !t.isPinned() || t.getSegments() == null) {
                    continue;
                }

                List<StraightLineCourse.Stop> trackPoints = new ArrayList<>();

                // All segments join into one course, so the gap between two segments becomes a
                // straight leg.
                for (List<GpxPoint> segment : t.getSegments()) {

                    if (segment == null) {
                        continue;
                    }

                    for (GpxPoint p : segment) {
                        trackPoints.add(new StraightLineCourse.Stop(
                                p.getLatitude(),
                                p.getLongitude(),
                                p.getName()));
                    }
                }

                if (trackPoints.isEmpty()) {
                    continue;
                }

                if (t.isHighlighted()) {
                    Collections.reverse(trackPoints);
                }

                // Every pinned track counts as priority, whether or not it is highlighted.
                flagged.add(buildCourse(
                        CourseKind.TRACK,
                        t.getName(),
                        trackPoints,
                        true));
            }
        }

        // flagged ones first, then the waypoints, then the rest
        result.addAll(0, flagged);
        // Final order: frozen routes and tracks in file order, then waypoints, then the other
        // routes. Example: [frozen R1, track T1, waypoints, route R2].
        result.addAll(unflagged);
        return result;
    }


    /**
     * Builds one course, cutting it at the max course points.
     */
    public static GpxCourse buildCourse(CourseKind kind, String name,
                                         List<StraightLineCourse.Stop> stops, boolean priority) {
        // Only more than 200 points triggers a cut; exactly 200 is kept whole. The first 200 are
        // copied out of the sublist.
        final boolean truncated = stops.size() > MAX_COURSE_POINTS;

        final List<StraightLineCourse.Stop> courseStops = truncated
                ? new ArrayList<>(stops.subList(0, MAX_COURSE_POINTS))
                : stops;

        return new GpxCourse(kind, name, courseStops, priority, truncated);
    }



    /**
     * Whether this gpx holds anything that can become a course.
     */
    public static boolean hasCourseData(GpxFile file) {
        if (file == null) return false;
        if (file.getWaypoints() != null) {
            for (TrackWaypoint p : file.getWaypoints()) {
                if (p != null && p.isEnabled()) return true;
            }
        }
        if (file.getRoutes() != null) {
            for (GpxRoute r : file.getRoutes()) {
                // Like buildCourses, this checks only the active points.
                if (r != null && !r.getActivePoints().isEmpty()) return true;
            }
        }
        return hasFlaggedRoute(file);
    }

    /**
     * Whether there is a frozen route or a pinned track.
     */
    public static boolean hasFlaggedRoute(GpxFile file) {
        if (file == null) return false;
        if (file.getRoutes() != null) {
            for (GpxRoute r : file.getRoutes()) {
                if (r != null && r.isFrozen()) return true;
            }
        }
        if (file.getTracks() != null) {
            for (GpxTrack t : file.getTracks()) {
                // A pinned track counts even when it has no segments or points.
                if (t != null && t.isPinned()) return true;
            }
        }
        return false;
    }


}
