/*
 * Shows a dialog for a point tapped on a GPX track. showForPoint inflates the box into the given
 * container once, wires its buttons, plays a zoom-in and fills the values through
 * showInfoForPoint. Those values place the tapped point on its track and in the whole file, and
 * compare it with the analysis manager's last point, which the fields name as "you": the distances
 * to track and file start and end, whether you are on this track or file, how far the point lies
 * ahead or behind, and a travel time from average speed. closeDialog detaches the box and clears
 * the state, so the next showForPoint builds it again. The buttons lead to navigation, track
 * details, closing, or the distance-to-another-point flow in the UI manager.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.GpxCalculations;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.List;
import java.util.Objects;

import org.oscim.core.GeoPoint;

public class TrackTap {

    /**
     * The initial* fields are overwritten by every showForPoint call, even while the box is open.
     * distanceToAnotherPoint reads them, so it always uses the latest tap.
     */
    private GpxFile initialGpxFile;
    private GpxTrack initialGpxTrack;
    private GeoPoint initialPoint;
    /**
     * This is the index of the tapped position once it is snapped to a track point. It is -1 when
     * the snapped point is not found in the track's point list, and showInfoForPoint overwrites it
     * when a snapped point exists.
     */
    private int initialPointIndex;

    /**
     * Set by showForPoint and cleared only by closeDialog; isActive reports it.
     */
    private boolean dialogActive = false;

    private final MapInstance mapInstance;
    /**
     * Null whenever the dialog is closed. showForPoint inflates and wires the views only while
     * this is null, so the view fields below belong to the current inflation.
     */
    private View inflatedView;
    private final ViewGroup toAttachBoxes;
    /**
     * Acts as a gate: showInfoForPoint fills the values only while this is null. It is reset to
     * null together with inflatedView in closeDialog.
     */
    private GpxTrack currentGpxTrack = null;

    private AppCompatTextView are_you_on_track;
    private AppCompatTextView track_name;
    private AppCompatTextView point_distance_to_track_start_value;
    private AppCompatTextView point_distance_to_track_end_value;
    private AppCompatTextView point_distance_to_you_value;
    private AppCompatTextView travel_time_to_you_value;
    private AppCompatTextView point_distance_to_gpx_start_value;
    private AppCompatTextView point_distance_to_gpx_end_value;

    private ConstraintLayout distance_to_another_point;
    private ConstraintLayout button_1;
    private ConstraintLayout button_4;
    private ConstraintLayout button_5;


    /**
     * Stores the map and the container the box is added to. Nothing is inflated until showForPoint
     * runs.
     */
    public TrackTap(MapInstance _mapInstance, ViewGroup _toAttachBoxes) {
        mapInstance = _mapInstance;
        toAttachBoxes = _toAttachBoxes;
    }

    public boolean isActive() {
        return dialogActive;
    }

    /**
     * Calling this twice does no harm, because the view is removed only while inflatedView is
     * non-null. Clearing both inflatedView and currentGpxTrack makes the next showForPoint inflate
     * a fresh box and fill its values.
     */
    public void closeDialog() {
        dialogActive = false;
        currentGpxTrack = null;
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
    }

    /**
     * The tapped geo point need not lie exactly on the track. showInfoForPoint snaps it to a track
     * point through GpxCalculations.getTrackPoint.
     */
    public void showForPoint(GpxFile _gpxFile, GpxTrack _gpxTrack, GeoPoint _geoPoint){
        // These final locals are captured by the button lambdas below. The buttons therefore act
        // on the file, track and point of the call that inflated the view, not of later calls made
        // while it stays open.
        final GpxFile lastGpxFile;
        final GpxTrack lastGpxTrack;
        final GeoPoint lastPoint;

        dialogActive = true;

        initialGpxFile = _gpxFile;
        lastGpxFile = _gpxFile;
        initialGpxTrack = _gpxTrack;
        lastGpxTrack = _gpxTrack;
        initialPoint = _geoPoint;
        // List.indexOf gives -1 when the snapped point is absent from the list, including when
        // getTrackPoint returns null.
        initialPointIndex = _gpxTrack.getTrackPoints().indexOf(GpxCalculations.getTrackPoint(_gpxTrack, _geoPoint));
        lastPoint = _geoPoint;
        if (inflatedView == null) {

            int inflateLayout = R.layout.map_dialog_track_tap;

            inflatedView = mapInstance.getLayoutInflater().inflate(inflateLayout, toAttachBoxes, false);
            // The background stays invisible until the task posted after attaching runs. The box
            // therefore first appears through the zoom-in rather than at full size.
            final ConstraintLayout background = inflatedView.findViewById(R.id.dialog_back);
            background.setVisibility(View.INVISIBLE);

            track_name = inflatedView.findViewById(R.id.dialog_title);
            point_distance_to_track_start_value = inflatedView.findViewById(R.id.point_distance_to_track_start_value);
            point_distance_to_track_end_value = inflatedView.findViewById(R.id.point_distance_to_track_end_value);
            are_you_on_track = inflatedView.findViewById(R.id.points_track_relation_info);
            point_distance_to_you_value = inflatedView.findViewById(R.id.points_distance_value);
            travel_time_to_you_value = inflatedView.findViewById(R.id.points_travel_time_value);
            point_distance_to_gpx_start_value = inflatedView.findViewById(R.id.point_distance_to_gpx_start_value);
            point_distance_to_gpx_end_value = inflatedView.findViewById(R.id.point_distance_to_gpx_end_value);

            distance_to_another_point = inflatedView.findViewById(R.id.distance_to_another_point);

            button_1 = inflatedView.findViewById(R.id.button_1);
            // Each button listener reads button_1, button_4 and button_5 only when clicked, after
            // all three are assigned. Their assignment order does not matter.
            button_1.setOnClickListener(view -> {
                // The is_landscape resource picks left/center/right drawables in landscape and
                // top/center/bottom drawables otherwise. Only the pressed button gets a selected
                // drawable.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }
                else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                // The dialog is closed before the navigation choice dialog is created for the
                // captured tapped point.
                Animate.buttonPressCallback(()->{
                    closeDialog();
                    new NavigateChoiceDialog(mapInstance, lastPoint);
                }, button_1);
            });

            button_4 = inflatedView.findViewById(R.id.button_4);
            button_4.setOnClickListener(view -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_4.setBackgroundResource(R.drawable.dialog_button_selected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }
                else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_4.setBackgroundResource(R.drawable.dialog_button_selected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(()->{
                    // Closing and opening the details change views, so they run as a task posted
                    // to the main-thread handler. The null check skips the details when no file or
                    // track was captured.
                    mapInstance.getMainThreadHandler().post(()->{
                        //Open Details
                        closeDialog();
                        if(lastGpxFile!=null && lastGpxTrack!=null) {
                            mapInstance.getGpxManager().getGpxBoxDialog().goToTrackDetails(lastGpxFile, lastGpxTrack);
                        }
                    });
                } ,button_4);
            });

            button_5 = inflatedView.findViewById(R.id.button_5);
            button_5.setOnClickListener(view -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }
                else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                // Button 5 only closes the dialog, through the main-thread handler.
                Animate.buttonPressCallback(()->mapInstance.getMainThreadHandler().post(this::closeDialog),button_5);
            });

            // Only this control has no selection highlight; it just runs the press animation
            // before handing off to distanceToAnotherPoint.
            distance_to_another_point.setOnClickListener(view -> Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(this::distanceToAnotherPoint),distance_to_another_point));

            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);

            // Posting waits until the newly added view has been handed to its message queue, so
            // the 150 ms zoom-in starts on an attached view.
            inflatedView.post(() -> {
                YoYo.with(Techniques.ZoomIn).duration(150).repeat(0).playOn(background);
                background.setVisibility(View.VISIBLE);
            });
        }

        // Values are filled only for the first track shown since the last close. A second
        // showForPoint while open updates the initial* fields but leaves the displayed values as
        // they were.
        if(currentGpxTrack == null) {
            showInfoForPoint(_gpxFile, _gpxTrack, _geoPoint);
        }
        currentGpxTrack = _gpxTrack;
    }

    /**
     * The status text always gets set. The six value fields are dashed first and then replaced
     * only where the needed data exists, so any value left uncomputed shows "-".
     */
    private void showInfoForPoint(GpxFile _gpxFile, GpxTrack _gpxTrack, GeoPoint _geoPoint){
        boolean onGps = false;

        boolean onTrack = false;

        // onGps means the last analysed point's track belongs to this same GpxFile object. The
        // comparison is by reference, not by content.
        if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint()!=null && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack()!=null && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile()!=null){
            if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile()==_gpxFile){
                onGps = true;
            }
        }
        // onTrack means the last analysed point lies on this exact GpxTrack object. It is checked
        // behind the same null guards as onGps.
        if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint()!=null && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack()!=null && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile()!=null){
            if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() == _gpxTrack){
                onTrack = true;
            }
        }

        // The status prefers "on this track", then "on this file but another track", then "not on
        // this file".
        if (onTrack){
            are_you_on_track.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_on_track));
        }else{
            if(onGps){
                are_you_on_track.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_not_on_track_but_on_gpx));
            }
            else{
                are_you_on_track.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_not_on_gpx));
            }
        }
        // Dashing every value first also clears anything left from an earlier fill of these views.
        point_distance_to_track_start_value.setText("-");
        point_distance_to_track_end_value.setText("-");
        point_distance_to_you_value.setText("-");
        travel_time_to_you_value.setText("-");
        point_distance_to_gpx_start_value.setText("-");
        point_distance_to_gpx_end_value.setText("-");

        // The title is the track name with the track total, then the file total, both formatted in
        // miles or metric per preference. For example, a 12000 m track in a 30000 m file shows
        // both figures in parentheses after the name.
        track_name.setText(_gpxTrack.getName() + " (" + Conversions.distanceFromMetersToString(_gpxTrack.getTrackTotalDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(), true) + " /"+Conversions.distanceFromMetersToString(_gpxFile.getTotalDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(), true)+")");


        // When no track point can be snapped, only the title and status are shown, and all values
        // stay dashed.
        GeoPoint pointToUse = GpxCalculations.getTrackPoint(_gpxTrack, _geoPoint);

        if(pointToUse!=null){

            int pointIndex = _gpxTrack.getTrackPoints().indexOf(pointToUse);
            initialPointIndex = pointIndex;
            // Distances are cumulative along the track. getDistanceFromStart(i) is the distance
            // from the first point to point i, and the end distance comes from GpxCalculations.
            point_distance_to_track_start_value.setText(Conversions.distanceFromMetersToString(_gpxTrack.getDistanceFromStart(pointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(), true));

            point_distance_to_track_end_value.setText(Conversions.distanceFromMetersToString(GpxCalculations.getDistanceToTrackEnd(_gpxTrack, pointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(), true));

            if(onTrack){
                if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
                    // Looks up the last analysed geo point in this track's point list. -1 means it
                    // is not one of this track's points, and then the you-values stay dashed.
                    long lastIndexLong = _gpxTrack.getTrackPoints().indexOf(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGeoPoint());

                    if (lastIndexLong > -1) {
                        //we are on the same track and we have a result
                        int lastIndex = (int) lastIndexLong;

                        double targetDistance = 0;
                        boolean ahead = false;
                        boolean behind = false;
                        // The sign of the cumulative-distance difference decides the label. For
                        // example, you at 5000 m and the point at 3200 m gives 1800 m "behind";
                        // the reverse gives 1800 m "ahead". Equal distances give 0 with no label.
                        if (_gpxTrack.getDistanceFromStart(lastIndex) > _gpxTrack.getDistanceFromStart(pointIndex)) {
                            targetDistance = _gpxTrack.getDistanceFromStart(lastIndex) - _gpxTrack.getDistanceFromStart(pointIndex);
                            behind = true;
                        } else if (_gpxTrack.getDistanceFromStart(lastIndex) < _gpxTrack.getDistanceFromStart(pointIndex)) {
                            targetDistance = _gpxTrack.getDistanceFromStart(pointIndex) - _gpxTrack.getDistanceFromStart(lastIndex);
                            ahead = true;
                        } else {
                            targetDistance = 0;
                        }

                        String behind_ahead = "";
                        if (behind) {
                            behind_ahead = " " + mapInstance.getContext().getString(R.string.map_map_track_tap_point_behind);
                        } else {
                            if (ahead) {
                                behind_ahead = " " + mapInstance.getContext().getString(R.string.map_map_track_tap_point_ahead);
                            }
                        }

                        double finalTargetDistance = targetDistance;

                        point_distance_to_you_value.setText(Conversions.distanceFromMetersToString(finalTargetDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true) + behind_ahead);
                        // Travel time comes from the location module's average speed and the
                        // target distance, formatted as hours and minutes.
                        travel_time_to_you_value.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(), finalTargetDistance)));
                    }
                }
            }
            // With a single track, the file's start and end distances equal the track's. For
            // example, a point 4000 m into a 10000 m track gives 4000 m to start and 6000 m to
            // end.
            if (_gpxFile.getTracks().size() == 1) {
                point_distance_to_gpx_start_value.setText(Conversions.distanceFromMetersToString(_gpxTrack.getDistanceFromStart(pointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                point_distance_to_gpx_end_value.setText(Conversions.distanceFromMetersToString(_gpxTrack.getTrackTotalDistance() - _gpxTrack.getDistanceFromStart(pointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            } else {
                // The third argument is passed as null. The two lists are the tracks chained
                // before and after this one within the file.
                List<GpxTrack> previousTracksButMyBlock = GpxCalculations.tracksBehindChain(_gpxFile.getTracks(), _gpxTrack, null);
                List<GpxTrack> afterTracksButMyBlock = GpxCalculations.tracksAheadChain (_gpxFile.getTracks(), _gpxTrack, null);
                // Distance to the file start is the point's distance into its own track plus every
                // earlier chained track's total. For example, 1500 m plus tracks of 2000 m and
                // 3000 m gives 6500 m. With no earlier tracks this field keeps its dash.
                if (!previousTracksButMyBlock.isEmpty()) {
                    //there is more tracks to get distance from
                    double distance = _gpxTrack.getDistanceFromStart(pointIndex);

                    if (!previousTracksButMyBlock.isEmpty()) {
                        for (GpxTrack track : previousTracksButMyBlock) {
                            distance += track.getTrackTotalDistance();
                        }
                    }

                    point_distance_to_gpx_start_value.setText(Conversions.distanceFromMetersToString(distance, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                }

                // Distance to the file end is what remains of this track plus every later chained
                // track's total. With no later tracks the field keeps its dash.
                if (!afterTracksButMyBlock.isEmpty()) {
                    //there is more tracks to get distance from
                    double distance = _gpxTrack.getTrackTotalDistance() - _gpxTrack.getDistanceFromStart(pointIndex);

                    if (!afterTracksButMyBlock.isEmpty()) {
                        for (GpxTrack track : afterTracksButMyBlock) {
                            distance += track.getTrackTotalDistance();
                        }
                    }

                    point_distance_to_gpx_end_value.setText(Conversions.distanceFromMetersToString(distance, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                }

                // This block covers you being elsewhere in the same file. The distance is then
                // measured across the chained tracks lying between your track and the tapped one.
                if (onGps && !onTrack) {
                    try {
                        // If your track follows the tapped one, the point is behind you. The
                        // distance is the point's remaining distance in its track, plus your
                        // distance into your track, plus the totals of the tracks listed before
                        // yours. For example, 800 m, 1200 m and one 2500 m track in between give
                        // 4500 m.
                        if (!afterTracksButMyBlock.isEmpty() && afterTracksButMyBlock.contains(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack())) {
                            double finalTargetDistance = mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getDistanceFromStart(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getTrackPoints().indexOf(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGeoPoint())) + GpxCalculations.getDistanceToTrackEnd(_gpxTrack, pointIndex);

                            // The loop stops at your track. Your track and the tapped track are
                            // never added, because the partial distances into them are already
                            // counted.
                            for (GpxTrack currentTrack : afterTracksButMyBlock) {

                                if (currentTrack == mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack()) {
                                    break;
                                } else {
                                    if (currentTrack != mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() && currentTrack != _gpxTrack) {
                                        finalTargetDistance += currentTrack.getTrackTotalDistance();
                                    }
                                }
                            }

                            String behind_ahead = "" + mapInstance.getContext().getString(R.string.map_map_track_tap_point_behind);

                            point_distance_to_you_value.setText(Conversions.distanceFromMetersToString(finalTargetDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true) + " " + behind_ahead);
                            travel_time_to_you_value.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(), finalTargetDistance)));
                        } else {
                            // Otherwise your track is taken as earlier in the file, so the point
                            // lies ahead of you. The distance is what remains of your track, plus
                            // the point's distance into its own track, plus the totals of the
                            // tracks listed before yours.
                            if (!previousTracksButMyBlock.isEmpty()) {

                                if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null) {
                                    double finalTargetDistance = mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getTrackTotalDistance() - mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getDistanceFromStart(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getTrackPoints().indexOf(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGeoPoint())) + _gpxTrack.getDistanceFromStart(pointIndex);

                                    for (GpxTrack currentTrack : previousTracksButMyBlock) {

                                        if (currentTrack == mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack()) {

                                            break;
                                        } else {
                                            if (currentTrack != mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() && currentTrack != _gpxTrack) {
                                                finalTargetDistance += currentTrack.getTrackTotalDistance();
                                            }
                                        }
                                    }

                                    String behind_ahead = "" + mapInstance.getContext().getString(R.string.map_map_track_tap_point_ahead);

                                    point_distance_to_you_value.setText(Conversions.distanceFromMetersToString(finalTargetDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true) + " " + behind_ahead);
                                    travel_time_to_you_value.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(), finalTargetDistance)));
                                } else {
                                    // Without a last point or its track, the you-distance and
                                    // travel time fall back to dashes.
                                    point_distance_to_you_value.setText("-");
                                    travel_time_to_you_value.setText("-");
                                }
                            }
                        }
                    }catch (Exception e){
                        // Any exception in the cross-track part is logged at verbose level, and
                        // the values set before it stay. String.valueOf turns a null message into
                        // the text "null".
                        Log.v("ExceptionTap", String.valueOf(e.getMessage()));
                    }
                }
            }

        }
    }

    /**
     * The stored file, track, point and index come from the latest showForPoint call.
     */
    private void distanceToAnotherPoint(){
        // The dialog is closed before the stored tap is handed to the UI manager's point-to-point
        // flow.
        closeDialog();
        mapInstance.getUiManager().TrackTapToAnotherPoint(initialGpxFile, initialGpxTrack, initialPoint, initialPointIndex);
    }

}
