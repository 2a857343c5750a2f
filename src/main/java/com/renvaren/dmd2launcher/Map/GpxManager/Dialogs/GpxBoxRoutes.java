/*
 * Shows a box in the map's dialogs container that lists the routes of one GpxFile and a details
 * panel for the route the user picks. The panel shows distance, description, color, a
 * progress-lock switch and an invert switch, and offers navigation, reordering, conversion to a
 * track and editing in the trip planner. show() inflates the layout and wires every listener only
 * when no view is held; closeBox() and closeBoxAndBack() drop the view, so the next show() builds
 * it again. The list's item-click listener is the hub: show(), goToTrackSelection() and
 * notifyDataChange() all select a route through performItemClick, and that listener updates the
 * selection fields and detail widgets that every button then reads. In landscape the details panel
 * stays visible, while in portrait clicks open and toggle it and minimizing collapses it.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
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
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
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
 * Route data stays in the GpxFile and its GpxRoute objects; this class keeps view references, the
 * current selection and a few UI flags, and reports closing through GpxBoxInterface.
 */
public class GpxBoxRoutes {

    private final MapInstance mapInstance;
    /**
     * Non-null while the box is built. show() inflates only when this is null, and both close
     * methods set it back to null, so the next show() rebuilds every view and listener.
     */
    private View inflatedView;
    private ListView GpxBoxFilesList;
    private GpxFile gpxFile;
    private MaterialSwitch waypoint_to_track_switch;
    private MaterialSwitch invert_track_direction_switch;
    private AppCompatImageView[] colorButtons;
    private AppCompatImageView minimize;

    private ConstraintLayout widget_details_box;
    private AppCompatTextView description_text;
    private AppCompatTextView distance_text;

    private ConstraintLayout order_down;
    private ConstraintLayout order_up;
    private ConstraintLayout show_button;
    private ConstraintLayout Open;
    private ConstraintLayout convert_button;
    private Space left_space;
    private ConstraintLayout dialog_back;
    private ConstraintLayout dialog_content;
    private ConstraintLayout dialogBox;
    private ConstraintLayout list_options_box;

    /**
     * True when no route of the file is visible. It is computed at inflation from each route's
     * getState(), so a file with no routes counts as all hidden, and the hide/show-all button
     * flips it.
     */
    private boolean allHidden = true;
    /**
     * Tells whether a route was clicked since the box opened. In portrait the item-click listener
     * uses it to tell a first click, which opens options, from a repeat click on the same route,
     * which toggles them. closeBox() resets it and closeBoxAndBack() does not.
     */
    private boolean firstTrackClicked = false;
    /**
     * Collapsed state set by toggleMinimize(). While it is true, list clicks move the map instead
     * of changing the options panel.
     */
    boolean minimized = false;

    private GpxRoutesAdapter gpxTracksAdapter;
    private ProgressBar loading_spinner;
    private TextView no_file_yet_message;

    /**
     * Route whose details are shown. Only the item-click listener and notifyDataChange() assign
     * it, and every action button, dialog callback and switch listener reads it. Closing the box
     * does not clear it, so a dialog opened just before closeBox() can still use it in its answer.
     */
    private GpxRoute selectedGpxRoute;
    /**
     * Index of selectedGpxRoute in the list. The order buttons shift it by one after each move,
     * and notifyDataChange() clicks it again.
     */
    private int selectedGpxRoutePosition;

    private DMDDialog trackRename;
    private DMDDialog descriptionRename;
    private DMDDialog routeToTrack;
    /**
     * Kept so that a new navigate request, or the dialog's own answer, can close the previous
     * instance first.
     */
    private DMDDialog navigateToTrackPointDialog=null;
    private final GpxBoxInterface gpxBoxInterface;

    private Handler delayedBoxTransparency=null;

    /**
     * Returned through gpxBoxInterface.backToRoot() when the Open control leaves this box.
     */
    private int lastGpxPosition=0;
    public GpxBoxRoutes(MapInstance mapInstance, GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.gpxBoxInterface = gpxBoxInterface;
    }


    /**
     * Builds the box for gpxFile when no view is held, optionally preselects selectedTrack, then
     * puts the view on top of the dialogs container and fades it in.
     */
    public void show(GpxFile gpxFile,GpxRoute selectedTrack,int lastGpxPosition){
        this.lastGpxPosition=lastGpxPosition;
        this.gpxFile = gpxFile;

        if(inflatedView==null){
            // attachToRoot is false because the view is added by hand at the end of show(), after
            // removing any copy that is still attached.
            inflatedView =mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_routes, mapInstance.getDialogsContainer(),false);
            this.loading_spinner= inflatedView.findViewById(R.id.loading_spinner);
            this.no_file_yet_message= inflatedView.findViewById(R.id.no_file_yet_message);

            this.list_options_box = inflatedView.findViewById(R.id.list_options_box);
            this.dialogBox=inflatedView.findViewById(R.id.dialog_box);
            dialog_content=inflatedView.findViewById(R.id.dialog_content);


            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            GpxBoxFilesList = inflatedView.findViewById(R.id.appsGrid);
            waypoint_to_track_switch = inflatedView.findViewById(R.id.waypoint_to_track_switch);


            show_button = inflatedView.findViewById(R.id.show_button);
            dialog_back= inflatedView.findViewById(R.id.dialog_back);
            left_space=inflatedView.findViewById(R.id.left_space);
            convert_button = inflatedView.findViewById(R.id.convert_button);
            distance_text = inflatedView.findViewById(R.id.distance_text);
            description_text = inflatedView.findViewById(R.id.description_text);

            invert_track_direction_switch = inflatedView.findViewById(R.id.invert_track_direction_switch);
            AppCompatTextView invert_track_direction_label = inflatedView.findViewById(R.id.invert_track_direction_label);
            if (invert_track_direction_label != null) {
                // The label follows the file-level reverted flag as read at inflation and is not
                // updated afterwards.
                if(gpxFile.getIsReverted()){
                    invert_track_direction_label.setText(mapInstance.getContext().getString(R.string.gpx_manager_advanced_original_orientation2));
                }else{
                    invert_track_direction_label.setText(mapInstance.getContext().getString(R.string.gpx_manager_advanced_invert_orientation2));
                }



            }


            minimize=inflatedView.findViewById(R.id.minimize);
            // Every button here follows the same pattern: Animate.buttonPressCallback plays the
            // press effect, and its callback posts the real work to the main thread handler.
            minimize.setOnClickListener((v) -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::toggleMinimize), minimize));

            colorButtons = GpxBoxHelper.findColorButtons(inflatedView);
            // With no route selected, a color tap only moves the highlighted swatch.
            GpxBoxHelper.setupColorButtons(colorButtons, mapInstance, color -> {
                GpxBoxHelper.setSelectedColorImage(mapInstance.getContext(), colorButtons, color);
                if (selectedGpxRoute != null) {
                    selectedGpxRoute.setUserColor(color);
                }
            });

            // Opens the whole file of the selected route, not only the route, in the trip planner
            // through RecalcDialog(), which closes this box first.
            show_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxRoute!=null){
                    RecalcDialog(selectedGpxRoute.getGpxFile());
                }
            }),show_button));

            convert_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::routeToTrackConvert),convert_button));
            // Starts true and drops to false at the first visible route. With routes [hidden,
            // visible] it ends false, so the control offers hide all.
            allHidden=true;
            for(GpxRoute gpxRoute:gpxFile.getRoutes()){
                if(gpxRoute.getState()){
                    allHidden=false;
                    break;
                }
            }

            AppCompatTextView hide_all_text = inflatedView.findViewById(R.id.hide_show_all_text);
            AppCompatImageView hide_all_icon = inflatedView.findViewById(R.id.hide_all_icon);
            if (allHidden) {
                hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                hide_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
            } else {
                hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                hide_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
            }
            ConstraintLayout hide_all = inflatedView.findViewById(R.id.hide_show_all);
            // Applies one state to every route through setTracksState, then refreshes the adapter
            // so each row's icon matches.
            hide_all.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (allHidden) {
                    gpxFile.setTracksState(true);
                    allHidden = false;
                    hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                    hide_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                } else {
                    gpxFile.setTracksState(false);
                    allHidden = true;
                    hide_all_icon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                    hide_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                }
                if (gpxTracksAdapter != null) {
                    gpxTracksAdapter.notifyDataSetChanged();
                }
            }),hide_all));
            // Resets the selection state of the freshly inflated view before any programmatic
            // click below.
            firstTrackClicked =false;
            minimized =false;
            selectedGpxRoute=null;
            selectedGpxRoutePosition=0;

            // Built from gpxFile.getRoutes(). The order buttons sort that list and then call
            // notifyDataSetChanged() on this adapter.
            gpxTracksAdapter = new GpxRoutesAdapter(mapInstance.getContext(), R.layout.list_line_icon_text, gpxFile.getRoutes(), mapInstance);

            GpxBoxFilesList.setAdapter(gpxTracksAdapter);

            // Central selection handler, also fired by performItemClick from show(),
            // goToTrackSelection() and notifyDataChange(). It first adjusts the options panel,
            // then records the new selection and refreshes every detail widget.
            GpxBoxFilesList.setOnItemClickListener((parent, view, position, id) -> {
                // While minimized, a click only moves the map to selectedGpxRoute's bounding box,
                // and the options panel is left alone. The field is read here before it is
                // reassigned at the end of the handler.
                if(minimized){
                    if(selectedGpxRoute!=null){
                        if(selectedGpxRoute.getBoundingBox()!=null){
                            mapInstance.getMapAnimator().animateToBoundingBoxAndPause(selectedGpxRoute.getBoundingBox(),false,false);
                        }
                    }
                }
                if(!minimized){
                    if (firstTrackClicked) {

                        setBoxVisibility(false);
                    }
                    // Only portrait changes the options panel here, since landscape keeps the
                    // details always visible. The first click on any route opens options, a repeat
                    // click on the same route toggles them, and a click on another route opens
                    // them. When firstTrackClicked is true but selectedGpxRoute is null, nothing
                    // changes; notifyDataChange() relies on this.
                    if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                        if (firstTrackClicked) {

                            if(selectedGpxRoute==null || selectedGpxRoute==parent.getItemAtPosition(position)){

                                if (firstTrackClicked) {
                                    if(selectedGpxRoute!=null && selectedGpxRoute==parent.getItemAtPosition(position)){
                                        Log.v("RouteStartCheck","Case 2");

                                        firstTrackClicked=true;
                                        toggleOptions();
                                    }
                                }
                                else {
                                    Log.v("RouteStartCheck","Case 2");

                                    firstTrackClicked=true;
                                    toggleOptions();
                                }


                            }else{

                                Log.v("RouteStartCheck","Case 2");

                                firstTrackClicked=true;
                                setOptions(true);
                            }

                        }
                        else {
                            Log.v("RouteStartCheck","Case 2");

                            firstTrackClicked=true;
                            setOptions(true);

                        }
                    }

                }
                // The selection is updated only after the panel logic, because that logic compares
                // the clicked item with the previous selection.
                selectedGpxRoute=(GpxRoute) parent.getItemAtPosition(position);
                selectedGpxRoutePosition=position;

                // Checked only when a locked file is stored and the stored locked track id equals
                // this route's path id.
                waypoint_to_track_switch.setChecked(!mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile().isEmpty() && selectedGpxRoute.getEntityGpxRoute().getPathid().equals(mapInstance.getPreferencesManagerMap().getLockedProgressGPXTrack()));

                // The isPressed() guard means the setChecked call above, which runs before this
                // listener is replaced, writes no preferences; only a user touch does.
                waypoint_to_track_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(selectedGpxRoute!=null) {
                        if(buttonView.isPressed()){
                            if (isChecked) {
                                // Checking stores both the track id and the file path. Unchecking
                                // clears only the track id and leaves the stored file path in
                                // place.
                                mapInstance.getPreferencesManagerMap().setLockedProgressGPXTrack(selectedGpxRoute.getEntityGpxRoute().getPathid());
                                mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile(selectedGpxRoute.getGpxFile().getFilePath());
                            }else{
                                mapInstance.getPreferencesManagerMap().setLockedProgressGPXTrack("");
                            }
                        }
                    }
                });

                // Same pattern as the lock switch: the programmatic setChecked is ignored by the
                // pressed-only listener that follows.
                invert_track_direction_switch.setChecked(selectedGpxRoute.getIsInverted());
                invert_track_direction_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(selectedGpxRoute!=null) {
                        if(buttonView.isPressed()){
                            selectedGpxRoute.setInverted(isChecked);
                        }
                    }
                });

                // The status line has three cases in priority order. While calculating, the
                // spinner and text show; after a failed calculation, only the error text shows;
                // otherwise both are hidden.
                if(selectedGpxRoute.isCalculatingRoute()){
                    loading_spinner.setVisibility(View.VISIBLE);
                    no_file_yet_message.setVisibility(View.VISIBLE);
                    no_file_yet_message.setText("Calculating...");
                }

                else if(!selectedGpxRoute.calculatedRouteSuccess){
                    loading_spinner.setVisibility(View.GONE);
                    no_file_yet_message.setVisibility(View.VISIBLE);
                    no_file_yet_message.setText(mapInstance.getContext().getString(R.string.gpx_manager_route_load_error_ui_message));
                }
                else{
                    loading_spinner.setVisibility(View.GONE);
                    no_file_yet_message.setVisibility(View.GONE);
                }
                // A null or empty description falls back to the placeholder string.
                if(selectedGpxRoute.getDescription()!=null && !selectedGpxRoute.getDescription().isEmpty()){
                    description_text.setText(selectedGpxRoute.getDescription());
                }else{
                    description_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_no_description_route));
                }
                GpxBoxHelper.setSelectedColorImage(mapInstance.getContext(), colorButtons,selectedGpxRoute.getColor());
                distance_text.setText(Conversions.distanceFromMetersToString(selectedGpxRoute.getTrackTotalDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true));
                distance_text.setText(Conversions.distanceFromMetersToString(selectedGpxRoute.getTrackTotalDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true));

            });
            // Long press renames selectedGpxRoute, which may differ from the pressed row.
            // Returning true consumes the event, so no item click follows.
            GpxBoxFilesList.setOnItemLongClickListener((parent, view, position, id) -> {
                if(selectedGpxRoute!=null){
                    renameGPXroute();
                }
                return true;
            });

            description_text.setOnLongClickListener(v -> {
                if(selectedGpxRoute!=null){
                    renameDescription();
                }
                return true;
            });
            // Preselection finds the index with indexOf on a copy of the routes, then runs the
            // same click handler as a touch. Because firstTrackClicked was reset above, that click
            // opens options in portrait, and setOptions(true) is then called in either
            // orientation.
            if(selectedTrack!=null){

                GpxBoxFilesList.requestFocusFromTouch();

                int position=new ArrayList<>(gpxFile.getRoutes()).indexOf(selectedTrack);
                GpxBoxFilesList.performItemClick(
                        GpxBoxFilesList.getAdapter().getView(position, null, null),
                        position,
                        GpxBoxFilesList.getItemIdAtPosition(position));


                GpxBoxFilesList.getAdapter().getView(position, null, null).setActivated(true);
                // setItemChecked marks the row in the ListView's checked state, and
                // setSelectionFromTop scrolls it to the top edge.
                GpxBoxFilesList.setItemChecked(position,true);
                GpxBoxFilesList.setSelectionFromTop(position,0);

                firstTrackClicked=true;
                setOptions(true);
            }else {
                // Without a preselected route, landscape selects the first route after a post so
                // its details fill the always-visible panel, while portrait starts with options
                // closed.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    inflatedView.postDelayed(() -> {
                        GpxBoxFilesList.requestFocusFromTouch();

                        int position = 0;
                        GpxBoxFilesList.performItemClick(
                                GpxBoxFilesList.getAdapter().getView(position, null, null),
                                position,
                                GpxBoxFilesList.getItemIdAtPosition(position));


                        GpxBoxFilesList.getAdapter().getView(position, null, null).setActivated(true);
                        GpxBoxFilesList.setItemChecked(position, true);
                        GpxBoxFilesList.setSelectionFromTop(position, 0);

                        firstTrackClicked = true;
                    }, 0);
                }else{
                    setOptions(false);
                }
            }
            order_down = inflatedView.findViewById(R.id.order_down);
            order_down.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxRoute!=null){
                    // The last route cannot move down. For i=1 with orders 0,1,2,3, sortTracks
                    // gives route 2 order 0 and route 1 order 2. A stable sort by order then
                    // yields r0, r2, r1, r3, and the selected index follows the moved route.
                    if(selectedGpxRoutePosition<gpxFile.getRoutes().size()-1){
                        sortTracks(gpxFile,selectedGpxRoutePosition,true);
                        gpxFile.getRoutes().sort(Comparator.comparingInt(GpxRoute::getOrder));
                        gpxTracksAdapter.notifyDataSetChanged();
                        // Runs after the in-memory sort, so it sees the new order.
                        gpxFile.reorderRoutes();
                        selectedGpxRoutePosition=selectedGpxRoutePosition+1;
                    }
                }
            }),order_down));


            order_up = inflatedView.findViewById(R.id.order_up);
            order_up.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxRoute!=null){
                    // The first route cannot move up. For i=2 with orders 0,1,2,3, route 1 gets
                    // order 3 and route 2 gets order 1, so a stable sort gives r0, r2, r1, r3.
                    if(selectedGpxRoutePosition!=0){
                        Log.v("SetOrder","Sorting Index "+selectedGpxRoutePosition);
                        sortTracks(gpxFile,selectedGpxRoutePosition,false);
                        gpxFile.getRoutes().sort(Comparator.comparingInt(GpxRoute::getOrder));
                        gpxTracksAdapter.notifyDataSetChanged();
                        gpxFile.reorderRoutes();
                        selectedGpxRoutePosition=selectedGpxRoutePosition-1;
                    }
                }
            }),order_up));

            ConstraintLayout share_button = inflatedView.findViewById(R.id.share_button);
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxRoute!=null){
                    // Needs both ends of the route. The box closes before the start/end dialog
                    // opens, and any earlier copy of that dialog is closed so only one stays open.
                    if(selectedGpxRoute.getFirstGeoPoint()!=null && selectedGpxRoute.getLastGeoPoint()!=null){

                        closeBox();

                        if(navigateToTrackPointDialog!=null){
                            navigateToTrackPointDialog.close();
                            navigateToTrackPointDialog=null;
                        }
                        // Answers are matched by button label text, and cancel or any other label
                        // only closes the dialog. NavigateChoiceDialog is created for its effect,
                        // and the instance is not kept.
                        dialogOutput dialogAnswer = result -> {
                            if(navigateToTrackPointDialog!=null){
                                navigateToTrackPointDialog.close();
                                navigateToTrackPointDialog=null;
                            }
                            if(result.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_start))){
                                NavigateChoiceDialog navigateChoiceDialog=new NavigateChoiceDialog(mapInstance,selectedGpxRoute.getFirstGeoPoint());
                            }
                            else if(result.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_end))){
                                NavigateChoiceDialog navigateChoiceDialog=new NavigateChoiceDialog(mapInstance,selectedGpxRoute.getLastGeoPoint());
                            }
                        };

                        navigateToTrackPointDialog=mapInstance.getUiManager().getDialogManager().threeButtonDialog(dialogAnswer,
                                mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_title),mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_message),
                                mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_start),
                                mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_end),
                                mapInstance.getContext().getResources().getString(R.string.cancel),
                                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),true);

                    }
                }

            }),share_button));

            ConstraintLayout advanced_button = inflatedView.findViewById(R.id.advanced_button);
            advanced_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if(selectedGpxRoute!=null){
                    // A location whose latitude or longitude is exactly 0 counts as no fix and
                    // shows a toast instead.
                    if(mapInstance.location!=null && mapInstance.location.getLatitude()!=0 && mapInstance.location.getLongitude()!=0){
                        closeBox();
                        // Navigate to the route point closest to the current location
                        GeoPoint closestPoint=null;
                        // Scans every track point, passing 0 as the altitude for both points. A
                        // point is picked only if its GpxUtils.Distance result is below the
                        // 999999999 sentinel. With an empty point list, the box still closes but
                        // no dialog opens.
                        double closestDistance=999999999;
                        for(GeoPoint geoPoint:selectedGpxRoute.getTrackPoints()){
                            double tempDistance=GpxUtils.Distance(geoPoint.getLatitude(),geoPoint.getLongitude(),0,mapInstance.location.getLatitude(),mapInstance.location.getLongitude(),0);
                            if(tempDistance<closestDistance){
                                closestDistance=tempDistance;
                                closestPoint=geoPoint;
                            }
                        }
                        if(closestPoint!=null){
                            NavigateChoiceDialog navigateChoiceDialog=new NavigateChoiceDialog(mapInstance,closestPoint);
                        }
                    }else{
                        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix),Toast.LENGTH_LONG).show();
                    }
                }
            }),advanced_button));

            // button_1 is held in Open and leaves through closeBoxAndBack() to the root list,
            // while button_2 closes the whole box. Each one first paints itself selected and the
            // other unselected, using left/right backgrounds in landscape and top/bottom in
            // portrait.
            Open = inflatedView.findViewById(R.id.button_1);
            ConstraintLayout Back = inflatedView.findViewById(R.id.button_2);



            Open.setOnClickListener(v ->{

                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Back.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Back.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::closeBoxAndBack), Open);
            });
            Back.setOnClickListener(v ->{
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Back.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Back.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::closeBox), Back);
            });
        }

        // A reused view may have been left minimized, so it is restored to expanded on every
        // show.
        if(minimized){
            toggleMinimize();
        }
        // The icon and flag are set again even when no restore ran, so every show starts expanded.
        minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
        minimized =false;

        // In portrait the details panel shows only if options were open; in landscape it always
        // shows.
        if(showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            widget_details_box.setVisibility(View.VISIBLE);
        }
        Open.setVisibility(View.VISIBLE);

        dialog_back.setClickable(true);
        dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
        left_space.setVisibility(View.VISIBLE);

        // Hidden until the posted fade-in so the box does not appear before the animation starts.
        dialogBox.setVisibility(View.INVISIBLE);
        // Removing first lets a still-attached view be added again without the parent error, and
        // puts it last, on top of other dialogs.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);


        inflatedView.post(()->{
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Whether the portrait details panel is open. It is always replaced by the value GpxBoxHelper
     * returns.
     */
    private boolean showOptions=false;

    public void setBoxVisibility(boolean visible){
    }

    /**
     * Flips the panel and stores the state GpxBoxHelper reports.
     */
    public void toggleOptions() {
        showOptions = GpxBoxHelper.toggleOptions(mapInstance, dialog_content, widget_details_box, showOptions);
    }

    public void setOptions(boolean showOptions) {
        this.showOptions = GpxBoxHelper.setOptions(mapInstance, dialog_content, widget_details_box, showOptions);
    }

    /**
     * Asks for confirmation before loadAsTrack(), closing any open copy first so only one exists.
     * On yes with a selection, the route loads as a track and the box closes; cancel only closes
     * the dialog.
     */
    private void routeToTrackConvert(){
        if(routeToTrack!=null){
            routeToTrack.close();
            routeToTrack=null;
        }
        dialogOutput dialogAnswer = result -> {
            if(routeToTrack!=null){
                routeToTrack.close();
                routeToTrack=null;
            }
            if(result.equals(mapInstance.getContext().getString(R.string.yes))){
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.loadAsTrack();

                    closeBox();
                }



            }
            else if(result.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_end))){
                NavigateChoiceDialog navigateChoiceDialog=new NavigateChoiceDialog(mapInstance,selectedGpxRoute.getLastGeoPoint());
            }
        };

        routeToTrack=mapInstance.getUiManager().getDialogManager().twoButtonDialog(dialogAnswer,
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_route_to_track_title),
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_route_to_track_message),
                mapInstance.getContext().getResources().getString(R.string.yes),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),true);
    }

    /**
     * Prefills the input with the current route name. Any answer other than the cancel label
     * becomes the new name, so a name typed equal to that label is ignored, and empty text, if
     * returned, is stored.
     */
    private void renameGPXroute(){

        dialogOutput dialogAnswer = name -> {
            if(trackRename!=null){
                trackRename.close();
                trackRename=null;
            }

                if(!name.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                    selectedGpxRoute.setName(name);
                }

        };

        trackRename=mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(dialogAnswer,
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_rename_route),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                selectedGpxRoute.getName(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag),false,true,true);

    }

    /**
     * Same flow as renameGPXroute(), but the new text is also written straight into
     * description_text so the panel shows it without a re-click.
     */
    private void renameDescription(){

        dialogOutput dialogAnswer = name -> {
            if(descriptionRename!=null){
                descriptionRename.close();
                descriptionRename=null;
            }

                if(!name.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                    selectedGpxRoute.setDescription(name);
                    description_text.setText(name);
                }

        };


        descriptionRename=mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(dialogAnswer,
                mapInstance.getContext().getResources().getString(R.string.gpx_manager_rename_route_description),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                selectedGpxRoute.getDescription(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag),false,true,true);


    }

    /**
     * Posts to the main handler, refreshes the rows, then clicks the selected index again so its
     * details reload from the route.
     */
    public void notifyDataChange(){
        mapInstance.getMainThreadHandler().post(()->{
            if(gpxTracksAdapter!=null){
                gpxTracksAdapter.notifyDataSetChanged();
                // Re-clicks only while the index is valid. With 3 routes and position 2, 2 >= 2
                // re-clicks; with 2 routes and position 2 it is skipped and selectedGpxRoute keeps
                // the old object. The position itself is passed as the item id.
                if(gpxFile.getRoutes().size()-1>=selectedGpxRoutePosition){
                    // Cleared first so the re-click refreshes the details without toggling the options panel.
                    selectedGpxRoute=null;
                    GpxBoxFilesList.performItemClick(
                            GpxBoxFilesList.getAdapter().getView(selectedGpxRoutePosition, null, null),
                            selectedGpxRoutePosition,
                            selectedGpxRoutePosition);
                }

            }
            // Unlike the click handler, this only switches between calculating and idle, so a
            // failed calculation hides the message here.
            if(selectedGpxRoute!=null){
                if(selectedGpxRoute.isCalculatingRoute()){
                    loading_spinner.setVisibility(View.VISIBLE);
                    no_file_yet_message.setVisibility(View.VISIBLE);
                    no_file_yet_message.setText("Calculating...");
                }else{
                    loading_spinner.setVisibility(View.GONE);
                    no_file_yet_message.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Writes new order keys to two neighbours and leaves the move to the caller's sort. The moving
     * route gets its target index, and the neighbour gets a key equal to the route just beyond the
     * target, where a stable sort keeps it on the right side. With orders equal to indices, the
     * result is a swap.
     */
    private void sortTracks(GpxFile gpxFile, int currentIndex, boolean directionDown){
        if (!directionDown && currentIndex > 0){
            gpxFile.getRoutes().get(currentIndex-1).setTrackOrder(currentIndex+1);
            gpxFile.getRoutes().get(currentIndex).setTrackOrder(currentIndex-1);
        }

        else if (directionDown){
            gpxFile.getRoutes().get(currentIndex+1).setTrackOrder(currentIndex-1);
            gpxFile.getRoutes().get(currentIndex).setTrackOrder(currentIndex+1);
        }
    }

    /**
     * Closes this box before handing the route's whole file to the trip planner for editing.
     */
    private void RecalcDialog(GpxFile gpxFile){
        closeBox();
        mapInstance.getTripPlannerManager().startEditFile(gpxFile);
    }

    /**
     * Selects gpxRoute from outside, looking up its index in its own file's route list. The normal
     * click handler sees firstTrackClicked as it is at that moment, so in portrait a repeat of the
     * current route toggles options; the flag is set afterwards. Nothing happens if the route has
     * no file.
     */
    public void goToTrackSelection(GpxRoute gpxRoute){
        if(gpxRoute.getGpxFile()!=null){
            GpxBoxFilesList.requestFocusFromTouch();

            int position=new ArrayList<>(gpxRoute.getGpxFile().getRoutes()).indexOf(gpxRoute);
            GpxBoxFilesList.performItemClick(
                    GpxBoxFilesList.getAdapter().getView(position, null, null),
                    position,
                    GpxBoxFilesList.getItemIdAtPosition(position));


            GpxBoxFilesList.getAdapter().getView(position, null, null).setActivated(true);
            GpxBoxFilesList.setItemChecked(position,true);
            GpxBoxFilesList.setSelectionFromTop(position,0);


            firstTrackClicked=true;
        }
    }

    /**
     * firstTrackClicked resets even when no view is attached. The rest runs once per opened box,
     * so a second call does not notify gpxBoxInterface again.
     */
    public void closeBox(){
        firstTrackClicked=false;
        if(inflatedView!=null){
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView=null;
            minimized=false;
            gpxBoxInterface.closeBox();
        }
    }

    /**
     * Leaves to the root list at lastGpxPosition. Unlike closeBox(), it does not call
     * gpxBoxInterface.closeBox() or reset firstTrackClicked.
     */
    public void closeBoxAndBack(){
        if(inflatedView!=null){
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView=null;
            gpxBoxInterface.backToRoot(lastGpxPosition);
            minimized=false;
        }
    }

    /**
     * Switches between the full dialog and a collapsed box that leaves the map usable. Minimizing
     * hides the details, the Open control and the list options, and makes the darkened backdrop
     * transparent and not clickable. Each layout change clones a ConstraintLayout into a
     * ConstraintSet, edits chain weights and applies it back, with separate landscape and portrait
     * branches that each return early.
     */
    private void toggleMinimize(){
        if(!minimized){
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized=true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            list_options_box.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            // In landscape, a right_space weight of 150 squeezes the box to one side, and clearing
            // the ratio lets its height follow the chain. The title and list share weights of 8
            // and 92.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.GONE);
                ConstraintSet constraintSetBack = new ConstraintSet();
                constraintSetBack.clone(dialog_back);
                constraintSetBack.setHorizontalWeight(R.id.right_space, 150f);
                constraintSetBack.setDimensionRatio(R.id.dialog_box, "");
                constraintSetBack.setVerticalWeight(R.id.bottom_space, 0f);
                constraintSetBack.setVerticalWeight(R.id.top_space, 0f);
                constraintSetBack.applyTo(dialog_back);
                ConstraintSet constraintSetContent = new ConstraintSet();
                constraintSetContent.clone(dialog_content);
                constraintSetContent.setVerticalWeight(R.id.dialog_title, 8f);
                constraintSetContent.setVerticalWeight(R.id.appsGrid, 92f);
                constraintSetContent.applyTo(dialog_content);
                ConstraintSet constraintSetBox = new ConstraintSet();
                constraintSetBox.clone(dialogBox);
                constraintSetBox.setVerticalWeight(R.id.dialog_content, 80f);
                constraintSetBox.setVerticalWeight(R.id.Buttons, 15f);
                constraintSetBox.applyTo(dialogBox);
                return;
            }
            // Options are collapsed first, which also sets showOptions to false, so after a
            // restore the portrait details stay hidden until opened again. With bottom_space at 0,
            // the box gets 75 of 174 weight units against top_space, about 43%, at the bottom.
            setOptions(false);
            ConstraintSet constraintSetContent = new ConstraintSet();
            constraintSetContent.clone(dialog_content);
            constraintSetContent.setVerticalWeight(R.id.dialog_title, 15f);
            constraintSetContent.applyTo(dialog_content);
            ConstraintSet constraintSetBack = new ConstraintSet();
            constraintSetBack.clone(dialog_back);
            constraintSetBack.setVerticalWeight(R.id.top_space, 99f);
            constraintSetBack.setVerticalWeight(R.id.bottom_space, 0f);
            constraintSetBack.setVerticalWeight(R.id.dialog_box, 75f);
            constraintSetBack.setHorizontalWeight(R.id.left_space, 0f);
            constraintSetBack.setHorizontalWeight(R.id.right_space, 0f);
            constraintSetBack.applyTo(dialog_back);
            ConstraintSet constraintSetBox = new ConstraintSet();
            constraintSetBox.clone(dialogBox);
            constraintSetBox.setVerticalWeight(R.id.content_padding_top, 2f);
            constraintSetBox.setVerticalWeight(R.id.Buttons, 26f);
            constraintSetBox.applyTo(dialogBox);
            return;
        }
        minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
        minimized=false;
        if(showOptions || mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            widget_details_box.setVisibility(View.VISIBLE);
        }
        Open.setVisibility(View.VISIBLE);
        list_options_box.setVisibility(View.VISIBLE);
        dialog_back.setClickable(true);
        dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
        if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            left_space.setVisibility(View.VISIBLE);
            ConstraintSet constraintSetBack = new ConstraintSet();
            constraintSetBack.clone(dialog_back);
            constraintSetBack.setHorizontalWeight(R.id.right_space, 3f);
            constraintSetBack.setHorizontalWeight(R.id.left_space, 3f);
            // Tablets in landscape also restore a fixed 2:1.1 box ratio and wider vertical margins
            // of 3 instead of 1.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)){
                constraintSetBack.setDimensionRatio(R.id.dialog_box, "2:1.1");
                constraintSetBack.setVerticalWeight(R.id.top_space, 3f);
                constraintSetBack.setVerticalWeight(R.id.bottom_space, 3f);
            }else{
                constraintSetBack.setVerticalWeight(R.id.top_space, 1f);
                constraintSetBack.setVerticalWeight(R.id.bottom_space, 1f);
            }
            constraintSetBack.applyTo(dialog_back);
            ConstraintSet constraintSetContent = new ConstraintSet();
            constraintSetContent.clone(dialog_content);
            constraintSetContent.setVerticalWeight(R.id.dialog_title, 10f);
            constraintSetContent.setVerticalWeight(R.id.appsGrid, 80f);
            constraintSetContent.applyTo(dialog_content);
            ConstraintSet constraintSetBox = new ConstraintSet();
            constraintSetBox.clone(dialogBox);
            constraintSetBox.setVerticalWeight(R.id.dialog_content, 80f);
            constraintSetBox.setVerticalWeight(R.id.Buttons, 20f);
            constraintSetBox.applyTo(dialogBox);
            return;
        }
        // In portrait, margins of 0.5 around a box weight of 90 give the box almost the whole
        // screen again.
        list_options_box.setVisibility(View.VISIBLE);
        ConstraintSet constraintSetContent = new ConstraintSet();
        constraintSetContent.clone(dialog_content);
        constraintSetContent.setVerticalWeight(R.id.dialog_title, 6.5f);
        constraintSetContent.applyTo(dialog_content);
        ConstraintSet constraintSetBack = new ConstraintSet();
        constraintSetBack.clone(dialog_back);
        constraintSetBack.setVerticalWeight(R.id.top_space, 0.5f);
        constraintSetBack.setVerticalWeight(R.id.bottom_space, 0.5f);
        constraintSetBack.setVerticalWeight(R.id.dialog_box, 90f);
        constraintSetBack.setHorizontalWeight(R.id.left_space, 0.5f);
        constraintSetBack.setHorizontalWeight(R.id.right_space, 0.5f);
        constraintSetBack.applyTo(dialog_back);
        ConstraintSet constraintSetBox = new ConstraintSet();
        constraintSetBox.clone(dialogBox);
        constraintSetBox.setVerticalWeight(R.id.content_padding_top, 0.5f);
        constraintSetBox.setVerticalWeight(R.id.Buttons, 33f);
        constraintSetBox.applyTo(dialogBox);
    }
}
