/*
 * Builds and drives the GPX recorder dialog. show() inflates the layout once, wires its buttons,
 * paints them from the recorder state and attaches the view with a fade-in. closeBox() detaches
 * the view and drops it, so the next show() inflates afresh. The state lives in the recorder
 * manager reached through mapInstance; the status strings the code sets read 0 as stopped, 1 as
 * recording and 2 as paused. recordButtonClick() moves that state, the other action buttons
 * forward to gpxBoxInterface only in states 1 or 2, and updateValues() refreshes the statistics.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

/**
 * Holds no recorder state of its own: every decision reads the manager's state at the moment of
 * the call, so the views match it only after show() or recordButtonClick() repaints them.
 */
public class RecorderRoot {

    /**
     * Parent the dialog is added to and removed from; show() attaches the inflated view only here.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Null until show() inflates the layout, and null again after closeBox(). show() uses it as
     * its already-built flag, so listeners are wired once per inflation.
     */
    private View inflatedView;
    /**
     * Footer buttons. Open and Close get listeners in show(); Settings only has its background
     * swapped to mark which of the three is selected.
     */
    private ConstraintLayout Open, Close, Settings;
    /**
     * Container that fades in; it is kept invisible until the post() in show() starts the
     * animation.
     */
    private ConstraintLayout dialogBox;

    private ConstraintLayout add_track_button;
    private ConstraintLayout tracks_button;
    private ConstraintLayout waypoints_button;

    private ConstraintLayout record_button;
    private AppCompatTextView record_button_text;
    private ConstraintLayout finish_button;
    private ConstraintLayout add_waypoint_button;

    /**
     * Statistics views filled by updateValues(), together with the fields below;
     * recorder_distance_value is the one it checks for null.
     */
    private AppCompatTextView points_number_value,recorder_status_label;

    private AppCompatTextView recorder_distance_value;
    private AppCompatTextView tracks_value,waypoints_value;
    private AppCompatTextView recording_start_date_value;
    private AppCompatTextView recording_total_time_value;
    private AppCompatTextView avg_speed_value;
    private AppCompatTextView altitude_acc_value;

    private final MapInstance mapInstance;
    /**
     * Receives the user's actions; this class only decides whether an action is allowed and leaves
     * the work to the interface.
     */
    private final GpxRecorderInterface gpxBoxInterface;

    public RecorderRoot(final MapInstance mapInstance, final ViewGroup toAttachBoxes,GpxRecorderInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface=gpxBoxInterface;
    }

    /**
     * Can be called repeatedly. The first call inflates and wires everything; later calls reuse
     * the view, detach it and add it again, so it ends up last among toAttachBoxes' children.
     * Either way the buttons are repainted from the current recorder state before the view is
     * shown.
     */
    public void show() {

        if (inflatedView==null) {
            // attachToRoot is false, so the view gets layout params from toAttachBoxes but is
            // added by hand at the end of show(), after it has been painted.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.long_press_actions_container);

            Open = inflatedView.findViewById(R.id.button_1);
            Settings = inflatedView.findViewById(R.id.button_4);
            Close = inflatedView.findViewById(R.id.button_5);

            record_button = inflatedView.findViewById(R.id.record_button);
            record_button_text = inflatedView.findViewById(R.id.record_button_text);
            recorder_status_label = inflatedView.findViewById(R.id.recorder_status_label);
            finish_button = inflatedView.findViewById(R.id.finish_button);
            add_track_button = inflatedView.findViewById(R.id.add_track_button);
            add_waypoint_button = inflatedView.findViewById(R.id.add_waypoint_button);

            // The record button is the only action button with no state check here, because
            // recordButtonClick() handles every state itself.
            record_button.setOnClickListener(view -> Animate.buttonPressCallback(this::recordButtonClick,record_button));
            // The track, finish and waypoint buttons share one rule. With no location service or
            // recorder manager the press does nothing. In states 1 or 2 the action goes to
            // gpxBoxInterface. In any other state a short inactive-warning toast is shown.
            add_track_button.setOnClickListener(view ->Animate.buttonPressCallback(() -> {
                if (mapInstance.getLocationServiceManager() != null && mapInstance.getLocationServiceManager().getGpxRecorderManager() != null) {
                    if ((mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 1 || mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 2)) {
                        gpxBoxInterface.addRecorderTrack();
                    }else{
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                    }
                }
            },add_track_button));

            finish_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (mapInstance.getLocationServiceManager() != null && mapInstance.getLocationServiceManager().getGpxRecorderManager() != null) {
                    if ((mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 1 || mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 2)) {
                        gpxBoxInterface.finishRecording();
                    }else{
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                    }
                }
            },finish_button));

            add_waypoint_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (mapInstance.getLocationServiceManager() != null && mapInstance.getLocationServiceManager().getGpxRecorderManager() != null) {
                    if ((mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 1 || mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 2)) {
                        gpxBoxInterface.addWaypoint();
                    }else{
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                    }
                }
            },add_waypoint_button));

            tracks_button = inflatedView.findViewById(R.id.tracks_button);
            // Needs both at least one track and at least one point; for example, a track count of
            // 1 with 0 points still shows the no-tracks toast.
            tracks_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (mapInstance.getLocationServiceManager() != null && mapInstance.getLocationServiceManager().getGpxRecorderManager() != null) {
                    if ((mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 1 || mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 2)) {
                        if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getTracksAmount()>0 && mapInstance.getLocationServiceManager().getGpxRecorderManager().getPointsAmount()>0) {
                            gpxBoxInterface.showTracksEdit();
                        }else{
                            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_tracks_edit_no_tracks), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                    }
                }
            },tracks_button));

            waypoints_button = inflatedView.findViewById(R.id.waypoints_button);
            waypoints_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                // Unlike the other buttons, this one first checks the static MapInstance.DESTROYED
                // flag and ignores the press while it is set.
                if (!MapInstance.DESTROYED) {
                    if (mapInstance.getLocationServiceManager() != null && mapInstance.getLocationServiceManager().getGpxRecorderManager() != null) {
                        if ((mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 1 || mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 2)) {
                            if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getWaypointsAmount()>0) {
                                gpxBoxInterface.showWaypointsEdit();
                            }else{
                                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_waypoint_edit_no_waypoints_yet), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            },waypoints_button));

            recorder_distance_value = inflatedView.findViewById(R.id.recorder_distance_value);
            points_number_value = inflatedView.findViewById(R.id.points_number_value);

            tracks_value = inflatedView.findViewById(R.id.tracks_value);
            waypoints_value = inflatedView.findViewById(R.id.waypoints_value);

            recording_start_date_value = inflatedView.findViewById(R.id.recording_start_date_value);
            recording_total_time_value = inflatedView.findViewById(R.id.recording_total_time_value);

            avg_speed_value = inflatedView.findViewById(R.id.avg_speed_value);
            altitude_acc_value = inflatedView.findViewById(R.id.altitude_acc_value);

            // Paints Close as the selected footer button before the press callback closes the
            // dialog. The R.bool.is_landscape resource picks the drawables: left/center/right in
            // landscape, top/center/bottom in portrait.
            Close.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::closeRecorderDialog, Close);
            });

            // Same selection painting as Close, but it marks Open and then asks gpxBoxInterface to
            // show the recordings.
            Open.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::viewRecordings, Open);
            });

        }else{
            // The view is still a child of toAttachBoxes from the previous show(); removing it
            // first keeps the addView below from failing, since a view may have only one parent.
            toAttachBoxes.removeView(inflatedView);
        }


        // Repaints from the manager's state. State 1 gives the pause label and the recording
        // status; state 2 gives the resume label and the paused status; both light the dependent
        // buttons fully. A missing manager or state 0 falls to the else branch: record label,
        // stopped status, and the dependent buttons at 20% alpha. Any other state value leaves the
        // views as they were.
        if (mapInstance.getLocationServiceManager()!=null && mapInstance.getLocationServiceManager().getGpxRecorderManager()!=null && mapInstance.getLocationServiceManager().getGpxRecorderManager().getState()!=0){
            if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getState()==1){
                record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_pause));
                recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_recording));
                record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
                finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);

                finish_button.setAlpha(1f);
                add_track_button.setAlpha(1f);
                add_waypoint_button.setAlpha(1f);
                tracks_button.setAlpha(1f);
                waypoints_button.setAlpha(1f);
            }else if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getState()==2){
                record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_resume));
                recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_paused));
                record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
                finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);

                finish_button.setAlpha(1f);
                add_track_button.setAlpha(1f);
                add_waypoint_button.setAlpha(1f);
                tracks_button.setAlpha(1f);
                waypoints_button.setAlpha(1f);
            }
        }else{
            record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_record));
            recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_stopped));
            record_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
            finish_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);

            finish_button.setAlpha(.2f);
            add_track_button.setAlpha(.2f);
            add_waypoint_button.setAlpha(.2f);
            tracks_button.setAlpha(.2f);
            waypoints_button.setAlpha(.2f);

        }

        // Statistics are refreshed only while a recording is running or paused; in the stopped
        // state the views keep whatever text they last had.
        if (mapInstance.getLocationServiceManager()!=null && mapInstance.getLocationServiceManager().getGpxRecorderManager()!=null && (mapInstance.getLocationServiceManager().getGpxRecorderManager().getState()==1 || mapInstance.getLocationServiceManager().getGpxRecorderManager().getState()==2)){
            updateValues();
        }


        // Hidden before attaching so the dialog does not flash at full opacity. The post() runs
        // after the view has been added, and the 150 ms fade-in starts from there.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }


    /**
     * Public so the caller can refresh the numbers while the dialog is open. It does nothing
     * before the first show(), because the views are still null. It reads the recorder manager
     * without null checks, so the location service and recorder manager must exist whenever the
     * views do.
     */
    public void updateValues(){
        if (recorder_distance_value!=null){

            // Distance comes from the GPX manager rather than the recorder manager; distance and
            // elevation gain both follow the user's miles setting.
            recorder_distance_value.setText(Conversions.distanceFromMetersToString(mapInstance.getGpxManager().getRecordingDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            // For example, 42 points gives "42 " followed by the short points label.
            points_number_value.setText(mapInstance.getLocationServiceManager().getGpxRecorderManager().getPointsAmount()+" "+mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_points_short));

            tracks_value.setText(mapInstance.getLocationServiceManager().getGpxRecorderManager().getTracksAmount()+"");
            waypoints_value.setText(mapInstance.getLocationServiceManager().getGpxRecorderManager().getWaypointsAmount()+"");

            // A start time of 0 means no start was recorded and shows "-". A start today shows
            // only the clock time, in the user's 12/24-hour setting; an earlier start shows a
            // short date.
            if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart()==0){
                recording_start_date_value.setText("-");
            }else if (DateUtils.isToday(mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart())) {
                recording_start_date_value.setText(Conversions.getHoursFromLongMs(mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart(), mapInstance.getPreferencesManagerMap().isClock24h()));
            }else{
                recording_start_date_value.setText(Conversions.getShortDateFromLongMs(mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart()));
            }
            if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart()==0){
                recording_total_time_value.setText("-");
            }else{
                // Wall-clock time since the start, so it includes any paused time. For example,
                // 3,725,400 ms becomes 3725 s after the integer division drops the 400 ms
                // remainder, and that second count is what gets formatted.
                long elapsedMilliSeconds = System.currentTimeMillis() - mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart();
                long elapsedSeconds = elapsedMilliSeconds/1000;
                recording_total_time_value.setText(Conversions.timeFromSecondsToHourMinuteSecond(elapsedSeconds));
            }

            avg_speed_value.setText(Conversions.speedFromMetersWithLabel(mapInstance.getLocationServiceManager().getGpxRecorderManager().getAvgSpeed(),mapInstance.getPreferencesManagerMap().getUseMiles()));
            altitude_acc_value.setText(Conversions.distanceFromMetersToString(mapInstance.getLocationServiceManager().getGpxRecorderManager().getElevationGain(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));

        }
    }




    /**
     * Does nothing if the dialog was never shown or is already closed. Nulling inflatedView makes
     * the next show() inflate a fresh layout and rewire every listener; the old view fields keep
     * pointing at the detached views until then.
     */
    public void closeBox(){
        if (inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }

    /**
     * Advances the recorder one step per press and repaints to match: 0 starts recording (state 1)
     * and lights the dependent buttons, 1 pauses (state 2), and 2 resumes (state 1). Labels are
     * set before changeState() is called. Without a location service or recorder manager, a long
     * "Recorder Not Ready!" toast appears instead.
     */
    private void recordButtonClick() {
        if (mapInstance.getLocationServiceManager()!=null && mapInstance.getLocationServiceManager().getGpxRecorderManager()!=null) {

            if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getState() == 0) {
                record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_pause));
                if (recorder_status_label!=null)recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_recording));

                record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
                finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);
                mapInstance.getLocationServiceManager().getGpxRecorderManager().changeState(1);

                // Only the start from 0 raises the alphas; pausing and resuming keep the full
                // alpha that show() or this branch already set.
                finish_button.setAlpha(1f);
                add_track_button.setAlpha(1f);
                add_waypoint_button.setAlpha(1f);
                tracks_button.setAlpha(1f);
                waypoints_button.setAlpha(1f);
            }else if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getState()==1) {
                record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_resume));
                recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_paused));

                record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
                finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);
                mapInstance.getLocationServiceManager().getGpxRecorderManager().changeState(2);
            }else if (mapInstance.getLocationServiceManager().getGpxRecorderManager().getState()==2) {
                record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_pause));
                recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_recording));

                record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
                finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);
                mapInstance.getLocationServiceManager().getGpxRecorderManager().changeState(1);
            }
        }else{
            Toast.makeText(mapInstance.getContext(), "Recorder Not Ready!", Toast.LENGTH_LONG).show();
        }
    }
}
