/*
 * Coordinates the GPX panels ("boxes") shown over the map. CurrentBox records which box was opened
 * last (0 none, 1 files, 2 file details, 3 waypoint, 4 track, 5 advanced, 6 hide distant
 * waypoints, 7 options), and the matching field holds its instance. setListener must be called
 * first, because every box gets its activity, destination view and file manager through
 * GPXHelperInterface. Boxes call back through iGPXBOX to switch panels: the current box is closed
 * and the next is opened 350 ms later on the main looper. Controller commands go to the current
 * box, and "BACK" closes it.
 */
package com.renvaren.dmd2launcher.Map.GPX;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2launcher.Map.GPX.GPXBox.GPXFileAdvancedBox;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.GPXFileDetailsBox;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.GPXFileHideDistantWaypoints;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.GPXFilesBox;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.GPXOptions;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.GPXTrackDetailsBox;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.WaypointBox;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;

import org.oscim.layers.marker.MarkerItem;

public class GPXHelper implements iGPXBOX {

    /**
     * Dereferenced by every Show method and by CloseMe, so it must be set through setListener
     * before any box opens.
     */
    private GPXHelperInterface action;
    /**
     * CloseMe and ShowOpenGPX also reset this to 0 without clearing the box field.
     */
    public int CurrentBox = 0;

    GPXFilesBox gpxFilesBox = null;
    GPXFileDetailsBox gpxFileDetails = null;
    WaypointBox waypointBox = null;
    GPXTrackDetailsBox trackDetailsBox = null;
    GPXFileAdvancedBox gpxAdvancedBox = null;
    GPXFileHideDistantWaypoints gpxHideDistWaypoints = null;
    GPXOptions gpxOptions = null;

    public interface GPXHelperInterface {
        Activity getActivity();
        ViewGroup getDestinationView();
        GPXFileManager getGpxfilemanager();
        void OrganizeLayer();
    }

    public void setListener(GPXHelperInterface listener){
        this.action = listener;
    }


    /**
     * Works as a toggle: with no box open it opens the files box, otherwise it closes the current
     * box.
     */
    public void Show(boolean AddMore){

        //Show the files box, or close whichever box is open.
        if(CurrentBox == 0) {
            ShowOpenFiles(AddMore);
        }else{
            HideAllBoxes();
        }

    }

    /**
     * Each Show method builds a new box instance and overwrites the field, then sets CurrentBox to
     * its code.
     */
    private void ShowOpenFiles(boolean addMore){
        CurrentBox = 1;
        gpxFilesBox = new GPXFilesBox(this);
        gpxFilesBox.OpenGPXOptions(action.getActivity(), action.getDestinationView(), action.getGpxfilemanager(),addMore);

    }

    private void ShowGPXDetails(GPXFile gpxfile,boolean returnWaypoints){
        CurrentBox = 2;
        gpxFileDetails = new GPXFileDetailsBox(this);
        gpxFileDetails.OpenGPXDetails(action.getActivity(), action.getDestinationView(), action.getGpxfilemanager(),gpxfile,returnWaypoints);

    }

    private void ShowWaypointDetails(GPXFile gpxfile, MarkerItem item, int marker, boolean Edit){
        CurrentBox = 3;

        waypointBox = new WaypointBox(this);
        waypointBox.OpenWaypointBox(action.getActivity(), action.getDestinationView(), gpxfile,item,marker,Edit);

    }

    private void ShowTrackDetails(GPXFile gpxFile, GPXTrack item, boolean Edit){
        CurrentBox = 4;
        trackDetailsBox = new GPXTrackDetailsBox(this);
        trackDetailsBox.OpenGPXTrackDetails(action.getActivity(), action.getDestinationView(), gpxFile,item,Edit);

    }

    private void ShowAdvancedOptions(GPXFile gpxFile , boolean waypoints){
        CurrentBox = 5;
        gpxAdvancedBox = new GPXFileAdvancedBox(this);
        gpxAdvancedBox.OpenGPXAdvancedOptions(action.getActivity(), action.getDestinationView(), gpxFile,waypoints);


    }

    private void ShowHideDistWaypoints(GPXFile gpxFile , boolean close){
        CurrentBox = 6;
        gpxHideDistWaypoints = new GPXFileHideDistantWaypoints(this);
        gpxHideDistWaypoints.OpenHideDistantWaypoint(action.getActivity(), action.getDestinationView(), gpxFile,close);
    }

    private void ShowGPXOptions(){

        CurrentBox = 7;
        gpxOptions = new GPXOptions(this);
        gpxOptions.OpenGPXOptionsBox(action.getActivity(), action.getDestinationView(), action.getGpxfilemanager());

    }

    /**
     * Only the box named by CurrentBox is closed with Close(true) and its field nulled; a code of
     * 0 or any unknown code just resets CurrentBox.
     */
    private void HideAllBoxes(){

        switch(CurrentBox){
            case 1:
                gpxFilesBox.Close(true);
                gpxFilesBox = null;
                break;

            case 2:
                gpxFileDetails.Close(true);
                gpxFileDetails = null;
                break;


            case 3:
                waypointBox.Close(true);
                waypointBox = null;
                break;


            case 4:
                trackDetailsBox.Close(true);
                trackDetailsBox = null;
                break;


            case 5:

                gpxAdvancedBox.Close(true);
                gpxAdvancedBox = null;
                break;

            case 6:

                gpxHideDistWaypoints.Close(true);
                gpxHideDistWaypoints = null;
                break;

            case 7:

                gpxOptions.Close(true);
                gpxOptions = null;
                break;

            case 0:
            default:
        }

        CurrentBox = 0;

    }

    public void ControllerCommand(String command){

        // "BACK" closes whatever box is open; any other command goes to the current box's
        // Controller, and it is ignored when no box is open.
        if(command.equals("BACK")){
            HideAllBoxes();
        }else{

            switch(CurrentBox){
                case 1:
                    if(gpxFilesBox!=null) {
                        gpxFilesBox.Controller(command);
                    }

                    break;

                case 2:

                    if(gpxFileDetails!=null) {
                        gpxFileDetails.Controller(command);
                    }

                    break;


                case 3:

                    if(waypointBox!=null){
                        waypointBox.Controller(command);
                    }
                    break;

                case 4:

                    if(trackDetailsBox!=null){
                        trackDetailsBox.Controller(command);
                    }
                    break;

                case 5:

                    if(gpxAdvancedBox!=null){
                        gpxAdvancedBox.Controller(command);
                    }

                    break;

                case 6:
                    if(gpxHideDistWaypoints!=null){
                        gpxHideDistWaypoints.Controller(command);
                    }
                    break;

                case 7:

                    if(gpxOptions!=null){
                        gpxOptions.Controller(command);
                    }
                    break;
                case 0:
                default:
            }

        }
    }

    /**
     * A box passes its own view here. The view is removed only when the destination view exists
     * and has been laid out, and the box field is left set, so a later HideAllBoxes will not close
     * it again.
     */
    @Override
    public void CloseMe(View view) {

        if (action.getDestinationView() != null) {
            if(action.getDestinationView().isLaidOut()){
                action.getDestinationView().removeView(view);
            }
        }

        CurrentBox = 0;

    }

    @Override
    public void ShowOpenGPX() {

        // Forcing CurrentBox to 0 makes Show open the files box instead of toggling closed; any
        // box still open is not closed here.
        CurrentBox = 0;
        Show(false);

    }

    @Override
    public void OrganizeMapLayers() {

        action.OrganizeLayer();

    }

    @Override
    public void ViewGPXFile(GPXFile gpxFile, boolean returnWayPoints) {

        // With a box open, it is closed first and the details box is posted to open 350 ms later;
        // with none open, the details box opens at once.
        if(CurrentBox!=0){
            HideAllBoxes();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    () -> ShowGPXDetails(gpxFile,returnWayPoints), 350);
        }else {
            ShowGPXDetails(gpxFile, returnWayPoints);
        }

    }

    @Override
    public void ViewGPXOptions() {
        // Unlike the other switches, this one always hides and delays, even when CurrentBox is
        // already 0.
        HideAllBoxes();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                this::ShowGPXOptions, 350);
    }

    @Override
    public void WaypointView(GPXFile gpxFile, MarkerItem item, int marker, boolean editing) {

        if(CurrentBox!=0){
            HideAllBoxes();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    () -> ShowWaypointDetails(gpxFile,item,marker,editing), 350);
        }else {
            ShowWaypointDetails(gpxFile, item, marker,editing);
        }
    }

    @Override
    public void ViewGPXAdvanced(GPXFile gpxFile, boolean waypoints) {
        // The advanced box opens without closing the current one. CurrentBox becomes 5 while the
        // previous box's field stays set, so a later HideAllBoxes closes only the advanced box.
        ShowAdvancedOptions(gpxFile,waypoints);
    }

    @Override
    public void TrackView(Context context, GPXFile gpxFile, GPXTrack item, boolean editing) {

        // For a file with merged tracks, item is ignored and a single track built by
        // GPXTools.MergedTrack from the whole file is shown. In the delayed case, that track is
        // built when the posted task runs.
        if (gpxFile!=null && gpxFile.MergedTracks){

            if(CurrentBox!=0){
                HideAllBoxes();
                final GPXFile gpxTEMP = gpxFile;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> ShowTrackDetails(gpxTEMP, GPXTools.MergedTrack(context, gpxTEMP), editing), 350);
            }else {
                ShowTrackDetails(gpxFile,GPXTools.MergedTrack(context,gpxFile), editing);
            }

        } else {

            if(CurrentBox!=0){
                HideAllBoxes();
                final GPXFile gpxTEMP = gpxFile;
                final GPXTrack tempitem = item;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> ShowTrackDetails(gpxTEMP, tempitem, editing), 350);
            }else {
                ShowTrackDetails(gpxFile,item,editing);
            }
        }

    }

    @Override
    public void HideDistantWaypoints(GPXFile file,boolean close) {
        // Follows the same close, delay 350 ms and open pattern as the other switches.
        if(CurrentBox!=0){
            HideAllBoxes();
            final GPXFile gpxTEMP = file;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> ShowHideDistWaypoints(gpxTEMP, close), 350);
        }else {
            ShowHideDistWaypoints(file, close);
        }
    }


}
