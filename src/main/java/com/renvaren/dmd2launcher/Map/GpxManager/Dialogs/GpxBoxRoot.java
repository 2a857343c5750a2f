/*
 * Runs the GPX manager box on the map. On the first call to show() it inflates one view and keeps
 * reusing it. It lists the loaded GPX files through GpxFilesAdapter and sends button presses to
 * the map instance, the GPX manager and the GpxBoxInterface callbacks. The selected file and its
 * list position are shared state for the action buttons, so a list item must be clicked before
 * delete, share, tracks, routes, waypoints or reordering do anything. The list-change methods post
 * to the main thread, refill a filtered copy of the manager's parsed files and refresh the
 * adapter. A second overlay lets the user browse remote GPX files with multi-select filter
 * dialogs, and a sync button opens a dialog chosen by login and license state.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Dialogs.types.grid_selection;
import com.renvaren.dmd2launcher.Dialogs.types.tag_selection;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxSync;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GpxBoxRoot {
    /**
     * File the action buttons work on. A list item click or long click sets it, and it is set back
     * to null when the file leaves the filtered list. While it is null, the file-specific buttons
     * do nothing.
     */
    private GpxFile selectedGpxFile;
    /**
     * Index of the selected file in filteredGpxFiles, passed to the startTracks, startRoutes and
     * startWaypoints callbacks. The order buttons move it by one, and dataChanged looks it up
     * again after a refresh.
     */
    private int selectedGpxFilePosition = 0;
    /**
     * True when no loaded file has state true, which makes hide_show_all switch every file on;
     * false makes it switch every file off. show() recomputes it on every call and the hide/show
     * button flips it.
     */
    private boolean allHidden = true;
    /**
     * Becomes true once the first list click of a session has been handled. From then on a
     * portrait click either toggles or opens the details pane. show(), closeBox() and
     * removeItemFromAdapter reset it, so the next click counts as the first again.
     */
    private boolean firstTrackClicked = false;

    /**
     * Stays null until the first show() call. Once it is set, every view field below is bound and
     * its listener attached, because binding happens only inside that first-call branch.
     */
    private View inflatedView;
    private AppCompatTextView no_file_yet_message;
    private MaterialSwitch revert_orientation_switch, waypoint_to_track_switch;
    private AppCompatImageView hide_all_icon, share_button_icon, minimize;
    private ConstraintLayout Open, Close, Settings, Planner, order_up, order_down, settings_button,
            routes_button, tracks_button, waypoints_button, hide_show_all, delete_button, share_button, widget_details_box, dialog_back, dialog_content, list_options_box, dialogBox;
    private Space left_space;

    private AppCompatTextView delete_button_text, waypoints_button_text, routes_button_text, tracks_button_text, distance_text, hide_show_all_text;
    private RecyclerView GpxBoxFilesList;
    private Handler delayedBoxTransparency = null;
    private final GpxBoxInterface gpxBoxInterface;

    /**
     * Set to true at the end of show() and back to false by closeBox() once the view has been
     * removed from the dialogs container.
     */
    public boolean isVisible = false;
    /**
     * Whether the details pane (widget_details_box) is open in portrait. Landscape layouts show
     * the pane whatever this flag says, and toggleOptions/setOptions change it only in portrait.
     */
    private boolean showOptions = false;

    /**
     * The handles are kept so that an open dialog of the same kind can be closed before a new one
     * is created, and so that each dialog's output callback can close itself.
     */
    private DMDDialog fileRename, deleteFileDialog = null, importDialog = null;
    /**
     * Adapter over filteredGpxFiles. rebuildFilteredList refills that same list object in place,
     * so notifyDataSetChanged is enough to refresh the rows.
     */
    private GpxFilesAdapter gpxFilesAdapter;
    
    // Remote GPX browser
    private View remoteBrowserView = null;
    /**
     * Null whenever the remote browser is closed. The load callbacks test it and drop their
     * results when it is null.
     */
    private RemoteGpxFilesAdapter remoteFilesAdapter = null;
    private boolean showingMyFiles = true; // true = My Files, false = Shared with Group
    private List<GpxSync.RemoteGpxFile> currentRemoteFiles = null; // Store original list for filtering
    private int remoteLoadRequestId = 0; // Identifies the latest remote load request
    
    // Filter selection state (multiple selection)
    private Set<String> selectedColorFilters = new HashSet<>();
    /**
     * Together with the colour set above, these hold the ids picked in each filter dialog. The
     * dialogs receive them as the preselection, the picked values are written back into them in
     * place, and loadRemoteFiles and closeRemoteBrowser clear all four.
     */
    private Set<String> selectedVehicleFilters = new HashSet<>();
    private Set<String> selectedDifficultyFilters = new HashSet<>();
    private Set<String> selectedTagFilters = new HashSet<>();
    
    // Dialog for share options
    private DMDDialog shareDialog = null;
    /**
     * Also leaves out the file set as the active GO route. It is the backing list of
     * gpxFilesAdapter: created once in show() and refilled only through rebuildFilteredList.
     */
    private List<GpxFile> filteredGpxFiles;  // Filtered list (excludes ReroutedSection)
    private final MapInstance mapInstance;
    /**
     * When true, a list click moves the map to the file's bounding box instead of updating the
     * details pane. show() always restores the maximized layout.
     */
    boolean minimized = false;
    
    // Sync status dialog
    private DMDDialog syncDialog = null;

    /**
     * Only stores its two collaborators. No view exists until show() runs for the first time.
     */
    public GpxBoxRoot(MapInstance mapInstance, GpxBoxInterface gpxBoxInterface){
        this.mapInstance = mapInstance;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    /**
     * Brings the box on screen. The first call inflates and wires the view; every call then
     * recomputes the hide/show-all state, restores the maximized layout, resets the first-click
     * flag, sets the file list or empty state and re-adds the view. path is an adapter position
     * that gets clicked automatically, but only in landscape or when force is true. For example,
     * show(2, true) in portrait opens the details pane and clicks row 2 once the list is laid out.
     */
    public void show(int path, boolean force){
        // Only sync if logged in
        try {
            // A sync starts only when the device is online, the web API reports a login and a
            // GpxSync instance exists. Any exception on the way is only logged, so a failing sync
            // never stops the box from opening.
            if (CheckInternetStatus.isConnected(mapInstance.getContext()) && mapInstance.getGroupManager().getWebApiManager().isLoggedIn() && mapInstance.getGpxManager().getGpxSync() != null){
                mapInstance.getGpxManager().getGpxSync().syncGpxFiles();
            }
        } catch (Exception e) {
            Log.v("GpxBoxRoot", "GPX sync trigger failed: " + e.getMessage());
        }

        // Views are looked up and listeners attached only on this first pass. Later calls reuse
        // them, so state set inside these listeners lives as long as this object.
        if (inflatedView == null){
            LayoutInflater inflater = mapInstance.getLayoutInflater();
            // Inflated with the dialogs container as parent so it gets layout params, but not
            // attached here. The view is attached at the end of show().
            inflatedView = inflater.inflate(R.layout.gpxbox_root, mapInstance.getDialogsContainer(), false);

            no_file_yet_message = inflatedView.findViewById(R.id.no_file_yet_message);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
            left_space = inflatedView.findViewById(R.id.left_space);

            // The file list lives under the appsGrid id, which is also the id whose vertical
            // weight toggleOptions and setOptions change.
            GpxBoxFilesList = inflatedView.findViewById(R.id.appsGrid);

            // Help button
            AppCompatImageView help_button = inflatedView.findViewById(R.id.help_button);
            // findViewById returns null when the layout has no view with this id, and in that case
            // the help button is simply left without a listener.
            if (help_button != null) {
                help_button.setOnClickListener(v -> {
                    // The same pattern is used for most buttons: the action goes to
                    // Animate.buttonPressCallback together with the pressed view, and the action
                    // itself is posted to the main thread handler.
                    Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                        closeBox();
                        try {
                            // The box is closed before the browser intent starts. If starting the
                            // activity fails, for example because no app handles ACTION_VIEW, the
                            // exception is dropped and nothing else happens.
                            mapInstance.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    android.net.Uri.parse("https://docs.mapapp.example/documentation/gpx-manager/")));
                        } catch (Exception ignored) {
                        }
                    }), help_button);
                });
            }

            // Sync button
            AppCompatImageView sync_button = inflatedView.findViewById(R.id.sync_button);
            if (sync_button != null) {
                // Set initial icon based on login status
                boolean isLoggedIn = WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences());
                sync_button.setImageResource(isLoggedIn ? R.drawable.sync_icon_green : R.drawable.sync_icon_red);
                sync_button.setOnClickListener(v -> {
                    Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                        showSyncStatusDialog();
                    }), sync_button);
                });
            }



            list_options_box = inflatedView.findViewById(R.id.list_options_box);
            distance_text = inflatedView.findViewById(R.id.distance_text);

            delete_button = inflatedView.findViewById(R.id.delete_button);
            delete_button_text = inflatedView.findViewById(R.id.delete_button_text);
            // The group_gpx check runs before the press animation, so a group file gets its toast
            // at once and never reaches deleteSelectedGPX.
            delete_button.setOnClickListener(v -> {
                // Disable delete for group_gpx files
                if (selectedGpxFile != null && selectedGpxFile.getFileType() == GpxFile.gpxType.group_gpx) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.group_manager_group_gpx_action_not_available), Toast.LENGTH_SHORT).show();
                    return;
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    deleteSelectedGPX();
                }), delete_button);
            });

            share_button = inflatedView.findViewById(R.id.share_button);
            share_button_icon = inflatedView.findViewById(R.id.share_button_icon);
            // Sharing is refused for group_gpx files and for files GpxSync reports as already
            // shared, with the same message in both cases. Otherwise shareSelectedGPX chooses
            // between the group and external-app routes.
            share_button.setOnClickListener(v -> {
                // Disable share for group_gpx files
                if (selectedGpxFile != null && selectedGpxFile.getFileType() == GpxFile.gpxType.group_gpx) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.group_manager_group_gpx_action_not_available), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sharing not allowed for files that are already shared
                if (selectedGpxFile != null && mapInstance.getGpxManager().getGpxSync() != null) {
                    if (mapInstance.getGpxManager().getGpxSync().isSharedGpxFile(selectedGpxFile.getFilePath())) {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.group_manager_group_gpx_action_not_available), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    shareSelectedGPX();
                }), share_button);
            });

            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    toggleMinimize();
                }), minimize);
            });

            hide_show_all = inflatedView.findViewById(R.id.hide_show_all);
            hide_all_icon = inflatedView.findViewById(R.id.hide_all_icon);
            hide_show_all_text = inflatedView.findViewById(R.id.hide_show_all_text);

            revert_orientation_switch = inflatedView.findViewById(R.id.revert_orientation_switch);
            waypoint_to_track_switch = inflatedView.findViewById(R.id.waypoint_to_track_switch);

            // allHidden picks the direction: when it is true, every file is switched on and the
            // button turns into "hide all"; when it is false, every file is switched off and the
            // button turns back into "show all".
            hide_show_all.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if(allHidden){
                        mapInstance.getGpxManager().setAllGpxState(true);
                        allHidden=false;
                        hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                        hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                    }
                    else{
                        mapInstance.getGpxManager().setAllGpxState(false);
                        allHidden=true;
                        hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                        hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                    }
                }), hide_show_all);
            });

            tracks_button = inflatedView.findViewById(R.id.tracks_button);
            tracks_button_text = inflatedView.findViewById(R.id.tracks_button_text);
            // Acts only when a file is selected and it has tracks. The posted action checks both
            // again, because the selection can change between the press and the time the posted
            // code runs.
            tracks_button.setOnClickListener(v -> {
                if(selectedGpxFile != null){
                    if(selectedGpxFile.getTracks().isEmpty()){}
                    else{
                        Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                            if(selectedGpxFile != null){
                                if(selectedGpxFile.getTracks().isEmpty()){
                                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.gpx_manager_no_tracks_warning), Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    closeBox();
                                    gpxBoxInterface.startTracks(selectedGpxFile, selectedGpxFilePosition);
                                }
                            }
                        }), tracks_button);
                    }
                }
            });

            routes_button = inflatedView.findViewById(R.id.routes_button);
            routes_button_text = inflatedView.findViewById(R.id.routes_button_text);
            // Same flow as the tracks button, but for the routes of the selected file and the
            // startRoutes callback.
            routes_button.setOnClickListener(v -> {
                if(selectedGpxFile != null){
                    if(selectedGpxFile.getRoutes().isEmpty()){}
                    else{
                        Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                            if(selectedGpxFile != null){
                                if(selectedGpxFile.getRoutes().isEmpty()){
                                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.gpx_manager_no_routes_warning), Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    closeBox();
                                    gpxBoxInterface.startRoutes(selectedGpxFile, selectedGpxFilePosition);
                                }
                            }
                        }), routes_button);
                    }
                }
            });

            waypoints_button = inflatedView.findViewById(R.id.waypoints_button);
            waypoints_button_text = inflatedView.findViewById(R.id.waypoints_button_text);
            // Here the emptiness check happens inside the posted action, so a selected file
            // without waypoints gets a warning toast instead of a silent press.
            waypoints_button.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if(selectedGpxFile != null){
                        if(selectedGpxFile.getWaypoints().isEmpty()){
                            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.gpx_manager_no_waypoint_warning), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            closeBox();
                            gpxBoxInterface.startWaypoints(selectedGpxFile, selectedGpxFilePosition);
                        }
                    }
                }), waypoints_button);
            });

            // The four bottom buttons use one scheme: the pressed button gets the selected
            // background and the other three the unselected one. Landscape uses left, center and
            // right shapes; portrait uses top, center and bottom. The Open button then starts
            // importGPX.
            Open = inflatedView.findViewById(R.id.button_1);
            Open.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    // The posted action may run after the context is gone, so it leaves without
                    // touching any view.
                    if (mapInstance.getContext() == null) return;

                    Resources res = mapInstance.getContext().getResources();
                    boolean isLandscape = res.getBoolean(R.bool.is_landscape);

                    if (isLandscape) {
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                        Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);}
                    else {
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                        Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    }
                    importGPX();
                }), Open);
            });
            // button_2 marks itself as selected and then asks the interface to close the root box.
            Close = inflatedView.findViewById(R.id.button_2);
            Close.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance.getContext() == null) return;

                    Resources res = mapInstance.getContext().getResources();
                    boolean isLandscape = res.getBoolean(R.bool.is_landscape);

                    if (isLandscape) {
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                        Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);}
                    else {
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                        Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                        Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    }
                    gpxBoxInterface.closeRoot();
                }), Close);
            });
            // After closing the root box through the interface, this button calls
            // recorderButtonClick on the UI manager.
            Settings = inflatedView.findViewById(R.id.button_3);
            Settings.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance.getContext() == null) return;

                    Resources res = mapInstance.getContext().getResources();
                    boolean isLandscape = res.getBoolean(R.bool.is_landscape);

                    if (isLandscape) {
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                        Settings.setBackgroundResource(R.drawable.dialog_button_selected_center);
                        Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);}
                    else {
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                        Settings.setBackgroundResource(R.drawable.dialog_button_selected_center);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                        Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    }
                    gpxBoxInterface.closeRoot();
                    mapInstance.getUiManager().recorderButtonClick();
                }), Settings);
            });
            // Closes the root box and starts the trip planner with a null argument.
            Planner = inflatedView.findViewById(R.id.button_4);
            Planner.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance.getContext() == null) return;

                    Resources res = mapInstance.getContext().getResources();
                    boolean isLandscape = res.getBoolean(R.bool.is_landscape);

                    if (isLandscape) {
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                        Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Planner.setBackgroundResource(R.drawable.dialog_button_selected_center);
                    }
                    else{
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                        Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                        Planner.setBackgroundResource(R.drawable.dialog_button_selected_center);
                    }
                    gpxBoxInterface.closeRoot();
                    mapInstance.getTripPlannerManager().start(null);
                }), Planner);
            });

            // The index is looked up in the manager's unfiltered parsed list, and index 0 cannot
            // move up. For example, index 3 calls reIndexOrder(3, false), and the stored position
            // goes from 3 to 2, never below 0.
            order_up = inflatedView.findViewById(R.id.order_up);
            order_up.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if(selectedGpxFile != null) {
                        int index = mapInstance.getGpxManager().getParsedGPXs().indexOf(selectedGpxFile);
                        if (index > 0) {
                            mapInstance.getGpxManager().reIndexOrder(index, false);
                            selectedGpxFilePosition = Math.max(0, selectedGpxFilePosition - 1);
                        }
                    }
                }), order_up);
            });
            // The last element cannot move down. With 5 parsed files, index 3 calls
            // reIndexOrder(3, true) and the position goes up by one, while index 4 fails the check
            // and nothing happens.
            order_down = inflatedView.findViewById(R.id.order_down);
            order_down.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if(selectedGpxFile != null){
                        int index = mapInstance.getGpxManager().getParsedGPXs().indexOf(selectedGpxFile);
                        if (index >= 0 && index < mapInstance.getGpxManager().getParsedGPXs().size() -1){
                            mapInstance.getGpxManager().reIndexOrder(index, true);
                            selectedGpxFilePosition++;
                        }
                    }
                }), order_down);
            });

            settings_button = inflatedView.findViewById(R.id.settings_button);
            settings_button.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    startSettings();
                }), settings_button);
            });

            GpxBoxFilesList.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
            // Created once and then only refilled in place. The adapter below keeps this
            // reference, so the list must never be replaced by a new object.
            filteredGpxFiles = new ArrayList<>();
            // Build filtered list (excludes ReroutedSection)
            rebuildFilteredList();
            gpxFilesAdapter = new GpxFilesAdapter(mapInstance.getContext(), R.layout.list_line_icon_text, filteredGpxFiles, mapInstance);

            // Set click listener
            GpxFilesAdapter.ItemClickListener clickListener = (view, position1) -> {
                // Rejects stale positions, for example a tap on a row whose item has just been
                // removed by a refresh.
                if (gpxFilesAdapter != null && position1 >= 0 && gpxFilesAdapter.getItemCount() > position1) {

                    // In portrait, after the first click, tapping the file that is already
                    // selected toggles the pane and tapping another file forces it open. The very
                    // first click leaves the pane as it is.
                    if (!minimized) {
                        boolean landscape = mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape);
                        if (!landscape && firstTrackClicked && selectedGpxFile != null){
                            if(selectedGpxFile == gpxFilesAdapter.getItem(position1)){
                                toggleOptions();
                            }
                            else{
                                setOptions(true);
                            }
                        }
                    }

                    // Assigned only after the pane decision, because that decision compares
                    // against the previously selected file.
                    selectedGpxFile = gpxFilesAdapter.getItem(position1);
                    selectedGpxFilePosition = position1;

                    // The listener is detached before setChecked below, so setting the switch in
                    // code for the new file cannot call invertGpxState for it.
                    revert_orientation_switch.setOnCheckedChangeListener(null);

                    if(selectedGpxFile != null){
                        // While minimized the box acts as a picker: the map animates to the file's
                        // bounding box, the buttons are left as they are, and files without a
                        // bounding box are only selected.
                        if (minimized && selectedGpxFile.getBoundingBox() != null){
                            mapInstance.getMapAnimator().animateToBoundingBoxAndPause(selectedGpxFile.getBoundingBox(), false,false);
                        }
                        if(!minimized){
                            if(firstTrackClicked) {
                                setBoxVisibility(false);
                            }
                            
                            // Disable buttons for group_gpx files
                            if (selectedGpxFile.getFileType() == GpxFile.gpxType.group_gpx) {
                                // Hide share button for group_gpx
                                share_button.setVisibility(View.GONE);
                                // Grey out delete button and change text to "Delete"
                                delete_button.setAlpha(0.5f);
                                delete_button_text.setText(R.string.delete);
                            } else if (selectedGpxFile.getFileType() == GpxFile.gpxType.userFile) {
                                // Re-enable delete button for userFile (it might have been greyed out by a previous group_gpx selection)
                                delete_button.setAlpha(1.0f);
                                
                                // The shared check comes first, so a file that counts as both
                                // shared and synced is treated as shared: no share button and an
                                // Unload label.
                                String filePath = selectedGpxFile.getFilePath();
                                if (mapInstance.getGpxManager().getGpxSync() != null && 
                                    mapInstance.getGpxManager().getGpxSync().isSharedGpxFile(filePath)) {
                                    // Shared file - hide share, show Unload
                                    share_button.setVisibility(View.GONE);
                                    delete_button_text.setText(R.string.gpx_manager_unload);
                                } else if (mapInstance.getGpxManager().getGpxSync() != null && 
                                           mapInstance.getGpxManager().getGpxSync().isSyncedGpxFile(filePath)) {
                                    // Synced file - show share, show Unload
                                    share_button.setVisibility(View.VISIBLE);
                                    share_button.setAlpha(1.0f);
                                    delete_button_text.setText(R.string.gpx_manager_unload);
                                } else {
                                    // Normal userFile - show share button, show Delete
                                    share_button.setVisibility(View.VISIBLE);
                                    share_button.setAlpha(1.0f);
                                    delete_button_text.setText(R.string.delete);
                                }
                            }
                        }

                        revert_orientation_switch.setChecked(selectedGpxFile.getIsReverted());
                        revert_orientation_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                            if (selectedGpxFile != null){
                                mapInstance.getGpxManager().invertGpxState(selectedGpxFile, isChecked);
                            }
                        });

                        // Checked only when a locked-progress file is stored and its path equals
                        // this file's path. An empty stored value means no file is locked.
                        waypoint_to_track_switch.setChecked(!mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile().isEmpty() && selectedGpxFile.getFilePath().equals(mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile()));

                        // Only changes made by the user are saved, because isPressed is false
                        // while setChecked above runs. Turning the switch off stores an empty
                        // string, which clears the lock for every file.
                        waypoint_to_track_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                            if (selectedGpxFile != null && compoundButton.isPressed()){
                                if (isChecked){
                                    mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile(selectedGpxFile.getFilePath());
                                }
                                else {
                                    mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile("");
                                }
                            }
                        });

                        // Buttons with nothing to open are dimmed to half alpha. The waypoints
                        // button stays lit when the file has waypoints or routes.
                        if (!selectedGpxFile.getRoutes().isEmpty()){
                            routes_button.setAlpha(1.0f);
                        }
                        else routes_button.setAlpha(0.5f);

                        if (!selectedGpxFile.getTracks().isEmpty()){
                            tracks_button.setAlpha(1.0f);
                        }
                        else tracks_button.setAlpha(0.5f);

                        if (!selectedGpxFile.getWaypoints().isEmpty() || !selectedGpxFile.getRoutes().isEmpty()){
                            waypoints_button.setAlpha(1.0f);
                        }
                        else waypoints_button.setAlpha(0.5f);


                        // Each label is the count followed by a localized word. For example, a
                        // file with 3 tracks shows "3 " plus the tracks string.
                        tracks_button_text.setText(selectedGpxFile.getTracks().size() + " " + mapInstance.getContext().getString(R.string.gpx_manager_tracks));
                        routes_button_text.setText(selectedGpxFile.getRoutes().size() + " " + mapInstance.getContext().getString(R.string.gpx_manager_routes));
                        waypoints_button_text.setText(selectedGpxFile.getWaypoints().size() + " " + mapInstance.getContext().getString(R.string.gpx_manager_waypoints));
                        // The total distance in meters is formatted by Conversions, in miles or
                        // metric depending on the map preference.
                        distance_text.setText(Conversions.distanceFromMetersToString(selectedGpxFile.getTotalDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));

                        // Set only after a non-null file has been handled, so a tap that resolves
                        // to a null item does not count as the first click.
                        firstTrackClicked = true;
                    }
                }
            };

            // Set long click listener
            GpxFilesAdapter.OnItemLongClickListener longClickListener = position12 -> {
                // A long press selects the file for renaming but does not update
                // selectedGpxFilePosition, the switches or the details pane.
                if (gpxFilesAdapter.getItem(position12) != null){
                    selectedGpxFile = gpxFilesAdapter.getItem(position12);
                    renameGPXfile();
                }
            };

            gpxFilesAdapter.setClickListener(clickListener);
            gpxFilesAdapter.setLongClickListener(longClickListener);

            // Finally attach adapter to RecyclerView
            GpxBoxFilesList.setAdapter(gpxFilesAdapter);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
        }

        // Starts true and becomes false as soon as any file has state true. An empty list forces
        // false. For example, states {false, false} leave it true and the button reads "show all".
        allHidden = true;

        if (!mapInstance.getGpxManager().getParsedGPXs().isEmpty()){
            for (GpxFile file: mapInstance.getGpxManager().getParsedGPXs()){
                if(file.getState()){
                    allHidden = false;
                }
            }
        }
        else allHidden=false;

        if(allHidden){
            hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
            hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
        }
        else{
            hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
            hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
        }

        // The orientation is read once here and used for the auto-click and pane decisions below.
        boolean landscape = mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape);
        // The box always opens maximized. If it was left minimized, one toggle restores the full
        // layout.
        if(minimized){
            toggleMinimize();
        }

        // Reset before the auto-click below, so that click is handled as the first click of the
        // session and does not toggle the pane.
        firstTrackClicked = false;

        // The click is posted so it runs after the RecyclerView has laid out. If no view holder is
        // bound at path, for example because the row is off-screen, nothing is clicked. In
        // portrait, force opens the pane and no force closes it; an empty list in portrait also
        // closes it.
        if (!mapInstance.getGpxManager().getParsedGPXs().isEmpty()){
            if (landscape || force){
                GpxBoxFilesList.post(() -> {
                    if (GpxBoxFilesList.findViewHolderForAdapterPosition(path) != null) {
                        GpxBoxFilesList.findViewHolderForAdapterPosition(path).itemView.performClick();
                    }
                });
                if (!landscape) setOptions(true);
            }
            else setOptions(false);
        }
        else if (!landscape) setOptions(false);

        // Switches between the empty message and the file list, based on the manager's parsed list
        // rather than the filtered one.
        if (mapInstance.getGpxManager().getParsedGPXs().isEmpty()){
            setNoFileLoaded();
        }
        else setFilesLoaded();

        // Clears any highlight left by an earlier button press, so every bottom button starts
        // unselected each time the box opens.
        Resources res = mapInstance.getContext().getResources();
        boolean isLandscape = res.getBoolean(R.bool.is_landscape);

        if (isLandscape) {
            Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);
        }
        else {
            Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            Settings.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
            Planner.setBackgroundResource(R.drawable.dialog_button_unselected_center);
        }

        // Removing first makes repeated show() calls safe, because adding a view that already has
        // a parent throws IllegalStateException. The box is also moved to the top of the
        // container.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);

        isVisible = true;
    }

    public void setBoxVisibility(boolean visibility){
    }

    /**
     * Portrait only. It flips showOptions, shows or hides the details pane, and sets the list's
     * vertical weight to 42 while the pane is open or 90 while it is closed, so the list takes a
     * larger share of its chain when the pane is gone. In landscape it does nothing.
     */
    public void toggleOptions() {
        Resources res = mapInstance.getContext().getResources();
        boolean isLandscape = res.getBoolean(R.bool.is_landscape);

        if(!isLandscape){
            if (showOptions) {
                showOptions = false;
                widget_details_box.setVisibility(View.GONE);

                // Copies the current constraints of dialog_content, changes one weight and applies
                // the result, so every other constraint in the layout stays as it is.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid,90);
                constraintSet.applyTo(dialog_content);

            } else {
                showOptions = true;
                widget_details_box.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid,42);
                constraintSet.applyTo(dialog_content);
            }
        }
    }

    /**
     * Same layout change as toggleOptions, but to an explicit state: true opens the pane with list
     * weight 42, false closes it with weight 90. In landscape it does nothing.
     */
    public void setOptions(boolean set) {
        Resources res = mapInstance.getContext().getResources();
        boolean isLandscape = res.getBoolean(R.bool.is_landscape);

        if(!isLandscape){
            if (!set) {
                showOptions = false;
                widget_details_box.setVisibility(View.GONE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid,90);
                constraintSet.applyTo(dialog_content);

            } else {
                showOptions = true;
                widget_details_box.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.appsGrid,42);
                constraintSet.applyTo(dialog_content);
            }
        }
    }

    private void renameGPXfile() {
        // Closes and forgets the rename dialog first. Any returned value other than the cancel
        // label becomes the new title of the file that was selected when the dialog fired.
        dialogOutput dialogOut = value -> {
            if(fileRename != null){
                fileRename.close();
                fileRename = null;
            }

            if(!value.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                selectedGpxFile.setTitle(value);
            }
        };


        // The input starts prefilled with the current title of the selected file.
        fileRename = mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(dialogOut, mapInstance.getContext().getResources().getString(R.string.gpx_manager_rename_file), "", mapInstance.getContext().getResources().getString(R.string.save), mapInstance.getContext().getResources().getString(R.string.cancel), selectedGpxFile.getTitle(), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag), false, true, true);
    }

    /**
     * Shows the empty message and hides the list, its option row and the hide/show button with
     * INVISIBLE, so the layout keeps its size. The details pane is left alone while minimized.
     * Otherwise it becomes INVISIBLE in landscape or when open in portrait, and GONE when closed
     * in portrait.
     */
    private void setNoFileLoaded(){
        no_file_yet_message.setText(mapInstance.getContext().getString(R.string.gpx_manager_no_file_loaded));

        if (!minimized){
            if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                if (showOptions){
                    widget_details_box.setVisibility(View.INVISIBLE);
                }
                else{
                    widget_details_box.setVisibility(View.GONE);
                }
            }
            else{
                widget_details_box.setVisibility(View.INVISIBLE);
            }
        }
        no_file_yet_message.setVisibility(View.VISIBLE);
        hide_show_all.setVisibility(View.INVISIBLE);
        GpxBoxFilesList.setVisibility(View.INVISIBLE);
        list_options_box.setVisibility(View.INVISIBLE);
    }

    private void setFilesLoaded(){
        // A null view field means show() has never inflated the box. The adapter callbacks can run
        // before that, so the method returns without touching any view.
        if(widget_details_box == null) return;
        no_file_yet_message.setVisibility(View.INVISIBLE);
        hide_show_all.setVisibility(View.VISIBLE);
        if (!minimized){
            // The pane comes back only if it was open in portrait or the device is in landscape; a
            // closed portrait pane stays hidden.
            if (showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                widget_details_box.setVisibility(View.VISIBLE);
            }
        }

        GpxBoxFilesList.setVisibility(View.VISIBLE);
        list_options_box.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the whole list after a removal instead of notifying one position. Once the list
     * has been rebuilt, the selection is cleared if its file is gone.
     */
    public void removeItemFromAdapter(int position){
        mapInstance.getMainThreadHandler().post(() -> {
            // Rebuild filtered list (excludes ReroutedSection)
            rebuildFilteredList();
            // Notify adapter of data change to update the view
            if (gpxFilesAdapter != null) {
                gpxFilesAdapter.notifyDataSetChanged();
            }
            // Check if list is empty
            if(filteredGpxFiles == null || filteredGpxFiles.isEmpty()){
                selectedGpxFile = null;
                selectedGpxFilePosition = 0;
                setNoFileLoaded();
            }
            else if (selectedGpxFile != null && !filteredGpxFiles.contains(selectedGpxFile)) {
                selectedGpxFile = null;
                selectedGpxFilePosition = 0;
                firstTrackClicked = false;
                setOptions(false);
            }
        });
    }

    /**
     * After an addition the list is rebuilt and, if anything is visible, the empty state is
     * swapped for the list. The selection is not touched.
     */
    public void addItemToAdapter(int position){
        mapInstance.getMainThreadHandler().post(() -> {
            // Rebuild filtered list (excludes ReroutedSection)
            rebuildFilteredList();
            // Notify adapter of data change to update the view
            if (gpxFilesAdapter != null) {
                gpxFilesAdapter.notifyDataSetChanged();
            }
            if(filteredGpxFiles != null && !filteredGpxFiles.isEmpty()){
                setFilesLoaded();
            }
        });
    }

    /**
     * Shows the empty state whatever the rebuilt list contains.
     */
    public void clearedItems(){
        mapInstance.getMainThreadHandler().post(() -> {
            // Rebuild filtered list
            rebuildFilteredList();
            // Notify adapter of data change
            if (gpxFilesAdapter != null) {
                gpxFilesAdapter.notifyDataSetChanged();
            }
            setNoFileLoaded();
        });
    }

    /**
     * Rebuilds and redraws every row after one file changed.
     */
    public void itemDataChanged(int position){
        mapInstance.getMainThreadHandler().post(() -> {
            // Rebuild filtered list and notify adapter
            rebuildFilteredList();
            if (gpxFilesAdapter != null) {
                gpxFilesAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * After a reorder or a bulk change the selected file may sit at a new index, so its position
     * is looked up again. If the file is not found, the old position is kept.
     */
    public void dataChanged(){
        mapInstance.getMainThreadHandler().post(() -> {
            // Rebuild filtered list, then update position of the selected file
            rebuildFilteredList();
            if (gpxFilesAdapter != null) {
                gpxFilesAdapter.notifyDataSetChanged();
                // Update position after notifyDataSetChanged if we have a selected file
                if (selectedGpxFile != null && filteredGpxFiles != null) {
                    int newIndex = filteredGpxFiles.indexOf(selectedGpxFile);
                    if (newIndex >= 0) {
                        selectedGpxFilePosition = newIndex;
                    }
                }
            }
        });
    }
    
    /**
     * Rebuilds the filtered list, excluding the active GO route file and files with "ReroutedSection" in the title.
     */
    private void rebuildFilteredList() {
        // filteredGpxFiles is created in show(), so a call made before the first show() does
        // nothing.
        if (filteredGpxFiles == null) return;
        filteredGpxFiles.clear();
        
        // Get the active GO route file path to exclude it from the list
        // The file stays in parsedGPXs but should not be shown in the UI
        String activeRouteFilePath = mapInstance.getPreferencesManagerMap().getActiveGoRoute();
        
        // Iterate over a snapshot of parsedGPXs
        List<GpxFile> snapshot = new ArrayList<>(mapInstance.getGpxManager().getParsedGPXs());
        for (GpxFile gpxFile : snapshot) {
            // Exclude GO route file from the list
            if (!activeRouteFilePath.isEmpty() && gpxFile.getFilePath().equals(activeRouteFilePath)) {
                continue;
            }
            // Exclude files with "ReroutedSection" in the title
            if (gpxFile.getTitle() == null || !gpxFile.getTitle().contains("ReroutedSection")) {
                filteredGpxFiles.add(gpxFile);
            }
        }
    }

    public void closeBox(){
        // Reset even if the box was never inflated. The selection itself is kept, so reopening
        // starts with the old selected file but treats the next click as the first.
        firstTrackClicked = false;
        if(inflatedView != null){
            mapInstance.getDialogsContainer().removeView(inflatedView);
            isVisible = false;
        }
    }

    /**
     * Opens a confirmation dialog for the selected file. Synced files get unload wording and plain
     * files get delete wording, and a note is added when the Roadbook has the same file open.
     * Nothing is deleted unless the yes label comes back from the dialog.
     */
    private void deleteSelectedGPX() {
        if (selectedGpxFile != null) {
            // Log file type for debugging
            Log.v("GPXManagerChecks", "File Type: " + selectedGpxFile.getFileType());
            
            if (deleteFileDialog != null) {
                deleteFileDialog.close();
                deleteFileDialog = null;
            }

            // The path and the Roadbook check are taken when the dialog opens and captured by the
            // callback below.
            String filePath = selectedGpxFile.getFilePath();
            
            // Check if the file is loaded in Roadbook
            boolean fileLoadedInRoadbook = isFileLoadedInRoadbook(filePath);

            dialogOutput dialogOut = value -> {
                if (deleteFileDialog != null) {
                    deleteFileDialog.close();
                    deleteFileDialog = null;
                }

                // Only the yes label acts; cancel or any other value only closes the dialog.
                if(value.equals(mapInstance.getContext().getString(R.string.yes))) {
                    // Unload from Roadbook if the file is loaded there
                    if (fileLoadedInRoadbook) {
                        // The Roadbook unload is posted to the main thread handler instead of
                        // running inline. Failures are logged and do not block the deletion below.
                        mapInstance.getMainThreadHandler().post(() -> {
                            try {
                                com.renvaren.dmd2launcher.Roadbook.Roadbook roadbook = mapInstance.getModulesController().getRoadbookView();
                                if (roadbook != null) {
                                    roadbook.unloadCurrentFile();
                                    Log.i("GpxBoxRoot", "Unloaded file from Roadbook before deletion: " + filePath);
                                }
                            } catch (Exception e) {
                                Log.w("GpxBoxRoot", "Error unloading Roadbook: " + e.getMessage());
                            }
                        });
                    }
                    
                    // If it's a synced file, also delete the server-side sync
                    if (mapInstance.getGpxManager().getGpxSync() != null && 
                        mapInstance.getGpxManager().getGpxSync().isSyncedGpxFile(filePath)) {
                        // Delete locally first
                        mapInstance.getGpxManager().deleteGpx(selectedGpxFile);
                        // Then delete from server
                        mapInstance.getGpxManager().getGpxSync().deleteSyncedGpx(filePath, null);
                    } else {
                        // Regular local file deletion
                        mapInstance.getGpxManager().deleteGpx(selectedGpxFile);
                    }
                }
            };

            // Determine title and message based on file type
            String title;
            String message;
            // The choice of wording uses the same synced test as the yes branch, so the dialog
            // text matches what pressing yes will do.
            if (mapInstance.getGpxManager().getGpxSync() != null && 
                mapInstance.getGpxManager().getGpxSync().isSyncedGpxFile(filePath)) {
                // Synced file handling
                title = mapInstance.getContext().getResources().getString(R.string.gpx_manager_unload_file_title);
                message = mapInstance.getContext().getResources().getString(R.string.gpx_manager_unload_file_message);
            } else {
                // Regular file handling
                title = mapInstance.getContext().getResources().getString(R.string.gpx_manager_delete_file_title);
                message = mapInstance.getContext().getResources().getString(R.string.gpx_manager_delete_file_message);
            }
            
            // Add warning about Roadbook if file is loaded
            if (fileLoadedInRoadbook) {
                // Appended after the localized message, so the extra note is always this fixed
                // English text.
                message += "\n\nThis file is currently loaded in the Roadbook. Deleting it will also unload it from the Roadbook.";
            }

            deleteFileDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(dialogOut, 
                title, 
                message, 
                mapInstance.getContext().getString(R.string.yes), 
                mapInstance.getContext().getString(R.string.cancel), 
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red), 
                true);
        }
    }
    
    /**
     * Checks if the given GPX file path is currently loaded in the Roadbook.
     * Compares only the filename, not the full path.
     */
    private boolean isFileLoadedInRoadbook(String filePath) {
        try {
            // Returns true only when the Roadbook has been created, an open rally is active and
            // its opened path is neither null nor the value "none". Any exception is logged and
            // treated as not loaded.
            if (mapInstance.getModulesController().roadbookCreated) {
                com.renvaren.dmd2launcher.Roadbook.Roadbook roadbook = mapInstance.getModulesController().getRoadbookView();
                if (roadbook != null && roadbook.isOpenRallyActive()) {
                    String roadbookFilePath = roadbook.getOpenedFilePath();
                    if (roadbookFilePath != null && !roadbookFilePath.equals("none")) {
                        // Extract just the filename from both paths
                        java.io.File roadbookFile = new java.io.File(roadbookFilePath);
                        java.io.File gpxFile = new java.io.File(filePath);
                        
                        String roadbookFileName = roadbookFile.getName();
                        String gpxFileName = gpxFile.getName();
                        
                        // Compare filenames instead of full paths
                        return roadbookFileName.equals(gpxFileName);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("GpxBoxRoot", "Error checking Roadbook file: " + e.getMessage());
        }
        return false;
    }

    /**
     * Users without a saved login, a non-empty user id and a license go straight to the device
     * file picker. Everyone else chooses between device and hub in a three-button dialog; cancel
     * matches neither label and only closes the dialog.
     */
    private void importGPX() {
        if (importDialog != null) {
            importDialog.close();
            importDialog = null;
        }
        
        // Check if user is logged in to show cloud import option
        boolean isLoggedIn = WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences()) 
            && !mapInstance.getGroupManager().getWebApiManager().getSavedUserId().isEmpty();
        
        // Check if user is licensed
        boolean hasLicense = mapInstance.getLicensed();
        
        if (!isLoggedIn || !hasLicense) {
            // Not logged in/licensed - just open local file picker directly
            gpxBoxInterface.closeRoot();
            mapInstance.getCallbacksInterface().openGPX();
            return;
        }
        
        // User is logged in and licensed - show dialog with both options
        dialogOutput dialogOut = value -> {
            if (importDialog != null) {
                importDialog.close();
                importDialog = null;
            }
            
            if (value.equals(mapInstance.getContext().getString(R.string.gpx_manager_import_from_device))) {
                // Open local GPX file picker
                gpxBoxInterface.closeRoot();
                mapInstance.getCallbacksInterface().openGPX();
            } else if (value.equals(mapInstance.getContext().getString(R.string.gpx_manager_import_from_hub))) {
                // Open remote GPX browser
                importFromDmdHub();
            }
        };
        
        importDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(dialogOut, 
            mapInstance.getContext().getString(R.string.gpx_manager_import_title),
            mapInstance.getContext().getString(R.string.gpx_manager_import_message),
            mapInstance.getContext().getString(R.string.gpx_manager_import_from_device),
            mapInstance.getContext().getString(R.string.gpx_manager_import_from_hub),
            mapInstance.getContext().getString(R.string.cancel),
            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud),
            true);
    }
    
    /**
     * Checks login and connectivity again when the hub option is chosen, and shows a toast instead
     * of the browser when either check fails.
     */
    private void importFromDmdHub() {
        // Double-check login status (safety check)
        boolean isLoggedIn = WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences()) 
            && !mapInstance.getGroupManager().getWebApiManager().getSavedUserId().isEmpty();
        
        if (!isLoggedIn) {
            Toast.makeText(mapInstance.getContext(), 
                mapInstance.getContext().getString(R.string.gpx_manager_import_hub_not_logged_in), 
                Toast.LENGTH_LONG).show();
            return;
        }
        
        if (!CheckInternetStatus.isConnected(mapInstance.getContext())) {
            Toast.makeText(mapInstance.getContext(), 
                mapInstance.getContext().getString(R.string.connect_to_internet), 
                Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Show remote GPX browser dialog
        showRemoteGpxBrowser();
    }
    
    /**
     * Builds a fresh browser overlay on every call. The previous one is closed first, which also
     * drops its adapter and filter picks. The overlay is then wired, added on top of the dialogs
     * container and loaded with the "My Files" tab.
     */
    private void showRemoteGpxBrowser() {
        // Close previous browser if open
        closeRemoteBrowser();
        
        // Inflate the remote browser layout
        LayoutInflater inflater = LayoutInflater.from(mapInstance.getContext());
        remoteBrowserView = inflater.inflate(R.layout.dialogs_gpx_remote_browser, mapInstance.getDialogsContainer(), false);
        
        RecyclerView fileList = remoteBrowserView.findViewById(R.id.file_list);
        ProgressBar loadingIndicator = remoteBrowserView.findViewById(R.id.loading_indicator);
        AppCompatTextView emptyMessage = remoteBrowserView.findViewById(R.id.empty_message);
        // Modern tab elements
        LinearLayout tabMyFiles = remoteBrowserView.findViewById(R.id.tab_my_files);
        LinearLayout tabSharedFiles = remoteBrowserView.findViewById(R.id.tab_shared_files);
        AppCompatTextView tabMyFilesText = remoteBrowserView.findViewById(R.id.tab_my_files_text);
        AppCompatTextView tabSharedFilesText = remoteBrowserView.findViewById(R.id.tab_shared_files_text);
        ConstraintLayout buttonCancel = remoteBrowserView.findViewById(R.id.button_cancel);
        View dialogBack = remoteBrowserView.findViewById(R.id.dialog_back);
        
        // Filter elements
        AppCompatTextView filterColors = remoteBrowserView.findViewById(R.id.filter_colors);
        AppCompatTextView filterVehicles = remoteBrowserView.findViewById(R.id.filter_vehicles);
        AppCompatTextView filterDifficulties = remoteBrowserView.findViewById(R.id.filter_difficulties);
        AppCompatTextView filterTags = remoteBrowserView.findViewById(R.id.filter_tags);
        
        // Setup RecyclerView
        fileList.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
        // A new adapter per overlay. closeRemoteBrowser sets the field to null, and that is how
        // late load callbacks know the overlay they belonged to is gone.
        remoteFilesAdapter = new RemoteGpxFilesAdapter(mapInstance.getContext(), mapInstance);
        fileList.setAdapter(remoteFilesAdapter);
        
        // Setup click listener on adapter
        remoteFilesAdapter.setClickListener((remoteFile, position) -> {
            // isRemoteFileLoaded runs on the map's single background thread, and its result is
            // posted back to the main thread. Files that are already loaded, or marked showOnMap,
            // only get a toast; any other file is imported.
            mapInstance.runInSingleThread_3(() -> {
                boolean alreadyLoaded = mapInstance.getGpxManager().getGpxSync() != null && mapInstance.getGpxManager().getGpxSync().isRemoteFileLoaded(remoteFile);

                // Back to UI thread
                mapInstance.getMainThreadHandler().post(() -> {
                    if (alreadyLoaded || remoteFile.showOnMap) {
                        Toast.makeText(mapInstance.getContext(),
                                mapInstance.getContext().getString(R.string.gpx_manager_remote_already_loaded),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        importRemoteFile(remoteFile);
                    }
                });
            });
        });
        
        // Setup tab click listeners
        tabMyFiles.setOnClickListener(v -> {
            // A tap on the tab that is already active does nothing, so the same list is not
            // fetched twice.
            if (!showingMyFiles) {
                showingMyFiles = true;
                updateTabStyles(tabMyFiles, tabSharedFiles, tabMyFilesText, tabSharedFilesText);
                loadRemoteFiles(loadingIndicator, emptyMessage);
            }
        });
        
        tabSharedFiles.setOnClickListener(v -> {
            if (showingMyFiles) {
                showingMyFiles = false;
                updateTabStyles(tabMyFiles, tabSharedFiles, tabMyFilesText, tabSharedFilesText);
                loadRemoteFiles(loadingIndicator, emptyMessage);
            }
        });
        
        // Setup filter button listeners
        filterColors.setOnClickListener(v -> showFilterDropdown(filterColors, "colors", loadingIndicator, emptyMessage));
        filterVehicles.setOnClickListener(v -> showFilterDropdown(filterVehicles, "vehicles", loadingIndicator, emptyMessage));
        filterDifficulties.setOnClickListener(v -> showFilterDropdown(filterDifficulties, "difficulties", loadingIndicator, emptyMessage));
        filterTags.setOnClickListener(v -> showFilterDropdown(filterTags, "tags", loadingIndicator, emptyMessage));
        
        // Setup cancel button
        buttonCancel.setOnClickListener(v -> {
            // Cancel plays the press animation before closing, while a tap on the dark backdrop
            // closes at once.
            Animate.buttonPressCallback(() -> closeRemoteBrowser(), buttonCancel);
        });
        
        // Close on background click
        dialogBack.setOnClickListener(v -> closeRemoteBrowser());
        
        // Prevent clicks on dialog box from closing
        View dialogBox = remoteBrowserView.findViewById(R.id.dialog_box);
        // The empty listener takes taps on the dialog box itself, so they do not reach the
        // backdrop listener and close the overlay.
        dialogBox.setOnClickListener(v -> {});
        
        // Add to container
        mapInstance.getDialogsContainer().addView(remoteBrowserView);
        
        // Start with "My Files" tab selected
        showingMyFiles = true;
        // Every time the overlay opens it returns to "My Files", whichever tab was used last.
        updateTabStyles(tabMyFiles, tabSharedFiles, tabMyFilesText, tabSharedFilesText);
        
        // Load "My Files" by default
        loadRemoteFiles(loadingIndicator, emptyMessage);
    }
    
    /**
     * Updates the visual style of tab buttons
     */
    private void updateTabStyles(LinearLayout tabMyFiles, LinearLayout tabSharedFiles, 
                                  AppCompatTextView tabMyFilesText, AppCompatTextView tabSharedFilesText) {
        // The active tab gets the selected background, the bold font and the first text colour;
        // the other tab gets the unselected background, the regular font and the second colour.
        if (showingMyFiles) {
            tabMyFiles.setBackgroundResource(R.drawable.modern_tab_selected);
            tabSharedFiles.setBackgroundResource(R.drawable.modern_tab_unselected);
            tabMyFilesText.setTextColor(0xFFFFFFFF);
            tabMyFilesText.setTypeface(ResourcesCompat.getFont(mapInstance.getContext(), R.font.boldfont));
            tabSharedFilesText.setTextColor(0x99FFFFFF);
            tabSharedFilesText.setTypeface(ResourcesCompat.getFont(mapInstance.getContext(), R.font.regularfont));
        } else {
            tabMyFiles.setBackgroundResource(R.drawable.modern_tab_unselected);
            tabSharedFiles.setBackgroundResource(R.drawable.modern_tab_selected);
            tabMyFilesText.setTextColor(0x99FFFFFF);
            tabMyFilesText.setTypeface(ResourcesCompat.getFont(mapInstance.getContext(), R.font.regularfont));
            tabSharedFilesText.setTextColor(0xFFFFFFFF);
            tabSharedFilesText.setTypeface(ResourcesCompat.getFont(mapInstance.getContext(), R.font.boldfont));
        }
    }
    
    /**
     * Shows a filter selection dialog for the specified filter type
     * Uses multiple selection for colors, vehicles, difficulties, and tags
     */
    private void showFilterDropdown(AppCompatTextView anchor, String filterType, ProgressBar loadingIndicator, AppCompatTextView emptyMessage) {
        // These filters support multiple selection
        switch (filterType) {
            case "tags":
                showTagsFilterDialog(anchor);
                break;
            case "colors":
                showColorsFilterDialog(anchor);
                break;
            case "vehicles":
                showVehiclesFilterDialog(anchor);
                break;
            case "difficulties":
                showDifficultiesFilterDialog(anchor);
                break;
        }
    }
    
    /**
     * Shows tags filter dialog with multiple selection.
     * Tags are collected from `currentRemoteFiles`.
     */
    private void showTagsFilterDialog(AppCompatTextView anchor) {
        // Tags come only from the files already loaded into the overlay, so this dialog cannot
        // open before a load succeeds or after a load fails.
        if (currentRemoteFiles == null || currentRemoteFiles.isEmpty()) {
            Toast.makeText(mapInstance.getContext(),
                    mapInstance.getContext().getString(R.string.gpx_manager_remote_no_files),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Aggregate unique tags from all remote files
        java.util.Set<String> tagSet = new java.util.HashSet<>();
        for (GpxSync.RemoteGpxFile f : currentRemoteFiles) {
            if (f == null) continue;
            String tags = f.tags;
            if (tags == null || tags.trim().isEmpty()) continue;
            try {
                // Tags are comma-separated. Each piece is trimmed and empty pieces are dropped.
                // For example, "Dirt, Mud ,,Dirt" adds Dirt and Mud once each. Duplicates are
                // removed with case-sensitive matching, so "Dirt" and "dirt" both stay.
                String[] items = tags.split(",");
                for (String t : items) {
                    if (t == null) continue;
                    String trimmed = t.trim();
                    if (!trimmed.isEmpty()) tagSet.add(trimmed);
                }
            } catch (Throwable ignored) {
                // fallback: single tag value
                tagSet.add(tags.trim());
            }
        }

        if (tagSet.isEmpty()) {
            Toast.makeText(mapInstance.getContext(),
                    mapInstance.getContext().getString(R.string.gpx_manager_remote_no_tags),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Sort alphabetically
        List<String> options = new ArrayList<>(tagSet);
        // The sort ignores case and leading or trailing spaces, so "alpine" comes before "Beach".
        options.sort((a, b) -> (a != null ? a.trim() : "").compareToIgnoreCase((b != null ? b.trim() : "")));

        // The button labels come from the platform ok/cancel strings. The output compares the
        // pressed label to the ok text, so every other button leaves the filters untouched.
        String okText = mapInstance.getContext().getString(android.R.string.ok);
        String cancelText = mapInstance.getContext().getString(android.R.string.cancel);

        final String finalOkText = okText;
        // The one-element array lets the anonymous output close a dialog handle that is only
        // assigned after tagSelectionDialog returns.
        final DMDDialog[] dialogRef = new DMDDialog[1];
        tag_selection.TagSelectionOutput output = new tag_selection.TagSelectionOutput() {
            @Override
            public void pressedButton(String button, List<String> selectedTags) {
                if (dialogRef[0] != null) {
                    dialogRef[0].close();
                    dialogRef[0] = null;
                }
                if (button != null && button.equals(finalOkText)) {
                    // An OK press replaces the whole tag selection; it does not merge into the old
                    // one. Blank or null entries from the dialog are skipped.
                    selectedTagFilters.clear();
                    if (selectedTags != null) {
                        for (String t : selectedTags) {
                            if (t != null) {
                                String tr = t.trim();
                                if (!tr.isEmpty()) selectedTagFilters.add(tr);
                            }
                        }
                    }
                    applyFiltersToAdapter(anchor, "tags");
                }
            }
        };

        // The current selection is passed in so that earlier picks show up already selected.
        dialogRef[0] = mapInstance.getUiManager().getDialogManager().tagSelectionDialog(
            output,
            okText,
            cancelText,
            options,
            selectedTagFilters,
            null,
            false,
            true
        );
    }
    
    /**
     * Shows colors filter dialog with multiple selection
     */
    private void showColorsFilterDialog(AppCompatTextView anchor) {
        // A fixed option list where each value serves as both id and title. The id is what ends up
        // in the filter set and in the adapter filter.
        String[] colors = {"Red", "Blue", "Green"};
        List<grid_selection.GridItem> items = new ArrayList<>();

        for (String color : colors) {
            int iconRes = getColorIcon(color);
            items.add(new grid_selection.GridItem(
                color, // id
                color, // title
                AppCompatResources.getDrawable(mapInstance.getContext(), iconRes)
            ));
        }

        showGridFilterDialog(anchor, "colors", items, selectedColorFilters);
    }
    
    /**
     * Shows vehicles filter dialog with multiple selection
     */
    private void showVehiclesFilterDialog(AppCompatTextView anchor) {
        // Fixed vehicle options. The id is the display string itself, and getVehicleIcon maps each
        // one to an icon.
        String[] vehicles = {"Motorcycle", "Adventure", "Car", "4x4", "ATV", "SSV", "Van"};
        List<grid_selection.GridItem> items = new ArrayList<>();

        for (String vehicle : vehicles) {
            int iconRes = getVehicleIcon(vehicle);
            items.add(new grid_selection.GridItem(
                vehicle,
                vehicle,
                AppCompatResources.getDrawable(mapInstance.getContext(), iconRes)
            ));
        }

        showGridFilterDialog(anchor, "vehicles", items, selectedVehicleFilters);
    }
    
    /**
     * Shows difficulties filter dialog with multiple selection
     */
    private void showDifficultiesFilterDialog(AppCompatTextView anchor) {
        // Fixed difficulty options, built the same way as the colour and vehicle lists.
        String[] difficulties = {"Easy", "Moderate", "Difficult", "Expert"};
        List<grid_selection.GridItem> items = new ArrayList<>();

        for (String difficulty : difficulties) {
            int iconRes = getDifficultyIcon(difficulty);
            items.add(new grid_selection.GridItem(
                difficulty,
                difficulty,
                AppCompatResources.getDrawable(mapInstance.getContext(), iconRes)
            ));
        }

        showGridFilterDialog(anchor, "difficulties", items, selectedDifficultyFilters);
    }
    
    /**
     * Shows a grid filter dialog using the DMD grid_selection dialog
     */
    private void showGridFilterDialog(AppCompatTextView anchor, String filterType, List<grid_selection.GridItem> items, Set<String> currentSelection) {
        // currentSelection is the live field set for this filter type. It is handed to the dialog
        // as the preselection and then refilled in place on OK, so the field ends up holding the
        // picked ids.
        String okText = mapInstance.getContext().getString(android.R.string.ok);
        String cancelText = mapInstance.getContext().getString(android.R.string.cancel);
        
        final String finalOkText = okText;
        final DMDDialog[] dialogRef = new DMDDialog[1];
        grid_selection.GridSelectionOutput output = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String button, List<grid_selection.GridItem> selectedItems) {
                if (dialogRef[0] != null) {
                    dialogRef[0].close();
                    dialogRef[0] = null;
                }
                // Only the platform ok label applies the picks. Items without an id are skipped,
                // and an OK with nothing picked leaves the set empty, which clears that filter.
                if (button != null && button.equals(finalOkText)) {
                    currentSelection.clear();
                    if (selectedItems != null) {
                        for (grid_selection.GridItem item : selectedItems) {
                            if (item != null && item.getId() != null) {
                                currentSelection.add(item.getId());
                            }
                        }
                    }
                    applyFiltersToAdapter(anchor, filterType);
                }
            }
        };
        
        dialogRef[0] = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
            output,
            okText,
            cancelText,
            items,
            currentSelection,
            null,
            false,
            false,
            true
        );
    }
    
    /**
     * Applies all active filters to the adapter and updates the trigger text
     * @param anchor The trigger AppCompatTextView
     * @param filterType The type of filter ("colors", "vehicles", "difficulties" or "tags")
     */
    private void applyFiltersToAdapter(AppCompatTextView anchor, String filterType) {
        // Picks the field set that belongs to the filter type, styles the chip from it and passes
        // one value to the adapter. Unknown types return before anything changes.
        if (remoteFilesAdapter == null) return;
        
        Set<String> currentFilters;
        switch (filterType) {
            case "colors":
                currentFilters = selectedColorFilters;
                break;
            case "vehicles":
                currentFilters = selectedVehicleFilters;
                break;
            case "difficulties":
                currentFilters = selectedDifficultyFilters;
                break;
            case "tags":
                currentFilters = selectedTagFilters;
                break;
            default:
                return;
        }
        
        // With nothing picked, the chip shows its label in the inactive style and the adapter
        // drops the filter of this type.
        if (currentFilters.isEmpty()) {
            // No filters selected - show all and reset button
            anchor.setBackgroundResource(R.drawable.modern_filter_chip);
            anchor.setTextColor(0xCCFFFFFF);
            anchor.setText(getFilterLabel(filterType));
            // Clear adapter filters for this type
            remoteFilesAdapter.setFilter(filterType, null);
        } else {
            // Filters active - highlight button and show selection
            anchor.setBackgroundResource(R.drawable.modern_filter_chip_active);
            anchor.setTextColor(0xFFFFFFFF);
            // One pick shows that value on the chip; more picks show the label with a count. For
            // example, {Car, Van} gives the vehicles label followed by " (2)".
            if (currentFilters.size() == 1) {
                anchor.setText(currentFilters.iterator().next());
            } else {
                anchor.setText(getFilterLabel(filterType) + " (" + currentFilters.size() + ")");
            }
            // Only the first selected value is applied to the adapter
            remoteFilesAdapter.setFilter(filterType, currentFilters.iterator().next());
        }
    }
    
    /**
     * Gets the icon drawable for a color
     */
    private int getColorIcon(String color) {
        // Matching ignores case. Any value other than red or green, including blue, gets the blue
        // pin.
        switch (color.toLowerCase()) {
            case "red":
                return R.drawable.gpx_pin_circle_red;
            case "green":
                return R.drawable.gpx_pin_greenflag;
            case "blue":
            default:
                return R.drawable.gpx_pin_blue;
        }
    }
    
    /**
     * Gets the icon drawable for a vehicle
     */
    private int getVehicleIcon(String vehicle) {
        // Matching ignores case, and unlisted values fall back to the car icon.
        switch (vehicle.toLowerCase()) {
            case "motorcycle":
                return R.drawable.icon_vehicle_enduro_bike;
            case "adventure":
                return R.drawable.icon_vehicle_adventure_bike;
            case "4x4":
                return R.drawable.icon_vehicle_jeep;
            case "atv":
                return R.drawable.icon_vehicle_atv;
            case "ssv":
                return R.drawable.icon_vehicle_ssv;
            case "van":
                return R.drawable.icon_vehicle_van;
            case "car":
            default:
                return R.drawable.icon_vehicle_car;
        }
    }
    
    /**
     * Gets the icon drawable for a difficulty level
     */
    private int getDifficultyIcon(String difficulty) {
        // Difficult and expert share the red dirt icon; an unlisted value gets the road icon.
        switch (difficulty.toLowerCase()) {
            case "easy":
                return R.drawable.icon_dirt_green;
            case "moderate":
                return R.drawable.icon_dirt_orange;
            case "difficult":
                return R.drawable.icon_dirt_red;
            case "expert":
                return R.drawable.icon_dirt_red;
            default:
                return R.drawable.road_icon;
        }
    }
    
    /**
     * Gets the label for filter buttons
     */
    private String getFilterLabel(String filterType) {
        // Gives the chip's default text for each filter type, or an empty string for an unknown
        // type.
        switch (filterType) {
            case "colors": return mapInstance.getContext().getString(R.string.gpx_manager_filter_colors);
            case "vehicles": return mapInstance.getContext().getString(R.string.gpx_manager_filter_vehicles);
            case "difficulties": return mapInstance.getContext().getString(R.string.gpx_manager_filter_difficulties);
            case "tags": return mapInstance.getContext().getString(R.string.gpx_manager_filter_tags);
            default: return "";
        }
    }
    
    /**
     * Starts a fresh fetch for the active tab. It first clears the adapter items and every filter
     * pick, and only the latest request is allowed to update the views. Without a GpxSync instance
     * it shows the empty message and returns.
     */
    private void loadRemoteFiles(ProgressBar loadingIndicator, AppCompatTextView emptyMessage) {
        if (mapInstance.getGpxManager().getGpxSync() == null) {
            emptyMessage.setVisibility(View.VISIBLE);
            return;
        }
        
        // Show loading state
        loadingIndicator.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.GONE);
        remoteFilesAdapter.setItems(null);
        
        // Reset all filters when reloading
        selectedColorFilters.clear();
        selectedVehicleFilters.clear();
        selectedDifficultyFilters.clear();
        selectedTagFilters.clear();
        
        // Clear adapter filters
        if (remoteFilesAdapter != null) {
            remoteFilesAdapter.clearFilters();
        }

        // Each load gets a new id, and the callbacks compare against it. For example, if the user
        // switches tabs quickly, request 1 may answer after request 2 has started; 1 no longer
        // equals remoteLoadRequestId (2), so that result is dropped.
        final int requestId = ++remoteLoadRequestId;

        // Callback for both owner files and shared files
        GpxSync.RemoteGpxCallback callback = new GpxSync.RemoteGpxCallback() {
                @Override
                public void onSuccess(List<GpxSync.RemoteGpxFile> files) {
                    // Guard against UI updates when adapter already cleaned up (e.g. dialog closed) or a newer request was started
                    if (remoteFilesAdapter == null || requestId != remoteLoadRequestId) return;
                    loadingIndicator.setVisibility(View.GONE);
                    // Stored so the tags dialog can collect tags from the current list; a null or
                    // empty result shows the empty message.
                    currentRemoteFiles = files; // Store for filtering
                    if (files == null || files.isEmpty()) {
                        emptyMessage.setVisibility(View.VISIBLE);
                    } else {
                        emptyMessage.setVisibility(View.GONE);
                    }
                    remoteFilesAdapter.setItems(files);
                }
                
                @Override
                public void onError(String error) {
                    if (remoteFilesAdapter == null || requestId != remoteLoadRequestId) return;
                    loadingIndicator.setVisibility(View.GONE);
                    // A failure clears the stored list, so the tags dialog reports no files until
                    // a later load succeeds.
                    currentRemoteFiles = null;
                    emptyMessage.setVisibility(View.VISIBLE);
                    emptyMessage.setText(mapInstance.getContext().getString(R.string.gpx_manager_remote_no_files));
                }
            };
        
        // The tab flag read here decides which fetch runs, so the flag must be updated before this
        // call, as both tab listeners do.
        if (showingMyFiles) {
            // Fetch my own GPX files
            mapInstance.getGpxManager().getGpxSync().fetchAllMyGpxFiles(callback);
        } else {
            // Fetch GPX files shared with me
            mapInstance.getGpxManager().getGpxSync().fetchAllSharedGpxFiles(callback);
        }
    }
    
    /**
     * Shows a progress toast and hands the file to GpxSync. Success closes the browser; failure
     * only shows a toast and leaves the browser open for another try.
     */
    private void importRemoteFile(GpxSync.RemoteGpxFile remoteFile) {
        Toast.makeText(mapInstance.getContext(), 
            mapInstance.getContext().getString(R.string.gpx_manager_remote_importing), 
            Toast.LENGTH_SHORT).show();
        
        mapInstance.getGpxManager().getGpxSync().importRemoteGpxFile(remoteFile, () -> {
            // Success
            Toast.makeText(mapInstance.getContext(), 
                mapInstance.getContext().getString(R.string.gpx_manager_remote_import_success), 
                Toast.LENGTH_SHORT).show();
            closeRemoteBrowser();
        }, () -> {
            // Error
            Toast.makeText(mapInstance.getContext(), 
                mapInstance.getContext().getString(R.string.gpx_manager_remote_import_error), 
                Toast.LENGTH_SHORT).show();
        });
    }
    
    /**
     * Can be called any number of times. Setting the adapter to null makes any load still in
     * flight drop its result, and the filter picks are cleared for the next overlay.
     */
    private void closeRemoteBrowser() {
        if (remoteBrowserView != null) {
            mapInstance.getDialogsContainer().removeView(remoteBrowserView);
            remoteBrowserView = null;
        }
        remoteFilesAdapter = null;
        currentRemoteFiles = null;
        
        // Clear filter selections
        selectedColorFilters.clear();
        selectedVehicleFilters.clear();
        selectedDifficultyFilters.clear();
        selectedTagFilters.clear();
    }

    /**
     * The user counts as group owner only when online, with a saved login, a non-empty group owner
     * id, a non-empty user id and both ids equal. Owners choose between group and external-app
     * sharing; everyone else goes straight to the app chooser.
     */
    private void shareSelectedGPX(){
        // Safety guard — if no file is selected, do nothing
        if (selectedGpxFile == null) return;

        // Check if user owns the active group
        boolean isGroupOwner = CheckInternetStatus.isConnected(mapInstance.getContext()) 
            && WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences())
            && (!mapInstance.getGroupManager().getActiveGroupData().getGroupOwner().isEmpty())
            && (!mapInstance.getGroupManager().getWebApiManager().getSavedUserId().isEmpty())
            && ( mapInstance.getGroupManager().getActiveGroupData().getGroupOwner().equals(mapInstance.getGroupManager().getWebApiManager().getSavedUserId()));

        if (isGroupOwner){
            if (shareDialog != null) {
                shareDialog.close();
                shareDialog = null;
            }

            dialogOutput dialogOut = value -> {
                // Safety: ensure dialog is closed first
                if (shareDialog != null) {
                    shareDialog.close();
                    shareDialog = null;
                }

                if (value.equals(mapInstance.getContext().getString(R.string.group_ride_share_file_group))) {
                    // Share with group
                    File fileToShare1 = new File(selectedGpxFile.getFilePath());
                    File tempFolder = new File(mapInstance.getStorageDir() + "/User/GPX/");
                    String tmpPath = fileToShare1.getName();
                    File temp_file = new File(tempFolder, "copy_" + tmpPath);

                    try {
                        // Files.copy needs API 26. Older devices copy through streams with an 8
                        // KiB buffer, and both streams are closed even when the copy fails.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            //noinspection NewApi
                            java.nio.file.Files.copy(
                                fileToShare1.toPath(),
                                temp_file.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            // Legacy copy for older API levels (<26)
                            java.io.InputStream in = null;
                            java.io.OutputStream out = null;
                            try {
                                in = new java.io.FileInputStream(fileToShare1);
                                out = new java.io.FileOutputStream(temp_file);
                                byte[] buf = new byte[8192];
                                int len;
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                                out.flush();
                            } finally {
                                try {
                                    if (in != null) in.close();
                                } catch (Exception ignored) {}
                                try {
                                    if (out != null) out.close();
                                } catch (Exception ignored) {}
                            }
                        }
                    } catch (Exception e) {
                        // A failed copy is only printed, and the steps below still run with the
                        // path of the copy.
                        e.printStackTrace();
                    }
                    // The original file is hidden on the map, the copy goes to the group callback
                    // and the box closes.
                    selectedGpxFile.setState(false);
                    mapInstance.getCallbacksInterface().setGpxForGroup(temp_file);
                    closeBox();
                }
                else if (value.equals(mapInstance.getContext().getString(R.string.group_ride_share_file_external_app))) {
                    // Share with external app
                    File fileToShare1 = new File(selectedGpxFile.getFilePath());
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The authority is the package name plus ".provider", which has to match a
                    // FileProvider declared by the app or getUriForFile throws.
                    Uri fileUri1 = FileProvider.getUriForFile(mapInstance.getContext(), mapInstance.getContext().getPackageName() + ".provider", fileToShare1);
                    shareIntent.setType("*/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri1);
                    Intent chooser1 = Intent.createChooser(shareIntent, mapInstance.getContext().getString(R.string.share_file_with));
                    // Read and write permission on the URI is granted to each package that
                    // resolves the chooser intent, and then the chooser starts.
                    List<ResolveInfo> resInfoList1 = mapInstance.getContext().getPackageManager().queryIntentActivities(chooser1, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList1) {
                        String pkg1 = resolveInfo.activityInfo.packageName;
                        mapInstance.getContext().grantUriPermission(pkg1, fileUri1, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    mapInstance.getContext().startActivity(chooser1);
                }
                // If cancel, just close dialog (already done at start)
            };

            shareDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(
                dialogOut,
                null,
                mapInstance.getContext().getResources().getString(R.string.group_ride_share_file),
                mapInstance.getContext().getResources().getString(R.string.group_ride_share_file_message),
                mapInstance.getContext().getResources().getString(R.string.group_ride_share_file_group),
                mapInstance.getContext().getResources().getString(R.string.group_ride_share_file_external_app),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_share_icon),
                true
            );
        }
        else{
            // Not the group owner - share via external app
            File fileToShare1 = new File(selectedGpxFile.getFilePath());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The non-owner route uses the same FileProvider URI, permission grants and chooser as
            // the external-app option above.
            Uri fileUri1 = FileProvider.getUriForFile(mapInstance.getContext(), mapInstance.getContext().getPackageName() + ".provider", fileToShare1);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri1);
            Intent chooser1 = Intent.createChooser(shareIntent, mapInstance.getContext().getString(R.string.share_file_with));
            List<ResolveInfo> resInfoList1 = mapInstance.getContext().getPackageManager().queryIntentActivities(chooser1, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList1) {
                String pkg1 = resolveInfo.activityInfo.packageName;
                mapInstance.getContext().grantUriPermission(pkg1, fileUri1, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            mapInstance.getContext().startActivity(chooser1);
        }
    }

    private void startSettings() {
        // Closes the box first, then lets the interface open the GPX options.
        closeBox();
        gpxBoxInterface.startGpxOptions();
    }

    /**
     * Switches between a compact picker and the full box. Minimizing hides the details pane, the
     * Open, Planner and Settings buttons and the list options, and makes the backdrop transparent
     * and non-clickable. The constraint weights are then changed to shrink and move the box.
     * Maximizing reverses each of these steps.
     */
    private void toggleMinimize(){
        if(!minimized){
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));

            minimized = true;

            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            Planner.setVisibility(View.GONE);
            Settings.setVisibility(View.GONE);

            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            list_options_box.setVisibility(View.GONE);

            // In landscape the left space is removed and the right space gets weight 150, which
            // pushes the box to one side. Clearing the dimension ratio and setting the top and
            // bottom weights to 0 lets the box use the full height.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.GONE);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_back);
                constraintSet2.setHorizontalWeight(R.id.right_space, 150);
                constraintSet2.setDimensionRatio(R.id.dialog_box,"");
                constraintSet2.setVerticalWeight(R.id.bottom_space,0);
                constraintSet2.setVerticalWeight(R.id.top_space,0);
                constraintSet2.applyTo(dialog_back);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title,8);
                constraintSet3.setVerticalWeight(R.id.appsGrid,92);
                constraintSet3.applyTo(dialog_content);

                ConstraintSet constraintSet4 = new ConstraintSet();
                constraintSet4.clone(dialogBox);
                constraintSet4.setVerticalWeight(R.id.dialog_content,80);
                constraintSet4.setVerticalWeight(R.id.Buttons,15);
                constraintSet4.applyTo(dialogBox);
            }
            else{
                // In portrait the pane is closed through setOptions so showOptions stays
                // consistent. The top space then gets weight 99 against the box's 75 and a bottom
                // weight of 0, which pushes the box toward the bottom.
                setOptions(false);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title, 15);
                constraintSet3.applyTo(dialog_content);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_back);
                constraintSet2.setVerticalWeight(R.id.top_space,99);
                constraintSet2.setVerticalWeight(R.id.bottom_space,0);
                constraintSet2.setVerticalWeight(R.id.dialog_box,75);
                constraintSet2.setHorizontalWeight(R.id.left_space,0);
                constraintSet2.setHorizontalWeight(R.id.right_space,0);

                constraintSet2.applyTo(dialog_back);

                ConstraintSet constraintSet4 = new ConstraintSet();
                constraintSet4.clone(dialogBox);
                constraintSet4.setVerticalWeight(R.id.content_padding_top, 2);
                constraintSet4.setVerticalWeight(R.id.Buttons, 26);
                constraintSet4.applyTo(dialogBox);
            }
        }
        else{
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));

            minimized = false;
            // The pane returns only if it was open in portrait, or always in landscape; this
            // matches the rule in setFilesLoaded.
            if (showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            Planner.setVisibility(View.VISIBLE);
            Settings.setVisibility(View.VISIBLE);
            list_options_box.setVisibility(View.VISIBLE);

            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_back);

                constraintSet2.setHorizontalWeight(R.id.right_space, 3);
                constraintSet2.setHorizontalWeight(R.id.left_space, 3);
                // Tablets in landscape get a fixed box ratio and wider top and bottom spaces;
                // phones use equal weights of 1.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)){
                    constraintSet2.setDimensionRatio(R.id.dialog_box,"2:1.1");
                    constraintSet2.setVerticalWeight(R.id.top_space,3);
                    constraintSet2.setVerticalWeight(R.id.bottom_space,3);
                }
                else{
                    constraintSet2.setVerticalWeight(R.id.top_space,1);
                    constraintSet2.setVerticalWeight(R.id.bottom_space,1);
                }

                constraintSet2.applyTo(dialog_back);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title, 10);
                constraintSet3.setVerticalWeight(R.id.appsGrid, 80);
                constraintSet3.applyTo(dialog_content);

                ConstraintSet constraintSet4 = new ConstraintSet();
                constraintSet4.clone(dialogBox);
                constraintSet4.setVerticalWeight(R.id.dialog_content, 80);
                constraintSet4.setVerticalWeight(R.id.Buttons, 20);
                constraintSet4.applyTo(dialogBox);
            }
            else{
                list_options_box.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title, 6.5f);
                constraintSet3.applyTo(dialog_content);

                // In portrait, restores thin margins of 0.5 around a box of weight 90, so the box
                // nearly fills the backdrop.
                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_back);
                constraintSet2.setVerticalWeight(R.id.top_space,0.5f);
                constraintSet2.setVerticalWeight(R.id.bottom_space,0.5f);
                constraintSet2.setVerticalWeight(R.id.dialog_box,90);
                constraintSet2.setHorizontalWeight(R.id.left_space,0.5f);
                constraintSet2.setHorizontalWeight(R.id.right_space,0.5f);

                constraintSet2.applyTo(dialog_back);

                ConstraintSet constraintSet4 = new ConstraintSet();
                constraintSet4.clone(dialogBox);
                constraintSet4.setVerticalWeight(R.id.content_padding_top, 0.5f);
                constraintSet4.setVerticalWeight(R.id.Buttons, 33);
                constraintSet4.applyTo(dialogBox);
            }
        }
    }

    /**
     * Shows the sync status dialog depending on login and license status.
     */
    private void showSyncStatusDialog() {
        // Opens one of three dialogs. Logged-in users get "sync now", licensed users without a
        // login get "log in", and everyone else gets "buy". Only a saved login is checked here,
        // not the stored user id.
        if (syncDialog != null) {
            syncDialog.close();
            syncDialog = null;
        }
        
        // Check logged in status
        boolean isLoggedIn = WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences());
        boolean isLicensed = mapInstance.getLicensed();
        
        if (isLoggedIn) {
            String title = mapInstance.getContext().getString(R.string.sync_status_title);
            String message = mapInstance.getContext().getString(R.string.sync_status_logged_in);
            String button1 = mapInstance.getContext().getString(R.string.sync_status_sync_now);
            String button2 = mapInstance.getContext().getString(R.string.cancel);
            
            dialogOutput dialogOut = value -> {
                if (syncDialog != null) {
                    syncDialog.close();
                    syncDialog = null;
                }
                
                // Only the sync-now label starts a sync. GPX files and saved locations are synced
                // inside separate try blocks, so a failure in one still lets the other run.
                if (value.equals(mapInstance.getContext().getString(R.string.sync_status_sync_now))) {
                    Toast.makeText(mapInstance.getContext(), 
                        mapInstance.getContext().getString(R.string.sync_status_syncing), 
                        Toast.LENGTH_SHORT).show();
                    
                    // Sync both GPX files and saved locations
                    try {
                        if (mapInstance.getGpxManager().getGpxSync() != null) {
                            mapInstance.getGpxManager().getGpxSync().syncGpxFiles();
                        }
                    } catch (Exception e) {
                        // GPX sync not available
                    }
                    
                    try {
                        mapInstance.getLocationsManager().syncMyLocations();
                    } catch (Exception e) {
                        // Locations sync not available
                    }
                }
            };
            
            syncDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                dialogOut,
                title,
                message,
                button1,
                button2,
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud),
                true
            );
            
        } else {
            if (isLicensed) {
                String title = mapInstance.getContext().getString(R.string.sync_status_title);
                String message = mapInstance.getContext().getString(R.string.sync_status_not_logged_in);
                String button1 = mapInstance.getContext().getString(R.string.sync_status_login);
                String button2 = mapInstance.getContext().getString(R.string.cancel);
                
                dialogOutput dialogOut = value -> {
                    if (syncDialog != null) {
                        syncDialog.close();
                        syncDialog = null;
                    }
                    
                    // The login button closes this box and opens the group manager's root dialog;
                    // cancel only closes the dialog.
                    if (value.equals(mapInstance.getContext().getString(R.string.sync_status_login))) {
                        // Close the GPX box and open the group manager dialog
                        closeBox();
                        mapInstance.getGroupManager().showRootDialog();
                    }
                };
                
                syncDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                    dialogOut,
                    title,
                    message,
                    button1,
                    button2,
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud),
                    true
                );

            } else {
                String title = mapInstance.getContext().getString(R.string.sync_status_title);
                String message = mapInstance.getContext().getString(R.string.sync_status_not_registered);
                String button1 = mapInstance.getContext().getString(R.string.sync_status_buy);
                String button2 = mapInstance.getContext().getString(R.string.cancel);
                
                dialogOutput dialogOut = value -> {
                    if (syncDialog != null) {
                        syncDialog.close();
                        syncDialog = null;
                    }
                    
                    // The buy button closes this box and opens the map module's purchase dialog.
                    if (value.equals(mapInstance.getContext().getString(R.string.sync_status_buy))) {
                        // Close the GPX box and open the map's purchase dialog
                        closeBox();
                        mapInstance.getModulesController().getMap().startPurchaseDialog();
                    }
                };
                
                syncDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                    dialogOut,
                    title,
                    message,
                    button1,
                    button2,
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud),
                    true
                );
            }
        }
    }

}
