/*
 * Static helpers for GPX navigation, with no instance state. They filter active files, tracks and
 * routes whose bounding boxes, widened by a 5000 m margin, contain a location, and they collect
 * the nearest track, route or routing points into a distance-sorted list capped at 50 entries.
 * They also resample polylines to a spacing. The match methods first snap waypoints and POIs to
 * their nearest track point; the next-waypoint and next-POI lookups then read those snapped values
 * together with each track's cumulative distances, and when nothing lies ahead they follow tracks
 * whose start lies within 500 of the current track's end. findNextTurnIndex walks a point list,
 * measures bearing changes and builds a turn instruction through the text, icon and colour
 * helpers.
 */
package com.renvaren.dmd2_map.GpxManager;

import android.content.Context;
import android.location.Location;

import com.renvaren.dmd2_location.LocationService;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrackPOI;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.Router.CalculationRoutingPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.oscim.core.GeoPoint;

public class GpxCalculations {

    /**
     * Shared by two kinds of test: it is the margin passed to extendMeters when widening bounding
     * boxes, and it is the cutoff compared against GpxUtils.Distance results when collecting
     * nearby points. It is public, static and not final, so changing it changes both tests for
     * every caller at once.
     */
    public static int MAX_DISTANCE_FROM_TRACK_LARGE =5000;

    /**
     * Returns the active files whose widened bounding box contains the location. It never returns
     * null: a null location or null file list gives an empty list, and files without a bounding
     * box are skipped rather than failing.
     */
    public static List<GpxFile> getInBoundsActiveGpxFiles(List<GpxFile>gpxFiles, Location location){

        List<GpxFile>toReturn=new ArrayList<>();
        if(location==null || gpxFiles ==null){
            return toReturn;
        }

        for (GpxFile g:gpxFiles) {
            if(g.getBoundingBox()!=null && g.getState()){
                // The location is turned into a GeoPoint so the widened box can test it. Example:
                // a location 3 km outside a file's raw box still passes, because the box was first
                // extended by 5000 m.
                if(g.getBoundingBox()!=null &&g.getBoundingBox().extendMeters(MAX_DISTANCE_FROM_TRACK_LARGE).contains(new GeoPoint(location.getLatitude(),location.getLongitude()))){
                    toReturn.add(g);
                }
            }
        }

        return toReturn;

    }

    /**
     * Same filter as the file-level version, applied to one file's tracks against an explicit
     * point. The file itself must be non-null, since its tracks are read before any check; a null
     * or empty track list yields an empty result.
     */
    public static List<GpxTrack> getInBoundsTrack(GpxFile gpxFile, GeoPoint geoPoint){

        List<GpxTrack>toReturn=new ArrayList<>();
        if(gpxFile.getTracks()==null || gpxFile.getTracks().isEmpty()){
            return toReturn;
        }

        for (GpxTrack g:gpxFile.getTracks()) {
            if(g.getBoundingBox()!=null && g.getState()){
                if(g.getBoundingBox()!=null &&g.getBoundingBox().extendMeters(MAX_DISTANCE_FROM_TRACK_LARGE).contains(geoPoint)){
                    toReturn.add(g);
                }
            }
        }

        return toReturn;

    }

    /**
     * Mirror of getInBoundsTrack for the file's routes, with the same precondition that the file
     * is non-null and the same empty-list result when it has no routes.
     */
    public static List<GpxRoute> getInBoundsRoutes(GpxFile gpxFile, GeoPoint geoPoint){

        List<GpxRoute>toReturn=new ArrayList<>();
        if(gpxFile.getRoutes()==null || gpxFile.getRoutes().isEmpty()){
            return toReturn;
        }

        for (GpxRoute g:gpxFile.getRoutes()) {
            if(g.getBoundingBox()!=null && g.getState()){
                if(g.getBoundingBox()!=null &&g.getBoundingBox().extendMeters(MAX_DISTANCE_FROM_TRACK_LARGE).contains(geoPoint)){
                    toReturn.add(g);
                }
            }
        }

        return toReturn;

    }

    /**
     * Inserts one candidate into a list kept sorted by distance and capped at 50 entries, then
     * returns the list. A null list is replaced by a new one, so callers start with null and
     * reassign the result on each call. Because the list is re-sorted on every call, the last
     * index holds the farthest entry, and the first comparison in the loop decides whether the
     * candidate gets in.
     */
    public static List<CalculationFileTrackPoint> getBest20(List<CalculationFileTrackPoint>calculationFileTrackPoints, CalculationFileTrackPoint cc){
        if(calculationFileTrackPoints==null){
            calculationFileTrackPoints =new ArrayList<>();
        }

        // Below the cap the candidate is simply appended; the sort below puts it in its place.
        if(calculationFileTrackPoints.size()<50){
            calculationFileTrackPoints.add(cc);
        }else{
            // At the cap, the scan starts at the farthest entry. Example: with 50 entries whose
            // farthest is 4200, a candidate at 3000 removes the 4200 entry and is appended; a
            // candidate at 4500 matches no entry and is dropped, leaving the list unchanged.
            for (int i = calculationFileTrackPoints.size()-1; i >0 ; i--) {
                if(cc.getDistanceToYourLocation()<calculationFileTrackPoints.get(i).getDistanceToYourLocation()){
                    calculationFileTrackPoints.remove(i);
                    calculationFileTrackPoints.add(cc);
                    break;
                }
            }
        }

        // Keeps the ascending-distance order that the replacement step relies on the next time
        // this method is called.
        calculationFileTrackPoints.sort(Comparator.comparing(CalculationFileTrackPoint::getDistanceToYourLocation));

        return calculationFileTrackPoints;

    }

    /**
     * Collects the nearest points of active, in-range tracks and routes across all given files,
     * each tagged with its file, its track or route, and its index. It returns null, not an empty
     * list, when either input is null or when no point lies within MAX_DISTANCE_FROM_TRACK_LARGE,
     * so callers must check for null.
     */
    public static List<CalculationFileTrackPoint> getBest20Points(List<GpxFile> toSearchGpxFiles, Location yourLocation){

        List<CalculationFileTrackPoint> calculationFileTrackPointList =null;

        if(yourLocation==null || toSearchGpxFiles==null){
            return null;
        }

        // Inactive files are skipped before any bounding-box work, so none of their points are
        // measured.
        for (GpxFile gpxFile : toSearchGpxFiles){

            if(!gpxFile.getState()){
                continue;
            }

            //CHECK NEARBY TRACKS
            List<GpxTrack>inBoundsTrack= getInBoundsTrack(gpxFile,new GeoPoint(yourLocation.getLatitude(),yourLocation.getLongitude()));
            if(!inBoundsTrack.isEmpty()){
                for (GpxTrack gt: inBoundsTrack) {

                    if(!gt.getState()){
                        continue;
                    }

                    //POINTS
                    for (int i = 0; i <gt.getTrackPoints().size() ; i++) {

                        GeoPoint gp=gt.getTrackPoints().get(i);
                        // Altitudes are passed as 0, so only horizontal distance counts. The loop
                        // index is stored with the candidate so that callers can look up
                        // cumulative distances for that point later.
                        double distance= GpxUtils.Distance(gp.getLatitude(),gp.getLongitude(),0,yourLocation.getLatitude(),yourLocation.getLongitude(),0);

                        if(distance<=MAX_DISTANCE_FROM_TRACK_LARGE){
                            // The track slot is filled and the route slot left null, which records
                            // that this candidate came from a track.
                            calculationFileTrackPointList=getBest20(calculationFileTrackPointList,new CalculationFileTrackPoint(gpxFile,gt,null, gp,distance,i,false));
                        }

                    }
                }
            }

            //CHECK NEARBY ROUTES
            List<GpxRoute>inBoundsRoutes= getInBoundsRoutes(gpxFile,new GeoPoint(yourLocation.getLatitude(),yourLocation.getLongitude()));
            if(!inBoundsRoutes.isEmpty()){
                for (GpxRoute gt: inBoundsRoutes) {

                    if(!gt.getState()){
                        continue;
                    }

                    // Routes with no points are skipped explicitly; the loop below would otherwise
                    // do nothing for them.
                    if(gt.getTrackPoints().isEmpty()){
                        continue;
                    }

                    //POINTS
                    for (int i = 0; i <gt.getTrackPoints().size() ; i++) {

                        GeoPoint gp=gt.getTrackPoints().get(i);
                        double distance= GpxUtils.Distance(gp.getLatitude(),gp.getLongitude(),0,yourLocation.getLatitude(),yourLocation.getLongitude(),0);

                        if(distance<=MAX_DISTANCE_FROM_TRACK_LARGE){
                            // Route candidates fill the route slot and leave the track slot null,
                            // the reverse of the track case above.
                            calculationFileTrackPointList=getBest20(calculationFileTrackPointList,new CalculationFileTrackPoint(gpxFile,null,gt, gp,distance,i,false));
                        }

                    }
                }
            }
        }

        return calculationFileTrackPointList;
    }

    /**
     * Same capped, sorted insertion as getBest20, applied to routing points: it keeps at most 50
     * entries, ordered ascending, and replaces the farthest entry when the candidate is closer.
     */
    public static List<CalculationRoutingPoint> getBest20RoutingList(List<CalculationRoutingPoint> calculationRoutingPointList, CalculationRoutingPoint cc){
        if(calculationRoutingPointList==null){
            calculationRoutingPointList=new ArrayList<>();
        }

        if(calculationRoutingPointList.size()<50){
            calculationRoutingPointList.add(cc);
        }else{
            for (int i = calculationRoutingPointList.size()-1; i >0 ; i--) {
                if(cc.getDistanceToYourLocation()<calculationRoutingPointList.get(i).getDistanceToYourLocation()){
                    calculationRoutingPointList.remove(i);
                    calculationRoutingPointList.add(cc);
                    break;
                }
            }
        }

        calculationRoutingPointList.sort(Comparator.comparing(CalculationRoutingPoint::getDistanceToYourLocation));

        return calculationRoutingPointList;

    }

    /**
     * Collects the nearest raw points of a list into routing candidates, each keeping its index in
     * the input list. It has no null guards, so both arguments must be non-null. Like
     * getBest20Points, it returns null when no point lies within MAX_DISTANCE_FROM_TRACK_LARGE.
     */
    public static List<CalculationRoutingPoint> getBest20RouterPoints(List<GeoPoint> toSearchPoints, Location yourLocation){

        List<CalculationRoutingPoint> calculationRoutingPointList =null;

        for (int i = 0; i <toSearchPoints.size() ; i++) {
            GeoPoint gp=toSearchPoints.get(i);
            double distance= GpxUtils.Distance(gp.getLatitude(),gp.getLongitude(),0,yourLocation.getLatitude(),yourLocation.getLongitude(),0);
            if(distance<=MAX_DISTANCE_FROM_TRACK_LARGE){
                calculationRoutingPointList =getBest20RoutingList(calculationRoutingPointList,new CalculationRoutingPoint(gp,distance,i,false));
            }
        }

        return calculationRoutingPointList;
    }

    /**
     * Returns evenly stepped points from start to end inclusive, with floor(distance / interval)
     * steps. Example: distance 250 and interval 100 give 2 steps and three points (start,
     * midpoint, end), so the actual spacing is 125, not 100. The single caller only uses it when
     * distance exceeds interval, so there is always at least one step.
     */
    public static List<GeoPoint> generatePoints(GeoPoint start, GeoPoint end, double interval) {

        List<GeoPoint> geoPointList=new ArrayList<>();

        //Linear interpolation in latitude/longitude, so the spacing between points is only approximate.
        double distance = GpxUtils.Distance(start.getLatitude(),start.getLongitude(),0,end.getLatitude(),end.getLongitude(),0);
        int intervalNumber = (int)(distance/interval);

        double latitude = end.getLatitude() - start.getLatitude();
        double longitude = end.getLongitude() - start.getLongitude();
        double latitudeSingular = latitude/(double)intervalNumber;
        double longitudeSingular = longitude/(double) intervalNumber;

        // The loop runs up to and including intervalNumber, so the last point generated equals
        // end.
        for (int i = 0; i <= intervalNumber; i++) {
            GeoPoint tempPoint = new GeoPoint(start.getLatitude() + ((double)i * latitudeSingular), start.getLongitude() + ((double) i * longitudeSingular));
            geoPointList.add(tempPoint);


        }

        return geoPointList;
    }

    /**
     * Resamples a polyline. Gaps longer than interval are filled with interpolated points, points
     * more than 8 beyond the last kept point are kept, and closer points are dropped. The first
     * raw point is always kept. An empty input gives an empty output.
     */
    public static List<GeoPoint> pointsProcessedAtDistance(List<GeoPoint> rawPoints, int interval) {

        List<GeoPoint>finalPoints=new ArrayList<>();

        GeoPoint lastPoint = null;

        for (GeoPoint point : rawPoints) {
            if(lastPoint != null){
                double distance = GpxUtils.Distance(lastPoint.getLatitude(),lastPoint.getLongitude(),0,point.getLatitude(),point.getLongitude(),0);

                if(distance>(double)interval){
                    List<GeoPoint> generatedPoints=GpxCalculations.generatePoints(lastPoint,point,interval);
                    // Index 0 of the generated list equals lastPoint, which is already in the
                    // output, so it is skipped to avoid a duplicate; the generated end point
                    // stands in for the raw point.
                    finalPoints.addAll(generatedPoints.subList(1,generatedPoints.size()));
                }
                //Less than Interval > keep only if more than 8 meters away
                else if (distance>8){
                    finalPoints.add(point);
                }
                else{
                    // lastPoint is not advanced for dropped points, so the next gap is measured
                    // from the last kept point. A run of tiny steps is therefore eventually kept
                    // once it adds up to more than 8.
                    continue;
                }
            }else{
                finalPoints.add(point);
            }
            lastPoint = point;
        }

        return finalPoints;

    }

    /**
     * Remaining distance on a track, found as total distance minus the cumulative distance at the
     * index. Example: a total of 12000 and a cumulative 4500 at the index give 7500. It returns 0
     * when the track has no cumulative distances; otherwise the index must be valid for that list.
     */
    public static double getDistanceToTrackEnd(GpxTrack gpxTrack, int PointIndex){

        if(gpxTrack.getPointsDistancesFromStart()==null || gpxTrack.getPointsDistancesFromStart().isEmpty()){
            return 0;
        }

        double distance=gpxTrack.getTrackTotalDistance()-gpxTrack.getPointsDistancesFromStart().get(PointIndex);

        return distance;

    }

    /**
     * Progress along a track as an integer percentage, computed as cumulative distance times 100
     * divided by total distance and truncated by the int cast. Example: 4500 of 12000 gives 37.5,
     * which becomes 37. The result is clamped into 0 to 100, and it is 0 when either the distance
     * list or the point list is missing or empty.
     */
    public static int getTrackProgressPercentage(GpxTrack gpxTrack, int index){

        if(gpxTrack.getPointsDistancesFromStart()==null
                || gpxTrack.getPointsDistancesFromStart().isEmpty()
                ||gpxTrack.getTrackPoints()==null
                || gpxTrack.getTrackPoints().isEmpty()
        ){
            return 0;
        }

        int progress= (int) ((gpxTrack.getPointsDistancesFromStart().get(index)*100)/gpxTrack.getTrackTotalDistance());

        if(progress<0){
            progress=0;
        }
        if(progress>100){
            progress=100;
        }

        return progress;

    }

    /**
     * Seconds needed to cover the distance at LocationService.AVERAGE_SPEED_VALUE, read as
     * kilometres per hour: multiplying by 1000 and dividing by 3600 gives metres per second.
     * Example: 36 becomes 10 m/s, so 1500 m takes 150 s. Speeds of 1 or less return 0 instead of a
     * huge or infinite time.
     */
    public static long getTravelTime(double meters){

        if(LocationService.AVERAGE_SPEED_VALUE >1){
            long speedVal=(LocationService.AVERAGE_SPEED_VALUE *1000L);
            double speedMS=speedVal/3600.0;
            return (long) (meters/speedMS);
        }

        return 0;

    }

    /**
     * Treats a null track point on the first waypoint as the sign that the whole file still needs
     * matching. The waypoint list must hold at least one entry, because get(0) on an empty list
     * throws.
     */
    public static boolean needsWayPointsCalculated(GpxFile gpxFile){
        return gpxFile.getWaypoints().get(0).getTrackPoint()==null;
    }

    /**
     * Snaps every waypoint to its nearest point across all tracks of the file by brute force, with
     * cost proportional to waypoints times total track points. It stores the track, the point and
     * the distance on the waypoint. On equal distances the first point found wins, because the
     * comparison is strict.
     */
    public static void matchWaypointsToTrack(GpxFile gpxFile){

        for (GpxWaypoint gw: gpxFile.getWaypoints()) {

            // The large starting value means any point measured normally replaces it; a waypoint
            // is left unchanged only when the file has no track points at all.
            double closeDistance=9999999;
            GeoPoint closePoint=null;
            GpxTrack closeTrack=null;

            for (GpxTrack g: gpxFile.getTracks()){
                for (GeoPoint gt:g.getTrackPoints()) {

                    double distance= GpxUtils.Distance(gt.getLatitude(),gt.getLongitude(),0,gw.getLocation().getLatitude(),gw.getLocation().getLongitude(),0);

                    if(distance<closeDistance){
                        closePoint=gt;
                        closeTrack=g;
                        closeDistance=distance;
                    }
                }
            }

            if(closePoint!=null){
                gw.setCalculatedCloseTrack(closeTrack);
                gw.setCalculatedTrackPoint(closePoint);
                gw.setCalculatedDistanceToPoint(closeDistance);
            }

        }

    }

    /**
     * Finds the nearest active waypoint ahead of the given point index on this track, writing a
     * distance-from-me value onto every active waypoint snapped to this track along the way. Those
     * behind the index get negative values. When nothing lies ahead and the file has more than one
     * track, the search continues on the track connected to this one's end.
     */
    public static GpxWaypoint getNextWaypointAndCalcDistToMe(GpxFile gpxFile, GpxTrack gpxTrack, int trackPoint) {

        GpxWaypoint closeWayPoint=null;
        double closeDistanceToMe=999999999;

        //Loop through all waypoints ON THIS TRACK
        for (GpxWaypoint waypoint: gpxFile.getWaypoints()) {

            if(!waypoint.getState()){
                continue;
            }

            // Tracks are compared by reference, so only waypoints whose calculated track is this
            // exact object are considered.
            if(waypoint.getCalculatedTrack()!=gpxTrack){
                continue;
            }

            // The snapped point is located with indexOf, which returns the first matching point in
            // the list.
            int waypointTrackPosition=gpxTrack.getTrackPoints().indexOf(waypoint.getTrackPoint());
            // Along-track distance from the waypoint's snapped point to the user's point, plus the
            // waypoint's offset from the track. Example: cumulative 3000 at the waypoint, offset
            // 40 and cumulative 1200 at the user give 1840.
            double distanceToMe= (gpxTrack.getPointsDistancesFromStart().get(waypointTrackPosition)+waypoint.getDistanceToTrackPoint())-gpxTrack.getPointsDistancesFromStart().get(trackPoint);
            waypoint.setCalcDistanceFromMe(distanceToMe);

            // Requiring a strictly greater index excludes waypoints at or behind the user's point,
            // even though their distance was already written above.
            if(waypointTrackPosition>trackPoint && distanceToMe<closeDistanceToMe){
                closeDistanceToMe=distanceToMe;
                closeWayPoint=waypoint;
            }

        }

        //Nothing ahead on this track: look on the track connecting to its end
        if(closeWayPoint==null && gpxFile.getTracks().size()>1){
            // The remaining distance on the current track is passed on, so that distances on the
            // next track are measured from the user's position.
            return getNextWaypointAndCalcDistToMeFromTracks(gpxFile,null,gpxTrack,
                    gpxTrack.getTrackTotalDistance()-gpxTrack.getPointsDistancesFromStart().get(trackPoint));
        }

        return closeWayPoint;
    }

    /**
     * Looks one connected track ahead, choosing the single connecting track or, among several, the
     * one with the most points (the first one on ties). It returns that track's nearest active
     * waypoint, with distance taken as the cumulative distance on that track plus
     * addDistanceTotal; no waypoint offset is added here. It does not recurse further, and it
     * returns null when nothing connects or the chosen track is in the ignore list.
     */
    private static GpxWaypoint getNextWaypointAndCalcDistToMeFromTracks(GpxFile gpxFile, List<GpxTrack>gpxTrackIgnoreList
            , GpxTrack gpxTrack, double addDistanceTotal){

        List<GpxTrack>gpxTrackList=tracksThatConnectToEnd(gpxFile.getTracks(),gpxTrack);

        GpxTrack closestTrack=null;
        if(gpxTrackList.isEmpty()){
            return null;
        }else if (gpxTrackList.size()==1){
            closestTrack=gpxTrackList.get(0);
        }else{

            //If there are more tracks we want the one with the most trackpoints
            for (GpxTrack track: gpxTrackList) {

                if(closestTrack==null || track.getTrackPoints().size()>closestTrack.getTrackPoints().size()){
                    closestTrack=track;
                }

            }
        }

        if(gpxTrackIgnoreList!=null && gpxTrackIgnoreList.contains(closestTrack)){
            return null;
        }

        GpxWaypoint closeWayPoint=null;
        double closePointDistance=999999999;

        // Every waypoint on the next track counts as ahead, so unlike the same-track search there
        // is no index test.
        for (GpxWaypoint waypoint: gpxFile.getWaypoints()) {

            if(!waypoint.getState()){
                continue;
            }

            if(waypoint.getCalculatedTrack()!=closestTrack){
                continue;
            }

            int waypointTrackPosition=closestTrack.getTrackPoints().indexOf(waypoint.getTrackPoint());
            double distanceToMe= closestTrack.getPointsDistancesFromStart().get(waypointTrackPosition)+addDistanceTotal;
            waypoint.setCalcDistanceFromMe(distanceToMe);

            if(distanceToMe<closePointDistance){
                closePointDistance=distanceToMe;
                closeWayPoint=waypoint;
            }

        }

        if(closeWayPoint!=null){
            return closeWayPoint;
        }

        return null;

    }

    /**
     * Returns the other tracks whose first point lies within 500 of the target's last point. A
     * null target, or one without a last point, gives an empty list, because every iteration then
     * skips. The target itself is excluded by reference.
     */
    public static List<GpxTrack> tracksThatConnectToEnd(Collection <GpxTrack> availableTracks, GpxTrack targetTrack){

        List<GpxTrack> connectingTracks=new ArrayList<>();

        if(availableTracks==null || availableTracks.isEmpty()){
            return connectingTracks;
        }

        //Check all the tracks of the file
        for (GpxTrack checkingTrack: availableTracks) {

            //Be sure that we have a previous track to check from and that the track isn't itself.
            if(targetTrack==null || targetTrack.getLastGeoPoint()==null){
                continue;
            }

            if(checkingTrack==targetTrack){
                continue;
            }

            //Failsafe
            if(checkingTrack.getFirstGeoPoint()==null ){
                continue;
            }

            if(GpxUtils.Distance( checkingTrack.getFirstGeoPoint().getLatitude(), checkingTrack.getFirstGeoPoint().getLongitude(),0
                    , targetTrack.getLastGeoPoint().getLatitude(), targetTrack.getLastGeoPoint().getLongitude(),0)<500){
                //The first point must be HUGELY CLOSE to the last point in the target track
                connectingTracks.add(checkingTrack);
            }

        }

        return connectingTracks;

    }

    /**
     * Mirror of tracksThatConnectToEnd: it returns the tracks whose last point lies within 500 of
     * the target's first point. Null arguments and an empty collection give an empty list, and
     * null entries in the collection are skipped.
     */
    public static List<GpxTrack> tracksThatConnectToStart(Collection <GpxTrack> availableTracks, GpxTrack targetTrack){

        List<GpxTrack> connectingTracks=new ArrayList<>();

        if(availableTracks==null || availableTracks.isEmpty() || targetTrack==null){
            return connectingTracks;
        }

        //Check all the tracks of the file
        for (GpxTrack checkingTrack: availableTracks) {

            //Be sure that the track exists and isn't itself.
            if(checkingTrack==null || checkingTrack==targetTrack){
                continue;
            }

            //Failsafe
            if(targetTrack.getFirstGeoPoint()==null || checkingTrack.getLastGeoPoint()==null ){
                continue;
            }

            if(GpxUtils.Distance(checkingTrack.getLastGeoPoint().getLatitude(), checkingTrack.getLastGeoPoint().getLongitude(),0
                    ,targetTrack.getFirstGeoPoint().getLatitude(), targetTrack.getFirstGeoPoint().getLongitude(),0)<500){
                //The last point must be HUGELY CLOSE to the first point in the target track
                connectingTracks.add(checkingTrack);
            }

        }

        return connectingTracks;

    }

    /**
     * Walks backwards from the target through tracks that end near each track's start and returns
     * them nearest-first; the target itself is not added. Example: for a chain A→B→C, calling it
     * with C returns [B, A]. The visited list stops the recursion on loops, and it is both filled
     * and returned, so a list passed in is extended in place.
     */
    public static List<GpxTrack> tracksBehindChain(Collection <GpxTrack> availableTracks, GpxTrack targetTrack, List<GpxTrack>alreadyChecked){

        if (alreadyChecked==null){
            alreadyChecked=new ArrayList<>();
        }

        List<GpxTrack>connectedTracks=tracksThatConnectToStart(availableTracks,targetTrack);

        //If there is only one track that connects to the start of a track and the track has not already been checked...Follow it.
        if(connectedTracks.size()==1){
            if(alreadyChecked.contains(connectedTracks.get(0))){
                return alreadyChecked;
            }else{
                alreadyChecked.add(connectedTracks.get(0));
                return tracksBehindChain(availableTracks,connectedTracks.get(0),alreadyChecked);
            }
        }else if(connectedTracks.size()>1){

            GpxTrack followTrack=null;

            for (GpxTrack g:connectedTracks) {

                if(alreadyChecked.contains(connectedTracks.get(0))){
                    return alreadyChecked;
                }

                if(followTrack==null){
                    followTrack=g;
                }else{
                    if (g.getTrackPoints().size()>followTrack.getTrackPoints().size()){
                        followTrack=g;
                    }
                }
            }

            if(alreadyChecked.contains(followTrack)){
                return alreadyChecked;
            }

            alreadyChecked.add(followTrack);
            return tracksBehindChain(availableTracks,followTrack,alreadyChecked);
        }

        return alreadyChecked;

    }

    /**
     * Forward mirror of tracksBehindChain: it follows tracks that start near each track's end and
     * returns them in travel order, without the starting track. Example: for a chain A→B→C,
     * calling it with A returns [B, C]. It uses the same visited-list loop stop and the same
     * most-points choice at forks.
     */
    public static List<GpxTrack> tracksAheadChain(Collection <GpxTrack> availableTracks, GpxTrack firstTrack, List<GpxTrack>alreadyChecked){

        if (alreadyChecked==null){
            alreadyChecked=new ArrayList<>();
        }

        List<GpxTrack>connectedTracks=tracksThatConnectToEnd(availableTracks,firstTrack);

        //If there is only one track that connects to the end of a track and the track has not already been checked...Follow it.
        if(connectedTracks.size()==1){
            if(alreadyChecked.contains(connectedTracks.get(0))){
                return alreadyChecked;
            }else{
                alreadyChecked.add(connectedTracks.get(0));
                return tracksAheadChain(availableTracks,connectedTracks.get(0),alreadyChecked);
            }
        }else if(connectedTracks.size()>1){

            GpxTrack followTrack=null;

            for (GpxTrack g:connectedTracks) {

                if(alreadyChecked.contains(connectedTracks.get(0))){
                    return alreadyChecked;
                }

                if(followTrack==null){
                    followTrack=g;
                }else{
                    if (g.getTrackPoints().size()>followTrack.getTrackPoints().size()){
                        followTrack=g;
                    }
                }
            }

            if(alreadyChecked.contains(followTrack)){
                return alreadyChecked;
            }

            alreadyChecked.add(followTrack);
            return tracksAheadChain(availableTracks,followTrack,alreadyChecked);
        }

        return alreadyChecked;

    }

    /**
     * Initial great-circle bearing from the first point to the second, in degrees. Adding 360
     * before the modulo maps atan2's range of -180 to 180 into 0 up to 360. Example: from (0, 0)
     * to (0, 1) gives y = sin 1°, x = 0, and a bearing of 90.
     */
    public static double getBearingBetweenTwoPoints(double _latitude1,double _longitude1,double _latitude2, double _longitude2 ) {

        double Phi1 = Math.toRadians(_latitude1);
        double Phi2 = Math.toRadians(_latitude2);
        double deltaLong = Math.toRadians(_longitude2 - _longitude1);
        double y = Math.sin(deltaLong) * Math.cos(Phi2);
        double x = Math.cos(Phi1)*Math.sin(Phi2) - Math.sin(Phi1)*Math.cos(Phi2)*Math.cos(deltaLong);
        double Lambda = Math.atan2(y,x);
        double bearing=(Math.toDegrees(Lambda) + 360) % 360;

        return bearing;

    }

    /**
     * POI counterpart of needsWayPointsCalculated: only the first POI is inspected, and the POI
     * list must not be empty.
     */
    public static boolean needsPOICalculated(GpxFile gpxFile){
        return gpxFile.getTrackPOIs().get(0).getTrackPoint()==null;
    }

    /**
     * Snaps every POI to its nearest point across all the file's tracks by brute force, storing
     * the track, the point and the distance, exactly as matchWaypointsToTrack does for waypoints.
     */
    public static void matchPOIsToTrack(GpxFile gpxFile){

        for (GpxTrackPOI gw: gpxFile.getTrackPOIs()) {

            double closeDistance=9999999;
            GeoPoint closePoint=null;
            GpxTrack closeTrack=null;

            for (GpxTrack g: gpxFile.getTracks()){
                for (GeoPoint gt:g.getTrackPoints()) {

                    double distance= GpxUtils.Distance(gt.getLatitude(),gt.getLongitude(),0,gw.getPointOfInterest().getLatitude(),gw.getPointOfInterest().getLongitude(),0);

                    if(distance<closeDistance){
                        closePoint=gt;
                        closeTrack=g;
                        closeDistance=distance;
                    }
                }
            }

            if(closePoint!=null){
                gw.setCalculatedCloseTrack(closeTrack);
                gw.setCalculatedTrackPoint(closePoint);
                gw.setCalculatedDistanceToPoint(closeDistance);
            }

        }

    }

    /**
     * Returns up to two of the nearest POIs ahead on the current track whose category title is in
     * the given categories; it can return up to three when it completes the list from connected
     * tracks. Every candidate ahead gets its distance-from-me written onto it. A file with no POIs
     * returns an empty list at once.
     */
    public static List<GpxTrackPOI> getNextTwoPoi(GpxFile gpxFile, GpxTrack gpxTrack, int trackPoint, List<String>categories) {

        List<GpxTrackPOI>gpxWaypointList=new ArrayList<>();

        if(gpxFile.getTrackPOIs()==null || gpxFile.getTrackPOIs().isEmpty()){
            return gpxWaypointList;
        }

        GpxTrackPOI closeWayPoint=null;
        double closeDistanceToMe=999999999;

        GpxTrackPOI closeWayPoint2=null;
        double closeDistanceToMe2=999999999;

        //Loop through all waypoints ON THIS TRACK
        for (GpxTrackPOI waypoint: gpxFile.getTrackPOIs()) {

            double distanceToMe;

            if(waypoint.getCalculatedTrack()!=gpxTrack){
                continue;
            }

            int waypointTrackPosition=gpxTrack.getTrackPoints().indexOf(waypoint.getTrackPoint());
            // Candidates are skipped if their snapped point is not on the track, if it is not
            // strictly ahead of the user's index, or if their category title is not listed.
            if(waypointTrackPosition<0 || waypointTrackPosition<=trackPoint || !categories.contains(waypoint.getPointOfInterest().getCategory().getTitle())){
                continue;
            }

            // Same along-track formula as for waypoints: the POI's cumulative distance plus its
            // offset, minus the user's cumulative distance.
            distanceToMe= (gpxTrack.getPointsDistancesFromStart().get(waypointTrackPosition)+waypoint.getDistanceToTrackPoint())-gpxTrack.getPointsDistancesFromStart().get(trackPoint);
            waypoint.setCalcDistanceFromMe(distanceToMe);

            if(distanceToMe<closeDistanceToMe){
                closeWayPoint=waypoint;
                closeDistanceToMe=distanceToMe;
            }

        }

        // The second pass repeats the first while skipping the first winner, which yields the
        // runner-up. It only runs when a first POI was found, so a null first result always means
        // a null second result too.
        if(closeWayPoint!=null && gpxFile.getTrackPOIs()!=null && !gpxFile.getTrackPOIs().isEmpty()){

            //Loop through all waypoints ON THIS TRACK
            for (GpxTrackPOI waypoint: gpxFile.getTrackPOIs()) {

                double distanceToMe;

                if(waypoint==closeWayPoint){
                    continue;
                }

                if(waypoint.getCalculatedTrack()!=gpxTrack){
                    continue;
                }

                int waypointTrackPosition=gpxTrack.getTrackPoints().indexOf(waypoint.getTrackPoint());
                if(waypointTrackPosition<0 || waypointTrackPosition<=trackPoint || !categories.contains(waypoint.getPointOfInterest().getCategory().getTitle())){
                    continue;
                }

                distanceToMe= (gpxTrack.getPointsDistancesFromStart().get(waypointTrackPosition)+waypoint.getDistanceToTrackPoint())-gpxTrack.getPointsDistancesFromStart().get(trackPoint);
                waypoint.setCalcDistanceFromMe(distanceToMe);

                if(distanceToMe<closeDistanceToMe2){
                    closeWayPoint2=waypoint;
                    closeDistanceToMe2=distanceToMe;
                }

            }

        }

        // Holds the connected track chosen below when the current track cannot supply two POIs.
        GpxTrack closeTrack=null;

        if(closeWayPoint!=null){
            gpxWaypointList.add(closeWayPoint);
        }
        if(closeWayPoint2!=null){
            gpxWaypointList.add(closeWayPoint2);
        }

        if(closeWayPoint==null || closeWayPoint2==null){

            // Connected tracks are chosen the same way as elsewhere in this class: the single
            // match, or the one with the most points.
            List<GpxTrack>gpxTrackList=tracksThatConnectToEnd(gpxFile.getTracks(),gpxTrack);

            if(gpxTrackList.isEmpty()){
                return gpxWaypointList;
            }else if (gpxTrackList.size()==1){
                closeTrack=gpxTrackList.get(0);
            }else{
                for (GpxTrack track: gpxTrackList) {
                    if(closeTrack==null || track.getTrackPoints().size()>closeTrack.getTrackPoints().size()){
                        closeTrack=track;
                    }
                }
            }

            // The remaining distance on the current track becomes the starting offset for POI
            // distances on the next track.
            double distanceToEnd= gpxTrack.getTrackTotalDistance()-gpxTrack.getPointsDistancesFromStart().get(trackPoint);

            if(closeWayPoint!=null){
                // Only one was found here, so one more is fetched from beyond the track end. The
                // found POI is passed as the one to ignore.
                GpxTrackPOI gpxTrackPOI= getNextPoi(closeWayPoint,null,closeTrack,categories,distanceToEnd);
                if(gpxTrackPOI!=null){
                    gpxWaypointList.add(gpxTrackPOI);
                }
            }else{
                // Nothing was found on this track, so two are fetched from beyond the end: the
                // second call ignores the first result, which makes it the next-nearest.
                GpxTrackPOI gpxTrackPOI= getNextPoi(null,null,closeTrack,categories,distanceToEnd);
                if(gpxTrackPOI!=null){
                    gpxWaypointList.add(gpxTrackPOI);
                    GpxTrackPOI gpxTrackPOIb= getNextPoi(gpxTrackPOI,null,closeTrack,categories,distanceToEnd);
                    if(gpxTrackPOIb!=null){
                        gpxWaypointList.add(gpxTrackPOIb);
                    }
                }
            }
        }

        return gpxWaypointList;
    }

    /**
     * Recursively searches a track and then its forward connections for the nearest POI in the
     * categories, skipping one POI and any track already visited, which stops loops. Every
     * matching POI on a track counts as ahead. Its distance is the cumulative distance plus offset
     * plus addDistanceTotal. Each hop adds the searched track's full length to addDistanceTotal.
     */
    private static GpxTrackPOI getNextPoi(GpxTrackPOI closeWayPointIgnore, List<GpxTrack>alreadyCheckedTracks, GpxTrack gpxTrack, List<String>categories, double addDistanceTotal) {

        GpxTrack closeTrack=null;
        GpxTrackPOI closeWayPoint=null;

        if(alreadyCheckedTracks!=null && alreadyCheckedTracks.contains(gpxTrack)){
            return null;
        }

        if(alreadyCheckedTracks==null){
            alreadyCheckedTracks=new ArrayList<>();
        }

        // The track is marked visited before searching, so a cycle returns null when the search
        // comes back to it.
        alreadyCheckedTracks.add(gpxTrack);

        double closeDistanceToMe2=999999999;

        //Loop through all waypoints ON THIS TRACK
        for (GpxTrackPOI waypoint: gpxTrack.getGpxFile().getTrackPOIs()) {

            double distanceToMe;

            if(closeWayPointIgnore!=null && closeWayPointIgnore==waypoint){
                continue;
            }

            if(waypoint.getCalculatedTrack()!=gpxTrack){
                continue;
            }

            int waypointTrackPosition=gpxTrack.getTrackPoints().indexOf(waypoint.getTrackPoint());
            if(!categories.contains(waypoint.getPointOfInterest().getCategory().getTitle())){
                continue;
            }

            distanceToMe= gpxTrack.getPointsDistancesFromStart().get(waypointTrackPosition)+waypoint.getDistanceToTrackPoint()+addDistanceTotal;
            waypoint.setCalcDistanceFromMe(distanceToMe);

            if(distanceToMe<closeDistanceToMe2){
                closeWayPoint=waypoint;
                closeDistanceToMe2=distanceToMe;
            }

        }

        if(closeWayPoint!=null){
            return closeWayPoint;
        }else{

            //Didn't find anything close by

            List<GpxTrack>gpxTrackList=tracksThatConnectToEnd(gpxTrack.getGpxFile().getTracks(),gpxTrack);

            // A dead end with no match ends the whole search with null.
            if(gpxTrackList.isEmpty()){
                return null;
            }else if (gpxTrackList.size()==1){
                closeTrack=gpxTrackList.get(0);
            }else{
                for (GpxTrack track: gpxTrackList) {
                    if(closeTrack==null || track.getTrackPoints().size()>closeTrack.getTrackPoints().size()){
                        closeTrack=track;
                    }
                }
            }
        }

        // Reached only after a next track was chosen. Example: a 2000 track with no match, entered
        // with 500, continues on the next track with 2500.
        return getNextPoi(closeWayPointIgnore,alreadyCheckedTracks,closeTrack,categories,addDistanceTotal+gpxTrack.getTrackTotalDistance());

    }

    /**
     * Nearest point of the track to the given point, counting only points closer than 10000. It
     * returns null for an empty track or when every point is at least that far away.
     */
    public static GeoPoint getTrackPoint( GpxTrack gpxTrack, GeoPoint geoPoint) {

        GeoPoint closestPoint=null;
        double closestDistance=10000;

        for (GeoPoint gp: gpxTrack.getTrackPoints()) {
            double dis= GpxUtils.Distance(gp.getLatitude(),gp.getLongitude(),0,geoPoint.getLatitude(),geoPoint.getLongitude(),0);

            if(dis<closestDistance){
                closestDistance=dis;
                closestPoint=gp;
            }
        }

        return closestPoint;

    }

    /**
     * Same initial great-circle bearing formula as getBearingBetweenTwoPoints, taking GeoPoints
     * and returning degrees from 0 up to 360.
     */
    public static double calculateBearing(GeoPoint from, GeoPoint to) {
        // Compute the angle.
        double deltaLong = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(deltaLong) * Math.cos(Math.toRadians(to.getLatitude()));
        double x = Math.cos(Math.toRadians(from.getLatitude())) * Math.sin(Math.toRadians(to.getLatitude()))
                - Math.sin(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude())) * Math.cos(deltaLong);

        // Convert the angle to degrees in the range 0 to 360.
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;

        return bearing;
    }

    /**
     * Scans a point list for the first turn and returns it as an instruction, or null when there
     * are fewer than three points or no bend qualifies. Bends within 30 of the held turn in the
     * same direction are merged into it, keeping the sharpest angle and the earlier distance. A
     * sharp bend more than 60 further on may be held as a follow-up, and the checks at the end of
     * each iteration can return early.
     */
    public static GPXInstruction findNextTurnIndex(Context context, List<GeoPoint> coordinates) {

        GPXInstruction toReturn=null;
        GPXInstruction toReturnExtended=null;

        // 900 is a sentinel for "no bearing yet", since real bearings lie from 0 up to 360.
        double previousBearing=900;
        double distance=0;
        double currentCalculatedDistance=0;
        GeoPoint previousPoint=null;

        // The last point is never the bend point, so each bend can have at least one point after
        // it.
        for (int i = 1; i <coordinates.size()-1 ; i++) {

            if(previousPoint==null){
                previousPoint=coordinates.get(0);
            }

            currentCalculatedDistance=GpxUtils.Distance(previousPoint.getLatitude(),previousPoint.getLongitude(),0,coordinates.get(i).getLatitude(),coordinates.get(i).getLongitude(),0);
            // Steps of 10 or less are skipped without moving previousPoint, so a run of short
            // steps is measured as one segment from the same anchor point.
            if(currentCalculatedDistance>10){

                distance+=currentCalculatedDistance;
                double bearing=calculateBearing(previousPoint,coordinates.get(i));

                // The first long enough segment only sets the reference bearing; a turn needs two
                // segments to compare.
                if(previousBearing==900){
                    previousBearing=bearing;
                    previousPoint=coordinates.get(i);
                    continue;
                }

                double angleDifference=bearing-previousBearing;

                // Brings the change into -180 to 180, negative meaning left. Example: a previous
                // bearing of 350 and a new one of 10 give -340, which becomes +20, a right turn.
                if (angleDifference < -180) {
                    angleDifference=360 - Math.abs(angleDifference);  // shortest way to the right
                } else if (angleDifference > 180) {
                    angleDifference=Math.abs(angleDifference)-360;  // shortest way to the left
                }

                // A left turn needs more than 24 degrees to start, but once a turn is held, any
                // left change beyond 3 degrees is considered for merging.
                if (angleDifference< -24||(toReturn!=null && angleDifference<-3)){//HARD LEFTS, THE REST WILL BE ADDED TO THIS
                    int signAngle=getIconLeftFromAngle(Math.abs(angleDifference));
                    List<GeoPoint> geoPointList=new ArrayList<>();
                    // Gathers a window of points around the bend, from up to six before to up to
                    // three after, each added only when its index lies within the list.
                    if(i>=7){
                        geoPointList.add(coordinates.get(i-6));
                    }
                    if(i>=6){
                        geoPointList.add(coordinates.get(i-5));
                    }
                    if(i>=5){
                        geoPointList.add(coordinates.get(i-4));
                    }
                    if(i>=4){
                        geoPointList.add(coordinates.get(i-3));
                    }
                    if(i>=3){
                        geoPointList.add(coordinates.get(i-2));
                    }
                    geoPointList.add(coordinates.get(i-1));
                    geoPointList.add(coordinates.get(i));
                    if(coordinates.size()-1>=i+1){
                        geoPointList.add(coordinates.get(i+1));
                    }
                    if(coordinates.size()-1>=i+2){
                        geoPointList.add(coordinates.get(i+2));
                    }
                    if(coordinates.size()-1>=i+3){
                        geoPointList.add(coordinates.get(i+3));
                    }
                    GPXInstruction liLinks;
                    if(toReturn==null){
                        liLinks=new GPXInstruction((int) distance, getTextLeftFromAngle(context, Math.abs(angleDifference)), angleDifference
                            ,signAngle, getTextColorFromAngle(Math.abs(angleDifference)),geoPointList,coordinates.get(i));

                        toReturn=liLinks;

                    }else if(toReturn.getAngle()<0 && distance-toReturn.getDistance()<30){

                        if(angleDifference<toReturn.getAngle()){

                            List<GeoPoint> geoPointListAll=new ArrayList<>(toReturn.getPoints());

                            for (GeoPoint gp:geoPointList) {
                                if(!geoPointListAll.contains(gp)){
                                    geoPointListAll.add(gp);
                                }
                            }
                            // The merged point lists are deduplicated with contains, and the
                            // position moves to the current point.
                            liLinks=new GPXInstruction(toReturn.getDistance(), getTextLeftFromAngle(context, Math.abs(angleDifference)), angleDifference
                                ,getIconLeftFromAngle(Math.abs(angleDifference)), getTextColorFromAngle(Math.abs(angleDifference)),geoPointListAll,coordinates.get(i));
                            toReturn=liLinks;

                        }else{

                            List<GeoPoint> geoPointListAll=new ArrayList<>(toReturn.getPoints());

                            for (GeoPoint gp:geoPointList) {
                                if(!geoPointListAll.contains(gp)){
                                    geoPointListAll.add(gp);
                                }
                            }
                            liLinks=new GPXInstruction(toReturn.getDistance(), getTextLeftFromAngle(context, Math.abs(toReturn.getAngle())), toReturn.getAngle()
                                    ,getIconLeftFromAngle(Math.abs(toReturn.getAngle())), getTextColorFromAngle(Math.abs(toReturn.getAngle())),geoPointListAll,coordinates.get(i));
                            toReturn=liLinks;

                        }

                    }else{

                        // Otherwise only a sharp left more than 60 past the held turn is kept, as
                        // the follow-up; a later one replaces an earlier one.
                        if(angleDifference<-24&&distance-toReturn.getDistance()>60){
                            liLinks=new GPXInstruction(distance, getTextLeftFromAngle(context, Math.abs(angleDifference)), angleDifference
                                    ,getIconLeftFromAngle(Math.abs(angleDifference)), getTextColorFromAngle(Math.abs(angleDifference)),geoPointList,coordinates.get(i));
                            toReturnExtended=liLinks;
                        }
                    }

                }else if (angleDifference> 24||(toReturn!=null && angleDifference>3)){//HARD RIGHTS, THE REST WILL BE ADDED TO THIS
                    Integer signAngle=getIconRightFromAngle(angleDifference);
                    List<GeoPoint> geoPointList=new ArrayList<>();
                    if(i>=7){
                        geoPointList.add(coordinates.get(i-6));
                    }
                    if(i>=6){
                        geoPointList.add(coordinates.get(i-5));
                    }
                    if(i>=5){
                        geoPointList.add(coordinates.get(i-4));
                    }
                    if(i>=4){
                        geoPointList.add(coordinates.get(i-3));
                    }
                    if(i>=3){
                        geoPointList.add(coordinates.get(i-2));
                    }
                    geoPointList.add(coordinates.get(i-1));
                    geoPointList.add(coordinates.get(i));
                    if(coordinates.size()-1>=i+1){
                        geoPointList.add(coordinates.get(i+1));
                    }
                    if(coordinates.size()-1>=i+2){
                        geoPointList.add(coordinates.get(i+2));
                    }
                    if(coordinates.size()-1>=i+3){
                        geoPointList.add(coordinates.get(i+3));
                    }
                    GPXInstruction liRechts;

                    if(toReturn==null){
                        liRechts=new GPXInstruction((int) distance, getTextRightFromAngle(context, Math.abs(angleDifference)), angleDifference
                                ,signAngle, getTextColorFromAngle(Math.abs(angleDifference)),geoPointList,coordinates.get(i));

                        toReturn=liRechts;
                    }else if(toReturn.getAngle()>0 && distance-toReturn.getDistance()<30){

                        // Here the larger angle is the sharper right, the reverse of the left
                        // branch's less-than test.
                        if(angleDifference>toReturn.getAngle()){

                            List<GeoPoint> geoPointListAll=new ArrayList<>(toReturn.getPoints());

                            for (GeoPoint gp:geoPointList) {
                                if(!geoPointListAll.contains(gp)){
                                    geoPointListAll.add(gp);
                                }
                            }

                            liRechts=new GPXInstruction(toReturn.getDistance(), getTextRightFromAngle(context, Math.abs(angleDifference)), angleDifference
                                ,getIconRightFromAngle(angleDifference), getTextColorFromAngle(Math.abs(angleDifference)),geoPointListAll,coordinates.get(i));
                            toReturn=liRechts;
                        }else{

                            List<GeoPoint> geoPointListAll=new ArrayList<>(toReturn.getPoints());

                            for (GeoPoint gp:geoPointList) {
                                if(!geoPointListAll.contains(gp)){
                                    geoPointListAll.add(gp);
                                }
                            }

                            liRechts=new GPXInstruction(toReturn.getDistance(), getTextRightFromAngle(context, Math.abs(toReturn.getAngle())), toReturn.getAngle()
                                    ,getIconRightFromAngle(toReturn.getAngle()), getTextColorFromAngle(Math.abs(toReturn.getAngle())),geoPointListAll,coordinates.get(i));
                            toReturn=liRechts;


                        }

                    }else{

                        if(angleDifference>24&&distance-toReturn.getDistance()>60){
                            liRechts=new GPXInstruction((int) distance, getTextRightFromAngle(context, Math.abs(angleDifference)), angleDifference
                                    ,getIconRightFromAngle(angleDifference), getTextColorFromAngle(Math.abs(angleDifference)),geoPointList,coordinates.get(i));
                            toReturnExtended=liRechts;
                        }
                    }

                }

                // The reference bearing and anchor only advance after a segment longer than 10.
                previousBearing=bearing;
                previousPoint=coordinates.get(i);

            }

            //Max distance is 1500, otherwise ignore it (NO next corner in sight)
            if(toReturn!=null && toReturn.getDistance()>1500){
                return  new GPXInstruction(toReturn.getDistance(),context.getString(R.string.map_gpx_real_time_straight),0,R.drawable.keep_straight,toReturn.getColor(),toReturn.getPoints(),toReturn.getPosition());
            }else if(toReturn!=null && toReturnExtended!=null){
                // A follow-up more than 120 past the held turn is dropped. Example: held at 200
                // with the follow-up at 290 gives a combined instruction with distance 200,
                // distance2 290 and angle 0; a follow-up at 350 returns the held turn alone.
                if(toReturnExtended.getDistance()-toReturn.getDistance()>120){
                    return toReturn;
                }else{
                    double distanceInMeters=toReturn.getDistance();
                    String extendedInstruction=toReturn.getInstruction()+" "+context.getString(R.string.map_gpx_real_time_from_instruction_to_next)+" "+toReturnExtended.getInstruction();
                    double angle=0;
                    int icon=toReturn.getIcon();
                    int icon2=toReturnExtended.getIcon();
                    double distance2=toReturnExtended.getDistance();
                    String color=toReturn.getColor();
                    List<GeoPoint>points=toReturn.getPoints();
                    GeoPoint position=toReturn.getPosition();
                    GPXInstruction gpxInstruction= new GPXInstruction(distanceInMeters,extendedInstruction,angle,icon,color,points,position);
                    gpxInstruction.setIcon2(icon2);
                    gpxInstruction.setDistance2(distance2);
                    return gpxInstruction;
                }
            }

        }

        return toReturn;

    }

    /**
     * Maps the absolute right-turn angle to the right-turn text plus a number, where sharper
     * angles get smaller numbers. Above 90 gives 1, above 60 gives 2, above 50 gives 3, above 40
     * gives 4, above 30 gives 5, and anything else gives 6. Example: 55 gives 3.
     */
    public static String getTextRightFromAngle(Context context, double angle) {
        String instructie=context.getString(R.string.map_gpx_real_time_right)+" 6";

        if(angle>90){
            instructie=context.getString(R.string.map_gpx_real_time_right)+" 1";
        }else if(angle>60){
            instructie=context.getString(R.string.map_gpx_real_time_right)+" 2";
        }else if(angle>50){
            instructie=context.getString(R.string.map_gpx_real_time_right)+" 3";
        }else if(angle>40){
            instructie=" "+context.getString(R.string.map_gpx_real_time_right)+" 4";
        }else if(angle>30){
            instructie=" "+context.getString(R.string.map_gpx_real_time_right)+" 5";
        }

        return instructie;
    }

    /**
     * Picks a right-turn icon: hard above 60, medium above 40, easy otherwise. Callers pass the
     * signed angle, which is positive for right turns.
     */
    public static int getIconRightFromAngle(double angle) {
        int icon = R.drawable.easy_right;
        if (angle > 90) {
            icon = R.drawable.hard_right;
        } else if (angle > 60) {
            icon = R.drawable.hard_right;
        } else if (angle > 50) {
            icon = R.drawable.medium_right;
        } else if (angle > 40) {
            icon = R.drawable.medium_right;
        }
        return icon;
    }

    /**
     * Colour name by absolute angle: Red above 60, Orange above 50, Yellow above 40, Green
     * otherwise. Example: 45 gives Yellow.
     */
    public static String getTextColorFromAngle(double angle) {
        String color="Green";

        if(angle>90){
            color = "Red";
        }else if(angle>60){
            color = "Red";
        }else if(angle>50){
            color = "Orange";
        }else if(angle>40){
            color = "Yellow";
        }

        return color;

    }

    /**
     * Left-turn counterpart of getTextRightFromAngle, using the same thresholds and the same
     * numbering from 1 to 6.
     */
    public static String getTextLeftFromAngle(Context context, double angle) {
        String instructie=context.getString(R.string.map_gpx_real_time_left)+" 6";

        if(angle>90){
            instructie=context.getString(R.string.map_gpx_real_time_left)+" 1";
        }else if(angle>60){
            instructie=context.getString(R.string.map_gpx_real_time_left)+" 2";
        }else if(angle>50){
            instructie=context.getString(R.string.map_gpx_real_time_left)+" 3";
        }else if(angle>40){
            instructie=" "+context.getString(R.string.map_gpx_real_time_left)+" 4";
        }else if(angle>30){
            instructie=" "+context.getString(R.string.map_gpx_real_time_left)+" 5";
        }

        return instructie;

    }

    /**
     * Picks a left-turn icon from the absolute angle: hard above 60, medium above 40, easy
     * otherwise.
     */
    public static int getIconLeftFromAngle(double angle) {

        int icon=R.drawable.easy_left;

        if(angle>90){
            icon=R.drawable.hard_left;
        }else if(angle>60){
            icon=R.drawable.hard_left;
        }else if(angle>50){
            icon=R.drawable.medium_left;
        }else if(angle>40){
            icon=R.drawable.medium_left;
        }

        return icon;

    }

    /**
     * Signed difference between two bearings, brought into -180 up to but not including 180.
     * Example: 10 minus 350 is -340; -340 % 360 + 540 gives 200, which stays 200 after % 360, and
     * subtracting 180 gives 20. Adding 540 keeps the modulo input positive, because Java's % keeps
     * the sign of negative operands.
     */
    public static double getBearingDifference(double bearing1, double bearing2) {
        // Calculate the difference in the bearings.
        double bearingDifference = bearing1 - bearing2;

        // Wrap the difference to be in the range -180° to +180°.
        bearingDifference = (bearingDifference % 360 + 540) % 360 - 180;

        return bearingDifference;
    }

}
