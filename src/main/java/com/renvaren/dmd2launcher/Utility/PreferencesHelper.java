/*
 * Reads and writes the launcher's user settings through two SharedPreferences stores: a profile
 * store that holds almost every key, and a base store that is used only for the SD-card flag. Each
 * getter reads one key and supplies its own default when the key is absent. Settings kept as
 * strings are parsed to int, and when parsing fails the getter returns the same value as its
 * default. Setters use edit().apply(), so the new value can be read back at once while the disk
 * write happens in the background. The controller sections pair a function id with a key code for
 * each numbered slot.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.SharedPreferences;
import android.view.KeyEvent;

public class PreferencesHelper {

    /**
     * Backing store for every key in this class except the SD-card flag, which is also mirrored
     * into basePreferences.
     */
    private final SharedPreferences profilePreferences;
    /**
     * The only getter that reads this store is getUseSdCard, and the only setter that writes it is
     * setUseSdCard.
     */
    private final SharedPreferences basePreferences;

    /**
     * Neither store is checked for null here, so a null store only fails later, when a getter or
     * setter first uses it.
     */
    public PreferencesHelper(SharedPreferences profilePreferences, SharedPreferences basePreferences) {
        this.profilePreferences = profilePreferences;
        this.basePreferences = basePreferences;
    }

    /**
     * Exposes the raw profile store so callers can read keys that have no typed getter, or
     * register listeners on it.
     */
    public SharedPreferences getPreferencesProfile() {
        return profilePreferences;
    }
    public SharedPreferences getPreferencesBase() {
        return basePreferences;
    }



    public int getTheme(){
        try{
            // The theme is stored as a string and parsed here, so "1" gives 1, while a missing key
            // parses the default "0"; StaticMethods.setTheme acts only on 0 or 1.
            return Integer.parseInt(profilePreferences.getString("color_theme", "0"));
        }catch (NumberFormatException ignored){
            return 0;
        }
    }
    public boolean getRunAsService(){
        return profilePreferences.getBoolean("dmd_run_as_service",false);
    }
    public boolean getBetaUpdates(){
        return profilePreferences.getBoolean("update_beta_channel",false);
    }
    public boolean getUseCalculatedFuelLevel(){
        return profilePreferences.getBoolean("calculated_fuel_level",false);
    }
    public boolean getAutoTripReset() {
        return profilePreferences.getBoolean("trip_auto_reset",false);
    }

    public int getAutoTripResetTime(){
        try{
            // The value is parsed from a string, so "12" gives 12; the number is passed through as
            // is, with no range check, so zero or negative values reach the caller.
            return Integer.parseInt(profilePreferences.getString("trip_auto_reset_time", "24"));
        }catch (NumberFormatException ignored){
            // If parsing fails, the fallback of 24 matches the default string, so a corrupt entry
            // and a missing entry behave the same.
            return 24;
        }
    }
    public boolean getHideTopStatusBarOnLock() {
        return profilePreferences.getBoolean("lock_hides_top_status_bar", false);
    }
    public boolean getHideBottomMenuOnLock() {
        // The profile store is never read here, so this getter returns true whatever the user has
        // set.
        return true;
    }
    public boolean getAutoLockOnMove() {
        return profilePreferences.getBoolean("map_lock_on_move", false);
    }
    public boolean getAutoUnlockOnStop() {
        return profilePreferences.getBoolean("map_unlock_on_stop", false);
    }

    public boolean getNotificationsState(){
        // Unlike most flags in this class, this one defaults to true, so popups are on until the
        // user turns them off.
        return profilePreferences.getBoolean("notification_popup",true);
    }
    public int getNotificationDismissMode(){
        try{
            // The stored string is parsed as an int, and when the key is missing the result is
            // 5000; a non-numeric value also falls back to 5000.
            return Integer.parseInt(profilePreferences.getString("notification_dismiss", "5000"));
        }catch (NumberFormatException ignored){
            return 5000;
        }
    }

    public boolean getNotificationRemoteBlink(){
        return profilePreferences.getBoolean("notification_remote_blink", true);
    }
    public boolean isClock24h() {
        return profilePreferences.getBoolean("24h_clock",false);
    }
    public boolean isUseFahrenheit(){
        return profilePreferences.getBoolean("fahrenheit",false);
    }
    public boolean isUsePsi(){
        return profilePreferences.getBoolean("psi",false);
    }
    public boolean getUseMiles(){
        return profilePreferences.getBoolean("mph",false);
    }
    public boolean getUseMPG(){
        return profilePreferences.getBoolean("mpg",false);
    }

    public boolean getAppHideFilterState(){
        return profilePreferences.getBoolean("hide_apps_enable",false);
    }
    public int getAppSortingMode(){
        try{
            // Parsed from a string, with 0 returned when the key is missing or the value is
            // non-numeric; the same pattern is used for the sorting direction below.
            return Integer.parseInt(profilePreferences.getString("apps_view_sorting", "0"));
        }catch (NumberFormatException ignored){
            return 0;
        }
    }

    public int getAppSortingDirection(){
        try{
            return Integer.parseInt(profilePreferences.getString("apps_view_sorting_direction", "0"));
        }catch (NumberFormatException ignored){
            return 0;
        }
    }
    public int getSelectedMenuId(){
        // This key is stored as a real int, unlike the string-parsed settings above, so
        // SharedPreferences.getInt throws ClassCastException if a string was ever written under
        // this key.
        return profilePreferences.getInt("main_menu_selected_id",0);
    }
    public void setSelectedMenuId(int menuId){
        // apply() updates the in-memory value right away, so a getSelectedMenuId call made
        // straight after this one already sees menuId.
        profilePreferences.edit().putInt("main_menu_selected_id",menuId).apply();
    }


    public boolean getAutoUpdates(){
        // Defaults to true, so update checks stay enabled until the user turns them off.
        return profilePreferences.getBoolean("auto_update_check",true);
    }
    public boolean getCheckUpdateWifi(){
        return profilePreferences.getBoolean("update_only_on_wifi",false);
    }

    public boolean getShowMapWidgets() {
        return profilePreferences.getBoolean("map_show_widgets",true);
    }
    public void setShowMapWidgets(boolean state) {
        profilePreferences.edit().putBoolean("map_show_widgets",state).apply();
    }

    public void setUseSdCard(boolean state){
        // The flag is written to both stores, so the profile store stays in step with the base
        // store that getUseSdCard reads.
        profilePreferences.edit().putBoolean("use_sd_card_storage",state).apply();
        // Each store gets its own apply() call, so the two writes are not atomic with respect to
        // each other.
        basePreferences.edit().putBoolean("use_sd_card_storage",state).apply();
    }
    public boolean getUseSdCard(){
        // Only the base store is read here, so a value that exists only in the profile store has
        // no effect on the result.
        return basePreferences.getBoolean("use_sd_card_storage",false);
    }
    public int getBatteryIndicatorMode() {
        try{
            // The default is 1 rather than 0, and a non-numeric stored value also falls back to 1.
            return Integer.parseInt(profilePreferences.getString("battery_indicator", "1"));
        }catch (NumberFormatException ignored){
            return 1;
        }
    }

    public boolean getEnableIOSNotification() {
        return profilePreferences.getBoolean("notification_remote_ios",false);
    }
    public String getIOSDeviceAddress(){
        // When no device has been chosen, the result is an empty string and never null.
        return profilePreferences.getString("notification_remote_ios_device_select", "");
    }

    public boolean getIOSCallsOnly() {
        return profilePreferences.getBoolean("notification_remote_ios_calls_only",false);
    }
    //Controller
    public int getControllerMenuFocusKey(){
        // Key bindings are stored as raw Android key codes via getInt, and the default is
        // KeyEvent.KEYCODE_ENTER. Reading a key that holds a non-int value throws
        // ClassCastException.
        return profilePreferences.getInt("ControllerMenuFocusKey",KeyEvent.KEYCODE_ENTER);
    }
    public void setControllerMenuFocusKey(int key){
        profilePreferences.edit().putInt("ControllerMenuFocusKey",key).apply();
    }
    public int getControllerQuickMenuKey(){
        // The default is KeyEvent.KEYCODE_ESCAPE, the same code that the menu-cancel binding below
        // uses by default.
        return profilePreferences.getInt("ControllerQuickMenuKey",KeyEvent.KEYCODE_ESCAPE);
    }
    public void setControllerQuickMenuKey(int key){
        profilePreferences.edit().putInt("ControllerQuickMenuKey",key).apply();
    }

    public int getControllerMenusUp(){
        // The four directional menu bindings default to the matching D-pad key codes, and each is
        // stored under its own key.
        return profilePreferences.getInt("ControllerMenusUp",KeyEvent.KEYCODE_DPAD_UP);
    }
    public void setControllerMenusUp(int key){
        profilePreferences.edit().putInt("ControllerMenusUp",key).apply();
    }
    public int getControllerMenusDown(){
        return profilePreferences.getInt("ControllerMenusDown",KeyEvent.KEYCODE_DPAD_DOWN);
    }
    public void setControllerMenusDown(int key){
        profilePreferences.edit().putInt("ControllerMenusDown",key).apply();
    }
    public int getControllerMenusLeft(){
        return profilePreferences.getInt("ControllerMenusLeft",KeyEvent.KEYCODE_DPAD_LEFT);
    }
    public void setControllerMenusLeft(int key){
        profilePreferences.edit().putInt("ControllerMenusLeft",key).apply();
    }
    public int getControllerMenusRight(){
        return profilePreferences.getInt("ControllerMenusRight",KeyEvent.KEYCODE_DPAD_RIGHT);
    }
    public void setControllerMenusRight(int key){
        profilePreferences.edit().putInt("ControllerMenusRight",key).apply();
    }
    public int getControllerMenusConfirm(){
        // Confirm defaults to KEYCODE_ENTER, the same code as the menu-focus key, so out of the
        // box one press maps to both bindings.
        return profilePreferences.getInt("ControllerMenusConfirm",KeyEvent.KEYCODE_ENTER);
    }
    public void setControllerMenusConfirm(int key){
        profilePreferences.edit().putInt("ControllerMenusConfirm",key).apply();
    }
    public int getControllerMenusCancel(){
        return profilePreferences.getInt("ControllerMenusCancel",KeyEvent.KEYCODE_ESCAPE);
    }
    public void setControllerMenusCancel(int key){
        profilePreferences.edit().putInt("ControllerMenusCancel",key).apply();
    }

    //Controller Home Quick Menu
    public int getControllerHomeFunc1(){
        // There are eight home slots. Each slot pairs a function id under ControllerHomeFuncN with
        // a key code under ControllerHomeKeyN, and the default function ids run 0 through 7 in
        // slot order.
        return profilePreferences.getInt("ControllerHomeFunc1",0);
    }
    public void setControllerHomeFunc1(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc1",id).apply();
    }
    public int getControllerHomeKey1(){
        // Slot 1 defaults to DPAD_LEFT. Slots 2 to 8 default to RIGHT, DOWN, UP, ENTER, ESCAPE, F6
        // and F7.
        return profilePreferences.getInt("ControllerHomeKey1",KeyEvent.KEYCODE_DPAD_LEFT);
    }
    public void setControllerHomeKey1(int key){
        profilePreferences.edit().putInt("ControllerHomeKey1",key).apply();
    }

    public int getControllerHomeFunc2(){
        return profilePreferences.getInt("ControllerHomeFunc2",1);
    }
    public void setControllerHomeFunc2(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc2",id).apply();
    }
    public int getControllerHomeKey2(){
        return profilePreferences.getInt("ControllerHomeKey2",KeyEvent.KEYCODE_DPAD_RIGHT);
    }
    public void setControllerHomeKey2(int key){
        profilePreferences.edit().putInt("ControllerHomeKey2",key).apply();
    }

    public int getControllerHomeFunc3(){
        return profilePreferences.getInt("ControllerHomeFunc3",2);
    }
    public void setControllerHomeFunc3(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc3",id).apply();
    }
    public int getControllerHomeKey3(){
        return profilePreferences.getInt("ControllerHomeKey3",KeyEvent.KEYCODE_DPAD_DOWN);
    }
    public void setControllerHomeKey3(int key){
        profilePreferences.edit().putInt("ControllerHomeKey3",key).apply();
    }

    public int getControllerHomeFunc4(){
        return profilePreferences.getInt("ControllerHomeFunc4",3);
    }
    public void setControllerHomeFunc4(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc4",id).apply();
    }
    public int getControllerHomeKey4(){
        return profilePreferences.getInt("ControllerHomeKey4",KeyEvent.KEYCODE_DPAD_UP);
    }
    public void setControllerHomeKey4(int key){
        profilePreferences.edit().putInt("ControllerHomeKey4",key).apply();
    }

    public int getControllerHomeFunc5(){
        return profilePreferences.getInt("ControllerHomeFunc5",4);
    }
    public void setControllerHomeFunc5(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc5",id).apply();
    }
    public int getControllerHomeKey5(){
        return profilePreferences.getInt("ControllerHomeKey5",KeyEvent.KEYCODE_ENTER);
    }
    public void setControllerHomeKey5(int key){
        profilePreferences.edit().putInt("ControllerHomeKey5",key).apply();
    }

    public int getControllerHomeFunc6(){
        return profilePreferences.getInt("ControllerHomeFunc6",5);
    }
    public void setControllerHomeFunc6(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc6",id).apply();
    }
    public int getControllerHomeKey6(){
        return profilePreferences.getInt("ControllerHomeKey6",KeyEvent.KEYCODE_ESCAPE);
    }
    public void setControllerHomeKey6(int key){
        profilePreferences.edit().putInt("ControllerHomeKey6",key).apply();
    }

    public int getControllerHomeFunc7(){
        return profilePreferences.getInt("ControllerHomeFunc7",6);
    }
    public void setControllerHomeFunc7(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc7",id).apply();
    }
    public int getControllerHomeKey7(){
        // Slots 7 and 8 default to the function keys F6 and F7, which leaves the D-pad, Enter and
        // Escape defaults to slots 1 to 6.
        return profilePreferences.getInt("ControllerHomeKey7",KeyEvent.KEYCODE_F6);
    }
    public void setControllerHomeKey7(int key){
        profilePreferences.edit().putInt("ControllerHomeKey7",key).apply();
    }

    public int getControllerHomeFunc8(){
        return profilePreferences.getInt("ControllerHomeFunc8",7);
    }
    public void setControllerHomeFunc8(int id){
        profilePreferences.edit().putInt("ControllerHomeFunc8",id).apply();
    }
    public int getControllerHomeKey8(){
        return profilePreferences.getInt("ControllerHomeKey8",KeyEvent.KEYCODE_F7);
    }
    public void setControllerHomeKey8(int key){
        profilePreferences.edit().putInt("ControllerHomeKey8",key).apply();
    }

    //Map Quick Menu
    public int getControllerMapFunc1(){
        // The map slots use the same Func/Key scheme as the home slots, but the default function
        // ids run 1 through 8, one higher than the home slot with the same number.
        return profilePreferences.getInt("ControllerMapFunc1",1);
    }
    public void setControllerMapFunc1(int id){
        profilePreferences.edit().putInt("ControllerMapFunc1",id).apply();
    }
    public int getControllerMapKey1(){
        // The default key codes for map slots follow the same order as the home slots: LEFT,
        // RIGHT, DOWN, UP, ENTER, ESCAPE, F6, F7.
        return profilePreferences.getInt("ControllerMapKey1",KeyEvent.KEYCODE_DPAD_LEFT);
    }
    public void setControllerMapKey1(int key){
        profilePreferences.edit().putInt("ControllerMapKey1",key).apply();
    }


    public int getControllerMapFunc2(){
        return profilePreferences.getInt("ControllerMapFunc2",2);
    }
    public void setControllerMapFunc2(int id){
        profilePreferences.edit().putInt("ControllerMapFunc2",id).apply();
    }
    public int getControllerMapKey2(){
        return profilePreferences.getInt("ControllerMapKey2",KeyEvent.KEYCODE_DPAD_RIGHT);
    }
    public void setControllerMapKey2(int key){
        profilePreferences.edit().putInt("ControllerMapKey2",key).apply();
    }

    public int getControllerMapFunc3(){
        return profilePreferences.getInt("ControllerMapFunc3",3);
    }
    public void setControllerMapFunc3(int id){
        profilePreferences.edit().putInt("ControllerMapFunc3",id).apply();
    }
    public int getControllerMapKey3(){
        return profilePreferences.getInt("ControllerMapKey3",KeyEvent.KEYCODE_DPAD_DOWN);
    }
    public void setControllerMapKey3(int key){
        profilePreferences.edit().putInt("ControllerMapKey3",key).apply();
    }

    public int getControllerMapFunc4(){
        return profilePreferences.getInt("ControllerMapFunc4",4);
    }
    public void setControllerMapFunc4(int id){
        profilePreferences.edit().putInt("ControllerMapFunc4",id).apply();
    }
    public int getControllerMapKey4(){
        return profilePreferences.getInt("ControllerMapKey4",KeyEvent.KEYCODE_DPAD_UP);
    }
    public void setControllerMapKey4(int key){
        profilePreferences.edit().putInt("ControllerMapKey4",key).apply();
    }

    public int getControllerMapFunc5(){
        return profilePreferences.getInt("ControllerMapFunc5",5);
    }
    public void setControllerMapFunc5(int id){
        profilePreferences.edit().putInt("ControllerMapFunc5",id).apply();
    }
    public int getControllerMapKey5(){
        return profilePreferences.getInt("ControllerMapKey5",KeyEvent.KEYCODE_ENTER);
    }
    public void setControllerMapKey5(int key){
        profilePreferences.edit().putInt("ControllerMapKey5",key).apply();
    }

    public int getControllerMapFunc6(){
        return profilePreferences.getInt("ControllerMapFunc6",6);
    }
    public void setControllerMapFunc6(int id){
        profilePreferences.edit().putInt("ControllerMapFunc6",id).apply();
    }
    public int getControllerMapKey6(){
        return profilePreferences.getInt("ControllerMapKey6",KeyEvent.KEYCODE_ESCAPE);
    }
    public void setControllerMapKey6(int key){
        profilePreferences.edit().putInt("ControllerMapKey6",key).apply();
    }

    public int getControllerMapFunc7(){
        return profilePreferences.getInt("ControllerMapFunc7",7);
    }
    public void setControllerMapFunc7(int id){
        profilePreferences.edit().putInt("ControllerMapFunc7",id).apply();
    }
    public int getControllerMapKey7(){
        return profilePreferences.getInt("ControllerMapKey7",KeyEvent.KEYCODE_F6);
    }
    public void setControllerMapKey7(int key){
        profilePreferences.edit().putInt("ControllerMapKey7",key).apply();
    }

    public int getControllerMapFunc8(){
        return profilePreferences.getInt("ControllerMapFunc8",8);
    }
    public void setControllerMapFunc8(int id){
        profilePreferences.edit().putInt("ControllerMapFunc8",id).apply();
    }
    public int getControllerMapKey8(){
        return profilePreferences.getInt("ControllerMapKey8",KeyEvent.KEYCODE_F7);
    }
    public void setControllerMapKey8(int key){
        profilePreferences.edit().putInt("ControllerMapKey8",key).apply();
    }

    //Controller Button Remap
    public int getControllerRbFunc1(){
        // The remap slots also pair a function id with a key code. Their default ids are 1, 2, 3,
        // 4, 6, 5, 8 and 10, so they are neither sequential nor the same as the quick-menu
        // defaults.
        return profilePreferences.getInt("ControllerRbFunc1",1);
    }
    public void setControllerRbFunc1(int id){
        profilePreferences.edit().putInt("ControllerRbFunc1",id).apply();
    }
    public int getControllerRbKey1(){
        // Remap keys default to F6, F7, ENTER and ESCAPE, then LEFT, RIGHT, UP and DOWN, which is
        // a different order from the quick menus.
        return profilePreferences.getInt("ControllerRbKey1",KeyEvent.KEYCODE_F6);
    }
    public void setControllerRbKey1(int key){
        profilePreferences.edit().putInt("ControllerRbKey1",key).apply();
    }

    public int getControllerRbFunc2(){
        return profilePreferences.getInt("ControllerRbFunc2",2);
    }
    public void setControllerRbFunc2(int id){
        profilePreferences.edit().putInt("ControllerRbFunc2",id).apply();
    }
    public int getControllerRbKey2(){
        return profilePreferences.getInt("ControllerRbKey2",KeyEvent.KEYCODE_F7);
    }
    public void setControllerRbKey2(int key){
        profilePreferences.edit().putInt("ControllerRbKey2",key).apply();
    }

    public int getControllerRbFunc3(){
        return profilePreferences.getInt("ControllerRbFunc3",3);
    }
    public void setControllerRbFunc3(int id){
        profilePreferences.edit().putInt("ControllerRbFunc3",id).apply();
    }
    public int getControllerRbKey3(){
        return profilePreferences.getInt("ControllerRbKey3",KeyEvent.KEYCODE_ENTER);
    }
    public void setControllerRbKey3(int key){
        profilePreferences.edit().putInt("ControllerRbKey3",key).apply();
    }

    public int getControllerRbFunc4(){
        return profilePreferences.getInt("ControllerRbFunc4",4);
    }
    public void setControllerRbFunc4(int id){
        profilePreferences.edit().putInt("ControllerRbFunc4",id).apply();
    }
    public int getControllerRbKey4(){
        return profilePreferences.getInt("ControllerRbKey4",KeyEvent.KEYCODE_ESCAPE);
    }
    public void setControllerRbKey4(int key){
        profilePreferences.edit().putInt("ControllerRbKey4",key).apply();
    }

    public int getControllerRbFunc5(){
        // Slots 5 and 6 default to ids 6 and 5, swapped against slot order, and they pair with
        // DPAD_LEFT and DPAD_RIGHT.
        return profilePreferences.getInt("ControllerRbFunc5",6);
    }
    public void setControllerRbFunc5(int id){
        profilePreferences.edit().putInt("ControllerRbFunc5",id).apply();
    }
    public int getControllerRbKey5(){
        return profilePreferences.getInt("ControllerRbKey5",KeyEvent.KEYCODE_DPAD_LEFT);
    }
    public void setControllerRbKey5(int key){
        profilePreferences.edit().putInt("ControllerRbKey5",key).apply();
    }

    public int getControllerRbFunc6(){
        return profilePreferences.getInt("ControllerRbFunc6",5);
    }
    public void setControllerRbFunc6(int id){
        profilePreferences.edit().putInt("ControllerRbFunc6",id).apply();
    }
    public int getControllerRbKey6(){
        return profilePreferences.getInt("ControllerRbKey6",KeyEvent.KEYCODE_DPAD_RIGHT);
    }
    public void setControllerRbKey6(int key){
        profilePreferences.edit().putInt("ControllerRbKey6",key).apply();
    }

    public int getControllerRbFunc7(){
        return profilePreferences.getInt("ControllerRbFunc7",8);
    }
    public void setControllerRbFunc7(int id){
        profilePreferences.edit().putInt("ControllerRbFunc7",id).apply();
    }
    public int getControllerRbKey7(){
        return profilePreferences.getInt("ControllerRbKey7",KeyEvent.KEYCODE_DPAD_UP);
    }
    public void setControllerRbKey7(int key){
        profilePreferences.edit().putInt("ControllerRbKey7",key).apply();
    }

    public int getControllerRbFunc8(){
        // Slot 8 defaults to id 10, which lies outside the 1 to 8 range the other remap defaults
        // use.
        return profilePreferences.getInt("ControllerRbFunc8",10);
    }
    public void setControllerRbFunc8(int id){
        profilePreferences.edit().putInt("ControllerRbFunc8",id).apply();
    }
    public int getControllerRbKey8(){
        return profilePreferences.getInt("ControllerRbKey8",KeyEvent.KEYCODE_DPAD_DOWN);
    }
    public void setControllerRbKey8(int key){
        profilePreferences.edit().putInt("ControllerRbKey8",key).apply();
    }


    //Controller advanced Settings
    public boolean getControllerAdvancedDisablePanning(){
        // The stored key is ControllerDisablePanningTarget, which differs from the method name, so
        // anything else that reads this setting must use that exact key.
        return profilePreferences.getBoolean("ControllerDisablePanningTarget",false);
    }
    public void setControllerAdvancedDisablePanning(boolean state){
        profilePreferences.edit().putBoolean("ControllerDisablePanningTarget",state).apply();
    }
    public boolean getControllerDoubleTap(){
        return profilePreferences.getBoolean("ControllerDoubleTap",false);
    }
    public void setControllerDoubleTap(boolean state){
        profilePreferences.edit().putBoolean("ControllerDoubleTap",state).apply();
    }
    public boolean getControllerAutoZoomDisable(){
        // This is the only advanced controller flag that defaults to true.
        return profilePreferences.getBoolean("ControllerAutoZoomDisable",true);
    }
    public void setControllerAutoZoomDisable(boolean state){
        profilePreferences.edit().putBoolean("ControllerAutoZoomDisable",state).apply();
    }



}
