/*
 * Shows a map dialog listing the waypoints of one GPX file and lets the user select, reorder,
 * rename, describe, share, navigate to or show each one, and switch all of them on or off. show()
 * inflates and wires the layout once, keeps it until closeBox() or closeBoxAndBack() drops it, and
 * then adds it to the map's dialog container with a fade-in. Row taps are the main path: the item
 * click listener stores the selected waypoint and its position, fills the details pane and opens
 * or toggles the options panel, and the buttons, the reorder arrows, notifyDataChange() and
 * goToWaypointSelection() all act on that stored selection. toggleMinimize() reweights the
 * ConstraintLayout chains to shrink the box to a strip over the map and to restore it. Most
 * handlers post their work to the map's main-thread handler, so list and view changes run on the
 * UI thread.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.Comparator;

import org.oscim.core.GeoPoint;

public class GpxBoxWaypoints {

    /**
     * Supplies the inflater, context, dialog container, main-thread handler and the map managers
     * that every action in this class goes through.
     */
    private final MapInstance mapInstance;
    /**
     * Receives the result when the box is left, either closeBox() or backToRoot() with the file
     * position.
     */
    private final GpxBoxInterface gpxBoxInterface;


    public GpxBoxWaypoints(MapInstance mapInstance, GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.gpxBoxInterface=gpxBoxInterface;
    }

    /**
     * Non-null only while the box is built; show() inflates and wires everything when it is null,
     * and both close methods reset it so the next show() builds a fresh view.
     */
    private View inflatedView;
    private ConstraintLayout dialogBox;
    private ConstraintLayout dialog_back;
    private ConstraintLayout dialog_content;
    private ConstraintLayout list_options_box;
    private ConstraintLayout widget_details_box;
    private ConstraintLayout Open;
    private ListView GpxBoxFilesList;
    private AppCompatImageView minimize;

    private GpxWaypointsAdapter gpxTracksAdapter;
    private DMDDialog trackRename;
    private DMDDialog descriptionRename;
    /**
     * True when no waypoint has a true state; it decides whether the hide/show-all button switches
     * all waypoints on or off.
     */
    private boolean allHidden = true;
    /**
     * Set once a row has been selected; while true, later taps on rows recentre the map and toggle
     * or open the options panel instead of always opening it.
     */
    private boolean firstTrackClicked = false;

    private AppCompatTextView description_text;
    private AppCompatTextView track_distance_status_info;


    private GpxFile gpxFile;
    /**
     * Position of the GPX file in the parent list, handed back through backToRoot() so the parent
     * can return to the same file.
     */
    int selectedGpxFilePosition = 0;

    /**
     * Waypoint of the last handled row tap, or null before any tap; every button and dialog checks
     * it before acting.
     */
    private GpxWaypoint selectedGpxWaypoint;

    private Handler delayedBoxTransparency = null;

    private Space left_space;

    /**
     * Builds the box on first use, then resets minimized state and options visibility and re-adds
     * the view on top of the dialog container. selectedGps, when not null, is selected as if
     * tapped; selectedGpxFilePosition is kept for closeBoxAndBack().
     */
    public void show(GpxFile gpxFile, GpxWaypoint selectedGps, int selectedGpxFilePosition) {
        this.selectedGpxFilePosition = selectedGpxFilePosition;
        this.gpxFile = gpxFile;
        AppCompatImageView hideAllIcon;
        AppCompatTextView hideShowAllText;
        AppCompatTextView distanceText;
        ConstraintLayout hideShowAll ;
        ConstraintLayout navigateButton;
        ConstraintLayout shareButton;
        ConstraintLayout showButton;
        ConstraintLayout deleteButton;


        ConstraintLayout Button2;
        // The locals below are assigned only inside this block, and the listeners created here
        // capture them, so they stay bound to this inflation of the layout.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_waypoints,mapInstance.getDialogsContainer(),false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            dialog_content= inflatedView.findViewById(R.id.dialog_content);
            list_options_box = inflatedView.findViewById(R.id.list_options_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);

            GpxBoxFilesList = inflatedView.findViewById(R.id.appsGrid);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            left_space = inflatedView.findViewById(R.id.left_space);
            description_text=inflatedView.findViewById(R.id.description_text);
            distanceText=inflatedView.findViewById(R.id.distance_text);
            track_distance_status_info=inflatedView.findViewById(R.id.track_distance_status_info);

            minimize=inflatedView.findViewById(R.id.minimize);
            // Minimize only flips the layout; the work is posted so it runs after the press
            // animation callback.
            minimize.setOnClickListener(v ->  Animate.buttonPressCallback(()->{
                mapInstance.getMainThreadHandler().post(this::toggleMinimize);
            },minimize));

            // Recomputed on each inflation from the waypoint states; an empty list leaves it true,
            // so the button then offers "show all".
            allHidden = true;
            for (GpxWaypoint trackPoint: gpxFile.getWaypoints()){
                if (trackPoint.getState()){
                    allHidden = false;
                    break;
                }
            }

            hideShowAllText = inflatedView.findViewById(R.id.hide_show_all_text);
            hideAllIcon= inflatedView.findViewById(R.id.hide_all_icon);

            // Icon and label show the action the next press will take, not the current state.
            if (allHidden){
                hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
            } else{
                hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
            }

            hideShowAll= inflatedView.findViewById(R.id.hide_show_all);
            // Switches every waypoint of the file at once, then flips allHidden and the label, and
            // refreshes the list so each row shows its new state.
            hideShowAll.setOnClickListener(v ->  Animate.buttonPressCallback(()->{
                mapInstance.getMainThreadHandler().post(()->{
                    if (allHidden){
                        gpxFile.setWaypointsState(true);
                        allHidden = false;
                        hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                        hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                    } else {
                        gpxFile.setWaypointsState(false);
                        allHidden = true;
                        hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                        hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                    }
                    if (gpxTracksAdapter != null) gpxTracksAdapter.notifyDataSetChanged();
                });
            },hideShowAll));

            // Moves the selected waypoint one place up. Position 0 is ignored because there is no
            // row above it.
            order_up=inflatedView.findViewById(R.id.order_up);
            order_up.setOnClickListener(v -> Animate.buttonPressCallback(() ->  {
                mapInstance.getMainThreadHandler().post(()->{
                    // After the swap of order values the list is sorted by order, redrawn and the
                    // track through the waypoints rebuilt; the stored position then follows the
                    // moved waypoint so repeated presses keep moving the same item.
                    if (selectedGpxWaypoint!=null && selectedGpxWaypointPosition!=0) {
                        sortWayPointsDown(gpxFile,selectedGpxWaypointPosition,false);
                        gpxFile.getWaypoints().sort(Comparator.comparingInt(GpxWaypoint::getOrder));
                        gpxTracksAdapter.notifyDataSetChanged();
                        gpxFile.reorderWaypointTrack();
                        selectedGpxWaypointPosition=selectedGpxWaypointPosition-1;
                    }
                });
            },order_up));
            // Moves the selected waypoint one place down; the last row is ignored because size
            // minus one is the highest index.
            order_down=inflatedView.findViewById(R.id.order_down);
            order_down.setOnClickListener(v -> Animate.buttonPressCallback(() ->  {
                mapInstance.getMainThreadHandler().post(()->{
                if (selectedGpxWaypoint!=null && selectedGpxWaypointPosition<gpxFile.getWaypoints().size()-1) {
                    sortWayPointsDown(gpxFile,selectedGpxWaypointPosition,true);
                    gpxFile.getWaypoints().sort(Comparator.comparingInt(GpxWaypoint::getOrder));
                    gpxTracksAdapter.notifyDataSetChanged();
                    gpxFile.reorderWaypointTrack();
                    selectedGpxWaypointPosition=selectedGpxWaypointPosition+1;
                }
                });
            },order_down));


            // Only a waypoint that has a file, a closest track and a closest point on that track
            // can be shown there; the tap is then handed to the UI manager as a track tap at that
            // point and the box closes. Any other case only shows a toast.
            showButton=inflatedView.findViewById(R.id.show_button);
            showButton.setOnClickListener(v ->  Animate.buttonPressCallback(()->{
                mapInstance.getMainThreadHandler().post(()-> {
                    if (selectedGpxWaypoint != null && selectedGpxWaypoint.getGpxFile() != null &&
                            selectedGpxWaypoint.getClosestTrack() != null &&
                            selectedGpxWaypoint.getTrackClosestGeoPoint() != null) {
                        mapInstance.getUiManager().TrackTap(selectedGpxWaypoint.getGpxFile(), selectedGpxWaypoint.getClosestTrack(), selectedGpxWaypoint.getTrackClosestGeoPoint());
                        closeBox();
                    } else {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.gpx_manager_waypoint_not_on_track), Toast.LENGTH_LONG).show();
                    }
                });
            },showButton));
            // Passes the selected waypoint's latitude and longitude to the POI search manager's
            // toggle and closes the box; with no selection it only closes.
            deleteButton=inflatedView.findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(v ->  Animate.buttonPressCallback(()->{
                mapInstance.getMainThreadHandler().post(()-> {
                    if (selectedGpxWaypoint != null) {
                        mapInstance.getLocationsManager().getPoiSearchManager().toggle(new GeoPoint(selectedGpxWaypoint.getLocation().getLatitude(), selectedGpxWaypoint.getLocation().getLongitude()));
                    }
                    closeBox();
                });
            },deleteButton));

            // A fresh view starts with no selection and unminimized, so these fields cannot carry
            // a previous file's selection into the new list.
            firstTrackClicked=false;
            selectedGpxWaypoint=null;
            selectedGpxWaypointPosition=0;
            minimized=false;

            // The adapter is built on the file's own waypoint list, so sorting that list in place
            // and calling notifyDataSetChanged() is enough to redraw the rows.
            gpxTracksAdapter =  new GpxWaypointsAdapter(mapInstance.getContext(), R.layout.gpxbox_waypoints_list_item, gpxFile.getWaypoints());
            GpxBoxFilesList.setAdapter(gpxTracksAdapter);
            GpxBoxFilesList.setOnItemClickListener((pa, vi, position, arg) -> {

                // Runs before selectedGpxWaypoint is reassigned below, so the checks here and below
                // still see the previous selection; the map recentres on the tapped row. Tapping
                // the already selected row again toggles the options panel. Tapping a different
                // row opens the panel.
                if ((firstTrackClicked || minimized) && selectedGpxWaypoint != null) {
                    mapInstance.getMapAnimator().animateToLocationAndPause(((GpxWaypoint) pa.getItemAtPosition(position)).getLocation(), false);
                }

                // While minimized the options panel is left alone and only the selection and
                // details change. In landscape no branch runs here, since the panel is shown there
                // anyway.
                if (!minimized){
                    if (firstTrackClicked) setBoxVisibility(false);
                    if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                        if (firstTrackClicked) {
                            // With firstTrackClicked true: a tap on the same row as before toggles
                            // the panel; a tap on a different row always opens it; a null previous
                            // selection does nothing here.
                            if (selectedGpxWaypoint==null || selectedGpxWaypoint==pa.getItemAtPosition(position)) {
                                if (selectedGpxWaypoint!=null && selectedGpxWaypoint==pa.getItemAtPosition(position)) {
                                    Log.v("RouteStartCheck", "Case 2");
                                    firstTrackClicked = true;
                                    toggleOptions();
                                }
                            } else {
                                Log.v("RouteStartCheck", "Case 2");
                                firstTrackClicked = true;
                                setOptions(true);
                            }
                        } else {
                            Log.v("RouteStartCheck", "Case 2");
                            firstTrackClicked = true;
                            setOptions(true);
                        }
                    }
                }

                selectedGpxWaypoint = (GpxWaypoint) pa.getItemAtPosition(position);
                selectedGpxWaypointPosition=position;

                // The arrow at an end of the list is dimmed to half opacity. In a one-row list
                // position 0 matches first, so only the up arrow is dimmed.
                if (selectedGpxWaypointPosition==0){
                    order_up.setAlpha(0.5f);
                    order_down.setAlpha(1f);
                }
                else if (selectedGpxWaypointPosition==gpxFile.getWaypoints().size()-1){
                    order_up.setAlpha(1f);
                    order_down.setAlpha(0.5f);
                }
                else {
                    order_up.setAlpha(1f);
                    order_down.setAlpha(1f);
                }

                // The distance is read along the closest track at the index of the closest point.
                // For example, a closest point at index 12 asks the track for its distance from
                // start at index 12 and shows it in metres or miles per the map preferences.
                if (selectedGpxWaypoint.getClosestTrack()!=null && selectedGpxWaypoint.getTrackClosestGeoPoint()!=null){
                    int tp = -1;
                    try {
                        // indexOf returns -1 when the point is not in the track's list; that and
                        // any failure inside leave the previous text unchanged.
                        tp = selectedGpxWaypoint.getClosestTrack().getTrackPoints().indexOf(selectedGpxWaypoint.getTrackClosestGeoPoint());
                        String distStr = Conversions.distanceFromMetersToString(selectedGpxWaypoint.getClosestTrack().getDistanceFromStart(tp), mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                        track_distance_status_info.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_distance_from_track_start) + ": " +distStr);

                    } catch (Exception ignored){ }

                } else {
                    track_distance_status_info.setText("-");
                }

                // A null or empty description shows the placeholder text instead.
                if (selectedGpxWaypoint.getDescription()!=null && !selectedGpxWaypoint.getDescription().isEmpty()) description_text.setText(selectedGpxWaypoint.getDescription());
                else description_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_no_description));

                // The distance from the user is only shown once the map has a location. A computed
                // value of exactly zero is shown as not on the track, and a negative value is
                // shown by its absolute size.
                if (mapInstance.location!=null) {
                    if (selectedGpxWaypoint.getCalcDistanceFromMe()!=0){
                        String distStr = Conversions.distanceFromMetersToString(Math.abs(selectedGpxWaypoint.getCalcDistanceFromMe()),mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                        distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_distance_on_track)+": "+distStr);
                    } else {
                        distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_not_on_track));
                    }

                } else {
                    distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_no_valid_location_yet));
                }
            });
            // A long press first selects the row through the normal click path, so the rename
            // dialog edits the waypoint that was pressed. Returning true keeps the long press from
            // also counting as a click.
            GpxBoxFilesList.setOnItemLongClickListener((pa, arg1, position, arg3) -> {

                if (selectedGpxWaypoint != pa.getItemAtPosition(position)) pa.performItemClick(arg1, position, arg3);
                if (selectedGpxWaypoint !=null){
                    renameGPXwaypoint();
                }
                return true;
            });

            // Long-pressing the description opens the description editor for the current
            // selection.
            description_text.setOnLongClickListener((view)->{
                if (selectedGpxWaypoint !=null){
                    renameDescription();
                }
                return true;
            });

            // With a waypoint passed in, the list behaves as if the user tapped it. indexOf
            // returns -1 when selectedGps is not in the file's list.
            if (selectedGps!=null){
                GpxBoxFilesList.requestFocusFromTouch();
                int index = new ArrayList<>(gpxFile.getWaypoints()).indexOf(selectedGps);
                // performItemClick runs the item click listener above, which sets the selection
                // and details; the next lines mark the row as checked and scroll it to the top.
                GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(index, null, null), index,  GpxBoxFilesList.getItemIdAtPosition(index));
                GpxBoxFilesList.getAdapter().getView(index,null,null).setActivated(true);
                GpxBoxFilesList.setItemChecked(index, true); // this is for the checked one
                GpxBoxFilesList.setSelectionFromTop(index,0);

                // Set after the simulated click so that click still takes the first-tap branch;
                // setOptions(true) then also opens the panel in landscape, where the listener
                // skips it.
                firstTrackClicked=true;

                setOptions(true);
            } else {
                // In landscape the first row is selected by default so the always-visible details
                // pane has content; posting defers this until the view has been attached and laid
                // out.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    inflatedView.postDelayed(() -> {

                        GpxBoxFilesList.requestFocusFromTouch();
                        GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(0, null, null), 0, GpxBoxFilesList.getItemIdAtPosition(0));
                        GpxBoxFilesList.getAdapter().getView(0, null, null).setActivated(true);
                        GpxBoxFilesList.setItemChecked(0, true); // this is for the checked one
                        GpxBoxFilesList.setSelectionFromTop(0, 0);

                        firstTrackClicked = true;
                        setOptions(true);
                    }, 0);
                } else {
                    // In portrait without a preselected waypoint the list starts with the options
                    // panel closed.
                    setOptions(false);
                }
            }

            navigateButton=inflatedView.findViewById(R.id.navigate_button);
            // The box closes before the navigation choice dialog opens with the waypoint's
            // location.
            navigateButton.setOnClickListener(v ->  Animate.buttonPressCallback(()->{
                mapInstance.getMainThreadHandler().post(()-> {
                    if (selectedGpxWaypoint != null) {
                        closeBox();
                        new NavigateChoiceDialog(mapInstance,selectedGpxWaypoint.getLocation());
                    }
                });
            },navigateButton));
            shareButton=inflatedView.findViewById(R.id.share_button);
            // Shares a map query link built from the waypoint's latitude and longitude as plain
            // text through the system share chooser.
            shareButton.setOnClickListener(v ->  Animate.buttonPressCallback(()->{
                mapInstance.getMainThreadHandler().post(()-> {
                    if (selectedGpxWaypoint != null) {
                        String coords = "https://maps.google.com/?q="
                                +  String.valueOf(selectedGpxWaypoint.getLocation().getLatitude()) + ","
                                + String.valueOf(selectedGpxWaypoint.getLocation().getLongitude());
                        final Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, coords);
                        shareIntent.setType("text/plain");
                        mapInstance.getContext().startActivity(Intent.createChooser(shareIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
                    }
                });
            },shareButton));

            // The switch starts from the file's current setting.
            SwitchCompat waypointsTracksSwitch = inflatedView.findViewById(R.id.waypoint_to_track_switch);
            waypointsTracksSwitch.setChecked(gpxFile.getIsWaypointLines());
            waypointsTracksSwitch.setOnCheckedChangeListener((aaCompoundButton, isChecked) -> {
                // Only changes made by a user press reach the file; calls to setChecked from code
                // do not change it.
                if (aaCompoundButton.isPressed()) {
                    gpxFile.setWaypointsToLines(isChecked);
                }
            });

            // Open returns to the parent list and Button2 closes the box; each first swaps the two
            // button backgrounds to mark the pressed one, using left and right shapes in landscape
            // and top and bottom shapes in portrait.
            Open = inflatedView.findViewById(R.id.button_1);
            Button2 = inflatedView.findViewById(R.id.button_2);

            Open.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::closeBoxAndBack), Open);
            });

            Button2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Button2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(()->mapInstance.getMainThreadHandler().post(this::closeBox),Button2);
            });

        }


        // A reused view may still be minimized from before, so it is first restored to the full
        // layout.
        if (minimized){
            toggleMinimize();
        }
        minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
        minimized = false;
        // In portrait the details pane reappears only if the options panel was open; landscape
        // always shows it.
        if (showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            widget_details_box.setVisibility(View.VISIBLE);
        }
        Open.setVisibility(View.VISIBLE);
        dialog_back.setClickable(true);
        dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
        left_space.setVisibility(View.VISIBLE);
        dialogBox.setVisibility(View.INVISIBLE);

        // Removing before adding keeps the view in the container only once and places it last,
        // above the other dialogs.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);
        // The box is kept invisible until the next frame so the fade-in plays on a laid-out view.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }




    private ConstraintLayout order_up;
    private ConstraintLayout order_down;

    /**
     * Index in the list of the last handled row tap; the reorder arrows and notifyDataChange()
     * read it and keep it in step with the selection.
     */
    private int selectedGpxWaypointPosition;

    /**
     * Whether the options panel is open, as returned by GpxBoxHelper; show() and toggleMinimize()
     * read it to decide whether to show the details pane.
     */
    private boolean showOptions = false;
    /**
     * Lets GpxBoxHelper flip the options panel and keeps the state it returns.
     */
    public void toggleOptions() {
        showOptions = GpxBoxHelper.toggleOptions(mapInstance,dialog_content,widget_details_box, showOptions);
    }
    /**
     * Lets GpxBoxHelper set the options panel to the given state and keeps the state it returns.
     */
    public void setOptions(boolean state) {
        showOptions = GpxBoxHelper.setOptions(mapInstance,dialog_content,widget_details_box, state);
    }

    public void setBoxVisibility(boolean boxVisibilityresponse){
    }

    /**
     * Swaps two neighbouring waypoints by order value before the caller sorts by order. For
     * example, with orders 0, 1, 2, 3 and wpt 2 moving up, index 1 gets 3 and index 2 gets 1, so a
     * sort that keeps equal orders in their old place gives the items from old indexes 0, 2, 1, 3.
     */
    private void sortWayPointsDown(GpxFile gpxFile, int wpt, boolean down) {
        if (!down && wpt > 0) {
            gpxFile.getWaypoints().get(wpt - 1).setWaypointOrder(wpt + 1);
            gpxFile.getWaypoints().get(wpt).setWaypointOrder(wpt - 1);
        }
        else if (down) {
            gpxFile.getWaypoints().get(wpt + 1).setWaypointOrder(wpt - 1);
            gpxFile.getWaypoints().get(wpt).setWaypointOrder(wpt + 1);
        }
    }

    /**
     * Selects the given waypoint as if its row were tapped and scrolls it to the top. A waypoint
     * without a file is ignored; the index comes from the waypoint's own file, which must match
     * the list shown.
     */
    public void goToWaypointSelection(GpxWaypoint wpt) {
        if (wpt.getGpxFile()!=null) {
            GpxBoxFilesList.requestFocusFromTouch();
            int index = new ArrayList<>(wpt.getGpxFile().getWaypoints()).indexOf(wpt);
            GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(index, null, null), index, GpxBoxFilesList.getItemIdAtPosition(index));
            GpxBoxFilesList.getAdapter().getView(index, null, null).setActivated(true);
            GpxBoxFilesList.setItemChecked(index, true); // this is for the checked one
            GpxBoxFilesList.setSelectionFromTop(index, 0);

            firstTrackClicked = true;
        }
    }

    /**
     * Opens a text dialog filled with the current title and writes the result back to the selected
     * waypoint.
     */
    private void renameGPXwaypoint(){
        dialogOutput renameFn = r ->{

            // The dialog is closed and forgotten before the result is used, for save and cancel
            // alike.
            if (trackRename!=null){
                trackRename.close();
                trackRename=null;
            }
            // Cancel is detected by comparing the result to the cancel label, so entered text that
            // equals that label is ignored.
            if (!r.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {
                selectedGpxWaypoint.setTitle(r);
            }
        };

        trackRename= mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(renameFn,
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_rename_waypoint),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                selectedGpxWaypoint.getTitle(),
                AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_pin_greenflag),
                false,true,true);

    }

    /**
     * Redraws the list after outside changes to the file's waypoints.
     */
    public void notifyDataChange(){
        mapInstance.getMainThreadHandler().post(()-> {
            if (gpxTracksAdapter != null) {
                gpxTracksAdapter.notifyDataSetChanged();
                // Re-clicks the stored row so the details pane picks up changed data. This only
                // happens while the position is inside the list. Posted to the main thread, so
                // callers may be on any thread.
                if (gpxFile.getWaypoints().size()>selectedGpxWaypointPosition && selectedGpxWaypoint!=null && inflatedView!=null){
                    // Cleared first so the re-click refreshes the details without toggling the options panel.
                    selectedGpxWaypoint=null;
                    GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(selectedGpxWaypointPosition,null,null),selectedGpxWaypointPosition,selectedGpxWaypointPosition);
                }
            }
        });
    }

    /**
     * Opens a text dialog filled with the current description; a saved value updates both the
     * waypoint and the details text.
     */
    private void renameDescription(){
        dialogOutput renameFn = r ->{

            if (descriptionRename!=null){
                descriptionRename.close();
                descriptionRename=null;
            }
            // As in renameGPXwaypoint(), a result equal to the cancel label leaves the description
            // unchanged.
            if (!r.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {
                selectedGpxWaypoint.setDescription(r);
                description_text.setText(r);
            }
        };

        descriptionRename= mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(renameFn,
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_rename_wpt_description),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                selectedGpxWaypoint.getDescription(),
                AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_pin_greenflag),
                false,true,true);
    }

    /**
     * Removes the box and notifies the interface. firstTrackClicked is cleared even when the box
     * is already gone, but the interface is only called while the view exists, so calling this
     * twice reports once.
     */
    public void closeBox(){
        firstTrackClicked=false;
        if (inflatedView != null) {
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView=null;
            minimized=false;
            gpxBoxInterface.closeBox();
        }
    }
    /**
     * Removes the box and asks the interface to return to the file list at the stored file
     * position; it does nothing when the box is not built.
     */
    public void closeBoxAndBack(){
        if (inflatedView != null) {
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView=null;
            gpxBoxInterface.backToRoot(selectedGpxFilePosition);
            minimized=false;
        }
    }

    /**
     * True while the box is shrunk to a strip; show(), the item click listener and
     * toggleMinimize() read it.
     */
    boolean minimized = false;

    /**
     * Switches between the full dialog and a shrunk strip over the map. Minimizing hides the
     * details, Open and the list options and makes the dark background transparent and not
     * clickable so the map can be used; the else branch restores them.
     */
    private void toggleMinimize(){
        if (!minimized){
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized=true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            list_options_box.setVisibility(View.GONE);
            // Chain weights share space in proportion. In landscape the right spacer gets 150
            // against the box, which pushes the box to one side, and the aspect ratio is cleared
            // so it can fill the height.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);

                ConstraintSet boxBackSet = new ConstraintSet();
                boxBackSet.clone(dialog_back);
                boxBackSet.setHorizontalWeight(R.id.right_space, 150);
                boxBackSet.setDimensionRatio(R.id.dialog_box,"");
                boxBackSet.setVerticalWeight(R.id.bottom_space, 0);
                boxBackSet.setVerticalWeight(R.id.top_space, 0);
                boxBackSet.applyTo(dialog_back);

                ConstraintSet dialogSet = new ConstraintSet();
                dialogSet.clone(dialog_content);
                dialogSet.setVerticalWeight(R.id.dialog_title, 8);
                dialogSet.setVerticalWeight(R.id.appsGrid, 92);
                dialogSet.setVerticalWeight(R.id.list_options_box, 9);
                dialogSet.applyTo(dialog_content);

                ConstraintSet dialogBackBoxSet = new ConstraintSet();
                dialogBackBoxSet.clone(dialogBox);
                dialogBackBoxSet.setVerticalWeight(R.id.dialog_content, 80);
                dialogBackBoxSet.setVerticalWeight(R.id.Buttons, 15);
                dialogBackBoxSet.applyTo(dialogBox);
            } else {
                // Portrait closes the options panel first, so after restoring the details stay
                // hidden until the user opens them again.
                setOptions(false);
                ConstraintSet dialogSet = new ConstraintSet();
                dialogSet.clone(dialog_content);
                dialogSet.setVerticalWeight(R.id.dialog_title, 15);
                dialogSet.applyTo(dialog_content);

                ConstraintSet boxBackSet = new ConstraintSet();
                boxBackSet.clone(dialog_back);
                // Top 99, box 75 and bottom 0 leave the box about 75 / 174, roughly 43%, of the
                // height at the bottom of the screen.
                boxBackSet.setVerticalWeight(R.id.top_space, 99);
                boxBackSet.setVerticalWeight(R.id.bottom_space, 0);
                boxBackSet.setVerticalWeight(R.id.dialog_box, 75);
                boxBackSet.setHorizontalWeight(R.id.left_space, 0);
                boxBackSet.setHorizontalWeight(R.id.right_space, 0);
                boxBackSet.applyTo(dialog_back);

                ConstraintSet dialogBackBoxSet = new ConstraintSet();
                dialogBackBoxSet.clone(dialogBox);
                dialogBackBoxSet.setVerticalWeight(R.id.content_padding_top, 2);
                dialogBackBoxSet.setVerticalWeight(R.id.Buttons, 26);
                dialogBackBoxSet.applyTo(dialogBox);
            }
        } else {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized=false;
            // As in show(), portrait brings back the details only if the options panel is open.
            if (showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                widget_details_box.setVisibility(View.VISIBLE);
            }
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            list_options_box.setVisibility(View.VISIBLE);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);

                ConstraintSet boxBackSet = new ConstraintSet();
                boxBackSet.clone(dialog_back);
                boxBackSet.setHorizontalWeight(R.id.right_space, 3);
                boxBackSet.setHorizontalWeight(R.id.left_space, 3);
                // Tablets keep a fixed 2:1.1 box ratio with wider spacers; phones use equal
                // spacers of weight 1 only.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                    boxBackSet.setDimensionRatio(R.id.dialog_box,"2:1.1");
                    boxBackSet.setVerticalWeight(R.id.top_space, 3);
                    boxBackSet.setVerticalWeight(R.id.bottom_space, 3);
                } else {
                    boxBackSet.setVerticalWeight(R.id.top_space, 1);
                    boxBackSet.setVerticalWeight(R.id.bottom_space, 1);
                }
                boxBackSet.applyTo(dialog_back);

                ConstraintSet dialogSet = new ConstraintSet();
                dialogSet.clone(dialog_content);
                dialogSet.setVerticalWeight(R.id.dialog_title, 10);
                dialogSet.setVerticalWeight(R.id.appsGrid, 80);
                dialogSet.applyTo(dialog_content);

                ConstraintSet dialogBackBoxSet = new ConstraintSet();
                dialogBackBoxSet.clone(dialogBox);
                dialogBackBoxSet.setVerticalWeight(R.id.dialog_content, 80);
                dialogBackBoxSet.setVerticalWeight(R.id.Buttons, 20);
                dialogBackBoxSet.applyTo(dialogBox);
            } else {
                list_options_box.setVisibility(View.VISIBLE);
                ConstraintSet dialogSet = new ConstraintSet();
                dialogSet.clone(dialog_content);
                dialogSet.setVerticalWeight(R.id.dialog_title, (float) 6.5);
                dialogSet.applyTo(dialog_content);

                ConstraintSet boxBackSet = new ConstraintSet();
                boxBackSet.clone(dialog_back);
                // Top 0.5, box 90 and bottom 0.5 give the box about 90 / 91, roughly 99%, of the
                // height, the full portrait layout.
                boxBackSet.setVerticalWeight(R.id.top_space, (float) 0.5);
                boxBackSet.setVerticalWeight(R.id.bottom_space, (float) 0.5);
                boxBackSet.setVerticalWeight(R.id.dialog_box, 90);
                boxBackSet.setHorizontalWeight(R.id.left_space, (float) 0.5);
                boxBackSet.setHorizontalWeight(R.id.right_space, (float) 0.5);
                boxBackSet.applyTo(dialog_back);

                ConstraintSet dialogBackBoxSet = new ConstraintSet();
                dialogBackBoxSet.clone(dialogBox);
                dialogBackBoxSet.setVerticalWeight(R.id.content_padding_top, (float) 0.5);
                dialogBackBoxSet.setVerticalWeight(R.id.Buttons, 33);
                dialogBackBoxSet.applyTo(dialogBox);
            }
        }
    }
}
