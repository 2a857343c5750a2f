/*
 * Builds and drives a GPX file manager panel that is inflated into a host view group and lists the
 * GPX manager's parsed files. The first call to show inflates the layout, wires every button and
 * the list's row click handler, and copies the parsed files into a local list that backs the
 * adapter. A row click fills the shared selection fields, which the delete, share, tracks, routes
 * and waypoints actions then read. Leaving for tracks, routes, waypoints or settings detaches the
 * view and nulls it, so the next show rebuilds everything. notifyDataChanged, hideReloading and
 * showBusyMessage update the panel from outside as the manager's files or reload state change.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View references live in fields so that the listeners built in show and the public update methods
 * all reach the same widgets. They stay assigned after the view is detached, so checks such as
 * dialog_back != null or Open != null only tell whether show has ever run.
 */
public class GpxBoxRoot {
    private final MapInstance mapInstance;
    private final GpxBoxInterface gpxBoxInterface;
    private final ViewGroup toAttachBoxes;
    /**
     * Inner box that is made invisible and then faded in each time show attaches the view.
     */
    private ConstraintLayout dialogBox;
    /**
     * routes_button is looked up by the layout id waypoints_button, and waypoints_button by
     * show_button. Each field is named for the action its listener starts, not for its id.
     */
    private ConstraintLayout routes_button;
    private ConstraintLayout tracks_button;
    private ConstraintLayout waypoints_button;
    private ConstraintLayout delete_button;
    private ConstraintLayout share_button;
    /**
     * Open, Close and Settings are bound to button_1, button_2 and button_3. A click on any one
     * restyles all three so that only the pressed one gets a selected background.
     */
    private ConstraintLayout Open;
    private ConstraintLayout Close;
    private ConstraintLayout Settings;
    private ConstraintLayout dialog_back;
    private ConstraintLayout dialog_content;
    private ListView GpxBoxFilesList;


    private ConstraintLayout hide_show_all;
    private ConstraintLayout delete_all;
    private AppCompatImageView hide_all_icon;
    private AppCompatTextView hide_show_all_text;

    private View inflatedView;

    private ConstraintLayout widget_details_box;
    private AppCompatTextView distance_text;
    private AppCompatTextView tracks_waypoint_count_text;
    /**
     * The list the adapter was built with. Later updates clear and refill this same instance so
     * the adapter keeps seeing it.
     */
    private List<GpxFile> loadedGpxFiles;
    private GpxFilesAdapter gpxFilesAdapter;
    /**
     * Adapter position of the last clicked row. It is passed with selectedGpxFile to the tracks,
     * routes and waypoints screens, and deleteSelectedGPX uses it to find the neighbouring row.
     */
    private int selectedGpxFilePosition = 0;
    /**
     * Null until a row click sets it, and replaced by every later row click. Delete, share and the
     * three detail buttons do nothing or show a toast while it is null.
     */
    private GpxFile selectedGpxFile;
    private AppCompatImageView minimize;
    private AppCompatTextView no_file_yet_message;
    private ProgressBar loading_spinner;
    /**
     * True when no parsed file reports getState() true. It chooses between the show all and hide
     * all icon and text, and the toggle flips it.
     */
    private boolean allHidden = true;
    /**
     * Kept false during the automatic row click inside show so the map does not move then. It is
     * set true afterwards, so later row clicks animate the map to the chosen file's bounding box.
     */
    private boolean firstTrackClicked = false;
    private ConstraintLayout list_options_box;
    private SwitchMaterial revert_orientation_switch;
    /**
     * True while toggleMinimize has the panel collapsed. show and closeBox reset it.
     */
    boolean minimized = false;
    private Space left_space;

    /**
     * Only stores the dependencies. No view exists until show is called.
     */
    public GpxBoxRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxBoxInterface gpxBoxInterface){
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    /**
     * initFile is the adapter position clicked automatically when the list is not empty. It goes
     * to getView and the list's item click without a bounds check, so callers pass a position
     * inside the parsed list.
     */
    public void show(final int initFile){
        // The first branch inflates and wires everything. The else branch reuses the view that is
        // still held.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_root, this.toAttachBoxes, false);

            no_file_yet_message = inflatedView.findViewById(R.id.no_file_yet_message);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);

            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);

            left_space = inflatedView.findViewById(R.id.left_space);
            GpxBoxFilesList = inflatedView.findViewById(R.id.appsGrid);
            loading_spinner = inflatedView.findViewById(R.id.loading_spinner);

            list_options_box = inflatedView.findViewById(R.id.list_options_box);
            tracks_waypoint_count_text = inflatedView.findViewById(R.id.tracks_waypoint_count_text);
            distance_text = inflatedView.findViewById(R.id.distance_text);


            delete_button = inflatedView.findViewById(R.id.delete_button);
            // Each button hands its action, together with the pressed view, to
            // Animate.buttonPressCallback instead of running it directly.
            delete_button.setOnClickListener((View view) ->{
                Animate.buttonPressCallback(this::deleteSelectedGPX,delete_button);
            });

            share_button = inflatedView.findViewById(R.id.share_button);
            share_button.setOnClickListener((View view) ->{
                Animate.buttonPressCallback(this::shareSelectedGPX,share_button);
            });

            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener((View view) ->{
                Animate.buttonPressCallback(this::toggleMinimize,minimize);
            });

            //Show hide all settings
            {
                hide_show_all = inflatedView.findViewById(R.id.hide_show_all);
                hide_all_icon = inflatedView.findViewById(R.id.hide_all_icon);
                hide_show_all_text = inflatedView.findViewById(R.id.hide_show_all_text);

                revert_orientation_switch = inflatedView.findViewById(R.id.revert_orientation_switch);

                // The flag is reset to true only when files exist, and any file whose getState()
                // is true then clears it. Example: states false, true, false leave allHidden
                // false, so the hide all label is shown. With no files the earlier value is kept.
                if (!mapInstance.getGpxManager().getParsedGPXs().isEmpty()) allHidden = true;
                for (GpxFile GpxFile : mapInstance.getGpxManager().getParsedGPXs()){
                    if (GpxFile.getState())allHidden = false;
                }

                if (allHidden){
                    hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                    hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                }else{
                    hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                    hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                }

                // Switches every file's state through the manager, flips the flag and swaps the
                // icon and text. The adapter is then refreshed so each row reflects the new state.
                hide_show_all.setOnClickListener((View view) ->{
                    Animate.buttonPressCallback(() ->{
                        if (allHidden){
                            mapInstance.getGpxManager().setAllGpxState(true);
                            allHidden = false;
                            hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                            hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                        }else{
                            mapInstance.getGpxManager().setAllGpxState(false);
                            allHidden = true;
                            hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                            hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                        }
                        if (gpxFilesAdapter!= null)gpxFilesAdapter.notifyDataSetChanged();
                    }, hide_show_all);
                });
            }

            // Asks the GPX manager to delete all files. The local list is not changed here.
            delete_all = inflatedView.findViewById(R.id.delete_all);
            delete_all.setOnClickListener((View view) ->{
                Animate.buttonPressCallback(() -> mapInstance.getGpxManager().deleteAllGpxFiles(), delete_all);
            });


            tracks_button = inflatedView.findViewById(R.id.tracks_button);
            tracks_button.setOnClickListener((View view) ->{
                // When no file is selected or it has no tracks, the click does nothing, not even
                // the press animation. The inner callback checks the selection again before
                // acting.
                if (selectedGpxFile != null && !selectedGpxFile.getTracks().isEmpty()){
                    Animate.buttonPressCallback(() -> {
                        if (selectedGpxFile != null) {
                            if (selectedGpxFile.getTracks().isEmpty()){
                                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.gpx_manager_no_tracks_warning), Toast.LENGTH_SHORT).show();
                            } else {
                                // The view is removed and nulled before the hand-off, so the next
                                // show inflates and wires a fresh layout.
                                toAttachBoxes.removeView(inflatedView);
                                inflatedView = null;
                                gpxBoxInterface.startTracks(selectedGpxFile ,selectedGpxFilePosition);
                            }
                        }
                    },tracks_button);
                }
            });

            routes_button = inflatedView.findViewById(R.id.waypoints_button);
            routes_button.setOnClickListener((View view) ->{
                // Same rule as the tracks button, applied to routes. A file with no routes makes
                // the click do nothing.
                if (selectedGpxFile != null && !selectedGpxFile.getRoutes().isEmpty()){
                    Animate.buttonPressCallback(() -> {
                        if (selectedGpxFile != null) {
                            if (selectedGpxFile.getRoutes().isEmpty()){
                                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.gpx_manager_no_routes_warning), Toast.LENGTH_SHORT).show();
                            } else {
                                toAttachBoxes.removeView(inflatedView);
                                inflatedView = null;
                                gpxBoxInterface.startRoutes(selectedGpxFile ,selectedGpxFilePosition);
                            }
                        }
                    },routes_button);
                }
            });

            waypoints_button = inflatedView.findViewById(R.id.show_button);
            // Unlike tracks and routes, this button always plays the press animation and shows a
            // toast when the selected file has no waypoints.
            waypoints_button.setOnClickListener((View view) ->{
                Animate.buttonPressCallback(() -> {
                    if (selectedGpxFile != null){
                        if (selectedGpxFile.getWaypoints().isEmpty()){
                            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.gpx_manager_no_waypoint_warning),Toast.LENGTH_SHORT).show();
                        } else{
                            toAttachBoxes.removeView(inflatedView);
                            inflatedView = null;
                            gpxBoxInterface.startWaypoints(selectedGpxFile ,selectedGpxFilePosition);
                        }
                    }
                },waypoints_button);
            });

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            Open = inflatedView.findViewById(R.id.button_1);
            Open.setOnClickListener((View view) ->{
                // The is_landscape boolean resource selects left, center and right drawables in
                // landscape, and top, center and bottom ones in portrait.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    // Settings and Close are assigned later in show. That is fine here, because
                    // this listener only runs on a click after show has finished.
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(this::importGPX,Open);
            });

            Close = inflatedView.findViewById(R.id.button_2);
            Close.setOnClickListener((View view) ->{
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(this::closeBox,Close);
            });

            Settings = inflatedView.findViewById(R.id.button_3);
            Settings.setOnClickListener((View view) ->{
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    Settings.setBackgroundResource(R.drawable.dialog_button_selected_center);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Settings.setBackgroundResource(R.drawable.dialog_button_selected_center);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(this::startSettings,Settings);
            });

            // A new list and adapter are built on every rebuild, filled from the manager's parsed
            // files when there are any.
            loadedGpxFiles = new ArrayList<>();
            if (mapInstance.getGpxManager().getParsedGPXs()!= null && !mapInstance.getGpxManager().getParsedGPXs().isEmpty())loadedGpxFiles.addAll(mapInstance.getGpxManager().getParsedGPXs());
            gpxFilesAdapter = new GpxFilesAdapter(mapInstance.getContext(), R.layout.gpxbox_root_file_list_item, loadedGpxFiles,mapInstance);
            GpxBoxFilesList.setAdapter(gpxFilesAdapter);
            // Both flags are reset so the automatic first click does not move the map and the
            // panel starts expanded.
            firstTrackClicked = false;
            minimized = false;

            // Row click handler: it sets the selection, rebinds the revert switch to the new file,
            // and refreshes the date, counts and button alpha. Any exception inside is caught and
            // ignored.
            GpxBoxFilesList.setOnItemClickListener((parent, selectedView, position, arg3) -> {
                try {
                    // The old listener is removed before setChecked, so syncing the switch to the
                    // new file does not call invertGpxState. A listener bound to the new selection
                    // is then attached.
                    revert_orientation_switch.setOnCheckedChangeListener(null);
                    selectedGpxFile = (GpxFile) parent.getItemAtPosition(position);
                    revert_orientation_switch.setChecked(selectedGpxFile.getIsReverted());
                    revert_orientation_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        // Event files cannot be reverted. A toast is shown, the switch is set back
                        // and the manager is not told.
                        if (selectedGpxFile != null && selectedGpxFile.getType() == GpxFile.gpxType.event){
                            // Acts only when the state really differs. Resetting the switch
                            // re-enters this listener with isChecked equal to getIsReverted(), so
                            // the second pass does nothing and no loop occurs.
                            if (isChecked != selectedGpxFile.getIsReverted()) {
                                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.event_mode_not_available), Toast.LENGTH_SHORT).show();
                                compoundButton.setChecked(selectedGpxFile.getIsReverted());
                            }
                        } else {
                            // For a non-event file the flag is stored on the file and the manager
                            // is told to invert its state.
                            selectedGpxFile.setReverted(isChecked);
                            mapInstance.getGpxManager().invertGpxState(selectedGpxFile, isChecked);
                        }
                    });
                    selectedGpxFilePosition = position;

                    // Skipped during the automatic click in show, because firstTrackClicked is
                    // still false then.
                    if (firstTrackClicked){
                        mapInstance.getMapAnimator().animateToBoundingBox(selectedGpxFile.getBoundingBox(),false);
                    }
                    // Despite its name, this view receives the file's creation date. The counts go
                    // into distance_text below.
                    tracks_waypoint_count_text = inflatedView.findViewById(R.id.tracks_waypoint_count_text);

                    //Get creation date
                    {
                        // Stays empty if reading the attributes throws, so the view is cleared in
                        // that case.
                        String date = "";
                        File file = new File(selectedGpxFile.getFilePath());

                        // From API 26 the NIO creation time is read and formatted by Conversions
                        // in 12 or 24 hour style according to preferences. Older versions fall
                        // back to lastModified and Date.toString.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Path pathToFile = file.toPath();
                                BasicFileAttributes attributes = Files.readAttributes(pathToFile, BasicFileAttributes.class);
                                FileTime creationTime = attributes.creationTime();
                                date = Conversions.getDateFromLongMs(creationTime.toMillis(), mapInstance.getPreferencesManagerMap().isClock24h());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            date = new Date(file.lastModified()).toString();
                        }

                        tracks_waypoint_count_text.setText(date);
                    }

                    // Empty routes or tracks dim their button to 0.3 alpha. Clicks on a dimmed
                    // button do nothing, because of the checks in their listeners.
                    if (!selectedGpxFile.getRoutes().isEmpty()){
                        routes_button.setAlpha(1);
                    }else{
                        routes_button.setAlpha(0.3f);
                    }

                    if (!selectedGpxFile.getTracks().isEmpty()){
                        tracks_button.setAlpha(1);
                    }else{
                        tracks_button.setAlpha(0.3f);
                    }

                    // Two lines: the total distance in miles or metric according to the
                    // preference, then the counts. Example: 2 tracks, 0 routes and 5 waypoints
                    // give the tracks label, ": 2", three spaces, the routes label, ": 0", three
                    // spaces, the waypoints label, ": 5".
                    distance_text.setText(Conversions.distanceFromMetersToString(selectedGpxFile.getTotalDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true) + "\n" + mapInstance.getContext().getString(R.string.gpx_manager_tracks) + ": " + selectedGpxFile.getTracks().size() + "   " + mapInstance.getContext().getString(R.string.gpx_manager_routes) + ": " + selectedGpxFile.getRoutes().size() + "   " + mapInstance.getContext().getString(R.string.gpx_manager_waypoints) + ": " + selectedGpxFile.getWaypoints().size()) ;
                }catch (Exception e){

                }
            });

            // With files present, the requested file is selected as if tapped.
            if (!loadedGpxFiles.isEmpty()) {
                //If there is data, show the requested file
                {
                    // Runs the row handler above while firstTrackClicked is still false, so the
                    // map stays put. The views passed in are freshly made by getView, not rows
                    // shown in the list.
                    GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(initFile, null, null), initFile, initFile);
                    GpxBoxFilesList.getAdapter().getView(initFile, null, null).setActivated(true);
                    GpxBoxFilesList.setItemChecked(initFile,true);
                    // Scrolls to selectedGpxFilePosition, which the click just set to initFile.
                    GpxBoxFilesList.setSelectionFromTop(selectedGpxFilePosition,0);
                    firstTrackClicked = true;
                }
            }
        }else{
            // Reuse path: the panel is expanded if collapsed, then the view is removed so the
            // addView below does not add a child that already has a parent, which Android rejects
            // with an IllegalStateException.
            if (minimized)toggleMinimize();
            toAttachBoxes.removeView(inflatedView);
        }

        // Empty list: details, hide all and delete all are hidden and the no-file message is
        // shown. Otherwise the reverse.
        if (loadedGpxFiles.isEmpty()){
            widget_details_box.setVisibility(View.INVISIBLE);
            no_file_yet_message.setVisibility(View.VISIBLE);
            hide_show_all.setVisibility(View.INVISIBLE);
            delete_all.setVisibility(View.INVISIBLE);
        }else{
            widget_details_box.setVisibility(View.VISIBLE);
            no_file_yet_message.setVisibility(View.INVISIBLE);
            hide_show_all.setVisibility(View.VISIBLE);
            delete_all.setVisibility(View.VISIBLE);
        }

        // The box is hidden before attaching. The posted task then starts a 150 ms fade-in with no
        // repeat and makes it visible.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);

        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

        // While the manager is reloading, meaning its reload list is not empty or pendingReload is
        // set, the list, options and Open button are hidden and a spinner with a please-wait text
        // is shown. hideReloading undoes this.
        if (!mapInstance.getGpxManager().getReloadGPX().isEmpty() || mapInstance.getGpxManager().pendingReload){
            list_options_box.setVisibility(View.INVISIBLE);
            Open.setVisibility(View.GONE);
            widget_details_box.setVisibility(View.INVISIBLE);
            GpxBoxFilesList.setVisibility(View.INVISIBLE);
            no_file_yet_message.setVisibility(View.VISIBLE);
            no_file_yet_message.setText(mapInstance.getContext().getString(R.string.gpx_manager_reloading_files_please_wait));
            loading_spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the panel first, then calls openGPX on the map instance's callbacks interface.
     */
    private void importGPX(){
        closeBox();
        mapInstance.getCallbacksInterface().openGPX();
    }

    /**
     * Does nothing when no view is held, so repeated calls are harmless. Otherwise it detaches and
     * nulls the view, tells gpxBoxInterface, and clears minimized.
     */
    public void closeBox(){
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.closeBox();
            minimized = false;
        }
    }

    /**
     * Event files are refused with a toast. Any other file is queued for deletion in the manager,
     * removed from the local list, and a neighbour row is selected.
     */
    private void deleteSelectedGPX(){
        if (selectedGpxFile != null){
            if (selectedGpxFile.getType() == GpxFile.gpxType.event){
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.event_mode_not_available), Toast.LENGTH_SHORT).show();
            }else {
                // Index of the row above the deleted one. Example: deleting position 3 gives 2,
                // and that row keeps its index after the removal. Deleting position 0 gives -1 and
                // goes to the else branch.
                final int previousPositon = selectedGpxFilePosition - 1;
                // The manager only queues the deletion, while the local list drops the file at
                // once so the row disappears now.
                mapInstance.getGpxManager().queueDeleteGpxAction(selectedGpxFile);
                loadedGpxFiles.remove(selectedGpxFile);
                gpxFilesAdapter.notifyDataSetChanged();
                // The row above is clicked, checked, activated and scrolled to the top.
                // firstTrackClicked is set, so the map moves to it.
                if (previousPositon >= 0) {
                    GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(previousPositon, null, null), previousPositon, GpxBoxFilesList.getItemIdAtPosition(previousPositon));
                    GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(previousPositon, null, null), previousPositon, previousPositon);
                    GpxBoxFilesList.getAdapter().getView(previousPositon, null, null).setActivated(true);
                    GpxBoxFilesList.setItemChecked(previousPositon, true);
                    GpxBoxFilesList.setSelectionFromTop(previousPositon, 0);
                    firstTrackClicked = true;
                } else {
                    // When the first row was deleted, the new first row is clicked if the list
                    // holds more than one child view. Otherwise the selection is cleared and the
                    // empty state is shown.
                    if (GpxBoxFilesList.getChildCount() > 1) {
                        GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(0, null, null), 0, 0);
                    } else {
                        selectedGpxFile = null;
                        widget_details_box.setVisibility(View.INVISIBLE);
                        no_file_yet_message.setVisibility(View.VISIBLE);
                        hide_show_all.setVisibility(View.INVISIBLE);
                        delete_all.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Event files are refused with a toast. Other files are shared through a chooser with a
     * FileProvider content URI, whose authority is the package name plus ".provider".
     */
    private void shareSelectedGPX(){
        if (selectedGpxFile != null) {
            if (selectedGpxFile.getType() == GpxFile.gpxType.event){
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.event_mode_not_available), Toast.LENGTH_SHORT).show();
            }else {
                File file = new File(selectedGpxFile.getFilePath());
                Intent intent = new Intent(Intent.ACTION_SEND);
                Uri uri = FileProvider.getUriForFile(mapInstance.getContext(), mapInstance.getContext().getPackageName() + ".provider", file);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooser = Intent.createChooser(intent, mapInstance.getContext().getString(R.string.share_file_with));
                // Read and write URI permission is granted to each package whose activity resolves
                // the chooser intent, before the chooser starts.
                List<ResolveInfo> resInfoList = mapInstance.getContext().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mapInstance.getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                mapInstance.getContext().startActivity(chooser);
            }
        }
    }

    /**
     * Closes the panel, then animates the map to the selected file's bounding box. It does nothing
     * when no file is selected.
     */
    private void showOnMap(){
        if (selectedGpxFile != null) {
            closeBox();
            mapInstance.getMapAnimator().animateToBoundingBox(selectedGpxFile.getBoundingBox(), false);
        }
    }

    /**
     * Detaches and nulls the view like the tracks hand-off, then opens the GPX options.
     * gpxBoxInterface.closeBox is not called on this path.
     */
    private void startSettings(){
        toAttachBoxes.removeView(inflatedView);
        inflatedView = null;
        gpxBoxInterface.startGpxOptions();
    }

    /**
     * Posts its work through the map instance's main thread handler. A null dialog_back means show
     * never ran, and then nothing changes.
     */
    public void notifyDataChanged(){
        mapInstance.getMainThreadHandler().post(() -> {
            if (dialog_back  != null) {
                // Clears and refills the same instance the adapter holds, then notifies the
                // adapter so it redraws.
                loadedGpxFiles.clear();
                if (gpxFilesAdapter != null) {
                    if (mapInstance.getGpxManager().getParsedGPXs() != null && !mapInstance.getGpxManager().getParsedGPXs().isEmpty()){
                        loadedGpxFiles.addAll(mapInstance.getGpxManager().getParsedGPXs());
                        gpxFilesAdapter.notifyDataSetChanged();

                        // When nothing is selected yet, row 0 is clicked after 120 ms. The click
                        // uses getChildAt(0), the list's first row view, rather than a view made
                        // by the adapter.
                        if (selectedGpxFile == null) {
                            GpxBoxFilesList.postDelayed(() -> {
                                if (dialog_back != null) {
                                    if (GpxBoxFilesList != null) {
                                        GpxBoxFilesList.performItemClick(GpxBoxFilesList.getChildAt(0), 0, GpxBoxFilesList.getAdapter().getItemId(0));
                                        widget_details_box.setVisibility(View.VISIBLE);
                                        no_file_yet_message.setVisibility(View.INVISIBLE);
                                        hide_show_all.setVisibility(View.VISIBLE);
                                        delete_all.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 120);
                        }
                    }else {
                        gpxFilesAdapter.notifyDataSetChanged();
                        widget_details_box.setVisibility(View.INVISIBLE);
                        no_file_yet_message.setVisibility(View.VISIBLE);
                        hide_show_all.setVisibility(View.INVISIBLE);
                        delete_all.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Toggles between collapsed and expanded. Collapsing swaps the icon, hides the details, Open
     * and Settings, and makes the backdrop non-clickable and transparent. Expanding reverses all
     * of this.
     */
    private void toggleMinimize(){
        if (!minimized) {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            Settings.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            // Landscape collapse hides left_space and raises right_space's horizontal weight from
            // 3 to 120, so right_space takes a far larger share of the chain.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet con = new ConstraintSet();
                // ConstraintSet.clone copies the layout's current constraints and applyTo writes
                // the edited copy back. Each of the three nested layouts therefore needs its own
                // set.
                con.clone(((ConstraintLayout) dialog_back));
                con.setHorizontalWeight(R.id.right_space, 120);
                con.applyTo(((ConstraintLayout) dialog_back));
            } else {
                // Portrait collapse gives top_space weight 90 and the bottom, left and right
                // spacers weight 0, so nearly all free space goes above the box. Expanding
                // restores all four to 1.
                ConstraintSet con = new ConstraintSet();
                con.clone(((ConstraintLayout) dialog_back));
                con.setVerticalWeight(R.id.top_space, 90);
                con.setVerticalWeight(R.id.bottom_space, 0);
                con.setHorizontalWeight(R.id.left_space, 0);
                con.setHorizontalWeight(R.id.right_space, 0);
                con.applyTo(((ConstraintLayout) dialog_back));

                {
                    ConstraintSet con_btn = new ConstraintSet();
                    con_btn.clone(((ConstraintLayout) dialogBox));
                    // Button row weight 18 when collapsed, against 26 when expanded. Title and
                    // options go from 7 to 8.
                    con_btn.setVerticalWeight(R.id.Buttons, 18);
                    con_btn.applyTo(((ConstraintLayout) dialogBox));
                }

                {
                    ConstraintSet con_content = new ConstraintSet();
                    con_content.clone(((ConstraintLayout) dialog_content));
                    con_content.setVerticalWeight(R.id.dialog_title, 8);
                    con_content.setVerticalWeight(R.id.list_options_box, 8);
                    con_content.applyTo(((ConstraintLayout) dialog_content));
                }
            }
        }else{
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            // Details are shown again only when the empty message is hidden, so expanding an empty
            // panel keeps them hidden.
            if (no_file_yet_message.getVisibility() != View.VISIBLE)widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            Settings.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet con = new ConstraintSet();
                con.clone(((ConstraintLayout) dialog_back));
                // Restores the landscape weight that the collapse raised to 120.
                con.setHorizontalWeight(R.id.right_space, 3);
                con.applyTo(((ConstraintLayout) dialog_back));
            } else {
                ConstraintSet con = new ConstraintSet();
                con.clone(((ConstraintLayout) dialog_back));
                con.setVerticalWeight(R.id.top_space, 1);
                con.setVerticalWeight(R.id.bottom_space, 1);
                con.setHorizontalWeight(R.id.left_space, 1);
                con.setHorizontalWeight(R.id.right_space, 1);
                con.applyTo(((ConstraintLayout) dialog_back));

                {
                    ConstraintSet con_btn = new ConstraintSet();
                    con_btn.clone(((ConstraintLayout) dialogBox));
                    con_btn.setVerticalWeight(R.id.Buttons, 26);
                    con_btn.applyTo(((ConstraintLayout) dialogBox));
                }

                {
                    ConstraintSet con_content = new ConstraintSet();
                    con_content.clone(((ConstraintLayout) dialog_content));
                    con_content.setVerticalWeight(R.id.dialog_title, 7);
                    con_content.setVerticalWeight(R.id.list_options_box, 7);
                    con_content.applyTo(((ConstraintLayout) dialog_content));
                }
            }
        }
    }

    /**
     * A null Open means show never ran. Otherwise it restores the list, options, Open and details
     * on the main thread, hides the spinner, and resets the message text to the no-file string
     * while hiding it.
     */
    public void hideReloading(){
        if (Open != null) {
            mapInstance.getMainThreadHandler().post(() -> {
                hide_show_all.setVisibility(View.VISIBLE);
                delete_all.setVisibility(View.VISIBLE);

                Open.setVisibility(View.VISIBLE);
                list_options_box.setVisibility(View.VISIBLE);
                widget_details_box.setVisibility(View.VISIBLE);
                GpxBoxFilesList.setVisibility(View.VISIBLE);
                no_file_yet_message.setVisibility(View.GONE);
                no_file_yet_message.setText(mapInstance.getContext().getString(R.string.gpx_manager_no_file_loaded));
                loading_spinner.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Same layout as the reloading state but with the busy text. It runs on the calling thread and
     * does not check whether show ran, so every field it touches must already be set.
     */
    public void showBusyMessage(){
        list_options_box.setVisibility(View.INVISIBLE);
        Open.setVisibility(View.GONE);
        widget_details_box.setVisibility(View.INVISIBLE);
        GpxBoxFilesList.setVisibility(View.INVISIBLE);
        no_file_yet_message.setVisibility(View.VISIBLE);
        no_file_yet_message.setText(mapInstance.getContext().getString(R.string.gpx_manager_poi_busy_message));
        loading_spinner.setVisibility(View.VISIBLE);
    }
}
