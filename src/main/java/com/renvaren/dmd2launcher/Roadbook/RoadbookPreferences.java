/*
 * Stores the roadbook's settings and view state in SharedPreferences, one key per value. Getters
 * read with a fixed default when the key is absent. Setters write through edit().apply(), so the
 * in-memory value changes at once and the disk write happens in the background. Several values,
 * such as repeat times and the on-screen-button flag, have getters only here. setOpenedFile also
 * resets the stored pan, zoom and database entry, so a newly opened file starts from defaults.
 */
package com.renvaren.dmd2launcher.Roadbook;

import android.content.SharedPreferences;

public class RoadbookPreferences {
    /**
     * Supplied by the caller; this class only reads and writes its own keys in it.
     */
    private final SharedPreferences preferences;

    public RoadbookPreferences(SharedPreferences preferences) {
        this.preferences=preferences;
    }

    public boolean getIsLocked() {
        return preferences.getBoolean("roadbook_is_locked",false);
    }

    public void setLocked(boolean locked) {
        preferences.edit().putBoolean("roadbook_is_locked", locked).apply();
    }

    public boolean getIsRunning() {
        return preferences.getBoolean("roadbook_is_running",false);
    }

    public void setRunning(boolean locked) {
        preferences.edit().putBoolean("roadbook_is_running", locked).apply();
    }

    public boolean getTotalsSingleDecimal() {
        return preferences.getBoolean("roadbook_totals_single_decimal",false);
    }

    public void setTotalsSingleDecimal(boolean singleDecimal) {
        preferences.edit().putBoolean("roadbook_totals_single_decimal", singleDecimal).apply();
    }

    public boolean getPartialsSingleDecimal() {
        return preferences.getBoolean("roadbook_partials_single_decimal",false);
    }

    public void setPartialsSingleDecimal(boolean singleDecimal) {
        preferences.edit().putBoolean("roadbook_partials_single_decimal", singleDecimal).apply();
    }

    // Instrument ids: 0 = totals, 1 = partials, 2 = OBD2
    public int getInstrument1() {
        // Slot defaults differ: slot 1 falls back to totals (0), slots 2 and 3 to OBD2 (2), and
        // slot 5 to partials (1).
        return preferences.getInt("roadbook_instrument_1",0);
    }

    public void setInstrument1(int instrument1) {
        preferences.edit().putInt("roadbook_instrument_1", instrument1).apply();
    }

    public int getInstrument2() {
        return preferences.getInt("roadbook_instrument_2",2);
    }

    public void setInstrument2(int instrument2) {
        preferences.edit().putInt("roadbook_instrument_2", instrument2).apply();
    }

    public int getInstrument3() {
        return preferences.getInt("roadbook_instrument_3",2);
    }

    public void setInstrument3(int instrument3) {
        preferences.edit().putInt("roadbook_instrument_3", instrument3).apply();
    }

    public int getInstrument5() {
        return preferences.getInt("roadbook_instrument_5",1);
    }

    public void setInstrument5(int instrument5) {
        preferences.edit().putInt("roadbook_instrument_5", instrument5).apply();
    }

    public String getOpenedFile() {
        // "none" marks that no file is open, and the database entry key uses the same default.
        return preferences.getString("roadbook_opened_file","none");
    }

    public void setOpenedFile(String file) {
        // The reset happens before the new path is stored: pan goes to 0, zoom to 1 and the
        // database entry to "none", each in its own apply call.
        resetCurrentStoredValues();
        setOpenedDDSession("none");
        preferences.edit().putString("roadbook_opened_file", file).apply();
    }

    public String getOpenedDBentry() {
        return preferences.getString("roadbook_opened_db_entry","none");
    }

    /**
     * Writes the key that getOpenedDBentry reads.
     */
    public void setOpenedDDSession(String databaseEntry) {
        preferences.edit().putString("roadbook_opened_db_entry", databaseEntry).apply();
    }

    public float getXPosition() {
        return preferences.getFloat("roadbook_opened_file_x_position",0);
    }

    public void setXPosition(float xPosition) {
        preferences.edit().putFloat("roadbook_opened_file_x_position", xPosition).apply();
    }

    public float getYPosition() {
        return preferences.getFloat("roadbook_opened_file_y_position",0);
    }

    public void setYPosition(float yPosition) {
        preferences.edit().putFloat("roadbook_opened_file_y_position", yPosition).apply();
    }

    public float getZoom() {
        // The defaults of 0 pan and 1 zoom match what resetCurrentStoredValues writes.
        return preferences.getFloat("roadbook_opened_file_zoom",1);
    }

    public void setZoom(float zoom) {
        preferences.edit().putFloat("roadbook_opened_file_zoom", zoom).apply();
    }

    public void resetCurrentStoredValues() {
        setYPosition(0);
        setXPosition(0);
        setZoom(1.0f);
    }

    public boolean isColorInverted() {
        return preferences.getBoolean("roadbook_is_inverted",false);
    }

    public void setColorInverted(boolean inverted) {
        preferences.edit().putBoolean("roadbook_is_inverted", inverted).apply();
    }

    public float getCorrectionFactor() {
        // A stored 0 is returned as 1, so callers that divide by the factor, such as the partials
        // edit dialog, never divide by zero. Other values, including negatives, are returned as
        // stored. Example: stored 0 gives 1, and stored 1.05 gives 1.05.
        if(preferences.getFloat("roadbook_correction_factor",1.0f)==0f)
            return 1f;

        return preferences.getFloat("roadbook_correction_factor",1.0f);
    }

    public void setCorrectionFactor(float correction) {
        preferences.edit().putFloat("roadbook_correction_factor", correction).apply();
    }

    public boolean getHideInstruments() {
        return preferences.getBoolean("roadbook_no_instruments", false);
    }

    public boolean getAutoStart() {
        return preferences.getBoolean("roadbook_start_auto", false);
    }

    public float getScrollAmount() {
        return preferences.getFloat("roadbook_scroll_factor",18);
    }

    public void setScrollAmount(float partialScroll) {
        preferences.edit().putFloat("roadbook_scroll_factor", partialScroll).apply();
    }

    public int getPaperRepeatTime() {
        // Repeat times are kept as strings and parsed here. The default "250" parses to 250, and a
        // stored non-integer string makes parseInt throw NumberFormatException.
        String repeat=preferences.getString("roadbook_joystick_repeat_time","250");
        return Integer.parseInt(repeat);
    }

    public boolean getKeyRepeatTotalsPartials() {
        return preferences.getBoolean("roadbook_enable_key_repeat_buttons", false);
    }

    public int getTotalsPartialsRepeatTime() {
        // Uses the same string-to-int parsing and 250 default as getPaperRepeatTime.
        String repeat=preferences.getString("roadbook_buttons_repeat_time","250");
        return Integer.parseInt(repeat);
    }

    public boolean isScrollOneClickOnPartialReset() {
        return preferences.getBoolean("scroll_down_on_reset", false);
    }

    public boolean getShowOnScreenButtons() {
        return preferences.getBoolean("roadbook_show_on_screen_button", false);
    }

    public String getLastUserPassword() {
        return preferences.getString("roadbook_last_user_pass","");
    }

    public void setLastUserPassword(String userPassword) {
        preferences.edit().putString("roadbook_last_user_pass", userPassword).apply();
    }

    public boolean isOpenRallyMode() {
        return preferences.getBoolean("roadbook_openrally_mode",false);
    }

    public void setOpenRallyMode(boolean openrallyMode) {
        preferences.edit().putBoolean("roadbook_openrally_mode", openrallyMode).apply();
    }

    public int getOpenRallyEntryIndex() {
        return preferences.getInt("roadbook_openrally_entry_index",0);
    }

    public void setOpenRallyEntryIndex(int index) {
        preferences.edit().putInt("roadbook_openrally_entry_index", index).apply();
    }

    public boolean isOpenRallyLoadOnMap() {
        return preferences.getBoolean("roadbook_openrally_load_on_map",false);
    }

    public void setOpenRallyLoadOnMap(boolean loadOnMap) {
        preferences.edit().putBoolean("roadbook_openrally_load_on_map", loadOnMap).apply();
    }

    public boolean isLockDisableInstruments() {
        return true;
    }

    public boolean isLockDisablePaper() {
        return true;
    }

    public boolean isLockDisableMenu() {
        return true;
    }

    public boolean isLockSyncPlay() {
        // Unlike every other stored boolean here, this one defaults to true when the key is
        // absent.
        return preferences.getBoolean("roadbook_lock_sync_play_pause",true);
    }
}
