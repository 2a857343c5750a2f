/*
 * Shows an info panel for a point tapped on a GPX track and offers actions on it. showForPoint
 * records the tap, inflates and attaches the panel once per opening, wires its buttons, then fills
 * the values through showInfoForPoint. That method compares the tapped track and file with the
 * last active ones from the real-time calculator to show distances along the track, along the
 * whole file and to the user's position. closeDialog detaches the view and resets the state, so
 * the next showForPoint inflates a fresh panel. While the panel stays open, further calls do not
 * refresh the shown values.
 */
package com.renvaren.dmd2_map.UiBoxes.MapDialogs;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.GpxCalculations;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.util.List;

import org.oscim.core.GeoPoint;

public class TrackTap {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private AppCompatTextView track_name,are_you_on_track;
    private AppCompatTextView point_distance_to_track_start_value,point_distance_to_track_end_value;
    private AppCompatTextView point_distance_to_you_value,travel_time_to_you_value;
    private AppCompatTextView point_distance_to_gpx_start_value,point_distance_to_gpx_end_value;
    private ConstraintLayout distance_to_another_point;

    private View inflatedView;
    /**
     * Set by showForPoint and cleared by closeDialog; reported through isActive.
     */
    private boolean dialogActive = false;
    /**
     * Non-null once the values have been filled. While set, showForPoint skips showInfoForPoint;
     * closeDialog clears it.
     */
    private GpxTrack currentGpxTrack = null;
    /**
     * Arguments of the latest showForPoint call. closeDialog leaves these in place, so
     * distanceToAnotherPoint can still pass them on after the panel is closed.
     */
    private GpxFile initialGpxFile;
    private GpxTrack initialGpxTrack;
    private GeoPoint initialPoint;

    /**
     * Index of the tapped point in the track's point list. It is -1 when the resolved point is not
     * found, and showInfoForPoint overwrites it when it resolves a point.
     */
    private int initialPointIndex;

    private ConstraintLayout button_1,button_4,button_5;


    public TrackTap(MapInstance mapInstance,ViewGroup toAttachBoxes){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
    }

    public boolean isActive(){
        return dialogActive;
    }

    public void closeDialog(){
        dialogActive=false;
        currentGpxTrack=null;
        if (inflatedView != null){
            toAttachBoxes.removeView(inflatedView);
            // Nulling the view makes the next showForPoint inflate and rewire a new panel.
            inflatedView=null;
        }

    }

    public void showForPoint(final GpxFile gpxfile, final GpxTrack track, final GeoPoint point){
            dialogActive=true;
            initialGpxFile =gpxfile;
            initialGpxTrack=track;
            initialPoint=point;
            // indexOf yields -1 when the resolved point is not in the list.
            initialPointIndex=track.getTrackPoints().indexOf(GpxCalculations.getTrackPoint(track,point));

        // The panel is inflated and wired only when none exists. The button listeners therefore
        // capture the file, track and point of the call that created it, while later calls only
        // update the initial fields.
        if (inflatedView ==null){
            // Inflated without attaching, so it can be added to the container explicitly below.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_track_tap,toAttachBoxes,false);

            ConstraintLayout dialog_back=inflatedView.findViewById(R.id.dialog_back);
            // Kept hidden until the posted task below starts the zoom-in, so it does not appear at
            // full size first.
            dialog_back.setVisibility(View.INVISIBLE);

            track_name=inflatedView.findViewById(R.id.dialog_title);
            point_distance_to_track_start_value=inflatedView.findViewById(R.id.point_distance_to_track_start_value);
            point_distance_to_track_end_value=inflatedView.findViewById(R.id.point_distance_to_track_end_value);
            are_you_on_track =inflatedView.findViewById(R.id.points_track_relation_info);
            point_distance_to_you_value=inflatedView.findViewById(R.id.points_distance_value);
            travel_time_to_you_value=inflatedView.findViewById(R.id.points_travel_time_value);
            point_distance_to_gpx_start_value=inflatedView.findViewById(R.id.point_distance_to_gpx_start_value);
            point_distance_to_gpx_end_value=inflatedView.findViewById(R.id.point_distance_to_gpx_end_value);
            distance_to_another_point=inflatedView.findViewById(R.id.distance_to_another_point);

            button_1=inflatedView.findViewById(R.id.button_1);
            // Each of the three buttons marks itself selected and the other two unselected, using
            // left/center/right shapes in landscape and top/center/bottom in portrait. It then
            // runs its action through Animate.buttonPressCallback.
            button_1.setOnClickListener(v-> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                Animate.buttonPressCallback(() -> {
                    // Closes this panel before opening the navigation choice for the tapped point.
                    closeDialog();
                    new NavigateChoiceDialog(mapInstance,point);
                },button_1);

            });

            button_4=inflatedView.findViewById(R.id.button_4);
            button_4.setOnClickListener(v-> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_4.setBackgroundResource(R.drawable.dialog_button_selected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_4.setBackgroundResource(R.drawable.dialog_button_selected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }


                Animate.buttonPressCallback(() -> {
                    closeDialog();
                    // Opens the details of the same file and track after closing the panel.
                    mapInstance.getUiManager().getGpxBox().goToTrackDetails(gpxfile, track);
                },button_4);
            });

            button_5=inflatedView.findViewById(R.id.button_5);
            button_5.setOnClickListener(v-> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    button_5.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }

                // The third button only closes the panel.
                Animate.buttonPressCallback(this::closeDialog, button_5);
            });


            // Hands the stored tap over to the flow that measures to another point.
            distance_to_another_point.setOnClickListener(view -> Animate.buttonPressCallback(this::distanceToAnotherPoint, distance_to_another_point));



            // Removing first keeps the view from being added twice; removeView leaves the
            // container unchanged when the view is not its child.
            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);

            // Posted so the animation runs on a later pass of the UI thread, after the view has
            // been added.
            inflatedView.post(() -> {
                YoYo.with(Techniques.ZoomIn)
                        .duration(150)
                        .repeat(0)
                        .playOn(dialog_back);

                dialog_back.setVisibility(View.VISIBLE);
            });
        }

        // Values are filled only on the first call after opening; currentGpxTrack then blocks
        // refills until closeDialog.
        if (currentGpxTrack==null) {
            showInfoForPoint(gpxfile,track,point);
        }
        currentGpxTrack=track;
    }

    /**
     * Fills every value of the panel for the tapped point; any value that no branch reaches keeps
     * its dash.
     */
    private void showInfoForPoint(GpxFile gpxfile,GpxTrack track,GeoPoint point){

        boolean lastFileActive = false;
        // This is an identity comparison: the file counts as active only if it is the same object
        // the real-time calculator last reported.
        if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx() !=null && mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx()==gpxfile) {
            lastFileActive=true;
        }

        boolean lastTrackActive=false;
        if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack() !=null && mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack()==track){
            lastTrackActive=true;
        }

        // The track status wins over the file status, so the on-track text shows even when the
        // file is also active.
        if (lastTrackActive){
            are_you_on_track.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_on_track));
        }else if (lastFileActive){
            are_you_on_track.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_not_on_track_but_on_gpx));
        }else{
            are_you_on_track.setText(mapInstance.getContext().getString(R.string.map_map_track_tap_not_on_gpx));
        }


        // Every value starts as a dash, which stays for each case the code below does not compute.
        point_distance_to_track_start_value.setText("-");
        point_distance_to_track_end_value.setText("-");
        point_distance_to_you_value.setText("-");
        travel_time_to_you_value.setText("-");
        point_distance_to_gpx_start_value.setText("-");
        point_distance_to_gpx_end_value.setText("-");
        // The title is the track name followed, in parentheses, by the track length and the whole
        // file length, separated by a slash.
        track_name.setText( track.getName() + " (" + Conversions.distanceFromMetersToString(track.getTrackTotalDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(),true)
                + " /" + Conversions.distanceFromMetersToString(gpxfile.getTotalDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(),true) + ")");

        GeoPoint trackPoint  = GpxCalculations.getTrackPoint(track,point);
        // All distance values depend on resolving the tap to a point of the track; when that
        // yields null, only the status and the title are filled.
        if (trackPoint!=null){
            int trackPointIndex = track.getTrackPoints().indexOf(trackPoint);
            initialPointIndex=trackPointIndex;

            //point_distance_to_track_start
            point_distance_to_track_start_value.setText(Conversions.distanceFromMetersToString(track.getPointsDistancesFromStart().get(trackPointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(),true));

            //point_distance_to_track_end
            point_distance_to_track_end_value.setText(Conversions.distanceFromMetersToString(GpxCalculations.getDistanceToTrackEnd(track,trackPointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(),true));

            //point_distance_to_you && travel_time_to_you
            if (lastTrackActive && mapInstance.getGpxManager().getGpxRTCalculator().getLastActivePoint()!=null) {
                // On the same track, the distance to the user is the difference between the
                // cumulative distances from start of the user's last active point and of the
                // tapped point.
                if (track.getPointsDistancesFromStart()!=null){
                    long lastPointIndex = track.getTrackPoints().indexOf(mapInstance.getGpxManager().getGpxRTCalculator().getLastActivePoint());
                    if (lastPointIndex>-1) {

                        // Both indices must fall inside the cumulative distance list before it is
                        // read.
                        if (!track.getPointsDistancesFromStart().isEmpty() && (track.getPointsDistancesFromStart().size()-1)>=lastPointIndex && track.getPointsDistancesFromStart().size()-1>=trackPointIndex) {
                            double final_value = 0;
                            boolean before=false;
                            boolean after=false;
                            // For example, a user at 1200 m from start and a tapped point at 800 m
                            // give 400 m with the behind suffix. Reversed values give 400 m ahead,
                            // and equal values give 0 with no suffix.
                            if (track.getPointsDistancesFromStart().get((int)lastPointIndex)>track.getPointsDistancesFromStart().get(trackPointIndex)){
                                //tapped point is behind
                                final_value=track.getPointsDistancesFromStart().get((int)lastPointIndex)-track.getPointsDistancesFromStart().get(trackPointIndex);
                                before=true;
                            }
                            else if (track.getPointsDistancesFromStart().get((int)lastPointIndex)<track.getPointsDistancesFromStart().get(trackPointIndex)){
                                //tapped point is ahead
                                final_value=track.getPointsDistancesFromStart().get(trackPointIndex)-track.getPointsDistancesFromStart().get((int)lastPointIndex);
                                after=true;
                            }else{
                                final_value=0;
                            }

                            String extra = "";
                            if (before){
                                extra=" "+mapInstance.getContext().getString(R.string.map_map_track_tap_point_behind);
                            }
                            if (after){
                                extra=" "+mapInstance.getContext().getString(R.string.map_map_track_tap_point_ahead);
                            }

                            point_distance_to_you_value.setText(Conversions.distanceFromMetersToString(final_value, mapInstance.getPreferencesManagerMap().getUseMiles(),true)
                                    +extra);
                            // Travel time is derived from the distance alone by
                            // GpxCalculations.getTravelTime and shown as hours and minutes.
                            travel_time_to_you_value.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(final_value)));
                        }
                    }
                }
            }

            //point_distance_to_gpx_start && point_distance_to_gpx_end
            if (gpxfile.getTracks().size()==1){
                // With a single track, the file distances equal the track distances: the distance
                // from start, and the total minus the distance from start.
                point_distance_to_gpx_start_value.setText(Conversions.distanceFromMetersToString(track.getPointsDistancesFromStart().get(trackPointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(),true));
                point_distance_to_gpx_end_value.setText(Conversions.distanceFromMetersToString(track.getTrackTotalDistance()-track.getPointsDistancesFromStart().get(trackPointIndex), mapInstance.getPreferencesManagerMap().getUseMiles(),true));
            }else{
                // With several tracks, the distance to the file start adds the total lengths of
                // the tracks from tracksBehindChain to the point's own distance from its track
                // start. A point 2 km into its track, behind tracks of 5 km and 3 km, gives 10 km.
                // When the list is empty the value keeps its dash.
                List<GpxTrack> before = GpxCalculations.tracksBehindChain(gpxfile.getTracks(),track,null);
                if (!before.isEmpty()){
                    double beforeDistance = track.getPointsDistancesFromStart().get(trackPointIndex);
                    if (!before.isEmpty()) {
                        for (GpxTrack mTrack : before) {
                            beforeDistance += mTrack.getTrackTotalDistance();
                        }
                    }
                    point_distance_to_gpx_start_value.setText(Conversions.distanceFromMetersToString(beforeDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true));
                }

                List<GpxTrack> after = GpxCalculations.tracksAheadChain(gpxfile.getTracks(),track,null);
                if (!after.isEmpty()){
                    // This mirrors the start case: the rest of this track plus the lengths of the
                    // tracks ahead.
                    double afterDistance = track.getTrackTotalDistance()-track.getPointsDistancesFromStart().get(trackPointIndex);
                    if (!after.isEmpty()) {
                        for (GpxTrack mTrack : after) {
                            afterDistance += mTrack.getTrackTotalDistance();
                        }
                    }
                    point_distance_to_gpx_end_value.setText(Conversions.distanceFromMetersToString(afterDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true));
                }


                //point_distance_to_you && travel_time_to_you
                if (lastFileActive && !lastTrackActive){
                    // Distance to the user across tracks is computed only when the user is on
                    // another track of this file. Any exception, for example from an index of -1
                    // when the last active point is not in its track, is logged and leaves the
                    // dashes.
                    try{
                        // When the user's track lies ahead, the tapped point is behind. The
                        // distance is the user's distance into their own track, plus the rest of
                        // the tapped track, plus the tracks listed in after before the user's
                        // track. For example, 1 km into their track, 2 km left on the tapped track
                        // and one 4 km track between gives 7 km.
                        if (!after.isEmpty() && after.contains(mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack())){

                            double final_value=mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getPointsDistancesFromStart().get(
                                    mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getTrackPoints().indexOf(mapInstance.getGpxManager().getGpxRTCalculator().getLastActivePoint()));

                            final_value += GpxCalculations.getDistanceToTrackEnd(track,trackPointIndex);

                            for (GpxTrack mTrack : after){
                                // The loop stops at the user's track; the tapped track itself is
                                // skipped, since its share is already counted.
                                if (mTrack!= mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack()){
                                    if (mTrack== mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack() || mTrack==track){

                                    }else {
                                        final_value+=mTrack.getTrackTotalDistance();
                                    }

                                }else{
                                    break;
                                }
                            }

                            point_distance_to_you_value.setText(Conversions.distanceFromMetersToString(final_value, mapInstance.getPreferencesManagerMap().getUseMiles(),true)
                                    +" "+mapInstance.getContext().getString(R.string.map_map_track_tap_point_behind));

                            travel_time_to_you_value.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(final_value)));
                        }else{
                            // Otherwise, when tracks lie before this one, the user is taken to be
                            // on one of them with the tapped point ahead. This branch does not
                            // check that before contains the user's track.
                            if (!before.isEmpty()){
                                //last point is before
                                if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack()!=null && mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getPointsDistancesFromStart()!=null && !mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getTrackPoints().isEmpty()) {

                                    // Sums what remains of the user's track, the tapped point's
                                    // distance from its own track start, and the tracks in before
                                    // up to the user's track.
                                    double final_value=mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getTrackTotalDistance()-mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getPointsDistancesFromStart().get(
                                            mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getTrackPoints().indexOf(mapInstance.getGpxManager().getGpxRTCalculator().getLastActivePoint()));

                                    final_value += track.getPointsDistancesFromStart().get(trackPointIndex);

                                    for (GpxTrack mTrack : before) {
                                        if (mTrack != mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack()) {
                                            if (mTrack == mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack() || mTrack == track) {

                                            } else {
                                                final_value += mTrack.getTrackTotalDistance();
                                            }

                                        } else {
                                            break;
                                        }
                                    }

                                    point_distance_to_you_value.setText(Conversions.distanceFromMetersToString(final_value, mapInstance.getPreferencesManagerMap().getUseMiles(),true)
                                            +" "+mapInstance.getContext().getString(R.string.map_map_track_tap_point_ahead));
                                    travel_time_to_you_value.setText(Conversions.timeFromSecondsToHourMinutes(GpxCalculations.getTravelTime(final_value)));
                                }else{
                                    // Dashes are shown when the active track, its distances or its
                                    // points are unavailable.
                                    point_distance_to_you_value.setText("-");
                                    travel_time_to_you_value.setText("-");
                                }
                            }
                        }
                    }catch (Exception e){
                        Log.v("ExceptionTap",""+e.getMessage());
                    }
                }
            }

        }

    }

    /**
     * Closes the panel and passes the stored tap from the latest showForPoint call to the UI
     * manager, including the index set there or by showInfoForPoint.
     */
    private void distanceToAnotherPoint(){
        closeDialog();
        mapInstance.getUiManager().TrackTapToAnotherPoint(initialGpxFile,initialGpxTrack,initialPoint,initialPointIndex);
    }
}
