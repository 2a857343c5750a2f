/*
 * Static helpers for live navigation along GPX tracks and routes. They filter active files, tracks
 * and routes whose bounding boxes, widened by MAX_DISTANCE_FROM_TRACK, contain the position. They
 * snap POIs and waypoints to their nearest segment and store the segment index and offsets on
 * those objects, which the next-waypoint and next-POI methods later combine with cumulative
 * distances from the start to get along-track distances. The matching methods must therefore run
 * before the getNext methods; needsPOIcalculation and needsWayPointsCalculatedOnTrack report
 * whether matching is still pending. Other helpers resample point lists, keep the nearest router
 * candidates, chain tracks by their endpoints, detect curves, and map turn angles to labels,
 * colours and icons.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import android.content.Context;
import android.location.Location;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrackPOI;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.Router.CalculationRoutingPoint;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Holds no instance state: every method is static, and the only shared value is the mutable
 * threshold below.
 */
public class GpxCalculations {
    /**
     * Public and not final, so any caller can change it at runtime. The three in-bounds filters
     * use it as the number of metres to widen bounding boxes, and getBest20RouterPoints uses it as
     * its distance cutoff.
     */
    public static int MAX_DISTANCE_FROM_TRACK = 2000;



    /**
     * Keeps the files whose getState() is true and whose bounding box, widened by
     * MAX_DISTANCE_FROM_TRACK metres, contains the location. Files without a bounding box are
     * skipped. A null location or null list gives an empty list, not null.
     */
    public static List<GpxFile> getInBoundsActiveGpxFiles(List<GpxFile> gpxFiles, Location yourLocation) {
        List<GpxFile> InBoundsGpxFile = new ArrayList<>();
        if(yourLocation!=null&&gpxFiles!=null){
            // Converts the location to a GeoPoint once, because the bounding-box contains test
            // needs a GeoPoint.
            GeoPoint yourLocationGeo = new GeoPoint(yourLocation.getLatitude(),yourLocation.getLongitude());
            for (GpxFile gpxFile : gpxFiles) {
                if (gpxFile.getState()) {
                    if (gpxFile.getBoundingBox() != null) {
                        if (gpxFile.getBoundingBox().extendMeters(MAX_DISTANCE_FROM_TRACK).contains(yourLocationGeo)) {
                             InBoundsGpxFile.add(gpxFile);
                        }
                    }

                }
            }
        }

        return InBoundsGpxFile;
    }

    /**
     * Applies the same widened-bounding-box test to each active track of an active file. An
     * inactive file, or one with no tracks, yields an empty list.
     */
    public static List<GpxTrack> getInBoundsTrack(GpxFile gpxFile, GeoPoint locationToCheck) {
        List<GpxTrack> inBoundsTracks = new ArrayList<>();
        if (gpxFile.getState()) {
            if (gpxFile.getTracks() != null && !gpxFile.getTracks().isEmpty()) {
                for (GpxTrack gpxTrack : gpxFile.getTracks()) {
                    if(gpxTrack.getState()){
                        if (gpxTrack.getBoundingBox() != null) {
                            if (gpxTrack.getBoundingBox().extendMeters(MAX_DISTANCE_FROM_TRACK).contains(locationToCheck)) {
                                inBoundsTracks.add(gpxTrack);
                            }
                        }
                    }

                }
            }
        }
        return inBoundsTracks;
    }

    /**
     * Route counterpart of getInBoundsTrack, with the same state, null and bounding-box checks.
     */
    public static List<GpxRoute> getInBoundsRoute(GpxFile gpxFile, GeoPoint locationToCheck) {
        List<GpxRoute> inBoundsRoute = new ArrayList<>();
        if (gpxFile.getState()) {
            if (gpxFile.getRoutes() != null && !gpxFile.getRoutes().isEmpty()) {
                for (GpxRoute gpxRoute : gpxFile.getRoutes()) {
                    if(gpxRoute.getState()) {
                        if (gpxRoute.getBoundingBox() != null) {
                            if (gpxRoute.getBoundingBox().extendMeters(MAX_DISTANCE_FROM_TRACK).contains(locationToCheck)) {
                                inBoundsRoute.add(gpxRoute);
                            }
                        }
                    }

                }
            }
        }
        return inBoundsRoute;
    }



    /**
     * Allocating wrapper around the overload below. It returns a new array holding the distance
     * from the point to the segment, followed by the distance from the segment start to the
     * projected foot.
     */
    public static double[] distanceToLineAndLineStart(GeoPoint StartOfLine, GeoPoint EndOfLine, GeoPoint CurrentLocation) {
        double[] result = new double[2];
        distanceToLineAndLineStart(StartOfLine, EndOfLine, CurrentLocation, result);
        return result;
    }

    /**
     * Allocation-free variant. Writes [distToLine, distAlongLine] into the provided array.
     */
    public static void distanceToLineAndLineStart(GeoPoint p1, GeoPoint p2, GeoPoint current, double[] result) {
        // Approximate equirectangular projection at mid-latitude for meter conversion.
        final double R = 111320.0;
        // One degree of latitude is taken as about 111320 m, and a degree of longitude shrinks by
        // the cosine of the segment's mean latitude. For example, at 60 degrees the cosine is 0.5,
        // so one degree of longitude counts as about 55660 m.
        double lonScale = Math.cos(Math.toRadians((p1.getLatitude() + p2.getLatitude()) / 2.0)) * R;

        // All three points are mapped into one flat metre plane using the same scale factors. Only
        // differences between coordinates are used afterwards, so the large absolute values cancel
        // out.
        double x1 = p1.getLongitude() * lonScale;
        double y1 = p1.getLatitude() * R;
        double x2 = p2.getLongitude() * lonScale;
        double y2 = p2.getLatitude() * R;
        double xc = current.getLongitude() * lonScale;
        double yc = current.getLatitude() * R;

        double dx = x2 - x1;
        double dy = y2 - y1;
        // The squared length avoids a square root and serves as the denominator of the projection
        // parameter.
        double segLen2 = dx * dx + dy * dy;

        // Degenerate segment.
        if (segLen2 < 1e-12) {
            // If the endpoints coincide to within 1e-12 square metres, the result is the plain
            // distance to p1 with an along-distance of 0. This also avoids dividing by zero on the
            // next step.
            double dOrig = Math.sqrt((xc - x1) * (xc - x1) + (yc - y1) * (yc - y1));
            result[0] = dOrig;
            result[1] = 0.0;
            return;
        }

        // t is the position of the point's projection on the infinite line, with 0 at p1 and 1 at
        // p2. For example, with p1=(0,0), p2=(100,0) and current=(30,40) in metres, t = 3000/10000
        // = 0.3.
        double t = ((xc - x1) * dx + (yc - y1) * dy) / segLen2;
        // Clamping makes a point beyond either end measure to the nearest endpoint. For example,
        // current=(150,10) gives t=1.5, which is clamped to 1, so the foot is p2.
        t = Math.max(0.0, Math.min(1.0, t));

        double xp = x1 + t * dx;
        double yp = y1 + t * dy;

        // Distance from the point to its clamped foot. In the (30,40) example the foot is (30,0),
        // so this is 40.
        result[0] = Math.sqrt(Math.pow(xc - xp, 2) + Math.pow(yc - yp, 2));
        // Distance from p1 to the foot, which is always between 0 and the segment length. In the
        // (30,40) example it is 30.
        result[1] = Math.sqrt(Math.pow(xp - x1, 2) + Math.pow(yp - y1, 2));
    }



    // true while any POI of the track or route has not been matched to it yet
    public static boolean needsPOIcalculation(ClosestGeoPoint closestGeoPoint){
        // The track is checked first; when the ClosestGeoPoint has a track, its route is never
        // examined. The method returns true as soon as it finds one unmatched POI.
        if(closestGeoPoint.getGpxTrack()!=null){
            for(GpxTrackPOI trackPOI : closestGeoPoint.getGpxTrack().getTrackPOIs()){
                if(!trackPOI.getMatchedPOIoperations()){
                    return true;
                }
            }
        }else if(closestGeoPoint.getGpxRoute()!=null){
            for(GpxTrackPOI trackPOI : closestGeoPoint.getGpxRoute().getTrackPOIs()){
                if(!trackPOI.getMatchedPOIoperations()){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * For each POI, scans every consecutive pair of points and keeps the segment with the smallest
     * perpendicular distance. It stores that segment's start point, index, perpendicular distance
     * and along-segment offset on the POI, then marks the POI matched so needsPOIcalculation stops
     * returning true. The work grows with the number of POIs times the number of segments.
     */
    public static void matchPOIsToTrack(ClosestGeoPoint closestGeoPoint) {
        if(closestGeoPoint.getGpxTrack()!=null){
            for(GpxTrackPOI trackPOI : closestGeoPoint.getGpxTrack().getTrackPOIs()){
                // Large starting values, so the first real segment distance always replaces them.
                double distToLine = 999999999.0;
                double distFromLineStartToClosestGeoPoint = 999999999.0;
                GeoPoint closestPoint = null;
                // This value is never written to a POI, because storing only happens once a
                // segment has been found.
                int closestIndex = -9;
                // Runs size-1 times. With fewer than two points there is no segment, closestPoint
                // stays null, and nothing but the matched flag is set.
                for(int i = 0; i<closestGeoPoint.getGpxTrack().getTrackPoints().size()-1;i++){
                    double[] result = GpxCalculations.distanceToLineAndLineStart(closestGeoPoint.getGpxTrack().getTrackPoints().get(i), closestGeoPoint.getGpxTrack().getTrackPoints().get(i+1), trackPOI.getLocation());
                    double distance = result[0];
                    // Strict less-than means that on a tie the earlier segment is kept.
                    if(distance<distToLine) {
                        distToLine = distance;
                        distFromLineStartToClosestGeoPoint = result[1];
                        // Stores the segment's start vertex, not the projected foot. The getNext
                        // methods rebuild the POI's position as the vertex's cumulative distance
                        // plus the stored offsets.
                        closestPoint = closestGeoPoint.getGpxTrack().getTrackPoints().get(i);
                        closestIndex = i;
                    }
                }
                if(closestPoint!=null){
                    trackPOI.setTrackClosestGeoPoint(closestPoint);
                    trackPOI.setTrackClosestGeoPointIndex(closestIndex);
                    trackPOI.setDistanceToTrackLine(distToLine);
                    trackPOI.setDistanceFromLineToPointIndex(distFromLineStartToClosestGeoPoint);
                }
                // Runs even when no segment was found, so a POI on a track with fewer than two
                // points is not retried.
                trackPOI.setMatchedOperations();
            }
        } else if (closestGeoPoint.getGpxRoute() != null) {
            // Same nearest-segment matching, applied to the route's POIs and points.
            for(GpxTrackPOI trackPOI : closestGeoPoint.getGpxRoute().getTrackPOIs()){
                double distToLine = 999999999.0;
                double distFromLineStartToClosestGeoPoint = 999999999.0;
                GeoPoint closestPoint = null;
                int closestIndex = -9;
                for(int i = 0; i<closestGeoPoint.getGpxRoute().getTrackPoints().size()-1;i++){
                    double[] result = GpxCalculations.distanceToLineAndLineStart(closestGeoPoint.getGpxRoute().getTrackPoints().get(i), closestGeoPoint.getGpxRoute().getTrackPoints().get(i+1), trackPOI.getLocation());
                    double distance = result[0];
                    if(distance<distToLine) {
                        distToLine = distance;
                        distFromLineStartToClosestGeoPoint = result[1];
                        closestPoint = closestGeoPoint.getGpxRoute().getTrackPoints().get(i);
                        closestIndex = i;
                    }
                }
                if(closestPoint!=null){
                    trackPOI.setTrackClosestGeoPoint(closestPoint);
                    trackPOI.setTrackClosestGeoPointIndex(closestIndex);
                    trackPOI.setDistanceToTrackLine(distToLine);
                    trackPOI.setDistanceFromLineToPointIndex(distFromLineStartToClosestGeoPoint);
                }
                trackPOI.setMatchedOperations();
            }
        }
    }



    /**
     * Keeps candidates sorted by distance to the location, with at most 50 entries despite the
     * method name. A null list is replaced by a new one; otherwise the given list is changed in
     * place and returned. Below 50 entries the candidate is simply appended. At 50 or more, the
     * scan walks from the farthest entry down to index 1. Because the list is sorted, the first
     * comparison decides: the farthest entry is replaced, or the candidate is dropped.
     */
    public static List<CalculationRoutingPoint> getBest20RoutingList(List<CalculationRoutingPoint> toSearchList, CalculationRoutingPoint calculationRoutingPoint) {
        List<CalculationRoutingPoint> betsRoutingPointList = toSearchList;
        if(betsRoutingPointList==null){
            betsRoutingPointList = new ArrayList<>();
        }
        if(betsRoutingPointList.size()>=50){
            for(int i = betsRoutingPointList.size()-1; i>0;i--){
                // For example, if the farthest entry is 1500 away and the new candidate is 900
                // away, the 1500 entry is removed, and the sort below moves 900 into place.
                if(calculationRoutingPoint.getDistanceToYourLocation()<betsRoutingPointList.get(i).getDistanceToYourLocation()){
                    betsRoutingPointList.remove(i);
                    betsRoutingPointList.add(calculationRoutingPoint);
                    break;
                }
            }
        }else{
            betsRoutingPointList.add(calculationRoutingPoint);
        }
        // Re-sorts after every insertion, so the next call again finds the farthest entry at the
        // end.
        betsRoutingPointList.sort(Comparator.comparing(CalculationRoutingPoint::getDistanceToYourLocation));
        return betsRoutingPointList;
    }

    /**
     * Measures each point's distance to the location with both altitudes set to 0, and offers only
     * points within MAX_DISTANCE_FROM_TRACK to the capped list. Each candidate records its index
     * in points. The result is null, not empty, when no point qualifies, because the list is only
     * created on the first accepted point.
     */
    public static List<CalculationRoutingPoint> getBest20RouterPoints(List<GeoPoint> points, Location yourLocation) {
        List<CalculationRoutingPoint> betsRoutingPointList = null;
        for(int i = 0; i<points.size();i++){
            double distance = GpxUtils.Distance(points.get(i).getLatitude(), points.get(i).getLongitude(),0,yourLocation.getLatitude(),yourLocation.getLongitude(),0);
            if(distance<=MAX_DISTANCE_FROM_TRACK) {
                betsRoutingPointList = getBest20RoutingList(betsRoutingPointList, new CalculationRoutingPoint(points.get(i), distance, i,false));
            }
        }
        return betsRoutingPointList;
    }

    /**
     * Interpolates linearly in latitude and longitude degrees between the two points, including
     * both ends. For example, a distance of 250 with a required spacing of 100 gives 2 segments
     * and 3 points: point1, the midpoint, and point2. When the distance is below the required
     * spacing, only point1 is returned.
     */
    public static List<GeoPoint> generatePoints(GeoPoint point1, GeoPoint point2, double requiredDistInMeters) {
        List<GeoPoint> points = new ArrayList<>();

        double distance = GpxUtils.Distance(point1.getLatitude(), point1.getLongitude(),0,point2.getLatitude(),point2.getLongitude(),0);

        // Truncation makes the actual spacing at least the required one; in the example above it
        // is 125, not 100.
        int segments = (int) (distance / requiredDistInMeters);

        if (segments <= 0) {
            points.add(point1);
        } else {
            double latStep = (point2.getLatitude() - point1.getLatitude()) / segments;
            double lonStep = (point2.getLongitude() - point1.getLongitude()) / segments;

            for (int i = 0; i <= segments; i++) {
                double latitude = point1.getLatitude() + (latStep * i);
                double longitude = point1.getLongitude() + (lonStep * i);
                points.add(new GeoPoint(latitude, longitude));
            }
        }
        return points;
    }


    /**
     * Resamples a polyline. The first point is always kept. A gap longer than distance is filled
     * with interpolated points. A gap above 8 keeps the point as it is. A gap of 8 or less drops
     * the point but leaves lastPoint unchanged, so tiny steps add up until one exceeds 8 from the
     * last kept point. For example, raw points 3, 7 and 12 away from the last kept point give
     * skip, skip, keep.
     */
    public static List<GeoPoint> pointsProcessedAtDistance(List<GeoPoint> points, int distance) {
        List<GeoPoint> pointsProcessed = new ArrayList<>();
        GeoPoint lastPoint = null;

        for(GeoPoint currentPoint: points) {
            if(lastPoint!=null) {
                double distanceBetween = GpxUtils.Distance(lastPoint.getLatitude(), lastPoint.getLongitude(),0,currentPoint.getLatitude(),currentPoint.getLongitude(),0);
                if (distanceBetween > distance) {
                    List<GeoPoint> generatedPoints = generatePoints(lastPoint, currentPoint, distance);
                    // Drops the first generated point because it duplicates lastPoint, which is
                    // already in the output. The last generated point is currentPoint itself,
                    // apart from interpolation rounding.
                    pointsProcessed.addAll(generatedPoints.subList(1, generatedPoints.size()));
                } else if (distanceBetween > 8) {
                    pointsProcessed.add(currentPoint);
                } else {
                    // too close to the last kept point: skip without moving the reference
                    continue;
                }
                lastPoint = currentPoint;
            }else{
                pointsProcessed.add(currentPoint);
                lastPoint = currentPoint;
            }
        }
        return pointsProcessed;
    }




    /**
     * Remaining distance is the total length minus the cumulative distance at the given vertex;
     * the offset within the segment is not subtracted. For example, a total of 10000 with 3500
     * from the start gives 6500.
     */
    static public double getDistanceToTrackEnd(GpxTrack gpx,int PointIndex) {
        return gpx.getTrackTotalDistance()-gpx.getDistanceFromStart(PointIndex);
    }
    /**
     * Route version that reads the cumulative list directly. It returns 0.0 when that list is null
     * or empty, and PointIndex must be within the list's bounds.
     */
    static public double getDistanceToRouteEnd(GpxRoute gpxRoute,int PointIndex) {
        if(gpxRoute.getPointsDistancesFromStart()!=null&&!gpxRoute.getPointsDistancesFromStart().isEmpty()) {
            return gpxRoute.getTrackTotalDistance()-gpxRoute.getPointsDistancesFromStart().get(PointIndex);
        }
        return 0.0;
    }

    /**
     * Computes cumulative distance times 100 divided by the total, truncated to an int and clamped
     * to 0..100. For example, 2550 of 10000 gives 25. A non-positive cumulative distance, such as
     * at the start vertex, returns 0. A zero total with a positive distance gives infinity, which
     * the int cast and the clamp turn into 100.
     */
    static public int getTrackProgressPercentage(GpxTrack gpx,int PointIndex) {
        int progress = 0;
        if(gpx.getDistanceFromStart(PointIndex)>0){
            progress = (int) ((gpx.getDistanceFromStart(PointIndex)*100)/gpx.getTrackTotalDistance());
            if(progress<0){
                progress = 0;
            }
            if(progress>100){
                progress = 100;
            }
        }
        return progress;
    }
    /**
     * Route version that also requires non-empty point and distance lists, and computes the ratio
     * only when the total is positive; otherwise it returns 0.
     */
    static public int getRouteProgressPercentage(GpxRoute gpx,int PointIndex) {
        int progress = 0;
        if(gpx.getPointsDistancesFromStart()!=null&&!gpx.getPointsDistancesFromStart().isEmpty()) {
            if(gpx.getTrackPoints()!=null&&!gpx.getTrackPoints().isEmpty()) {
                double totalDistance = gpx.getTrackTotalDistance();
                if(totalDistance>0) {
                    progress = (int) ((gpx.getPointsDistancesFromStart().get(PointIndex) * 100) / totalDistance);
                }
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > 100) {
                    progress = 100;
                }
            }
        }
        return progress;
    }





    /**
     * Uses only the first waypoint as a marker for whether matching has run, and returns false
     * when there are no waypoints. The method keeps returning true when matching found no segment
     * for that first waypoint.
     */
    static public boolean needsWayPointsCalculatedOnTrack(GpxFile gpxFile){
        if(gpxFile.getWaypoints().isEmpty()){
            return false;
        }else{
            return gpxFile.getWaypoints().get(0).getTrackClosestGeoPoint() == null;
        }
    }

    /**
     * For each waypoint, scans every segment of every track in the file and keeps the single
     * nearest one, recording the track that owns it. Tracks with fewer than two points contribute
     * nothing. No matched flag is set; a non-null closest point is the only trace that matching
     * ran.
     */
    static public void matchWaypointsToTrack(GpxFile gpxFile) {
        for(GpxWaypoint gpxWaypoint : gpxFile.getWaypoints()){
            double distToLine = 999999999.0;
            double distFromLineStartToClosestGeoPoint = 999999999.0;
            GeoPoint closestPoint = null;
            int closestIndex = -9;
            GpxTrack closestGpxTrack = null;
            // Ties between segments of different tracks keep the track that comes first in the
            // file's list.
            for(GpxTrack gpxTrack : gpxFile.getTracks()){
                for(int i = 0; i<gpxTrack.getTrackPoints().size()-1;i++){
                    double[] result = GpxCalculations.distanceToLineAndLineStart(gpxTrack.getTrackPoints().get(i), gpxTrack.getTrackPoints().get(i+1), gpxWaypoint.getLocation());
                    double distance = result[0];
                    if(distance<distToLine) {
                        distToLine = distance;
                        distFromLineStartToClosestGeoPoint = result[1];
                        closestPoint = gpxTrack.getTrackPoints().get(i);
                        closestIndex = i;
                        closestGpxTrack = gpxTrack;
                    }
                }
            }
            if(closestPoint!=null){
                gpxWaypoint.setClosestTrack(closestGpxTrack);
                gpxWaypoint.setTrackClosestGeoPoint(closestPoint);
                gpxWaypoint.setTrackClosestGeoPointIndex(closestIndex);
                gpxWaypoint.setDistanceToTrackLine(distToLine);
                gpxWaypoint.setDistanceFromLineToPointIndex(distFromLineStartToClosestGeoPoint);
            }
        }


    }

    /**
     * Route counterpart of matchWaypointsToTrack; it records the owning route instead of a track.
     */
    static public void matchWaypointsToRoute(GpxFile gpxFile) {
        for(GpxWaypoint gpxWaypoint : gpxFile.getWaypoints()){
            double distToLine = 999999999.0;
            double distFromLineStartToClosestGeoPoint = 999999999.0;
            GeoPoint closestPoint = null;
            int closestIndex = -9;
            GpxRoute closestGpxRoute = null;
            for(GpxRoute gpxRoute : gpxFile.getRoutes()){
                for(int i = 0; i<gpxRoute.getTrackPoints().size()-1;i++){
                    double[] result = GpxCalculations.distanceToLineAndLineStart(gpxRoute.getTrackPoints().get(i), gpxRoute.getTrackPoints().get(i+1), gpxWaypoint.getLocation());
                    double distance = result[0];
                    if(distance<distToLine) {
                        distToLine = distance;
                        distFromLineStartToClosestGeoPoint = result[1];
                        closestPoint = gpxRoute.getTrackPoints().get(i);
                        closestIndex = i;
                        closestGpxRoute = gpxRoute;
                    }
                }
            }
            if(closestPoint!=null){
                gpxWaypoint.setClosestRoute(closestGpxRoute);
                gpxWaypoint.setTrackClosestGeoPoint(closestPoint);
                gpxWaypoint.setTrackClosestGeoPointIndex(closestIndex);
                gpxWaypoint.setDistanceToTrackLine(distToLine);
                gpxWaypoint.setDistanceFromLineToPointIndex(distFromLineStartToClosestGeoPoint);
            }
        }
    }


    /**
     * For each waypoint snapped to the same track object as the position, builds two along-track
     * positions. The waypoint's is its vertex's cumulative distance plus its along offset plus its
     * perpendicular distance. The position's is its vertex's cumulative distance plus its offset
     * from the segment start. For example, (1200+30+15) - (1000+40) = 205. The distance is written
     * onto every such waypoint, including those behind. The method returns the nearest qualifying
     * waypoint, or null.
     */
    public static GpxWaypoint getNextWaypointAndCalcDistToMeOnTrack(ClosestGeoPoint positionPoint) {
        GpxWaypoint nextWayPoint = null;
        for(GpxWaypoint gpxWaypoint : positionPoint.getGpxTrack().getGpxFile().getWaypoints()) {
            // Reference equality, so only waypoints whose stored closest track is this exact track
            // object take part.
            if (gpxWaypoint.getClosestTrack() == positionPoint.getGpxTrack()) {
                double distOfGpxWayPointFromStart = positionPoint.getGpxTrack().getDistanceFromStart(gpxWaypoint.getTrackClosestGeoPointIndex())+gpxWaypoint.getDistanceFromLineToPointIndex()+gpxWaypoint.getDistanceToTrackLine();
                double distOfGMyLocationFromStart = positionPoint.getGpxTrack().getDistanceFromStart(positionPoint.getPointIndex())+positionPoint.getDistanceToLineStart();
                double directDistance = GpxUtils.Distance(positionPoint.getGeoPoint().getLatitude(),positionPoint.getGeoPoint().getLongitude(),0,gpxWaypoint.getLocation().getLatitude(),gpxWaypoint.getLocation().getLongitude(),0);
                // Within 80 of the waypoint, the straight-line distance replaces the along-track
                // difference.
                if(directDistance<80){
                    gpxWaypoint.setCalcDistanceFromMe(directDistance);
                }else {
                    gpxWaypoint.setCalcDistanceFromMe(distOfGpxWayPointFromStart - distOfGMyLocationFromStart);
                }
                // Accepts only active waypoints on the current segment or a later one with a
                // positive distance. The positive test drops waypoints already passed on the same
                // segment.
                if(gpxWaypoint.getState()&&gpxWaypoint.getTrackClosestGeoPointIndex()>=positionPoint.getPointIndex()&&gpxWaypoint.getCalcDistanceFromMe()>0) {
                    if ((nextWayPoint == null) || gpxWaypoint.getCalcDistanceFromMe() < (nextWayPoint.getCalcDistanceFromMe())) {
                        nextWayPoint = gpxWaypoint;
                    }
                }

            }
        }
        return nextWayPoint;
    }
    /**
     * Route version of the method above; it reads cumulative distances from the route's
     * getPointsDistancesFromStart list.
     */
    public static GpxWaypoint getNextWaypointAndCalcDistToMeOnRoute(ClosestGeoPoint positionPoint) {
        GpxWaypoint nextWayPoint = null;
        for(GpxWaypoint gpxWaypoint : positionPoint.getGpxRoute().getGpxFile().getWaypoints()) {
            if (gpxWaypoint.getClosestRoute() == positionPoint.getGpxRoute()) {
                double distOfGpxWayPointFromStart = positionPoint.getGpxRoute().getPointsDistancesFromStart().get(gpxWaypoint.getTrackClosestGeoPointIndex())+gpxWaypoint.getDistanceFromLineToPointIndex()+gpxWaypoint.getDistanceToTrackLine();
                double distOfGMyLocationFromStart = positionPoint.getGpxRoute().getPointsDistancesFromStart().get(positionPoint.getPointIndex())+positionPoint.getDistanceToLineStart();
                double directDistance = GpxUtils.Distance(positionPoint.getGeoPoint().getLatitude(),positionPoint.getGeoPoint().getLongitude(),0,gpxWaypoint.getLocation().getLatitude(),gpxWaypoint.getLocation().getLongitude(),0);
                if(directDistance<80){
                    gpxWaypoint.setCalcDistanceFromMe(directDistance);
                }else {
                    gpxWaypoint.setCalcDistanceFromMe(distOfGpxWayPointFromStart - distOfGMyLocationFromStart);
                }
                if(gpxWaypoint.getState()&&gpxWaypoint.getTrackClosestGeoPointIndex()>=positionPoint.getPointIndex()&&gpxWaypoint.getCalcDistanceFromMe()>0) {
                    if ((nextWayPoint == null) || gpxWaypoint.getCalcDistanceFromMe() < (nextWayPoint.getCalcDistanceFromMe())) {
                        nextWayPoint = gpxWaypoint;
                    }
                }

            }
        }
        return nextWayPoint;
    }



    /**
     * Returns exactly two entries: the nearest and the second-nearest upcoming POI whose category
     * title is in cat. Either entry may be null. The distance is calculated the same way as for
     * waypoints and is written onto every POI of a matching category. If isPOIReady is false, the
     * loop stops at once and the result is [null, null].
     */
    public static List<GpxTrackPOI> getNextPOIsForCat(ClosestGeoPoint positionPoint,List<String> cat) {
        GpxTrackPOI nextPOI = null;
        GpxTrackPOI secondNextPOI = null;
        if(positionPoint.getGpxTrack()!=null) {
            for (GpxTrackPOI gpxTrackPOI : positionPoint.getGpxTrack().getTrackPOIs()) {
                if(positionPoint.getGpxTrack().isPOIReady) {
                    if (cat.contains(gpxTrackPOI.getPointOfInterest().getCategory().getTitle())) {
                        double distOfGpxWayPointFromStart = positionPoint.getGpxTrack().getDistanceFromStart(gpxTrackPOI.getTrackClosestGeoPointIndex()) + gpxTrackPOI.getDistanceFromLineToPointIndex() + gpxTrackPOI.getDistanceToTrackLine();
                        double distOfGMyLocationFromStart = positionPoint.getGpxTrack().getDistanceFromStart(positionPoint.getPointIndex()) + positionPoint.getDistanceToLineStart();
                        double directDistance = GpxUtils.Distance(positionPoint.getGeoPoint().getLatitude(), positionPoint.getGeoPoint().getLongitude(), 0, gpxTrackPOI.getLocation().getLatitude(), gpxTrackPOI.getLocation().getLongitude(), 0);
                        if (directDistance < 80) {
                            gpxTrackPOI.setCalcDistanceFromMe(directDistance);
                        } else {
                            gpxTrackPOI.setCalcDistanceFromMe(distOfGpxWayPointFromStart - distOfGMyLocationFromStart);
                        }
                        if (gpxTrackPOI.getTrackClosestGeoPointIndex() >= positionPoint.getPointIndex() && gpxTrackPOI.getCalcDistanceFromMe() > 0) {
                            // Keeps two slots. A POI closer than the nearest one pushes the
                            // nearest into second place; otherwise it can take second place if
                            // that slot is empty or farther. For example, distances 500, 300, 400
                            // produce nearest 300 and second 400.
                            if (nextPOI != null) {
                                if (gpxTrackPOI.getCalcDistanceFromMe() < (nextPOI.getCalcDistanceFromMe())) {
                                    secondNextPOI = nextPOI;
                                    nextPOI = gpxTrackPOI;
                                } else {
                                    if (secondNextPOI == null) {
                                        secondNextPOI = gpxTrackPOI;
                                    } else {
                                        if (gpxTrackPOI.getCalcDistanceFromMe() < (secondNextPOI.getCalcDistanceFromMe())) {
                                            secondNextPOI = gpxTrackPOI;
                                        }
                                    }
                                }
                            } else {
                                nextPOI = gpxTrackPOI;
                            }
                        }
                    }
                }else{
                    // The flag is tested inside the loop, so when it is false the first iteration
                    // ends the scan.
                    break;
                }
            }
        }else if(positionPoint.getGpxRoute()!=null) {
            // Same two-slot selection for a route; it is used only when the position has no track.
            for (GpxTrackPOI gpxTrackPOI : positionPoint.getGpxRoute().getTrackPOIs()) {
                if (positionPoint.getGpxRoute().isPOIReady) {
                    if (cat.contains(gpxTrackPOI.getPointOfInterest().getCategory().getTitle())) {
                        double distOfGpxWayPointFromStart = positionPoint.getGpxRoute().getPointsDistancesFromStart().get(gpxTrackPOI.getTrackClosestGeoPointIndex()) + gpxTrackPOI.getDistanceFromLineToPointIndex() + gpxTrackPOI.getDistanceToTrackLine();
                        double distOfGMyLocationFromStart = positionPoint.getGpxRoute().getPointsDistancesFromStart().get(positionPoint.getPointIndex()) + positionPoint.getDistanceToLineStart();
                        double directDistance = GpxUtils.Distance(positionPoint.getGeoPoint().getLatitude(), positionPoint.getGeoPoint().getLongitude(), 0, gpxTrackPOI.getLocation().getLatitude(), gpxTrackPOI.getLocation().getLongitude(), 0);
                        if (directDistance < 80) {
                            gpxTrackPOI.setCalcDistanceFromMe(directDistance);
                        } else {
                            gpxTrackPOI.setCalcDistanceFromMe(distOfGpxWayPointFromStart - distOfGMyLocationFromStart);
                        }
                        if (gpxTrackPOI.getTrackClosestGeoPointIndex() >= positionPoint.getPointIndex() && gpxTrackPOI.getCalcDistanceFromMe() > 0) {
                            if (nextPOI != null) {
                                if (gpxTrackPOI.getCalcDistanceFromMe() < (nextPOI.getCalcDistanceFromMe())) {
                                    secondNextPOI = nextPOI;
                                    nextPOI = gpxTrackPOI;
                                } else {
                                    if (secondNextPOI == null) {
                                        secondNextPOI = gpxTrackPOI;
                                    } else {
                                        if (gpxTrackPOI.getCalcDistanceFromMe() < (secondNextPOI.getCalcDistanceFromMe())) {
                                            secondNextPOI = gpxTrackPOI;
                                        }
                                    }
                                }
                            } else {
                                nextPOI = gpxTrackPOI;
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }
        // The size is always two; callers must handle null entries.
        List<GpxTrackPOI> poiList = new ArrayList<>();
        poiList.add(nextPOI);
        poiList.add(secondNextPOI);
        return  poiList;
    }



    /**
     * Returns the tracks whose first point lies within 500 of the last point of goesIntoTrack,
     * that is, tracks that continue after it. The target itself is excluded by reference. The
     * result is empty when fromTracks is null or empty, or when the target or its last point is
     * null.
     */
    public static List<GpxTrack> tracksThatConnectToEnd(Collection<GpxTrack> fromTracks, GpxTrack goesIntoTrack){
        List<GpxTrack> tracksThatGoIntoTrack = new ArrayList<>();
        if(fromTracks!=null&&!fromTracks.isEmpty()){
            for(GpxTrack gpxTrack : fromTracks){
                if(goesIntoTrack!=null&&goesIntoTrack.getLastGeoPoint()!=null){
                    if(gpxTrack!=goesIntoTrack) {
                        if(gpxTrack.getFirstGeoPoint()!=null){
                            if ((GpxUtils.Distance(gpxTrack.getFirstGeoPoint().getLatitude(), gpxTrack.getFirstGeoPoint().getLongitude(), 0, goesIntoTrack.getLastGeoPoint().getLatitude(), goesIntoTrack.getLastGeoPoint().getLongitude(), 0)) < 500) {
                                tracksThatGoIntoTrack.add(gpxTrack);
                            }
                        }
                    }
                }
            }
        }
        return tracksThatGoIntoTrack;
    }
    /**
     * Mirror of tracksThatConnectToEnd: returns the tracks whose last point lies within 500 of the
     * given track's first point, meaning tracks that lead into its start. Null elements are
     * skipped.
     */
    public static List<GpxTrack> tracksThatConnectToStart(Collection<GpxTrack> bellowTracks, GpxTrack gpxTrackToConnectToStart){
        List<GpxTrack> tracksThatGoIntoTrack = new ArrayList<>();
        if(bellowTracks!=null&&!bellowTracks.isEmpty()){
            if(gpxTrackToConnectToStart!=null){
                for(GpxTrack gpxTrack : bellowTracks){
                    if(gpxTrack!=null){
                        if(gpxTrack!=gpxTrackToConnectToStart) {
                            if(gpxTrackToConnectToStart.getFirstGeoPoint()!=null){
                                if(gpxTrack.getLastGeoPoint()!=null){
                                    if ((GpxUtils.Distance(gpxTrack.getLastGeoPoint().getLatitude(), gpxTrack.getLastGeoPoint().getLongitude(), 0, gpxTrackToConnectToStart.getFirstGeoPoint().getLatitude(), gpxTrackToConnectToStart.getFirstGeoPoint().getLongitude(), 0)) < 500) {
                                        tracksThatGoIntoTrack.add(gpxTrack);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        return tracksThatGoIntoTrack;
    }

    /**
     * Walks backwards one predecessor at a time and recurses from each added track. With several
     * candidates, the one with the most points is chosen. The walk stops when there is no
     * candidate or the chosen one is already in the list, which ends cycles. The starting track
     * itself is never added, and the list runs from the nearest predecessor outward.
     */
    public static List<GpxTrack> tracksBehindChain(Collection<GpxTrack> bellowTracks, GpxTrack gpxTrackToConnectToStart, List<GpxTrack> trackList) {
        if(trackList==null){
            trackList = new ArrayList<>();
        }
        List<GpxTrack> tracksThatGoIntoTrack = tracksThatConnectToStart(bellowTracks,gpxTrackToConnectToStart);
        if(tracksThatGoIntoTrack.size()==1){
            if(!trackList.contains(tracksThatGoIntoTrack.get(0))) {
                trackList.add(tracksThatGoIntoTrack.get(0));
                return tracksBehindChain(bellowTracks, tracksThatGoIntoTrack.get(0), trackList);
            }
        }else if(tracksThatGoIntoTrack.size()>1){
            GpxTrack closestTrack = null;
            for (GpxTrack gpxTrack : tracksThatGoIntoTrack){
                if(closestTrack==null){
                    closestTrack = gpxTrack;
                }else if(gpxTrack.getTrackPoints().size()>closestTrack.getTrackPoints().size()){
                    closestTrack = gpxTrack;
                }
            }
            if(!trackList.contains(closestTrack)) {
                trackList.add(closestTrack);
                return tracksBehindChain(bellowTracks, closestTrack, trackList);
            }
        }
        return trackList;
    }

    /**
     * Forward counterpart of tracksBehindChain, built on tracksThatConnectToEnd. Despite its name,
     * gpxTrackToConnectToStart is the track whose end is matched.
     */
    public static List<GpxTrack> tracksAheadChain(Collection<GpxTrack> bellowTracks, GpxTrack gpxTrackToConnectToStart, List<GpxTrack> trackList) {
        if(trackList==null){
            trackList = new ArrayList<>();
        }
        List<GpxTrack> tracksThatGoIntoTrack = tracksThatConnectToEnd(bellowTracks,gpxTrackToConnectToStart);
        if(tracksThatGoIntoTrack.size()==1){
            if(!trackList.contains(tracksThatGoIntoTrack.get(0))) {
                trackList.add(tracksThatGoIntoTrack.get(0));
                return tracksAheadChain(bellowTracks, tracksThatGoIntoTrack.get(0), trackList);
            }
        }else if(tracksThatGoIntoTrack.size()>1){
            GpxTrack closestTrack = null;
            for (GpxTrack gpxTrack : tracksThatGoIntoTrack){
                if(closestTrack==null){
                    closestTrack = gpxTrack;
                }else if(gpxTrack.getTrackPoints().size()>closestTrack.getTrackPoints().size()){
                    closestTrack = gpxTrack;
                }
            }
            if(!trackList.contains(closestTrack)) {
                trackList.add(closestTrack);
                return tracksAheadChain(bellowTracks, closestTrack, trackList);
            }
        }
        return trackList;
    }


    /**
     * Returns the nearest track vertex, not the nearest segment, among vertices closer than 10000
     * to the point. It returns null when the track has no vertex that close.
     */
    public static  GeoPoint getTrackPoint(GpxTrack gpxTrack, GeoPoint point) {
        double lowestDistance = 10000;
        GeoPoint closestPoint = null;
        for(GeoPoint geoPoint : gpxTrack.getTrackPoints()){
            double distance = GpxUtils.Distance(geoPoint.getLatitude(), geoPoint.getLongitude(),0, point.getLatitude(), point.getLongitude(),0);
            if(distance<lowestDistance){
                lowestDistance = distance;
                closestPoint  = geoPoint;
            }
        }
        return  closestPoint;
    }

    /**
     * The thresholds are strict, so exactly 75 gives Orange and exactly 45 gives Green. Colours
     * are returned as plain names.
     */
    public static String getTextColorFromAngle(double angle){
        String textColor;
        if(angle>75){
            textColor = "Red";
        }else if(angle>65){
            textColor = "Orange";
        }else if(angle>45){
            textColor = "Yellow";
        }else {
            textColor = "Green";
        }
        return textColor;
    }

    /**
     * Builds the localized right-turn word plus a grade from 1 (above 85) to 6 (35 or less, the
     * default). For example, 60 gives grade 3. Grades 4 and 5 are prefixed with a space.
     */
    public static String getTextRightFromAngle(Context context, double angle){
        String bearingText = context.getString(R.string.map_gpx_real_time_right)+ " 6";
        if(angle>85){
            bearingText = context.getString(R.string.map_gpx_real_time_right)+ " 1";
        }else if(angle>70){
            bearingText = context.getString(R.string.map_gpx_real_time_right)+ " 2";
        }else if(angle>55){
            bearingText = context.getString(R.string.map_gpx_real_time_right)+ " 3";
        }else if(angle>45){
            bearingText = " "+context.getString(R.string.map_gpx_real_time_right)+ " 4";
        }else if(angle>35){
            bearingText = " "+context.getString(R.string.map_gpx_real_time_right)+ " 5";
        }
        return bearingText;
    }

    /**
     * Left-turn version, with the same bands and the same leading space on grades 4 and 5.
     */
    public static String getTextLeftFromAngle(Context context, double angle){
        String bearingText = context.getString(R.string.map_gpx_real_time_left)+ " 6";
        if(angle>85){
            bearingText = context.getString(R.string.map_gpx_real_time_left)+ " 1";
        }else if(angle>70){
            bearingText = context.getString(R.string.map_gpx_real_time_left)+ " 2";
        }else if(angle>55){
            bearingText = context.getString(R.string.map_gpx_real_time_left)+ " 3";
        }else if(angle>45){
            bearingText = " "+context.getString(R.string.map_gpx_real_time_left)+ " 4";
        }else if(angle>35){
            bearingText = " "+context.getString(R.string.map_gpx_real_time_left)+ " 5";
        }
        return bearingText;
    }





    // ---- Helper: planar heading between two points in degrees (0-360), counter-clockwise from east ----
    private static double computeHeading(GeoPoint from, GeoPoint to) {
        // Uses atan2 on raw degree differences without latitude scaling, so 0 means east and 90
        // means north. For example, a latitude difference of 1 with a longitude difference of 0
        // gives 90.
        double dLon = to.getLongitude() - from.getLongitude();
        double heading = Math.toDegrees(Math.atan2(to.getLatitude() - from.getLatitude(), dLon));
        // Moves atan2's -180..180 range into 0..360.
        if (heading < 0) {
            heading += 360;
        }
        return heading;
    }

    // ---- Helper: smallest turn angle between two headings (0-180) ----
    private static double headingDifference(double h1, double h2) {
        // For example, headings 350 and 10 differ by 340 directly, which becomes 20 the short way
        // round.
        double diff = Math.abs(h2 - h1);
        if (diff > 180) {
            diff = 360 - diff;
        }
        return diff;
    }

    /**
     * Returns the sign of the heading change: 1 = turn left, -1 = turn right, 0 = no change.
     */
    private static int computeHeadingSign(double h1, double h2) {
        // Wraps the signed difference into -180..180. In this east-based, counter-clockwise frame,
        // a positive value is a left turn. For example, 350 to 10 gives -340, which wraps to 20, a
        // left turn.
        double diff = h2 - h1;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        // A tolerance of 1e-9 treats differences that are only rounding noise as no turn.
        if(Math.abs(diff) < 1e-9) {
            return 0; // no change in heading
        } else if(diff > 0) {
            return 1; // Left turn
        } else {
            return -1; // Right turn
        }
    }

    /**
     * Precomputes a heading for each segment and, at each interior vertex, the size and sign of
     * the turn; turn i lies between segments i and i+1, at point i+1. The list needs at least two
     * points, or an array size becomes negative. Walking from startIndex, each turn sharper than
     * the threshold starts a curve that absorbs the following turns in the same direction. The
     * method stops after max curves.
     */
    public static List<Curve> findNextCurve(List<GeoPoint> points, int startIndex, double bearingDegreeToCheckAgainst, int max) {
        List<Curve> curves = new ArrayList<>();
        int n = points.size();

        double[] headings = new double[n - 1];
        for (int i = 0; i < points.size() - 1; i++) {
            headings[i] = computeHeading(points.get(i), points.get(i + 1));
        }

        double[] turnAngles = new double[n - 2];
        for (int i = 0; i < n - 2; i++) {
            turnAngles[i] = headingDifference(headings[i], headings[i + 1]);
        }

        int[] turnSigns = new int[n - 2];
        for (int i = 0; i < n - 2; i++) {
            turnSigns[i] = computeHeadingSign(headings[i], headings[i + 1]);
        }

        // Never reset, so each curve receives the path length from the walk's first point to its
        // own first point.
        double distanceSinceLast = 0;
        int i = startIndex;
        while (i < points.size() - 1) {
            if(i>=1){
                distanceSinceLast = distanceSinceLast + GpxUtils.Distance(points.get(i-1).getLatitude(), points.get(i-1).getLongitude(),0, points.get(i).getLatitude(),points.get(i).getLongitude(),0);
            }
            // Index n-2 is the last segment, and there is no turn after it.
            if (i >= n - 2) break; // No more turns possible

            // Checks the turn at point i+1.
            if (turnAngles[i] > bearingDegreeToCheckAgainst) {
                int s = turnSigns[i];
                int j = i;
                // Scan for all consecutive similar turns (same direction)
                while (j < n - 2 && turnAngles[j] > bearingDegreeToCheckAgainst && turnSigns[j] == s) {
                    j++;
                }
                // j is now the first turn that no longer belongs to this curve
                int curveEndIdx = Math.min(j + 1, points.size() - 1); // Inclusive
                // This is a view of the input list; it is copied into a new list when the Curve is
                // built.
                List<GeoPoint> curvePoints = points.subList(i, curveEndIdx + 1);

                // Calculate distance in curve
                double dist = 0.0;
                for (int k = i; k < curveEndIdx; k++) {
                    dist += GpxUtils.Distance(points.get(k).getLatitude(), points.get(k).getLongitude(),0, points.get(k + 1).getLatitude(), points.get(k + 1).getLongitude(),0);
                }

                // Calculate curve angle as total heading change
                double startHeading = headings[i];
                // The net change runs from the segment entering the curve to the segment leaving
                // its last turned vertex; in the example above, that is from headings[4] to
                // headings[6].
                double endHeading = headings[curveEndIdx - 1]; // last available heading before curveEndIdx
                double curveAngle = endHeading - startHeading;
                // Convert to -180..180
                while (curveAngle > 180) curveAngle -= 360;
                while (curveAngle < -180) curveAngle += 360;
                double absCurveAngle = Math.abs(curveAngle);
                String turnDirection;
                // Uses the same sign convention as computeHeadingSign, where positive,
                // counter-clockwise change means left.
                if (curveAngle > 0) {
                    turnDirection = "LEFT"; // left
                } else if (curveAngle < 0) {
                    turnDirection = "RIGHT"; // right
                } else {
                    turnDirection = "STRAIGHT"; // straight
                }

                // Add curve segment
                curves.add(new Curve(distanceSinceLast, dist, absCurveAngle, new ArrayList<>(curvePoints), turnDirection));
                // Returns early once max curves are collected, so nothing beyond the last
                // requested curve is scanned.
                if (curves.size() >= max) {
                    return curves;
                }

                // Adds every curve segment except the last; the next pass adds that one at the top
                // of the loop, which keeps the running sum correct up to curveEndIdx.
                for (int k = i; k < curveEndIdx - 1; k++) {
                    distanceSinceLast += GpxUtils.Distance(points.get(k).getLatitude(), points.get(k).getLongitude(),0, points.get(k + 1).getLatitude(), points.get(k + 1).getLongitude(),0);
                }
                // Turn j, which ended the curve, is not re-examined; the next check is the turn at
                // point curveEndIdx+1.
                i = curveEndIdx; // Jump to after this curve
            } else {
                i++;
            }
        }
        // No more curves found
        return curves;
    }





    /**
     * Uses the spherical destination formula to move the given distance from currentPoint along
     * its initial bearing toward nextPoint, on a sphere of radius 6378137 m. For example, a
     * distance of 6378.137 is an angle of 0.001 radians, about 0.0573 degrees. The bearing passes
     * through a float before conversion.
     */
    public static GeoPoint computePoint(GeoPoint currentPoint, GeoPoint nextPoint, float distance) {
        float bearing = (float) currentPoint.bearingTo(nextPoint);
        double angularDistance = distance / 6378137.0; // Earthradius
        double lat1 = Math.toRadians(currentPoint.getLatitude());
        double lon1 = Math.toRadians(currentPoint.getLongitude());
        double brng = Math.toRadians(bearing);

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance)
                + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(brng));

        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(angularDistance) * Math.cos(lat1),
                Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));

        // normalize the longitude value
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }


    /**
     * Checks the unit suffixes in the order m, Km, Mi, yd, ft and replaces only the first one
     * found with its localized word. Each suffix includes its leading space, so " Km" does not
     * match " m". A string with no known suffix is returned unchanged.
     */
    public static String cleanDistanceStringForVoice(Context context, String gpxPoiDistanceFromYouTTS) {
        String distanceForVoice = gpxPoiDistanceFromYouTTS;
        if(gpxPoiDistanceFromYouTTS.contains(" m")){
            distanceForVoice = gpxPoiDistanceFromYouTTS.replace(" m", " "+ context.getString(R.string.meters));
        }else if(gpxPoiDistanceFromYouTTS.contains(" Km")){
            distanceForVoice = gpxPoiDistanceFromYouTTS.replace(" Km", " "+ context.getString(R.string.kilometer));
        }else if(gpxPoiDistanceFromYouTTS.contains(" Mi")){
            distanceForVoice = gpxPoiDistanceFromYouTTS.replace(" Mi", " "+ context.getString(R.string.miles));
        }else if(gpxPoiDistanceFromYouTTS.contains(" yd")){
            distanceForVoice = gpxPoiDistanceFromYouTTS.replace(" yd", " "+ context.getString(R.string.yards));
        }else if(gpxPoiDistanceFromYouTTS.contains(" ft")){
            distanceForVoice = gpxPoiDistanceFromYouTTS.replace(" ft", " "+ context.getString(R.string.feet));
        }
        return distanceForVoice;
    }

    /**
     * Strict thresholds: above 75 is hard, above 45 is medium, anything else is easy.
     */
    public static int getIconLeftFromAngle(double angle){
        int iconDrawable;
        if(angle>75){
            iconDrawable = R.drawable.hard_left;
        }else if(angle>45){
            iconDrawable = R.drawable.medium_left;
        }else {
            iconDrawable = R.drawable.easy_left;
        }
        return iconDrawable;
    }

    /**
     * Right-turn icons, chosen with the same thresholds as the left-turn icons.
     */
    public static int getIconRightFromAngle(double angle){
        int iconDrawable;
        if(angle>75){
            iconDrawable = R.drawable.hard_right;
        }else if(angle>45){
            iconDrawable = R.drawable.medium_right;
        }else {
            iconDrawable = R.drawable.easy_right;
        }
        return iconDrawable;
    }

    /**
     * averageSpeed is treated as kilometres per hour and used only when it is strictly between 45
     * and 130; otherwise 65 per hour is assumed. For example, 13000 ahead at the default speed is
     * 13000 / 18.06, which is 720 seconds. The cast truncates any fraction of a second.
     */
    public static long getTravelTime(int averageSpeed, double distanceAhead) {
        double metersPerHour = 65000.0;
        if (averageSpeed > 45 && averageSpeed < 130) {
            // Valid average speed, use it
            metersPerHour = averageSpeed * 1000L;
        }
        // Convert meters per hour to meters per second
        double metersPerSec = metersPerHour / 3600.0;

        // Calculate travel time in seconds
        return (long) (distanceAhead / metersPerSec);
    }

}
