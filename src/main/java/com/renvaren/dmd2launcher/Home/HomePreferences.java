/*
 * Reads and writes the home screen widget layout choices in the profile preferences obtained from
 * PreferencesHelper. The two side-panel positions are loaded once in the constructor and kept in
 * fields, and their setters update the field and persist the value. Side-panel widget types are
 * read from storage on every call, keyed by side and position. The center-top, center-bottom and
 * bottom types are loaded lazily into fields and refreshed by their setters. Stored values are
 * integer ids converted through WidgetData.getWidgetTypeById.
 */
package com.renvaren.dmd2launcher.Home;

import com.renvaren.dmd2launcher.Utility.PreferencesHelper;

public class HomePreferences
{
    private final PreferencesHelper preferencesHelper;

    private int rightWidgetPosition;
    private int leftWidgetPosition;

    private WidgetData.WidgetType centerTopWidget;
    private WidgetData.WidgetType centerBottomWidget;
    private WidgetData.WidgetType bottomWidget;

    public HomePreferences(PreferencesHelper preferencesHelper)
    {
        this.preferencesHelper = preferencesHelper;

        // Both positions default to 1 when their key has never been written.
        rightWidgetPosition = preferencesHelper.getPreferencesProfile().getInt("right_widget_panel_position",1);
        leftWidgetPosition = preferencesHelper.getPreferencesProfile().getInt("left_widget_panel_position",1);
    }

    public int getRightWidgetPosition()
    {
        return rightWidgetPosition;
    }

    public void setRightWidgetPosition(int position)
    {
        rightWidgetPosition = position;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after already sees the new value.
        preferencesHelper.getPreferencesProfile().edit().putInt("right_widget_panel_position", position).apply();
    }

    /**
     * The key is built from the position, so position 2 reads main_right_widget_2 and falls back
     * to id 12. Any position outside 1 to 3, including 0 or negatives, defaults to id 4.
     */
    public WidgetData.WidgetType getRightWidgetType(int position)
    {
        WidgetData.WidgetType next;
        if (position == 1)
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_right_widget_" + position, 2));
        }
        else if (position == 2)
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_right_widget_" + position, 12));
        }
        else if (position == 3)
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_right_widget_" + position, 5));
        }
        else
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_right_widget_" + position, 4));
        }

        return next;
    }

    /**
     * Only the raw id is stored and nothing is cached, so the next getRightWidgetType call reads
     * it back from preferences.
     */
    public void setRightWidgetType(int value, int position)
    {
        preferencesHelper.getPreferencesProfile().edit().putInt("main_right_widget_" + position, value).apply();
    }

    public int getLeftWidgetPosition()
    {
        return leftWidgetPosition;
    }

    public void setLeftWidgetPosition(int position)
    {
        leftWidgetPosition = position;
        preferencesHelper.getPreferencesProfile().edit().putInt("left_widget_panel_position", position).apply();
    }

    /**
     * The defaults by position are: 1 gives id 1, 2 gives 4, 3 gives 8, and any other position
     * gives 1.
     */
    public WidgetData.WidgetType getLeftWidgetType(int position)
    {
        WidgetData.WidgetType next;
        if (position == 1)
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_left_widget_" + position, 1));
        }
        else if (position == 2)
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_left_widget_" + position, 4));
        }
        else if (position == 3)
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_left_widget_" + position, 8));
        }
        else
        {
            next = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_left_widget_" + position, 1));
        }

        return next;
    }
    public void setLeftWidgetType(int value, int position)
    {
        preferencesHelper.getPreferencesProfile().edit().putInt("main_left_widget_" + position, value).apply();
    }


    public WidgetData.WidgetType getCenterTopWidgetType()
    {
        // Loaded on first use and then cached; after that, only setCenterTopWidgetType changes
        // what this returns, since the preference is not read again.
        if (centerTopWidget == null)
            centerTopWidget  = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_center_top_widget",0));

        return centerTopWidget;
    }
    public void setCenterTopWidgetType(int value)
    {
        preferencesHelper.getPreferencesProfile().edit().putInt("main_center_top_widget", value).apply();
        // Keeps the cached type in step with the stored id, so the getter does not need to read
        // preferences again.
        centerTopWidget = WidgetData.getWidgetTypeById(value);
    }

    public WidgetData.WidgetType getCenterBottomWidgetType()
    {
        // Cached the same way as the center-top type, defaulting to id 4 when unset.
        if (centerBottomWidget == null)
            centerBottomWidget  = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_center_bottom_widget",4));

        return centerBottomWidget;
    }

    public void setCenterBottomWidgetType(int value)
    {
        preferencesHelper.getPreferencesProfile().edit().putInt("main_center_bottom_widget", value).apply();
        centerBottomWidget = WidgetData.getWidgetTypeById(value);
    }

    public WidgetData.WidgetType getBottomWidgetType()
    {
        // Cached the same way, defaulting to id 3 when unset.
        if (bottomWidget == null)
            bottomWidget  = WidgetData.getWidgetTypeById( preferencesHelper.getPreferencesProfile().getInt("main_bottom_widget",3));

        return bottomWidget;
    }

    public void setBottomWidgetType(int value)
    {
        preferencesHelper.getPreferencesProfile().edit().putInt("main_bottom_widget", value).apply();
        bottomWidget = WidgetData.getWidgetTypeById(value);
    }

}
