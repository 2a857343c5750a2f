/*
 * Builds and runs an overlay panel that lists the routes of one GPX file. From it the user can
 * pick a route, zoom to it, recolour it, change its routing profile, convert it to a track,
 * navigate to its start, end or nearest point, and show or hide all routes at once. show()
 * inflates the layout and wires every listener only while no view exists, then preselects a route
 * by simulating a list click. That click handler is the one place that sets selectedGpxRoute,
 * which every other button reads. closeBox and closeBoxAndBack detach the view and null it, so the
 * next show rebuilds everything, and then notify the GpxBoxInterface. toggleMinimize swaps between
 * expanded and collapsed layouts using ConstraintSet weights chosen by the is_landscape resource.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import android.graphics.PorterDuff;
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

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.Router.dialogs.RouteProfileSelectInterface;
import com.renvaren.dmd2_map.Router.dialogs.RouteProfileSelection;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;

import org.oscim.backend.canvas.Color;
import org.oscim.core.GeoPoint;

public class GpxBoxRoutes {
    private final MapInstance mapInstance;
    /**
     * The button_1 view, held as a field so the minimize, restore and close paths can hide or
     * re-show it. Its click handler marks it selected and then returns to the root list.
     */
    private ConstraintLayout Open;
    private final GpxBoxInterface gpxBoxInterface;
    /**
     * True when no route of the shown file has getState() true. It is recomputed on each inflation
     * and flipped by the hide/show-all control, which uses it to decide both the action and its
     * icon and text.
     */
    private boolean allHidden = true;
    /**
     * Stays false during the programmatic preselection in show(), so that first click does not
     * move the map. After preselection it is true, and every later item click animates the map to
     * the clicked route's bounding box.
     */
    private boolean firstTrackClicked = false;
    private ConstraintLayout dialogBox;
    private ListView GpxBoxFilesList;
    /**
     * Null whenever the panel is not attached. show() builds and wires all views only while it is
     * null, and both close methods reset it to null, so each reopening inflates a fresh layout
     * bound to the file passed in.
     */
    private View inflatedView;
    /**
     * Parent the panel is added to and removed from. The inflated view is never attached at
     * inflation time; show() adds it explicitly.
     */
    private final ViewGroup toAttachBoxes;
    private GpxRoutesAdapter gpxTracksAdapter;
    private ConstraintLayout widget_details_box;
    private AppCompatImageView minimize;
    /**
     * The open navigate-to-start/end dialog, kept so it can be closed before a new one opens and
     * as soon as the user answers.
     */
    private DMDDialog navigateToTrackPointDialog = null;
    private ConstraintLayout show_button;
    private AppCompatTextView show_button_text;
    private ConstraintLayout dialog_back;
    /**
     * List position passed in by show() and handed back to gpxBoxInterface.backToRoot when the
     * Open button leaves this panel.
     */
    private int lastGpxPosition = 0;
    /**
     * Set only by the list item click handler, so it stays null until the first item click. The
     * colour, convert, navigate and nearest-point actions do nothing while it is null.
     */
    private GpxRoute selectedGpxRoute;
    /**
     * Non-null only while the route profile picker opened by RecalcDialog is showing. Both picker
     * callbacks act only when it is non-null and then clear it, so a second callback does nothing.
     */
    private RouteProfileSelection profileSelection = null;
    private Space left_space;
    private ConstraintLayout convert_button;
    /**
     * True while the panel is collapsed by toggleMinimize. Every restore or close path sets it
     * back to false.
     */
    boolean minimized = false;
    /**
     * The twelve colour circles. Each one is tinted once at inflation. setSelectedColorImage
     * resets all of them to the plain circle and swaps the matching one to the selected drawable.
     */
    private AppCompatImageView colorGreen;
    private AppCompatImageView colorRed;
    private AppCompatImageView colorBlack;
    private AppCompatImageView colorCyan;
    private AppCompatImageView colorYellow;
    private AppCompatImageView colorMagenta;
    private AppCompatImageView colorGray;
    private AppCompatImageView colorDkGray;
    private AppCompatImageView colorBlue;
    private AppCompatImageView colorWhite;
    private AppCompatImageView colorOrange;
    private AppCompatImageView colorPurple;

    /**
     * Stores the collaborators only. No view exists until show() inflates the layout.
     */
    public GpxBoxRoutes(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    /**
     * Opens the panel for currentGpxFile and preselects currentTrack, or the first route when it
     * is null. Setup inside the null check runs once per inflation. The code after it runs on
     * every call: it forces the expanded layout, reattaches the view and fades it in.
     */
    public void show(GpxFile currentGpxFile, GpxRoute currentTrack, int lastGpxPosition) {
        this.lastGpxPosition = lastGpxPosition;
        if (inflatedView == null) {
            // attachToRoot is false because the view is added to toAttachBoxes by hand at the end
            // of show(), after its layout weights are set.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_routes, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            GpxBoxFilesList = inflatedView.findViewById(R.id.appsGrid);
            show_button_text = inflatedView.findViewById(R.id.show_button_text);
            show_button = inflatedView.findViewById(R.id.show_button);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            left_space = inflatedView.findViewById(R.id.left_space);
            convert_button = inflatedView.findViewById(R.id.convert_button);
            // Kept local because only the item click handler, which captures it, writes the
            // selected route's length into it.
            AppCompatTextView str = inflatedView.findViewById(R.id.distance_text);

            minimize = inflatedView.findViewById(R.id.minimize);
            // Each button below passes its action to Animate.buttonPressCallback together with the
            // pressed view, rather than running the action directly from onClick.
            minimize.setOnClickListener(v -> Animate.buttonPressCallback(this::toggleMinimize, minimize));

            // Every colour circle follows the same pattern. It is tinted with SRC_IN, so the
            // circle drawable's shape takes the colour. A click highlights that circle and, if a
            // route is selected, stores the colour name on the route. Each name must match a case
            // in setSelectedColorImage, or no circle will appear selected when that route is
            // clicked again.
            colorGreen = inflatedView.findViewById(R.id.color_green_circle);
            colorGreen.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            colorGreen.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Green");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Green");
                }
            }, colorGreen));
            colorRed = inflatedView.findViewById(R.id.color_red_circle);
            colorRed.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            colorRed.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Red");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Red");
                }
            }, colorRed));
            colorBlack = inflatedView.findViewById(R.id.color_black_circle);
            colorBlack.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            colorBlack.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Black");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Black");
                }
            }, colorBlack));
            colorCyan = inflatedView.findViewById(R.id.color_cyan_circle);
            colorCyan.setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
            colorCyan.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Cyan");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Cyan");
                }
            }, colorCyan));
            colorYellow = inflatedView.findViewById(R.id.color_yellow_circle);
            colorYellow.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
            colorYellow.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Yellow");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Yellow");
                }
            }, colorYellow));
            colorMagenta = inflatedView.findViewById(R.id.color_magenta_circle);
            colorMagenta.setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
            colorMagenta.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Magenta");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Magenta");
                }
            }, colorMagenta));
            colorGray = inflatedView.findViewById(R.id.color_gray_circle);
            colorGray.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            colorGray.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Gray");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Gray");
                }
            }, colorGray));
            colorDkGray = inflatedView.findViewById(R.id.color_dkgray_circle);
            colorDkGray.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            colorDkGray.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                // The stored name is "Dark Gray" with a space, matching the case that highlights
                // colorDkGray.
                setSelectedColorImage("Dark Gray");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Dark Gray");
                }
            }, colorDkGray));
            colorBlue = inflatedView.findViewById(R.id.color_blue_circle);
            colorBlue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
            colorBlue.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Blue");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Blue");
                }
            }, colorBlue));
            colorWhite = inflatedView.findViewById(R.id.color_white_circle);
            colorWhite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            colorWhite.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("White");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("White");
                }
            }, colorWhite));
            colorOrange = inflatedView.findViewById(R.id.color_orange_circle);
            // Orange and purple are tinted from parsed hex strings rather than named Color
            // constants.
            colorOrange.setColorFilter(Color.parseColor("#ffa800"), PorterDuff.Mode.SRC_IN);
            colorOrange.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Orange");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Orange");
                }
            }, colorOrange));
            colorPurple = inflatedView.findViewById(R.id.color_purple_circle);
            colorPurple.setColorFilter(Color.parseColor("#6c42bb"), PorterDuff.Mode.SRC_IN);
            colorPurple.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                setSelectedColorImage("Purple");
                if(selectedGpxRoute!=null){
                    selectedGpxRoute.setUserColor("Purple");
                }
            }, colorPurple));

            // Opens the route profile picker. RecalcDialog reads the profile of selectedGpxRoute,
            // so it relies on the preselection below having already run.
            show_button.setOnClickListener(v -> Animate.buttonPressCallback(this::RecalcDialog, show_button));

            // Turns the selected route into a track through loadAsTrack and then closes the panel.
            // Without a selection the click does nothing and the panel stays open.
            convert_button.setOnClickListener(v -> Animate.buttonPressCallback(()-> {
                if(selectedGpxRoute!=null) {
                    selectedGpxRoute.loadAsTrack();
                    closeBox();
                }
            },convert_button));
            // Any route with getState() true makes allHidden false and stops the scan. An empty
            // route list leaves it true, so the control offers show-all.
            allHidden = true;
            for (GpxRoute item : currentGpxFile.getRoutes()) {
                if (item.getState()) {
                    allHidden = false;
                    break;
                }
            }
            final AppCompatTextView hide_show_all_text = inflatedView.findViewById(R.id.hide_show_all_text);
            final AppCompatImageView hide_show_all = inflatedView.findViewById(R.id.hide_all_icon);
            // The icon and text describe the action the control will perform next, not the current
            // state: show-all when everything is hidden, hide-all otherwise.
            if (allHidden) {
                hide_show_all.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
            } else {
                hide_show_all.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
            }
            ConstraintLayout hide_show_set = inflatedView.findViewById(R.id.hide_show_all);
            // Applies one visibility to every route through setTracksState, then flips the flag
            // and the label. notifyDataSetChanged redraws the rows so each one reflects the new
            // state.
            hide_show_set.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                if (allHidden) {
                    currentGpxFile.setTracksState(true);
                    allHidden = false;
                    hide_show_all.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                    hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                } else {
                    currentGpxFile.setTracksState(false);
                    allHidden = true;
                    hide_show_all.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                    hide_show_all_text.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                }
                if (gpxTracksAdapter != null) {
                    gpxTracksAdapter.notifyDataSetChanged();
                }
            }, hide_show_set));
            // Reset for the freshly inflated view, so the preselection click below does not
            // animate the map and the panel starts expanded.
            firstTrackClicked = false;
            minimized = false;
            // The adapter receives its own ArrayList copy of the file's routes. Positions in the
            // list are indices into that copy, and the indexOf lookups below build the same
            // ordering to find a route's row.
            gpxTracksAdapter = new GpxRoutesAdapter(mapInstance.getContext(), R.layout.gpxbox_root_file_list_item, new ArrayList<>(currentGpxFile.getRoutes()));
            GpxBoxFilesList.setAdapter(gpxTracksAdapter);

            // Central selection update. It sets the route, shows the full name of its routing
            // profile on the picker button, zooms only after preselection, highlights the route's
            // colour, and writes its total length in miles or metric according to the map
            // preference.
            GpxBoxFilesList.setOnItemClickListener((parent, view, position, id) -> {
                selectedGpxRoute = (GpxRoute) parent.getItemAtPosition(position);
                show_button_text.setText(getProfileFullName(selectedGpxRoute.getEntityGpxRoute().getProfile()));

                if (firstTrackClicked) {
                    mapInstance.getMapAnimator().animateToBoundingBox(selectedGpxRoute.getBoundingBox(), false);
                }
                setSelectedColorImage(selectedGpxRoute.getColor());
                str.setText(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_track_length) + ": " + Conversions.distanceFromMetersToString(selectedGpxRoute.getTrackTotalDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                str.setText(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_track_length) + ": " + Conversions.distanceFromMetersToString(selectedGpxRoute.getTrackTotalDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            });
            // performItemClick calls the listener above synchronously while firstTrackClicked is
            // still false, so the selection is set without moving the map. setItemChecked marks
            // the row and setSelectionFromTop scrolls it to the top. For example, if currentTrack
            // is the third route, firstItemIndex is 2 and row 2 ends up checked and at the top.
            if (currentTrack != null) {
                GpxBoxFilesList.requestFocusFromTouch();
                int firstItemIndex = new ArrayList<>(currentGpxFile.getRoutes()).indexOf(currentTrack);
                GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(firstItemIndex, null, null), firstItemIndex,
                        GpxBoxFilesList.getItemIdAtPosition(firstItemIndex));
                GpxBoxFilesList.getAdapter().getView(firstItemIndex, null, null).setActivated(true);
                GpxBoxFilesList.setItemChecked(firstItemIndex, true);
                GpxBoxFilesList.setSelectionFromTop(firstItemIndex, 0);
                firstTrackClicked = true;
            } else {
                // With no route given, the first row is selected in a runnable posted to the
                // view's queue, so it runs after show() returns. firstTrackClicked is still false
                // when it runs, so this selection does not zoom either.
                inflatedView.postDelayed(() -> {
                    GpxBoxFilesList.requestFocusFromTouch();
                    GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(0, null, null), 0,
                            GpxBoxFilesList.getItemIdAtPosition(0));
                    GpxBoxFilesList.getAdapter().getView(0, null, null).setActivated(true);
                    GpxBoxFilesList.setItemChecked(0, true);
                    GpxBoxFilesList.setSelectionFromTop(0, 0);
                    firstTrackClicked = true;
                }, 0);
            }

            // This button offers navigation to the selected route's first or last point. The panel
            // is closed first, and any previous navigate dialog is closed before a new one opens.
            final ConstraintLayout share_button = inflatedView.findViewById(R.id.share_button);
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {

                if(selectedGpxRoute!=null) {
                    closeBox();

                    if (navigateToTrackPointDialog != null) {
                        navigateToTrackPointDialog.close();
                        navigateToTrackPointDialog = null;
                    }

                    // The callback receives the label of the pressed button and compares it with
                    // the same string resources used to build the dialog, so both must stay the
                    // same resources. Any other input, such as cancel, only closes the dialog.
                    final dialogOutput dcb = input -> {


                        if (navigateToTrackPointDialog != null) {
                            navigateToTrackPointDialog.close();
                            navigateToTrackPointDialog = null;
                        }

                        if (input.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_start))) {
                            new NavigateChoiceDialog(mapInstance, selectedGpxRoute.getFirstGeoPoint());
                        } else if (input.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_end))) {
                            new NavigateChoiceDialog(mapInstance, selectedGpxRoute.getLastGeoPoint());
                        }

                    };
                    // The final true argument and the navigation icon are passed straight to the
                    // dialog manager. The returned dialog is stored so the callback and later
                    // clicks can close it.
                    navigateToTrackPointDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(dcb,
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_title),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_message),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_start),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_end),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon), true);
                }
            }, share_button));

            // Navigates to the route point nearest the current location. A null location, or one
            // with latitude or longitude exactly 0, counts as no GPS fix and shows a toast
            // instead; in that case the panel stays open.
            final ConstraintLayout advanced_button = inflatedView.findViewById(R.id.advanced_button);
            advanced_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {

                if(selectedGpxRoute!=null) {
                    if (mapInstance.location!=null && ((mapInstance.location.getLatitude() != 0D))
                            && ((mapInstance.location.getLongitude() != 0D))) {
                        closeBox();

                        //Get closest point to the current Location
                        GeoPoint temp = null;
                        // A linear scan keeps the closest point seen so far. Both altitudes are
                        // passed as 0, so only horizontal position counts. The strict < keeps the
                        // first of equally distant points. For distances 120, 40 and 75, temp ends
                        // at the second point. Starting at 999999999, a point farther than that is
                        // never picked.
                        double last_distance = 999999999;
                        for (GeoPoint track_point : selectedGpxRoute.getTrackPoints()) {

                            double current_distance = GpxUtils.Distance(track_point.getLatitude(), track_point.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                            if (current_distance < last_distance) {
                                last_distance = current_distance;
                                temp = track_point;
                            }
                        }
                        // temp is still null only when the route has no track points. The panel
                        // has already been closed, so nothing opens in that case.
                        if (temp != null) {
                            new NavigateChoiceDialog(mapInstance, temp);
                        }
                    } else {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix), Toast.LENGTH_LONG).show();

                    }
                }
            }, advanced_button));
            Open =  inflatedView.findViewById(R.id.button_1);

            final ConstraintLayout Cancel = inflatedView.findViewById(R.id.button_2);

            // Shows Open as selected and Cancel as unselected using the side-specific drawables:
            // left/right in landscape, top/bottom in portrait. It then returns to the root list
            // through closeBoxAndBack.
            Open.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Cancel.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Cancel.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                Animate.buttonPressCallback(this::closeBoxAndBack, Open);
            });
            // Mirror of Open. Cancel is drawn as selected, then closeBox closes the panel and
            // notifies the interface.
            Cancel.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Cancel.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Cancel.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(this::closeBox, Cancel);
            });
        }
        // Forces the expanded state on every call, including when show() runs again before any
        // close and the existing view was left minimized.
        minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
        minimized = false;
        widget_details_box.setVisibility(View.VISIBLE);
        Open.setVisibility(View.VISIBLE);
        dialog_back.setClickable(true);
        dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
        left_space.setVisibility(View.VISIBLE);

        // The expanded weights, which toggleMinimize and the close methods restore as well. In
        // landscape, right_space gets weight 3. In portrait, all four spaces get weight 1 and the
        // Buttons row gets 20; toggleMinimize collapses these to 90, 0 and 18.
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(dialog_back);
            constraintSet.setHorizontalWeight(R.id.right_space, 3f);
            constraintSet.applyTo(dialog_back);
        }else{
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(dialog_back);
            constraintSet.setVerticalWeight(R.id.top_space, 1f);
            constraintSet.setVerticalWeight(R.id.bottom_space, 1f);
            constraintSet.setHorizontalWeight(R.id.left_space, 1f);
            constraintSet.setHorizontalWeight(R.id.right_space, 1f);

            constraintSet.applyTo(dialog_back);

            ConstraintSet constraintSet1 = new ConstraintSet();
            constraintSet1.clone(dialogBox);
            constraintSet1.setVerticalWeight(R.id.Buttons, 20f);
            constraintSet1.applyTo(dialogBox);
        }

        // The box is hidden before attaching so it can fade in. Removing the view first means
        // addView never receives a child that already has a parent; removing a view that is not a
        // child has no effect.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.removeView(inflatedView);

        toAttachBoxes.addView(inflatedView);

        // Posted so the fade starts after the view is attached. The 150 ms FadeIn plays once, and
        // the box is made visible in the same runnable.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);

        });
    }

    /**
     * Opens the route profile picker, preset to the selected route's current profile. Picking a
     * profile closes the picker, updates the button label and asks the GPX manager to change the
     * route's profile. Cancelling only closes the picker.
     */
    private void RecalcDialog() {
        final RouteProfileSelectInterface rpim = new RouteProfileSelectInterface() {
            @Override
            public void SetProfile(String profile) {

                if(profileSelection!=null){
                    profileSelection.closeBox();
                    show_button_text.setText(getProfileFullName(profile));
                    // selectedGpxRoute is read when the profile is picked, not when the picker
                    // opened, so it uses whatever route is selected at that moment.
                    mapInstance.getGpxManager().changeRouteProfile(selectedGpxRoute,profile);
                    profileSelection = null;
                }
            }

            @Override
            public void CancelDialog() {
                if(profileSelection!=null){
                    profileSelection.closeBox();
                    profileSelection = null;
                }
            }
        };

        profileSelection = new RouteProfileSelection(mapInstance,mapInstance.getUiManager().getDialogsView(),rpim,selectedGpxRoute.getEntityGpxRoute().getProfile());

    }
    /**
     * Turns a profile file name into a two-line display label. Off-road profiles show the category
     * and difficulty. Road profiles show fast or fun and then the avoid-tolls and avoid-motorways
     * answers. Any unlisted name returns "Unknown". profile must be non-null, because a switch on
     * a null String throws NullPointerException.
     */
    public String getProfileFullName(String profile){
        switch (profile){
            case "offroad-easy.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_offroad) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_offroad_easy);
            case "offroad-medium.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_offroad) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_offroad_medium);
            case "offroad-hard.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_offroad) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_offroad_hard);
            // In road profile names, a "--tolls" or "--motorways" segment marks what is avoided,
            // and "all" means nothing is avoided. For example, "road-fun-avoid--tolls.brf" yields
            // the fun label, then tolls yes and motorways no.
            case "road-fast-avoid--tolls--motorways.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fast) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.yes) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.yes) ;
            case "road-fun-avoid--tolls--motorways.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fun) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.yes) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.yes) ;

            case "road-fast-avoid--tolls.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fast) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.yes) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.no) ;
            case "road-fun-avoid--tolls.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fun) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.yes) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.no) ;
            case "road-fast-avoid--motorways.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fast) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.no) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.yes) ;
            case "road-fun-avoid--motorways.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fun) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.no) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.yes) ;
            case "road-fast-all.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fast) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.no) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.no) ;
            case "road-fun-all.brf":
                return mapInstance.getContext().getString(R.string.map_route_planner_road_fun) + " \n "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_tolls) +": "
                        + mapInstance.getContext().getString(R.string.no) + " - "
                        +mapInstance.getContext().getString(R.string.map_route_planner_avoid_motorways) +": "
                        + mapInstance.getContext().getString(R.string.no) ;
            default:
                return "Unknown" ;
        }
    }

    /**
     * Selects a route in the open list from outside, the same way show() preselects one. It needs
     * show() to have run, because it uses GpxBoxFilesList and its adapter. The row index comes
     * from the route's own file, so the route should belong to the file being shown. Because
     * firstTrackClicked is normally already true here, this click also zooms the map to the route.
     */
    public void goToTrackSelection(GpxRoute selectedGpxTrack) {
        if(selectedGpxTrack.getGpxFile()!=null){
            GpxBoxFilesList.requestFocusFromTouch();
            int firstItemIndex = new ArrayList<>(selectedGpxTrack.getGpxFile().getRoutes()).indexOf(selectedGpxTrack);
            GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(firstItemIndex, null, null), firstItemIndex,
                    GpxBoxFilesList.getItemIdAtPosition(firstItemIndex));

            GpxBoxFilesList.getAdapter().getView(firstItemIndex, null, null).setActivated(true);
            GpxBoxFilesList.setItemChecked(firstItemIndex, true);
            GpxBoxFilesList.setSelectionFromTop(firstItemIndex, 0);
            firstTrackClicked = true;
        }
    }
    /**
     * Does nothing when the panel is not shown. Otherwise it resets the expanded layout and
     * minimize icon, detaches the view and nulls it, so the next show() re-inflates and rewires
     * everything. It then tells the interface the box closed. selectedGpxRoute is left as it was.
     */
    public void closeBox() {
        if (inflatedView != null) {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            // left_space is re-shown only in landscape, because only landscape minimizing hides
            // it.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3f);
                constraintSet.applyTo(dialog_back);
            }else{
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1f);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1f);
                constraintSet.setHorizontalWeight(R.id.left_space, 1f);
                constraintSet.setHorizontalWeight(R.id.right_space, 1f);

                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet1 = new ConstraintSet();
                constraintSet1.clone(dialogBox);
                constraintSet1.setVerticalWeight(R.id.Buttons, 20f);
                constraintSet1.applyTo(dialogBox);
            }

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.closeBox();
            minimized = false;
        }
    }
    /**
     * Same teardown as closeBox, but it hands lastGpxPosition to backToRoot so the caller can
     * return to the root list at that position instead of closing.
     */
    public void closeBoxAndBack() {
        if (inflatedView != null) {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3f);
                constraintSet.applyTo(dialog_back);
            }else{
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1f);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1f);
                constraintSet.setHorizontalWeight(R.id.left_space, 1f);
                constraintSet.setHorizontalWeight(R.id.right_space, 1f);

                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet1 = new ConstraintSet();
                constraintSet1.clone(dialogBox);
                constraintSet1.setVerticalWeight(R.id.Buttons, 20f);
                constraintSet1.applyTo(dialogBox);
            }

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.backToRoot(lastGpxPosition);
            minimized=false;
        }
    }
    /**
     * Flips between collapsed and expanded states. Collapsing hides the details and the Open
     * button, makes the darkened backdrop transparent and no longer clickable, and moves the
     * weights toward one edge. Expanding restores exactly the values show() applies.
     */
    private void toggleMinimize() {
        if(!minimized){
            //Make it as small as possible
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            // Landscape collapse hides left_space and gives right_space weight 120, so it takes
            // most of the weighted width next to the box.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 120f);
                constraintSet.applyTo(dialog_back);
            }else{
                // Portrait collapse puts weight 90 on top_space and 0 on the bottom and side
                // spaces, so the free space goes above the box. The Buttons row drops from 20 to
                // 18.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 90f);
                constraintSet.setVerticalWeight(R.id.bottom_space, 0f);
                constraintSet.setHorizontalWeight(R.id.left_space, 0f);
                constraintSet.setHorizontalWeight(R.id.right_space, 0f);

                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet1 = new ConstraintSet();
                constraintSet1.clone(dialogBox);
                constraintSet1.setVerticalWeight(R.id.Buttons, 18f);
                constraintSet1.applyTo(dialogBox);
            }
        }else{
            //Make it as big as was before
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3f);
                constraintSet.applyTo(dialog_back);
            }else{
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1f);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1f);
                constraintSet.setHorizontalWeight(R.id.left_space, 1f);
                constraintSet.setHorizontalWeight(R.id.right_space, 1f);

                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet1 = new ConstraintSet();
                constraintSet1.clone(dialogBox);
                constraintSet1.setVerticalWeight(R.id.Buttons, 20f);
                constraintSet1.applyTo(dialogBox);
            }
        }
    }
    /**
     * Highlights the circle for a route's colour name. All twelve circles are reset first, so
     * exactly one or none is highlighted. "Dark Red", "Dark Yellow" and "Light Gray" share the
     * Red, Yellow and Gray circles. Any unmatched name leaves every circle plain.
     */
    private void setSelectedColorImage(String color) {
        colorGreen.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorRed.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorBlack.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorCyan.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorYellow.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorMagenta.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorDkGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorBlue.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorWhite.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorPurple.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));
        colorOrange.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle));

        // Switching on a String throws NullPointerException for null, so color must come as a
        // non-null name, such as the value from getColor or a click handler.
        switch (color) {
            case "Green":
                colorGreen.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;
            case "Red":
            case "Dark Red":
                colorRed.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Black":
                colorBlack.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Cyan":
                colorCyan.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;
            case "Yellow":
            case "Dark Yellow":
                colorYellow.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Magenta":
                colorMagenta.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Gray":
            case "Light Gray":
                colorGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Dark Gray":
                colorDkGray.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Blue":
                colorBlue.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "White":
                colorWhite.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Purple":
                colorPurple.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;

            case "Orange":
                colorOrange.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;
            default:
                break;
        }
    }
}
