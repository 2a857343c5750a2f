/*
 * Drives an on-screen control panel for the GPS track recorder returned by
 * FusedLocationService.getGpxRecorder(). showRecorderBox inflates the layout once, looks up its
 * views and wires the handlers, and each later call slides the panel in over the map container.
 * Taps switch visibility among sub-panels: the main buttons, the track or waypoint list, the
 * shared edit form, the waypoint icon grid, the layout settings box, the color selector and the
 * rewind-cut bar. They also read and change recorder state: record or pause, add track or
 * waypoint, finish and save, rewind cut. Edits go both into the recorder's in-memory lists and,
 * through DbInstance's writer executor, into the database. The fields trackEditColor,
 * waypointEditIcon, editTrackPosition and waypointEditPosition tell the shared swatch and
 * icon-grid handlers which job a tap does, so each flow sets them before it shows that control.
 */
package com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.google.android.material.textfield.TextInputEditText;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderTracks;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.Adapters.GpxRecorderTracks;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.Adapters.GpxRecorderWaypoints;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Adapters.LocationsCatGrid;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.ColorCirclesButtons;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.MapFragment;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps the hosting activity, the container the panel is added to, and a Pin view that is passed
 * through to the recorder's waypoint calls.
 */
public class GpxRecorderUi {
    private final Activity activity;
    private final ViewGroup toAttachUi;
    /**
     * Never drawn or changed here; only handed to the recorder's addWaypoint and reloadWaypoints.
     */
    private final View Pin;

    /**
     * Only stores references. No view exists until showRecorderBox inflates the layout, so
     * handlers must not run before that.
     */
    public GpxRecorderUi(Activity activity, ViewGroup toAttachUi, View Pin){
        this.activity=activity;
        this.toAttachUi=toAttachUi;
        this.Pin = Pin;
    }


    /**
     * Non-null while the panel has been inflated and not yet closed. showRecorderBox inflates only
     * when this is null, isVisible reports on it, and close sets it back to null.
     */
    private View inflatedView;
    private TextView record_state_text;

    private ConstraintLayout gpxrecorder_exit_button;
    private ImageView gpxrecord_manage_finish_button;
    private TextView number_of_tracks_val;
    private TextView number_of_waypoints_val;
    private TextView number_of_points_val;
    private TextView gpx_total_distance_val;
    private TextView gpx_total_time_val;
    private TextView gpx_start_time_val;

    private ImageView add_track;
    private ImageView add_wpt;
    private ConstraintLayout gpx_recorder_layout_close_button;

    private ConstraintLayout gpxrecord_controls_button;
    private ConstraintLayout gpxrecord_manage_tracks_button;
    private ConstraintLayout gpxrecord_manage_waypoints_button;

    private ConstraintLayout gpxrecorder_settings_button;
    private TextView record_mode_text;
    private ConstraintLayout GpxRecorderButtonsBox;

    private ListView GpxRecorderContent_list;
    private ConstraintLayout GpxRecorderTrackEdit;
    private GridView gpx_recorder_waypoints_grid;
    private ImageView gpx_settings;
    private ConstraintLayout gpxrecorder_layout_box;

    private TextInputEditText location_title_textInput;
    private TextInputEditText location_description_textInput;
    private ImageView location_icon;
    private ConstraintLayout gpxrecorder_save_track_edit_button;

    private ConstraintLayout RecordingDefaultColorSelector;
    /**
     * The eight track color swatches in a fixed order. selectedTrackColorID and the loop indices
     * captured by the swatch click handlers are positions in this list.
     */
    private List<ColorCirclesButtons> ColorCircles;
    /**
     * Waypoint symbol names shown in the icon grid. A grid position indexes this list directly, so
     * adding or reordering entries changes which symbol each cell stores.
     */
    private List<String> CategoryList = null;

    private ConstraintLayout track_edit_bottom_box;
    private TextView location_title_legend;
    private TextView location_description_legend;

    private ConstraintLayout waypoint_edit_bottom_box;
    private ImageView waypoint_icon_edit;
    private ConstraintLayout gpxrecorder_save_waypoint_edit_button;
    private ConstraintLayout gpxrecorder_save_waypoint_delete_button;

    private ImageView edit_cut;
    private ConstraintLayout GpxRecorderContent;
    private ConstraintLayout GpxRecorderButtons;
    private ImageView gpxrecorder_rewind;
    private ImageView gpxrecorder_forward;

    private ImageView recorder_cut_on_my_location;


    /**
     * Index into ColorCircles of the swatch drawn as selected. A swatch click uses it to clear the
     * old highlight before highlighting the new one.
     */
    private int selectedTrackColorID = 0;
    /**
     * Suffix counter for file-name clashes in setGpxTitle. It is reset to 1 each time the finish
     * dialog's Yes button is pressed.
     */
    private int trackNameIncrementer = 1;

    /**
     * Staged between the name dialog in addWaypoint and the icon pick in onCatClick. The
     * description slot holds the timestamp string captured when the dialog opened.
     */
    private String waypointTitle="";
    private String waypointDesc="";

    /**
     * Swatch mode flag. When true, a swatch tap recolors trackEditColorDB at editTrackPosition;
     * when false, it sets the default recording color. Most navigation methods reset it to false
     * so a stale edit cannot leak into a later tap.
     */
    private boolean trackEditColor = false;
    private EntityGpxRecorderTracks trackEditColorDB = null;
    private int editTrackPosition = 0;

    /**
     * Chooses onCatClick's branch. True changes the symbol of the waypoint at
     * waypointEditPosition; false creates a new waypoint from the staged title and description.
     */
    private boolean waypointEditIcon = false;
    private int waypointEditPosition = 0;

    private ConstraintLayout cancel_rewind_cut;
    private ConstraintLayout save_rewind_cut;
    private ConstraintLayout gpx_recorder_rewind;

    private ImageView record_button;

    /**
     * Reports whether the panel is inflated and not yet closed, not the View visibility flag.
     */
    public boolean isVisible(){
        return inflatedView!=null;
    }

    /**
     * Slides the panel out and detaches it only in the end callback, so the views stay valid while
     * the animation runs. If the rewind bar is still showing, the pending cut is cancelled first.
     * The bottom menu is re-enabled, and openPreferences starts GpxRecorderSettings after removal.
     */
    public void close(boolean openPreferences){
        Animate.animationEnd end = ()->{
            if(gpx_recorder_rewind.getVisibility()==View.VISIBLE){
                FusedLocationService.getGpxRecorder().cancelTrackRewindCut();
            }
            toAttachUi.removeView(inflatedView);
            // With the reference cleared, the next showRecorderBox inflates a fresh layout and
            // rebinds every view field and listener.
            inflatedView = null;
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
            if(openPreferences){
                Intent intent = new Intent(activity, GpxRecorderSettings.class);
                activity.startActivity(intent);
            }
        };

        Animate.viewSlideOutDownCallback(inflatedView, end);

    }

    /**
     * The first call, or the first after close, inflates and wires everything. Every call then
     * resets the sub-panels to the main buttons, refreshes the summary values, attaches the view
     * invisible and slides it up.
     */
    public void showRecorderBox() {
        if(inflatedView==null){
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated with the container as parent only for layout params. Attaching happens at
            // the end of this method, after every handler is in place.
            inflatedView = inflater.inflate(R.layout.map_gpxrecorder_controls,this.toAttachUi,false);

            record_state_text = inflatedView.findViewById(R.id.record_state_text);
            gpxrecorder_exit_button =inflatedView.findViewById(R.id.gpxrecorder_exit_button);
            record_button = inflatedView.findViewById(R.id.record_button);

            // The record toggle listens on this container but plays its press animation on
            // record_button.
            ConstraintLayout button2 = inflatedView.findViewById(R.id.button2);
            gpxrecord_manage_finish_button =inflatedView.findViewById(R.id.gpxrecord_manage_finish_button);

            add_track = inflatedView.findViewById(R.id.add_track);
            add_wpt = inflatedView.findViewById(R.id.add_wpt);
            gpxrecorder_settings_button =inflatedView.findViewById(R.id.gpxrecorder_settings_button);

            record_mode_text = inflatedView.findViewById(R.id.record_mode_text);
            GpxRecorderButtonsBox = inflatedView.findViewById(R.id.GpxRecorderButtonsBox);
            GpxRecorderContent_list = inflatedView.findViewById(R.id.GpxRecorderContent_list);
            gpx_recorder_waypoints_grid = inflatedView.findViewById(R.id.gpx_recorder_waypoints_grid);
            gpx_settings = inflatedView.findViewById(R.id.gpx_settings);
            gpxrecorder_layout_box = inflatedView.findViewById(R.id.gpxrecorder_layout_box);
            gpx_recorder_layout_close_button = inflatedView.findViewById(R.id.gpx_recorder_layout_close_button);
            gpxrecord_controls_button = inflatedView.findViewById(R.id.gpxrecord_controls_button);
            GpxRecorderTrackEdit = inflatedView.findViewById(R.id.GpxRecorderTrackEdit);

            number_of_tracks_val = inflatedView.findViewById(R.id.number_of_tracks_val);
            number_of_waypoints_val = inflatedView.findViewById(R.id.number_of_waypoints_val);
            number_of_points_val = inflatedView.findViewById(R.id.number_of_points_val);
            gpx_total_distance_val = inflatedView.findViewById(R.id.gpx_total_distance_val);
            gpx_total_time_val = inflatedView.findViewById(R.id.gpx_total_time_val);
            gpx_start_time_val = inflatedView.findViewById(R.id.gpx_start_time_val);
            location_title_textInput = inflatedView.findViewById(R.id.location_title_textInput);
            location_description_textInput = inflatedView.findViewById(R.id.location_description_textInput);
            location_icon = inflatedView.findViewById(R.id.location_icon);
            gpxrecorder_save_track_edit_button =inflatedView.findViewById(R.id.gpxrecorder_save_track_edit_button);
            track_edit_bottom_box =  inflatedView.findViewById(R.id.track_edit_bottom_box);
            location_title_legend = inflatedView.findViewById(R.id.location_title_legend);
            location_description_legend = inflatedView.findViewById(R.id.location_description_legend);
            waypoint_edit_bottom_box =  inflatedView.findViewById(R.id.waypoint_edit_bottom_box);
            waypoint_icon_edit =  inflatedView.findViewById(R.id.waypoint_icon_edit);
            gpxrecorder_save_waypoint_edit_button =inflatedView.findViewById(R.id.gpxrecorder_save_waypoint_edit_button);
            gpxrecorder_save_waypoint_delete_button =inflatedView.findViewById(R.id.gpxrecorder_save_waypoint_delete_button);

            edit_cut = inflatedView.findViewById(R.id.edit_cut);
            GpxRecorderContent = inflatedView.findViewById(R.id.GpxRecorderContent);
            GpxRecorderButtons = inflatedView.findViewById(R.id.GpxRecorderButtons);
            recorder_cut_on_my_location = inflatedView.findViewById(R.id.recorder_cut_on_my_location);
            // Rewind-bar actions: cut at the current location, cancel, or save. Each runs after
            // the button's press animation.
            recorder_cut_on_my_location.setOnClickListener(view -> Animate.buttonPressCallback(this::cutOnMyLocation,recorder_cut_on_my_location));

            cancel_rewind_cut =inflatedView.findViewById(R.id.cancel_rewind_cut);
            cancel_rewind_cut.setOnClickListener(view -> Animate.buttonPressCallback(this::cancelRewind,cancel_rewind_cut));


            save_rewind_cut =inflatedView.findViewById(R.id.save_rewind_cut);
            save_rewind_cut.setOnClickListener(view -> Animate.buttonPressCallback(this::saveRewind,save_rewind_cut));
            gpx_recorder_rewind =inflatedView.findViewById(R.id.gpx_recorder_rewind);

            gpxrecorder_rewind = inflatedView.findViewById(R.id.gpxrecorder_rewind);
            // These step the recorder's rewind position one point back or forward.
            gpxrecorder_rewind.setOnClickListener(v -> Animate.buttonPressCallback(()->{
                FusedLocationService.getGpxRecorder().rewindOnePoint();
            },gpxrecorder_rewind));



            gpxrecorder_forward =inflatedView.findViewById(R.id.gpxrecorder_forward);
            gpxrecorder_forward.setOnClickListener(v -> Animate.buttonPressCallback(()->{
                FusedLocationService.getGpxRecorder().forwardOnePoint();
            },gpxrecorder_forward));
            // Start in normal mode with the rewind bar hidden, whatever mode the panel had when it
            // was last built.
            GpxRecorderContent.setVisibility(View.VISIBLE);
            GpxRecorderButtons.setVisibility(View.VISIBLE);

            gpx_recorder_rewind.setVisibility(View.INVISIBLE);

            SeekBar gpxrecorder_layout_trackwidth_slider=(SeekBar) inflatedView.findViewById(R.id.gpxrecorder_layout_trackwidth_slider);
            // The width slider starts at the saved width, or 4 if none is saved. The listener is
            // attached afterwards, so this setProgress does not write back.
            gpxrecorder_layout_trackwidth_slider.setProgress(PreferencesInstance.getInstance().getPreferences(activity).getInt("GPXRECORDER-TRACK-WIDTH",4));

            SeekBar gpxrecorder_layout_track_transparency_slider = (SeekBar) inflatedView.findViewById(R.id.gpxrecorder_layout_track_transparency_slider);
            // Transparency is stored as a float from 0 to 1 and shown on a 0 to 100 slider, so the
            // default 0.9 becomes progress 90.
            float transparency = PreferencesInstance.getInstance().getPreferences(activity).getFloat("GPXRECORDER-TRACK-TRANSPARENCY",0.9f)*100;
            gpxrecorder_layout_track_transparency_slider.setProgress((int)transparency);


            gpxrecorder_layout_trackwidth_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are saved and applied; programmatic progress changes are
                    // ignored.
                    if(fromUser){
                        PreferencesInstance.getInstance().getEditor(activity).putInt("GPXRECORDER-TRACK-WIDTH",progress).apply();
                        FusedLocationService.getGpxRecorder().setTracksWidth(progress);
                    }

                }
                public void onStartTrackingTouch(SeekBar seekBar) {

                }


                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            gpxrecorder_layout_track_transparency_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser){
                        // Converts progress back to the 0 to 1 range by formatting and parsing.
                        // For example, progress 75 builds the string "0.75f", which
                        // Float.parseFloat reads as 0.75 because Java accepts a trailing f suffix.
                        float transparency =  Float.parseFloat(progress/(float)100+"f");

                        PreferencesInstance.getInstance().getEditor(activity).putFloat("GPXRECORDER-TRACK-TRANSPARENCY",transparency).apply();
                        FusedLocationService.getGpxRecorder().setTracksTransparency(transparency);
                    }

                }
                public void onStartTrackingTouch(SeekBar seekBar) {

                }


                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            SwitchCompat gpxrecorder_show_tracks_switch = (SwitchCompat) inflatedView.findViewById(R.id.gpxrecorder_show_tracks_switch);
            // setChecked runs before the listener is attached, so restoring the saved value does
            // not trigger it. After that, every toggle is saved and applied to the recorder at
            // once.
            gpxrecorder_show_tracks_switch.setChecked(PreferencesInstance.getInstance().getPreferences(activity).getBoolean("GPXRECORDER-TRACK-SHOW",true));
            gpxrecorder_show_tracks_switch.setOnCheckedChangeListener((buttonView, isChecked) ->{
                PreferencesInstance.getInstance().getEditor(activity).putBoolean("GPXRECORDER-TRACK-SHOW",isChecked).apply();
                FusedLocationService.getGpxRecorder().setTrackLinesVisible(isChecked);

            });

            SwitchCompat gpxrecorder_show_waypoints_switch = (SwitchCompat) inflatedView.findViewById(R.id.gpxrecorder_show_waypoints_switch);
            gpxrecorder_show_waypoints_switch.setChecked(PreferencesInstance.getInstance().getPreferences(activity).getBoolean("GPXRECORDER-WAYPOINT-SHOW",true));
            gpxrecorder_show_waypoints_switch.setOnCheckedChangeListener((buttonView, isChecked) ->{
                PreferencesInstance.getInstance().getEditor(activity).putBoolean("GPXRECORDER-WAYPOINT-SHOW",isChecked).apply();
                FusedLocationService.getGpxRecorder().setWaypointsVisible(isChecked);

            });

            // One selector serves both default-color and track-color edits; trackEditColor decides
            // what a tap means.
            RecordingDefaultColorSelector = inflatedView.findViewById(R.id.RecordingDefaultColorSelector);
            ImageView imageViewRed = inflatedView.findViewById(R.id.track_red);
            ImageView imageViewBlack = inflatedView.findViewById(R.id.track_black);
            ImageView imageViewCyan = inflatedView.findViewById(R.id.track_cyan);
            ImageView imageViewYellow = inflatedView.findViewById(R.id.track_yellow);
            ImageView imageViewMagenta = inflatedView.findViewById(R.id.track_magenta);
            ImageView imageViewBlue = inflatedView.findViewById(R.id.track_blue);
            ImageView imageViewGray = inflatedView.findViewById(R.id.track_gray);
            ImageView imageViewGreen = inflatedView.findViewById(R.id.track_green);

            // Insertion order fixes each swatch's index. Gray is index 5 and Blue is 6, even
            // though the views are looked up in the other order.
            ColorCircles = new ArrayList<>();

            ColorCirclesButtons ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewRed;
            ColorCirclesTmp.color = "Red";
            ColorCircles.add(ColorCirclesTmp);

            ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewBlack;
            ColorCirclesTmp.color = "Black";
            ColorCircles.add(ColorCirclesTmp);

            ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewCyan;
            ColorCirclesTmp.color = "Cyan";
            ColorCircles.add(ColorCirclesTmp);

            ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewYellow;
            ColorCirclesTmp.color = "Yellow";
            ColorCircles.add(ColorCirclesTmp);

            ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewMagenta;
            ColorCirclesTmp.color = "Magenta";
            ColorCircles.add(ColorCirclesTmp);

            ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewGray;
            ColorCirclesTmp.color = "Gray";
            ColorCircles.add(ColorCirclesTmp);

            ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewBlue;
            ColorCirclesTmp.color = "Blue";
            ColorCircles.add(ColorCirclesTmp);

            ColorCirclesTmp = new ColorCirclesButtons();
            ColorCirclesTmp.image = imageViewGreen;
            ColorCirclesTmp.color = "Green";
            ColorCircles.add(ColorCirclesTmp);

            // The saved default color. The value "Default Recorder" means nothing has been chosen
            // yet, and the summary circle paints it as Red.
            String color = PreferencesInstance.getInstance().getPreferences(activity).getString("GPXRECORDER-DEFAULT-TRACK-COLOR","Default Recorder");
            ImageView gpxrecorder_track_color_circle = inflatedView.findViewById(R.id.gpxrecorder_track_color_circle);


            if(color.equals("Default Recorder")){
                gpxrecorder_track_color_circle.setColorFilter(GPXTools.GetColorInt("Red",1), PorterDuff.Mode.SRC_IN);
            }else {
                gpxrecorder_track_color_circle.setColorFilter(GPXTools.GetColorInt(color,1), PorterDuff.Mode.SRC_IN);
            }

            // Tapping the summary circle opens the selector in default-color mode.
            gpxrecorder_track_color_circle.setOnClickListener(view -> Animate.buttonPressCallback(this::setDefaultTrackColor,gpxrecorder_track_color_circle));

            // The three tab buttons switch between the main buttons, the track list and the
            // waypoint list. Each shows the active tab with the button_box_alt background.
            gpxrecord_manage_tracks_button = inflatedView.findViewById(R.id.gpxrecord_manage_tracks_button);
            gpxrecord_manage_tracks_button.setOnClickListener(view -> Animate.buttonPressCallback(this::editTracks,gpxrecord_manage_tracks_button));

            gpxrecord_manage_waypoints_button = inflatedView.findViewById(R.id.gpxrecord_manage_waypoints_button);
            gpxrecord_manage_waypoints_button.setOnClickListener(view -> Animate.buttonPressCallback(this::editWaypoints,gpxrecord_manage_waypoints_button));

            gpxrecord_controls_button.setOnClickListener(view -> Animate.buttonPressCallback(this::ControlsMode,gpxrecord_controls_button));

            // Highlights the swatch whose name contains the saved color and records its index.
            // With "Default Recorder", no name matches, so no swatch is highlighted and
            // selectedTrackColorID keeps its earlier value, 0 (Red) on a new instance.
            for(int a=0; a<ColorCircles.size();a++){
                if(ColorCircles.get(a).color.contains(color)){
                    selectedTrackColorID=a;
                    ColorCircles.get(a).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle_selected));
                }else{
                    ColorCircles.get(a).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle));
                }
                // Each swatch is tinted with its own color, whether or not it is selected.
                ColorCircles.get(a).image.setColorFilter(GPXTools.GetColorInt(ColorCircles.get(a).color,1), PorterDuff.Mode.SRC_IN);
                // A per-iteration copy, so each click lambda keeps its own swatch index.
                int finalA = a;
                // Swaps the highlight and repaints the summary circle at once. The actual save or
                // recolor runs in callback c once the press animation ends.
                ColorCircles.get(a).image.setOnClickListener(view -> {

                    ColorCircles.get(selectedTrackColorID).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle));


                    Animate.animationEnd c = ()->{
                        RecordingDefaultColorSelector.setVisibility(View.INVISIBLE);
                        if(!trackEditColor){
                            // Default-color mode saves the color name and tells the recorder,
                            // which applies it as the tracks' default.
                            PreferencesInstance.getInstance().editor.putString("GPXRECORDER-DEFAULT-TRACK-COLOR", ColorCircles.get(finalA).color).apply();
                            FusedLocationService.getGpxRecorder().setTracksDefaultColor(ColorCircles.get(finalA).color);

                        }else{
                            // Track-edit mode writes the color to the database on the writer
                            // executor, mirrors it in the entity, has the recorder reload the
                            // track at editTrackPosition, and tints the edit form's icon. Without
                            // a target entity the flag is still cleared.
                            if(trackEditColorDB!=null){
                                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateColor(ColorCircles.get(finalA).color,trackEditColorDB.getId()));
                                trackEditColorDB.setColor(ColorCircles.get(finalA).color);
                                FusedLocationService.getGpxRecorder().reloadTracks(ColorCircles.get(finalA).color,editTrackPosition);
                                ImageView imageView = inflatedView.findViewById(R.id.location_icon);
                                imageView.setColorFilter(GPXTools.GetColorInt(ColorCircles.get(finalA).color,1), PorterDuff.Mode.SRC_IN);
                            }
                            // Clearing the flag sends the next swatch tap back to default-color
                            // mode unless trackEditColorSelector runs again.
                            trackEditColor=false;

                        }



                    };

                    ColorCircles.get(finalA).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle_selected));
                    gpxrecorder_track_color_circle.setColorFilter(GPXTools.GetColorInt(ColorCircles.get(finalA).color,1), PorterDuff.Mode.SRC_IN);


                    Animate.buttonPressCallback(c,ColorCircles.get(finalA).image);
                    // Set after c is handed to the animation. The callback uses finalA, not this
                    // field.
                    selectedTrackColorID = finalA;

                });
            }


            button2.setOnClickListener(view -> Animate.buttonPressCallback(this::recordToggle,record_button));
            // Exit only closes the panel. The settings button below closes it and then starts
            // GpxRecorderSettings from the end callback.
            gpxrecorder_exit_button.setOnClickListener(view ->Animate.buttonPressCallback(() -> close(false),gpxrecorder_exit_button));

            gpxrecord_manage_finish_button.setOnClickListener(view ->Animate.buttonPressCallback(this::finishGpx,gpxrecord_manage_finish_button));
            add_track.setOnClickListener(view -> Animate.buttonPressCallback(this::addTrack,add_track));
            add_wpt.setOnClickListener(view ->Animate.buttonPressCallback(this::addWaypoint,add_wpt));
            gpx_settings.setOnClickListener(view -> Animate.buttonPressCallback(this::gpxLayoutSettings,gpx_settings));
            gpx_recorder_layout_close_button.setOnClickListener(view ->Animate.buttonPressCallback(this::gpxLayoutSettingsClose,gpx_recorder_layout_close_button));
            gpxrecorder_settings_button.setOnClickListener(view ->Animate.buttonPressCallback(() -> close(true),gpxrecorder_settings_button));
            edit_cut.setOnClickListener(view -> Animate.buttonPressCallback(this::trackCut,edit_cut));

            // Rebuilt on each inflation. The grid adapter and onCatClick read this same list, so
            // grid position i maps to CategoryList.get(i).
            CategoryList = new ArrayList<>();
            CategoryList.add("Default");
            CategoryList.add("Restaurant");
            CategoryList.add("Bar");
            CategoryList.add("Gas Station");
            CategoryList.add("Summit");
            CategoryList.add("Lodging");
            CategoryList.add("Civil");
            CategoryList.add("Campground");
            CategoryList.add("Scenic Area");
            CategoryList.add("ATV");
            CategoryList.add("Car Repair");
            CategoryList.add("Church");
            CategoryList.add("Restricted Area");
            CategoryList.add("Information");
            CategoryList.add("Fishing Area");
            CategoryList.add("Shopping Center");
            CategoryList.add("Flag, Red");
            CategoryList.add("Flag, Green");
            CategoryList.add("Flag, Blue");
            CategoryList.add("Drinking Water");
            CategoryList.add("Park");
            CategoryList.add("Residence");
            CategoryList.add("Military");
            CategoryList.add("Crossing");
            CategoryList.add("Cave");
            CategoryList.add("Danger Area");
            CategoryList.add("Ferry");
            CategoryList.add("Cemetery");
            CategoryList.add("Anchor");
            CategoryList.add("Amusement Park");
            CategoryList.add("Picnic Area");
            CategoryList.add("Bank");
            CategoryList.add("Hospital");
            CategoryList.add("Pharmacy");
            CategoryList.add("Telephone");
            CategoryList.add("Airport");
            CategoryList.add("Restrooms");
            CategoryList.add("Swimming Area");
            CategoryList.add("Parking");
            CategoryList.add("RV Park");
            CategoryList.add("Dam");
            CategoryList.add("Police");
            CategoryList.add("Toll Booth");
            CategoryList.add("End");


            LocationsCatGrid adapter = new LocationsCatGrid(activity, R.layout.map_filebrowser_icons_grid, CategoryList);
            gpx_recorder_waypoints_grid.setAdapter(adapter);
            gpx_recorder_waypoints_grid.setOnItemClickListener(this::onCatClick);

        }


        // This runs on every call, including when the layout already existed. It clears both edit
        // modes and shows only the main buttons.
        trackEditColor=false;
        waypointEditIcon= false;
        GpxRecorderButtonsBox.setVisibility(View.VISIBLE);
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
        gpxrecorder_layout_box.setVisibility(View.INVISIBLE);
        GpxRecorderTrackEdit.setVisibility(View.INVISIBLE);

        // Counters are refreshed before the view is attached, so the panel appears with current
        // values.
        updateValues();

        // Attached invisible so the slide-in animation reveals it.
        inflatedView.setVisibility(View.INVISIBLE);
        this.toAttachUi.addView(inflatedView);
        // c runs right after the slide-in starts rather than when it ends, so the bottom menu is
        // disabled at once.
        Animate.animationEnd c = ()->{
            ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        };

        Animate.viewSlideInUp(inflatedView);
        c.complete();

    }

    /**
     * Refreshes the state text, icons and summary values from the recorder. The work is posted to
     * the UI thread, so callers on other threads can use it. It does nothing until showRecorderBox
     * has bound record_state_text.
     */
    public void updateValues(){
        if(activity!=null){
            activity.runOnUiThread(() -> {
                if(record_state_text!=null){

                    // Recording and Paused show the active action icons; Stopped shows their
                    // inactive versions. Any other state leaves the icons unchanged.
                    if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Recording){
                        record_state_text.setText(activity.getString(R.string.gpx_recorder_state_recording));
                        record_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_rec_recording));
                        add_track.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_new_track));
                        add_wpt.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_add_wpt));
                        gpxrecord_manage_finish_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_finish_button));
                        edit_cut.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_recorder_edit_cut));
                    }else if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Stopped){
                        record_state_text.setText(activity.getString(R.string.gpx_recorder_state_stopped));
                        record_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_rec_inactive));
                        add_track.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_new_track_disabled));
                        add_wpt.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_add_wpt_inactive));
                        gpxrecord_manage_finish_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_finish_button_inactive));
                        edit_cut.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_recorder_edit_cut_inactive));

                    }else if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Paused){
                        record_state_text.setText(activity.getString(R.string.gpx_recorder_state_paused));
                        record_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_rec_paused));
                        add_track.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_new_track));
                        add_wpt.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_add_wpt));
                        gpxrecord_manage_finish_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_finish_button));
                        edit_cut.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_recorder_edit_cut));
                    }

                    // The track count is shown only when points also exist, so tracks with no
                    // recorded points read as 0.
                    if(FusedLocationService.getGpxRecorder().getPoints()!=null && !FusedLocationService.getGpxRecorder().getPoints().isEmpty() && FusedLocationService.getGpxRecorder().getTracks()!=null && !FusedLocationService.getGpxRecorder().getTracks().isEmpty()){
                        number_of_tracks_val.setText(""+FusedLocationService.getGpxRecorder().getTracks().size());
                    }else{
                        number_of_tracks_val.setText("0");
                    }

                    if(FusedLocationService.getGpxRecorder().getWaypoints()!=null && !FusedLocationService.getGpxRecorder().getWaypoints().isEmpty()){
                        number_of_waypoints_val.setText(""+FusedLocationService.getGpxRecorder().getWaypoints().size());
                    }else{
                        number_of_waypoints_val.setText("0");
                    }

                    if(FusedLocationService.getGpxRecorder().getPoints()!=null && !FusedLocationService.getGpxRecorder().getPoints().isEmpty()){
                        number_of_points_val.setText(""+FusedLocationService.getGpxRecorder().getPoints().size());
                    }else{
                        number_of_points_val.setText("0");
                    }

                    // The total is treated as meters and the cast truncates. For example, 12,500 m
                    // shows "12Km", or "7Mi" since 12,500 × 0.000621371192 ≈ 7.77.
                    if(MapFragment.usemiles){
                        int total = (int) (FusedLocationService.getGpxRecorder().getTotalDistance() * 0.000621371192);
                        gpx_total_distance_val.setText(total + "Mi");
                    }else{
                        int total = (int) (FusedLocationService.getGpxRecorder().getTotalDistance() * 0.001);
                        gpx_total_distance_val.setText(total + "Km");
                    }

                    if(FusedLocationService.getGpxRecorder().getPoints()!=null && !FusedLocationService.getGpxRecorder().getPoints().isEmpty()){
                        // Elapsed time runs from the first point's timestamp to now, so paused
                        // periods are included. Both parts are zero-padded: 1 h 5 min shows as
                        // "01:05".
                        long diff = System.currentTimeMillis()-FusedLocationService.getGpxRecorder().getPoints().get(0).getTimestamp();
                        String hours = GpxRecorder.getMsToHours(diff);
                        String minutes = GpxRecorder.getMsToMinutes(diff);

                        String time = hours+":"+minutes;
                        gpx_total_time_val.setText(time);
                    }else{
                        gpx_total_time_val.setText("00:00");
                    }

                    // An empty date string means no recording has a start date yet, and it is
                    // shown as "-".
                    if(FusedLocationService.getGpxRecorder().getGpxDate().equals("")){
                        gpx_start_time_val.setText("-");
                    }else{
                        gpx_start_time_val.setText(FusedLocationService.getGpxRecorder().getGpxDate());
                    }

                    // Shows automatic or manual mode from the recorder's static auto_record flag.
                    if(GpxRecorder.auto_record){
                        record_mode_text.setText(activity.getString(R.string.gpx_recorder_automatic_mode));
                    }else{
                        record_mode_text.setText(activity.getString(R.string.gpx_recorder_manual_mode));
                    }
                }
            });

        }
    }

    /**
     * Cycles Recording to Paused, and Stopped or Paused to Recording. The text and icon are set
     * right away instead of waiting for updateValues; the other action icons are not touched here.
     */
    private void recordToggle() {
        if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Recording){
            record_state_text.setText(activity.getString(R.string.gpx_recorder_state_paused));
            record_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_rec_paused));
            FusedLocationService.getGpxRecorder().controlState(GpxRecorder.state.Paused);
        }else if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Stopped){
            record_state_text.setText(activity.getString(R.string.gpx_recorder_state_recording));
            record_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_rec_recording));
            FusedLocationService.getGpxRecorder().controlState(GpxRecorder.state.Recording);

        }else if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Paused){
            record_state_text.setText(activity.getString(R.string.gpx_recorder_state_recording));
            record_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_rec_recording));
            FusedLocationService.getGpxRecorder().controlState(GpxRecorder.state.Recording);
        }
    }

    /**
     * Resets only what is on screen to the stopped look. The track, waypoint, finish and cut icons
     * keep their last images until updateValues runs, and the distance shows "0" with no unit.
     */
    private void resetUiToStopped() {
        number_of_tracks_val.setText("0");
        number_of_waypoints_val.setText("0");
        number_of_points_val.setText("0");
        gpx_total_distance_val.setText("0");
        gpx_total_time_val.setText("00:00");
        gpx_start_time_val.setText("-");
        record_state_text.setText(activity.getString(R.string.gpx_recorder_state_stopped));
        record_button.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.ic_rec_inactive));
    }


    /**
     * When stopped, only an error toast appears. With points, a dialog offers Yes (name and save),
     * No (nothing) or Discard (the recorder discards and starts new, and the screen is reset). An
     * active recording with no points is stopped without a dialog.
     */
    private void finishGpx() {
        if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Stopped){
            FancyToast.makeText(activity,activity.getString(R.string.gpx_not_recording_error),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
        }else{

            if(FusedLocationService.getGpxRecorder().getPoints()!=null && !FusedLocationService.getGpxRecorder().getPoints().isEmpty()){
                // The recording's date string is used as the suggested file name.
                String gpxName = FusedLocationService.getGpxRecorder().getGpxDate();
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.gpx_recorder_finish_confirmation);

                alert.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                    // Reset before the first name prompt so clash suffixes start at 2.
                    trackNameIncrementer=1;
                    setGpxTitle(gpxName);
                });

                alert.setNegativeButton(R.string.no, (dialog, whichButton) -> {

                });

                alert.setNeutralButton(R.string.gpx_recorder_discard, (dialog, whichButton) -> {
                    FusedLocationService.getGpxRecorder().discardAndStartNew();
                    resetUiToStopped();
                });
                AlertDialog alertDialog = alert.create();
                // The window flag is set before show, so the dialog is first displayed with it.
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alertDialog.show();

            }else{
                FancyToast.makeText(activity,activity.getString(R.string.gpx_recorder_empty_error),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
                // An active but empty recording is moved straight to Stopped, and the screen is
                // reset to match.
                FusedLocationService.getGpxRecorder().controlState(GpxRecorder.state.Stopped);
                resetUiToStopped();
            }
        }
    }

    /**
     * Asks for a file name, prefilled with title, and saves under GPX/Recordings in the app's
     * external files directory. On a clash it reopens with a numbered suffix appended to the typed
     * name. For example, typing "Walk" when Walk.gpx exists offers "Walk(2)"; if that also exists,
     * the next prompt offers "Walk(2)(3)".
     */
    private void setGpxTitle(String title) {
        MaterialDialog mDialog = new MaterialDialog(activity,MaterialDialog.getDEFAULT_BEHAVIOR());
        mDialog.title(R.string.gpx_recorder_finish_name,null);
        // material-dialogs input: plain text input type, at most 50 characters, callback on the
        // positive button, and empty input not allowed.
        DialogInputExtKt.input(mDialog, null, null, title, null, 1, 50,true,false, (materialDialog, charSequence) -> {
            // The path uses the typed text as is, with ".gpx" appended.
            File file = new File(activity.getExternalFilesDir(null) + "/GPX/Recordings/" + charSequence + ".gpx");
            if (file.exists()) {
                FancyToast.makeText(activity,activity.getString(R.string.gpx_recorder_already_exists_error),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
                trackNameIncrementer++;
                setGpxTitle(charSequence+"("+trackNameIncrementer+")");
            } else {
                // Once the name is free, the recorder writes the file and the screen returns to
                // the stopped look.
                FusedLocationService.getGpxRecorder().saveCurrentGpx(activity,charSequence.toString());
                resetUiToStopped();
            }
            return null;
        });
        // The positive button's own callback does nothing; the input callback above does the work.
        mDialog.positiveButton(R.string.ok,null,materialDialog -> null);

        mDialog.show();


    }

    /**
     * Needs a recorder that is not stopped and has at least one point. It suggests "Track n+1" for
     * n existing tracks (two tracks give "Track 3") and stamps the new track with the local time
     * when the name is confirmed.
     */
    private void addTrack() {
        if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Stopped){
            FancyToast.makeText(activity,activity.getString(R.string.gpx_not_recording_error),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
        }else{
            if(FusedLocationService.getGpxRecorder().getPoints()!=null && !FusedLocationService.getGpxRecorder().getPoints().isEmpty()){
                // Falls back to "Track 1" when the recorder returns no track list.
                String trackName = "Track 1";
                if(FusedLocationService.getGpxRecorder().getTracks()!=null){
                    trackName = "Track "+(FusedLocationService.getGpxRecorder().getTracks().size()+1);
                }


                MaterialDialog mDialog = new MaterialDialog(activity,MaterialDialog.getDEFAULT_BEHAVIOR());
                mDialog.title(R.string.gpx_recorder_layout_set_track_name,null);
                DialogInputExtKt.input(mDialog, null, null, trackName, null, 1, 50,true,false, (materialDialog, charSequence) -> {


                    Date date = Calendar.getInstance().getTime();
                    // HH is the 24-hour hour, so 14:05:00 formats as 14:05:00.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strTime = dateFormat.format(date);

                    FusedLocationService.getGpxRecorder().addTrack(charSequence.toString(),strTime);
                    // Refreshes so the track count includes the new track.
                    updateValues();
                    return null;
                });
                mDialog.positiveButton(R.string.ok,null,materialDialog -> null);

                mDialog.show();
            }else{
                FancyToast.makeText(activity,activity.getString(R.string.gpx_recorder_error_no_points_yet),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
            }
        }
    }



    /**
     * Needs a recorder that is not stopped, recorded points and a current fix in
     * FusedLocationService.Location. The name is prefilled with the whole distance so far: 3,400 m
     * gives "Km 3", or "Mi 2" since 3,400 × 0.00062137119 ≈ 2.11. The timestamp taken now becomes
     * the description, and the waypoint is created only once an icon is picked.
     */
    private void addWaypoint() {
        // Cleared first so the icon pick that follows creates a waypoint rather than editing one.
        waypointEditIcon=false;
        if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Stopped){
            FancyToast.makeText(activity,activity.getString(R.string.gpx_not_recording_error),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
        }else {
            if(FusedLocationService.getGpxRecorder().getPoints()!=null && !FusedLocationService.getGpxRecorder().getPoints().isEmpty()){
                if(FusedLocationService.Location==null){
                    FancyToast.makeText(activity,activity.getString(R.string.gpx_recorder_waypoint_error_no_location),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
                }else{


                    // This local shadows the field of the same name. The field is set only when
                    // the dialog result reaches addWaypointSelectIcon.
                    String waypointTitle = "Km "+ (int) (FusedLocationService.getGpxRecorder().getTotalDistance() * 0.001);
                    if(MapFragment.usemiles){
                        waypointTitle = "Mi "+ (int) (FusedLocationService.getGpxRecorder().getTotalDistance() * 0.00062137119);
                    }
                    Date date = Calendar.getInstance().getTime();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strTime = dateFormat.format(date);

                    MaterialDialog mDialog = new MaterialDialog(activity,MaterialDialog.getDEFAULT_BEHAVIOR());
                    mDialog.title(R.string.gpx_recorder_layout_set_waypoint_name,null);
                    DialogInputExtKt.input(mDialog, null, null, waypointTitle, null, 1, 50,true,false, (materialDialog, charSequence) -> {
                        // The typed name and the earlier timestamp go on to the icon step; nothing
                        // is added yet.
                        addWaypointSelectIcon(charSequence.toString(),strTime);
                        return null;
                    });
                    mDialog.positiveButton(R.string.ok,null,materialDialog -> null);

                    mDialog.show();




                }
            }else{
                FancyToast.makeText(activity,activity.getString(R.string.gpx_recorder_error_no_points_yet),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
            }
        }
    }



    /**
     * Stores the title and timestamp in fields and swaps the main buttons for the icon grid.
     * onCatClick finishes the add.
     */
    private void addWaypointSelectIcon(String title, String desc) {
        waypointEditIcon=false;
        GpxRecorderButtonsBox.setVisibility(View.INVISIBLE);
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        gpx_recorder_waypoints_grid.setVisibility(View.VISIBLE);
        gpxrecorder_layout_box.setVisibility(View.INVISIBLE);
        waypointTitle=title;
        waypointDesc=desc;
    }

    /**
     * Handles an icon pick in one of two modes chosen by waypointEditIcon. Edit mode changes the
     * symbol of the waypoint at waypointEditPosition in memory and in the database, updates the
     * form icon, returns to the edit form and reloads waypoints. Add mode creates a waypoint at
     * the current location with the staged title and description, then returns to the main
     * buttons.
     */
    private void onCatClick(AdapterView<?> parent, View v, final int position, long id) {

        Animate.buttonPressCallback(()->{

            if(waypointEditIcon){
                FusedLocationService.getGpxRecorder().getWaypoints().get(waypointEditPosition).setSymbol(CategoryList.get(position));
                // The queued lambda reads waypointEditPosition and the waypoint list when the
                // writer runs, not when the task is queued.
                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderWaypointsDb().updateSymbol(CategoryList.get(position),FusedLocationService.getGpxRecorder().getWaypoints().get(waypointEditPosition).getId()));

                // The form icon is rebuilt from the stored symbol, so it matches what was just
                // saved.
                waypoint_icon_edit.setImageDrawable(AppCompatResources.getDrawable(v.getContext(), GPXTools.ReturnDrawableWaypoint(FusedLocationService.getGpxRecorder().getWaypoints().get(waypointEditPosition).getSymbol())));
                gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
                waypointEditIcon=false;
                GpxRecorderTrackEdit.setVisibility(View.VISIBLE);
                // Reloads so the new symbol is drawn; the Pin view is passed along.
                FusedLocationService.getGpxRecorder().reloadWaypoints(Pin);

            }else{
                // The location is read at pick time, not when the name dialog opened.
                FusedLocationService.getGpxRecorder().addWaypoint(waypointTitle, waypointDesc, CategoryList.get(position), FusedLocationService.Location, this.Pin);
                GpxRecorderButtonsBox.setVisibility(View.VISIBLE);
                GpxRecorderContent_list.setVisibility(View.INVISIBLE);
                gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
                gpxrecorder_layout_box.setVisibility(View.INVISIBLE);
            }

        },v);


    }

    /**
     * Returns from the layout settings to the main buttons, also hiding the color selector and the
     * edit form, and leaves default-color mode set.
     */
    private void gpxLayoutSettingsClose() {
        trackEditColor=false;
        RecordingDefaultColorSelector.setVisibility(View.INVISIBLE);
        GpxRecorderTrackEdit.setVisibility(View.INVISIBLE);
        GpxRecorderButtonsBox.setVisibility(View.VISIBLE);
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
        gpxrecorder_layout_box.setVisibility(View.INVISIBLE);

    }

    /**
     * Shows only the layout settings box and resets the swatch mode to default-color, so a swatch
     * tap from here changes the default color.
     */
    private void gpxLayoutSettings() {
        trackEditColor=false;
        RecordingDefaultColorSelector.setVisibility(View.INVISIBLE);
        GpxRecorderTrackEdit.setVisibility(View.INVISIBLE);
        GpxRecorderButtonsBox.setVisibility(View.INVISIBLE);
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
        gpxrecorder_layout_box.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the swatch selector in default-color mode and highlights the swatch that matches the
     * saved preference, re-read on each pass. With "Default Recorder", no swatch is highlighted.
     */
    private void setDefaultTrackColor() {


        for(int a=0; a<ColorCircles.size();a++){
            String color = PreferencesInstance.getInstance().getPreferences(activity).getString("GPXRECORDER-DEFAULT-TRACK-COLOR","Default Recorder");
            if(ColorCircles.get(a).color.contains(color)){

                ColorCircles.get(a).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle_selected));
            }else{
                ColorCircles.get(a).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle));
            }
        }
        trackEditColor=false;
        RecordingDefaultColorSelector.setVisibility(View.VISIBLE);

    }

    /**
     * With at least one track, marks the tracks tab, hides the other panels and lists the
     * recorder's tracks; tapping an entry opens onRecorderTrackClick. With none, an error toast
     * appears and nothing else changes.
     */
    private void editTracks() {
        trackEditColor=false;
        if(FusedLocationService.getGpxRecorder().getTracks()!=null && !FusedLocationService.getGpxRecorder().getTracks().isEmpty()){

            GpxRecorderTrackEdit.setVisibility(View.INVISIBLE);
            RecordingDefaultColorSelector.setVisibility(View.INVISIBLE);
            gpxrecord_controls_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
            gpxrecord_manage_tracks_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_alt));
            gpxrecord_manage_waypoints_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));

            GpxRecorderButtonsBox.setVisibility(View.INVISIBLE);
            GpxRecorderContent_list.setVisibility(View.INVISIBLE);
            gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
            gpxrecorder_layout_box.setVisibility(View.INVISIBLE);

            // Placeholder texts; onRecorderTrackClick replaces them with the tapped track's
            // values.
            location_title_textInput.setText(R.string.gpx_recorder_track_edit_title);
            location_description_textInput.setText(R.string.gpx_recorder_track_edit_description);


            // A new adapter on every call, so titles edited through the form show when the list
            // returns.
            GpxRecorderTracks adapter = new GpxRecorderTracks(activity,R.layout.map_gpx_recorder_track_list_line, FusedLocationService.getGpxRecorder().getTracks());
            GpxRecorderContent_list.setAdapter(adapter);
            GpxRecorderContent_list.setOnItemClickListener(this::onRecorderTrackClick);

            GpxRecorderContent_list.setVisibility(View.VISIBLE);


        }else{
            FancyToast.makeText(activity,activity.getString(R.string.gpx_recorder_no_tracks_yet_error),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
        }
    }


    /**
     * Fills the shared edit form with the track at position and puts it in track mode, with the
     * track bottom box and track legends. The icon opens the swatch selector for this track. Save
     * writes the title and description to memory and the database, then returns to the track list.
     */
    private void onRecorderTrackClick(AdapterView<?> parent, View v, final int position, long id) {
        trackEditColor=false;
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        GpxRecorderTrackEdit.setVisibility(View.VISIBLE);
        waypoint_edit_bottom_box.setVisibility(View.INVISIBLE);
        track_edit_bottom_box.setVisibility(View.VISIBLE);

        // The inputs get resource strings here that are overwritten just below with the track's
        // own title and description; the legends keep theirs.
        location_title_textInput.setText(R.string.gpx_recorder_track_edit_title);
        location_description_textInput.setText(R.string.gpx_recorder_track_edit_description);
        location_title_legend.setText(R.string.gpx_recorder_track_edit_title);
        location_description_legend.setText(R.string.gpx_recorder_track_edit_description);

        location_title_textInput.setText(FusedLocationService.getGpxRecorder().getTracks().get(position).getTitle());

        // Each field hides the soft keyboard when it loses focus.
        location_title_textInput.setOnFocusChangeListener((v1, hasFocus) -> {
            if(!hasFocus) {
                hideKeyboard(v1);
            }
        });


        location_description_textInput.setText(FusedLocationService.getGpxRecorder().getTracks().get(position).getDescription());
        location_description_textInput.setOnFocusChangeListener((v2, hasFocus) -> {
            if(!hasFocus) {
                hideKeyboard(v2);
            }
        });
        // The form icon is tinted with the track's current color.
        location_icon.setColorFilter(GPXTools.GetColorInt(FusedLocationService.getGpxRecorder().getTracks().get(position).getColor(),1), PorterDuff.Mode.SRC_IN);

        // position is captured, so the color change targets the list entry at this index when the
        // icon is tapped.
        location_icon.setOnClickListener(view -> Animate.buttonPressCallback(()->trackEditColorSelector(FusedLocationService.getGpxRecorder().getTracks().get(position),position),location_icon));
        gpxrecorder_save_track_edit_button = inflatedView.findViewById(R.id.gpxrecorder_save_track_edit_button);
        gpxrecorder_save_track_edit_button.setOnClickListener(view -> Animate.buttonPressCallback(()->{
            // Each field is null-checked and written separately. The value and id are read into
            // locals now, so the queued database update does not depend on later edits.
            if(location_title_textInput.getText()!=null) {
                FusedLocationService.getGpxRecorder().getTracks().get(position).setTitle(location_title_textInput.getText().toString());
                long trackId = FusedLocationService.getGpxRecorder().getTracks().get(position).getId();
                String title = location_title_textInput.getText().toString();
                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateTitle(title,trackId));
            }

            if(location_description_textInput.getText()!=null){

                FusedLocationService.getGpxRecorder().getTracks().get(position).setDescription(location_description_textInput.getText().toString());
                long trackId = FusedLocationService.getGpxRecorder().getTracks().get(position).getId();
                String description = location_description_textInput.getText().toString();
                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateDescription(description,trackId));
            }


            // Rebuilds the list so the edited title shows.
            editTracks();

        },gpxrecorder_save_track_edit_button));
    }


    /**
     * Highlights the swatch whose name contains the track's color. It then puts the shared swatch
     * handler into track-edit mode for this entity and list position, and shows the selector.
     */
    private void trackEditColorSelector(EntityGpxRecorderTracks track, int position) {
        for(int a=0; a<ColorCircles.size();a++){

            if(ColorCircles.get(a).color.contains(track.getColor())){

                ColorCircles.get(a).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle_selected));
            }else{
                ColorCircles.get(a).image.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.map_gpx_track_color_circle));
            }
        }

        // The position, flag and entity are all set before the selector becomes visible, because a
        // swatch tap reads them.
        editTrackPosition=position;

        trackEditColor=true;
        trackEditColorDB = track;
        RecordingDefaultColorSelector.setVisibility(View.VISIBLE);


    }

    /**
     * Hides the soft keyboard of the window that holds v.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * With at least one waypoint, marks the waypoints tab, hides every other panel and lists the
     * recorder's waypoints; tapping an entry opens onRecorderWaypointClick. With none, an error
     * toast appears and nothing else changes.
     */
    private void editWaypoints() {
        trackEditColor=false;
        if(FusedLocationService.getGpxRecorder().getWaypoints()!=null && !FusedLocationService.getGpxRecorder().getWaypoints().isEmpty()){

            gpxrecord_controls_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
            gpxrecord_manage_tracks_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
            gpxrecord_manage_waypoints_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_alt));

            GpxRecorderButtonsBox.setVisibility(View.INVISIBLE);
            GpxRecorderContent_list.setVisibility(View.INVISIBLE);
            gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
            gpxrecorder_layout_box.setVisibility(View.INVISIBLE);
            GpxRecorderTrackEdit.setVisibility(View.INVISIBLE);
            RecordingDefaultColorSelector.setVisibility(View.INVISIBLE);


            // A new adapter on every call, so edits and deletions show when the list returns.
            GpxRecorderWaypoints adapter = new GpxRecorderWaypoints(activity,R.layout.map_gpx_recorder_waypoint_list, FusedLocationService.getGpxRecorder().getWaypoints());
            GpxRecorderContent_list.setAdapter(adapter);
            GpxRecorderContent_list.setOnItemClickListener(this::onRecorderWaypointClick);

            GpxRecorderContent_list.setVisibility(View.VISIBLE);


        }else{
            FancyToast.makeText(activity,activity.getString(R.string.gpx_recorder_no_waypoints_yet_error),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
        }
    }

    /**
     * Returns to the main-buttons tab, clears both edit modes, marks the controls tab as active
     * and hides every other panel.
     */
    private void ControlsMode() {
        trackEditColor=false;
        waypointEditIcon=false;
        gpxrecord_controls_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box_alt));
        gpxrecord_manage_tracks_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));
        gpxrecord_manage_waypoints_button.setBackground(AppCompatResources.getDrawable(activity,R.drawable.button_box));

        GpxRecorderTrackEdit.setVisibility(View.INVISIBLE);
        GpxRecorderButtonsBox.setVisibility(View.VISIBLE);
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        gpx_recorder_waypoints_grid.setVisibility(View.INVISIBLE);
        gpxrecorder_layout_box.setVisibility(View.INVISIBLE);
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        RecordingDefaultColorSelector.setVisibility(View.INVISIBLE);

    }

    /**
     * Reuses the edit form in waypoint mode, with the waypoint bottom box, waypoint legends,
     * symbol drawable, title and description. The icon opens the icon grid in edit mode. Save
     * writes the title and description, reloads waypoints and returns to the list. Delete removes
     * the waypoint, then shows the main buttons if none remain or the list otherwise.
     */
    private void onRecorderWaypointClick(AdapterView<?> parent, View v, final int position, long id) {
        trackEditColor=false;
        GpxRecorderContent_list.setVisibility(View.INVISIBLE);
        GpxRecorderTrackEdit.setVisibility(View.VISIBLE);
        track_edit_bottom_box.setVisibility(View.INVISIBLE);
        waypoint_edit_bottom_box.setVisibility(View.VISIBLE);
        location_title_legend.setText(R.string.gpx_recorder_waypoint_edit_title);
        location_description_legend.setText(R.string.gpx_recorder_waypoint_edit_description);


        waypoint_icon_edit.setImageDrawable(AppCompatResources.getDrawable(v.getContext(), GPXTools.ReturnDrawableWaypoint(FusedLocationService.getGpxRecorder().getWaypoints().get(position).getSymbol())));

        location_title_textInput.setText(FusedLocationService.getGpxRecorder().getWaypoints().get(position).getTitle());
        location_description_textInput.setText(FusedLocationService.getGpxRecorder().getWaypoints().get(position).getDescription());


        // Edit mode and the index are set before the grid appears, so onCatClick updates this
        // waypoint instead of adding one.
        waypoint_icon_edit.setOnClickListener(view -> Animate.buttonPressCallback(()-> {
            waypointEditIcon =true;
            waypointEditPosition= position;
            GpxRecorderTrackEdit.setVisibility(View.INVISIBLE);
            gpx_recorder_waypoints_grid.setVisibility(View.VISIBLE);
        },waypoint_icon_edit));


        gpxrecorder_save_waypoint_edit_button.setOnClickListener(view -> Animate.buttonPressCallback(()->{
            // Each field is null-checked and written separately, with its value and id read into
            // locals before the database update is queued.
            if(location_title_textInput.getText()!=null) {
                FusedLocationService.getGpxRecorder().getWaypoints().get(position).setTitle(location_title_textInput.getText().toString());
                long waypointId = FusedLocationService.getGpxRecorder().getWaypoints().get(position).getId();
                String title = location_title_textInput.getText().toString();
                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderWaypointsDb().updateTitle(title,waypointId));
            }

            if(location_description_textInput.getText()!=null){

                FusedLocationService.getGpxRecorder().getWaypoints().get(position).setDescription(location_description_textInput.getText().toString());
                long waypointId = FusedLocationService.getGpxRecorder().getWaypoints().get(position).getId();
                String description = location_description_textInput.getText().toString();
                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderWaypointsDb().updateDescription(description,waypointId));
            }
            // Reloads waypoints with the new text before going back to the list.
            FusedLocationService.getGpxRecorder().reloadWaypoints(Pin);
            editWaypoints();

        },gpxrecorder_save_waypoint_edit_button));


        // Removes the waypoint from the recorder's list by index and queues the database delete by
        // id.
        gpxrecorder_save_waypoint_delete_button.setOnClickListener(view -> Animate.buttonPressCallback(()->{
            // The id is taken now, the list entry is removed before the database write runs
            long waypointId = FusedLocationService.getGpxRecorder().getWaypoints().get(position).getId();
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderWaypointsDb().deleteById(waypointId));
            FusedLocationService.getGpxRecorder().getWaypoints().remove(position);
            FusedLocationService.getGpxRecorder().reloadWaypoints(Pin);
            // With no waypoints left, the list view would be empty, so the main buttons are shown
            // instead.
            if(FusedLocationService.getGpxRecorder().getWaypoints().isEmpty()){
                ControlsMode();
            }else{
                editWaypoints();
            }


        },gpxrecorder_save_waypoint_delete_button));


    }

    /**
     * Enters rewind-cut mode: hides the normal content and buttons, shows the rewind bar, and lets
     * the slider move the recorder's rewind point. Toasts cover a stopped recorder and one with no
     * points. The slider spans 0 to the point count and starts at the end, so on a 120-point
     * recording, dragging to 100 calls rewindTrackTo(100).
     */
    private void trackCut() {

        if(FusedLocationService.getGpxRecorder().getState()==GpxRecorder.state.Stopped){
            FancyToast.makeText(activity, activity.getString(R.string.gpx_recorder_rewind_error_not_recording),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
        }else if(FusedLocationService.getGpxRecorder().getPoints()!=null && !FusedLocationService.getGpxRecorder().getPoints().isEmpty()){
            SeekBar gpxrecorder_rewind_slider = inflatedView.findViewById(R.id.gpxrecorder_rewind_slider);
            // The recorder gets the slider before its range and start position are set here.
            FusedLocationService.getGpxRecorder().loadRewindPoints(activity,gpxrecorder_rewind_slider);

            GpxRecorderContent.setVisibility(View.INVISIBLE);
            GpxRecorderButtons.setVisibility(View.INVISIBLE);
            // close checks this visibility to decide whether a cut is still pending and must be
            // cancelled.
            gpx_recorder_rewind.setVisibility(View.VISIBLE);

            gpxrecorder_rewind_slider.setMax(FusedLocationService.getGpxRecorder().getPoints().size());
            gpxrecorder_rewind_slider.setProgress(FusedLocationService.getGpxRecorder().getPoints().size());
            gpxrecorder_rewind_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic progress changes are ignored; only user drags call
                    // rewindTrackTo.
                    if(fromUser){
                        FusedLocationService.getGpxRecorder().rewindTrackTo(progress);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }else{
            FancyToast.makeText(activity, activity.getString(R.string.gpx_recorder_error_no_points_yet),FancyToast.LENGTH_LONG,FancyToast.ERROR,false).show();
        }
    }

    /**
     * Restores normal mode, then has the recorder commit the cut.
     */
    private void saveRewind() {
        GpxRecorderContent.setVisibility(View.VISIBLE);
        GpxRecorderButtons.setVisibility(View.VISIBLE);
        gpx_recorder_rewind.setVisibility(View.INVISIBLE);
        FusedLocationService.getGpxRecorder().saveTrackRewindCut();
    }

    /**
     * Restores normal mode, then has the recorder cancel the cut, which is the same step close
     * takes when the bar is still up.
     */
    private void cancelRewind() {
        GpxRecorderContent.setVisibility(View.VISIBLE);
        GpxRecorderButtons.setVisibility(View.VISIBLE);
        gpx_recorder_rewind.setVisibility(View.INVISIBLE);
        FusedLocationService.getGpxRecorder().cancelTrackRewindCut();
    }

    /**
     * Calls the recorder's cutOnMyLocation and changes no view, so the rewind bar stays up until
     * it is saved or cancelled.
     */
    private void cutOnMyLocation() {
        FusedLocationService.getGpxRecorder().cutOnMyLocation();
    }


}
