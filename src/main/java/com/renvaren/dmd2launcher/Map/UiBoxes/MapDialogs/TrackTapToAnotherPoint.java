/*
 * Shows a dialog over the map for measuring between two points on GPX tracks: the first tapped
 * point is pinned, and a second tap pins another point and fills in the along-track distance and a
 * travel time based on the average speed reported by the location module. showForPoint must run
 * before addSecondPoint, because it records the first file, track and point index and inflates the
 * labels that addSecondPoint writes to. Both pins share one marker layer that is created only when
 * first needed. closeDialog removes the pins, that layer and the dialog view, so the next
 * showForPoint builds everything again.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.GpxCalculations;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

// Displays an overlay dialog showing distance and travel time between two points on a GPX track.
public class TrackTapToAnotherPoint {

    private final MapInstance mapInstance;
    /**
     * Parent the dialog view is added to and removed from; its child order decides what the dialog
     * is drawn above.
     */
    private final ViewGroup toAttachBoxes;
    private View inflatedView;
    private ConstraintLayout dialogBox;
    /**
     * Set by showForPoint and cleared by closeDialog; it is only exposed through isActive.
     */
    private boolean dialogActive = false;

    private AppCompatTextView points_distance_value;
    private AppCompatTextView points_travel_time;
    private AppCompatTextView points_track_relation_info;

    /**
     * The first selection. addSecondPoint compares the file and track by reference, so equal but
     * distinct objects count as different.
     */
    private GpxFile initialGpxFile;
    private GpxTrack initialTrack;
    private int initialPointIndex;

    private ConstraintLayout button_1;

    private MarkerItem item1;
    private MarkerItem item2;
    /**
     * Stays null until a pin is first added; closeDialog nulls it again after removing it from the
     * source manager.
     */
    private ItemizedLayer pointPin;

    public TrackTapToAnotherPoint(MapInstance mapInstance, ViewGroup toAttachBoxes) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
    }

    public boolean isActive() {
        return dialogActive;
    }

    /**
     * Pins are removed before the layer itself is dropped. Nulling inflatedView makes the next
     * showForPoint inflate a fresh view and register the button listener again.
     */
    public void closeDialog() {
        dialogActive = false;

        if (pointPin != null) {
            if (item1 != null) {
                pointPin.removeItem(item1);
            }
            if (item2 != null) {
                pointPin.removeItem(item2);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin = null;
        }

        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
    }

    /**
     * pointIndex must be a valid index into trackIn's points, because addSecondPoint later passes
     * it to getDistanceFromStart on initialTrack.
     */
    public void showForPoint(GpxFile gpxfile, GpxTrack trackIn, GeoPoint pointPosition, int pointIndex) {
        dialogActive = true;
        initialGpxFile = gpxfile;
        initialTrack = trackIn;
        initialPointIndex = pointIndex;

        // Build view once then recycle for future use
        if (inflatedView == null) {
            LayoutInflater inflater = mapInstance.getLayoutInflater();
            inflatedView = inflater.inflate(R.layout.map_dialog_track_tap_another_point, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_back);

            // Labels
            points_distance_value = inflatedView.findViewById(R.id.points_distance_value);
            points_track_relation_info = inflatedView.findViewById(R.id.points_track_relation_info);
            points_travel_time = inflatedView.findViewById(R.id.points_travel_time_value);

            // Button 1
            button_1 = inflatedView.findViewById(R.id.button_1);
            // Fills the button with the accent background, then closes the dialog through the main
            // thread handler once the press animation calls back.
            button_1.setOnClickListener(view -> {
                button_1.setBackgroundResource(R.drawable.global_box_fill_accent);
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(TrackTapToAnotherPoint.this::closeDialog), button_1);
            });
        } else {
            // Remove view to re-add it later, which places the dialog on top of the attached views
            toAttachBoxes.removeView(inflatedView);
        }

        // Hide view before animating in
        dialogBox.setVisibility(View.INVISIBLE);

        // Initial text and "add to view" for dialog
        points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_tap_on));
        // Added last so the dialog draws on top of the other children of toAttachBoxes.
        toAttachBoxes.addView(inflatedView);

        // Posting defers the fade-in until after the view is attached. The box stays invisible
        // until then, so it never appears before the animation starts.
        inflatedView.post( () -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

        // Initial Point Pin
        addPin1OnMap(pointPosition.getLatitude(), pointPosition.getLongitude());
    }

    /**
     * Creates the shared layer on first use and registers it with the source manager. Its default
     * symbol is 150 px scaled by the waypoint size preference and DPIDiff; for example, a size of
     * 1 and a DPIDiff of 2 give a 300 px square. Each pin sets its own smaller symbol.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            // Create the layer's default pin
            Drawable markerDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair);
            Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(markerDrawable));
            bitmap.scaleTo((int) (150 * mapInstance.getPreferencesManagerMap().getWaypointSize()*MapInstance.DPIDiff),(int) (150 * mapInstance.getPreferencesManagerMap().getWaypointSize()*MapInstance.DPIDiff));
            MarkerSymbol pin = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER,true);
            pointPin = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), pin, null);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Replaces any earlier first pin, so repeated calls leave only one. Moving the layer to the
     * top keeps the pins above the other map layers.
     */
    private void addPin1OnMap(double lat, double lon) {
        if (item1 != null) {
            getWaypointItemizedMarkers().removeItem(item1);
            getWaypointItemizedMarkers().update();
        }

        // Create the pin
        Drawable markerDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair);
        Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(markerDrawable));
        // The pin is 60 px scaled by DPIDiff and ignores the waypoint size preference.
        bitmap.scaleTo((int) (60* MapInstance.DPIDiff), (int) (60* MapInstance.DPIDiff));
        MarkerSymbol pin = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER,true);

        item1 = new MarkerItem("Initial Point", "", new GeoPoint(lat, lon));
        item1.setMarker(pin);
        getWaypointItemizedMarkers().addItem(item1);
        getWaypointItemizedMarkers().update();

        mapInstance.getSourceManager().moveLayerToTopCheck(pointPin);
    }

    /**
     * Takes longitude before latitude, unlike addPin1OnMap. The call in addSecondPoint passes
     * values in that order, and the GeoPoint is built as (lat, lon).
     */
    private void addPin2OnMap(double lon, double lat) {
        if (item2 != null) {
            getWaypointItemizedMarkers().removeItem(item2);
            getWaypointItemizedMarkers().update();
        }

        // Create the pin
        Drawable markerDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair);
        Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(markerDrawable));
        bitmap.scaleTo((int) (60* MapInstance.DPIDiff), (int) (60* MapInstance.DPIDiff));
        MarkerSymbol pin = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER,true);

        item2 = new MarkerItem("Second Point", "", new GeoPoint(lat, lon));
        item2.setMarker(pin);
        getWaypointItemizedMarkers().addItem(item2);
        getWaypointItemizedMarkers().update();

        mapInstance.getSourceManager().moveLayerToTopCheck(pointPin);
    }

    /**
     * Labels are reset to "-" first, so any case below that computes nothing shows dashes instead
     * of a stale result. The second pin is placed in every case.
     */
    public void addSecondPoint(GpxFile gpxfile, GpxTrack trackIn, GeoPoint pointPosition) {

        points_distance_value.setText("-");
        points_travel_time.setText("-");

        addPin2OnMap(pointPosition.getLongitude(),pointPosition.getLatitude());

        // Only calculate when both points are in the same gpx file
        if(gpxfile == initialGpxFile) {
            if (trackIn != null && !trackIn.getTrackPoints().isEmpty()) {
                // Snaps the tapped position to a point of trackIn. If indexOf cannot find that
                // point, it returns -1 and nothing more is calculated.
                GeoPoint pointInTrackIn = GpxCalculations.getTrackPoint(trackIn, pointPosition);
                int indexInTrackIn = trackIn.getTrackPoints().indexOf(pointInTrackIn);
                if(indexInTrackIn != -1) {
                    double distanceToCurrentStart = trackIn.getDistanceFromStart(indexInTrackIn);

                    // Tap on points are in the same track
                    if(trackIn == initialTrack) {
                        points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_both_same_track));
                        double initialDistanceToCurrentStart = trackIn.getDistanceFromStart(initialPointIndex);
                        double totalDistance;
                        // Takes the absolute difference of the two distances from the track start;
                        // for example, 1200 m and 500 m give 700 m in either tap order.
                        if (distanceToCurrentStart > initialDistanceToCurrentStart) {
                            totalDistance = distanceToCurrentStart - initialDistanceToCurrentStart;
                        } else if (initialDistanceToCurrentStart > distanceToCurrentStart) {
                            totalDistance = initialDistanceToCurrentStart - distanceToCurrentStart;
                        } else {
                            totalDistance = 0;
                        }
                        setDistance(totalDistance);
                        // Travel time is computed from the current average speed and the distance,
                        // then formatted as hours, minutes and seconds.
                        points_travel_time.setText(Conversions.timeFromSecondsToHourMinuteSecond(GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(),totalDistance)));
                    } else {
                        points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_different_track));
                        // Chains of tracks linked behind and ahead of the first track within the
                        // same file; which chain holds trackIn decides the direction.
                        List<GpxTrack> tracksToStartSecond = GpxCalculations.tracksBehindChain(gpxfile.getTracks(),initialTrack,null);
                        List<GpxTrack> tracksToEndSecond = GpxCalculations.tracksAheadChain(gpxfile.getTracks(),initialTrack,null);
                        // Second selected track is ahead of the first
                        if(tracksToEndSecond.contains(trackIn)) {
                            double totalDistance = 0;
                            // Distance from the start of the second track to the second point
                            totalDistance += trackIn.getDistanceFromStart(trackIn.getTrackPoints().indexOf(pointInTrackIn));
                            // Distance from first point to end of track for first selected track
                            totalDistance += GpxCalculations.getDistanceToTrackEnd(initialTrack,initialPointIndex);
                            //Add total distance of connecting tracks (not first and second tracks)
                            for (GpxTrack checkTrack : tracksToEndSecond) {
                                if (checkTrack == trackIn) {
                                    break;
                                } else if (checkTrack != initialTrack) {
                                    totalDistance += checkTrack.getTrackTotalDistance();
                                }
                            }
                            setDistance(totalDistance);
                            points_travel_time.setText(Conversions.timeFromSecondsToHourMinuteSecond(GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(),totalDistance)));
                        }
                        else {
                            // Second selected track is behind the first
                            if (tracksToStartSecond.contains(trackIn)) {
                                double totalDistance = 0;

                                // Distance from the second point to the end of the second track
                                totalDistance += GpxCalculations.getDistanceToTrackEnd(trackIn,indexInTrackIn);
                                // Distance from the start of the first selected track to the first point
                                totalDistance += initialTrack.getDistanceFromStart(initialPointIndex);
                                //Add total distance of connecting tracks (not first and second tracks)
                                for (GpxTrack checkTrack : tracksToStartSecond) {
                                    if (checkTrack == trackIn) {
                                        break;
                                    } else if (checkTrack != initialTrack) {
                                        totalDistance += checkTrack.getTrackTotalDistance();
                                    }
                                }
                                setDistance(totalDistance);
                                points_travel_time.setText(Conversions.timeFromSecondsToHourMinuteSecond(GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(),totalDistance)));
                            }
                        }
                    }
                }
            }
        } else {
            // Points in different files get only this message; the distance and time labels stay
            // "-".
            points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_not_same_gpx));
        }
    }

    /**
     * Does nothing when the labels have not been inflated yet. The distance is formatted in miles
     * or metric according to the map preferences.
     */
    private void setDistance(double totalDistance) {
        if(points_distance_value != null)
            points_distance_value.setText(Conversions.distanceFromMetersToString(totalDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
    }
}
