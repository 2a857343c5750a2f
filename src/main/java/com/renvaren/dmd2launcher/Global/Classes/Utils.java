/*
 * Static helpers for the launcher. They read a double stored as long bits in preferences, check
 * whether this app is the default home screen, copy a bundled logo asset, form a device name and
 * locate an SDMaps folder on secondary storage.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class Utils {
    /**
     * Reads the format written by PreferencesInstance.putDouble, with 0.0 as the default. A stored
     * value of another type makes getLong throw, which is logged and returns 0.0.
     */
    public static double getDouble( final SharedPreferences prefs, final String key )
    {
        try {
            return Double.longBitsToDouble( prefs.getLong( key, Double.doubleToLongBits( 0.0 ) ) );
        }catch (Exception ex){
            Log.v("DMD2", ex.toString());
            return 0.0;
        }
    }
    public static boolean isMyLauncherDefault(Context activity) {
        try {
            final PackageManager packageManager = activity.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the activity that would receive a HOME intent. A null result throws
            // NullPointerException from requireNonNull, which the SecurityException catch does not
            // cover.
            final ResolveInfo resolveInfo = Objects.requireNonNull(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
            final String currentHomePackage = resolveInfo.activityInfo.packageName;
            if (currentHomePackage != null) {
                return currentHomePackage.equals(activity.getPackageName());
            }
            return false;
        } catch (SecurityException se) {
            return false;
        }
    }

    public static void copyLogo(Activity activity, String source){
        // Writes to the same Others/logo.png path that FileHandler uses for imported images, so
        // either source replaces the other.
        String path = activity.getExternalFilesDir(null)+"/Others/logo.png";
        File baseDirectory = new File(activity.getExternalFilesDir(null)+"/Others/");
        if (!baseDirectory.exists()){
            if (!baseDirectory.mkdirs()){
                Log.v("DMD2", "Failed to create Others logo");
            }
        }
        AssetManager assetManager = activity.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try{
            in = assetManager.open(source);
            out = new FileOutputStream(path);

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
              out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();


        } catch( Exception ex ) {
            Log.v("DMD2", "Error Copy Logo File "+ex.getMessage());
        } finally {
            // Runs after the explicit closes too, so streams left open by an exception mid-copy
            // are also closed. Close errors are only logged.
            closeQuietly(in);
            closeQuietly(out);
        }
    }
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ex) {
            Log.v("DMD2", ex.toString());
        }
    }
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker, ignoring case: manufacturer "Maker" with model "maker 5"
        // gives "maker 5", while model "X5" gives "Maker X5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
    public static File getSDPath(Context context){
        File BaseDir;
        File[] storages = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is primary external storage and index 1 the first secondary volume; an entry is
        // null when that volume is unavailable. Returns the SDMaps folder there, or null when
        // there is no such volume or the folder cannot be created.
        if ( storages.length > 1 && storages[1] != null ) {
            BaseDir = new File(storages[1].getAbsolutePath()+"/SDMaps/");
            if (!BaseDir.exists()){
                if (BaseDir.mkdirs()){
                    return BaseDir;
                }else{
                    return null;
                }
            }else{
                return BaseDir;
            }
        }
        return null;
    }
}
