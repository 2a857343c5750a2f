/*
 * Shows a panel listing a GPX file's waypoints, lets the user pick one to see its description and
 * distances, and offers buttons that act on the picked waypoint. show inflates the layout, wires
 * all listeners and selects an initial row. The row click listener is the only place that fills
 * the detail texts and sets selectedGpxWaypoint, which the action buttons then read. The panel can
 * be minimized, which collapses the details and reweights the spacer constraints, or faded briefly
 * by setBoxVisibility. closeBox and closeBoxAndBack restore the expanded layout, detach and drop
 * the view so the next show inflates afresh, and report to GpxBoxInterface either a plain close or
 * a return to the file list with the stored file position.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;

/**
 * Holds its views as fields, so the listeners created in show and later calls to
 * goToWaypointSelection, closeBox and toggleMinimize all act on the same inflated layout.
 */
public class GpxBoxWaypoints {

    /**
     * Source of the inflater, context, UI manager, map animator, preferences and current location
     * used throughout.
     */
    private final MapInstance mapInstance;

    /**
     * Parent the panel is added to in show and removed from on close.
     */
    private final ViewGroup toAttachBoxes;

    /**
     * Receives closeBox or backToRoot when the panel is dismissed.
     */
    private final GpxBoxInterface gpxBoxInterface;

    private ConstraintLayout dialogBox;

    /**
     * Shows the waypoints of the file passed to show, through gpxTracksAdapter.
     */
    private ListView GpxBoxFilesList;

    private ConstraintLayout widget_details_box;
    /**
     * Found under button_1; its click runs closeBoxAndBack, and minimizing hides it.
     */
    private ConstraintLayout Open;
    /**
     * Last row clicked in the list; null until the first click, and read by the show, delete,
     * share and advanced buttons.
     */
    private GpxWaypoint selectedGpxWaypoint;

    /**
     * True when no waypoint of the shown file has state true; it picks the label and icon of the
     * hide/show-all button and which state a tap sets next.
     */
    private boolean allHidden = true;

    private AppCompatImageView minimize;

    /**
     * Kept false while show selects the initial row, so that programmatic click does not pan the
     * map; set true afterwards so user clicks do pan.
     */
    private boolean firstTrackClicked = false;

    /**
     * Built from a new list of the file's waypoints, so later additions or removals in the file's
     * list do not appear until the panel is inflated again.
     */
    private GpxWaypointsAdapter gpxTracksAdapter;

    /**
     * File index handed to backToRoot so the caller can return to the same file.
     */
    int selectedGpxFilePosition = 0;

    /**
     * Shows the distance along the track from its start to the selected waypoint, or a dash.
     */
    private AppCompatTextView track_distance_status_info;

    public GpxBoxWaypoints(MapInstance mapInstance, ViewGroup toAttachBoxes,GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface=gpxBoxInterface;
    }


    /**
     * Null whenever the panel is closed; show uses it to choose between inflating and reusing, and
     * both close methods do nothing while it is null.
     */
    private View inflatedView;
    /**
     * Main-thread handler holding the pending alpha restore; replaced on each fade.
     */
    private Handler delayedBoxTransparency = null;
    private ConstraintLayout dialog_back;
    private Space left_space;
    /**
     * True while the details are collapsed; decides whether toggleMinimize expands or collapses
     * and whether a row click fades the box.
     */
    boolean minimized = false;

    /**
     * Stores the file position, builds the panel if needed, then forces the expanded layout for
     * the current orientation, re-adds the view and fades the box in. When the view already
     * exists, gpxFile and selectedWaypoint are not applied; only the position is updated and the
     * layout reset.
     */
    public void show(GpxFile gpxFile,GpxWaypoint selectedWaypoint, int selectedGpxFilePosition) {
        this.selectedGpxFilePosition=selectedGpxFilePosition;

        // This branch runs once per inflation; its listeners capture gpxFile and the local text
        // views, so they keep using the file given at inflation.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_waypoints, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);

            GpxBoxFilesList = inflatedView.findViewById(R.id.appsGrid);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            left_space=inflatedView.findViewById(R.id.left_space);

            AppCompatTextView descriptionText=inflatedView.findViewById(R.id.description_text);

            AppCompatTextView distanceText=inflatedView.findViewById(R.id.distance_text);

            track_distance_status_info=inflatedView.findViewById(R.id.track_distance_status_info);

            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener(v -> {
                Animate.buttonPressCallback(this::toggleMinimize, minimize);
            });

            // allHidden starts as true for this file and any visible waypoint sets it to false.
            // An empty list leaves it true.
            allHidden = true;
            for (GpxWaypoint gpxWaypoint : gpxFile.getWaypoints()) {
                if (gpxWaypoint.getState()) {
                    allHidden = false;
                    break;
                }
            }


            // Label and icon show what a tap will do: show all when everything is hidden,
            // otherwise hide all.
            AppCompatTextView hideShowAllText = inflatedView.findViewById(R.id.hide_show_all_text);
            AppCompatImageView hideAllIcon = inflatedView.findViewById(R.id.hide_all_icon);
            if (allHidden) {
                hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_show_icon_accent));
                hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
            } else {
                hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_hide_icon_accent));
                hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
            }

            ConstraintLayout hideShowAll = inflatedView.findViewById(R.id.hide_show_all);
            // Sets every waypoint of the file to one state, flips allHidden to match, then
            // notifies the adapter so each row redraws. Example: with one of five waypoints
            // visible, allHidden is false, so a tap hides all five and the label switches to show
            // all.
            hideShowAll.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    if (allHidden) {
                        gpxFile.setWaypointsState(true);
                        allHidden = false;
                        hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_hide_icon_accent));
                        hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                    } else {
                        gpxFile.setWaypointsState(false);
                        allHidden = true;
                        hideAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_show_icon_accent));
                        hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                    }
                    if (gpxTracksAdapter != null) {
                        gpxTracksAdapter.notifyDataSetChanged();
                    }
                }, hideShowAll);
            });

            ConstraintLayout showButton = inflatedView.findViewById(R.id.show_button);
            showButton.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    // Only a waypoint bound to a file, a calculated track and a track point can be
                    // shown; TrackTap gets all three and the panel closes. With no selection or
                    // any of them missing, the not-on-track toast appears instead.
                    if(this.selectedGpxWaypoint!=null && this.selectedGpxWaypoint.getGpxFile()!=null && this.selectedGpxWaypoint.getCalculatedTrack()!=null && this.selectedGpxWaypoint.getTrackPoint()!=null){
                        mapInstance.getUiManager().TrackTap(this.selectedGpxWaypoint.getGpxFile(),this.selectedGpxWaypoint.getCalculatedTrack(),this.selectedGpxWaypoint.getTrackPoint());
                        closeBox();
                    }else{
                        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.gpx_manager_waypoint_not_on_track),Toast.LENGTH_LONG).show();
                    }
                }, showButton);

            });

            ConstraintLayout deleteButton = inflatedView.findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    if(this.selectedGpxWaypoint!=null){
                        // Toggles POI search at a GeoPoint built from the waypoint's latitude and
                        // longitude; the panel closes even when nothing is selected.
                        mapInstance.getUiManager().getPoiSearch().toggle(new GeoPoint(this.selectedGpxWaypoint.getLocation().getLatitude(),this.selectedGpxWaypoint.getLocation().getLongitude()));
                    }
                    closeBox();
                }, deleteButton);
            });

            // Reset before wiring the list so the initial selection below neither pans nor fades.
            firstTrackClicked = false;
            minimized = false;

            gpxTracksAdapter = new GpxWaypointsAdapter(mapInstance.getContext(), R.layout.gpxbox_waypoints_list_item, new ArrayList<>(gpxFile.getWaypoints()));
            GpxBoxFilesList.setAdapter(gpxTracksAdapter);
            GpxBoxFilesList.setOnItemClickListener((parent, view, position, id) -> {
                this.selectedGpxWaypoint=(GpxWaypoint) parent.getItemAtPosition(position);

                // Track distance is shown only when the waypoint has a calculated track, a track
                // point and a non-empty distance list; otherwise a dash.
                if(selectedGpxWaypoint.getCalculatedTrack()!=null && selectedGpxWaypoint.getTrackPoint()!=null && selectedGpxWaypoint.getCalculatedTrack().getPointsDistancesFromStart()!=null && !selectedGpxWaypoint.getCalculatedTrack().getPointsDistancesFromStart().isEmpty()){
                    try{
                        // The track point's position in the track's point list indexes the
                        // distances-from-start list. Example: a waypoint on the third track point
                        // gives index 2, and the third distance is formatted in miles or metric
                        // per preferences. If the point is not found, indexOf gives -1, get
                        // throws, and the catch leaves the previous text in place.
                        int index=selectedGpxWaypoint.getCalculatedTrack().getTrackPoints().indexOf(selectedGpxWaypoint.getTrackPoint());
                        track_distance_status_info.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_distance_from_track_start)+": "+ Conversions.distanceFromMetersToString(selectedGpxWaypoint.getCalculatedTrack().getPointsDistancesFromStart().get(index),mapInstance.getPreferencesManagerMap().getUseMiles(),true));
                    }catch (Exception e){

                    }
                }else{
                    track_distance_status_info.setText("-");
                }

                // Only pan the map for clicks after the initial selection
                if(firstTrackClicked){
                    this.mapInstance.getMapAnimator().animateToLocationNoZoomChange(selectedGpxWaypoint.getLocation(),false);
                    // An expanded box is faded for 1.5 seconds so the map under it can be seen; a
                    // minimized one is left as is.
                    if(!minimized){
                        setBoxVisibility(false);
                    }
                }
                // Null and empty descriptions both show the placeholder string.
                if(selectedGpxWaypoint.getDescription()==null || selectedGpxWaypoint.getDescription().equals("")){
                    descriptionText.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_no_description));
                }else{
                    descriptionText.setText(selectedGpxWaypoint.getDescription());
                }

                // Three cases: no device location yet; calcDistanceFromMe exactly 0, shown as not
                // on track; any other value, passed on as its absolute value. Example: -850 is
                // passed to Conversions as 850.
                if(mapInstance.location==null){
                    distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_no_valid_location_yet));
                }else if(selectedGpxWaypoint.getCalcDistanceFromMe()==0){
                    distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_not_on_track));
                } else{
                    distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_waypoint_distance_on_track)+": "+Conversions.distanceFromMetersToString(Math.abs(selectedGpxWaypoint.getCalcDistanceFromMe()),mapInstance.getPreferencesManagerMap().getUseMiles(),true));
                }
            });

            // With a requested waypoint, its row is clicked at once while firstTrackClicked is
            // still false, so the details fill without panning; the row is then checked, activated
            // and scrolled to the top.
            if(selectedWaypoint!=null){
                GpxBoxFilesList.requestFocusFromTouch();
                int indexOf=new ArrayList<>(gpxFile.getWaypoints()).indexOf(selectedWaypoint);
                GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(indexOf, null, null), indexOf, GpxBoxFilesList.getItemIdAtPosition(indexOf));
                GpxBoxFilesList.getAdapter().getView(indexOf, null, null).setActivated(true);
                GpxBoxFilesList.setItemChecked(indexOf, true);
                GpxBoxFilesList.setSelectionFromTop(indexOf, 0);
                firstTrackClicked = true;
            }else{
                // Without a requested waypoint, the first row is selected in a runnable queued on
                // the view, so it runs after the rest of show once the view is attached;
                // firstTrackClicked is still false then, so no pan happens.
                inflatedView.postDelayed(() -> {
                    GpxBoxFilesList.requestFocusFromTouch();
                    GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(0, null, null), 0, GpxBoxFilesList.getItemIdAtPosition(0));
                    GpxBoxFilesList.getAdapter().getView(0, null, null).setActivated(true);
                    GpxBoxFilesList.setItemChecked(0, true);
                    GpxBoxFilesList.setSelectionFromTop(0, 0);
                    firstTrackClicked = true;
                }, 0);
            }


            ConstraintLayout shareButton = inflatedView.findViewById(R.id.share_button);
            // Closes the panel first, then opens NavigateChoiceDialog at the waypoint's location.
            shareButton.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    if(this.selectedGpxWaypoint!=null){
                        closeBox();
                        new NavigateChoiceDialog(mapInstance,selectedGpxWaypoint.getLocation());
                    }
                }, shareButton);
            });

            ConstraintLayout advancedButton = inflatedView.findViewById(R.id.advanced_button);
            advancedButton.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    if(this.selectedGpxWaypoint!=null) {
                        // Shares a map query URL made of the waypoint's latitude and longitude as
                        // plain text through the system chooser.
                        String locationString="https://maps.google.com/?q="+String.valueOf(this.selectedGpxWaypoint.getLocation().getLatitude())+","+String.valueOf(this.selectedGpxWaypoint.getLocation().getLongitude());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, locationString);
                        intent.setType("text/plain");
                        mapInstance.getContext().startActivity(Intent.createChooser(intent,mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
                    }
                }, advancedButton);
            });


            Open = inflatedView.findViewById(R.id.button_1);
            ConstraintLayout button2 = inflatedView.findViewById(R.id.button_2);

            // Marks Open as selected and button2 as unselected, using left/right drawables in
            // landscape and top/bottom in portrait, then closes back to the file list.
            Open.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(this::closeBoxAndBack, Open);

            });

            // Mirror of Open's handler, except it closes without returning to the list.
            button2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(this::closeBox, button2);
            });

        } else {
            // Reused view: reset the minimized state; the same reset follows below for both paths.
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            left_space.setVisibility(View.VISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.clone(dialog_back);
            set.setHorizontalWeight(R.id.right_space, 3f);
            set.applyTo(dialog_back);


        }

        // Runs for new and reused views alike, so the panel always opens expanded. Landscape gives
        // right_space weight 3; portrait splits the spacers 1:1 and sets Buttons to 20.
        minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
        minimized = false;
        widget_details_box.setVisibility(View.VISIBLE);
        Open.setVisibility(View.VISIBLE);
        dialog_back.setClickable(true);
        dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
        left_space.setVisibility(View.VISIBLE);


        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            ConstraintSet set = new ConstraintSet();
            set.clone(dialog_back);
            set.setHorizontalWeight(R.id.right_space, 3f);
            set.applyTo(dialog_back);
        } else {

            ConstraintSet set = new ConstraintSet();
            set.clone(dialog_back);
            set.setVerticalWeight(R.id.top_space, 1f);
            set.setVerticalWeight(R.id.bottom_space, 1f);
            set.setHorizontalWeight(R.id.left_space, 1f);
            set.setHorizontalWeight(R.id.right_space, 1f);
            set.applyTo(dialog_back);

            ConstraintSet set2 = new ConstraintSet();
            set2.clone(dialogBox);
            set2.setVerticalWeight(R.id.Buttons, 20f);
            set2.applyTo(dialogBox);
        }

        // Kept invisible until the post below, so the fade-in starts on the attached view.
        dialogBox.setVisibility(View.INVISIBLE);

        // Removing first avoids the exception addView throws for a view that already has a parent,
        // and makes it the last child.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);
        // Fades in over 150 ms once the view has been laid out.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Selects a waypoint from outside the panel: clicks its row, marks it checked and scrolls it
     * to the top, so show must have built the list first. The index comes from the waypoint's own
     * file, so it matches the list only when that file is the one shown. Once show's initial
     * selection has run, firstTrackClicked is true, so this click pans the map. Waypoints with no
     * file are ignored.
     */
    public void goToWaypointSelection(GpxWaypoint selectedPoint){
        if(selectedPoint.getGpxFile()!=null){
            GpxBoxFilesList.requestFocusFromTouch();
            int indexOf=new ArrayList<>(selectedPoint.getGpxFile().getWaypoints()).indexOf(selectedPoint);
            GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(indexOf, null, null), indexOf, GpxBoxFilesList.getItemIdAtPosition(indexOf));
            GpxBoxFilesList.getAdapter().getView(indexOf, null, null).setActivated(true);
            GpxBoxFilesList.setItemChecked(indexOf, true);
            GpxBoxFilesList.setSelectionFromTop(indexOf, 0);
            firstTrackClicked = true;
        }
    }

    /**
     * Resets to the expanded layout, detaches and drops the view, then reports a plain close.
     * Because inflatedView becomes null, the next show inflates and wires a new panel from its
     * arguments.
     */
    public void closeBox(){
        if (inflatedView != null) {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            // left_space is hidden only by landscape minimizing, so only this branch restores it.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 3f);
                set.applyTo(dialog_back);
            } else {

                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 1f);
                set.setVerticalWeight(R.id.bottom_space, 1f);
                set.setHorizontalWeight(R.id.left_space, 1f);
                set.setHorizontalWeight(R.id.right_space, 1f);
                set.applyTo(dialog_back);

                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                set2.setVerticalWeight(R.id.Buttons, 20f);
                set2.applyTo(dialogBox);
            }

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.closeBox();
            minimized = false;
        }
    }

    /**
     * Same reset and removal as closeBox, but asks the interface to go back to the root list at
     * selectedGpxFilePosition.
     */
    public void closeBoxAndBack(){
        if (inflatedView != null) {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 3f);
                set.applyTo(dialog_back);
            } else {

                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 1f);
                set.setVerticalWeight(R.id.bottom_space, 1f);
                set.setHorizontalWeight(R.id.left_space, 1f);
                set.setHorizontalWeight(R.id.right_space, 1f);
                set.applyTo(dialog_back);

                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                set2.setVerticalWeight(R.id.Buttons, 20f);
                set2.applyTo(dialogBox);
            }

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.backToRoot(selectedGpxFilePosition);
            minimized = false;
        }
    }

    /**
     * Only false changes anything visible: the box drops to half opacity and returns to full after
     * 1500 ms. Any pending restore is cancelled first, so repeated calls restart the 1.5 s window;
     * a call with true only cancels it.
     */
    public void setBoxVisibility(boolean visible) {

        if (delayedBoxTransparency != null) {
            delayedBoxTransparency.removeCallbacksAndMessages(null);
        }
        if (inflatedView != null && !visible) {
            // Fade the box briefly, then restore full opacity
            inflatedView.setAlpha(0.5f);
            delayedBoxTransparency = new Handler(Looper.getMainLooper());
            delayedBoxTransparency.postDelayed(() -> {
                // Checked again because the panel may have closed during the delay.
                if (inflatedView != null) {
                    inflatedView.setAlpha(1f);
                }
            }, 1500);
        }
    }

    /**
     * Collapsing hides the details and the Open button, makes the backdrop transparent and
     * non-clickable, and reweights the spacers. Expanding undoes each step with the same values
     * that show and the close methods use.
     */
    private void toggleMinimize() {
        if (!minimized) {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            // Landscape: left_space goes away and right_space weight rises from 3 to 120, so
            // right_space takes most of the horizontal slack.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 120f);
                set.applyTo(dialog_back);
            } else {

                // Portrait: top_space weight 90 against 0 for the other spacers gives the top
                // spacer all the weighted slack, and Buttons drops from 20 to 18 inside the box.
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 90f);
                set.setVerticalWeight(R.id.bottom_space, 0f);
                set.setHorizontalWeight(R.id.left_space, 0f);
                set.setHorizontalWeight(R.id.right_space, 0f);
                set.applyTo(dialog_back);

                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                set2.setVerticalWeight(R.id.Buttons, 18f);
                set2.applyTo(dialogBox);
            }



        } else {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 3f);
                set.applyTo(dialog_back);
            } else {

                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 1f);
                set.setVerticalWeight(R.id.bottom_space, 1f);
                set.setHorizontalWeight(R.id.left_space, 1f);
                set.setHorizontalWeight(R.id.right_space, 1f);
                set.applyTo(dialog_back);

                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                set2.setVerticalWeight(R.id.Buttons, 20f);
                set2.applyTo(dialogBox);
            }
        }
    }

}
