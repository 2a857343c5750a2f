/*
 * Takes the part of a GPX track ahead of the closest point, resamples it to points at least 10 m
 * apart, finds turns from bearing changes measured over several look distances, and turns them
 * into named waypoints shown as map markers. getInstruction builds the shared state (trackPoints,
 * lastPointIndex, waypointInstruction, waypointToTrackPoint) and reports through the interface
 * callback. onActiveCalculation, updateMapPins and getNextWaypoint then read that state on later
 * position updates. The marker layer is created lazily by getWaypointInstructions and reused, and
 * onDestroy resets all of it.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.InstructionIconGenerator;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class TurnInstructionExtractor {
    private static final String TAG = "TurnInstructionExtractor";
    private static final double MIN_POINT_SPACING_METERS = 10;
    private static final double MIN_TRACK_DISTANCE_METERS = 100;

    /**
     * Look distances in meters along the resampled track on each side of a point; a short, a
     * medium and a long span are tried for every point.
     */
    private static final double TURN_LOOK_SHORT = 50;
    private static final double TURN_LOOK_LONG = 100;
    private static final double TURN_LOOK_TIGHT = 25;
    /**
     * Minimum absolute bearing change in degrees for a point to count as turning; at or above
     * TURN_THRESHOLD_NORMAL the turn is named "sharp".
     */
    private static final double TURN_THRESHOLD_MIN = 60;
    private static final double MIN_DISTANCE_BETWEEN_TURNS = 100;
    private static final double TURN_THRESHOLD_NORMAL = 110;
    /**
     * If fewer meters than this are available before or after a point, its turn angle is taken as
     * 0.
     */
    private static final double MIN_LOOK_DISTANCE = 15;

    /**
     * Resampled points; DetectedTurn.pointIndex indexes into this list, not into the original
     * track.
     */
    private List<GeoPoint> trackPoints;
    private GpxTrack lastTrack;
    /**
     * Original-track index of the last resampled point; -1 means no extraction has run since
     * creation or onDestroy.
     */
    private int lastPointIndex = -1;
    private ItemizedLayer pointPin;
    private List<WayPoint> waypointInstruction;
    /**
     * Parallel to waypointInstruction: entry i holds the original-track index of waypoint i, in
     * increasing track order.
     */
    private List<Integer> waypointToTrackPoint;

    /**
     * Set by getNextWaypoint to the along-track distance in meters from the closest point to the
     * next waypoint.
     */
    public double NextWaypointDistance=0;

    /**
     * Returns true only when a stored result exists, the closest point is on the same track
     * object, lies before lastPointIndex, and the user is over 100 m from the last resampled
     * point.
     */
    public boolean onActiveCalculation(MapInstance mapInstance , ClosestGeoPoint closestGeoPoint)
    {
        if(trackPoints== null || trackPoints.isEmpty()||lastTrack==null || lastPointIndex==-1||waypointInstruction==null || waypointInstruction.isEmpty())return false;
        //Check track
        if(closestGeoPoint.getGpxTrack()!=lastTrack)return false;

        // Straight-line distance with altitude 0 from the live location to the end of the
        // resampled section, not a distance along the track.
        double distTalToCurrent= GpxUtils.Distance(mapInstance.location.getLatitude(),mapInstance.location.getLongitude(),0,trackPoints.get(trackPoints.size()-1).getLatitude(),trackPoints.get(trackPoints.size()-1).getLongitude(),0);

        if (closestGeoPoint.getPointIndex()<lastPointIndex && distTalToCurrent>MIN_TRACK_DISTANCE_METERS) return true;

        return false;
    }

    /**
     * Resets every list, the track and the index so that onActiveCalculation and getNextWaypoint
     * treat the extractor as empty; errors from the layer are ignored so this reset still stands.
     */
    public void onDestroy()
    {
        if (trackPoints!=null){
            trackPoints.clear();
            trackPoints=null;
        }
        if (waypointInstruction!=null){
            waypointInstruction.clear();
            waypointInstruction=null;
        }
        if (waypointToTrackPoint!=null){
            waypointToTrackPoint.clear();
            waypointToTrackPoint=null;
        }
        lastTrack=null;
        lastPointIndex=-1;
        try
        {
            if (pointPin!=null)
            {
                pointPin.removeAllItems();
                pointPin.setEnabled(false);
                pointPin=null;
            }
        }catch (Throwable ignored){}
    }

    /**
     * Resamples the track ahead of closestGeoPoint, detects turns, optionally adds a destination,
     * then builds waypoints; the callback gets false when the section is too short and true
     * otherwise.
     */
    public void getInstruction(MapInstance mapInstance ,TurnInstructionExtractionInterface turnInstructionExtractionInterface , ClosestGeoPoint closestGeoPoint)
    {
        // Set before any early return, so lastTrack changes even when the section is later
        // rejected.
        lastTrack=closestGeoPoint.getGpxTrack();
        if (trackPoints !=null)
        {
            trackPoints.clear();
            trackPoints=null;
        }
        double totalDistance = 0;
        // Sub sample
        List<GeoPoint> trackPoints = new ArrayList<>();
        List<Integer> trackPointIndex = new ArrayList<>();
        double pointDistanceCounter=0;
        // Sampling starts one past the closest point, and the loop stops before the track's final
        // point.
        int startIndex=closestGeoPoint.getPointIndex()+1;
        List<GeoPoint> ttkPoints = closestGeoPoint.getGpxTrack().getTrackPoints();
        if (startIndex> -1 && startIndex<ttkPoints.size())
        {
            for (int i = startIndex; i<ttkPoints.size()-1; i++)
            {
                if (i!=startIndex)
                {
                    double distance = GpxUtils.Distance(ttkPoints.get(i-1).getLatitude(),ttkPoints.get(i-1).getLongitude(),0,ttkPoints.get(i).getLatitude(),ttkPoints.get(i).getLongitude(),0);
                    totalDistance+=distance;
                    pointDistanceCounter+=distance;
                    // Distance accumulates until it reaches 10 m; for segments of 4, 4 and 3 m the
                    // counter reads 4, 8, 11, so the third point is kept and the counter resets to
                    // 0, dropping the extra 1 m.
                    if (pointDistanceCounter>=MIN_POINT_SPACING_METERS)
                    {
                        pointDistanceCounter=0;
                        trackPoints.add(ttkPoints.get(i));
                        trackPointIndex.add(i);
                        lastPointIndex=i;
                    }
                }
                else
                {
                    trackPoints.add(ttkPoints.get(i));
                    trackPointIndex.add(i);
                    lastPointIndex=i;
                }
            }
        }


        // avoid too short tracks
        if(trackPoints.size() < 5 || totalDistance < MIN_TRACK_DISTANCE_METERS)
        {
            // Fewer than 5 samples or under 100 m of travel: null lists make updateMapPins and
            // getNextWaypoint do nothing.
            waypointInstruction=null;
            waypointToTrackPoint=null;
            hideWaypoints(mapInstance);
            turnInstructionExtractionInterface.turnInstructionComplete(false);
            return;
        }

        this.trackPoints = trackPoints;

        List<DetectedTurn> detectedTurns = detectTurns(trackPoints);

        if (detectedTurns.isEmpty())
        {
            // Empty lists rather than null mark a valid section that simply has no turns.
            waypointInstruction=new ArrayList<>();
            waypointToTrackPoint=new ArrayList<>();
            turnInstructionExtractionInterface.turnInstructionComplete(true);
            return;
        }

        //arrival destination
        if (trackPointIndex.get(trackPointIndex.size()-1)>=(ttkPoints.size()-7) || pointDistanceCounter<MIN_POINT_SPACING_METERS)
        {
            // A destination is added when the last sample lies within the final seven original
            // points, or less than 10 m was travelled since it; it is appended last because its
            // index is the highest.
            int endOfTrackIndex = trackPoints.size()-1;
            detectedTurns.add(new DetectedTurn(endOfTrackIndex,0,0,"destination"));
        }

        applyGeometricInstructions(mapInstance,turnInstructionExtractionInterface,detectedTurns,trackPointIndex);
    }

    /**
     * Builds cumulative distances, gives each point the largest-magnitude angle of the three look
     * spans, then turns each run of points at or above 60 degrees into one turn at its strongest
     * point.
     */
    private List<DetectedTurn> detectTurns(List<GeoPoint> trackPoints)
    {
        if(trackPoints.size() < 5)
        {
            return new ArrayList<>();
        }

        List<DetectedTurn> result = new ArrayList<>();

        int n=trackPoints.size();
        double cumDist[]=new double [n];
        cumDist[0]=0;
        for(int i=1; i<n; i++)
        {
            double d=distanceBetween(trackPoints.get(i-1), trackPoints.get(i));
            cumDist[i]=cumDist[i-1]+d;
        }

        double[] effectiveBearingChange = new double[n];

        for (int i=0;i<n;i++)
        {
            double tight  = computeTurnAngle(trackPoints,cumDist,n,i, TURN_LOOK_TIGHT);
            double medium = computeTurnAngle(trackPoints,cumDist,n,i, TURN_LOOK_SHORT);
            double ample  = computeTurnAngle(trackPoints,cumDist,n,i, TURN_LOOK_LONG);

            // The sign is kept and ties keep the earlier span; tight -40, medium 70, long -75
            // gives -75.
            double best = tight;
            if (Math.abs(medium)>Math.abs(best)) best=medium;
            if (Math.abs(ample)>Math.abs(best)) best=ample;

            effectiveBearingChange[i]=best;
        }
        int i=0;
        while (i<n)
        {
            if (Math.abs(effectiveBearingChange[i])<TURN_THRESHOLD_MIN)
            {
                i++;
                continue;
            }

            // Start Turn
            double peakBear=effectiveBearingChange[i];
            int peakIdx=i;
            int j=i+1;
            // Extends the run while neighbours stay over the threshold, tracking the peak by
            // magnitude.
            while (j<n && Math.abs(effectiveBearingChange[j])>=TURN_THRESHOLD_MIN)
            {
                if (Math.abs(effectiveBearingChange[j])>Math.abs(peakBear))
                {
                    peakBear=effectiveBearingChange[j];
                    peakIdx=j;
                }
                j++;
            }

            String instruction = classifyTurn(peakBear);
            result.add(new DetectedTurn(peakIdx,peakBear,0,instruction));

            //skip points too close to this turn or still turning
            i=peakIdx+1;
            while (i<n)
            {
                double fromPeak = cumDist[i]-cumDist[peakIdx];
                boolean tooClose = fromPeak < MIN_DISTANCE_BETWEEN_TURNS;
                boolean stillTurning = Math.abs(effectiveBearingChange[i])>=TURN_THRESHOLD_MIN;
                if (!tooClose && !stillTurning) break;
                i++;
            }
        }

        return result;
    }

    /**
     * One detected turn; both constructor calls pass 0 for distanceSpan.
     */
    private static class DetectedTurn
    {
        final int pointIndex;
        final double bearingChange;
        final double distanceSpan;
        final String instruction;

        DetectedTurn(int idx, double bear, double dist, String instr)
        {
            this.pointIndex=idx;
            this.bearingChange=bear;
            this.distanceSpan=dist;
            this.instruction=instr;
        }
    }

    /**
     * Walks back and forward from peak until each span reaches lookAhead, clamping to the list
     * ends, and returns the signed change from the incoming bearing to the outgoing bearing.
     */
    private double computeTurnAngle(List<GeoPoint>pts,double[]cumDist,int n,int peak,double lookAhead)
    {
        int k=peak-1;
        while (k>=0)
        {
            double span=cumDist[peak]-cumDist[k];
            if (span>=lookAhead) break;
            k--;
        }
        // The backward walk ends at -1 when the start is reached, so it is moved back to index 0.
        if (k<0) k++;

        int l=peak+1;
        while (l<n)
        {
            double span = cumDist[l]-cumDist[peak];
            if (span>=lookAhead) break;
            l++;
        }
        if (l>=n) l--;

        double distBefore = cumDist[peak]-cumDist[k];
        double distAfter  = cumDist[l]-cumDist[peak];

        // k equals peak only at index 0 and l only at the last index, so both track ends give 0.
        if (distBefore<MIN_LOOK_DISTANCE || distAfter<MIN_LOOK_DISTANCE || k==peak || l==peak )return 0;

        GeoPoint before = pts.get(k);
        GeoPoint mid=pts.get(peak);
        GeoPoint after=pts.get(l);

        double bIncoming=bearing(before,mid);
        double bOutgoing=bearing(mid,after);

        // Incoming 350 and outgoing 20 give -330, normalized to +30: a right turn, since bearings
        // grow clockwise.
        return normalizeBearing(bOutgoing-bIncoming);
    }

    /**
     * Negative means left; -120 gives "sharp left", 80 gives "right".
     */
    private static String classifyTurn(double bearingChange)
    {
        double angle = Math.abs(bearingChange);
        boolean left = bearingChange<0;
        if (angle>=TURN_THRESHOLD_NORMAL)
        {
            return left?"sharp left":"sharp right";
        }
        else
        {
            return left?"left":"right";
        }
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north; adding 360 and taking the
     * remainder maps atan2's -180..180 range to 0..360.
     */
    private static double bearing(GeoPoint from,GeoPoint to)
    {
        double lat1=Math.toRadians(from.getLatitude());
        double lat2=Math.toRadians(to.getLatitude());
        double dLon=Math.toRadians(to.getLongitude()-from.getLongitude());

        double y =Math.sin(dLon)*Math.cos(lat2);
        double x =Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);

        double bear=Math.toDegrees(Math.atan2(y,x));
        return (bear+360)%360;
    }

    private static double distanceBetween(GeoPoint a,GeoPoint b)
    {
        return GpxUtils.Distance(a.getLatitude(),a.getLongitude(),0,b.getLatitude(),b.getLongitude(),0);
    }

    /**
     * Brings a bearing difference into -180..180, so a turn is always measured the short way
     * round.
     */
    private static double normalizeBearing(double angle)
    {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }

    /**
     * Clears and disables the layer, rebuilds both parallel lists in turn order, and ensures the
     * layer exists; markers appear only when updateMapPins runs.
     */
    private void applyGeometricInstructions(MapInstance mapInstance ,TurnInstructionExtractionInterface turnInstructionExtractionInterface , List<DetectedTurn> detectedTurns,List<Integer> trackPointIndex)
    {
        if (pointPin!=null)
        {
            pointPin.removeAllItems();
            pointPin.update();
            pointPin.setEnabled(false);
        }

        if (waypointToTrackPoint!=null)
        {
            waypointToTrackPoint.clear();
        }
        else
        {
            waypointToTrackPoint = new ArrayList<>();
        }
        waypointInstruction = new ArrayList<>();

        for (DetectedTurn turn:detectedTurns)
        {
            GeoPoint detectedTurnGeo=trackPoints.get(turn.pointIndex);
            WayPoint wp=new WayPoint.Builder().setLatitude(detectedTurnGeo.getLatitude()).setLongitude(detectedTurnGeo.getLongitude()).setName(turn.instruction).build();

            waypointInstruction.add(wp);

            // Converts the resampled index back to the original track index used by
            // getNextWaypoint and updateMapPins.
            int trackPointIndexLoc = trackPointIndex.get(turn.pointIndex);
            waypointToTrackPoint.add(trackPointIndexLoc);
        }

        //Load layer
        getWaypointInstructions(mapInstance);

        turnInstructionExtractionInterface.turnInstructionComplete(true);
    }

    /**
     * Shows at most the first two waypoints at or after pointIndex; because the lists are in track
     * order these are the next two ahead.
     */
    public void updateMapPins(MapInstance mapInstance ,int pointIndex)
    {
        if(pointPin== null|| waypointInstruction ==null || waypointToTrackPoint==null)return;

        List<WayPoint> filteredWpts = new ArrayList<>();

        for (int i =0; i<waypointToTrackPoint.size(); i++)
        {
            if (filteredWpts.size()>=2)break;
            if (waypointToTrackPoint.get(i)>=pointIndex)
            {
                filteredWpts.add(waypointInstruction.get(i));
            }
        }


        pointPin.removeAllItems();

        for(WayPoint wpt:filteredWpts)
        {
            // Icon size in pixels scales with screen density and the user's waypoint size,
            // truncated to an int.
            int iconPixel =(int)(MapInstance.DPIScaled*70f*mapInstance.getPreferencesManagerMap().getWaypointSize());
            Bitmap bitmap = InstructionIconGenerator.getIconBitmap(iconPixel, wpt.getName());
            MarkerSymbol wptSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);

            MarkerItem wptItem = new MarkerItem(wpt.getName(), "",
                    new GeoPoint(wpt.getLatitude(), wpt.getLongitude()));
            wptItem.setMarker(wptSymbol);
            pointPin.addItem(wptItem);
        }
        pointPin.update();
        // The layer stays disabled and the map is not redrawn when no waypoint is left ahead.
        pointPin.setEnabled(!filteredWpts.isEmpty());
        if(!filteredWpts.isEmpty())mapInstance.getMapView().map().updateMap();
    }

    /**
     * Walks the original track from the closest point, summing segment lengths into
     * NextWaypointDistance until a track index matches a waypoint; a match at the closest point
     * itself gives distance 0.
     */
    public WayPoint getNextWaypoint(ClosestGeoPoint closestGeoPoint) {

        if(waypointToTrackPoint== null || waypointToTrackPoint.isEmpty()||waypointInstruction ==null || waypointInstruction.isEmpty())return null;

        WayPoint nextWpt = null;

        NextWaypointDistance=0;
        for (int i=closestGeoPoint.getPointIndex();i<closestGeoPoint.getGpxTrack().getTrackPoints().size()-1;i++)
        {
            if (i!=closestGeoPoint.getPointIndex())
            {
                //calculating distance to waypoint
                NextWaypointDistance+=GpxUtils.Distance(closestGeoPoint.getGpxTrack().getTrackPoints().get(i-1).getLatitude(),closestGeoPoint.getGpxTrack().getTrackPoints().get(i-1).getLongitude(),0,closestGeoPoint.getGpxTrack().getTrackPoints().get(i).getLatitude(),closestGeoPoint.getGpxTrack().getTrackPoints().get(i).getLongitude(),0);
            }
            int l=0;
            // Linear search of the parallel list; l ends as the matching waypoint's position.
            for (int trackPoint : waypointToTrackPoint)
            {
                if (trackPoint == i)
                {
                    nextWpt = waypointInstruction.get(l);
                    break;
                }
                l++;
            }
            if (nextWpt!=null)break;
        }

        if (nextWpt!=null)
        {
            return nextWpt;
        }


        return null;
    }

    public ItemizedLayer getWaypointLayer()
    {
        return pointPin;
    }
    /**
     * Creates the layer once, with a transparent default symbol since updateMapPins gives each
     * item its own marker, and registers it with the source manager.
     */
    public ItemizedLayer getWaypointInstructions(MapInstance mapInstance) {
        if (pointPin==null)
        {
            AndroidBitmap bmp = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.transparent)));
            MarkerSymbol wptSymbol = new MarkerSymbol(bmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), wptSymbol, null);
            pointPin.setEnabled(false);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Only disables the layer; its items stay until updateMapPins or onDestroy removes them.
     */
    public void hideWaypoints(MapInstance mapInstance)
    {
        if (pointPin==null)return;
        pointPin.setEnabled(false);
    }
}
