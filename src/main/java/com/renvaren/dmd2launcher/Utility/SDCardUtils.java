/*
 * Chooses the directory where the app keeps its files, either a removable app-specific directory
 * or the default external files directory. isStorageOk resolves the path and caches it in
 * STORAGE_PATH, and from then on getStorageDir returns that cached path.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class SDCardUtils {
    /**
     * The path is shared by every thread, and once it is set getStorageDir returns it without
     * checking useSD.
     */
    public static volatile String STORAGE_PATH = null;

    public static String getExternalSdCardPath(Context context) {

        File[] files = context.getExternalFilesDirs(null);

       for (File file : files){
           if(file==null){
               continue;
           }
           if(file.getAbsolutePath()==null){
               continue;
           }
           // Paths on emulated primary storage are skipped, so the first remaining directory is
           // treated as the SD card.
           if(file.getAbsolutePath().contains("/storage/emulated/")){
               continue;
           }
           // The returned path ends with "/", while the fallback that isStorageOk caches has no
           // trailing slash.
           return file.getAbsolutePath()+"/";
       }
        return null;
    }

    public static boolean isStorageOk(Context context,SharedPreferences preferences) {
        if(preferences!=null) {
            if (preferences.getBoolean("use_sd_card_storage", false)) {
                String path = getExternalSdCardPath(context);
                // The path is cached before the null check, so a missing card resets the cache to
                // null.
                STORAGE_PATH = path;
                if (path == null) {
                    return false;
                }
                File dir = new File(path);
                if (!dir.exists()) {
                    return dir.mkdir();
                }
                return true;
            }
        }
        File dir = context.getExternalFilesDir(null);
        if(dir!=null) {
            if (dir.exists()) {
                STORAGE_PATH = dir.getAbsolutePath();
            }
        }
        // This returns true even when getExternalFilesDir gives null and nothing is cached.
        return true;
    }

    public static File getStorageDir(Context context, boolean useSD){
        if(STORAGE_PATH!=null){
            return new File(STORAGE_PATH);
        }

        if(useSD){
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.R){
                // On Android 11 (API level R) and newer, the SD path is used only when all-files
                // access has been granted.
                if(!Environment.isExternalStorageManager()){
                    return null;
                }
            }

            String path = getExternalSdCardPath(context);
            if(path == null){
                return null;
            }
            File file = new File(getExternalSdCardPath(context));
            if(file.exists()){
                return file;
            }else{
                if(file.mkdirs()){
                    return file;
                }else{
                    return null;
                }
            }

        }else{
            return context.getExternalFilesDir(null);
        }
    }
}
