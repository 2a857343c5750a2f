/*
 * Stateless helpers that apply appearance settings to an Activity. setTheme picks a dark or light
 * family, either from the given arguments or from the stored color_theme and accent_color strings.
 * Selection 2 follows the system night mode. It then applies one of seven accent styles, may
 * recreate the activity, and returns true for the dark outcomes. The two orientation helpers map
 * modes 1 to 4 onto portrait, landscape, reverse portrait and reverse landscape. One reads the
 * stored values; the other takes them as arguments, so callers can apply a change that is not yet
 * read back from storage.
 */
package com.renvaren.dmd2launcher.NEW.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.renvaren.dmd2launcher.R;

public class StaticMethods
{
    //Static methods for setting theme.
    public static boolean setTheme(Activity context, boolean shouldRecreate, boolean customSettings, int themeSelection, int whiteColor)
    {
        // When customSettings is false, the themeSelection and whiteColor arguments are discarded
        // and replaced by the stored values, which default to 0 (dark, first accent).
        // Activity.setTheme only affects views inflated afterwards, which is why callers may ask
        // for recreate.
        if (!customSettings)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            themeSelection = Integer.parseInt(sharedPreferences.getString("color_theme", "0"));
            whiteColor = Integer.parseInt(sharedPreferences.getString("accent_color", "0"));
        }
        //Themes
        if (themeSelection == 0)
        {
            setDarkTheme(context, whiteColor);
            if (shouldRecreate)
            {
                context.recreate();
            }
            // true reports that a dark theme was applied; the light branches return false.
            return true;
        }
        else if (themeSelection == 1)
        {
            setLightTheme(context, whiteColor);
            if (shouldRecreate)
            {
                context.recreate();
            }
            return false;
        }
        else if (themeSelection == 2) //Android
        {
            // The mask keeps only the night bits of uiMode. For example, 0x21 & 0x30 gives 0x20,
            // which is UI_MODE_NIGHT_YES, so the dark family is applied.
            int currentNightMode = context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode)
            {
                case Configuration.UI_MODE_NIGHT_NO:
                {
                    setLightTheme(context, whiteColor);
                    if (shouldRecreate)
                    {
                        context.recreate();
                    }
                    return false;
                }

                case Configuration.UI_MODE_NIGHT_YES:
                {
                    setDarkTheme(context, whiteColor);
                    if (shouldRecreate)
                    {
                        context.recreate();
                    }
                    return true;
                }

                default:
                    // An undefined night mode sets no theme, does not recreate, and reports dark,
                    // as does any themeSelection other than 0, 1 or 2.
                    return true;
            }
        }
        else
            return true;
    }

    private static void setDarkTheme(Activity context, int colour)
    {
        // Accent values 0 to 6 each pick a style; any other value sets nothing, leaving the
        // activity's current theme.
        switch (colour)
        {
            case 0:
                context.setTheme(R.style.DarkThemeBlue);
                break;
            case 1:
                context.setTheme(R.style.DarkThemeDarkerBlue);
                break;
            case 2:
                context.setTheme(R.style.DarkThemeRed);
                break;
            case 3:
                context.setTheme(R.style.DarkThemeOrange);
                break;
            case 4:
                context.setTheme(R.style.DarkThemeGreen);
                break;
            case 5:
                context.setTheme(R.style.DarkThemeYellow);
                break;
            case 6:
                context.setTheme(R.style.DarkThemePink);
                break;
        }
    }


    private static void setLightTheme(Activity context, int colour)
    {
        // Uses the same accent numbering as setDarkTheme, so one stored accent value maps to the
        // matching style in either family.
        switch (colour)
        {
            case 0:
                context.setTheme(R.style.LightThemeBlue);
                break;
            case 1:
                context.setTheme(R.style.LightThemeDarkerBlue);
                break;
            case 2:
                context.setTheme(R.style.LightThemeRed);
                break;
            case 3:
                context.setTheme(R.style.LightThemeOrange);
                break;
            case 4:
                context.setTheme(R.style.LightThemeGreen);
                break;
            case 5:
                context.setTheme(R.style.LightThemeYellow);
                break;
            case 6:
                context.setTheme(R.style.LightThemePink);
                break;
        }
    }


    public static void setOrientationLock(Activity context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Uses the same keys and defaults as PreferencesHelper, so an unset orientation means mode
        // 2, landscape.
        boolean lockScreenRotation = sharedPreferences.getBoolean("lock_screen_rotation",false);
        // When the lock is off, nothing is called, so any orientation requested earlier stays in
        // effect; setOrientationLockByValue resets it instead.
        if(lockScreenRotation)
        {
            int lockedOrientationMode = Integer.parseInt(sharedPreferences.getString("locked_screen_orientation", "2"));
            if(lockedOrientationMode==1)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else if(lockedOrientationMode==2)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if (lockedOrientationMode==3)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            else if(lockedOrientationMode==4)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

    public static void setOrientationLockByValue(Activity context,boolean lockScreenRotation,int lockedOrientationMode)
    {
        // With the lock on, a mode outside 1 to 4 changes nothing, and the previously requested
        // orientation remains.
        if(lockScreenRotation)
        {
            if(lockedOrientationMode==1)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else if(lockedOrientationMode==2)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if (lockedOrientationMode==3)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            else if(lockedOrientationMode==4)
            {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
        else
        {
            // Unspecified hands the choice back to the system, releasing an earlier lock.
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }



}
