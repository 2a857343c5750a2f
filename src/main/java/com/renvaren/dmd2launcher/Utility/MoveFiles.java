/*
 * Moves the user's roadbooks, GPX recordings, imported GPX tracks, map files and routing files
 * between the app's external files directory and an SD card path, after the user confirms.
 * moveToSD and moveToInternal each open a yes/no dialog. A "yes" answer starts the matching
 * progress method, which reuses that dialog as a progress display. It asks the map for its
 * database and then moves the five folders in a fixed order on a background thread, posting each
 * file name back to the dialog on the main thread. A final main-thread post closes the dialog,
 * clears SDCardUtils.STORAGE_PATH, sets the SD-card preference for the new side and passes the
 * controller's storage dir to the map.
 */
package com.renvaren.dmd2launcher.Utility;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GetMapDataBase;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLoadedGPX;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.StorageUtil;

import java.io.File;
import java.util.List;

public class MoveFiles {

    /**
     * Holds the confirmation dialog, which becomes the progress dialog after "yes". It is null
     * whenever no SD move dialog is open, which is why every posted update checks it for null
     * before touching it.
     */
    private DMDDialog moveToSdDialog=null;
    private DMDDialog moveToInternalDialog=null;
    /**
     * Callback handed to getMapDataBase. Both move directions write it, so each progress call
     * replaces whatever callback the other one stored.
     */
    private GetMapDataBase dbInterfaceList;


    /**
     * Any dialog still open from an earlier call is closed first, so at most one SD confirmation
     * is shown. The yes branch passes getExternalFilesDir(null) as the origin and
     * SDCardUtils.getExternalSdCardPath as the destination.
     */
    public void moveToSD(ModulesController controller){

        if (moveToSdDialog != null) {
            moveToSdDialog.close();
            moveToSdDialog = null;
        }

        dialogOutput output= new dialogOutput() {
            @Override
            public void dialogOutput(String answer) {
                // The answer is compared with the localized "yes" string, so any other answer,
                // including the "no" button, takes the cancel branch.
                if (answer.equals(controller.getContext().getString(R.string.yes))){
                    MoveToSDCardProgress(controller,controller.getContext().getExternalFilesDir(null).getAbsolutePath(),SDCardUtils.getExternalSdCardPath(controller.getContext()));
                }else {
                    // Cancelling resets SDCardUtils.STORAGE_PATH to null, the same reset the
                    // finishing step performs after a move.
                    SDCardUtils.STORAGE_PATH=null;
                    if (moveToSdDialog != null) {
                        moveToSdDialog.close();
                        moveToSdDialog = null;
                    }
                }
            }
        };
        // The returned dialog is kept in moveToSdDialog so that the progress method can rewrite
        // its message instead of opening a second dialog.
        moveToSdDialog=controller.getDialogManager().twoButtonDialog(output,controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_title), controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_external), controller.getContext().getString(R.string.yes), controller.getContext().getString(R.string.no), AppCompatResources.getDrawable(controller.getContext(), R.drawable.global_icon_warning),true);
    }

    /**
     * The whole move runs only while moveToSdDialog is non-null. If the dialog was closed before
     * this call, no files move and the SD-card preference is not changed.
     */
    private void MoveToSDCardProgress(ModulesController controller, String origin,String finalPath) {
        if (moveToSdDialog != null) {
            moveToSdDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait));
            // Hiding the buttons stops the user from answering again while the move is running.
            moveToSdDialog.hideButton();


            // File work starts only when the map invokes this callback with its database. It is
            // then pushed onto runMultiThread so the copies stay off the calling thread, while
            // every dialog change is posted to the main thread handler because Android views must
            // be updated there.
            dbInterfaceList = DB -> {
                controller.runMultiThread(() -> {
                    // Move Roadbooks
                    File roadbooksOrigin = new File(origin+"/User/Roadbooks/Imported/");
                    // File.listFiles() returns null when the path is not a readable directory, so
                    // the folder is skipped in that case. The list is fetched again below, hence
                    // the second null check.
                    if (roadbooksOrigin.exists() && roadbooksOrigin.listFiles() != null) {
                        File roadbookFinal = new File(finalPath+"/User/Roadbooks/Imported/");
                        // The destination folder is created before the loop so that
                        // moveFileWithReplace has a target directory.
                        if (!roadbookFinal.exists()) roadbookFinal.mkdirs();
                        File[] roadbookFiles = roadbooksOrigin.listFiles();
                        if (roadbookFiles != null) {
                            for (File roadbookFile : roadbookFiles) {
                                // The label update is only queued here, so the text shown can lag
                                // behind the file actually being copied.
                                controller.getMainThreadHandler().post(() -> {
                                    if (moveToSdDialog != null)
                                    moveToSdDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait)+"\n"+roadbookFile.getName());
                                });
                                // The source file is deleted only when moveFileWithReplace reports
                                // success, so a failed move leaves the original in the origin
                                // folder.
                                if (StorageUtil.moveFileWithReplace(roadbookFile, roadbookFinal))
                                roadbookFile.delete();
                            }
                        }


                        // The profile preference stores the absolute path of the open roadbook,
                        // with "none" meaning none is open. Swapping the origin folder prefix for
                        // the destination one keeps it pointing at the moved file, e.g.
                        // "<files>/User/Roadbooks/Imported/a.rb" becomes
                        // "<sd>/User/Roadbooks/Imported/a.rb". getAbsolutePath drops the trailing
                        // slash, so the prefixes line up.
                        String currentroadbook = controller.getPreferencesHelper().getPreferencesProfile().getString("roadbook_opened_file", "none");
                        if (!currentroadbook.equals("none")) {
                            String newroadbook=currentroadbook.replace(roadbooksOrigin.getAbsolutePath(), roadbookFinal.getAbsolutePath());
                            controller.getPreferencesHelper().getPreferencesProfile().edit().putString("roadbook_opened_file",newroadbook).apply();
                        }
                    }






                    // Move Recordings
                    File recordingsOrigin = new File(origin+"/User/GPX/Recordings/");
                    // Recordings are moved the same way, but no stored path refers to them, so
                    // nothing else is rewritten.
                    if (recordingsOrigin.exists() && recordingsOrigin.listFiles() != null) {
                        File recordingsFinal = new File(finalPath+"/User/GPX/Recordings/");
                        if (!recordingsFinal.exists()) recordingsFinal.mkdirs();
                        File[] recordingFiles = recordingsOrigin.listFiles();
                        if (recordingFiles != null) {
                            for (File recordingFile : recordingFiles) {
                                controller.getMainThreadHandler().post(() -> {
                                    if (moveToSdDialog != null)
                                    moveToSdDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait)+"\n"+recordingFile.getName());
                                });
                                if (StorageUtil.moveFileWithReplace(recordingFile, recordingsFinal))
                                recordingFile.delete();
                            }
                        }
                    }


                    // Move Imported GPX
                    File importedGPXOrigin = new File(origin+"/User/GPX/Imported/");
                    // Only the folder's existence is checked here. The files themselves come from
                    // the database rows, so every existing file any row points to is moved into
                    // importedGPXFinal, wherever it currently lives.
                    if (importedGPXOrigin.exists()) {

                        File importedGPXFinal = new File(finalPath+"/User/GPX/Imported/");
                        if (!importedGPXFinal.exists()) importedGPXFinal.mkdirs();


                        List<EntityLoadedGPX> entityLoadedGPXList = DB.daoEntityLoadedGPX().getAllGPX();
                        if (entityLoadedGPXList != null && !entityLoadedGPXList.isEmpty()) {
                            for (EntityLoadedGPX entityLoadedGPX : entityLoadedGPXList) {
                                File gpxFile = new File(entityLoadedGPX.getPath());
                                if (gpxFile.exists()) {
                                    controller.getMainThreadHandler().post(() -> {
                                        if (moveToSdDialog != null)
                                            moveToSdDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait)+"\n"+gpxFile.getName());
                                    });
                                    // The move result is checked before anything is removed. On
                                    // failure the file and its database row stay unchanged.
                                    boolean success = StorageUtil.moveFileWithReplace(gpxFile, importedGPXFinal);
                                    if (success) {
                                        gpxFile.delete();
                                        // java.io.File drops the trailing slash from its path, so
                                        // the new path is importedGPXFinal, one "/" and the file
                                        // name, e.g. "<sd>/User/GPX/Imported/track.gpx". The row
                                        // is found by its old path, and setPath keeps the
                                        // in-memory entity matching the row.
                                        DB.daoEntityLoadedGPX().editPath(entityLoadedGPX.getPath(), importedGPXFinal + "/" + gpxFile.getName());
                                        entityLoadedGPX.setPath(importedGPXFinal + "/" + gpxFile.getName());
                                    }
                                }
                            }
                        }
                    }


                    // Move Maps
                    File mapFolderOrigin = new File(origin+"/Maps/");
                    if (mapFolderOrigin.exists() && mapFolderOrigin.listFiles() != null) {
                        File mapFolderFinal = new File(finalPath+"/Maps/");
                        if (!mapFolderFinal.exists()) mapFolderFinal.mkdirs();
                        File[] mapFiles = mapFolderOrigin.listFiles();
                        if (mapFiles != null) {
                            for (File mapFile : mapFiles) {
                                // Only plain files directly in Maps are moved. Subfolders such as
                                // Routing are left in place and handled by the next step.
                                if (!mapFile.isDirectory()) {
                                    controller.getMainThreadHandler().post(() -> {
                                        if (moveToSdDialog != null)
                                            moveToSdDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait)+"\n"+"Moving: "+mapFile.getName());
                                    });
                                    if (StorageUtil.moveFileWithReplace(mapFile, mapFolderFinal))
                                    mapFile.delete();
                                }
                            }
                        }
                    }


                    // Move Routing Files
                    File routingOrigin = new File(origin+"/Maps/Routing/");
                    // Routing lives inside Maps and is skipped by the map loop above, so it is
                    // moved on its own into the matching Routing folder on the other side.
                    if (routingOrigin.exists() && routingOrigin.listFiles() != null) {
                        File routingFinal = new File(finalPath+"/Maps/Routing/");
                        if (!routingFinal.exists()) routingFinal.mkdirs();
                        File[] routingFiles = routingOrigin.listFiles();
                        if (routingFiles != null) {
                            for (File routingFile : routingFiles) {
                                if (!routingFile.isDirectory()) {
                                    controller.getMainThreadHandler().post(() -> {
                                        if (moveToSdDialog != null)
                                        moveToSdDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait)+"\n"+"Moving: "+routingFile.getName());
                                    });
                                    if (StorageUtil.moveFileWithReplace(routingFile, routingFinal))
                                    routingFile.delete();
                                }
                            }
                        }
                    }

                    // This post joins the same main-thread queue as the per-file labels, so it
                    // runs after all of them. It runs whether or not individual files failed to
                    // move.
                    controller.getMainThreadHandler().post(() ->{
                        if (moveToSdDialog != null) {
                            moveToSdDialog.close();
                            moveToSdDialog = null;
                        }
                        SDCardUtils.STORAGE_PATH=null;

                        // Switching the preference before reading getStorageDir lets the
                        // controller return the SD-card location, which the map then receives
                        // through updateStorageDir.
                        controller.getPreferencesHelper().setUseSdCard(true);
                        controller.getStorageDir();
                        controller.getMap().updateStorageDir(controller.getStorageDir());
                    });


                });
            };
            // Nothing is moved until the map calls dbInterfaceList back with its database.
            controller.getMap().getMapDataBase(dbInterfaceList);


        }
    }




    /**
     * This mirrors moveToSD with the SD card as origin and the app's external files directory as
     * destination, and it uses its own dialog field.
     */
    public void moveToInternal(ModulesController controller){
        if (moveToInternalDialog != null) {
            moveToInternalDialog.close();
            moveToInternalDialog = null;
        }


        dialogOutput output= new dialogOutput() {
            @Override
            public void dialogOutput(String answer) {
                if (answer.equals(controller.getContext().getString(R.string.yes))){
                    MoveToInternalProgress(controller, SDCardUtils.getExternalSdCardPath(controller.getContext()),controller.getContext().getExternalFilesDir(null).getAbsolutePath());
                }else {
                    SDCardUtils.STORAGE_PATH=null;
                    if (moveToInternalDialog != null) {
                        moveToInternalDialog.close();
                        moveToInternalDialog = null;
                    }
                }
            }
        };
        moveToInternalDialog=controller.getDialogManager().twoButtonDialog(output,controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_title), controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_internal), controller.getContext().getString(R.string.yes), controller.getContext().getString(R.string.no), AppCompatResources.getDrawable(controller.getContext(), R.drawable.global_icon_warning),true);
    }


    /**
     * Unlike the SD direction, moveToInternalDialog is used here without a null check, so the
     * method expects to be called while the confirmation dialog is open, as the yes answer
     * guarantees.
     */
    public void MoveToInternalProgress(ModulesController controller, String originFolder,String finalFolder) {

        // A main-looper Handler takes the place of controller.getMainThreadHandler, so progress
        // labels and the finishing step are still queued on the main thread in posting order.
        Handler handler = new Handler(Looper.getMainLooper());

        moveToInternalDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait)); // Initial message
        moveToInternalDialog.hideButton();




        dbInterfaceList = DB -> {
            controller.runMultiThread(() -> {

                // Move Roadbooks
                File roadbooksOrigin = new File(originFolder + "/User/Roadbooks/Imported/");
                if (roadbooksOrigin.exists() && roadbooksOrigin.listFiles() != null) {
                    File roadbookFinal = new File(finalFolder + "/User/Roadbooks/Imported/");
                    if (!roadbookFinal.exists()) roadbookFinal.mkdirs();

                    File[] roadbookFiles = roadbooksOrigin.listFiles();
                    if (roadbookFiles != null) {
                        for (File roadbookFile : roadbookFiles) {
                            handler.post(() -> { if (moveToInternalDialog != null) moveToInternalDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait) + "\nMoving: " + roadbookFile.getName()); });
                            if (StorageUtil.moveFileWithReplace(roadbookFile, roadbookFinal))
                            roadbookFile.delete();
                        }
                    }


                    String currentroadbook = controller.getPreferencesHelper().getPreferencesProfile().getString("roadbook_opened_file", "none");
                    if (!currentroadbook.equals("none")) {
                        // The opened-roadbook path is rewritten from the SD folder prefix to the
                        // internal one, the reverse of the SD direction.
                        String newroadbook = currentroadbook.replace(roadbooksOrigin.getAbsolutePath(), roadbookFinal.getAbsolutePath());
                        controller.getPreferencesHelper().getPreferencesProfile().edit().putString("roadbook_opened_file", newroadbook).apply();
                    }
                }

                // Move Recordings
                File recordingsOrigin = new File(originFolder + "/User/GPX/Recordings/");
                if (recordingsOrigin.exists() && recordingsOrigin.listFiles() != null) {
                    File recordingsFinal = new File(finalFolder + "/User/GPX/Recordings/");
                    if (!recordingsFinal.exists()) recordingsFinal.mkdirs();

                    File[] recordingFiles = recordingsOrigin.listFiles();
                    if (recordingFiles != null) {
                        for (File recordingFile : recordingFiles) {
                            handler.post(() -> {
                                if (moveToInternalDialog != null) {
                                    moveToInternalDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait) + "\nMoving: " + recordingFile.getName());
                                }
                            });
                            if (StorageUtil.moveFileWithReplace(recordingFile, recordingsFinal))
                            recordingFile.delete();
                        }
                    }
                }




                // Move Imported GPX
                File importedGPXOrigin = new File(originFolder + "/User/GPX/Imported/");
                // As in the SD direction, the database rows decide which GPX files move, and each
                // successful move updates the row's path.
                if (importedGPXOrigin.exists()) {
                    File importedGPXFinal = new File(finalFolder + "/User/GPX/Imported/");
                    if (!importedGPXFinal.exists()) importedGPXFinal.mkdirs();

                    List<EntityLoadedGPX> entityLoadedGPXList = DB.daoEntityLoadedGPX().getAllGPX();
                    if (entityLoadedGPXList != null && !entityLoadedGPXList.isEmpty()) {
                        for (EntityLoadedGPX entityLoadedGPX : entityLoadedGPXList) {
                            File gpxFile = new File(entityLoadedGPX.getPath());
                            if (gpxFile.exists()) {
                                handler.post(() -> {
                                    if (moveToInternalDialog != null) {
                                        moveToInternalDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait) + "\nMoving: " + gpxFile.getName());
                                    }
                                });
                                boolean success = StorageUtil.moveFileWithReplace(gpxFile, importedGPXFinal);
                                if (success) {
                                    gpxFile.delete();
                                    DB.daoEntityLoadedGPX().editPath(entityLoadedGPX.getPath(), importedGPXFinal + "/" + gpxFile.getName());
                                    entityLoadedGPX.setPath(importedGPXFinal + "/" + gpxFile.getName());
                                }
                            }
                        }
                    }


                }


                // Move Maps
                File mapFolderOrigin = new File(originFolder + "/Maps/");
                if (mapFolderOrigin.exists() && mapFolderOrigin.listFiles() != null) {
                    File mapFolderFinal = new File(finalFolder + "/Maps/");
                    if (!mapFolderFinal.exists()) mapFolderFinal.mkdirs();

                    File[] mapFiles = mapFolderOrigin.listFiles();
                    if (mapFiles != null) {
                        for (File mapFile : mapFiles) {
                            // Directories are skipped here too, so Maps/Routing is moved only by
                            // the routing step below.
                            if (!mapFile.isDirectory()) {
                                handler.post(() -> {
                                    if (moveToInternalDialog != null) {
                                        moveToInternalDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait) + "\nMoving: " + mapFile.getName());
                                    }
                                });
                                if (StorageUtil.moveFileWithReplace(mapFile, mapFolderFinal))
                                mapFile.delete();
                            }
                        }
                    }
                }

                // Move Routing Files
                File routingOrigin = new File(originFolder + "/Maps/Routing/");
                if (routingOrigin.exists() && routingOrigin.listFiles() != null) {
                    File routingFinal = new File(finalFolder + "/Maps/Routing/");
                    if (!routingFinal.exists()) routingFinal.mkdirs();

                    File[] routingFiles = routingOrigin.listFiles();
                    if (routingFiles != null) {
                        for (File routingFile : routingFiles) {
                            if (!routingFile.isDirectory()) {
                                handler.post(() -> {
                                    if (moveToInternalDialog != null) {
                                        moveToInternalDialog.setMessage(controller.getContext().getString(R.string.map_storage_sd_card_move_map_files_wait) + "\nMoving: " + routingFile.getName());
                                    }
                                });
                                if (StorageUtil.moveFileWithReplace(routingFile, routingFinal))
                                routingFile.delete();
                            }
                        }
                    }
                }

                // Finish and close the dialog
                handler.post(() -> {
                    if (moveToInternalDialog != null) {
                        moveToInternalDialog.close();
                        moveToInternalDialog=null;
                    }
                    // Clearing the SD flag before reading getStorageDir makes the map switch back
                    // to internal storage.
                    SDCardUtils.STORAGE_PATH = null;
                    controller.getPreferencesHelper().setUseSdCard(false);
                    controller.getStorageDir();
                    controller.getMap().updateStorageDir(controller.getStorageDir());
                });
            });
        };
        // The callback stored above runs only when the map delivers its database.
        controller.getMap().getMapDataBase(dbInterfaceList);
    }
}
