/*
 * Shows a left-hand panel that lists the loaded GPX files, with buttons to add another file, close
 * all files, open options, or cancel. OpenGPXOptions disables the bottom menu and inflates the
 * layout. It wires each button to act 200 ms after its press animation, then either shows the
 * empty message or fills the list through GPXFilesListAdapter. Picking a file closes the panel and
 * asks the interface to show that file. Closing all removes every file's map layers, drops the
 * manager's list, and deletes the stored load and track-state rows. Controller turns key names
 * into focus moves around the button column and clicks.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Adapters.GPXFilesListAdapter;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GPXFilesBox {

    /**
     * Handed to CloseMe when the panel closes.
     */
    private View InflatedView=null;
    private final iGPXBOX SendDataInterface;

    /**
     * Null until OpenGPXOptions runs; Controller ignores keys while it is null.
     */
    public ConstraintLayout GPXLeftMenuBox=null;
    ConstraintLayout gpx_add_button = null;
    TextView gpx_add_button_text = null;
    ConstraintLayout gpx_close_all_button;
    private AbsListView gpx_files_list;
    ConstraintLayout gpx_cancel_button;
    TextView no_gpx_message;
    ConstraintLayout gpx_options_button;

    public GPXFilesBox(iGPXBOX SendDataInterface){
        this.SendDataInterface=SendDataInterface;
    }

    /**
     * Slides the panel out over 300 ms and asks the interface to remove it 20 ms later. When true,
     * it also re-enables the bottom menu that OpenGPXOptions disabled.
     */
    public void Close(boolean ControllerSet){
        if (ControllerSet) {
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }
        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(GPXLeftMenuBox);
        Handler backHandler2 = new Handler(Looper.getMainLooper());
        backHandler2.postDelayed(() -> SendDataInterface.CloseMe(InflatedView), 300+ 20);
    }

    /**
     * AddingMore only chooses the first focus when files exist and isCarpeOn is set: true focuses
     * the add button, false focuses the list.
     */
    public void OpenGPXOptions(Activity activity, ViewGroup view, GPXFileManager gpxFileManager, boolean AddingMore) {

        ControllerHelperInstance.getInstance().DisableBottomMenu(true);

        InflatedView = activity.getLayoutInflater().inflate(R.layout.map_box_gpxfiles,view,false);
        view.addView(InflatedView);

        GPXLeftMenuBox = InflatedView.findViewById(R.id.GPXLeftMenuBox);
        GPXLeftMenuBox.setVisibility(View.GONE);


        gpx_add_button = InflatedView.findViewById(R.id.gpx_add_button);
        gpx_add_button_text = InflatedView.findViewById(R.id.gpx_add_button_text);
        gpx_close_all_button = InflatedView.findViewById(R.id.gpx_close_all_button);
        gpx_files_list = InflatedView.findViewById(R.id.gpx_files_list);
        gpx_cancel_button = InflatedView.findViewById(R.id.gpx_cancel_button);
        no_gpx_message = InflatedView.findViewById(R.id.no_gpx_message);
        gpx_options_button = InflatedView.findViewById(R.id.gpx_options_button);


        gpx_add_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(gpx_add_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(gpx_add_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> OpenGPXBrowser(activity), 100*2);
        });

        gpx_close_all_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(gpx_close_all_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(gpx_close_all_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> CloseAllGPX(gpxFileManager), 100*2);
        });

        gpx_options_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(gpx_options_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(gpx_options_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(SendDataInterface::ViewGPXOptions, 100*2);
        });

        gpx_cancel_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(gpx_cancel_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(gpx_cancel_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> Close(true), 100*2);
        });



        YoYo.with(Techniques.SlideInLeft)
                .duration(300)
                .repeat(0)
                .playOn(GPXLeftMenuBox);
        GPXLeftMenuBox.setVisibility(View.VISIBLE);

        // A null manager, a null list and an empty list are all treated as "no files". The
        // close-all button becomes INVISIBLE and keeps its place in the layout, and the add button
        // is labelled as the first open.
        if (gpxFileManager==null||gpxFileManager.GPXFiles==null||gpxFileManager.GPXFiles.size()<=0) {

            if (MainActivity.isCarpeOn) {
                gpx_add_button.requestFocus();
            }
            no_gpx_message.setVisibility(View.VISIBLE);
            gpx_add_button_text.setText(activity.getResources().getString(R.string.open_gpx));
            gpx_close_all_button.setVisibility(View.INVISIBLE);
        } else {

            no_gpx_message.setVisibility(View.GONE);
            gpx_add_button_text.setText(activity.getResources().getString(R.string.gpx_add_another));
            gpx_close_all_button.setVisibility(View.VISIBLE);
            ShowFilesList(activity, gpxFileManager);

            if (MainActivity.isCarpeOn) {
                if (AddingMore) {
                    gpx_add_button.requestFocus();
                } else {
                    gpx_files_list.requestFocus();
                }
            }

        }

    }

    private void ShowFilesList(Activity activity, GPXFileManager gpxFileManager) {

        // The adapter is built over the manager's GPXFiles list itself, together with the
        // interface, and item clicks go to onGPXFileClick.
        GPXFilesListAdapter adapter = new GPXFilesListAdapter(activity, R.layout.map_gpxfile_list_tracks, gpxFileManager.GPXFiles, SendDataInterface);

        getGPXListView().setAdapter(adapter);
        getGPXListView().setOnItemClickListener(this::onGPXFileClick);
    }

    private AbsListView getGPXListView() {
        return gpx_files_list;
    }



    /**
     * Closes without re-enabling the bottom menu, because another view follows. After 500 ms,
     * which is past the 320 ms removal, it casts the item at the clicked position to GPXFile and
     * passes it to ViewGPXFile with false.
     */
    private void onGPXFileClick(AdapterView<?> parent, View v, int position, long id) {

        Close(false);

        Handler backHandler2 = new Handler(Looper.getMainLooper());
        backHandler2.postDelayed(() -> SendDataInterface.ViewGPXFile((GPXFile) getGPXListView().getItemAtPosition(position), false), 500);
    }

    /**
     * After each file's track and waypoint layers are removed from the map, the list is cleared
     * and set to null, so the next OpenGPXOptions takes the "no files" branch. The row lists are
     * read on the calling thread, and each delete is submitted to the database writer as its own
     * task. The id is copied into a local so the lambda captures that row's value.
     */
    private void CloseAllGPX(GPXFileManager gpxFileManager) {
        if (gpxFileManager!=null) {
            if (gpxFileManager.GPXFiles != null) {
                for (int i = 0; i < gpxFileManager.GPXFiles.size(); i++) {
                    gpxFileManager.GPXFiles.get(i).RemoveAllTrackLayersFromMap();
                    gpxFileManager.GPXFiles.get(i).RemoveWaypointsLayerFromMap();
                }
                gpxFileManager.GPXFiles.clear();
                gpxFileManager.GPXFiles=null;

                List<EntityGpxToLoad> GPXDbToLoad = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
                if (GPXDbToLoad.size()>0){

                    for (int i=0;i<GPXDbToLoad.size();i++){
                        long id = GPXDbToLoad.get(i).getId();
                        DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().deleteById(id));
                    }
                }

                List<EntityTrackStates> TrackStates = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
                if (TrackStates.size()>0){

                    for (int i=0;i<TrackStates.size();i++){
                        long id = TrackStates.get(i).getId();
                        DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().deleteById(id));
                    }
                }
            }
        }

        // Runs even when the manager or its list is null, so the button always closes the panel.
        Close(true);
    }
    /**
     * The panel closes first. After 500 ms the system document picker opens with any MIME type,
     * and its result returns to the activity under request code 1268.
     */
    private void OpenGPXBrowser(Activity activity){

        Close(true);
        Handler backHandler = new Handler(Looper.getMainLooper());

        backHandler.postDelayed(() -> {


            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            activity.startActivityForResult(intent, 1268);
        }, 500);



    }

    /**
     * ZOOMOUT closes the panel and restores the bottom menu. RIGHT jumps to the add button and
     * LEFT to the file list.
     */
    public void Controller(String instruction) {
        if (GPXLeftMenuBox!=null){
            switch (instruction) {
                case "ZOOMOUT": {
                    Close(true);
                    break;
                }
                case "RIGHT": {

                    gpx_add_button.requestFocus();
                    break;
                }
                case "LEFT": {gpx_files_list.requestFocus();
                    break;
                }
                // DOWN cycles add → close-all → options → cancel. From add, it falls back to
                // options when close-all cannot take focus, as happens while it is INVISIBLE. From
                // cancel, or from any other focus such as the list, it goes back to add.
                case "DOWN": {
                    if (gpx_add_button.isFocused()){
                        if (!gpx_close_all_button.requestFocus()) {
                            gpx_options_button.requestFocus();
                        }
                        break;
                    } else{
                        if (gpx_close_all_button.isFocused()){
                            gpx_options_button.requestFocus();
                            break;
                        } else{
                            if (gpx_options_button.isFocused()){
                                gpx_cancel_button.requestFocus();
                                break;
                            } else{
                                gpx_add_button.requestFocus();
                                break;
                            }
                        }
                    }


                }

                // UP walks the same column in reverse. Any focus other than cancel, options or
                // close-all, including add and the list, goes to cancel.
                case "UP": {
                    if (gpx_cancel_button.isFocused()){
                        gpx_options_button.requestFocus();
                        break;
                    } else{
                        if (gpx_options_button.isFocused()){
                            gpx_close_all_button.requestFocus();
                            break;
                        } else{
                            if (gpx_close_all_button.isFocused()){
                                gpx_add_button.requestFocus();
                                break;
                            } else{
                                gpx_cancel_button.requestFocus();
                                break;
                            }
                        }
                    }
                }
                // Clicks whichever of the four buttons holds focus, which runs its animated
                // listener. When the list has focus, nothing happens here.
                case "ENTER": {

                    if (gpx_add_button.isFocused()){
                        gpx_add_button.callOnClick();
                        break;
                    } else{
                        if (gpx_close_all_button.isFocused()){
                            gpx_close_all_button.callOnClick();
                            break;
                        } else{
                            if (gpx_options_button.isFocused()){
                                gpx_options_button.callOnClick();
                                break;
                            } else{
                                if (gpx_cancel_button.isFocused()){
                                    gpx_cancel_button.callOnClick();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
