/*
 * Builds and runs a panel of advanced actions for one GPX file inside the map's box holder.
 * OpenGPXAdvancedOptions inflates the layout, caches its buttons, paints each toggle from the
 * GPXFile's flags and wires click handlers. Each handler plays a short press animation and then
 * runs its action after 200 ms. The toggle actions call a GPXFile method chosen by the current
 * flag and repaint their own button, while Back and HideDistantWaypoints close the panel and hand
 * the file back through the iGPXBOX callback. Controller turns directional commands into focus
 * moves and clicks, and ignores every command until the view has been inflated.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.R;

public class GPXFileAdvancedBox {
    /**
     * Callback to the owner of this panel. Close, Back and HideDistantWaypoints reach the rest of
     * the map only through it.
     */
    private final iGPXBOX SendDataInterface;

    /**
     * Stays null until OpenGPXAdvancedOptions runs, so Controller can tell whether the panel
     * exists and skip commands before it does.
     */
    public View InflatedView=null;
    /**
     * Root box of the panel that is animated in by OpenGPXAdvancedOptions and out by Close.
     */
    public ConstraintLayout GPXAdvanced;
    ConstraintLayout back_track_button;
    ConstraintLayout merge_tracks_button;
    ConstraintLayout clean_waypoints_button;
    ConstraintLayout remove_hidden_waypoints_button;
    ConstraintLayout invert_direction_gpx_button;
    ConstraintLayout clean_tracks_button;
    TextView merge_tracks_button_text;
    TextView clean_tracks_button_text;
    TextView remove_hidden_button_text;
    TextView invert_direction_button_text;
    /**
     * Waypoint visibility passed in at open time and handed back unchanged by Back and
     * HideDistantWaypoints, so the next box shows waypoints the same way.
     */
    Boolean ShowWaypoints=false;
    /**
     * Copy of the opened file for Controller's BACK command, which has no file parameter of its
     * own; the click handlers use the captured gpxfile instead.
     */
    GPXFile backgpxfile=null;

    public GPXFileAdvancedBox(iGPXBOX iGPXTrackBOX){
        this.SendDataInterface=iGPXTrackBOX;
    }



    /**
     * SetMapMode true also re-enables the bottom menu, for leaving to the map itself; Back and
     * HideDistantWaypoints pass false because another box follows.
     */
    public void Close(boolean SetMapMode){

        if (SetMapMode){
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }
        // The slide-out lasts 300 ms, and CloseMe is posted 20 ms later so the view is removed
        // only after the animation has finished; removing it sooner would cut the animation short.
        YoYo.with(Techniques.SlideOutLeft)
                .duration(300)
                .repeat(0)
                .playOn(GPXAdvanced);

        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.CloseMe(InflatedView), 320);
    }


    /**
     * Both posts use 320 ms, and the CloseMe message from Close is queued first, so the owner
     * removes this panel before it reopens the file box. Traced from a touch on the back button:
     * click at 0 ms, Back at 200 ms, slide-out from 200 to 500 ms, then CloseMe and ViewGPXFile at
     * 520 ms.
     */
    private void Back(GPXFile gpxFile) {
        Close(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.ViewGPXFile(gpxFile,ShowWaypoints), 320);
    }
    /**
     * Must run before Controller, Close or any action, because it fills every view field these
     * use.
     */
    public void OpenGPXAdvancedOptions(Activity activity, ViewGroup Map_BoxesHolder, GPXFile gpxfile, boolean ShouldShowWaypoints) {
        ShowWaypoints=ShouldShowWaypoints;

        // Inflating with attachToRoot false and then calling addView gives the view layout params
        // from the holder while still returning the inflated root for InflatedView.
        Map_BoxesHolder.addView(InflatedView = activity.getLayoutInflater().inflate(R.layout.map_box_gpxfile_advanced, Map_BoxesHolder, false));
        backgpxfile=gpxfile;

        GPXAdvanced = InflatedView.findViewById(R.id.GPXAdvancedBox);
        back_track_button=InflatedView.findViewById(R.id.back_track_button);

        merge_tracks_button=InflatedView.findViewById(R.id.merge_tracks_button);
        clean_tracks_button=InflatedView.findViewById(R.id.clean_tracks_button);
        clean_waypoints_button=InflatedView.findViewById(R.id.clean_waypoints_button);
        remove_hidden_waypoints_button=InflatedView.findViewById(R.id.remove_hidden_waypoints_button);
        invert_direction_gpx_button=InflatedView.findViewById(R.id.invert_direction_gpx_button);

        merge_tracks_button_text=InflatedView.findViewById(R.id.merge_tracks_button_text);
        clean_tracks_button_text=InflatedView.findViewById(R.id.clean_tracks_button_text);
        remove_hidden_button_text=InflatedView.findViewById(R.id.remove_hidden_button_text);
        invert_direction_button_text=InflatedView.findViewById(R.id.invert_direction_button_text);


        // Each button gets the same press feedback: a 100 ms zoom-out, a zoom-in delayed 100 ms,
        // then the action posted at 200 ms, once both animations are over.
        back_track_button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(back_track_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(back_track_button);
            // The lambda captures the gpxfile parameter rather than reading backgpxfile, so touch
            // actions use the file passed to this call.
            new Handler(Looper.getMainLooper()).postDelayed(() -> Back(gpxfile), 200);

        });



        merge_tracks_button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(merge_tracks_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(merge_tracks_button);
            // MergeVisible receives the activity as a Context only for resources.
            new Handler(Looper.getMainLooper()).postDelayed(() -> MergeVisible(activity,gpxfile), 200);
        });

        clean_tracks_button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(clean_tracks_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(clean_tracks_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> DeleteHiddenTracks(activity,gpxfile), 200);
        });
        clean_waypoints_button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(clean_waypoints_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(clean_waypoints_button);
            // Unlike the other toggles, this action closes the panel and lets the owner do the
            // work.
            new Handler(Looper.getMainLooper()).postDelayed(() -> HideDistantWaypoints(gpxfile), 200);
        });
        remove_hidden_waypoints_button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(remove_hidden_waypoints_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(remove_hidden_waypoints_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> RemoveHiddenWaypoints(gpxfile), 200);
        });
        invert_direction_gpx_button.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(invert_direction_gpx_button);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(invert_direction_gpx_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> InvertTravelDirection(activity,gpxfile), 200);
        });


        // Initial painting: the alt selector marks an active setting, and the text names what a
        // press would do next. With MergedTracks true, for example, the button reads as restoring
        // split tracks, and MergeVisible then calls UnMergeVisibleTracks.
        if (gpxfile.MergedTracks){
            merge_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_selector_alt));
            merge_tracks_button_text.setText(activity.getResources().getString(R.string.restore_split_tracks));
        }else{
            merge_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_focus_selector));
            merge_tracks_button_text.setText(activity.getResources().getString(R.string.merge_visible_tracks));
        }

        // Same scheme as the merge button: DeleteHiddenTracks true shows the alt background and
        // the list-hidden-tracks text, matching the state DeleteHiddenTracks leaves after
        // SetDeleteHiddenTracks.
        if (gpxfile.DeleteHiddenTracks){
            clean_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_selector_alt));
            clean_tracks_button_text.setText(activity.getResources().getString(R.string.list_hidden_tracks));
        }else{
            clean_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_focus_selector));
            clean_tracks_button_text.setText(activity.getResources().getString(R.string.dont_list_hidden_tracks));
        }

        // Matches RemoveHiddenWaypoints, which paints the alt background after HideHiddenWaypoints
        // and the focus background after SetDeleteHiddenWaypoints.
        if (gpxfile.DeleteHiddenWaypoints){
            remove_hidden_waypoints_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_selector_alt));
            remove_hidden_button_text.setText(activity.getResources().getString(R.string.list_hidden_waypoints));
        }else{
            remove_hidden_waypoints_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_focus_selector));
            remove_hidden_button_text.setText(activity.getResources().getString(R.string.unlist_hidden_waypoints));
        }

        // Painted from the InvertDirection flag, which InvertTravelDirection keeps in step with
        // each call.
        if (gpxfile.InvertDirection){
            invert_direction_gpx_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_selector_alt));
            invert_direction_button_text.setText(activity.getResources().getString(R.string.restore_gpx_direction));
        }else{
            invert_direction_gpx_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_focus_selector));
            invert_direction_button_text.setText(activity.getResources().getString(R.string.invert_gpx_direction));
        }


        // The slide-in starts on the box and the box is then made visible, so it appears already
        // animating.
        YoYo.with(Techniques.SlideInLeft)
                .duration(300)
                .repeat(0)
                .playOn(GPXAdvanced);

        GPXAdvanced.setVisibility(View.VISIBLE);

        // Every focus move in Controller starts from a focused button, so this gives controller
        // navigation a starting point. Without it only BACK and ZOOMOUT would do anything.
        if (MainActivity.isCarpeOn){
            back_track_button.requestFocus();
        }
    }

    /**
     * When GPXTracks is null or empty neither branch acts, so the button and the file are left
     * unchanged in both directions. The button is repainted before the GPXFile method runs.
     */
    private void MergeVisible(Context activity, GPXFile gpxFile) {
        if (!gpxFile.MergedTracks) {
            if (gpxFile.GPXTracks!=null && gpxFile.GPXTracks.size()>0) {
                merge_tracks_button_text.setText(activity.getResources().getString(R.string.restore_split_tracks));
                merge_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_selector_alt));
                gpxFile.MergeVisibleTracks();
            }
        }else{
            if (gpxFile.GPXTracks!=null && gpxFile.GPXTracks.size()>0) {
                merge_tracks_button_text.setText(activity.getResources().getString(R.string.merge_visible_tracks));
                merge_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_focus_selector));
                gpxFile.UnMergeVisibleTracks();
            }
        }
    }
    /**
     * Chooses between RemoveDeleteHiddenTracks and SetDeleteHiddenTracks from the current flag,
     * then repaints the button to match the state after the call.
     */
    private void DeleteHiddenTracks(Activity activity, GPXFile gpxFile) {
        if (gpxFile.DeleteHiddenTracks){
            gpxFile.RemoveDeleteHiddenTracks();
            clean_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_focus_selector));
            clean_tracks_button_text.setText(activity.getResources().getString(R.string.dont_list_hidden_tracks));
        }else{
            gpxFile.SetDeleteHiddenTracks();
            clean_tracks_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_selector_alt));
            clean_tracks_button_text.setText(activity.getResources().getString(R.string.list_hidden_tracks));
        }
    }
    /**
     * Posted at 350 ms, after the CloseMe message queued by Close at 320 ms, so this panel is
     * removed before the owner acts on the file.
     */
    private void HideDistantWaypoints(GPXFile gpxFile) {
        Close(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.HideDistantWaypoints(gpxFile,ShowWaypoints), 350);
    }


    /**
     * No Activity is passed in, so resources and drawables come from each view's own context. The
     * file method is chosen from DeleteHiddenWaypoints as it stands before the call.
     */
    private void RemoveHiddenWaypoints(GPXFile gpxFile) {
        if (gpxFile.DeleteHiddenWaypoints){
            gpxFile.SetDeleteHiddenWaypoints();
            remove_hidden_waypoints_button.setBackground(AppCompatResources.getDrawable(remove_hidden_waypoints_button.getContext(), R.drawable.button_small_focus_selector));
            remove_hidden_button_text.setText(remove_hidden_button_text.getContext().getResources().getString(R.string.unlist_hidden_waypoints));
        }else{
            gpxFile.HideHiddenWaypoints();
            remove_hidden_waypoints_button.setBackground(AppCompatResources.getDrawable(remove_hidden_waypoints_button.getContext(), R.drawable.button_small_selector_alt));
            remove_hidden_button_text.setText(remove_hidden_button_text.getContext().getResources().getString(R.string.list_hidden_waypoints));
        }
    }


    /**
     * Unlike the other toggles, this method sets InvertDirection itself after calling the matching
     * GPXFile method, so the flag and the button stay in step even if the call leaves the flag
     * alone.
     */
    private void InvertTravelDirection(Activity activity, GPXFile gpxFile) {
        if (gpxFile.InvertDirection){
            gpxFile.RestoreDirection(activity);
            gpxFile.InvertDirection=false;
            invert_direction_gpx_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_focus_selector));
            invert_direction_button_text.setText(activity.getResources().getString(R.string.invert_gpx_direction));
        }else{
            gpxFile.InvertDirection(activity);
            gpxFile.InvertDirection=true;
            invert_direction_gpx_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_small_selector_alt));
            invert_direction_button_text.setText(activity.getResources().getString(R.string.restore_gpx_direction));
        }
    }

    /**
     * Commands not listed in the switch fall through and do nothing. A move with no matching
     * focused button also does nothing, so focus never wraps or leaves the panel.
     */
    public void Controller(String command) {
        if (InflatedView!=null) {

            switch (command) {

                // The focus map forms three rows of two: merge and clean tracks, clean waypoints
                // and remove hidden, invert direction and back. UP from back goes to remove
                // hidden, and UP from the top row does nothing.
                case "UP":
                    if (back_track_button.isFocused()) {
                        remove_hidden_waypoints_button.requestFocus();
                    }else if (remove_hidden_waypoints_button.isFocused()) {
                        clean_tracks_button.requestFocus();
                    }else if (invert_direction_gpx_button.isFocused()) {
                        clean_waypoints_button.requestFocus();
                    }else if (clean_waypoints_button.isFocused()) {
                        merge_tracks_button.requestFocus();
                    }
                    break;
                // DOWN mirrors UP, except that clean waypoints skips to back when the invert
                // button is not visible, so focus never lands on a hidden view.
                case "DOWN":
                    if (merge_tracks_button.isFocused()) {
                        clean_waypoints_button.requestFocus();
                    }else if (clean_waypoints_button.isFocused()) {
                        // Hidden invert button case: back is the only other bottom-row target.
                        if (invert_direction_gpx_button.getVisibility()==View.VISIBLE){
                            invert_direction_gpx_button.requestFocus();
                        }else {
                            back_track_button.requestFocus();
                        }
                    }else if (clean_tracks_button.isFocused()) {
                        remove_hidden_waypoints_button.requestFocus();
                    }else if (remove_hidden_waypoints_button.isFocused()) {
                        back_track_button.requestFocus();
                    }
                    break;
                // LEFT from back reaches invert direction only while that button is visible;
                // otherwise focus stays on back.
                case "LEFT":
                    if (clean_tracks_button.isFocused()) {
                        merge_tracks_button.requestFocus();
                    }else if (remove_hidden_waypoints_button.isFocused()) {
                        clean_waypoints_button.requestFocus();
                    } else if (invert_direction_gpx_button.getVisibility()==View.VISIBLE) {
                        if (back_track_button.isFocused()) {
                            invert_direction_gpx_button.requestFocus();
                        }
                    }
                    break;
                // RIGHT has no visibility check for invert direction, because it can only be
                // focused while visible.
                case "RIGHT":
                    if (merge_tracks_button.isFocused()) {
                        clean_tracks_button.requestFocus();
                    }else if (clean_waypoints_button.isFocused()) {
                        remove_hidden_waypoints_button.requestFocus();
                    }else if (invert_direction_gpx_button.isFocused()) {
                        back_track_button.requestFocus();
                    }
                    break;
                // ZOOMOUT and BACK leave at once through Back with the stored file, with no press
                // animation and no 200 ms delay.
                case "ZOOMOUT":
                case "BACK":
                    Back(backgpxfile);
                    break;
                // callOnClick runs the same listener as a touch, so controller presses get the
                // same animation and delayed action.
                case "ENTER":
                    if (merge_tracks_button.isFocused()) {
                        merge_tracks_button.callOnClick();
                    }else if (clean_tracks_button.isFocused()) {
                        clean_tracks_button.callOnClick();
                    }else if (clean_waypoints_button.isFocused()) {
                        clean_waypoints_button.callOnClick();
                    }else if (remove_hidden_waypoints_button.isFocused()) {
                        remove_hidden_waypoints_button.callOnClick();
                    }else if (invert_direction_gpx_button.getVisibility()==View.VISIBLE) {
                        if (invert_direction_gpx_button.isFocused()) {
                            invert_direction_gpx_button.callOnClick();
                        }else if (back_track_button.isFocused()) {
                            back_track_button.callOnClick();
                        }
                    }else if (back_track_button.isFocused()) {
                            back_track_button.callOnClick();
                    }
                    break;
            }
        }
    }


}
