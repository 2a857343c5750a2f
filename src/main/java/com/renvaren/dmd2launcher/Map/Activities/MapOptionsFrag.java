/*
 * Shows the map preference screen, whose SD-card switch offers to move map files between the app's
 * external files folder and the SD card's Maps folder. Turning the switch on checks that the
 * card's Maps folder exists or can be created, looks for movable files in internal storage and
 * asks whether to move them. Turning it off does the same in reverse. MoveFiles copies each file
 * on a background thread, showing progress in a dialog on the UI thread, then deletes the source.
 * Files whose names contain "Cache" or "world.map" are never counted or moved.
 */
package com.renvaren.dmd2launcher.Map.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.renvaren.dmd2_utils.Conversions;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MapOptionsFrag extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // findPreference returns null when the XML has no preference with that key, so the
        // listener is only attached when the switch exists.
        setPreferencesFromResource(R.xml.map_options, rootKey);
        SwitchPreferenceCompat ButtonSdcard = findPreference("use_sd_for_maps");
        if(ButtonSdcard != null){
            ButtonSdcard.setOnPreferenceChangeListener((preference, newValue) -> {
                // newValue is the value the switch is about to take, compared here through its
                // string form.
                if(newValue.toString().equals("true")){
                    // A null SDMapsPath means no card location is known, which leads to the
                    // no-SD-card dialog in the else branch.
                    if(MainActivity.SDMapsPath != null){
                        File TempDir = new File(MainActivity.SDMapsPath.getAbsolutePath()+"/Maps/");
                        // The Maps folder is created if it is missing. Only when it neither exists
                        // nor can be made is the SD error dialog shown.
                        if(TempDir.exists() || TempDir.mkdirs()){

                            // Both paths end in "/Maps/" because MoveFiles appends bare file names
                            // to the destination.
                            String SDPath =  MainActivity.SDMapsPath.getAbsolutePath()+"/Maps/";
                            String InternalPath = requireActivity().getExternalFilesDir(null)+"/Maps/";

                            boolean Files = false;
                            File directory = new File(InternalPath);
                            File[] files = directory.listFiles();
                            if (files != null){
                                for (File file : files) {
                                    // Matching uses contains, so "world.map", "MapCache" and
                                    // "Cache_01" are all ignored. A file such as "europe.map" is
                                    // enough to make Files true.
                                    if ((!file.getName().contains("Cache")) && (!file.getName().contains("world.map"))){
                                        Log.d("Files", "FileName:" + file.getName());
                                        Files = true;
                                    }
                                }
                            }


                            if(Files){
                                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                builder.setTitle(R.string.move_files_to_sdcard);
                                // Yes moves from internal storage to the card. No leaves the files
                                // where they are, but the switch still changes.
                                builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> MoveFiles(InternalPath,SDPath));
                                builder.setNegativeButton(R.string.no, (dialog, id) -> {

                                    // User cancelled the dialog
                                });
                                AlertDialog alertDialog =  builder.create();;
                                Window window = alertDialog.getWindow();
                                // FLAG_NOT_FOCUSABLE stops the dialog window from taking input
                                // focus. The same setup is repeated for every dialog in this
                                // class.
                                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                alertDialog.show();
                            }
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                            builder.setTitle(R.string.sd_card_error);
                            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {

                            });
                            AlertDialog alertDialog =  builder.create();;
                            Window window = alertDialog.getWindow();
                            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            alertDialog.show();
                        }
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(R.string.no_sd_card_error);
                        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {

                        });
                        AlertDialog alertDialog =  builder.create();;
                        Window window = alertDialog.getWindow();
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        alertDialog.show();
                    }
                }else{
                    // When switching off, nothing is offered unless the card path is known and
                    // still exists. Otherwise the switch simply turns off.
                    if(MainActivity.SDMapsPath != null){
                        if(MainActivity.SDMapsPath.exists()){
                            String SDPath = MainActivity.SDMapsPath.getAbsolutePath() + "/Maps/";
                            String InternalPath = requireActivity().getExternalFilesDir(null) + "/Maps/";
                            boolean Files = false;
                            File directory = new File(SDPath);
                            File[] files = directory.listFiles();
                            if (files != null) {
                                for (File file : files) {
                                    if ((!file.getName().contains("Cache")) && (!file.getName().contains("world.map"))) {
                                        Log.d("Files", "FileName:" + file.getName());
                                        Files = true;
                                    }
                                }
                            }
                            if (Files) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                builder.setTitle(R.string.move_files_to_internal_memory);
                                // The reverse direction: the card's Maps folder is the source and
                                // internal storage is the target.
                                builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> MoveFiles(SDPath, InternalPath));
                                builder.setNegativeButton(R.string.no, (dialog, id) -> {

                                    // User cancelled the dialog
                                });
                                AlertDialog alertDialog = builder.create();

                                Window window = alertDialog.getWindow();
                                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                alertDialog.show();
                            }
                        }


                    }




                }



                // Returning true accepts the new value in every branch, including the error
                // dialogs.
                return true;
            });
        }

    }

    /**
     * From and To must end with a path separator, because file names are appended to To directly.
     */
    private void MoveFiles(String From, String To){
        List<File> Files = new ArrayList<>();
        File directory = new File(From);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if((!file.getName().contains("Cache")) && (!file.getName().contains("world.map"))){
                    Log.d("Files", "FileName:" + file.getName());
                    Files.add(file);
                }
            }
        }

        // With no movable files, no dialog is shown and no thread starts.
        if(Files.size()>0){
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.moving_files_dialog_title);

            // Add action buttons
            builder.setNegativeButton(R.string.hide,(dialog, id) -> dialog.dismiss());






            AlertDialog alertDialog =  builder.create();;
            Window window = alertDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.show();



            // The thread works through the list head first. Each pass removes index 0, whether the
            // copy succeeded or failed, so the loop always ends.
            Thread ThreadQueue = new Thread(() ->{

                while (Files.size()>0){
                    try{
                            String strFilePath = Files.get(0).toString();
                            // Everything after the last "/" is the file name shown in the progress
                            // title.
                            String strMapName = strFilePath.substring(strFilePath.lastIndexOf("/") + 1);

                            // The destination is To plus the source's name. FileOutputStream
                            // overwrites any existing file of that name.
                            File InputFile = new File(To + Files.get(0).getName());
                            try (InputStream in = new FileInputStream(Files.get(0));
                                 OutputStream out = new FileOutputStream(InputFile)) {
                            //initial write lenght
                            long write = 0;
                            //Total file length
                            long filelenght =  Files.get(0).length();
                            //transfer buffer
                            byte[] buffer = new byte[12096];
                            int lenght;
                            int count = 0;
                            //Copy map file to destination
                            while ((lenght = in.read(buffer)) != -1) {
                                //update total write count
                                write += lenght;
                                count++;
                                //only update every 200 buffers
                                if(count>200) {
                                    count = 0;
                                    // The running total is copied into a final local so the UI
                                    // lambda can capture it.
                                    final long Write = write;
                                    requireActivity().runOnUiThread(() -> {
                                        if(alertDialog.isShowing()){
                                                // The multiplication comes before the division to
                                                // keep integer precision. For example, 5,000,000
                                                // written of 20,000,000 gives 500,000,000 /
                                                // 20,000,000 = 25%.
                                                alertDialog.setTitle(getResources().getString(R.string.moving_map_file)+" - "+strMapName+" "+(int) ((Write * 100) / filelenght) + "% "+getResources().getString(R.string.moving_map_of)+" " + Conversions.bytes2String(filelenght));
                                        }
                                    });
                                }
                                out.write(buffer, 0, lenght);
                            }

                            in.close();
                            out.close();
                            }
                            //Delete file
                        if (!Files.get(0).delete()) {
                            Log.v("DMD2", "Failed to delete map file: "+Files.get(0).getName());
                        }

                        Files.remove(0);
                    }catch(Exception e){
                        e.printStackTrace();
                        //skip the failed file so the queue keeps moving
                        Files.remove(0);
                    }
                }
                //Hides dialog
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() ->{
                    if(alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                });
            });
            ThreadQueue.start();

        }





    }



}
