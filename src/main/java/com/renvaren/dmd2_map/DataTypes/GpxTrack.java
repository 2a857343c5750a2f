/*
 * Turns parsed GPX track segments into map data: a list of GeoPoints, a bounding box, a summed
 * track length, and the first and last points. The list is thinned so that, within each segment,
 * every point after the first lies more than 10.00 by GpxUtils.Distance from the previously kept
 * point. The constructor runs calculateSegments, which can be called again to rebuild all of these
 * from new segments. The two PathLayers are created elsewhere and handed in through the setters.
 * setState then enables or disables both together, so both must be set before setState is called
 * with a value different from the current state.
 */
package com.renvaren.dmd2_map.DataTypes;

import com.renvaren.dmd2_map.utils.GpxUtils;
import com.renvaren.gpxparser.domain.TrackPoint;
import com.renvaren.gpxparser.domain.TrackSegment;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.PathLayer;

public class GpxTrack
{
    private final String name;
    private final String description;
    private final String comment;
    private final int color;
    private final int sortNumber;
    /**
     * Starts false and is changed only by setState; it matches the enabled flag last pushed to
     * both path layers.
     */
    private boolean state;

    /**
     * Holds the kept points of every segment one after another, with nothing marking where one
     * segment ends and the next begins.
     */
    private List<GeoPoint> trackPoints;
    private BoundingBox boundingBox;
    private PathLayer pathMainLine;
    private PathLayer pathArrows;
    /**
     * Summed over all segments from consecutive raw points, including points dropped from
     * trackPoints; the gap between the end of one segment and the start of the next is not
     * counted.
     */
    private double distance;
    private GeoPoint firstPoint;
    private GeoPoint lastPoint;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    public int getColor() {
        return color;
    }

    public int getSortNumber() {
        return sortNumber;
    }

    public boolean isEnabled() {
        return state;
    }

    /**
     * Null only before calculateSegments has run; since the constructor runs it, this normally
     * returns the built list.
     */
    public List<GeoPoint> getTrackPoints() {
        if(trackPoints==null)
        {
            trackPoints=new ArrayList<>();
        }
        return trackPoints;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public double getDistance() {
        return distance;
    }

    public GeoPoint getFirstGeoPoint() {
        return firstPoint;
    }

    public GeoPoint getLastGeoPoint() {
        return lastPoint;
    }

    public PathLayer getPathMainLine() {
        return pathMainLine;
    }

    public void setPathMainLine(PathLayer pathMainLine) {
        this.pathMainLine = pathMainLine;
    }

    public PathLayer getPathArrows() {
        return pathArrows;
    }

    public void setPathArrows(PathLayer pathArrows) {
        this.pathArrows = pathArrows;
    }

    public GpxTrack(String name, String description, String comment, int color, int sortNumber, List<TrackSegment> trackSegments)
    {
        this.name=name;
        this.description=description;
        this.comment=comment;
        this.color=color;
        this.sortNumber=sortNumber;

        calculateSegments(trackSegments);
    }

    /**
     * Resets and refills trackPoints, distance, firstPoint and boundingBox from the given
     * segments. Example within one segment: for points A, B, C where B is 4 and C is 12 from A by
     * GpxUtils.Distance, A is kept as the segment's first point and B is dropped because 4 is not
     * above 10. C is then compared with A and kept, and the distance grows by A–B plus B–C.
     */
    public void calculateSegments(List<TrackSegment> trackSegments)
    {
        trackPoints=new ArrayList<>();
        distance =0;
        firstPoint=null;
        double maxLon = 0;
        double minLon = 0;
        double maxLat = 0;
        double minLat = 0;

        for(TrackSegment segment:trackSegments)
        {
            // This local shadows the field of the same name and restarts as null for every
            // segment; it tracks the last kept point, while the field is written through this.
            GeoPoint lastPoint=null;
            // previousPoint is the last raw point and is used for distance; lastPoint is the last
            // kept point and is used for thinning.
            GeoPoint previousPoint=null;
            double segmentDistance=0;
            List<TrackPoint> trackPoint=segment.getTrackPoints();

            for(TrackPoint point:trackPoint)
            {
                GeoPoint geoPoint=new GeoPoint(point.getLatitude(), point.getLongitude());

                if(minLon==0)
                {
                    minLon=geoPoint.getLongitude();
                }
                else if(geoPoint.getLongitude()<minLon)
                {
                    minLon=geoPoint.getLongitude();
                }

                if(maxLon==0)
                {
                    maxLon=geoPoint.getLongitude();
                }
                else if(geoPoint.getLongitude()>maxLon)
                {
                    maxLon=geoPoint.getLongitude();
                }

                if(maxLat==0)
                {
                    maxLat=geoPoint.getLatitude();
                }
                else if(geoPoint.getLatitude()>maxLat)
                {
                    maxLat=geoPoint.getLatitude();
                }

                if(minLat==0)
                {
                    minLat=geoPoint.getLatitude();
                }
                else if(geoPoint.getLatitude()<minLat)
                {
                    minLat=geoPoint.getLatitude();
                }

                // Cleared at the start of this method, so this holds the first point of this call.
                if(firstPoint==null)
                {
                    firstPoint=geoPoint;
                }

                if(lastPoint!=null)
                {
                    // Measured from the previous raw point rather than the last kept one, so
                    // dropped points still add to the length.
                    segmentDistance+= GpxUtils.Distance(previousPoint.getLatitude(),previousPoint.getLongitude(), point.getLatitude(), point.getLongitude());
                    // only keep points that are far enough from the last kept one
                    if(validatePoints(lastPoint,geoPoint))
                    {
                        trackPoints.add(geoPoint);
                        // The field is updated only for points kept after a segment's first one; a
                        // segment's first point updates only the local.
                        this.lastPoint=geoPoint;
                        lastPoint=geoPoint;
                    }
                }
                else
                {
                    // The first point of every segment is always kept, whatever its distance from
                    // where the previous segment ended.
                    trackPoints.add(geoPoint);
                    lastPoint=geoPoint;
                }
                previousPoint=geoPoint;
            }

            distance+=segmentDistance;
        }

        // Arguments are in the order min latitude, min longitude, max latitude, max longitude.
        boundingBox=new BoundingBox(minLat,minLon,maxLat,maxLon);
    }

    /**
     * Returns false for an identical point; otherwise true only when GpxUtils.Distance to the last
     * kept point is above 10.00, so a point exactly 10.00 away is dropped.
     */
    private boolean validatePoints(GeoPoint previous, GeoPoint current)
    {
        if(previous.equals(current))
        {
            return false;
        }
        double dist = GpxUtils.Distance(previous.getLatitude(),previous.getLongitude(),current.getLatitude(),current.getLongitude());
        return dist>10.00;
    }

    /**
     * Acts only on a change, so passing the current value again touches neither layer.
     */
    public void setState(boolean newState)
    {
        if(state!=newState)
        {
            pathMainLine.setEnabled(newState);
            pathArrows.setEnabled(newState);
            state=newState;
        }
    }
}
