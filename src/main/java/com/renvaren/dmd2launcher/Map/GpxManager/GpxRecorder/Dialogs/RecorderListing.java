/*
 * Shows a panel that lists every entry in the recordings directory, lets the user pick one and
 * then delete, share, load or rename it. show() builds the view and its listeners only on first
 * use and later just re-attaches it, while closeBox() drops it so the next show() rebuilds it and
 * rereads the directory. A list click stores the chosen File and its row index in shared fields,
 * and each action handler reads them. Each action handler runs only when a file is selected, after
 * the press animation, and is posted to the map's main-thread handler. Delete and rename first
 * unload the matching parsed track from the GPX manager, so the map never holds a path that no
 * longer exists.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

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

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecorderListing {

    private final MapInstance mapInstance;
    private final GpxRecorderInterface gpxBoxInterface;

    private View inflatedView;
    private ConstraintLayout dialogBox;
    private final ViewGroup toAttachBoxes;
    /**
     * Stays null until a row is clicked, so every action method does nothing before the first
     * selection.
     */
    private File selectedGpx = null;
    /**
     * Backs the adapter, and each change to it is followed by notifyDataSetChanged. It stays null
     * when the directory could not be listed.
     */
    private List<File> filesArrayList;
    private ConstraintLayout button_1, button_2;
    /**
     * Index of the last clicked row. After a delete it is used to step back to the row above.
     */
    private int selectedPosition = 0;
    private ConstraintLayout delete_button, share_button, show_button, advanced_button;

    private AppCompatTextView description_text,distance_text,track_distance_status_info;

    private ListView GpxFilesList;
    private GpxFilesListAdapter gpxFilesAdapter;
    /**
     * Each of these three fields holds its open dialog. Opening the same kind of dialog again
     * closes the old one first, and its callback closes and clears it before acting on the result.
     */
    private DMDDialog deleteFileDialog = null;
    private DMDDialog renameFileDialog = null;
    private DMDDialog alreadExistsDialog = null;


    public RecorderListing(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxRecorderInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    public void show() {
        // Only the first call inflates and wires the views. Later calls reuse the same view, so
        // listeners and list contents are not rebuilt.
        if (inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder_list, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            GpxFilesList = inflatedView.findViewById(R.id.appsGrid);

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);

            // Both bottom buttons first paint their own selected state, choosing the left/right
            // drawable pair in landscape and top/bottom in portrait. They run their interface
            // callback only when the press animation finishes.
            button_1.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::backToRoot, button_1);
            });
            button_2.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::closeListing, button_2);
            });

            delete_button = inflatedView.findViewById(R.id.delete_button);
            // Action buttons post their handler to the main-thread handler from the animation
            // callback instead of calling it directly.
            delete_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::deleteSelectedFile), delete_button));

            share_button = inflatedView.findViewById(R.id.share_button);
            share_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::shareSelectedGPX), share_button));

            show_button = inflatedView.findViewById(R.id.show_button);
            show_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::loadGPX), show_button));

            advanced_button = inflatedView.findViewById(R.id.advanced_button);
            advanced_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::renameFile), advanced_button));

            description_text = inflatedView.findViewById(R.id.description_text);
            distance_text = inflatedView.findViewById(R.id.distance_text);
            track_distance_status_info = inflatedView.findViewById(R.id.track_distance_status_info);

            // No extension filter is applied, so any file in the recordings path appears in the
            // list. listFiles returns null when the path is not a readable directory, and then no
            // adapter is set and the list stays empty.
            File file = new File(mapInstance.getUiManager().getRecordingsPath());
            File[] fileArray = file.listFiles();
            if (fileArray!=null) {
                filesArrayList = new ArrayList<>(Arrays.asList(fileArray));
                gpxFilesAdapter = new GpxFilesListAdapter(mapInstance.getContext(), R.layout.list_line_icon_text,filesArrayList,mapInstance);

                GpxFilesList.setAdapter(gpxFilesAdapter);
                // Fills the three info fields from the clicked File: its name, its last-modified
                // date and time (24h or 12h per the clock preference) and its size passed through
                // bytes2String.
                GpxFilesList.setOnItemClickListener((parent, view, position, id) -> {
                    selectedPosition = position;
                    selectedGpx = (File) parent.getItemAtPosition(position);
                    if (selectedGpx!=null) {
                        description_text.setText(selectedGpx.getName());
                        distance_text.setText(Conversions.getShortDateFromLongMs(selectedGpx.lastModified()) + " - " + Conversions.getHoursFromLongMs(selectedGpx.lastModified(), mapInstance.getPreferencesManagerMap().isClock24h()));
                        track_distance_status_info.setText(Conversions.bytes2String(selectedGpx.length()));
                    }
                });

                // The zero delay makes this run after the current layout pass. It simulates a
                // click on row 0 so the first entry is preselected and its details shown, using a
                // freshly built row view from getView(0, null, null).
                inflatedView.postDelayed(() -> {
                    GpxFilesList.requestFocusFromTouch();
                    GpxFilesList.performItemClick(
                            GpxFilesList.getAdapter().getView(0, null, null),
                            0,
                            GpxFilesList.getItemIdAtPosition(0));
                    GpxFilesList.getAdapter().getView(0, null, null).setActivated(true);
                    GpxFilesList.setItemChecked(0,true);
                    GpxFilesList.setSelectionFromTop(0,0);
                },0);
            }
        }else{
            // A View can have only one parent, so the reused view must be removed before addView
            // below or the add would throw IllegalStateException.
            toAttachBoxes.removeView(inflatedView);
        }
        // The box starts invisible and is faded in over 150 ms on the next frame, so a reused view
        // also replays the fade.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Asks for confirmation, then removes the file from the map, the disk and the list before
     * choosing what to show next.
     */
    private void deleteSelectedFile() {
        if (selectedGpx!=null) {
            if (deleteFileDialog != null) {
                deleteFileDialog.close();
                deleteFileDialog = null;
            }
            dialogOutput callback = result -> {
                if (deleteFileDialog != null) {
                    deleteFileDialog.close();
                    deleteFileDialog = null;
                }
                // The callback receives the label of the pressed button, so "yes" is detected by
                // comparing it with the same string resource used for the button.
                if (result.equals(mapInstance.getContext().getString(R.string.yes))) {
                    // The parsed list is searched by absolute path only when the manager's file
                    // list contains this File, and only the first match is unloaded.
                    if (mapInstance.getGpxManager().getGpxFiles().contains(selectedGpx)) {
                        for (GpxFile file:mapInstance.getGpxManager().getParsedGPXs()) {
                            if (file.getFilePath().equals(selectedGpx.getAbsolutePath())) {
                                mapInstance.getGpxManager().deleteGpx(file);
                                break;
                            }
                        }
                    }
                    selectedGpx.delete();
                    filesArrayList.remove(selectedGpx);
                    gpxFilesAdapter.notifyDataSetChanged();

                    // For example, deleting row 3 moves selectedPosition to 2 and simulates a
                    // click there, which refreshes the info fields. Deleting row 0, or the last
                    // remaining file, goes back to the root view instead, even if other rows
                    // remain.
                    if (selectedPosition > 0 && !filesArrayList.isEmpty()) {
                        selectedPosition--;
                         if (GpxFilesList.getAdapter().getView(selectedPosition, null, null)!=null) {
                             GpxFilesList.requestFocusFromTouch();
                             GpxFilesList.performItemClick(
                                     GpxFilesList.getAdapter().getView(selectedPosition, null, null),
                                     selectedPosition,
                                     GpxFilesList.getItemIdAtPosition(selectedPosition));
                             GpxFilesList.getAdapter().getView(selectedPosition, null, null).setActivated(true);
                             GpxFilesList.setItemChecked(selectedPosition, true);
                             GpxFilesList.setSelectionFromTop(selectedPosition, selectedPosition);
                        }
                    }else{
                        gpxBoxInterface.backToRoot();
                    }
                }
            };
            deleteFileDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                    callback,
                    mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_confirm_delete_title),
                    mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_confirm_delete_message),
                    mapInstance.getContext().getString(R.string.yes),
                    mapInstance.getContext().getString(R.string.no),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),
                    true);
        }
    }

    /**
     * Shares the file through a content URI rather than a file path. FileProvider.getUriForFile
     * throws IllegalArgumentException if the file lies outside the paths configured for the
     * packageName + ".provider" authority.
     */
    private void shareSelectedGPX() {
        if (selectedGpx!=null) {
            Intent intent = new Intent(Intent.ACTION_SEND);

            Uri shareUri = FileProvider.getUriForFile(
                    mapInstance.getContext(),
                    mapInstance.getContext().getPackageName() + ".provider",
                    selectedGpx);
            // A wildcard MIME type lets any app that accepts ACTION_SEND with a stream appear in
            // the chooser.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            Intent chooser = Intent.createChooser(intent, mapInstance.getContext().getString(R.string.share_file_with));
            // Read and write access to the URI is granted to each package that resolves the
            // chooser intent before it is started.
            List<ResolveInfo> resInfoList = mapInstance.getContext().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mapInstance.getContext().grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mapInstance.getContext().startActivity(chooser);
        }
    }

    /**
     * Loads the selected file onto the map as a recording type, then closes the listing.
     */
    private void loadGPX() {
        if (selectedGpx!=null) {
            mapInstance.getGpxManager().loadGpx(selectedGpx, GpxFile.gpxType.recording,true,true);
            gpxBoxInterface.closeListing();
        }
    }

    /**
     * Prompts for a new base name. The field is prefilled with the current name minus ".gpx", so
     * "ride.gpx" shows "ride", and replace strips every ".gpx" occurrence, so "a.gpx.gpx" also
     * shows "a".
     */
    private void renameFile() {
        if (selectedGpx != null) {
            if (renameFileDialog != null) {
                renameFileDialog.close();
                renameFileDialog = null;
            }
            dialogOutput callback = result -> {
                if (renameFileDialog != null) {
                    renameFileDialog.close();
                    renameFileDialog = null;
                }

                // Any result other than the cancel label is taken as the new base name. The target
                // path is built by plain concatenation, so getRecordingsPath is expected to end in
                // a separator.
                if (!result.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {

                    File file = new File(mapInstance.getUiManager().getRecordingsPath() + result + ".gpx");

                    // On a name clash the user is asked again in fileNameAlreadyExists, which
                    // repeats until a free name is entered or the dialog is cancelled.
                    if (file.exists()) {
                        fileNameAlreadyExists();
                    } else {
                        boolean hadGPX = false;

                        // hadGPX becomes true whenever the manager lists this File, even if no
                        // parsed entry matched, and it triggers a reload after the rename.
                        if (mapInstance.getGpxManager().getGpxFiles().contains(selectedGpx)) {
                            for (GpxFile gpxFile : mapInstance.getGpxManager().getParsedGPXs()) {
                                if (gpxFile.getFilePath().equals(selectedGpx.getAbsolutePath())) {
                                    mapInstance.getGpxManager().deleteGpx(gpxFile);
                                    break;
                                }
                            }
                            hadGPX = true;
                        }
                        // renameTo reports failure by returning false, and in that case the list
                        // and selectedGpx are left unchanged.
                        if (selectedGpx.renameTo(new File(mapInstance.getUiManager().getRecordingsPath() + result + ".gpx"))) {
                            filesArrayList.remove(selectedGpx);
                            selectedGpx = new File(mapInstance.getUiManager().getRecordingsPath() + result + ".gpx");
                            // The renamed entry is appended, so its row moves to the end of the
                            // list, while selectedPosition still holds the old index.
                            filesArrayList.add(selectedGpx);
                            gpxFilesAdapter.notifyDataSetChanged();
                        }
                        if (hadGPX) {
                            // Reloads under the new path, passing false for both flags, unlike the
                            // true/true used in loadGPX.
                            mapInstance.getGpxManager().loadGpx(selectedGpx, GpxFile.gpxType.recording, false, false);
                        }
                    }
                }
            };

            String name = selectedGpx.getName();
            renameFileDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(
                    callback, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_recordings_list_rename_gpx),
                    "",
                    mapInstance.getContext().getResources().getString(R.string.save),
                    mapInstance.getContext().getResources().getString(R.string.cancel),
                    name.replace(".gpx",""),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),
                    false,
                    true,
                    true);
        }
    }

    /**
     * Prompts again under an "already exists" title with the same rename logic as renameFile, but
     * keeps its own dialog field. On another clash it calls itself, so repeated clashes reopen
     * this prompt.
     */
    private void fileNameAlreadyExists() {
        if (selectedGpx != null) {
            if (alreadExistsDialog != null) {
                alreadExistsDialog.close();
                alreadExistsDialog = null;
            }
            dialogOutput callback = result -> {
                if (alreadExistsDialog != null) {
                    alreadExistsDialog.close();
                    alreadExistsDialog = null;
                }

                if (!result.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {

                    File file = new File(mapInstance.getUiManager().getRecordingsPath() + result + ".gpx");

                    // Each clash closes this dialog in the callback above before calling
                    // fileNameAlreadyExists again, so only one of these prompts is open at a time.
                    if (file.exists()) {
                        fileNameAlreadyExists();
                    } else {
                        boolean hadGPX = false;

                        if (mapInstance.getGpxManager().getGpxFiles().contains(selectedGpx)) {
                            for (GpxFile gpxFile : mapInstance.getGpxManager().getParsedGPXs()) {
                                if (gpxFile.getFilePath().equals(selectedGpx.getAbsolutePath())) {
                                    mapInstance.getGpxManager().deleteGpx(gpxFile);
                                    break;
                                }
                            }
                            hadGPX = true;
                        }
                        // As in renameFile, a failed renameTo leaves the list and selectedGpx
                        // unchanged, but a file that was loaded is still reloaded.
                        if (selectedGpx.renameTo(new File(mapInstance.getUiManager().getRecordingsPath() + result + ".gpx"))) {
                            filesArrayList.remove(selectedGpx);
                            selectedGpx = new File(mapInstance.getUiManager().getRecordingsPath() + result + ".gpx");
                            filesArrayList.add(selectedGpx);
                            gpxFilesAdapter.notifyDataSetChanged();
                        }
                        if (hadGPX) {
                            mapInstance.getGpxManager().loadGpx(selectedGpx, GpxFile.gpxType.recording, false, false);
                        }
                    }
                }
            };

            String name = selectedGpx.getName();
            alreadExistsDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(
                    callback, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_already_exists_title),
                    "",
                    mapInstance.getContext().getResources().getString(R.string.save),
                    mapInstance.getContext().getResources().getString(R.string.cancel),
                    name.replace(".gpx",""),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),
                    false,
                    true,
                    true);
        }
    }


    /**
     * Detaches and forgets the view, so the next show() inflates it again, rebuilds the listeners
     * and rereads the directory. Any open confirm or rename dialog is left as is.
     */
    public void closeBox() {
        if (inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
    }
}
