/*
 * Applies one-off preference defaults on upgrade: on phones whose stored previous_app_version is
 * below 3 it sets main_left_widget_2, then stores a higher version so this runs once.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmd2launcher.R;

public class DefaultSettingsApply {

    public static void setDefaultSettings(Context context, SharedPreferences preferences)
    {
        int oldVersion=preferences.getInt("previous_app_version",0);

        if(oldVersion<3 && !context.getResources().getBoolean(R.bool.isTablet) )
        {
            //Set the second left main widget default on phones
            preferences.edit().putInt("main_left_widget_2",2).apply();
        }

        //Set new version
        preferences.edit().putInt("previous_app_version",300276).apply();
    }


}
