/*
 * Holds one shared SharedPreferences object and one shared editor for the app's private
 * preferences file, named from the package name plus _preferences. getPreferences and getEditor
 * open them lazily and Start reopens both eagerly. Stop drops them along with the singleton, so
 * the next getInstance builds a fresh one. Doubles are stored as their 64-bit long bit patterns.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesInstance  {

    private static volatile  PreferencesInstance sSoleInstance;


    public SharedPreferences Preferences = null;
    public SharedPreferences.Editor editor = null;


    private PreferencesInstance(){
        if (sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }
    public static PreferencesInstance getInstance() {
        if (sSoleInstance == null){ //if there is no instance available... create new one
            synchronized (PreferencesInstance.class) {
                if (sSoleInstance == null) sSoleInstance = new PreferencesInstance();
            }
        }
        return sSoleInstance;
    }
    public SharedPreferences getPreferences(Context context){
        if (Preferences == null){
            Preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        return Preferences;
    }
    public SharedPreferences.Editor getEditor(Context context){
        if (editor == null){
            editor = getPreferences(context).edit();
        }
        return editor;
    }
    public void Start(Context context){
        Preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        editor = Preferences.edit();
    }
    public void Stop(){
        Preferences = null;
        editor = null;
        sSoleInstance  = null;
    }
    /**
     * Changes are only staged on the shared editor and are written when that editor's apply or
     * commit is called. Nothing happens if no editor exists yet.
     */
    public void putDouble(final String key, final double value) {
        if (editor != null) {
            editor.putLong(key, Double.doubleToRawLongBits(value));
        }
    }
    public double getDouble( final String key, double defaultval ) {
        try {
            // Reads the long and reinterprets its bits, matching putDouble. If Preferences is
            // still null or the key holds another type, the exception is logged and defaultval is
            // returned.
            return Double.longBitsToDouble( Preferences.getLong( key, Double.doubleToLongBits( defaultval) ));
        }catch (Exception ex){
            Log.v("DMD2", ex.toString());
            return defaultval;

        }
    }
}
