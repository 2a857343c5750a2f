/*
 * Runs a background loop that matches the current location from FusedLocationService against the
 * enabled GPX tracks and reports route status to the main thread, pausing five seconds between
 * passes. Each pass finds the nearest point over all enabled tracks and derives progress and
 * remaining length along that track. It counts other tracks in the same file that pass near the
 * current track's last point, and picks the two nearest waypoints still ahead.
 * GenerateOrganizedWaypoints projects the waypoints onto the current track once, and the result is
 * reused until the file or track changes. Results are copied to locals and posted through the
 * Handler to a CalcThreadInterface, and StopThread ends the loop by clearing KeepGoing and
 * interrupting the sleep.
 */
package com.renvaren.dmd2launcher.Map.RTCalcs;

import android.os.Handler;
import android.util.Log;

import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Holds the state kept between passes: the chosen file and track indexes, the previous ones used
 * to detect a switch, and the cached waypoint projection.
 */
public class CalcThreadLoop {

    //***CALCS***
    int MaxDistanceFromTrack = 6000;
    /**
     * Another track counts as connecting when any of its points lies closer than this to the
     * current track's last point, measured in distFrom units.
     */
    int MinTrackConnectionDistance = 250;
    /**
     * Waypoints whose closest point on the current track is this far or farther are left out of
     * OrganizedWaypoints.
     */
    int MinDistanceWaypointToTrack = 5000;
    /**
     * Index into GpxFileManager.GPXFiles of the file holding the nearest track point. It is -1
     * until a pass finds one, and it keeps its last value when a later pass finds none.
     */
    public int GPXFileIndex = -1;
    /**
     * GPXFileIndex as of the previous valid pass, compared each pass to set TrackIndexChanged.
     */
    public int prevGPXFileIndex = -1;
    /**
     * Index of the nearest track inside that file's GPXTracks, with the same -1 and carry-over
     * rules.
     */
    public int GPXTrackIndex = -1;
    public int prevGPXTrackIndex = -1;
    /**
     * Public copies of the chosen waypoints, written on the worker thread each pass and set to
     * null whenever no waypoint ahead is found.
     */
    public WaypointOrganizer WaypointNext1 = null;
    public WaypointOrganizer WaypointNext2 = null;
    /**
     * Waypoints of the current file projected onto the current track. It is null until first
     * built, then rebuilt only when the file or track index changes.
     */
    List<WaypointOrganizer> OrganizedWaypoints = null;

    /**
     * Loop flag. StartThread sets it, and StopThread or a failed sleep clears it; every scan loop
     * checks it, so a stop cuts a pass short.
     */
    boolean KeepGoing = true;

    final private CalcThreadInterface looperInterface;
    public CalcThreadLoop(CalcThreadInterface looperInterface){
        this.looperInterface = looperInterface;
    }

    /**
     * Declared volatile so the old loop sees the thread a later StartThread call stores here; that
     * loop then exits because it is no longer workerthread.
     */
    volatile Thread workerthread = null;
    /**
     * GpxFileManager is read afresh on every pass, so its lists may change between passes. Calling
     * this again replaces workerthread, and the previous loop ends at its next condition check.
     */
    public void StartThread(Handler MainHandler, GPXFileManager GpxFileManager)
    {
        KeepGoing = true;
        workerthread = new Thread(() -> {
            // Priority 10 equals Thread.MAX_PRIORITY.
            Thread.currentThread().setPriority(10);
            while (KeepGoing && Thread.currentThread() == workerthread)
            {
                // Each pass starts from these defaults: -1 for numbers, empty or NONE for names
                // and null for waypoints. Any branch that cannot compute a value leaves or resets
                // it to these.
                boolean OnTrack = false;
                // track name
                String TrackName ="";
                //track total
                double TrackTotal = -1;
                //track distance left
                double TrackLeft = -1;
                // amount of tracks near the end of the current track
                int NearTracks = -1;
                // next track name
                String NextTrackName = "NONE";
                // next track distance
                double NextTrackDistance = -1;
                // next waypoint 1
                WayPoint Waypoint1 = null;
                //next waypoint 1 distance to us
                double Waypoint1Distance = -1;
                // next waypoint 1 distance from track start
                double WaypointDistance1 = -1;
                // next waypoint 2
                WayPoint Waypoint2 = null;
                //next waypoint 2 distance to us
                double Waypoint2Distance = -1;
                //next waypoint 2 distance from track start
                double WaypointDistance2 = - 1;
                // progress
                double Progress = -1;
                try{
                    // A pass needs at least one loaded file and a known location; otherwise every
                    // output is reset in the final else.
                    if (GpxFileManager.GPXFiles != null && !GpxFileManager.GPXFiles.isEmpty() && FusedLocationService.Location != null){

                        // GPXTrackPointDistanceFinal stays -1 unless some enabled, non-empty track
                        // is scanned, and the check after the scan relies on that.
                        double GPXTrackPointDistanceFinal = -1;
                        double GPXTrackPointCurrentDistance = 0;
                        double DistFrom = -1;
                        double DistFromClosestGPX = -1;
                        GeoPoint ClosestGPXTrackPointFinal = null;

                        // Scans every point of every enabled track in every enabled file for the
                        // one nearest the location.
                        for (GPXFile gpxFile : GpxFileManager.GPXFiles){
                            if(!KeepGoing)break;
                            if(GpxFileManager.GPXFiles != null && !GpxFileManager.GPXFiles.isEmpty() &&  FusedLocationService.Location != null  ){
                                if(gpxFile.GPXTracks != null && gpxFile.State && !gpxFile.GPXTracks.isEmpty()){

                                    for (GPXTrack gpxtrack : gpxFile.GPXTracks){
                                        if(!KeepGoing)break;
                                        if(gpxtrack.state && gpxtrack.pathLayerArrow != null &&!gpxtrack.pathLayerArrow.getPoints().isEmpty() ){
                                            // Along-track distance restarts at 0 for each track,
                                            // so the stored value is measured from the start of
                                            // the track that owns the nearest point.
                                            GPXTrackPointCurrentDistance = 0;
                                            GeoPoint PointLast = null;
                                            for(GeoPoint GPXTrackPoint : gpxtrack.pathLayerArrow.getPoints()){
                                                if(!KeepGoing)break;
                                                if(PointLast == null){

                                                }
                                                else
                                                {
                                                    //ADD UP DISTANCE
                                                    GPXTrackPointCurrentDistance+= distFrom((float)PointLast.getLatitude(),(float)PointLast.getLongitude(),(float)GPXTrackPoint.getLatitude(),(float)GPXTrackPoint.getLongitude());
                                                }
                                                DistFrom = distFrom((float)GPXTrackPoint.getLatitude(),(float)GPXTrackPoint.getLongitude(),(float)FusedLocationService.Location.getLatitude(),(float)FusedLocationService.Location.getLongitude());
                                                // The first point seen seeds the minimum. Later
                                                // points replace it only when strictly closer, so on
                                                // a tie the earliest point in file and track order
                                                // wins.
                                                if(ClosestGPXTrackPointFinal == null){
                                                    // indexOf returns the first equal element, so the
                                                    // stored index is that of the first matching track
                                                    // or file.
                                                    GPXTrackIndex = gpxFile.GPXTracks.indexOf(gpxtrack);
                                                    GPXFileIndex = GpxFileManager.GPXFiles.indexOf(gpxFile);
                                                    ClosestGPXTrackPointFinal = GPXTrackPoint;
                                                    DistFromClosestGPX = DistFrom;
                                                    GPXTrackPointDistanceFinal = GPXTrackPointCurrentDistance;
                                                }
                                                else
                                                {
                                                    if(DistFrom < DistFromClosestGPX){
                                                        //FOUND BETTER DISTANCE, ASSIGNING.
                                                        GPXTrackIndex = gpxFile.GPXTracks.indexOf(gpxtrack);
                                                        GPXFileIndex = GpxFileManager.GPXFiles.indexOf(gpxFile);
                                                        ClosestGPXTrackPointFinal = GPXTrackPoint;
                                                        DistFromClosestGPX = DistFrom;
                                                        GPXTrackPointDistanceFinal = GPXTrackPointCurrentDistance;
                                                    }
                                                }
                                                PointLast = GPXTrackPoint;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Set only when a stored file or track index differs from this pass's
                        // value. The first valid pass stores the indexes without setting it, and
                        // the still-null OrganizedWaypoints forces the first build instead.
                        boolean TrackIndexChanged = false;
                        // Testing the local GPXTrackPointDistanceFinal keeps stale indexes left in
                        // the fields by an earlier pass from being used when this pass found no
                        // point.
                        if (GPXFileIndex != -1 && GPXTrackIndex != -1 && GPXTrackPointDistanceFinal != -1 && DistFromClosestGPX != -1 && GpxFileManager.GPXFiles != null && !GpxFileManager.GPXFiles.isEmpty() && FusedLocationService.Location != null){
                            //REMEMBER FILE/TRACK INDEX AND DETECT WHEN IT CHANGES
                            if(prevGPXFileIndex == -1){
                                prevGPXFileIndex = GPXFileIndex;
                            } else {
                                if(prevGPXFileIndex != GPXFileIndex) {
                                    prevGPXFileIndex = GPXFileIndex;
                                    TrackIndexChanged = true;
                                }
                            }
                            if(prevGPXTrackIndex == -1){
                                prevGPXTrackIndex = GPXTrackIndex;
                            } else {
                                if(prevGPXTrackIndex != GPXTrackIndex) {
                                    prevGPXTrackIndex = GPXTrackIndex;
                                    TrackIndexChanged = true;
                                }
                            }

                            //IF DISTANCE FROM CLOSEST GPX TRACK POINT TO CURRENT GPS LOCATION IS LESS THAN MaxDistanceFromTrack, then we are on track.
                            if(DistFromClosestGPX < MaxDistanceFromTrack)
                            {
                                // For example, a nearest point 5999.9 away counts as on track, and
                                // one 6000 away does not.
                                OnTrack = true;

                            }

                            //LOOK FOR TRACKS STARTING NEAR THE END OF THE CURRENT TRACK.
                            GeoPoint LastGPXTrackPoint = GpxFileManager.GPXFiles.get(GPXFileIndex).GPXTracks.get(GPXTrackIndex).pathLayerArrow.getPoints().get(GpxFileManager.GPXFiles.get(GPXFileIndex).GPXTracks.get(GPXTrackIndex).pathLayerArrow.getPoints().size()-1);
                            // Each other enabled track in the same file is counted at most once,
                            // because the inner loop breaks at its first point within
                            // MinTrackConnectionDistance. The name and length kept are those of
                            // the last track counted.
                            NearTracks = 0;
                            for (GPXTrack gpxtrack : GpxFileManager.GPXFiles.get(GPXFileIndex).GPXTracks){
                                if(!KeepGoing)break;
                                // Skips the current track itself by comparing indexes.
                                if(!(GpxFileManager.GPXFiles.get(GPXFileIndex).GPXTracks.indexOf(gpxtrack)==GPXTrackIndex)){
                                    if(gpxtrack.pathLayerArrow != null &&!gpxtrack.pathLayerArrow.getPoints().isEmpty()&&gpxtrack.state){
                                        for(GeoPoint GPXTrackPoint : gpxtrack.pathLayerArrow.getPoints()){
                                            if(!KeepGoing)break;
                                            if(distFrom((float)GPXTrackPoint.getLatitude(),(float)GPXTrackPoint.getLongitude(),(float)LastGPXTrackPoint.getLatitude(),(float)LastGPXTrackPoint.getLongitude()) < MinTrackConnectionDistance){
                                                NearTracks++;
                                                NextTrackName = gpxtrack.trackname;
                                                // Track length times 1000, the same scaling
                                                // TrackTotal uses.
                                                NextTrackDistance = gpxtrack.distance * 1000;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Exactly one connecting track keeps its name and length. None gives
                            // NONE and -1, and two or more give MULTI with NextTrackDistance 2;
                            // only the one-track case reaches NextTrackUpdate.
                            if (NearTracks != 1) {
                                if (NearTracks == 0) {
                                    NextTrackName = "NONE";
                                    NextTrackDistance = -1;
                                } else {
                                    /// MULTI
                                    NextTrackName = "MULTI";
                                    NextTrackDistance = 2;
                                }
                            }

                            //TRACK NAME
                            TrackName = GpxFileManager.GPXFiles.get(GPXFileIndex).GPXTracks.get(GPXTrackIndex).trackname;
                            //TRACK TOTAL
                            TrackTotal = (int) (GpxFileManager.GPXFiles.get(GPXFileIndex).GPXTracks.get(GPXTrackIndex).distance * 1000);
                            //TRACK LEFT
                            TrackLeft = (int) (TrackTotal - GPXTrackPointDistanceFinal);
                            // PROGRESS
                            Progress = (int) GPXTrackPointDistanceFinal;

                            //WAIPOINTS
                            if(!GpxFileManager.GPXFiles.isEmpty() && GpxFileManager.GPXFiles.get(GPXFileIndex).WayPoints != null && !GpxFileManager.GPXFiles.get(GPXFileIndex).WayPoints.isEmpty())
                            {
                                // Building on first use or after a file or track switch means the
                                // walk over every track point for each waypoint is paid once per
                                // track.
                                if(OrganizedWaypoints == null || TrackIndexChanged){
                                    //GENERATE ORGANIZED LIST TO EASIER MANAGE
                                    GenerateOrganizedWaypoints(GpxFileManager.GPXFiles.get(GPXFileIndex),GpxFileManager.GPXFiles.get(GPXFileIndex).GPXTracks.get(GPXTrackIndex),GPXTrackIndex,GPXFileIndex);
                                }
                                if(OrganizedWaypoints != null && !OrganizedWaypoints.isEmpty())
                                {
                                    WaypointOrganizer Waypoint1Temp = null;
                                    WaypointOrganizer Waypoint2Temp = null;

                                    double WaypointDistance1Temp = -1;
                                    double WaypointDistance2Temp = -1;

                                    // Keeps the two smallest DistanceFromTrackStart values that
                                    // lie strictly ahead of the progress. Example with progress
                                    // 1000 and entries at 1500, 3000 and 1200 in list order: 1500
                                    // takes the first slot and 3000 fills the empty second slot.
                                    // Then 1200 pushes 1500 into the second slot, leaving 1200 and
                                    // 1500.
                                    for(WaypointOrganizer WayPointOrg : OrganizedWaypoints)
                                    {
                                        if(!KeepGoing)break;
                                        //CHECK IF WAYPOINT HIDDEN, IF IT IS, DONT WORRY ABOUT IT
                                        if(!GpxFileManager.GPXFiles.get(GPXFileIndex).HiddenWayPoints.contains(WayPointOrg.waypoint)){
                                        // Each entry carries the track index it was built for, so
                                        // only entries built for the current track count.
                                        if(WayPointOrg.TrackIndex == GPXTrackIndex) {
                                            //CHECK IF WAYPOINTS TRACK DISTANCE IS GREATER THAN TRACK DISTANCE FOR DISTANCE TO NEXT WAYPOINT CORRECTLY.
                                            if(WayPointOrg.DistanceFromTrackStart > GPXTrackPointDistanceFinal){
                                                if(Waypoint1Temp == null){
                                                    Waypoint1Temp = WayPointOrg;
                                                    WaypointDistance1Temp = WayPointOrg.DistanceFromTrackStart;
                                                } else {
                                                    // An entry equal to the first slot's distance falls
                                                    // through to the second slot.
                                                    if(WayPointOrg.DistanceFromTrackStart < WaypointDistance1Temp){
                                                        Waypoint2Temp = Waypoint1Temp;
                                                        WaypointDistance2Temp = WaypointDistance1Temp;
                                                        Waypoint1Temp = WayPointOrg;
                                                        WaypointDistance1Temp = WayPointOrg.DistanceFromTrackStart;
                                                    } else {
                                                        if(Waypoint2Temp == null){
                                                            Waypoint2Temp = WayPointOrg;
                                                            WaypointDistance2Temp = WayPointOrg.DistanceFromTrackStart;
                                                        } else {
                                                            if(WayPointOrg.DistanceFromTrackStart < WaypointDistance2Temp){
                                                                Waypoint2Temp = WayPointOrg;
                                                                WaypointDistance2Temp = WayPointOrg.DistanceFromTrackStart;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        }
                                    }
                                    //NOW ASSIGN VALUES
                                    if(Waypoint1Temp != null){
                                        Waypoint1 = Waypoint1Temp.waypoint;
                                        // The reported distance is the along-track gap plus the
                                        // waypoint's offset from its closest track point. At 1200
                                        // along with offset 30 and progress 1000, this gives 230.
                                        Waypoint1Distance = (int) (Waypoint1Temp.DistanceFromTrackStart - GPXTrackPointDistanceFinal + Waypoint1Temp.DistanceToTrackPoint);
                                        // The waypoint's own along-track position, truncated.
                                        WaypointDistance1 = (int) Waypoint1Temp.DistanceFromTrackStart;
                                        WaypointNext1 = Waypoint1Temp;
                                    } else {
                                        WaypointNext1 = null;
                                        Waypoint1Distance = -1;
                                        WaypointDistance1 = -1;
                                        Waypoint1 = null;
                                    }
                                    if(Waypoint2Temp != null){
                                        Waypoint2 = Waypoint2Temp.waypoint;
                                        Waypoint2Distance = (int) (Waypoint2Temp.DistanceFromTrackStart - GPXTrackPointDistanceFinal + Waypoint2Temp.DistanceToTrackPoint);
                                        WaypointDistance2 = (int) Waypoint2Temp.DistanceFromTrackStart;
                                        WaypointNext2 = Waypoint2Temp;
                                    } else {
                                        WaypointNext2 = null;
                                        Waypoint2Distance = -1;
                                        WaypointDistance2 = -1;
                                        Waypoint2 = null;
                                    }
                                } else {
                                    // The projection kept no waypoint within
                                    // MinDistanceWaypointToTrack, so none is reported.
                                    WaypointNext1 = null;
                                    WaypointNext2 = null;
                                    Waypoint2 = null;
                                    Waypoint2Distance = -1;
                                    WaypointDistance2 = -1;
                                    Waypoint1 = null;
                                    Waypoint1Distance = -1;
                                    WaypointDistance1 = -1;
                                }
                            } else {
                                // The current file has no waypoints.
                                WaypointNext1 = null;
                                WaypointNext2 = null;
                                Waypoint2 = null;
                                Waypoint2Distance = -1;
                                WaypointDistance2 = -1;
                                Waypoint1 = null;
                                Waypoint1Distance = -1;
                                WaypointDistance1 = -1;
                            }

                        }
                        else
                        {
                            // No usable nearest point was found this pass, so every output returns
                            // to its default.
                            WaypointNext1 = null;
                            WaypointNext2 = null;
                            OnTrack = false;
                            TrackName ="";
                            TrackTotal = -1;
                            TrackLeft = -1;
                            NearTracks = -1;
                            NextTrackName ="NONE";
                            NextTrackDistance = -1;
                            Waypoint1 = null;
                            Waypoint1Distance = -1;
                            WaypointDistance1 = -1;
                            Waypoint2 = null;
                            Waypoint2Distance = -1;
                            WaypointDistance2 = -1;
                            Progress = -1;
                        }
                    }
                    else
                    {
                        // No files or no location, so every output is reset the same way.
                        WaypointNext1 = null;
                        WaypointNext2 = null;
                        OnTrack = false;
                        TrackName ="";
                        TrackTotal = -1;
                        TrackLeft = -1;
                        NearTracks = -1;
                        NextTrackName ="NONE";
                        NextTrackDistance = -1;
                        Waypoint1 = null;
                        Waypoint1Distance = -1;
                        WaypointDistance1 = -1;
                        Waypoint2 = null;
                        Waypoint2Distance = -1;
                        WaypointDistance2 = -1;
                        Progress = -1;
                    }

                // The lambda below may only capture effectively final locals, so each output is
                // copied once here. The posted Runnable then reports exactly this pass's values
                // even while the next pass runs.
                boolean finalOnTrack = OnTrack;
                String finalTrackName = TrackName;
                double finalTrackTotal = TrackTotal;
                double finalTrackLeft = TrackLeft;
                int finalNearTracks = NearTracks;
                String finalNextTrackName = NextTrackName;
                double finalNextTrackDistance = NextTrackDistance;
                WayPoint finalWaypoint1 = Waypoint1;
                double finalWaypoint1Distance = Waypoint1Distance;
                double finalWaypointDistance1 = WaypointDistance1;
                WayPoint finalWaypoint2 = Waypoint2;
                double finalWaypoint2Distance = Waypoint2Distance;
                double finalWaypointDistance2 = WaypointDistance2;
                double finalProgress = Progress;
                // Runs on the Handler's thread and reads KeepGoing again there, so results queued
                // before StopThread are dropped if they run after it. The callbacks run in this
                // order: OnTrack, TrackProgressUpdate, the conditional NextTrackUpdate, then
                // NextWaypointData. An exception from any of them is logged and skips the rest for
                // that pass. The post sits inside the calculation try, so a pass that throws posts
                // nothing.
                MainHandler.post(() -> {
                    if(KeepGoing && MainHandler.getLooper() != null) {
                        try {
                            looperInterface.OnTrack(finalOnTrack);

                            looperInterface.TrackProgressUpdate(finalTrackName, finalTrackTotal,finalTrackLeft,finalNearTracks);


                            if(finalNearTracks == 1)
                            {
                                looperInterface.NextTrackUpdate(finalNextTrackName,finalNextTrackDistance);
                            }


                            looperInterface.NextWaypointData(finalWaypoint1,finalWaypoint1Distance,finalWaypointDistance1,finalWaypoint2,finalWaypoint2Distance,finalWaypointDistance2,finalProgress);
                        } catch (Exception e) {
                            Log.v("DMD2", e.toString());
                        }
                    }
                });

                } catch (Exception e){
                    // a failure in the calculation is logged and the next pass runs as usual
                    Log.w("DMD2", "Calculation pass failed", e);
                }
                // StopThread's interrupt wakes this sleep early. The InterruptedException is
                // printed, and the loop condition, now false, ends the thread.
                try {
                    try{
                        if(KeepGoing)Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ignored) {
                    KeepGoing = false;
                }
            }
        });
        workerthread.start();
    }

    /**
     * Clears KeepGoing first so the loop and every scan exit at their next check, then interrupts
     * to cut the sleep short. workerthread is left set, so a later StartThread simply replaces it.
     */
    public void StopThread()
    {
        KeepGoing = false;
        if (workerthread != null)
        {
            try{
                workerthread.interrupt();
            } catch (Exception e){
                Log.v("DMD2", e.getMessage());
            }
        }
    }

    /**
     * Becomes false after StopThread, or after an unexpected sleep failure.
     */
    public boolean isThreadRunning()
    {
        // Only the flag is read, not whether the thread is alive, so this returns true from
        // StartThread onward even before the thread begins.
        return KeepGoing;
    }

    /**
     * Haversine great-circle distance. earthRadius is the Earth radius in miles, and the result is
     * scaled by 1609 metres per mile, so values are in metres. The inputs are floats, which near
     * latitude 50 step by about 4e-6 degrees. Example: points 0.01 degrees of latitude apart give
     * c of about 0.000174533, which is 0.69093 miles or about 1111.7.
     */
    public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = sindLat * sindLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * sindLng * sindLng;
        // The atan2 form of the central angle stays accurate when a is near 0 or near 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        return (float) (dist * 1609);
    }
    /**
     * Projects each waypoint of the file onto the given track by walking all of the track's points
     * once per waypoint. It keeps the closest point's along-track distance, offset and index, and
     * stores TrackIndex so the caller can match entries to the current track. The track's
     * pathLayerArrow must be non-null, which the caller's scan ensures. OrganizedWaypoints is
     * replaced by a fresh list, so a stop during the build leaves it only partly filled.
     */
    private void GenerateOrganizedWaypoints(GPXFile gpxFile, GPXTrack gpxtrack, int TrackIndex, int GPXIndex)
    {
        OrganizedWaypoints = new ArrayList<>();


        for(WayPoint wayPoint : gpxFile.WayPoints)
        {
            if(!KeepGoing)break;

            WaypointOrganizer NewWaypointOrganizer = new WaypointOrganizer();

            double DistCurrent = 0;
            GeoPoint PointLast = null;
            // Sentinel above any real distance. It survives only when the track has no points or
            // the walk stops before the first one, and then the empty organizer is not added.
            double DistTrackPoint = 999999999;
            for(GeoPoint GPXTrackPoint : gpxtrack.pathLayerArrow.getPoints()){
                if(!KeepGoing)break;
                if(PointLast == null){
                    DistCurrent = 0;
                }
                else
                {
                    //ADD UP DISTANCE
                    DistCurrent+= distFrom((float)PointLast.getLatitude(),(float)PointLast.getLongitude(),(float)GPXTrackPoint.getLatitude(),(float)GPXTrackPoint.getLongitude());
                }
                double DistToWaypoint = distFrom((float)GPXTrackPoint.getLatitude(),(float)GPXTrackPoint.getLongitude(),wayPoint.getLatitude().floatValue(),wayPoint.getLongitude().floatValue());
                // Strict < keeps the earliest closest point on a tie.
                if(DistToWaypoint < DistTrackPoint)
                {
                    DistTrackPoint = DistToWaypoint;
                    NewWaypointOrganizer.waypoint = wayPoint;
                    NewWaypointOrganizer.GPXIndex = GPXIndex;
                    NewWaypointOrganizer.TrackIndex = TrackIndex;
                    NewWaypointOrganizer.OriginalIndex = gpxFile.WayPoints.indexOf(wayPoint);
                    NewWaypointOrganizer.DistanceToTrackPoint = DistToWaypoint;
                    NewWaypointOrganizer.DistanceFromTrackStart = DistCurrent;
                    // indexOf gives the first point equal to this one.
                    NewWaypointOrganizer.TrackPointIndex =  gpxtrack.pathLayerArrow.getPoints().indexOf(GPXTrackPoint);
                    // TrackSize holds the raw track distance, not multiplied by 1000 as TrackTotal
                    // is.
                    NewWaypointOrganizer.TrackSize = gpxtrack.distance;
                }
                PointLast = GPXTrackPoint;
            }
            //ADD TO NEW LIST IF A CLOSEST TRACK POINT WAS FOUND AND IT IS NEAR ENOUGH
            if(DistTrackPoint != 999999999)
            {
                // Example: a waypoint whose closest track point is 4999 away is kept, and one 5000
                // away is dropped.
                if(DistTrackPoint < MinDistanceWaypointToTrack)
                {
                    OrganizedWaypoints.add(NewWaypointOrganizer);
                }
            }
        }
    }
    //end of ***CALCS***
}
