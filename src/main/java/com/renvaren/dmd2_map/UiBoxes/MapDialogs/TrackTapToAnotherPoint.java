/*
 * Shows a small dialog that measures between two tapped points of GPX tracks and marks both points
 * with flag pins on the map. showForPoint must run first: it inflates and attaches the dialog,
 * records the first point's file, track and index, and places the first pin. addSecondPoint then
 * places the second pin and fills in distance and travel time along the tracks, working out
 * whether the second track lies ahead of or behind the first within the same file. Both pins share
 * one marker layer that is created on demand, and closeDialog removes the pins, the layer and the
 * view.
 */
package com.renvaren.dmd2_map.UiBoxes.MapDialogs;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.GpxCalculations;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class TrackTapToAnotherPoint {

    private final MapInstance mapInstance;


    /**
     * True from showForPoint until closeDialog; no other code in this class changes the flag.
     */
    public boolean isActive() {
        return dialogActive;
    }

    /**
     * Parent container the dialog view is added to and removed from.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Null until the first showForPoint and again after closeDialog, so the next show inflates a
     * fresh view.
     */
    private View inflatedView;

    private boolean dialogActive = false;

    private ConstraintLayout dialogBox;
    private AppCompatTextView points_distance_value;
    private AppCompatTextView points_track_relation_info;
    private AppCompatTextView points_travel_time;
    private ConstraintLayout button_1;
    /**
     * Marker layer holding both pins, created lazily by getWaypointItemizedMarkers and set back to
     * null by closeDialog.
     */
    private ItemizedLayer pointPin;

    /**
     * The first tap is kept so addSecondPoint can compare the second tap's file and track by
     * identity and read the first point's distance from the track start.
     */
    private GpxTrack initialTrack;
    private GpxFile initialGpxFile;
    private int initialPointIndex;

    /**
     * item1 is the first-point pin and item2 the second; each is replaced rather than duplicated
     * when its point is set again.
     */
    private MarkerItem item1;
    private MarkerItem item2;

    public TrackTapToAnotherPoint(MapInstance mapInstance, ViewGroup toAttachBoxes) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
    }

    /**
     * Markers come off before the layer leaves the source manager, and nulling pointPin and
     * inflatedView makes the next show build both anew; item1 and item2 keep their old references.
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

    //MAIN Dialog with point info and button to close
    public void showForPoint(GpxFile gpxFile, GpxTrack track, GeoPoint pointClicked, int pointClickedIndex) {
        // The first point is recorded before any view work so a later addSecondPoint measures from
        // it; calling again simply moves the start point and its pin.
        dialogActive = true;
        initialGpxFile = gpxFile;
        initialTrack = track;
        initialPointIndex = pointClickedIndex;

        if (inflatedView == null) {
            // Inflated with attachToRoot false, and the close listener is bound only here, once
            // per inflated view; the text view fields found here stay bound to this view.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_track_tap_another_point, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_back);

            points_distance_value = inflatedView.findViewById(R.id.points_distance_value);
            points_track_relation_info = inflatedView.findViewById(R.id.points_track_relation_info);
            points_travel_time = inflatedView.findViewById(R.id.points_travel_time_value);

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_1.setOnClickListener(v -> {
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                Animate.buttonPressCallback(this::closeDialog, button_1);
            });
        } else {
            // An already inflated view is detached first, because addView below throws if the view
            // still has a parent.
            toAttachBoxes.removeView(inflatedView);
        }
        // Kept hidden until the posted fade-in starts, so the box does not flash at full opacity
        // before the animation.
        dialogBox.setVisibility(View.INVISIBLE);

        // The relation text is reset to its initial message, overwriting any result text from an
        // earlier measurement.
        points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_tap_on));

        //Finish view
        toAttachBoxes.addView(inflatedView);
        // Posted so the fade-in runs after the view has been attached and laid out.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);

        });


        addPin1OnMap(pointClicked.getLatitude(), pointClicked.getLongitude());


    }

    /**
     * Creates the layer and registers it with the source manager on the first call only; later
     * calls return the same layer until closeDialog clears it. The symbol given here is the layer
     * default, and each pin also sets its own.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            Drawable itemDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag);
            Bitmap itemBitmap = GpxUtils.drawableToBitmap(itemDrawable);
            MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(itemBitmap), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<MarkerItem>(), markerSymbol, mapInstance.getUiManager());
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Any earlier first pin is removed and the layer redrawn before the new one is added, so at
     * most one first-point pin exists at a time.
     */
    private void addPin1OnMap(double lat, double lon) {
        if (item1 != null) {
            getWaypointItemizedMarkers().removeItem(item1);
            getWaypointItemizedMarkers().update();
        }

        Drawable itemDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.dmd2_map.R.drawable.gpx_pin_greenflag);
        Bitmap itemBitmap = GpxUtils.drawableToBitmap(itemDrawable);
        MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(itemBitmap), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

        item1 = new MarkerItem(
                "Initial Point",
                "",
                new GeoPoint(lat, lon));

        item1.setMarker(markerSymbol);
        getWaypointItemizedMarkers().addItem(item1);
        getWaypointItemizedMarkers().update();
    }

    /**
     * Works like addPin1OnMap, but for the second point and item2.
     */
    private void addPin2OnMap(double lat, double lon) {
        if (item2 != null) {
            getWaypointItemizedMarkers().removeItem(item2);
            getWaypointItemizedMarkers().update();
        }

        Drawable itemDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.dmd2_map.R.drawable.gpx_pin_greenflag);
        Bitmap itemBitmap = GpxUtils.drawableToBitmap(itemDrawable);
        MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(itemBitmap), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

        item2 = new MarkerItem(
                "Second Point",
                "",
                new GeoPoint(lat, lon));

        item2.setMarker(markerSymbol);
        getWaypointItemizedMarkers().addItem(item2);
        getWaypointItemizedMarkers().update();
    }

    /**
     * Requires showForPoint to have run first, since it uses the text views bound there and the
     * recorded first point.
     */
    public void addSecondPoint(GpxFile gpxFile, GpxTrack track, GeoPoint geoPoint) {
        // Placeholders are cleared first; they stay "-" when the files differ or when the second
        // track is neither ahead of nor behind the first.
        points_distance_value.setText("-");
        points_travel_time.setText("-");
        addPin2OnMap(geoPoint.getLatitude(),geoPoint.getLongitude());

        // Files are compared by reference, and a different file only gets the not-same-file
        // message and no distance.
        if (gpxFile == initialGpxFile) {
            // The tap is snapped to a point of the track, and that point's index selects its entry
            // in the per-point list of distances from the track start.
            GeoPoint pointOnTrack = GpxCalculations.getTrackPoint(track, geoPoint);
            int indexOfPointOnTrack = track.getTrackPoints().indexOf(pointOnTrack);
            double distanceToSecondPoint = track.getPointsDistancesFromStart().get(indexOfPointOnTrack);

            if (track == initialTrack) {
                points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_both_same_track));
                double distanceToInitialPoint = track.getPointsDistancesFromStart().get(initialPointIndex);

                double distance;
                // Absolute difference of the two distances from start: a first point at 1200 m and
                // a second at 500 m give 700 m, and equal distances give 0.
                if (distanceToSecondPoint > distanceToInitialPoint) {
                    distance = distanceToSecondPoint - distanceToInitialPoint;
                } else if (distanceToInitialPoint > distanceToSecondPoint) {
                    distance = distanceToInitialPoint - distanceToSecondPoint;
                } else {
                    distance = 0;
                }
                setDistance(distance);
                // Travel time is derived from the distance by GpxCalculations and shown as hours
                // and minutes.
                points_travel_time.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(distance)));


            } else {
                points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_different_track));

                //Check if the track is behind or ahead
                List<GpxTrack> tracksBehind = GpxCalculations.tracksBehindChain(gpxFile.getTracks(), initialTrack, null);
                List<GpxTrack> tracksAhead = GpxCalculations.tracksAheadChain(gpxFile.getTracks(), initialTrack, null);

                // Both chains start from the first track, and ahead is checked before behind, so a
                // track found in both is treated as ahead.
                if (tracksAhead.contains(track)) {
                    //We need to go to the next point
                    int indexInFisrtTrack = track.getTrackPoints().indexOf(pointOnTrack);
                    double distanceInFirstTrack = track.getPointsDistancesFromStart().get(indexInFisrtTrack);
                    // In the ahead case, the distance is the way into the second track from its
                    // start plus what remains of the first track after the first point.
                    double distance = distanceInFirstTrack + GpxCalculations.getDistanceToTrackEnd(initialTrack, initialPointIndex);
                    // Adds the full lengths of the tracks listed before the target in tracksAhead,
                    // skipping the first track if it is listed. Example: 300 m into track C, 800 m
                    // left on track A, and a 2000 m track B listed before C give 300 + 800 + 2000
                    // = 3100 m.
                    for (GpxTrack tracks : tracksAhead) {
                        if (tracks == track) {
                            break;
                        } else if (tracks == initialTrack) {
                            continue;
                        }
                        distance += tracks.getTrackTotalDistance();
                    }
                    setDistance(distance);
                    points_travel_time.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(distance)));


                } else if (tracksBehind.contains(track)) {
                    //We need to go to the second track distance to start
                    double distanceInFirstTrack = GpxCalculations.getDistanceToTrackEnd(track, indexOfPointOnTrack);

                    // The behind case mirrors it: the distance left from the second point to the
                    // end of its track, plus the first point's distance from its own track start.
                    double pointDistanceInInitialTrack = initialTrack.getPointsDistancesFromStart().get(initialPointIndex);
                    double totalDistance = distanceInFirstTrack + pointDistanceInInitialTrack;

                    // Full tracks listed before the target in tracksBehind are added, again
                    // skipping the first track. Example: 400 m left on track X, a first point 600
                    // m into track A and a 1500 m track between them give 2500 m.
                    for (GpxTrack tracks : tracksBehind) {
                        if (tracks == track) {
                            break;
                        } else if (tracks == initialTrack) {
                            continue;
                        }
                        totalDistance += tracks.getTrackTotalDistance();
                    }
                    setDistance(totalDistance);
                    points_travel_time.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(totalDistance)));
                }

            }

        } else {
            points_track_relation_info.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_points_distance_not_same_gpx));
        }

    }

    /**
     * Skipped when the distance view is not bound; the text is formatted according to the stored
     * miles preference.
     */
    private void setDistance(double distanceMeters) {
        if (points_distance_value != null) {
            points_distance_value.setText(Conversions.distanceFromMetersToString(distanceMeters, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
        }
    }
}
