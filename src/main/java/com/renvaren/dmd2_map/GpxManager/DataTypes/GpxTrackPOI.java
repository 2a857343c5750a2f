/*
 * Wraps one point of interest from a POI store together with its track, and shows it as a scaled
 * pin on the marker layer of a GpxFile. loadToMap must run first because it stores the GpxFile and
 * builds the marker. Until then, addMarker, removeMarker and setState only change the flag, since
 * both marker methods return early while gpxFile or the marker is null. The track-point and
 * distance fields are only stored and returned here; callers compute them.
 */
package com.renvaren.dmd2_map.GpxManager.DataTypes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

import org.mapsforge.poi.storage.PointOfInterest;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GpxTrackPOI {

    private final PointOfInterest poi;
    private final GpxTrack gpxTrack;
    private final MapInstance mapInstance;
    private MarkerItem pinAndTitleMaker;

    private GpxFile gpxFile;
    /**
     * Starts as true, so a new object shows its pin on the first loadToMap; unlike GpxWaypoint,
     * this flag is kept only in memory.
     */
    private boolean state = true;
    /**
     * The nearest track point, its track and the two distances below are all set by callers and
     * read back unchanged.
     */
    private GeoPoint trackPoint;
    private GpxTrack calculatedCloseTrack;
    private double distanceToTrackPoint;
    private double calcDistanceFromMe;

    public PointOfInterest getPointOfInterest() {
        return poi;
    }

    public GpxTrack getGpxTrack() {
        return gpxTrack;
    }

    public GpxTrackPOI(MapInstance mapInstance, PointOfInterest poi, GpxTrack gpxTrack) {
        this.mapInstance = mapInstance;
        this.poi = poi;
        this.gpxTrack = gpxTrack;
    }

    public boolean getState() {
        return state;
    }

    /**
     * Acts only on a real change, so repeated calls with the same value never touch the layer.
     */
    public void setState(boolean state) {
        if (state != getState()) {
            this.state = state;
            if (state) {
                addMarker();
            } else {
                removeMarker();
            }
        }
    }

    public GpxFile getGpxFile() {
        return gpxFile;
    }

    public MarkerItem getMarker() {
        return pinAndTitleMaker;
    }

    public void removeMarker() {
        if (gpxFile != null) {
            if (gpxFile.getWaypointItemizedMarkers() != null) {
                if (pinAndTitleMaker != null) {
                    // The contains check makes removal a no-op when the pin was never added or is
                    // already gone, so update() runs only when the list changed.
                    if (gpxFile.getWaypointItemizedMarkers().getItemList().contains(pinAndTitleMaker)) {
                        gpxFile.getWaypointItemizedMarkers().removeItem(pinAndTitleMaker);
                        gpxFile.getWaypointItemizedMarkers().update();
                    }
                }
            }
        }
    }

    public void addMarker() {
        if (gpxFile != null) {
            if (gpxFile.getWaypointItemizedMarkers() != null) {
                if (pinAndTitleMaker != null) {
                    // Checked first so this path never lists the same item twice in the layer.
                    if (!gpxFile.getWaypointItemizedMarkers().getItemList().contains(pinAndTitleMaker)) {
                        gpxFile.getWaypointItemizedMarkers().addItem(pinAndTitleMaker);
                        gpxFile.getWaypointItemizedMarkers().update();
                    }
                }
            }
        }
    }

    /**
     * Each call makes a new MarkerItem and adds it only when state is true, without checking
     * whether an older pin is still in the layer.
     */
    public void loadToMap(GpxFile gpxFile) {
        this.gpxFile = gpxFile;
        pinAndTitleMaker = new MarkerItem(
                getPointOfInterest().getName(),
                "",
                new GeoPoint(
                        getPointOfInterest().getLatitude(),
                        getPointOfInterest().getLongitude()
                )
        );
        // The icon is chosen from the POI category title through GpxUtils.
        Drawable drawable = AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawablePOI(getPointOfInterest().getCategory().getTitle()));
        Bitmap bitmap = GpxUtils.drawableToBitmap(drawable);
        int w = mapInstance.getWidthPixels();
        // The pin edge is a fraction of the screen width, with integer division first: a portrait
        // width of 1080 gives 1080 / 70 = 15, times 5 = 75 pixels, and a landscape width of 2340
        // gives 2340 / 150 = 15, also 75.
        boolean landscape = mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape);
        if (landscape)
            w = w / 150;
        else
            w = w / 70;
        w = w * 5;
        // Scaled with filtering to a w by w square, so the drawable's aspect ratio is not kept.
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, w, true);
        // BOTTOM_CENTER puts the bottom middle of the bitmap on the POI coordinate.
        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(scaled), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        pinAndTitleMaker.setMarker(symbol);
        if (state) {
            gpxFile.getWaypointItemizedMarkers().addItem(pinAndTitleMaker);
            gpxFile.getWaypointItemizedMarkers().update();
        }
    }

    public GeoPoint getTrackPoint() {
        return trackPoint;
    }

    public void setCalculatedTrackPoint(GeoPoint trackPoint) {
        this.trackPoint = trackPoint;
    }

    public void setCalculatedCloseTrack(GpxTrack gpxTrack) {
        this.calculatedCloseTrack = gpxTrack;
    }

    public GpxTrack getCalculatedTrack() {
        return this.calculatedCloseTrack;
    }

    public void setCalculatedDistanceToPoint(double distance) {
        this.distanceToTrackPoint = distance;
    }

    public double getDistanceToTrackPoint() {
        return distanceToTrackPoint;
    }

    public double getCalcDistanceFromMe() {
        return calcDistanceFromMe;
    }

    public void setCalcDistanceFromMe(double calcDistanceFromMe) {
        this.calcDistanceFromMe = calcDistanceFromMe;
    }
}
