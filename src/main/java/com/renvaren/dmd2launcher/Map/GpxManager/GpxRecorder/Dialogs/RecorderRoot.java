package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;

/**
 * Builds the recorder dialog on the first show(), then reuses it, and makes the buttons and
 * figures match the recorder state held by the GPX recorder manager.
 */
public class RecorderRoot {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private View inflatedView;
    private final GpxRecorderInterface gpxBoxInterface;

    public RecorderRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxRecorderInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface=gpxBoxInterface;
    }


    private ConstraintLayout dialogBox;

    private ConstraintLayout Open;
    private ConstraintLayout Settings;
    private ConstraintLayout Close;
    private ConstraintLayout record_button;
    private AppCompatTextView record_button_text;
    private AppCompatTextView recorder_status_label;

    private ConstraintLayout finish_button;
    private ConstraintLayout add_track_button;
    private ConstraintLayout add_waypoint_button;

    private ConstraintLayout tracks_button;
    private ConstraintLayout waypoints_button;

    private AppCompatTextView recorder_distance_value;
    private AppCompatTextView points_number_value;

    private AppCompatTextView tracks_value;
    private AppCompatTextView waypoints_value;

    private AppCompatTextView recording_start_date_value;
    private AppCompatTextView recording_total_time_value;
    private AppCompatTextView avg_speed_value;
    private AppCompatTextView altitude_acc_value;


    // Recorder states: 0 = stopped, 1 = recording, 2 = paused
    public void show() {
        // Inflated with attachToRoot false so the view is only added at the end of show(), after
        // its labels match the current state. Listeners are wired once per inflation.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.long_press_actions_container);

            Open = inflatedView.findViewById(R.id.button_1);

            Settings = inflatedView.findViewById(R.id.button_4);
            Close = inflatedView.findViewById(R.id.button_5);
            record_button = inflatedView.findViewById(R.id.record_button);
            record_button_text=inflatedView.findViewById(R.id.record_button_text);

            recorder_status_label = inflatedView.findViewById(R.id.recorder_status_label);

            finish_button = inflatedView.findViewById(R.id.finish_button);
            add_track_button = inflatedView.findViewById(R.id.add_track_button);
            add_waypoint_button = inflatedView.findViewById(R.id.add_waypoint_button);

            // Press animation first, then a post to the main thread handler. The recorder state is
            // read when the posted task runs, not when the tap happens.
            record_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::recordButtonClick), record_button));

            add_track_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                // Only recording (1) or paused (2) allow the action. Stopped (0) or any other
                // value only shows the inactive warning.
                if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 1 && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 2) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                } else {
                    gpxBoxInterface.addRecorderTrack();

                }
            }), add_track_button));

            finish_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 1 && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 2) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                } else {
                    gpxBoxInterface.finishRecording();
                }
            }), finish_button));

            add_waypoint_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 1 && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 2) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                } else {
                    gpxBoxInterface.addWaypoint();

                }
            }), add_waypoint_button));

            tracks_button = inflatedView.findViewById(R.id.tracks_button);
            tracks_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 1 && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 2) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                } else {
                    // Both counts must be above zero. A track with no points, or points with no
                    // track, still gets the no-tracks message.
                    if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTracksAmount()>0 && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getPointsAmount()>0){
                        gpxBoxInterface.showTracksEdit();
                    }else{
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_tracks_edit_no_tracks), Toast.LENGTH_SHORT).show();

                    }
                }
            }), tracks_button));

            waypoints_button = inflatedView.findViewById(R.id.waypoints_button);
            waypoints_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 1 && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() != 2) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_inactive_warning), Toast.LENGTH_SHORT).show();
                } else {
                    if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getWaypointsAmount()>0){
                        gpxBoxInterface.showWaypointsEdit();
                    }else{
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_waypoint_edit_no_waypoints_yet), Toast.LENGTH_SHORT).show();
                    }
                }
            }), waypoints_button));

            recorder_distance_value=inflatedView.findViewById(R.id.recorder_distance_value);
            points_number_value=inflatedView.findViewById(R.id.points_number_value);

            tracks_value=inflatedView.findViewById(R.id.tracks_value);
            waypoints_value=inflatedView.findViewById(R.id.waypoints_value);

            recording_start_date_value=inflatedView.findViewById(R.id.recording_start_date_value);
            recording_total_time_value=inflatedView.findViewById(R.id.recording_total_time_value);
            avg_speed_value=inflatedView.findViewById(R.id.avg_speed_value);
            altitude_acc_value=inflatedView.findViewById(R.id.altitude_acc_value);

            // Landscape uses left/center/right segment backgrounds and portrait uses
            // top/center/bottom. The tapped segment is highlighted before the posted callback
            // runs.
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

                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(gpxBoxInterface::closeRecorderDialog), Close);

            });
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


                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(gpxBoxInterface::viewRecordings), Open);

            });
        }else{
            // On a later show the view is removed first, because the addView below would fail on a
            // view that already has a parent.
            toAttachBoxes.removeView(inflatedView);
        }


        // Only states 0, 1 and 2 change the look. Any other value leaves the views as the layout
        // or the last call left them.
        if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==0) {
            record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_record));
            recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_stopped));

            record_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
            finish_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            // Dimming at 0.2 alpha does not disable these buttons. Taps still arrive and are
            // rejected by the state checks in their handlers.
            finish_button.setAlpha(0.2f);
            add_track_button.setAlpha(0.2f);
            add_waypoint_button.setAlpha(0.2f);
            tracks_button.setAlpha(0.2f);
            waypoints_button.setAlpha(0.2f);
        }else if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==1){
            record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_pause));
            recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_recording));

            record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
            finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);
            finish_button.setAlpha(1f);
            add_track_button.setAlpha(1f);
            add_waypoint_button.setAlpha(1f);
            tracks_button.setAlpha(1f);
            waypoints_button.setAlpha(1f);
        }else if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==2){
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

        // Figures are refreshed only while a recording is active. When stopped, the fields keep
        // their layout text or the last values written.
        if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==1 || mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==2){
            updateValues();
        }

        toAttachBoxes.addView(inflatedView);

    }

    /**
     * Fills the statistics fields from the recorder manager. It can be called from outside at any
     * time, including before show().
     */
    public void updateValues(){
        // All fields are assigned together in show(), so checking one covers the rest. Before the
        // first show() this method does nothing.
        if(recorder_distance_value!=null){
            recorder_distance_value.setText(Conversions.distanceFromMetersToString(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true));
            points_number_value.setText(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getPointsAmount()+" "+mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_points_short));

            tracks_value.setText(""+mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTracksAmount());
            waypoints_value.setText(""+mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getWaypointsAmount());


            // A start time of 0 means no start is recorded, so "-" is shown.
            if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart()==0){
                recording_start_date_value.setText("-");
            }
            else if(DateUtils.isToday(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart())){
                recording_start_date_value.setText(Conversions.getHoursFromLongMs(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart(),mapInstance.getPreferencesManagerMap().isClock24h()));

            }else{
                recording_start_date_value.setText(Conversions.getShortDateFromLongMs(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart()));
            }

            if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart()==0){
                recording_total_time_value.setText("-");
            }else{
                // Elapsed wall-clock time since the start, paused spans included, truncated to
                // whole seconds. For example, 90 900 ms gives 90 s.
                long totalSeconds=(System.currentTimeMillis()-mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart())/1000;

                recording_total_time_value.setText(Conversions.timeFromSecondsToHourMinuteSecond(totalSeconds));

            }
            avg_speed_value.setText(Conversions.speedFromMetersWithLabel(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getAvgSpeed(), mapInstance.getPreferencesManagerMap().getUseMiles()));
            // Elevation gain goes through the distance formatter, so it follows the same miles
            // setting as the distance field.
            altitude_acc_value.setText(Conversions.distanceFromMetersToString(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getElevationGain(),mapInstance.getPreferencesManagerMap().getUseMiles(),true));

        }
    }
    /**
     * Clearing inflatedView makes the next show() inflate a fresh layout and wire new listeners.
     * Calling this twice is harmless.
     */
    public void closeBox(){
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }

    /**
     * Cycles stopped → recording → paused → recording. This button never returns the state to 0;
     * that is left to finish_button's handler. Labels change before changeState is called.
     */
    private void recordButtonClick() {
        if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==0) {
            record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_pause));

            if(recorder_status_label!=null){
                recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_recording));
            }
            record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
            finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);



            mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().changeState(1);


            // Only the start from stopped needs to undim the action buttons. Pause and resume
            // begin from an active state, where show() or this branch already set alpha 1.
            finish_button.setAlpha(1f);
            add_track_button.setAlpha(1f);
            add_waypoint_button.setAlpha(1f);
            tracks_button.setAlpha(1f);
            waypoints_button.setAlpha(1f);

        }else if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==1){
            record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_resume));
            recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_paused));

            record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
            finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);

            mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().changeState(2);
        }else if(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState()==2){
            record_button_text.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_pause));
            recorder_status_label.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_dialog_status_recording));

            record_button.setBackgroundResource(R.drawable.global_button_round_yellow_fill);
            finish_button.setBackgroundResource(R.drawable.global_button_round_green_fill);

            mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().changeState(1);
        } }

}
