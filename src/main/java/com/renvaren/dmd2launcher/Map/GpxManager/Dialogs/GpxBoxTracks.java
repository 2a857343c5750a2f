/*
 * Shows a panel over the map listing the tracks of one GPX file. From it the user can select a
 * track, change its colour, invert its direction, lock progress to it, move it up or down, rename
 * it or its description, show or hide all tracks, and navigate to its start, its end or its
 * nearest point. show() builds the views and listeners once per open and then attaches the panel.
 * The list's item-click listener is the only place that sets the selected track and fills the
 * detail widgets, so selecting a track from code means simulating a click there. toggleMinimize()
 * switches between a full and a compact layout by rewriting ConstraintSet weights. closeBox() and
 * closeBoxAndBack() detach the panel and report to GpxBoxInterface.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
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

/**
 * One instance is reused across openings. Whether views exist is decided only by inflatedView, so
 * close followed by show rebuilds everything from the layout.
 */
public class GpxBoxTracks {
    //Dialog box views
    private ConstraintLayout dialogBox,dialog_back,dialog_content,list_options_box,widget_details_box;
    /**
     * Non-null while the panel is built. Both close methods set it to null, which makes the next
     * show() inflate and wire a new view tree.
     */
    private View inflatedView;
    /**
     * File whose tracks are listed. Its track list is the adapter's backing list, so reordering
     * that list changes the rows once notifyDataSetChanged runs.
     */
    private GpxFile gpxFile;
    /**
     * Input dialogs that are currently open, kept so their callbacks and a repeated rename can
     * close them.
     */
    private DMDDialog trackRename, descriptionRename;
    private final MapInstance mapInstance;
    private GpxTracksAdapter gpxTracksAdapter;

    /**
     * Selection is written only by the list click listener. The button handlers check it for null
     * before acting.
     */
    private GpxTrack selectedGpxTrack;
    /**
     * Row index of the selection, kept apart from the track so the move buttons and
     * notifyDataChange can work by index.
     */
    private int selectedGpxTrackPosition;

    private final GpxBoxInterface gpxBoxInterface;
    private ConstraintLayout Open;
    private AppCompatImageView minimize;
    /**
     * True when no track reports getState() true. It decides whether the show/hide-all control
     * offers "show all" or "hide all".
     */
    private boolean allHidden=true;
    private ConstraintLayout order_down;
    private ConstraintLayout order_up;

   private ListView GpxBoxFilesList;
    private AppCompatImageView[] colorButtons;
    private MaterialSwitch invert_track_direction_switch, waypoint_to_track_switch;
    private AppCompatTextView description_text;
    /**
     * In portrait, false until the first selection of this panel. The first click always opens the
     * options pane, and later clicks on the same track toggle it.
     */
    private boolean firstTrackClicked=false;
    /**
     * Navigation choice dialog that is open, if any, so a new one replaces it rather than
     * stacking.
     */
    private DMDDialog navigateToPointDialog=null;
    private Handler delayedBoxTransparency=null;
    /**
     * Position in the parent file list, handed back to backToRoot so that screen can restore it.
     */
    private int lastGpxPosition=0;
    /**
     * Last state returned by GpxBoxHelper. It decides whether widget_details_box is shown when the
     * panel is reshown or restored from minimized.
     */
    private boolean showOptions=false;
    /**
     * True only while notifyDataChange re-clicks the selected row. The click listener then skips
     * zooming and option toggling and only refreshes the detail widgets.
     */
    private boolean refreshingSelection=false;

    private Space left_space;
    /**
     * Only stores the dependencies. No views exist until show() is called.
     */
    public GpxBoxTracks(MapInstance mapInstance, GpxBoxInterface gpxBoxInterface){
        this.mapInstance=mapInstance;
        this.gpxBoxInterface=gpxBoxInterface;
    }

    /**
     * selectedTrack, when it belongs to gpxFile, is preselected and its options opened.
     * lastGpxPosition is kept for closeBoxAndBack.
     */
    public void show(GpxFile gpxFile, GpxTrack selectedTrack, int lastGpxPosition){
        this.lastGpxPosition=lastGpxPosition;
        this.gpxFile=gpxFile;

        // Runs only when no view is built. The listeners below capture the gpxFile argument of
        // this call.
        if(inflatedView==null){
            //Inflate the active instance dialog
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_tracks,mapInstance.getDialogsContainer(),false);

            //Find the panel views
            dialogBox=inflatedView.findViewById(R.id.dialog_box);
            dialog_content=inflatedView.findViewById(R.id.dialog_content);
            list_options_box=inflatedView.findViewById(R.id.list_options_box);
            widget_details_box=inflatedView.findViewById(R.id.widget_details_box);
            GpxBoxFilesList=inflatedView.findViewById(R.id.appsGrid);
            dialog_back=inflatedView.findViewById(R.id.dialog_back);
            left_space=inflatedView.findViewById(R.id.left_space);


            invert_track_direction_switch = inflatedView.findViewById(R.id.invert_track_direction_switch);
            AppCompatTextView invert_track_direction_label=inflatedView.findViewById(R.id.invert_track_direction_label);
            // The label is chosen once, at build time, from the file's reverted flag.
            if(invert_track_direction_label!=null) {
                if(gpxFile.getIsReverted()){
                    invert_track_direction_label.setText(mapInstance.getContext().getString(R.string.gpx_manager_advanced_original_orientation2));
                }else{
                    invert_track_direction_label.setText(mapInstance.getContext().getString(R.string.gpx_manager_advanced_invert_orientation2));
                }
            }
            waypoint_to_track_switch = inflatedView.findViewById(R.id.waypoint_to_track_switch);
            description_text=inflatedView.findViewById(R.id.description_text);

            AppCompatTextView distance_text=inflatedView.findViewById(R.id.distance_text);

            minimize=inflatedView.findViewById(R.id.minimize);
            // The press animation runs first. The toggle is then posted to the main thread
            // handler, the same pattern every button below uses.
            minimize.setOnClickListener((view)-> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::toggleMinimize),minimize));


            //Set the colors
            colorButtons = GpxBoxHelper.findColorButtons(inflatedView);
            // Highlights the chosen colour button. It stores the colour on the track only when one
            // is selected, so with no selection only the highlight changes.
            GpxBoxHelper.setupColorButtons(colorButtons, mapInstance, color -> {
                GpxBoxHelper.setSelectedColorImage(mapInstance.getContext(),colorButtons,color);
                if (this.selectedGpxTrack != null) {
                    this.selectedGpxTrack.setUserColor(color);
                }
            });



            order_up=inflatedView.findViewById(R.id.order_up);

            // Move up: sortTracks rewrites the order values and the list is re-sorted by getOrder.
            // The adapter is refreshed, the file reorders its tracks, and the stored index moves
            // with the track. Row 0 is skipped.
            order_up.setOnClickListener((view)-> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxTrack!=null) {
                    if(selectedGpxTrackPosition!=0) {
                        sortTracks(gpxFile, selectedGpxTrackPosition, false);
                        gpxFile.getTracks().sort(Comparator.comparingInt(GpxTrack::getOrder));
                        gpxTracksAdapter.notifyDataSetChanged();
                        gpxFile.reorderTracks();
                        selectedGpxTrackPosition--;
                    }
                }
            }),order_up));

            order_down=inflatedView.findViewById(R.id.order_down);

            // Move down mirrors move up. The last row is skipped, which keeps sortTracks' read of
            // position+1 inside the list.
            order_down.setOnClickListener((view)-> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxTrack!=null) {
                    if(selectedGpxTrackPosition<gpxFile.getTracks().size()-1) {
                        sortTracks(gpxFile, selectedGpxTrackPosition, true);
                        gpxFile.getTracks().sort(Comparator.comparingInt(GpxTrack::getOrder));
                        gpxTracksAdapter.notifyDataSetChanged();
                        gpxFile.reorderTracks();
                        selectedGpxTrackPosition++;
                    }
                }
            }),order_down));

            // The loop stops at the first visible track. An empty track list leaves allHidden
            // true, so the control offers "show all".
            allHidden=true;
            for(GpxTrack track:gpxFile.getTracks()){
                if(track.getState()) {
                    allHidden = false;
                    break;
                }
            }

            AppCompatTextView hide_show_all_text=inflatedView.findViewById(R.id.hide_show_all_text);
            AppCompatImageView hide_show_all_icon=inflatedView.findViewById(R.id.hide_all_icon);
            if(allHidden){
                hide_show_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
            }else {
                hide_show_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
            }

            ConstraintLayout hide_show_all_layout=inflatedView.findViewById(R.id.hide_show_all);
            // Flips every track's state together, swaps icon and text to offer the opposite
            // action, and refreshes the adapter so each row's own state icon updates.
            hide_show_all_layout.setOnClickListener((view)-> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() ->{
                if(allHidden){
                    gpxFile.setTracksState(true);
                    allHidden=false;
                    hide_show_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                    hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                }else{
                    gpxFile.setTracksState(false);
                    allHidden=true;
                    hide_show_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                    hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                }
                if(gpxTracksAdapter!=null) {
                    gpxTracksAdapter.notifyDataSetChanged();
                }
            }),hide_show_all_layout));

            // Click, selection and minimize state start fresh for each new panel.
            firstTrackClicked=false;
            selectedGpxTrack=null;
            selectedGpxTrackPosition=0;
            // Package-private field declared further down, reset here so a rebuilt panel starts in
            // the full layout.
            minimized=false;

            // The adapter wraps gpxFile.getTracks() directly rather than a copy.
            gpxTracksAdapter=new GpxTracksAdapter(mapInstance.getContext(), R.layout.list_line_icon_text, gpxFile.getTracks(), mapInstance);
            GpxBoxFilesList.setAdapter(gpxTracksAdapter);

            // Handles both user taps and the simulated clicks made by show, goToTrackSelection and
            // notifyDataChange. Every detail widget is filled here.
            GpxBoxFilesList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {

                // When minimized, a tap frames the previously selected track's bounding box on the
                // map instead of changing the options pane.
                if(minimized&&!refreshingSelection){
                    if(selectedGpxTrack!=null){
                        if(selectedGpxTrack.getBoundingBox()!=null){
                            mapInstance.getMapAnimator().animateToBoundingBoxAndPause(selectedGpxTrack.getBoundingBox(),false,false);
                        }
                    }
                }
                // Portrait only, since landscape always shows details. No earlier click opens the
                // options. A tap on the same track as before toggles them. A tap on a different
                // track opens them. With firstTrackClicked true and no previous selection, nothing
                // changes.
                if(!minimized&&!refreshingSelection) {
                    if (firstTrackClicked) {
                        setBoxVisibility(false);
                    }
                    if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        if (firstTrackClicked) {
                            // selectedGpxTrack still holds the previous selection here, because
                            // the new one is assigned only after this block. The comparison
                            // depends on that order.
                            if (selectedGpxTrack == null||selectedGpxTrack == parent.getItemAtPosition(position)) {
                                if(firstTrackClicked) {
                                    if(selectedGpxTrack!=null&&selectedGpxTrack == parent.getItemAtPosition(position)) {
                                        Log.v("RouteStartCheck", "Case 2");
                                        firstTrackClicked = true;
                                        toggleOptions();
                                    }
                                }else {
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
                // Assigned even when minimized or refreshing, so the widgets below always describe
                // the clicked row.
                selectedGpxTrack= (GpxTrack) parent.getItemAtPosition(position);
                selectedGpxTrackPosition=position;

                boolean locked_progress=false;
                // The switch is on only when some locked file is stored and this track's path id
                // equals the stored locked track id.
                if(!mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile().isEmpty()){
                    if(selectedGpxTrack.getEntityGpxTrack().getPathid().equals(mapInstance.getPreferencesManagerMap().getLockedProgressGPXTrack())){
                        locked_progress=true;
                    }
                }
                waypoint_to_track_switch.setChecked(locked_progress);

                // The listener is replaced on every click. The isPressed guard makes the
                // setChecked call above, and any other programmatic change, leave preferences
                // untouched.
                waypoint_to_track_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(selectedGpxTrack !=null&&buttonView.isPressed()) {
                        if (isChecked) {
                            // Checking stores both the track path id and its file path. Unchecking
                            // clears only the track id, so the file path stays stored.
                            mapInstance.getPreferencesManagerMap().setLockedProgressGPXTrack(selectedGpxTrack.getEntityGpxTrack().getPathid());
                            mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile(selectedGpxTrack.getGpxFile().getFilePath());
                        } else {
                            mapInstance.getPreferencesManagerMap().setLockedProgressGPXTrack("");
                        }
                    }
                });


                // Same pattern as the lock switch: the state is set from the track first, then a
                // listener that only reacts to real presses.
                invert_track_direction_switch.setChecked(selectedGpxTrack.getIsInverted());
                invert_track_direction_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(selectedGpxTrack !=null&&buttonView.isPressed()) {
                        selectedGpxTrack.setInverted(isChecked);
                    }
                });
                // Marks the track's current colour among the colour buttons.
                GpxBoxHelper.setSelectedColorImage(mapInstance.getContext(),colorButtons, selectedGpxTrack.getColor());




                // A null or empty description both show the placeholder text.
                if(selectedGpxTrack.getDescription()!=null&&!selectedGpxTrack.getDescription().isEmpty()){
                    description_text.setText(selectedGpxTrack.getDescription());
                }else{
                    // "No description"
                    description_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_no_description));
                }

                // Metres are formatted using the user's miles preference.
                distance_text.setText(Conversions.distanceFromMetersToString(selectedGpxTrack.getTrackTotalDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true));

                //Distance
                distance_text.setText(Conversions.distanceFromMetersToString(selectedGpxTrack.getTrackTotalDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true));

            });

            // Renames the current selection, which may differ from the long-pressed row. Returning
            // true consumes the press so no item click follows.
            GpxBoxFilesList.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                if(selectedGpxTrack!=null){
                    renameGPXtrack();
                }
                return true;
            });

            // Long press on the description edits the selected track's description. Returning true
            // consumes the press.
            description_text.setOnLongClickListener((view)->{
                if(selectedGpxTrack!=null){
                    renameDescription();
                }
                return true;
            });



            // Preselection goes through performItemClick so the listener fills all widgets. On
            // that first click firstTrackClicked is false, so portrait opens options there as
            // well. setOptions(true) then forces them open in landscape too.
            if(selectedTrack!=null && gpxFile.getTracks().contains(selectedTrack)) {
                GpxBoxFilesList.requestFocusFromTouch();

                // The index found here is the row passed to the list, since the adapter shows the
                // same list.
                ArrayList<GpxTrack> tracks = new ArrayList<>(gpxFile.getTracks());
                int position = tracks.indexOf(selectedTrack);

                if (GpxBoxFilesList.getAdapter() != null&&position >= 0 && position < GpxBoxFilesList.getAdapter().getCount()) {

                    GpxBoxFilesList.performItemClick(
                            GpxBoxFilesList.getAdapter().getView(position, null, null),
                            position, GpxBoxFilesList.getItemIdAtPosition(position));
                    GpxBoxFilesList.getAdapter().getView(position, null, null).setActivated(true);
                    GpxBoxFilesList.setItemChecked(position, true);
                    GpxBoxFilesList.setSelectionFromTop(position, 0);
                    firstTrackClicked = true;
                    setOptions(true);
                }
            }else{
                // With no valid preselection, landscape selects row 0 in a posted task so the
                // details pane is not empty. Portrait starts with options closed. An empty list
                // selects nothing.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    inflatedView.postDelayed(() -> {
                        if (GpxBoxFilesList.getAdapter() != null&&GpxBoxFilesList.getAdapter().getCount() > 0) {
                            GpxBoxFilesList.requestFocusFromTouch();
                            GpxBoxFilesList.performItemClick(
                                    GpxBoxFilesList.getAdapter().getView(0, null, null),
                                    0, GpxBoxFilesList.getItemIdAtPosition(0));
                            GpxBoxFilesList.getAdapter().getView(0, null, null).setActivated(true);
                            GpxBoxFilesList.setItemChecked(0, true);
                            GpxBoxFilesList.setSelectionFromTop(0, 0);
                            firstTrackClicked = true;
                            setOptions(true);
                        }
                    }, 0);
                }else{
                    setOptions(false);
                }
            }


            ConstraintLayout shareGPXbutton= inflatedView.findViewById(R.id.share_button);
            // The share button offers navigation: the panel closes first, any earlier choice
            // dialog is closed, and a three-button dialog opens. The callback matches the result
            // against the button label strings, so cancel matches neither and does nothing.
            shareGPXbutton.setOnClickListener((view)-> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxTrack!=null){
                    closeBox();
                    if(navigateToPointDialog!=null){
                        navigateToPointDialog.close();
                        navigateToPointDialog=null;
                    }
                    dialogOutput callback=(result)->{
                        if(navigateToPointDialog!=null){
                            navigateToPointDialog.close();
                            navigateToPointDialog=null;
                        }
                        if(result.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_start))){
                            // selectedGpxTrack is read when the user answers. The field keeps its
                            // value after closeBox, which does not clear it.
                            new NavigateChoiceDialog(mapInstance, selectedGpxTrack.getFirstGeoPoint());
                        }else if(result.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_end))){
                            new NavigateChoiceDialog(mapInstance, selectedGpxTrack.getLastGeoPoint());
                        }
                    };
                    navigateToPointDialog=mapInstance.getUiManager().getDialogManager().threeButtonDialog(callback,
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_title),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_message),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_start),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_end),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),true
                            );
                }

            }),shareGPXbutton));

            ConstraintLayout advanced_button= inflatedView.findViewById(R.id.advanced_button);
            // Navigates to the track point nearest the current location. The location must be
            // non-null with non-zero latitude and longitude, otherwise a "no GPS fix" toast
            // appears.
            advanced_button.setOnClickListener((view)-> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxTrack!=null){
                    if(mapInstance.location!=null&&mapInstance.location.getLatitude()!=0&&mapInstance.location.getLongitude()!=0) {
                        closeBox();

                        // Linear scan over every track point with both altitudes passed as 0.
                        // Distances 120 and 45 pick the point at 45. An empty point list leaves
                        // nearestPoint null and no dialog opens.
                        GeoPoint nearestPoint=null;
                        double nearestDistance=999999999;
                        for(GeoPoint geoPoint:selectedGpxTrack.getTrackPoints()){
                            double distance= GpxUtils.Distance(geoPoint.getLatitude(),geoPoint.getLongitude(),0,mapInstance.location.getLatitude(),mapInstance.location.getLongitude(),0);
                            if(distance<nearestDistance){
                                nearestDistance=distance;
                                nearestPoint=geoPoint;
                            }
                        }


                        if (nearestPoint != null) {
                            new NavigateChoiceDialog(mapInstance, nearestPoint);
                        }
                    }else{
                        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix),Toast.LENGTH_LONG).show();
                    }
                }
            }),advanced_button));

            // Open returns to the parent file list via closeBoxAndBack, while cancel closes
            // completely. Each marks itself selected before its press animation, with left/right
            // backgrounds in landscape and top/bottom in portrait.
            Open=inflatedView.findViewById(R.id.button_1);
            ConstraintLayout cancel= inflatedView.findViewById(R.id.button_2);
            Open.setOnClickListener((view)-> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    cancel.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    cancel.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::closeBoxAndBack), Open);
            });


            cancel.setOnClickListener((view)-> {
                             if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                                 Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                 cancel.setBackgroundResource(R.drawable.dialog_button_selected_right);
                             } else {
                                 Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                                 cancel.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                             }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::closeBox), cancel);
            });
        }

        // A reshow while compact first restores the full layout so the constraint weights are
        // reset. The icon and flag are then set again for the case where the panel was just built.
        if(minimized){
            toggleMinimize();
        }
        minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
        minimized=false;
        // Details are visible when options were open or in landscape. In portrait with options
        // closed, the box keeps its current visibility.
        if(showOptions||mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            widget_details_box.setVisibility(View.VISIBLE);
        }
        Open.setVisibility(View.VISIBLE);
        dialog_back.setClickable(true);
        dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
        left_space.setVisibility(View.VISIBLE);
        // The box starts invisible and fades in in a posted task, so the fade runs once the view
        // is attached.
        dialogBox.setVisibility(View.INVISIBLE);
        // Removing first puts the panel on top and avoids adding a view that already has a parent,
        // which addView rejects with an exception.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }







    public void setBoxVisibility(boolean show){
    }


    /**
     * GpxBoxHelper animates or sets the pane and returns the new state. Storing that return value
     * keeps showOptions in step with what is visible.
     */
    public void toggleOptions() {
        showOptions = GpxBoxHelper.toggleOptions(mapInstance, dialog_content, widget_details_box, showOptions);
    }
    public void setOptions(boolean show) {
        showOptions = GpxBoxHelper.setOptions(mapInstance, dialog_content, widget_details_box, show);
    }

    /**
     * Closes any open rename dialog, then opens one prefilled with the current name. The callback
     * closes it and applies the result unless the result equals the cancel label string.
     */
    private void renameGPXtrack() {


        if(trackRename!=null){
            trackRename.close();
            trackRename=null;
        }
        dialogOutput callback=(result)->{
            if(trackRename!=null){
                trackRename.close();
                trackRename=null;
            }

            if(!result.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                selectedGpxTrack.setName(result);
            }
        };
        trackRename= mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(callback,
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_rename_track),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                selectedGpxTrack.getName(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag),
                false,true,true);

    }



    /**
     * Same flow for the description. description_text is updated directly because the click
     * listener that normally fills it is not re-run.
     */
    private void renameDescription() {


        dialogOutput callback=(result)->{
            if(descriptionRename!=null){
                descriptionRename.close();
                descriptionRename=null;
            }

            if(!result.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                selectedGpxTrack.setDescription(result);
                description_text.setText(result);
            }

        };
        descriptionRename= mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(callback,
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_rename_description),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                selectedGpxTrack.getDescription(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag),
                false,true,true);

    }

    /**
     * Posted to the main thread. It refreshes the rows, then re-clicks the stored index with
     * refreshingSelection set so only the details are refreshed. The index is checked against both
     * the track list and the adapter count, and the flag is cleared after the synchronous click.
     */
    public void notifyDataChange() {
        mapInstance.getMainThreadHandler().post(()-> {
            if (gpxTracksAdapter != null) {
                gpxTracksAdapter.notifyDataSetChanged();
                if(gpxFile.getTracks().size()-1>=selectedGpxTrackPosition) {
                    if(GpxBoxFilesList.getAdapter()!=null&&selectedGpxTrackPosition<GpxBoxFilesList.getAdapter().getCount()) {
                        refreshingSelection=true;
                        GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(selectedGpxTrackPosition, null, null), selectedGpxTrackPosition, selectedGpxTrackPosition);
                        refreshingSelection=false;
                    }
                }
            }
        });

    }

    /**
     * Writes new order values only to the selected track and one neighbour; the caller re-sorts.
     * Up from 3: row 2 gets 4 and row 3 gets 2. Down from 1: row 2 gets 0 and row 1 gets 2. The
     * down branch has no bound check of its own and relies on the caller keeping position+1 inside
     * the list.
     */
    private void sortTracks(GpxFile gpxFile,int position,boolean sortDown){
        if(!sortDown){
            if(position>0) {
                gpxFile.getTracks().get(position - 1).setTrackOrder(position + 1);
                gpxFile.getTracks().get(position).setTrackOrder(position - 1);
            }
        }else{
            gpxFile.getTracks().get(position + 1).setTrackOrder(position - 1);
            gpxFile.getTracks().get(position).setTrackOrder(position + 1);
        }
    }

    /**
     * Selects a track from outside through a simulated click. It does nothing if the list is not
     * built or the track is not found. Unlike show(), it leaves the options pane to the click
     * listener's own logic.
     */
    public void goToTrackSelection(GpxTrack gpxTrack) {
        if(gpxTrack!=null&&gpxTrack.getGpxFile()!=null) {
            if (GpxBoxFilesList != null && GpxBoxFilesList.getAdapter() != null) {
                GpxBoxFilesList.requestFocusFromTouch();

                ArrayList<GpxTrack> tracks = new ArrayList<>(gpxTrack.getGpxFile().getTracks());
                int position = tracks.indexOf(gpxTrack);


                if (position >= 0 && GpxBoxFilesList.getAdapter().getCount() > position) {

                    GpxBoxFilesList.performItemClick(
                            GpxBoxFilesList.getAdapter().getView(position, null, null),
                            position, GpxBoxFilesList.getItemIdAtPosition(position));
                    GpxBoxFilesList.getAdapter().getView(position, null, null).setActivated(true);
                    GpxBoxFilesList.setItemChecked(position, true);
                    GpxBoxFilesList.setSelectionFromTop(position, 0);
                    firstTrackClicked = true;

                }
            }
        }
    }




    /**
     * Always clears firstTrackClicked. Only a built panel is detached, so a second call does not
     * notify gpxBoxInterface again.
     */
    public void closeBox() {
        firstTrackClicked=false;
        if(inflatedView!=null){
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView=null;
            minimized=false;
            gpxBoxInterface.closeBox();
        }
    }

    /**
     * Like closeBox, but hands lastGpxPosition to backToRoot instead of closing. firstTrackClicked
     * is reset when show() rebuilds.
     */
    public void closeBoxAndBack() {
        if(inflatedView!=null){
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView=null;
            gpxBoxInterface.backToRoot(lastGpxPosition);
            minimized=false;
        }
    }

    /**
     * True while the compact layout is active. Cleared by both close methods and by show().
     */
    boolean minimized=false;

    /**
     * Compact mode hides the details, the Open button and the list options. It makes the dimmed
     * background transparent and non-clickable so it stops consuming map touches.
     */
    private void toggleMinimize() {
        if(!minimized){
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized=true;

            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            list_options_box.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            // Landscape compact: the left space is removed, the right space gets weight 150, the
            // dialog ratio is cleared and the top/bottom spaces collapse. Inside the content, the
            // list takes 92 of 100 vertical weight.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space,150);
                constraintSet.setDimensionRatio(R.id.dialog_box,"");
                constraintSet.setVerticalWeight(R.id.bottom_space, 0.0f);
                constraintSet.setVerticalWeight(R.id.top_space, 0.0f);
                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.dialog_title, 8.0f);
                constraintSet.setVerticalWeight(R.id.appsGrid, 92.0f);
                constraintSet.applyTo(dialog_content);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                constraintSet.setVerticalWeight(R.id.dialog_content, 80.0f);
                constraintSet.setVerticalWeight(R.id.Buttons, 15.0f);
                constraintSet.applyTo(dialogBox);

            } else {
                // Portrait compact closes options, which also sets showOptions false. Restoring
                // therefore leaves details hidden until the user reopens them. With top space 99,
                // bottom 0 and box 75, the box gets about 75/174 of the chain's weighted height,
                // toward the bottom.
                setOptions(false);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.dialog_title, 15.0f);
                constraintSet.applyTo(dialog_content);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 99.0f);
                constraintSet.setVerticalWeight(R.id.bottom_space, 0.0f);
                constraintSet.setVerticalWeight(R.id.dialog_box, 75.0f);
                constraintSet.setHorizontalWeight(R.id.left_space,0.0f);
                constraintSet.setHorizontalWeight(R.id.right_space,0.0f);
                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                constraintSet.setVerticalWeight(R.id.content_padding_top, 2.0f);
                constraintSet.setVerticalWeight(R.id.Buttons, 26.0f);

                constraintSet.applyTo(dialogBox);
            }
        }else{

            // Restore reverses each visibility and background change. widget_details_box reappears
            // only when options are open or in landscape.
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized=false;
            if(showOptions||mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                widget_details_box.setVisibility(View.VISIBLE);
            }
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            list_options_box.setVisibility(View.VISIBLE);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space,3);
                constraintSet.setHorizontalWeight(R.id.left_space,3);
                // Tablets in landscape get a fixed 2:1.1 box ratio with spaces of weight 3. Other
                // landscape screens use spaces of weight 1 and keep the ratio unchanged.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)){
                    constraintSet.setDimensionRatio(R.id.dialog_box,"2:1.1");
                    constraintSet.setVerticalWeight(R.id.top_space, 3.0f);
                    constraintSet.setVerticalWeight(R.id.bottom_space, 3.0f);
                }else{
                    constraintSet.setVerticalWeight(R.id.top_space, 1.0f);
                    constraintSet.setVerticalWeight(R.id.bottom_space, 1.0f);
                }

                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.dialog_title, 10.0f);
                constraintSet.setVerticalWeight(R.id.appsGrid, 80.0f);
                constraintSet.applyTo(dialog_content);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                constraintSet.setVerticalWeight(R.id.dialog_content, 80.0f);
                constraintSet.setVerticalWeight(R.id.Buttons, 20.0f);
                constraintSet.applyTo(dialogBox);

            } else {
                list_options_box.setVisibility(View.VISIBLE);
                // Portrait full layout: spaces of weight 0.5 around a box of 90 give the box about
                // 90/91 of the height, nearly the whole screen.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_content);
                constraintSet.setVerticalWeight(R.id.dialog_title, 6.5f);
                constraintSet.applyTo(dialog_content);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 0.5f);
                constraintSet.setVerticalWeight(R.id.bottom_space, 0.5f);
                constraintSet.setVerticalWeight(R.id.dialog_box, 90.0f);
                constraintSet.setHorizontalWeight(R.id.left_space,0.5f);
                constraintSet.setHorizontalWeight(R.id.right_space,0.5f);
                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                constraintSet.setVerticalWeight(R.id.content_padding_top, 0.5f);
                constraintSet.setVerticalWeight(R.id.Buttons, 33.0f);

                constraintSet.applyTo(dialogBox);
            }
        }
    }

}
