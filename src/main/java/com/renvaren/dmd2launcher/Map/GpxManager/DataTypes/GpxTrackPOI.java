/*
 * Wraps one point of interest found along a GPX track or route, managing its map marker and
 * holding measurements of where it sits relative to that line. loadToMap builds the marker from
 * the POI's name, position and a category icon, then adds it to the track's marker layer, or to
 * the route's when no track is set. addMarker, removeMarker and setState reuse that marker and do
 * nothing until loadToMap has created it. The distance and closest-point fields are only stored
 * and read back through setters and getters.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.DataTypes;

import android.graphics.Bitmap;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;

import org.mapsforge.poi.storage.PointOfInterest;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GpxTrackPOI {

    /**
     * Starts true because loadToMap shows the marker at once, so a first setState(true) changes
     * nothing.
     */
    private boolean state = true;
    private GpxRoute gpxRoute;
    private GpxTrack gpxTrack;
    private final PointOfInterest poi;
    private final MapInstance mapInstance;
    private MarkerItem pinAndTitleMaker;

    public PointOfInterest getPointOfInterest() {
        return poi;
    }

    /**
     * Builds a new GeoPoint from the POI's latitude and longitude on every call.
     */
    public GeoPoint getLocation() {
        return new GeoPoint(getPointOfInterest().getLatitude(), getPointOfInterest().getLongitude());
    }

    /**
     * One-way flag: setMatchedOperations sets it to true and nothing in this class clears it.
     */
    private boolean matchedOperations = false;

    /**
     * Closest point on the track and its index, as supplied by the caller through the setters
     * below.
     */
    private GeoPoint trackPoint;
    private int trackPointIndex;
    private double distanceToTrackLine;
    private double distanceFromLineToPointIndex;
    private double calcDistanceFromMe;

    public GpxTrackPOI(MapInstance mapInstance, PointOfInterest poi, GpxTrack gpxTrack,GpxRoute gpxRoute) {
        this.mapInstance = mapInstance;
        this.poi = poi;
        this.gpxTrack = gpxTrack;
        this.gpxRoute = gpxRoute;
    }

    public boolean getState() {
        return state;
    }

    /**
     * Acts only on a real change, so repeated calls with the same value neither re-add nor
     * re-remove the marker.
     */
    public void setState(boolean newState) {
        if (newState != getState()) {
            state = newState;

            if (state) {
                addMarker();
            } else {
                removeMarker();
            }
        }
    }

    public MarkerItem getMarker() {
        return pinAndTitleMaker;
    }

    /**
     * The track layer wins; the route layer is used only when the track or its marker layer is
     * null. The marker is removed only if the layer holds it, and update() then refreshes the
     * layer.
     */
    public void removeMarker() {
        if (gpxTrack != null && gpxTrack.getPOIItemizedMarkers() != null){
            if (pinAndTitleMaker != null){
                if (gpxTrack.getPOIItemizedMarkers().getItemList().contains(pinAndTitleMaker)){
                    gpxTrack.getPOIItemizedMarkers().removeItem(pinAndTitleMaker);
                    gpxTrack.getPOIItemizedMarkers().update();
                }
            }
        }else {
            if (gpxRoute != null){
                if (gpxRoute.getPOIItemizedMarkers() != null){
                    if (pinAndTitleMaker != null){
                        if (gpxRoute.getPOIItemizedMarkers().getItemList().contains(pinAndTitleMaker)){
                            gpxRoute.getPOIItemizedMarkers().removeItem(pinAndTitleMaker);
                            gpxRoute.getPOIItemizedMarkers().update();
                        }
                    }
                }
            }
        }


    }

    /**
     * Same track-then-route choice as removeMarker, but adds only when the marker is absent, so
     * repeated calls never put it in the layer twice.
     */
    public void addMarker() {
        if (gpxTrack != null && gpxTrack.getPOIItemizedMarkers() != null){
            if (pinAndTitleMaker != null){
                if (!gpxTrack.getPOIItemizedMarkers().getItemList().contains(pinAndTitleMaker)){
                    gpxTrack.getPOIItemizedMarkers().addItem(pinAndTitleMaker);
                    gpxTrack.getPOIItemizedMarkers().update();
                }
            }
        }else {
            if (gpxRoute != null){
                if (gpxRoute.getPOIItemizedMarkers() != null){
                    if (pinAndTitleMaker != null){
                        if (!gpxRoute.getPOIItemizedMarkers().getItemList().contains(pinAndTitleMaker)){
                            gpxRoute.getPOIItemizedMarkers().addItem(pinAndTitleMaker);
                            gpxRoute.getPOIItemizedMarkers().update();
                        }
                    }
                }
            }
        }


    }

    public void loadToMap(){
        // The title is the POI name and the description is empty. Each call replaces the stored
        // marker reference with a new item.
        pinAndTitleMaker = new MarkerItem(getPointOfInterest().getName(), "", new GeoPoint(getPointOfInterest().getLatitude(), getPointOfInterest().getLongitude()));
        Bitmap bitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawablePOI(getPointOfInterest().getCategory().getTitle())));
        // The icon side is 35 times MapInstance.DPIScaled, truncated to int; for example, a factor
        // of 2.0 gives a 70 by 70 pixel bitmap.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (35.0f * MapInstance.DPIScaled), (int) (35.0f * MapInstance.DPIScaled), true);

        // CENTER puts the icon's middle on the POI coordinate, and true sets the symbol's
        // billboard flag.
        MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER, true);
        pinAndTitleMaker.setMarker(markerSymbol);

        // Chooses the layer only by whether a track is set; when neither a track nor a route is
        // set, the marker is built but not shown.
        if (gpxTrack!= null){
            gpxTrack.getPOIItemizedMarkers().addItem(pinAndTitleMaker);
            gpxTrack.getPOIItemizedMarkers().update();
        }else {
            if (gpxRoute!= null){
                gpxRoute.getPOIItemizedMarkers().addItem(pinAndTitleMaker);
                gpxRoute.getPOIItemizedMarkers().update();
            }
        }
    }

    public boolean getMatchedPOIoperations() {
        return matchedOperations;
    }

    public void setMatchedOperations() {
        this.matchedOperations = true;
    }

    public GeoPoint getTrackClosestGeoPoint() {
        return trackPoint;
    }

    public void setTrackClosestGeoPoint(GeoPoint trackPoint) {
        this.trackPoint = trackPoint;
    }

    public void setTrackClosestGeoPointIndex(int trackPointIndex) {
        this.trackPointIndex = trackPointIndex;
    }

    public int getTrackClosestGeoPointIndex() {
        return trackPointIndex;
    }

    public void setDistanceToTrackLine(double distanceToTrackLine) {
        this.distanceToTrackLine = distanceToTrackLine;
    }

    public double getDistanceToTrackLine() {
        return distanceToTrackLine;
    }

    public void setDistanceFromLineToPointIndex(double distanceFromLineToPointIndex) {
        this.distanceFromLineToPointIndex = distanceFromLineToPointIndex;
    }

    public double getDistanceFromLineToPointIndex() {
        return distanceFromLineToPointIndex;
    }

    public double getCalcDistanceFromMe() {
        return calcDistanceFromMe;
    }

    public void setCalcDistanceFromMe(double calcDistanceFromMe) {
        this.calcDistanceFromMe = calcDistanceFromMe;
    }
}
