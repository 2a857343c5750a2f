/*
 * Shows a panel listing every file in the recordings directory and lets the user pick one to
 * delete, share, load on the map or rename. show() inflates and wires the layout only on its first
 * call after construction or closeBox(), reading the directory at that moment. Later calls
 * re-attach the same view. The list's click listener writes the chosen file into selectedGpx and
 * selectedPosition, and each action method does nothing while selectedGpx is null. Renaming goes
 * through renameFile(), which hands off to fileNameAlreadyExists() whenever the typed name is
 * taken, and that prompt repeats until the name is free or the user cancels. closeBox() detaches
 * the panel and drops the view so the next show() rebuilds it from disk.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Owns the recordings list panel for one MapInstance and reports navigation back through
 * GpxRecorderInterface.
 */
public class RecorderListing {

    //DATA VARIABLES
    private final MapInstance mapInstance;
    /**
     * Parent the panel is added to in show() and removed from in show() and closeBox().
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Receives backToRoot when returning to the recorder root and closeListing when the panel
     * should close.
     */
    private final GpxRecorderInterface gpxBoxInterface;

    //INFLATED VIEWS THAT ARE ATTACHED TO 'toAttachBoxes' ViewGroup
    private View inflatedView;
    /**
     * Inner box that is hidden and then faded in each time show() attaches the panel.
     */
    private ConstraintLayout dialogBox;

    /**
     * Pair of tab-style buttons: button_1 returns to the root panel and button_2 closes the
     * listing.
     */
    private ConstraintLayout button_1,button_2;
    private ConstraintLayout delete_button, share_button, show_button, advanced_button;

    /**
     * Detail labels for the selected file: its name, its last-modified date and time, and its
     * size.
     */
    private AppCompatTextView description_text, distance_text, track_distance_status_info;

    //FILES LIST DATA
    private List<File> filesArrayList;
    private GpxFilesListAdapter gpxFilesAdapter;
    private ListView GpxFilesList;

    //SELECTED FILE
    private File selectedGpx=null;
    /**
     * Row index of the last selection, used by delete to step back one row.
     */
    private int selectedPosition=0;

    //OTHER DIALOGS
    private DMDDialog deleteFileDialog=null;
    private DMDDialog renameFileDialog=null;
    private DMDDialog alreadExistsDialog=null;

    /**
     * Only stores collaborators; no view exists until show() is called.
     */
    public RecorderListing(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxRecorderInterface gpxBoxInterface){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
        this.gpxBoxInterface=gpxBoxInterface;
    }

    /**
     * Builds the panel if needed and attaches it with a fade-in; safe to call repeatedly because
     * an already built view is detached before being added again.
     */
    public void show(){
        if (inflatedView==null){
            // attachToRoot is false so the parent's layout params apply while the view is added by
            // hand at the end of show().
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder_list, toAttachBoxes,false);
            dialogBox=inflatedView.findViewById(R.id.dialog_box);
            GpxFilesList=inflatedView.findViewById(R.id.appsGrid);

            //BUTTONS
            button_1 =inflatedView.findViewById(R.id.button_1);
            button_2 =inflatedView.findViewById(R.id.button_2);
            button_1.setOnClickListener(view -> {
                // The is_landscape resource picks the left/right or top/bottom drawable set,
                // marking the pressed button as selected and the other as unselected.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::backToRoot, button_1);
            });
            button_2.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::closeListing, button_2);
            });


            delete_button=inflatedView.findViewById(R.id.delete_button);
            // Each action button passes its handler and the button itself to
            // Animate.buttonPressCallback rather than calling the handler directly.
            delete_button.setOnClickListener(v -> Animate.buttonPressCallback(this::deleteSelectedFile, delete_button));

            share_button=inflatedView.findViewById(R.id.share_button);
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(this::shareSelectedGPX, share_button));

            show_button=inflatedView.findViewById(R.id.show_button);
            show_button.setOnClickListener(v -> Animate.buttonPressCallback(this::loadGPX,show_button));

            advanced_button=inflatedView.findViewById(R.id.advanced_button);
            advanced_button.setOnClickListener(v -> Animate.buttonPressCallback(this::renameFile,advanced_button));

            //Description and details
            description_text = inflatedView.findViewById(R.id.description_text);
            distance_text = inflatedView.findViewById(R.id.distance_text);

            track_distance_status_info = inflatedView.findViewById(R.id.track_distance_status_info);

            //LIST
            String path=mapInstance.getUiManager().getRecordingsPath();
            File directory = new File(path);
            File[] files = directory.listFiles();
            if (files!=null) {
                filesArrayList = new ArrayList<>(Arrays.asList(files));
                gpxFilesAdapter = new GpxFilesListAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_list_item, filesArrayList,mapInstance);
                GpxFilesList.setAdapter(gpxFilesAdapter);
                // Selection comes only through this listener, whether from a tap or from
                // performItemClick. For example, a file modified in the afternoon shows its short
                // date, then " - ", then the time in 24h or 12h form as chosen by isClock24h, and
                // its length converted by bytes2String.
                GpxFilesList.setOnItemClickListener((parent, view, position, id) -> {
                    selectedPosition = position;
                    File item = (File) parent.getItemAtPosition(position);
                    selectedGpx = item;
                    if (selectedGpx != null) {
                        description_text.setText(selectedGpx.getName());
                        distance_text.setText(Conversions.getShortDateFromLongMs(selectedGpx.lastModified())+" - "+ Conversions.getHoursFromLongMs(selectedGpx.lastModified(),mapInstance.getPreferencesManagerMap().isClock24h()));
                        track_distance_status_info.setText(Conversions.bytes2String(selectedGpx.length()));
                    }
                });

                // Posted to run after the current layout pass, this clicks row 0 programmatically
                // so the details labels are filled in for the first file without a tap, and marks
                // that row checked and activated.
                inflatedView.postDelayed(() -> {
                    GpxFilesList.requestFocusFromTouch();
                    GpxFilesList.performItemClick(GpxFilesList.getAdapter().getView(0, null, null), 0, GpxFilesList.getItemIdAtPosition(0));
                    GpxFilesList.getAdapter().getView(0, null, null).setActivated(true);
                    GpxFilesList.setItemChecked(0,true);
                    GpxFilesList.setSelectionFromTop(0,0);
                },0);

            }
        }else {
            // The view already exists, so it is detached before addView below, since Android
            // refuses to add a view that still has a parent.
            toAttachBoxes.removeView(inflatedView);
        }

        // Hidden before attaching and revealed in a post so the 150 ms fade starts once the view
        // is in the hierarchy.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Asks for confirmation and, only when the pressed button's text equals the "yes" string,
     * deletes the selected file and moves the selection.
     */
    private void deleteSelectedFile(){
        if (selectedGpx!=null) {
            if (deleteFileDialog!=null){
                deleteFileDialog.close();
                deleteFileDialog=null;
            }
            dialogOutput callback = text -> {
                if (deleteFileDialog!=null){
                    deleteFileDialog.close();
                    deleteFileDialog=null;
                }
                if (text.equals(mapInstance.getContext().getString(R.string.yes))) {

                    //Check if the file is loaded and delete it if applies
                    if (mapInstance.getGpxManager().getGpxFiles().contains(selectedGpx)) {
                        File fileToDelete = new File(selectedGpx.getAbsolutePath());
                        mapInstance.getGpxManager().queueDeleteGpxActionByFile(fileToDelete);
                    }

                    //delete actual file
                    selectedGpx.delete();
                    // Removing from the backing list and notifying the adapter keeps the rows in
                    // step with the directory without rereading it.
                    filesArrayList.remove(selectedGpx);
                    gpxFilesAdapter.notifyDataSetChanged();

                    //Select the previous item, otherwise go back
                    if ((selectedPosition > 0) && (!filesArrayList.isEmpty())) {
                        selectedPosition = selectedPosition - 1;
                        if (GpxFilesList.getAdapter().getView(selectedPosition, null, null)!=null) {
                            GpxFilesList.requestFocusFromTouch();
                            GpxFilesList.performItemClick(GpxFilesList.getAdapter().getView(selectedPosition, null, null), selectedPosition, GpxFilesList.getItemIdAtPosition(selectedPosition));
                            GpxFilesList.getAdapter().getView(selectedPosition, null, null).setActivated(true);
                            GpxFilesList.setItemChecked(selectedPosition, true);
                            GpxFilesList.setSelectionFromTop(selectedPosition, selectedPosition);
                        }
                    } else {
                        gpxBoxInterface.backToRoot();
                    }
                }
            };
            deleteFileDialog=mapInstance.getUiManager().getDialogManager()
                .twoButtonDialog(callback,mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_confirm_delete_title),
                        mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_confirm_delete_message),
                        mapInstance.getContext().getString(R.string.yes),
                        mapInstance.getContext().getString(R.string.no),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), true);
        }
    }

    /**
     * Sends the selected file through the system chooser as a content URI built by FileProvider
     * with the authority package name plus ".provider", which must match the provider declared in
     * the manifest.
     */
    private void shareSelectedGPX(){
        if (selectedGpx!=null) {
            //Share the file through a chooser
            Intent share = new Intent(Intent.ACTION_SEND);
            Uri fileUri = FileProvider.getUriForFile(
                    mapInstance.getContext(),
                    mapInstance.getContext().getPackageName() + ".provider",
                    selectedGpx);
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            Intent shareIntent = Intent.createChooser(share, mapInstance.getContext().getString(R.string.share_file_with));
            // Read and write URI permission is granted to each package whose activity resolves the
            // chooser intent, so the receiving app can open the file.
            List<ResolveInfo> resInfoList = mapInstance.getContext().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mapInstance.getContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mapInstance.getContext().startActivity(shareIntent);
        }

    }

    /**
     * Loads the selected file as a recording track and then closes the listing.
     */
    private void loadGPX(){
        if (selectedGpx!=null) {
            mapInstance.getGpxManager().loadGpx(selectedGpx, GpxFile.gpxType.recording,true);
            gpxBoxInterface.closeListing();
        }
    }

    /**
     * Opens an input dialog prefilled with the current name; replace removes every ".gpx", so
     * "a.gpx.gpx" shows as "a". Any answer other than the cancel text is taken as the new base
     * name.
     */
    private void renameFile(){
        if (selectedGpx!=null) {
            if (renameFileDialog!=null){
                renameFileDialog.close();
                renameFileDialog=null;
            }
            dialogOutput callback = text -> {
                if (renameFileDialog!=null){
                    renameFileDialog.close();
                    renameFileDialog=null;
                }
                if (!text.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {

                    // The target path is plain concatenation of the recordings path, the typed
                    // name and ".gpx", so the file lands inside the directory only if that path
                    // ends with a separator.
                    File check_if_exists= new File(mapInstance.getUiManager().getRecordingsPath() +text+ ".gpx");
                    if (check_if_exists.exists()){
                        //GPX ALREADY EXISTS
                        fileNameAlreadyExists();

                    }
                    //GPX DOES NOT EXIST YET
                    else{
                        //Check if the file is loaded and delete it if applies
                        boolean reLoadAfterDelete=false;
                        // A loaded track is queued for removal and flagged so it can be loaded
                        // again after the rename.
                        if (mapInstance.getGpxManager().getGpxFiles().contains(selectedGpx)) {
                            File fileToDelete = new File(selectedGpx.getAbsolutePath());
                            mapInstance.getGpxManager().queueDeleteGpxActionByFile(fileToDelete);
                            reLoadAfterDelete=true;
                        }

                        //Rename actual file
                        if (selectedGpx.renameTo(new File(mapInstance.getUiManager().getRecordingsPath() +text+ ".gpx"))) {
                            filesArrayList.remove(selectedGpx);
                            selectedGpx = new File((mapInstance.getUiManager().getRecordingsPath() +text+ ".gpx"));
                            filesArrayList.add(selectedGpx);
                            gpxFilesAdapter.notifyDataSetChanged();
                        }
                        // Reloads using selectedGpx, which points at the new path after a
                        // successful rename.
                        if (reLoadAfterDelete){
                            mapInstance.getGpxManager().loadGpx(selectedGpx, GpxFile.gpxType.recording,false);
                        }
                    }
                }
            };
            String current=selectedGpx.getName();
            renameFileDialog=mapInstance.getUiManager().getDialogManager()
                    .inputTwoButtonDialog(callback,mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_recordings_list_rename_gpx),
                            "",
                            mapInstance.getContext().getResources().getString(R.string.save),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            current.replace(".gpx",""),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),
                            false,true,true);
        }
    }


    /**
     * Same rename flow as renameFile() under an "already exists" title; a taken name calls this
     * method again, so the prompt repeats until the name is free or the user cancels.
     */
    private void fileNameAlreadyExists(){
        if (selectedGpx!=null) {
            if (alreadExistsDialog!=null){
                alreadExistsDialog.close();
                alreadExistsDialog=null;
            }
            dialogOutput callback = text -> {
                if (alreadExistsDialog!=null){
                    alreadExistsDialog.close();
                    alreadExistsDialog=null;
                }
                // Any answer other than the cancel text is treated as the new base name and
                // checked against the recordings directory again.
                if (!text.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {

                    File check_if_exists= new File(mapInstance.getUiManager().getRecordingsPath() +text+ ".gpx");
                    if (check_if_exists.exists()){
                        //GPX ALREADY EXISTS, ASK FOR ANOTHER NAME AGAIN
                        fileNameAlreadyExists();

                    }
                     else{
                        //Check if the file is loaded and delete it if applies
                        boolean reLoadAfterDelete=false;
                        // As in renameFile(), a loaded track is queued for removal before renaming
                        // and flagged for reloading.
                        if (mapInstance.getGpxManager().getGpxFiles().contains(selectedGpx)) {
                            File fileToDelete = new File(selectedGpx.getAbsolutePath());
                            mapInstance.getGpxManager().queueDeleteGpxActionByFile(fileToDelete);
                            reLoadAfterDelete=true;
                        }

                        //Rename actual file
                        if (selectedGpx.renameTo(new File(mapInstance.getUiManager().getRecordingsPath() +text+ ".gpx"))) {
                            filesArrayList.remove(selectedGpx);

                            selectedGpx = new File((mapInstance.getUiManager().getRecordingsPath() +text+ ".gpx"));
                            filesArrayList.add(selectedGpx);
                            gpxFilesAdapter.notifyDataSetChanged();
                        }
                        if (reLoadAfterDelete){
                            mapInstance.getGpxManager().loadGpx(selectedGpx, GpxFile.gpxType.recording,false);
                        }
                    }
                }
            };
            String current=selectedGpx.getName();
            alreadExistsDialog=mapInstance.getUiManager().getDialogManager()
                    .inputTwoButtonDialog(callback,
                            mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_already_exists_title),
                            "",
                            mapInstance.getContext().getResources().getString(R.string.save),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            current.replace(".gpx",""),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),
                            false,true,true);
        }
    }

    /**
     * Clearing inflatedView makes the next show() inflate a fresh layout and list the directory
     * again; the other view fields keep old references until then.
     */
    public void closeBox(){
        if(inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }
}
