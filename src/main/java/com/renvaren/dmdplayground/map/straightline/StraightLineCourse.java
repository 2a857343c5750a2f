package com.renvaren.dmdplayground.map.straightline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model behind "Straight Lines".<br><br>
 *
 * A course is an ordered list of points and the index of the next one. There is no routing
 * involved: each leg runs straight from its start to the next point. The leg starts where the
 * rider was when the point was selected, or at the previously reached point.<br><br>
 *
 * Positions are passed in as plain doubles.
 */

public final class StraightLineCourse {

    /**
     * Default arrival radius in meters. Once the rider is this close to a point, it counts as
     * reached and the next leg takes over.
     */
    public static final int DEFAULT_ARRIVAL_RADIUS_M = 50;

    /**
     * Both bounds are applied by clampArrivalRadius. The constructor clamps too, so a radius from
     * storage or a caller outside 20..500 ends up at the nearest bound.
     */
    public static final int MIN_ARRIVAL_RADIUS_M = 20;
    public static final int MAX_ARRIVAL_RADIUS_M = 500;

    /**
     * Earth radius in meters, mean value.
     */
    private static final double EARTH_RADIUS_M = 6371008.8;


    /**
     * One point of the course.
     */
    public static final class Stop {
        public final double lat;
        public final double lon;
        /** optional name, may be null */
        public final String name;

        public Stop(double lat, double lon, String name) {
            this.lat = lat;
            this.lon = lon;
            this.name = name;
        }

        public boolean hasName() {
            return name != null && !name.trim().isEmpty();
        }
    }

    /**
     * Everything a screen needs to know about the current leg.
     */
    public static final class Progress {
        /** index of the next stop. stays at the last stop once the course is finished */
        public final int nextIndex;
        public final int totalStops;
        /** bearing from the rider towards the next stop in °, 0 = north */
        public final double bearing;
        /** straight linear distance to the next stop, in meters. 0 once finished */
        public final double distanceToNext;
        /** across track distance - how far left/right of the straight line from the leg start to the next stop */
        public final double crossTrack;
        /** distance to the next stop plus all legs yet to come, in meters. 0 once finished */
        public final double distanceRemaining;
        /** index of a stop which was just reached, otherwise -1 */
        public final int reachedIndex;
        public final boolean finished;

        public Progress(int nextIndex, int totalStops, double bearing, double distanceToNext,
                 double crossTrack, double distanceRemaining, int reachedIndex, boolean finished) {
            this.nextIndex = nextIndex;
            this.totalStops = totalStops;
            this.bearing = bearing;
            this.distanceToNext = distanceToNext;
            this.crossTrack = crossTrack;
            this.distanceRemaining = distanceRemaining;
            this.reachedIndex = reachedIndex;
            this.finished = finished;
        }
    }


    public final List<Stop> stops;
    public final int arrivalRadius;

    public int nextIndex;

    /** the anchor of the current leg - where the leg was started */
    public double legLat;
    public double legLon;

    public boolean finished;


    public StraightLineCourse(List<Stop> stops, int arrivalRadius, int nextIndex,
                              double legLat, double legLon, boolean finished) {
        // The stops are copied and then wrapped, so later changes to the caller's list don't move
        // any stops, and getStops hands out a read-only view. nextIndex is not checked here.
        // update and progressAt index stops with it directly, so it must be in 0..size-1.
        this.stops = Collections.unmodifiableList(new ArrayList<>(stops));
        this.arrivalRadius = clampArrivalRadius(arrivalRadius);
        this.nextIndex = nextIndex;
        this.legLat = legLat;
        this.legLon = legLon;
        this.finished = finished;
    }


    /**
     * Clamps a given arrival radius to the allowed range.
     */
    public static int clampArrivalRadius(int radius) {
        // Example: 5 gives 20, 800 gives 500, and 50 stays 50.
        return Math.max(MIN_ARRIVAL_RADIUS_M, Math.min(MAX_ARRIVAL_RADIUS_M, radius));
    }


    /**
     * Creates a fresh course from the given stops. The first leg starts at the rider position.
     */
    public static StraightLineCourse create(List<Stop> stops, int arrivalRadius,
                                            double currentLat, double currentLon) {
        // A course needs at least one stop, and null means there is nothing to start.
        if (stops == null || stops.isEmpty()) return null;
        return new StraightLineCourse(stops, arrivalRadius, 0, currentLat, currentLon, false);
    }


    /**
     * Restores a course from the json block written by {@link #toJson()}.
     */
    public static StraightLineCourse fromJson (JSONObject json) {
        if (json == null) return null;

        JSONArray arr = json.optJSONArray("stops");
        if (arr == null || arr.length() == 0) return null;

        List<Stop> stops = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject stop = arr.optJSONObject(i);
            // Entries that are not objects, or that lack a numeric lat or lon, are skipped instead
            // of failing the whole restore. Skipping shifts the later indexes, so "next" can then
            // point at a different stop than the one that was saved.
            if (stop == null) continue;

            double lat = stop.optDouble("lat", Double.NaN);
            double lon = stop.optDouble("lon", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon)) continue;

            // Only a present key gives a name. A missing key stays null, which matches toJson
            // leaving null names out.
            String name = stop.has("name") ? stop.optString("name") : null;
            stops.add(new Stop(lat, lon, name));
        }

        if (stops.isEmpty()) return null;

        // Keeps the stored index inside the list. For example, next = 7 with 3 stops gives 2, and
        // -1 gives 0.
        int nIndex = Math.max(0, Math.min(stops.size() - 1, json.optInt("next", 0)));

        // if legLat / legLon are missing, the leg starts at the first point
        double legLat = json.optDouble("legLat", stops.get(0).lat);
        double legLon = json.optDouble("legLon", stops.get(0).lon);

        // arrivalM is clamped by the constructor, like any other radius.
        return new StraightLineCourse(stops, json.optInt("arrivalM", DEFAULT_ARRIVAL_RADIUS_M),
                nIndex, legLat, legLon, json.optBoolean("finished", false));
    }


    public JSONObject toJson () throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray arr = new JSONArray();
        for (Stop stop : stops) {
            JSONObject o = new JSONObject();
            o.put("lat", stop.lat);
            o.put("lon", stop.lon);
            // Null names are left out, so fromJson restores them as null.
            if (stop.name != null) o.put("name", stop.name);
            arr.put(o);
        }

        json.put("stops", arr);
        json.put("arrivalM", arrivalRadius);
        json.put("next", nextIndex);
        json.put("legLat", legLat);
        json.put("legLon", legLon);
        json.put("finished", finished);

        return json;
    }


    /**
     * Total length in meters of the path through the given stops, in their order.
     */
    public static double pathLength (List<Stop> stops) {
        double total = 0.0;
        // Starts at 1 because n stops make n-1 legs. Zero or one stop gives 0.
        for (int i = 1; i < stops.size(); i++) {
            Stop from = stops.get(i - 1);
            Stop to = stops.get(i);
            total += distance(from.lat, from.lon, to.lat, to.lon);
        }
        return total;
    }

    /**
     * Returns a copy of the stops in which the stop at {@code index} is swapped with the one
     * {@code offset} places away. An out-of-range swap leaves the copy unchanged.
     */
    public static List<Stop> moveStop (List<Stop> stops, int index, int offset) {
        List<Stop> moved = new ArrayList<>(stops);
        // offset may be negative: index 2 with offset -1 swaps stops 2 and 1. This is a swap, not
        // a shift, so with |offset| > 1 the stops in between stay where they are.
        int target = offset + index;
        if (index >= 0 && index < moved.size() && target >= 0 && target < moved.size()) {
            Collections.swap(moved, index, target);
        }
        return moved;
    }

    /**
     * Returns a reversed copy of the stops.
     */
    public static List<Stop> reversed (List<Stop> stops) {
        ArrayList<Stop> copy = new ArrayList<>(stops);
        Collections.reverse(copy);
        return copy;
    }

    /**
     * Orders the stops greedily: starting at the given position, always the nearest remaining
     * stop comes next.
     */
    public static List<Stop> sortByNearest (List<Stop> stops, double startLat, double startLon) {
        List<Stop> remaining = new ArrayList<>(stops);
        List<Stop> sorted = new ArrayList<>(stops.size());
        // Each round scans every remaining stop, so the work grows with the square of the stop
        // count. On equal distances the earlier stop wins, because the comparison is a strict <.
        while (!remaining.isEmpty()) {
            double best = Double.MAX_VALUE;
            int bestIndex = 0;
            for (int i = 0; i < remaining.size(); i++) {
                double dist = distance(startLat, startLon, remaining.get(i).lat, remaining.get(i).lon);
                if (dist < best) {
                    bestIndex = i;
                    best = dist;
                }
            }
            Stop nearest = remaining.remove(bestIndex);
            sorted.add(nearest);
            // The next search measures from the stop just chosen, not from the original start
            // position.
            startLat = nearest.lat;
            startLon = nearest.lon;
        }
        return sorted;
    }



    /**
     * Advances the course with the current rider position.<br><br>
     *
     * @return the progress of the current leg. {@link Progress#reachedIndex} indicates a stop
     * which was just reached (arrival radius entered).
     */
    public Progress update (double currentLat, double currentLon) {
        int reachedIndex = -1;

        if (!finished) {
            Stop next = stops.get(nextIndex);

            // The check covers only the current next stop. At most one stop is reached per call,
            // so stops whose radii overlap take one update each.
            if (distance(currentLat, currentLon, next.lat, next.lon) <= arrivalRadius) {
                reachedIndex = nextIndex;

                // On the last stop nextIndex and the leg anchor stay unchanged. The finished
                // course still has a valid stop for progressAt and currentStop.
                if (nextIndex == stops.size() - 1) {
                    // this was the last point - the course is done
                    finished = true;
                }
                else {
                    // the next leg starts at the reached point
                    legLat = next.lat;
                    legLon = next.lon;
                    nextIndex++;
                }
            }
        }

        return progressAt(currentLat, currentLon, reachedIndex);
    }


    /**
     * Progress without advancing the course.
     */
    public Progress currentProgress (double currentLat, double currentLon) {
        return progressAt(currentLat, currentLon, -1);
    }


    public final Progress progressAt (double currentLat, double currentLon, int reachedIndex) {
        // nextIndex is never past the last stop, including once the course is finished.
        Stop next = stops.get(nextIndex);

        double toNext = distance(currentLat, currentLon, next.lat, next.lon);
        double remaining = toNext;

        // everything after the next stop is still on the way - all points onwards
        for (int i = nextIndex + 1; i < stops.size(); i++) {
            Stop a = stops.get(i - 1);
            Stop b = stops.get(i);
            remaining += distance(a.lat, a.lon, b.lat, b.lon);
        }

        // a finished course has no distance left
        if (finished) {
            toNext = 0;
            remaining = 0;
        }

        return new Progress(nextIndex, stops.size(),
                bearing(currentLat, currentLon, next.lat, next.lon), toNext,
                crossTrackDistance(legLat, legLon, next.lat, next.lon, currentLat, currentLon),
                remaining, reachedIndex, finished);
    }

    public boolean isFinished () {
        return finished;
    }

    /** The point which is currently heading for. On the last point this stays that one. */
    public Stop currentStop () {
        return stops.get(Math.min(nextIndex, stops.size() - 1));
    }

    public List<Stop> getStops () {
        return stops;
    }

    /** Start point of the current leg. */
    public double getLegLat () {
        return legLat;
    }

    public double getLegLon () {
        return legLon;
    }

    /**
     * Jumps one point back - e.g. to correct a point which was entered by mistake. The new leg
     * starts where the rider is now. Once finished, the course is reactivated at its last point.<br><br>
     *
     * @return false when there is no point to go back to
     */
    public boolean stepBack (double currentLat, double currentLon) {
        // When finished, idx becomes size-1 and the last stop is active again. At index 0 it
        // becomes -1 and nothing is changed.
        int idx = finished ? stops.size() : nextIndex;
        idx--;

        if (idx < 0) return false;

        nextIndex = idx;
        finished = false;
        legLat = currentLat;
        legLon = currentLon;
        return true;
    }

    /**
     * Jumps one point ahead - without entering the arrival radius first. The new leg starts where
     * the rider is now.<br><br>
     *
     * @return false when there is no further point
     */
    public boolean stepForward (double currentLat, double currentLon) {
        // Stepping can never pass the last stop. The course finishes only when update reaches that
        // stop.
        if (finished || nextIndex >= stops.size() - 1) return false;

        nextIndex++;
        legLat = currentLat;
        legLon = currentLon;
        return true;
    }




    /**
     * Great circle distance in meters between two points.
     */
    public static double distance (double lat1, double lon1, double lat2, double lon2) {
        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);
        double dLat = rlat2 - rlat1;
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(rlat1) * Math.cos(rlat2) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine form. atan2 keeps the result stable for very short and for near-antipodal
        // distances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return EARTH_RADIUS_M * c;
    }

    /**
     * Initial bearing in ° from point 1 towards point 2 (0 = north, clockwise).
     */
    public static double bearing (double lat1, double lon1, double lat2, double lon2) {
        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);

        double x = Math.sin(dLon) * Math.cos(rlat2);
        double y = Math.cos(rlat1) * Math.sin(rlat2) -
                Math.sin(rlat1) * Math.cos(rlat2) * Math.cos(dLon);

        // atan2 returns -180..180, and this maps it into 0..360. For example, -90 becomes 270.
        return (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
    }

    /**
     * Across track distance in meters - how far the given point is off the straight line between
     * point 1 and point 2 (on the sphere).
     */
    public static double crossTrackDistance (double lat1, double lon1, double lat2, double lon2,
                                             double latP, double lonP) {
        // The direction between two nearly identical points is meaningless, so legs shorter than 1
        // m report 0.
        if (distance(lat1, lon1, lat2, lon2) < 1) return 0; // degenerate leg

        double d13 = distance(lat1, lon1, latP, lonP) / EARTH_RADIUS_M;
        double t13 = Math.toRadians(bearing(lat1, lon1, latP, lonP));
        double t12 = Math.toRadians(bearing(lat1, lon1, lat2, lon2));

        // The result is positive when the point lies right of the leg direction and negative when
        // it lies left.
        return Math.asin(Math.sin(d13) * Math.sin(t13 - t12)) * EARTH_RADIUS_M;
    }


}
