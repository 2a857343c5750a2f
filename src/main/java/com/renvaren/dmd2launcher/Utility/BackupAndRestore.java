/*
 * Builds a zip backup of the app's shared preferences, databases and imported user files and
 * offers it through a share chooser; it also restores such an archive by unzipping it, copying
 * each section back and restarting the process. Both public methods open a progress dialog on the
 * calling thread and do the file work through modulesController.runMultiThread. Every later dialog
 * update goes back to the main looper through a Handler. The three DMDDialog fields are the only
 * shared state: each method closes any dialog still held in its field before opening a new one,
 * and every close path nulls the field.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.StorageUtil;
import com.renvaren.dmd2launcher.Utils.ZipManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupAndRestore {
    /**
     * Progress dialog of the running backup; replaced on each doBackUP call and nulled once the
     * backup finishes or fails.
     */
    private DMDDialog backupDialog=null;
    /**
     * Error dialog used both for backup failures and for bad restore archives, so showing one
     * first closes whichever is still open.
     */
    private DMDDialog badFileError=null;
    private DMDDialog restoreDialog=null;

    /**
     * Stages copies in <storage>/Backup/, zips that folder into <storage>/Backups/ under a
     * timestamp name, then hands the zip to a share chooser; any exception in the worker ends in
     * an error dialog quoting its message.
     */
    public void doBackUP(ModulesController modulesController)
    {
        if(backupDialog!=null)
        {
            backupDialog.close();
            backupDialog=null;
        }
        // The callback is empty and the button is hidden right after, so the user cannot cancel a
        // backup once it starts.
        backupDialog = modulesController.getDialogManager().progressOneButtonDialog(output ->
        {

        }, modulesController.getContext().getString(R.string.settings_backup_dialog_title), modulesController.getContext().getString(R.string.settings_backup_dialog_message), modulesController.getContext().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning), true);
        backupDialog.hideButton();


        Handler handler = new Handler(Looper.getMainLooper());

        // This update is made directly rather than through the handler, because it happens before
        // the worker is launched.
        backupDialog.setMessage("Checking directories!");

        modulesController.runMultiThread(() -> {
            try {
                // The staging folder is wiped first so files left by an earlier backup cannot end
                // up in this archive; it stays on disk after zipping and is only cleared at the
                // next backup.
                File backup = new File(modulesController.getStorageDir()+"/Backup/");
                if (backup.exists())
                    StorageUtil.deleteDir(backup);
                if (!backup.exists()) {
                    backup.mkdirs();
                }

                // Backups collects the finished archives and is not cleared here, so earlier zips
                // stay beside the new one.
                File backups = new File(modulesController.getStorageDir()+"/Backups/");
                if (!backups.exists()) {
                    backups.mkdirs();
                }

                // The folder names Preferences, Databases and UserFiles/Roadbooks, GPX, Recordings
                // are the ones doRestoreApply looks for under Backup/, so a rename here needs the
                // same rename there.
                File tPrefs = new File(backup.getAbsolutePath() + "/" + "Preferences" + "/");
                if (!tPrefs.exists()) {
                    tPrefs.mkdirs();
                }

                File tDatabases = new File(backup.getAbsolutePath() + "/" + "Databases" + "/");
                if (!tDatabases.exists()) {
                    tDatabases.mkdirs();
                }

                File tUserData = new File(backup.getAbsolutePath() + "/" + "UserFiles" + "/");
                if (!tUserData.exists()) {
                    tUserData.mkdirs();
                }

                File tRoadbook = new File(tUserData.getAbsolutePath() + "/" + "Roadbooks" + "/");
                if (!tRoadbook.exists()) {
                    tRoadbook.mkdirs();
                }

                File tGPX = new File(tUserData.getAbsolutePath() + "/" + "GPX" + "/");
                if (!tGPX.exists()) {
                    tGPX.mkdirs();
                }

                File tRecordings = new File(tUserData.getAbsolutePath() + "/" + "Recordings" + "/");
                if (!tRecordings.exists()) {
                    tRecordings.mkdirs();
                }

                // Progress values are fixed per stage (10 up to 80) rather than computed from file
                // counts, so every file in a stage shows the same percentage.
                handler.post(() -> {
                    backupDialog.setMessage("Copying preferences");
                    backupDialog.setProgress(10);
                });

                //Preferences
                File preferences[] =new File(modulesController.getContext().getDataDir()+"/shared_prefs/").listFiles();
                if(preferences!=null) {
                    for (File file : preferences) {
                        File newFile = new File(tPrefs.getAbsolutePath() + "/" + file.getName());
                        if (newFile.exists()) newFile.delete();

                        // Each post captures this iteration's file, so the message names that file
                        // even if the main thread runs it after the worker has moved on.
                        handler.post(() -> {
                            backupDialog.setMessage("Copying preferences: " + file.getName());
                            backupDialog.setProgress(20);
                        });

                        StorageUtil.copy(file, newFile);
                    }
                }


                //Databases
                File databases[] =new File(modulesController.getContext().getDataDir()+"/databases/").listFiles();
                if(databases!=null) {
                    for (File file : databases) {
                        File newFile = new File(tDatabases.getAbsolutePath() + "/" + file.getName());
                        if (newFile.exists()) newFile.delete();

                        handler.post(() -> {
                            backupDialog.setMessage("Copying database: " + file.getName());
                            backupDialog.setProgress(30);
                        });

                        StorageUtil.copy(file, newFile);
                    }
                }


                //Roadbooks
                File exhostage = modulesController.getStorageDir();
                File copyFile = new File(exhostage.getAbsolutePath()+"/User/Roadbooks/Imported/");
                File files[] = copyFile.listFiles();
                if(files!=null) {
                    for (File file : files) {
                        File newFile = new File(tRoadbook.getAbsolutePath() + "/" + file.getName());
                        if (newFile.exists()) newFile.delete();

                        handler.post(() -> {
                            backupDialog.setMessage("Copying Roadbook file: " + file.getName());
                            backupDialog.setProgress(40);
                        });

                        StorageUtil.copy(file, newFile);
                    }
                }

                //GPX files
                copyFile = new File(exhostage.getAbsolutePath()+"/User/GPX/Imported/");
                files = copyFile.listFiles();
                if(files!=null) {
                    for (File file : files) {
                        File newFile = new File(tGPX.getAbsolutePath() + "/" + file.getName());
                        if (newFile.exists()) newFile.delete();

                        handler.post(() -> {
                            backupDialog.setMessage("Copying GPX file: " + file.getName());
                            backupDialog.setProgress(50);
                        });

                        StorageUtil.copy(file, newFile);
                    }
                }

                //GPX recordings
                copyFile = new File(exhostage.getAbsolutePath()+"/User/GPX/Recordings/");
                files = copyFile.listFiles();
                if(files!=null) {
                    for (File file : files) {
                        File newFile = new File(tRecordings.getAbsolutePath() + "/" + file.getName());
                        if (newFile.exists()) newFile.delete();

                        handler.post(() -> {
                            backupDialog.setMessage("Copying GPX user recording: " + file.getName());
                            backupDialog.setProgress(60);
                        });

                        StorageUtil.copy(file, newFile);
                    }
                }




                handler.post(() -> {
                    backupDialog.setMessage("Compressing to Zip file");
                    backupDialog.setProgress(80);
                });

                // Get the current date and time
                String pattern = "yyyy_MM_dd_HH-mm-ss";
                // The pattern yyyy_MM_dd_HH-mm-ss gives names that sort by time to the second; a
                // second backup within the same second replaces the first through the delete
                // below.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                String currentDateAndTime = simpleDateFormat.format(new Date());

                File output=new File(backups+"/"+currentDateAndTime+".zip");
                if(output.exists()) output.delete();
                // zipFileAtPath reports failure by returning false, which is turned into an
                // IOException so the catch below shows the same error dialog as any other failure.
                if (!ZipManager.zipFileAtPath(backup.getAbsolutePath(),output.getAbsolutePath())) throw new IOException("Cannot write " + output.getName());








                // Runs on the main thread; the dialog field is nulled before the share flow so a
                // later doBackUP does not try to close a dialog that is already gone.
                handler.post(() -> {
                    if(backupDialog!=null) {
                        backupDialog.close();
                        backupDialog = null;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider entry whose paths include the Backups folder; getUriForFile
                    // throws if the file lies outside them.
                    Uri fileUri = FileProvider.getUriForFile(modulesController.getContext(), modulesController.getContext().getPackageName() + ".provider", output);

                    // A wildcard MIME type lets any app that accepts a stream appear in the
                    // chooser.
                    shareIntent.setType("*/*");

                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    Intent chooser = Intent.createChooser(shareIntent, modulesController.getContext().getString(R.string.share_file_with));
                    // Each activity that resolves the chooser intent is granted read and write
                    // access to the URI, since the target the user picks is not known in advance.
                    List<ResolveInfo> resInfoList = modulesController.getContext().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        modulesController.getContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    modulesController.getContext().startActivity(chooser);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if(backupDialog!=null) {
                        backupDialog.close();
                        backupDialog = null;
                    }

                    if (badFileError != null) {
                        badFileError.close();
                        badFileError = null;
                    }

                    // Dismissing the error dialog only closes and clears it; no retry is offered.
                    dialogOutput outputDialog = s -> {
                        if (badFileError != null) {
                            badFileError.close();
                            badFileError = null;
                        }
                    };

                    badFileError = modulesController.getDialogManager().oneButtonDialog(outputDialog, modulesController.getContext().getString(R.string.settings_backup_dialog_title), "Backup failed: " + e.getMessage(), modulesController.getContext().getString(R.string.ok), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning), true);
                });
            }
        });


    }


    /**
     * Expects the archive at <storage>/Backups/restore.zip and unpacks it into Backups/Restore/.
     * When a Backup/ folder with a Preferences section is found, it copies each section back into
     * the data directory and user folders, flags downloaded maps for reset and restarts the app
     * after three seconds.
     */
    public void doRestoreApply(ModulesController modulesController)
    {
        if(restoreDialog!=null)
        {
            restoreDialog.close();
            restoreDialog=null;
        }
        restoreDialog = modulesController.getDialogManager().progressOneButtonDialog(output ->
        {

        }, modulesController.getContext().getString(R.string.settings_restore_dialog_title), modulesController.getContext().getString(R.string.settings_restore_dialog_message), modulesController.getContext().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning), true);
        // As in doBackUP, the button is hidden so the restore runs to its end or to an error.
        restoreDialog.hideButton();


        Handler handler = new Handler(Looper.getMainLooper());

        modulesController.runMultiThread(() -> {
            try {

                File exhostage = modulesController.getStorageDir();
                File backups = new File(exhostage.getAbsolutePath()+"/Backups/");
                if (!backups.exists())
                    backups.mkdirs();

                // The extraction folder is emptied first so files from an earlier archive cannot
                // mix into this restore.
                File restoreDir = new File(exhostage.getAbsolutePath()+"/Backups/Restore/");
                if (restoreDir.exists())
                    StorageUtil.deleteDir(restoreDir);
                if (!restoreDir.exists())
                    restoreDir.mkdirs();

                handler.post(() -> {
                    restoreDialog.setMessage("Starting to unzip file...");
                    restoreDialog.setProgress(20);
                });
                //unzip the files
                File selectedFile = new File(backups.getAbsolutePath() + "/restore.zip");
                ZipManager.unzip(selectedFile,restoreDir);
                // The archive is deleted as soon as unzip returns, whether or not it held a usable
                // backup; if unzip throws, the catch skips this line and the file stays.
                new File(backups.getAbsolutePath() + "/restore.zip").delete();


                // An archive counts as valid only if it unpacks to a top-level Backup folder, the
                // name of the staging folder that doBackUP zips.
                File restoreFile = new File(exhostage.getAbsolutePath()+"/Backups/Restore/Backup/");
                if(restoreFile.exists())
                {
                    // The controller is paused on the main thread before anything is overwritten;
                    // this post is not awaited, so the copies below may start before onPause runs.
                    handler.post(modulesController::onPause);

                    // Start to copy over files
                    File tRestorePrefs = new File(restoreFile.getAbsolutePath()+"/"+"Preferences"+"/");
                    File tRestoreFiles[] = tRestorePrefs.listFiles();
                    // All later sections are nested inside this check, so an archive without a
                    // readable Preferences folder restores nothing and gets the bad-file dialog
                    // instead.
                    if(tRestorePrefs.exists() && tRestoreFiles!=null)
                    {
                        //Preferences
                        File preferences = new File(modulesController.getContext().getDataDir()+"/shared_prefs/");
                        if(!preferences.exists())
                            preferences.mkdirs();

                        for (File file : tRestoreFiles) {
                            // Any file whose name contains preferences_transition is skipped, so
                            // the _preferences_transition file written after the copies is not
                            // replaced by the one in the archive.
                            if(file.getName().contains("preferences_transition")) continue;
                            File newFile=new File(preferences.getAbsolutePath()+"/"+file.getName());
                            if(newFile.exists())
                                newFile.delete();

                            handler.post(() -> {
                                restoreDialog.setMessage("Restoring preferences file: "+file.getName());
                                restoreDialog.setProgress(30);
                            });
                            StorageUtil.copy(file,newFile);
                        }


                        //Databases
                        File tRestoreDBs = new File(restoreFile.getAbsolutePath()+"/"+"Databases"+"/");
                        File tRestoreDBsFiles[] = tRestoreDBs.listFiles();
                        if(tRestoreDBs.exists() && tRestoreDBsFiles!=null)
                        {
                            // The databases folder is created if absent so the copies have a
                            // target even on a device that has not opened a database yet.
                            File databases = new File(modulesController.getContext().getDataDir()+"/databases/");
                            if(!databases.exists())
                                databases.mkdirs();

                            for (File file : tRestoreDBsFiles) {
                                File newFile=new File(databases.getAbsolutePath()+"/"+file.getName());
                                if(newFile.exists())
                                    newFile.delete();

                                handler.post(() -> {
                                    restoreDialog.setMessage("Restoring database file: "+file.getName());
                                    restoreDialog.setProgress(40);
                                });
                                // The existing target was already deleted above, so a database
                                // whose name contains dmd2_downloader is removed from the device
                                // and not replaced from the archive.
                                if(!file.getName().contains("dmd2_downloader"))
                                    StorageUtil.copy(file,newFile);
                            }
                        }



                        //User files restore
                        //Roadbooks
                        File tRestoreRoadbooks = new File(restoreFile.getAbsolutePath()+"/UserFiles/Roadbooks/");
                        File tRestoreRoadbooksFiles[] = tRestoreRoadbooks.listFiles();
                        // Restored roadbooks and GPX files go back into the Imported folders they
                        // were taken from; existing files with other names are kept, same-named
                        // ones are overwritten.
                        if(tRestoreRoadbooks.exists() && tRestoreRoadbooksFiles!=null)
                        {
                            File roadbooks = new File(exhostage.getAbsolutePath()+"/User/Roadbooks/Imported/");
                            if(!roadbooks.exists())
                                roadbooks.mkdirs();

                            for (File file : tRestoreRoadbooksFiles) {
                                File newFile=new File(roadbooks.getAbsolutePath()+"/"+file.getName());
                                if(newFile.exists())
                                    newFile.delete();


                                handler.post(() -> {
                                    restoreDialog.setMessage("Restoring Roadbook file: "+file.getName());
                                    restoreDialog.setProgress(50);
                                });
                                StorageUtil.copy(file,newFile);
                            }
                        }


                        //GPX Files
                        File tRestoreGPXFiles = new File(restoreFile.getAbsolutePath()+"/UserFiles/GPX/");
                        File tRestoreGPXs[] = tRestoreGPXFiles.listFiles();
                        if(tRestoreGPXFiles.exists() && tRestoreGPXs!=null)
                        {
                            File gpxFiles = new File(exhostage.getAbsolutePath()+"/User/GPX/Imported/");
                            if(!gpxFiles.exists())
                                gpxFiles.mkdirs();

                            for (File file : tRestoreGPXs) {
                                File newFile=new File(gpxFiles.getAbsolutePath()+"/"+file.getName());
                                if(newFile.exists())
                                    newFile.delete();


                                handler.post(() -> {
                                    restoreDialog.setMessage("Restoring GPX file: "+file.getName());
                                    restoreDialog.setProgress(50);
                                });
                                StorageUtil.copy(file,newFile);
                            }
                        }


                        //GPX Recordings
                        File tRestoreRecording = new File(restoreFile.getAbsolutePath()+"/UserFiles/Recordings/");
                        // Recordings return to User/GPX/Recordings, the folder doBackUP read them
                        // from.
                        File tRestoreRecordingFiles[] = tRestoreRecording.listFiles();
                        if(tRestoreRecording.exists() && tRestoreRecordingFiles!=null)
                        {
                            File gpxFiles = new File(exhostage.getAbsolutePath()+"/User/GPX/Recordings/");
                            if(!gpxFiles.exists())
                                gpxFiles.mkdirs();

                            for (File file : tRestoreRecordingFiles) {
                                File newFile=new File(gpxFiles.getAbsolutePath()+"/"+file.getName());
                                if(newFile.exists())
                                    newFile.delete();


                                handler.post(() -> {
                                    restoreDialog.setMessage("Restoring GPX recording file: "+file.getName());
                                    restoreDialog.setProgress(60);
                                });
                                StorageUtil.copy(file,newFile);
                            }
                        }


                        handler.post(() -> {
                            restoreDialog.setMessage("Cleaning up... closing app soon");
                            restoreDialog.setProgress(80);
                        });
                        //Remove the extracted restore files, then restart the app
                        StorageUtil.deleteDir(new File(modulesController.getStorageDir()+"/Backups/Restore/"));

                        //Restore Downloaded Maps to Default
                        SharedPreferences transitionPreferences=modulesController.getContext().getSharedPreferences("_preferences_transition", Context.MODE_PRIVATE);
                        SharedPreferences.Editor transitionEditor=transitionPreferences.edit();
                        transitionEditor.putBoolean("restore_reset_downloadedmaps",true);
                        // apply writes asynchronously; the three-second delay before System.exit
                        // leaves it time to reach disk.
                        transitionEditor.apply();

                        // Runs on the main thread after 3000 ms so the cleanup message stays
                        // visible before the restart.
                        handler.postDelayed(() -> {
                            if(restoreDialog!=null) {
                                restoreDialog.close();
                                restoreDialog = null;
                            }


                            Intent i = modulesController.getContext().getPackageManager()
                                    .getLaunchIntentForPackage( modulesController.getContext().getPackageName() );
                            if (i != null) {
                                ComponentName c = i.getComponent();
                                // makeRestartActivityTask clears the task and starts the launcher
                                // activity fresh, and System.exit then ends the process so
                                // preferences and databases load from the restored files; with no
                                // launch intent the dialog just closes and the app keeps running.
                                Intent mainIntent = Intent.makeRestartActivityTask( c );
                                mainIntent.setPackage( modulesController.getContext().getPackageName() );

                                modulesController.getContext().startActivity( mainIntent );
                                System.exit( 0 );
                            }
                        }, 3000);
                    } else {
                        // Reached when Backup/ exists but its Preferences folder is missing or
                        // unreadable.
                        handler.post(() ->
                        {
                            if (restoreDialog != null) {
                                restoreDialog.close();
                                restoreDialog = null;
                            }

                            if (badFileError != null) {
                                badFileError.close();
                                badFileError = null;
                            }

                            dialogOutput outputDialog = s -> {
                                if (badFileError != null) {
                                    badFileError.close();
                                    badFileError = null;
                                }
                            };

                            badFileError = modulesController.getDialogManager().oneButtonDialog(outputDialog, modulesController.getContext().getString(R.string.settings_backup_bad_file_title), modulesController.getContext().getString(R.string.settings_backup_bad_file_message), modulesController.getContext().getString(R.string.ok), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning), true);
                        });
                    }
                }
                else
                {
                    // Reached when the archive did not unpack to a Backup folder.
                    handler.post(() ->
                    {
                        if (restoreDialog != null) {
                            restoreDialog.close();
                            restoreDialog = null;
                        }

                        if (badFileError != null) {
                            badFileError.close();
                            badFileError = null;
                        }

                        dialogOutput outputDialog = s -> {
                            if (badFileError != null) {
                                badFileError.close();
                                badFileError = null;
                            }
                        };

                        badFileError = modulesController.getDialogManager().oneButtonDialog(outputDialog, modulesController.getContext().getString(R.string.settings_backup_bad_file_title), modulesController.getContext().getString(R.string.settings_backup_bad_file_message), modulesController.getContext().getString(R.string.ok), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning), true);
                    });
                }

            } catch (Exception e)
            {
                // Failures here are only logged at verbose level and the progress dialog closed;
                // no error dialog is shown to the user.
                Log.v("MapDownloadsReset","Exception: "+e.getMessage());
                handler.post(() -> {
                    if(restoreDialog!=null) {
                        restoreDialog.close();
                        restoreDialog = null;
                    }
                });
            }
        });

    }
}
