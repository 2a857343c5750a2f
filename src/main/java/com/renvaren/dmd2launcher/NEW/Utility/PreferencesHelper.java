/*
 * Keeps the app's settings in public static fields that any code can read without a Context. The
 * values come from the packageName + "_preferences" SharedPreferences file, the default file that
 * preference screens write to. Constructing a PreferencesHelper reloads every static field from
 * that file. After that, SettingsFragment overwrites single fields as the user changes them. The
 * getters return the shared statics, so all instances see the same values. Only selectedMenuId
 * belongs to the instance, and it is written back to the file.
 */
package com.renvaren.dmd2launcher.NEW.Utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper
{
    public static int THEME;
    public static int ACCENT_COLOR;
    public static boolean LOCK_SCREEN_ROTATION;
    /**
     * Field initializers apply only until a helper is constructed; loadInitialPreferences then
     * overwrites them. For example, this 1 becomes 2 when no value is stored.
     */
    public static int LOCKED_ORIENTATION_MODE = 1;
    public static boolean NOTIFICATIONS_POPUP = true;
    public static int NOTIFICATION_DISMISS = 1;
    public static boolean NOTIFICATIONS_LOCKS_CONTROLLER=true;
    public static boolean GROUP_BY_TAG;
    public static boolean USE_MILES;
    public static boolean USE_FAHRENHEIT;
    public static boolean SET_24H_CLOCK;
    private int selectedMenuId=0;

    private final SharedPreferences preferences;

    public PreferencesHelper(Context context)
    {
        // Uses the same file name that StaticMethods reads, so both see the same stored values.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        loadInitialPreferences();
    }


    public SharedPreferences getPreferences() {return preferences;}
    public int getTheme(){return THEME;}
    public int getAccentColor(){return ACCENT_COLOR;}
    public boolean getLockedScreenState(){return LOCK_SCREEN_ROTATION;}
    public int getLockedScreenOrientation(){return LOCKED_ORIENTATION_MODE;}
    public boolean getNotificationsState(){return NOTIFICATIONS_POPUP;}
    public int getNotificationDismiss(){return NOTIFICATION_DISMISS;}
    public boolean getNotificationLockController(){return NOTIFICATIONS_LOCKS_CONTROLLER;}
    public boolean getNotificationGroupByTag(){return GROUP_BY_TAG;}
    public boolean isClock24h(){return SET_24H_CLOCK;}
    public boolean isUseMiles(){return USE_MILES;}
    public boolean isUseFahrenheit(){return USE_FAHRENHEIT;}

    public int getSelectedMenuId(){return selectedMenuId;}


    public void setSelectedMenuId(int selectedMenuId)
    {
        this.selectedMenuId = selectedMenuId;
        // apply writes to disk in the background, while the field changes immediately, so
        // getSelectedMenuId reflects the new id at once.
        preferences.edit().putInt("main_menu_selected_id",selectedMenuId).apply();
    }

    private void loadInitialPreferences()
    {
        // List-type settings are stored as strings and parsed here. A stored value that is not
        // numeric would throw NumberFormatException and abort construction.
        THEME = Integer.parseInt(preferences.getString("color_theme", "0"));
        ACCENT_COLOR = Integer.parseInt(preferences.getString("accent_color", "0"));
        LOCK_SCREEN_ROTATION = preferences.getBoolean("lock_screen_rotation", false);
        LOCKED_ORIENTATION_MODE = Integer.parseInt(preferences.getString("locked_screen_orientation", "2"));
        NOTIFICATIONS_POPUP = preferences.getBoolean("notification_popup", true);
        // When nothing is stored, this default of 5000 replaces the field's initial 1.
        NOTIFICATION_DISMISS = Integer.parseInt(preferences.getString("notification_dismiss", "5000"));
        NOTIFICATIONS_LOCKS_CONTROLLER = preferences.getBoolean("notification_controller_lock", true);
        GROUP_BY_TAG = preferences.getBoolean("notification_group_tag", false);
        USE_MILES = preferences.getBoolean("mph", false);
        USE_FAHRENHEIT = preferences.getBoolean("fahrenheit", false);
        SET_24H_CLOCK = preferences.getBoolean("24h_clock", false);

        selectedMenuId = preferences.getInt("main_menu_selected_id", 0);
    }


}
