/*
 * Applies per-activity display settings: an activity theme chosen from a mode and a colour index,
 * and a requested screen orientation read from preferences.
 */
package com.renvaren.dmd2launcher.Utility;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.renvaren.dmd2launcher.R;

public class StaticMethods {

    /**
     * Theme 0 picks a dark style and theme 1 a light style, and any other value leaves the
     * activity's theme unchanged. For example, theme 1 with colour 2 applies LightThemeRed.
     * Activity.setTheme has to run before the activity's views are inflated to take effect.
     */
    public static void setTheme(Activity activity, int theme, int color){
        if(theme == 0){
            setDarkTheme(activity,color);
        }else if(theme == 1){
            setLightTheme(activity,color);
        }

    }
    private static void setDarkTheme(Activity activity, int color){
        // Colour indexes 0 to 6 each pick a style, and any index outside that range leaves the
        // theme as it was.
        switch (color){
            case 0: {
                activity.setTheme(R.style.DarkThemeBlue);
                break;
            }
            case 1: {
                activity.setTheme(R.style.DarkThemeDarkerBlue);
                break;
            }
            case 2: {
                activity.setTheme(R.style.DarkThemeRed);
                break;
            }
            case 3: {
                activity.setTheme(R.style.DarkThemeOrange);
                break;
            }
            case 4: {
                activity.setTheme(R.style.DarkThemeGreen);
                break;
            }
            case 5: {
                activity.setTheme(R.style.DarkThemeYellow);
                break;
            }
            case 6: {
                activity.setTheme(R.style.DarkThemePink);
                break;
            }
        }

    }
    private static void setLightTheme(Activity activity, int color){
        // This switch uses the same colour index order as the dark variant, so one stored colour
        // index maps to matching dark and light styles.
        switch (color){
            case 0: {
                activity.setTheme(R.style.LightThemeBlue);
                break;
            }
            case 1: {
                activity.setTheme(R.style.LightThemeDarkerBlue);
                break;
            }
            case 2: {
                activity.setTheme(R.style.LightThemeRed);
                break;
            }
            case 3: {
                activity.setTheme(R.style.LightThemeOrange);
                break;
            }
            case 4: {
                activity.setTheme(R.style.LightThemeGreen);
                break;
            }
            case 5: {
                activity.setTheme(R.style.LightThemeYellow);
                break;
            }
            case 6: {
                activity.setTheme(R.style.LightThemePink);
                break;
            }
        }
    }

    public static void setOrientationLock(Activity activity,SharedPreferences preferences){
        // The value is parsed without a catch, so a non-numeric stored value propagates
        // NumberFormatException to the caller.
        int state = Integer.parseInt(preferences.getString("locked_screen_orientation", "0"));
        if ( state == 1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }

        if (state == 2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            return;
        }

        if (state == 3) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        if (state == 4) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            return;
        }
        // State 0, and any value other than 1 to 4, falls through to SCREEN_ORIENTATION_SENSOR, so
        // a missing key ("0") lets the device sensor choose the orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


}
