/*
 * Shows the tracks of one GPX file in a panel. Picking a row makes that track the selected one:
 * its description, length and colour swatch are shown and, after the first pick, the map animates
 * to its bounding box. The twelve colour swatches, the navigate-to-start-or-end button and the
 * nearest-point button all act on that selected track. The show/hide-all button switches every
 * track of the file at once. show must run before anything else: it inflates the view once, wires
 * the listeners and picks a row. closeBox or closeBoxAndBack detach the view, null it and report
 * to the GpxBoxInterface, so the next show inflates it again.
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
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;

import org.oscim.backend.canvas.Color;
import org.oscim.core.GeoPoint;

/**
 * The view fields below are set only inside show's inflation block and keep pointing at the last
 * inflated views after a close method nulls inflatedView.
 */
public class GpxBoxTracks {

    /**
     * Host whose inflater, context, map animator, location, preferences and dialog manager are all
     * reached through it.
     */
    private final MapInstance mapInstance;
    /**
     * Parent the panel is added to in show and removed from in both close methods.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Told when the panel goes away, either plainly closed or sent back to the file list with
     * lastGpxPosition.
     */
    private final GpxBoxInterface gpxBoxInterface;
    /**
     * Null means no panel exists; show inflates only while it is null and both close methods set
     * it back to null.
     */
    private View inflatedView;
    private ListView GpxBoxFilesList;
    private ConstraintLayout widget_details_box;
    private ConstraintLayout dialogBox;
    private ConstraintLayout dialog_back;
    private Space left_space;
    private ConstraintLayout Open;
    private AppCompatImageView minimize;
    /**
     * Built over a copy of the file's tracks; row positions in it are the indices used by the
     * preselection and goToTrackSelection.
     */
    private GpxTracksAdapter gpxTracksAdapter;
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
    private AppCompatImageView colorPurple;
    private AppCompatImageView colorOrange;
    /**
     * True while no track of the file is visible; decides whether the next show/hide-all press
     * shows or hides every track.
     */
    private boolean allHidden = true;
    /**
     * Gates the map animation in the row click listener, so the automatic first selection does not
     * move the map but later picks do.
     */
    private boolean firstTrackClicked = false;
    /**
     * Set only by the row click listener; every action button and swatch does nothing while it is
     * null.
     */
    private GpxTrack selectedGpxTrack;
    /**
     * Handle to the open navigate dialog, kept so a second press or the dialog's own answer can
     * close it before anything else opens.
     */
    private DMDDialog navigateToPointDialog = null;
    /**
     * Position handed back to the GpxBoxInterface by closeBoxAndBack; refreshed on every show
     * call.
     */
    private int lastGpxPosition = 0;

    /**
     * Only stores the collaborators; no view exists until show is called.
     */
    public GpxBoxTracks(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    /**
     * Builds the panel on first call, then resets it to the expanded layout, attaches it on top
     * and fades it in. gpxSelectedTrack may be null, in which case row 0 is picked once the main
     * loop comes back round.
     */
    public void show(GpxFile gpxFile, GpxTrack gpxSelectedTrack, int gpxItemPosition) {
        // Stored even when the panel already exists, so closeBoxAndBack always reports the
        // position from the latest call.
        lastGpxPosition = gpxItemPosition;
        // The adapter and every listener capture the gpxFile of the call that inflates; calls made
        // while the panel exists reuse them unchanged.
        if (inflatedView == null) {
            // Not attached here (attachToRoot false); the view joins toAttachBoxes only at the
            // addView further down.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_tracks, toAttachBoxes, false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            GpxBoxFilesList = inflatedView.findViewById(R.id.appsGrid);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            left_space = inflatedView.findViewById(R.id.left_space);

            AppCompatTextView descriptionText = inflatedView.findViewById(R.id.description_text);
            AppCompatTextView distanceText = inflatedView.findViewById(R.id.distance_text);

            minimize = inflatedView.findViewById(R.id.minimize);
            // Pressing it runs toggleMinimize, wrapped in Animate.buttonPressCallback with the
            // pressed view, as every button in this panel is.
            minimize.setOnClickListener((v)-> Animate.buttonPressCallback(this::toggleMinimize, minimize));


            // Each swatch tints the shared circle drawable with its colour through an SRC_IN
            // filter. A click highlights the swatch by name and stores that same name on the
            // selected track, so each name must match a case in setSelectedColorImage.
            colorGreen = inflatedView.findViewById(R.id.color_green_circle);
            colorGreen.setColorFilter(android.graphics.Color.GREEN, PorterDuff.Mode.SRC_IN);
            colorGreen.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Green");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Green");
                }
            }, colorGreen));


            colorRed = inflatedView.findViewById(R.id.color_red_circle);
            colorRed.setColorFilter(android.graphics.Color.RED, PorterDuff.Mode.SRC_IN);
            colorRed.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Red");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Red");
                }
            }, colorRed));

            colorBlack = inflatedView.findViewById(R.id.color_black_circle);
            colorBlack.setColorFilter(android.graphics.Color.BLACK, PorterDuff.Mode.SRC_IN);
            colorBlack.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Black");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Black");
                }
            }, colorBlack));

            colorCyan = inflatedView.findViewById(R.id.color_cyan_circle);
            colorCyan.setColorFilter(android.graphics.Color.CYAN, PorterDuff.Mode.SRC_IN);
            colorCyan.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Cyan");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Cyan");
                }
            }, colorCyan));

            colorYellow = inflatedView.findViewById(R.id.color_yellow_circle);
            colorYellow.setColorFilter(android.graphics.Color.YELLOW, PorterDuff.Mode.SRC_IN);
            colorYellow.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Yellow");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Yellow");
                }
            }, colorYellow));


            colorMagenta = inflatedView.findViewById(R.id.color_magenta_circle);
            colorMagenta.setColorFilter(android.graphics.Color.MAGENTA, PorterDuff.Mode.SRC_IN);
            colorMagenta.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Magenta");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Magenta");
                }
            }, colorMagenta));

            colorGray = inflatedView.findViewById(R.id.color_gray_circle);
            colorGray.setColorFilter(android.graphics.Color.GRAY, PorterDuff.Mode.SRC_IN);
            colorGray.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Gray");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Gray");
                }
            }, colorGray));

            colorDkGray = inflatedView.findViewById(R.id.color_dkgray_circle);
            colorDkGray.setColorFilter(android.graphics.Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            colorDkGray.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                // The stored name contains a space, matching the "Dark Gray" case in
                // setSelectedColorImage.
                setSelectedColorImage("Dark Gray");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Dark Gray");
                }
            }, colorDkGray));

            colorBlue = inflatedView.findViewById(R.id.color_blue_circle);
            colorBlue.setColorFilter(android.graphics.Color.BLUE, PorterDuff.Mode.SRC_IN);
            colorBlue.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Blue");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Blue");
                }
            }, colorBlue));

            colorWhite = inflatedView.findViewById(R.id.color_white_circle);
            colorWhite.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN);
            colorWhite.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("White");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("White");
                }
            }, colorWhite));

            colorOrange = inflatedView.findViewById(R.id.color_orange_circle);
            // These two colours are parsed from hex strings with the map library's Color class
            // instead of the android.graphics constants used above.
            colorOrange.setColorFilter(Color.parseColor("#ffa800"), PorterDuff.Mode.SRC_IN);
            colorOrange.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Orange");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Orange");
                }
            }, colorOrange));

            colorPurple = inflatedView.findViewById(R.id.color_purple_circle);
            colorPurple.setColorFilter(Color.parseColor("#6c42bb"), PorterDuff.Mode.SRC_IN);
            colorPurple.setOnClickListener((v)-> Animate.buttonPressCallback(()->{
                setSelectedColorImage("Purple");
                if(selectedGpxTrack != null){
                    selectedGpxTrack.setUserColor("Purple");
                }
            }, colorPurple));

            // Starts true and turns false at the first track whose getState() is true; a file with
            // no tracks leaves it true, so the button offers "show all".
            allHidden = true;
            for (GpxTrack gpxTrack :gpxFile.getTracks()){
                if(gpxTrack.getState()){
                    allHidden = false;
                    break;
                }
            }


            AppCompatTextView hideShowAllText = inflatedView.findViewById(R.id.hide_show_all_text);
            AppCompatImageView hideShowAllIcon = inflatedView.findViewById(R.id.hide_all_icon);

            // Icon and label describe the action the next press will take, not the current state.
            if(allHidden) {
                hideShowAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
            }
            else{
                hideShowAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
            }

            ConstraintLayout hideShowAll = inflatedView.findViewById(R.id.hide_show_all);
            hideShowAll.setOnClickListener((v)->Animate.buttonPressCallback(()->{
                // Flips every track of the file through setTracksState, then mirrors the new state
                // in allHidden and swaps icon and label to the opposite action.
                if(allHidden){
                    gpxFile.setTracksState(true);
                    allHidden = false;
                    hideShowAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_hide_icon_accent));
                    hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_hide_all));
                }else{
                    gpxFile.setTracksState(false);
                    allHidden = true;
                    hideShowAllIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_show_icon_accent));
                    hideShowAllText.setText(mapInstance.getContext().getString(R.string.gpx_manager_settings_show_all));
                }
                // The adapter is created below this listener, hence the null guard; notifying it
                // redraws rows that reflect each track's state.
                if(gpxTracksAdapter != null) {
                    gpxTracksAdapter.notifyDataSetChanged();
                }

            }, hideShowAll));

            // Cleared before any selection runs, so the preselection click below finds it false
            // and leaves the map where it is.
            firstTrackClicked = false;
            minimized = false;
            // The tracks are copied into a new list, so rows keep the order the file returned at
            // this moment.
            gpxTracksAdapter = new GpxTracksAdapter(mapInstance.getContext(), R.layout.gpxbox_root_file_list_item, new ArrayList<>(gpxFile.getTracks()));

            GpxBoxFilesList.setAdapter(gpxTracksAdapter);
            GpxBoxFilesList.setOnItemClickListener((adapterView, view, position, id) -> {
                // The clicked row's item becomes the selected track that the swatches and action
                // buttons read.
                selectedGpxTrack = ((GpxTrack) adapterView.getItemAtPosition(position));
                if(firstTrackClicked) {
                    // Skipped for the automatic first selection; the false argument is passed
                    // through to the animator unchanged.
                    mapInstance.getMapAnimator().animateToBoundingBox(selectedGpxTrack.getBoundingBox(), false);
                }

                // The track's colour name must not be null, because setSelectedColorImage switches
                // on it; an unknown name just leaves every swatch unselected.
                setSelectedColorImage(selectedGpxTrack.getColor());

                // A null or empty description falls back to the localized "no description" string.
                if(selectedGpxTrack.getDescription() != null && !selectedGpxTrack.getDescription().equals("")){
                    descriptionText.setText(selectedGpxTrack.getDescription());
                }else{
                    descriptionText.setText(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_no_description));
                }
                // Total distance in metres is formatted in miles or metric units according to the
                // map preferences.
                distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_track_length)+": "+ Conversions.distanceFromMetersToString(selectedGpxTrack.getTrackTotalDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                distanceText.setText(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_track_length)+": "+ Conversions.distanceFromMetersToString(selectedGpxTrack.getTrackTotalDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            });

            if(gpxSelectedTrack != null){

                // The caller's track is looked up by indexOf in a fresh copy of the file's list,
                // which uses equals and gives the same positions as the adapter's copy.
                GpxBoxFilesList.requestFocusFromTouch();
                ArrayList<GpxTrack> tracksList = new ArrayList<>(gpxFile.getTracks());
                int index = tracksList.indexOf(gpxSelectedTrack);

                // performItemClick runs the listener at once, while firstTrackClicked is still
                // false, so the panel fills in without moving the map.
                GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(index, null, null), index, GpxBoxFilesList.getItemIdAtPosition(index));

                GpxBoxFilesList.getAdapter().getView(index, null, null).setActivated(true);
                // Marks the row as checked in the list and scrolls it to the top edge with zero
                // offset.
                GpxBoxFilesList.setItemChecked(index, true);
                GpxBoxFilesList.setSelectionFromTop(index, 0);

                // From here on, any row pick also animates the map.
                firstTrackClicked = true;
            }else{
                // Without a preselected track, row 0, if present, is clicked on a later pass of the
                // main loop, after the list has its adapter set. firstTrackClicked is still false when the
                // listener runs, so this first selection does not move the map either.
                inflatedView.postDelayed(() -> {
                    // With an empty file there is no row to pick, so the selection stays null and
                    // firstTrackClicked stays false.
                    if (GpxBoxFilesList.getAdapter().getCount() == 0) {
                        return;
                    }
                    GpxBoxFilesList.requestFocusFromTouch();
                    GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(0, null, null), 0, GpxBoxFilesList.getItemIdAtPosition(0));

                    GpxBoxFilesList.getAdapter().getView(0, null, null).setActivated(true);
                    GpxBoxFilesList.setItemChecked(0, true);
                    GpxBoxFilesList.setSelectionFromTop(0, 0);

                    firstTrackClicked = true;
                }, 0);
            }

            // Offers navigation to the selected track's first or last point through a three-button
            // dialog.
            ConstraintLayout shareButton = inflatedView.findViewById(R.id.share_button);
            shareButton.setOnClickListener((v) ->Animate.buttonPressCallback(()->{
                if (selectedGpxTrack != null) {
                    // The panel is removed first, so the dialog replaces it on screen.
                    closeBox();
                    // Closes an earlier navigate dialog so at most one is held in
                    // navigateToPointDialog.
                    if(navigateToPointDialog!= null){
                        navigateToPointDialog.close();
                        navigateToPointDialog = null;
                    }
                    // Receives the label of the pressed button and compares it with the start and
                    // end strings; the cancel label matches neither, so it only closes the dialog.
                    dialogOutput callback = (String index1) -> {
                        if(navigateToPointDialog!=null){
                            navigateToPointDialog.close();
                            navigateToPointDialog = null;
                        }
                        if(index1.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_start))){
                            // Opened with the track's first point; the branch below uses its last
                            // point.
                            new NavigateChoiceDialog(mapInstance, selectedGpxTrack.getFirstGeoPoint());
                        }else if(index1.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_manager_navigate_end))){
                            new NavigateChoiceDialog(mapInstance, selectedGpxTrack.getLastGeoPoint());
                        }
                    };
                    // The handle is kept so the callback above can close this dialog when a button
                    // is pressed.
                    navigateToPointDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(callback,
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_title),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_dialog_message),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_start),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_navigate_end),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),
                            true);
                }
            }, shareButton));

            // Starts navigation to the track point nearest the current position, or warns when
            // there is no position.
            ConstraintLayout advancedButton = inflatedView.findViewById(R.id.advanced_button);
            advancedButton.setOnClickListener((v)->Animate.buttonPressCallback(()->{
                if (selectedGpxTrack != null) {
                    // A missing location, or one with latitude or longitude exactly 0.0, counts as
                    // no fix and leads to the toast instead.
                    if (mapInstance.location != null && mapInstance.location.getLatitude() != 0.0 && mapInstance.location.getLongitude() != 0.0) {
                        closeBox();

                        // Find the track point closest to the current location
                        GeoPoint navPoint = null;
                        // Any real distance is below this starting value, so the first point is
                        // always taken. For distances of 120 then 40 then 40 the second point
                        // wins, because ties keep the earlier point.
                        double minDistance = 999999999;
                        for (GeoPoint geoPoint : selectedGpxTrack.getTrackPoints()) {
                            // Both altitudes are passed as 0, so elevation plays no part in the
                            // comparison.
                            double dist = GpxUtils.Distance(geoPoint.getLatitude(), geoPoint.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                            if (dist < minDistance) {
                                minDistance = dist;
                                navPoint = geoPoint;
                            }
                        }

                        // Stays null only when the track has no points, in which case nothing
                        // opens.
                        if(navPoint!=null){
                            new NavigateChoiceDialog(mapInstance, navPoint);
                        }

                    } else {
                        // Shown when the location check fails; the panel stays open in that case.
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix), Toast.LENGTH_LONG).show();
                    }
                }
            }, advancedButton));


            // Two-button pair: the pressed one gets the selected background and the other the
            // unselected one before the panel goes away.
            Open = inflatedView.findViewById(R.id.button_1);
            ConstraintLayout button2 = inflatedView.findViewById(R.id.button_2);
            Open.setOnClickListener(view -> {
                // The is_landscape resource picks left/right shaped backgrounds for side-by-side
                // buttons and top/bottom ones for stacked buttons.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }
                else{
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                // This button returns to the file list through closeBoxAndBack; the other one only
                // closes.
                Animate.buttonPressCallback(this::closeBoxAndBack, Open);
            });

            button2.setOnClickListener(view -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }
                else{
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }

                Animate.buttonPressCallback(this::closeBox, button2);
            });
        }

        // Every show starts expanded, even if the panel was minimized before, matching the restore
        // branch of toggleMinimize.
        minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
        minimized = false;
        widget_details_box.setVisibility(View.VISIBLE);
        Open.setVisibility(View.VISIBLE);
        dialog_back.setClickable(true);
        dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
        left_space.setVisibility(View.VISIBLE);


        // Weights are relative to the other members of each chain defined in the layout; the same
        // values are restored by the close methods and toggleMinimize.
        if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(dialog_back);
            constraintSet.setHorizontalWeight(R.id.right_space, 3);
            constraintSet.applyTo(dialog_back);
        }else{
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(dialog_back);
            constraintSet.setVerticalWeight(R.id.top_space, 1);
            constraintSet.setVerticalWeight(R.id.bottom_space, 1);
            constraintSet.setHorizontalWeight(R.id.left_space, 1);
            constraintSet.setHorizontalWeight(R.id.right_space, 1);
            constraintSet.applyTo(dialog_back);

            constraintSet = new ConstraintSet();
            constraintSet.clone(dialogBox);
            // Portrait gives the Buttons row weight 20 in the dialog box; minimizing lowers it to
            // 18.
            constraintSet.setVerticalWeight(R.id.Buttons, 20);
            constraintSet.applyTo(dialogBox);
        }


        // Kept invisible until the posted fade-in starts, so it does not flash at full opacity
        // first.
        dialogBox.setVisibility(View.INVISIBLE);

        // Removing first avoids adding a view that already has this parent, and re-adding puts the
        // panel last among the children, drawn above the rest.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);


        // Posted so the 150 ms fade-in with zero repeats starts after the view is attached to
        // toAttachBoxes.
        inflatedView.post(()->{
            final Techniques animationTechnique = Techniques.FadeIn;
            YoYo.with(animationTechnique)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Selects the given track in the panel's list the way a tap would. show must have run, since
     * it sets the list field, and the track should belong to the file shown.
     */
    public void goToTrackSelection(GpxTrack gpxTrack) {
        // A track with no owning file is ignored.
        if(gpxTrack.getGpxFile() != null){
            GpxBoxFilesList.requestFocusFromTouch();
            ArrayList<GpxTrack> tracksList = new ArrayList<>(gpxTrack.getGpxFile().getTracks());

            // The index comes from the track's own file, so it matches the adapter row only when
            // that file is the one this panel was built from.
            int index = tracksList.indexOf(gpxTrack);

            // After show's first selection firstTrackClicked is already true, so this click also
            // animates the map to the track.
            GpxBoxFilesList.performItemClick(GpxBoxFilesList.getAdapter().getView(index, null, null), index, GpxBoxFilesList.getItemIdAtPosition(index));

            GpxBoxFilesList.getAdapter().getView(index, null, null).setActivated(true);
            GpxBoxFilesList.setItemChecked(index, true);
            GpxBoxFilesList.setSelectionFromTop(index, 0);

            firstTrackClicked = true;
        }
    }

    /**
     * Restores the expanded layout, detaches the panel and tells the interface it closed. Safe to
     * call twice: once inflatedView is null it does nothing.
     */
    public void closeBox(){
        if(inflatedView!=null) {

            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            // Only the landscape branch unhides left_space, unlike show, which unhides it in both
            // orientations.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3);
                constraintSet.applyTo(dialog_back);
            }else{

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1);
                constraintSet.setHorizontalWeight(R.id.left_space, 1);
                constraintSet.setHorizontalWeight(R.id.right_space, 1);
                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                constraintSet.setVerticalWeight(R.id.Buttons, 20);
                constraintSet.applyTo(dialogBox);
            }

            // Nulling the view makes the next show inflate fresh views and rewire the listeners.
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            // The interface is told only after the panel is gone from toAttachBoxes.
            gpxBoxInterface.closeBox();

            minimized = false;
        }

    }

    /**
     * Same teardown as closeBox, but sends the caller back to the file list at lastGpxPosition
     * instead of just closing.
     */
    public void closeBoxAndBack(){
        if(inflatedView!=null) {

            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3);
                constraintSet.applyTo(dialog_back);
            }else{

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1);
                constraintSet.setHorizontalWeight(R.id.left_space, 1);
                constraintSet.setHorizontalWeight(R.id.right_space, 1);
                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                constraintSet.setVerticalWeight(R.id.Buttons, 20);
                constraintSet.applyTo(dialogBox);
            }

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            // lastGpxPosition is the gpxItemPosition passed to the most recent show.
            gpxBoxInterface.backToRoot(lastGpxPosition);

            minimized = false;
        }
    }

    /**
     * Package-private flag for the collapsed state, read and flipped only by toggleMinimize and
     * reset to false by show and both close methods.
     */
    boolean minimized = false;
    /**
     * Switches between collapsed and expanded states; each branch sets the icon, visibilities,
     * background and chain weights so the next call reverses them.
     */
    private void toggleMinimize() {
        if(!minimized) {

            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            // Not clickable and transparent, the backdrop stops dimming the map and stops
            // consuming taps meant for the views behind it.
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                // In landscape, collapsing hides left_space and gives right_space a large weight
                // of 120 instead of 3, pushing the box to one side.
                left_space.setVisibility(View.GONE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 120);
                constraintSet.applyTo(dialog_back);
            }else{
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                // In portrait, top_space gets weight 90 while the bottom and side spaces drop to
                // 0, pushing the box down to the bottom edge.
                constraintSet.setVerticalWeight(R.id.top_space, 90);
                constraintSet.setVerticalWeight(R.id.bottom_space, 0);
                constraintSet.setHorizontalWeight(R.id.left_space, 0);
                constraintSet.setHorizontalWeight(R.id.right_space, 0);
                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                // The Buttons row weight drops from 20 to 18 while collapsed.
                constraintSet.setVerticalWeight(R.id.Buttons, 18);
                constraintSet.applyTo(dialogBox);
            }

        }
        else{

            // Expanding restores exactly the weights and visibilities that show sets up.
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3);
                constraintSet.applyTo(dialog_back);
            }else{
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1);
                constraintSet.setHorizontalWeight(R.id.left_space, 1);
                constraintSet.setHorizontalWeight(R.id.right_space, 1);
                constraintSet.applyTo(dialog_back);

                constraintSet = new ConstraintSet();
                constraintSet.clone(dialogBox);
                constraintSet.setVerticalWeight(R.id.Buttons, 20);
                constraintSet.applyTo(dialogBox);
            }
        }
    }

    /**
     * Highlights one colour swatch by name, the same names the swatches store on a track.
     */
    private void setSelectedColorImage(String color){

        // All twelve swatches go back to the plain circle first, so at most one ends up selected.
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

        // Three extra names map onto the nearest swatch: "Dark Red" to red, "Dark Yellow" to
        // yellow, "Light Gray" to gray. Any other unknown name selects none, and a null name
        // throws NullPointerException from the string switch.
        switch (color){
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
            case  "Orange":
                colorOrange.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_track_color_circle_selected));
                break;
        }
    }
}
