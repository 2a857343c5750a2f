/*
 * Shows a sliding panel over the map with the details of one GPX track: its title, description,
 * length and color, plus buttons to change the color, hide or show the track (or unmerge a merged
 * file), and close or go back. OpenGPXTrackDetails inflates the layout into the given ViewGroup
 * and binds every view field. It fills in the texts, takes the color from the stored track-state
 * rows, slides the panel in, fits the map to the track after 300 ms and blinks the track at 850
 * ms. Each button plays a 200 ms press pulse, then calls SetTrackColor, ToggleTrackVisibility,
 * Close or Back; color and visibility choices are written to the track-state table on the database
 * writer executor. Controller turns remote key strings into focus moves and clicks for whichever
 * container is visible, and like the private methods it depends on OpenGPXTrackDetails having
 * bound the views first.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.ColorCirclesButtons;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.MapFragment;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.oscim.core.MapPosition;

public class GPXTrackDetailsBox {

    /**
     * Root of the inflated layout, handed to SendDataInterface.CloseMe so the owner can remove it.
     * It stays null until the first open with a non-null track, and Close does not reset it.
     */
    public View InflatedView=null;
    /**
     * The sliding panel inside InflatedView. Controller and OpenGPXTrackDetails treat a non-null
     * value as proof that a panel has been inflated.
     */
    public ConstraintLayout GPXTrackDetailsBox;
    private final iGPXBOX SendDataInterface;
    /**
     * Grid of eight color circles, shown in place of contrainer1 while a color is being chosen.
     */
    ConstraintLayout ColorSelector;
    ImageView track_red,track_black,track_cyan,track_yellow,track_magenta,track_blue,track_gray,track_green,track_color_icon;
    ConstraintLayout track_details_close_button,track_details_hide_button,track_details_change_color_button;
    TextView TrackOptions_title,TrackOptions_desc ,TrackOptions_dist ;
    /**
     * Main options container. Controller tests its visibility first to decide which key mapping
     * applies.
     */
    ConstraintLayout contrainer1;
    TextView track_details_close_text,track_details_hide_text;
    /**
     * Copied from the back argument on each open; when true, the close button and a visibility
     * toggle return to the file view instead of closing.
     */
    boolean Back=false;

    /**
     * Only keeps the callback; no views exist until OpenGPXTrackDetails runs.
     */
    public GPXTrackDetailsBox(iGPXBOX SendDataInterface) {
        this.SendDataInterface=SendDataInterface;
    }

    /**
     * Passing false keeps the bottom menu disabled, which Back relies on because the file view
     * opens right after.
     */
    public void Close(boolean RestoreBottomMenu){
        if(RestoreBottomMenu) {
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }

        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(GPXTrackDetailsBox);
        // The 320 ms delay outlasts the 300 ms slide-out, so the owner removes the view only after
        // it has left the screen.
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.CloseMe(InflatedView), 320);

    }

    private void Back(GPXFile gpxFile){
        Close(false);
        // Uses the same 320 ms delay as the CloseMe callback in Close, so the file view is
        // requested after the old panel has been handed back.
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.ViewGPXFile(gpxFile,false), 320);
    }

    /**
     * A null track inflates nothing and goes straight to Close(true), or only re-enables the
     * bottom menu when no panel has been inflated yet. Otherwise the bottom menu
     * stays disabled until Close(true) runs.
     */
    public void OpenGPXTrackDetails(Activity activity,ViewGroup viewGroup, GPXFile gpxFile, GPXTrack inputTrack, boolean back){

        // For a track, the bottom menu is disabled first and stays so until Close(true); Back
        // keeps it disabled for the file view.
        if(inputTrack!=null){
            Back=back;
            ControllerHelperInstance.getInstance().DisableBottomMenu(true);
            // The view is inflated without attaching and then added explicitly, and the assignment
            // inside the call records it for CloseMe. Each open adds a new view and overwrites
            // every field, so earlier listeners still act on the latest views.
            viewGroup.addView(InflatedView = activity.getLayoutInflater().inflate(R.layout.map_box_gpxtrack, viewGroup, false));
            GPXTrackDetailsBox= InflatedView.findViewById(R.id.TrackOptionsBox);
            // Kept hidden while the texts and listeners are set, and made visible right after the
            // slide-in starts below.
            GPXTrackDetailsBox.setVisibility(View.GONE);

            track_details_close_button=InflatedView.findViewById(R.id.track_details_close_button);
            track_details_hide_button=InflatedView.findViewById(R.id.track_details_hide_button);

            TrackOptions_title = InflatedView.findViewById(R.id.TrackOptions_title);
            TrackOptions_desc = InflatedView.findViewById(R.id.TrackOptions_desc);
            TrackOptions_dist = InflatedView.findViewById(R.id.TrackOptions_dist);
            track_color_icon=InflatedView.findViewById(R.id.track_color_icon);
            track_details_change_color_button=InflatedView.findViewById(R.id.track_details_change_color_button);
            track_details_hide_text=InflatedView.findViewById(R.id.track_details_hide_text);
            contrainer1=InflatedView.findViewById(R.id.contrainer1);

            // ZoomOut for 100 ms then ZoomIn delayed by 100 ms gives a 200 ms press pulse. The
            // action is posted at 200 ms so it runs after the pulse, and it reads the Back field
            // at click time.
            track_details_close_button.setOnClickListener(cview -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(track_details_close_button);
                YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(track_details_close_button);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(Back){
                        Back(gpxFile);
                    } else {
                        Close(true);
                    }
                }, 200);
            });

            track_details_hide_button.setOnClickListener(cview -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(track_details_hide_button);
                YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(track_details_hide_button);

                // The toggle runs after the same 200 ms pulse; ToggleTrackVisibility always ends
                // by leaving the panel.
                new Handler(Looper.getMainLooper()).postDelayed(() -> ToggleTrackVisibility(gpxFile,inputTrack), 200);

            });


            ColorSelector = InflatedView.findViewById(R.id.ColorSelector);
            track_red=InflatedView.findViewById(R.id.track_red);
            track_black=InflatedView.findViewById(R.id.track_black);
            track_cyan=InflatedView.findViewById(R.id.track_cyan);
            track_yellow=InflatedView.findViewById(R.id.track_yellow);
            track_magenta=InflatedView.findViewById(R.id.track_magenta);
            track_blue=InflatedView.findViewById(R.id.track_blue);
            track_gray=InflatedView.findViewById(R.id.track_gray);
            track_green=InflatedView.findViewById(R.id.track_green);

            track_details_close_text=InflatedView.findViewById(R.id.track_details_close_text);
            if(Back){
                track_details_close_text.setText(activity.getResources().getString(R.string.back));
            } else {
                track_details_close_text.setText(activity.getResources().getString(R.string.close));
            }


            // The label names what the hide button will do, matching ToggleTrackVisibility's
            // branches: a visible track in a merged file gives unmerge, another visible track
            // gives hide, and a hidden track gives show.
            if(inputTrack.state){
                if(gpxFile.MergedTracks){
                    track_details_hide_text.setText(activity.getResources().getString(R.string.unmerge));
                } else {
                    track_details_hide_text.setText(activity.getResources().getString(R.string.set_to_hide_track));
                }

            } else {
                track_details_hide_text.setText(activity.getResources().getString(R.string.set_to_visible_track));
            }

            // Default title is the track string plus the index, for example index 3 gives the
            // track word followed by " 3". A non-empty trackname replaces it.
            String trackname=activity.getResources().getString(R.string.track) +" "+(inputTrack.trackIndex);
            if(inputTrack.trackname!=null&&!inputTrack.trackname.equals("")){
                trackname=inputTrack.trackname;
            }

            TrackOptions_title.setText(trackname);

            if(inputTrack.description!=null&&!inputTrack.description.equals("")){
                TrackOptions_desc.setText(inputTrack.description);
            } else {
                TrackOptions_desc.setText(activity.getResources().getString(R.string.no_track_description));
            }


            String value;

            // distance is taken as kilometres and scaled to miles, so 10 km shows as 6.21 mi.
            // Locale.UK fixes the dot as decimal separator on any device locale.
            if(MapFragment.usemiles){
                value= activity.getResources().getString(R.string.track_lenght) +" "+
                        String.format(Locale.UK,"%.2f",(inputTrack.distance * 0.621371192)) + " mi ";
            } else {
                value= activity.getResources().getString(R.string.track_lenght) +" "+
                        String.format(Locale.UK,"%.2f",(inputTrack.distance)) + " km ";
            }



            TrackOptions_dist.setText(value);

            // The track's own color is the start value; a stored row with the same GPX path and
            // track position overrides it, and the first such row wins.
            String colorInt = inputTrack.color;


            // Every row is loaded and scanned linearly here. ChangeColor and ToggleTrackVisibility
            // use the same path plus position match.
            List<EntityTrackStates> trackList = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
            if(trackList.size()>0){
                for(int g=0;g<trackList.size();g++){
                    if(trackList.get(g).getGPXPath().equals(inputTrack.trackGPXFilePath)&&
                            trackList.get(g).getTrackPosition()==inputTrack.trackIndex){
                        colorInt = trackList.get(g).getTrackColor();
                        break;
                    }
                }
            }

            // Green is the fallback when neither the track nor a stored row gives a color.
            if(colorInt==null) {
                colorInt = "Green";
            }

            // SRC_IN keeps the icon's shape and replaces its pixels with the track color.
            track_color_icon.setColorFilter(GPXTools.GetColorInt(colorInt,1f), PorterDuff.Mode.SRC_IN);

            track_details_change_color_button.setOnClickListener((View v) -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(track_details_change_color_button);
                YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(track_details_change_color_button);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SetTrackColor(activity,gpxFile,inputTrack), 200);
            });

            YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).playOn(GPXTrackDetailsBox);
            GPXTrackDetailsBox.setVisibility(View.VISIBLE);
            // Under MainActivity.isCarpeOn the color button takes focus, so Controller's key
            // navigation has a starting point.
            if(MainActivity.isCarpeOn){
                track_details_change_color_button.requestFocus();
            }

            // Posted at 300 ms so the map moves after the slide-in. Bearing and tilt are reset so
            // the box is fitted to a flat, north-up view. The 0.85 factor leaves a margin, for
            // example a 1000x600 px map gets an 850x510 px box. Any exception is only logged, and
            // the panel stays open.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(inputTrack.boundingBox!=null&& MapInstance.getInstance().mapView!=null) {
                    try {
                        MapPosition mapPosition = MapInstance.getInstance().mapView.map().getMapPosition();
                        mapPosition.setBearing(0);
                        mapPosition.setTilt(0);
                        mapPosition.setByBoundingBox(inputTrack.boundingBox, (int) (MapInstance.getInstance().mapView.map().getWidth() * 0.85), (int) (MapInstance.getInstance().mapView.map().getHeight() * 0.85));
                        MapInstance.getInstance().mapView.map().animator().animateTo(500, mapPosition);
                    } catch (Exception e) {
                        Log.v("DMD2","Exception zooming to track bounding box");
                    }
                }

            }, 300);

            // At 850 ms the 300 ms delay plus the 500 ms map animation have elapsed, so the blink
            // starts once the map has settled.
            new Handler(Looper.getMainLooper()).postDelayed(inputTrack::BlinkTrack, 850);
        } else if(GPXTrackDetailsBox!=null) {
            Close(true);
        } else {
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }
    }

    /**
     * Swaps contrainer1 for ColorSelector: the main container slides out and turns INVISIBLE at
     * 320 ms, while the selector slides in after a 300 ms delay and turns VISIBLE at 300 ms. Until
     * 320 ms Controller still uses the main mapping, because it tests contrainer1 first.
     */
    private void SetTrackColor(Activity activity,GPXFile gpxFile, GPXTrack inputTrack) {
        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(contrainer1);
        new Handler(Looper.getMainLooper()).postDelayed(() -> contrainer1.setVisibility(View.INVISIBLE), 320);

        YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).delay(300).playOn(ColorSelector);
        new Handler(Looper.getMainLooper()).postDelayed(() -> ColorSelector.setVisibility(View.VISIBLE),300);

        // Pairs each circle with a color name. The name both tints the circle through
        // GPXTools.GetColorInt and is passed to ChangeColor. This list order is separate from the
        // grid that Controller navigates.
        List<ColorCirclesButtons> trackColorButtons=new ArrayList<>();
        ColorCirclesButtons buttons=new ColorCirclesButtons();
        buttons.image=track_red;
        buttons.color="Red";
        trackColorButtons.add(buttons);

        buttons=new ColorCirclesButtons();
        buttons.image=track_black;
        buttons.color="Black";
        trackColorButtons.add(buttons);

        buttons=new ColorCirclesButtons();
        buttons.image=track_cyan;
        buttons.color="Cyan";
        trackColorButtons.add(buttons);

        buttons=new ColorCirclesButtons();
        buttons.image=track_yellow;
        buttons.color="Yellow";
        trackColorButtons.add(buttons);

        buttons=new ColorCirclesButtons();
        buttons.image=track_magenta;
        buttons.color="Magenta";
        trackColorButtons.add(buttons);

        buttons=new ColorCirclesButtons();
        buttons.image=track_gray;
        buttons.color="Gray";
        trackColorButtons.add(buttons);

        buttons=new ColorCirclesButtons();
        buttons.image=track_blue;
        buttons.color="Blue";
        trackColorButtons.add(buttons);

        buttons=new ColorCirclesButtons();
        buttons.image=track_green;
        buttons.color="Green";
        trackColorButtons.add(buttons);


        // The current color comes from the objects in memory, not from stored rows: the file-level
        // MergedTrackColor for a merged file, otherwise the track's own color.
        String color=null;
        if(gpxFile.MergedTracks){
            color=gpxFile.MergedTrackColor;
        } else {
            color = inputTrack.color;
        }


        if(color==null||color.equals("")){
            color= "Green";
        }

        // A circle is marked selected when its name contains the current color string, and it also
        // takes focus for the remote. If no name matches, every circle stays unselected and focus
        // does not move.
        for(int b=0;b<trackColorButtons.size();b++){
            if(trackColorButtons.get(b).color.contains(color)){
                trackColorButtons.get(b).image.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.map_gpx_track_color_circle_selected));
                trackColorButtons.get(b).image.requestFocus();
            } else {
                trackColorButtons.get(b).image.setImageDrawable(AppCompatResources.getDrawable(activity,R.drawable.map_gpx_track_color_circle));
            }

            trackColorButtons.get(b).image.setColorFilter(GPXTools.GetColorInt(trackColorButtons.get(b).color,1f), PorterDuff.Mode.SRC_IN);
            // The index is copied because the lambda needs an effectively final value, and the
            // loop variable is not.
            int finalB =b;
            trackColorButtons.get(b).image.setOnClickListener((View v) -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(trackColorButtons.get(finalB).image);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).delay(100).playOn(trackColorButtons.get(finalB).image);
                new Handler(Looper.getMainLooper()).postDelayed(() -> ChangeColor(gpxFile,inputTrack,trackColorButtons.get(finalB).color), 200);
            });
        }

    }

    /**
     * trackColor is the non-empty value used for drawing and storage, with Green as the fallback.
     */
    private void ChangeColor(GPXFile gpxFile,GPXTrack inputTrack,String color) {
        String trackColor;
        if(color==null||color.equals("")){
            trackColor= "Green";
        } else {
            trackColor= color;
        }

        // A merged file keeps one file-level color and redraws the merged line; no track-state row
        // is written in this branch.
        if(gpxFile.MergedTracks){
            gpxFile.MergedTrackColor=color;
            gpxFile.MergeVisibleTracks();
        } else {
            inputTrack.ChangeColor(gpxFile,trackColor);
            // From the color buttons the argument is always one of the eight fixed names, so color
            // and trackColor are equal on that path.
            inputTrack.color=color;

            boolean exists=false;
            List<EntityTrackStates> trackList = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
            if(trackList.size()>0){
                for(int g=0;g<trackList.size();g++){
                    if(trackList.get(g).getGPXPath().equals(inputTrack.trackGPXFilePath)&&
                            trackList.get(g).getTrackPosition()==inputTrack.trackIndex){
                        exists=true;
                        // The id is copied to a local so the queued lambda captures a plain value.
                        // The writes run on the writer executor, possibly after this method
                        // returns.
                        long id = trackList.get(g).getId();
                        DbInstance.getInstance().getDbWriter().execute(() -> {
                            // Choosing a color also stores the track as visible.
                            DbInstance.getInstance().getTracksStatesDb().updateState(true, id);
                            DbInstance.getInstance().getTracksStatesDb().updateColor(trackColor, id);
                        });
                        break;
                    }
                }
            }

            // With no matching row, a new one stores the path, position, visible state and color.
            if(!exists){
                EntityTrackStates trackState = new EntityTrackStates(inputTrack.trackGPXFilePath);
                trackState.setTrackPosition(inputTrack.trackIndex);
                trackState.setTrackState(true);
                trackState.setTrackColor(trackColor);
                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().insert(trackState));
            }
        }

        // Reverses SetTrackColor: the selector slides out and becomes GONE at 320 ms, while the
        // main container slides back in after a 300 ms delay.
        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(ColorSelector);

        new Handler(Looper.getMainLooper()).postDelayed(() -> ColorSelector.setVisibility(View.GONE), 320);

        // The icon takes the new color at once, without waiting for the database write.
        track_color_icon.setColorFilter(GPXTools.GetColorInt(color,1f), PorterDuff.Mode.SRC_IN);
        YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).delay(300).playOn(contrainer1);

        new Handler(Looper.getMainLooper()).postDelayed(() -> contrainer1.setVisibility(View.VISIBLE), 300);
    }


    /**
     * Handles three cases: a visible track in a merged file only unmerges, with no database write;
     * another visible track is stored as hidden and then hidden; a hidden track is stored as
     * visible and then shown. The row list is read once before branching.
     */
    private void ToggleTrackVisibility(GPXFile gpxFile,GPXTrack inputTrack) {

        List<EntityTrackStates> trackList = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
        if(inputTrack.state){
            if(gpxFile.MergedTracks){
                gpxFile.UnMergeVisibleTracks();
            } else {
                boolean exists=false;

                if(trackList.size()>0){
                    for(int g=0;g<trackList.size();g++){
                        if(trackList.get(g).getGPXPath().equals(inputTrack.trackGPXFilePath)&&
                                trackList.get(g).getTrackPosition()==inputTrack.trackIndex){
                            exists=true;
                            long id = trackList.get(g).getId();
                            // Only the state is updated; the stored color of an existing row is
                            // kept.
                            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().updateState(false, id));
                            break;
                        }
                    }
                }

                if(!exists){
                    EntityTrackStates trackState = new EntityTrackStates(inputTrack.trackGPXFilePath);
                    trackState.setTrackPosition(inputTrack.trackIndex);
                    trackState.setTrackState(false);
                    // A new row copies the track's in-memory color, which is not run through the
                    // Green fallback here.
                    trackState.setTrackColor(inputTrack.color);
                    DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().insert(trackState));
                }

                inputTrack.HideTrack();
            }

        } else {

            boolean exists=false;

            if(trackList.size()>0){
                for(int g=0;g<trackList.size();g++){
                    if(trackList.get(g).getGPXPath().equals(inputTrack.trackGPXFilePath)&&
                            trackList.get(g).getTrackPosition()==inputTrack.trackIndex){
                        exists=true;
                        long id = trackList.get(g).getId();
                        DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().updateState(true, id));
                        break;
                    }
                }
            }

            if(!exists){
                EntityTrackStates trackState = new EntityTrackStates(inputTrack.trackGPXFilePath);
                trackState.setTrackPosition(inputTrack.trackIndex);
                trackState.setTrackState(true);
                trackState.setTrackColor(inputTrack.color);
                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().insert(trackState));
            }

            inputTrack.ShowTrack();
        }

        // Every branch ends by leaving the panel, either back to the file view or fully closed
        // with the bottom menu restored.
        if(Back){
            Back(gpxFile);
        } else {
            Close(true);
        }
    }

    /**
     * Does nothing before the first open with a track. The main container is handled first; the
     * color grid is handled only when the main container is not visible.
     */
    public void Controller(String key) {
        if (GPXTrackDetailsBox!=null){
            if(contrainer1.getVisibility()==View.VISIBLE) {
                switch (key) {
                    // The buttons form a vertical cycle: color, hide, close. UP from color or from
                    // no focus goes to close, and DOWN from close or from no focus goes to color.
                    case "UP":
                        if(track_details_hide_button.isFocused()){
                            track_details_change_color_button.requestFocus();
                        } else if(track_details_close_button.isFocused()) {
                            track_details_hide_button.requestFocus();
                        } else {
                            track_details_close_button.requestFocus();
                        }
                        break;
                    case "DOWN":
                        if(track_details_change_color_button.isFocused()){
                            track_details_hide_button.requestFocus();
                        } else if(track_details_hide_button.isFocused()) {
                            track_details_close_button.requestFocus();
                        } else {
                            track_details_change_color_button.requestFocus();
                        }
                        break;
                    case "ENTER":
                        if(track_details_change_color_button.isFocused()){
                            track_details_change_color_button.callOnClick();
                        } else if(track_details_hide_button.isFocused()) {
                            track_details_hide_button.callOnClick();
                        } else if(track_details_close_button.isFocused()) {
                            track_details_close_button.callOnClick();
                        }
                        break;
                    // ZOOMOUT and BACK act like the close button, so Back decides between the file
                    // view and a full close.
                    case "ZOOMOUT":
                    case "BACK":
                        track_details_close_button.callOnClick();
                        break;
                }
            } else if(ColorSelector.getVisibility()==View.VISIBLE){
                switch (key) {
                    // The circles form a two-column, four-row grid: red|black, cyan|yellow,
                    // magenta|blue, gray|green. RIGHT moves from a left cell to its neighbour, and
                    // any other focus goes to red.
                    case "RIGHT":
                        if(track_red.isFocused()){
                            track_black.requestFocus();
                        } else if(track_cyan.isFocused()) {
                            track_yellow.requestFocus();
                        } else if(track_magenta.isFocused()) {
                            track_blue.requestFocus();
                        } else if(track_gray.isFocused()) {
                            track_green.requestFocus();
                        }  else {
                            track_red.requestFocus();
                        }
                        break;
                    // LEFT moves from a right cell to its neighbour, and any other focus goes to
                    // black.
                    case "LEFT":
                        if(track_black.isFocused()){
                            track_red.requestFocus();
                        } else if(track_yellow.isFocused()) {
                            track_cyan.requestFocus();
                        } else if(track_blue.isFocused()) {
                            track_magenta.requestFocus();
                        } else if(track_green.isFocused()) {
                            track_gray.requestFocus();
                        } else {
                            track_black.requestFocus();
                        }
                        break;
                    // UP moves one row up in the same column; from the top row or from no focus it
                    // jumps to gray.
                    case "UP":
                        if(track_cyan.isFocused()){
                            track_red.requestFocus();
                        } else if(track_magenta.isFocused()) {
                            track_cyan.requestFocus();
                        } else if(track_gray.isFocused()) {
                            track_magenta.requestFocus();
                        } else if(track_yellow.isFocused()) {
                            track_black.requestFocus();
                        } else if(track_blue.isFocused()) {
                            track_yellow.requestFocus();
                        } else if(track_green.isFocused()) {
                            track_blue.requestFocus();
                        } else {
                            track_gray.requestFocus();
                        }
                        break;
                    // DOWN moves one row down; from gray, from green or from no focus it returns
                    // to red.
                    case "DOWN":
                        if(track_red.isFocused()){
                            track_cyan.requestFocus();
                        } else if(track_black.isFocused()) {
                            track_yellow.requestFocus();
                        } else if(track_cyan.isFocused()) {
                            track_magenta.requestFocus();
                        } else if(track_yellow.isFocused()) {
                            track_blue.requestFocus();
                        } else if(track_magenta.isFocused()) {
                            track_gray.requestFocus();
                        } else if(track_blue.isFocused()) {
                            track_green.requestFocus();
                        } else {
                            track_red.requestFocus();
                        }
                        break;
                    // BACK also confirms the focused color
                    case "BACK":
                    case "ENTER":
                    case "ZOOMOUT":
                        // If no circle has focus, nothing is clicked and the selector stays open.
                        if(track_red.isFocused()){
                            track_red.callOnClick();
                        } else if(track_black.isFocused()) {
                            track_black.callOnClick();
                        } else if(track_cyan.isFocused()) {
                            track_cyan.callOnClick();
                        } else if(track_yellow.isFocused()) {
                            track_yellow.callOnClick();
                        } else if(track_magenta.isFocused()) {
                            track_magenta.callOnClick();
                        } else if(track_blue.isFocused()) {
                            track_blue.callOnClick();
                        } else if(track_gray.isFocused()) {
                            track_gray.callOnClick();
                        } else if(track_green.isFocused()) {
                            track_green.callOnClick();
                        }
                        break;
                }
            }
        }
    }
}
