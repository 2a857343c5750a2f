/*
 * Reads and writes home-screen widget choices in shared preferences. The two side panel positions
 * are read once in the constructor and kept in fields. Side panel widget types are read fresh on
 * every call, keyed by side and position. The center top, center bottom and bottom types are
 * loaded lazily and cached; each of their setters writes the preference and refreshes the cache
 * together. Stored values are integer ids turned into WidgetType by getWidgetTypeById.
 */
package com.renvaren.dmd2launcher.NEW.Home;

import static com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData.getWidgetTypeById;

import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.Utility.PreferencesHelper;

public class WidgetManagerPreferences {
    private final PreferencesHelper preferencesHelper;
    /**
     * Each field is null until its getter first reads preferences, and its setter keeps it in step
     * afterward.
     */
    private WidgetData.WidgetType centerTopWidget, centerBottomWidget, bottomWidget;
    private int rightWidgetPosition, leftWidgetPosition;

    public WidgetManagerPreferences(PreferencesHelper preferencesHelper) {
        this.preferencesHelper = preferencesHelper;
        // Both panel positions default to 1 when nothing has been stored.
        rightWidgetPosition = preferencesHelper.getPreferences().getInt("right_widget_panel_position", 1);
        leftWidgetPosition = preferencesHelper.getPreferences().getInt("left_widget_panel_position", 1);
    }

    //Right Widget
    public int getRightWidgetPosition() {
        return rightWidgetPosition;
    }

    public void setRightWidgetPosition(int rightWidgetPosition) {
        this.rightWidgetPosition = rightWidgetPosition;
        // apply changes the in-memory preferences at once and writes to disk in the background.
        preferencesHelper.getPreferences().edit().putInt("right_widget_panel_position", rightWidgetPosition).apply();
    }

    /**
     * Reads key main_right_widget_ plus the position, and each position has its own default id: 1
     * gives 4, 2 gives 2, 3 gives 7, and any other position gives 4. With nothing stored, position
     * 3 reads main_right_widget_3, gets 7 and returns getWidgetTypeById(7).
     */
    public WidgetData.WidgetType getRightWidgetType(int position) {
        WidgetData.WidgetType type;

        if (position == 1) {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_" + position, 4));
        } else if (position == 2) {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_" + position, 2));
        } else if (position == 3) {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_" + position, 7));
        } else {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_right_widget_" + position, 4));
        }

        return type;
    }

    /**
     * Side panel types are not cached, so the next getRightWidgetType for this position reads the
     * new value directly.
     */
    public void setRightWidgetType(int type, int position) {
        preferencesHelper.getPreferences().edit().putInt("main_right_widget_" + position, type).apply();
    }

    //Left Widget
    public int getLeftWidgetPosition() {
        return leftWidgetPosition;
    }

    public void setLeftWidgetPosition(int leftWidgetPosition) {
        this.leftWidgetPosition = leftWidgetPosition;
        preferencesHelper.getPreferences().edit().putInt("left_widget_panel_position", leftWidgetPosition).apply();
    }

    /**
     * Same scheme as the right side, using key main_left_widget_ plus the position. The defaults
     * are 1, 4 and 6 for positions 1 to 3, and 1 for any other position.
     */
    public WidgetData.WidgetType getLeftWidgetType(int position) {
        WidgetData.WidgetType type;

        if (position == 1) {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_" + position, 1));
        } else if (position == 2) {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_" + position, 4));
        } else if (position == 3) {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_" + position, 6));
        } else {
            type = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_left_widget_" + position, 1));
        }
        return type;
    }

    public void setLeftWidgetType(int type, int position) {
        preferencesHelper.getPreferences().edit().putInt("main_left_widget_" + position, type).apply();
    }

    //Center Top Widget
    public WidgetData.WidgetType getCenterTopWidgetType() {
        if (centerTopWidget == null) {
            centerTopWidget = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_center_top_widget", 0));
        }
        return centerTopWidget;
    }

    /**
     * The preference is written first and the cache is then rebuilt from the same id, so both
     * agree after this call.
     */
    public void setCenterTopWidgetType(int type) {
        preferencesHelper.getPreferences().edit().putInt("main_center_top_widget", type).apply();
        centerTopWidget = getWidgetTypeById(type);
    }

    //Center Bottom Widget
    public WidgetData.WidgetType getCenterBottomWidgetType() {
        if (centerBottomWidget == null) {
            centerBottomWidget = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_center_bottom_widget", 5));
        }
        return centerBottomWidget;
    }

    public void setCenterBottomWidgetType(int type) {
        preferencesHelper.getPreferences().edit().putInt("main_center_bottom_widget", type).apply();
        centerBottomWidget = getWidgetTypeById(type);
    }

    //Bottom Widget
    public WidgetData.WidgetType getBottomWidgetType() {
        if (bottomWidget == null) {
            bottomWidget = getWidgetTypeById(preferencesHelper.getPreferences().getInt("main_bottom_widget", 3));
        }
        return bottomWidget;
    }

    public void setBottomWidgetType(int type) {
        preferencesHelper.getPreferences().edit().putInt("main_bottom_widget", type).apply();
        bottomWidget = getWidgetTypeById(type);
    }
}
