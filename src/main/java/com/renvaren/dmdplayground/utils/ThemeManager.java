package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * The colour roles the screens read, on top of {@link AppTheme}. The first argument of
 * {@link #resolveColor} is the screen's own colour, kept in the dark theme; the light theme takes
 * the role colour.
 */
public final class ThemeManager {

    private ThemeManager() {}

    public static void init(Context context) {
        AppTheme.init(context);
    }

    public static void applyWindow(Activity activity) {
        AppTheme.applyWindow(activity);
    }

    /** The screen's own colour in the dark theme, the role colour in the light one. */
    public static int resolveColor(int darkColor, int themedColor) {
        return AppTheme.isLight() ? themedColor : darkColor;
    }

    public static int resolveColorAlt(int darkColor, int lightColor) {
        return AppTheme.dyn(darkColor, lightColor);
    }

    public static int themedColor(int darkColor, int lightColor) {
        return AppTheme.dyn(darkColor, lightColor);
    }

    public static boolean isDark() { return !AppTheme.isLight(); }
    public static boolean isDarkTheme() { return !AppTheme.isLight(); }
    public static boolean isEdgeToEdge() { return AppTheme.isMapDark(); }

    /**
     * A configuration change is minor when it touches nothing that the chrome lays out or themes
     * by: size, orientation, density, locale, font scale or night mode. An unknown diff (-1) is never minor.
     */
    public static boolean isMinorChange(int diff) {
        int major = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT
                | ActivityInfo.CONFIG_DENSITY | ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_LAYOUT_DIRECTION
                | ActivityInfo.CONFIG_FONT_SCALE | ActivityInfo.CONFIG_UI_MODE;
        return diff != -1 && (diff & major) == 0;
    }

    public static int getOnSurfaceColor() { return AppTheme.textPrimary(); }
    public static int getOnSurfaceColorNoAlpha() { return AppTheme.textPrimaryRgb(); }
    public static int getTitleColor() { return AppTheme.textPrimary(); }
    public static int getContentColor() { return AppTheme.surface(); }
    public static int getSecondaryTextColor() { return AppTheme.textSecondary(); }
    public static int getSecondaryIconColor() { return AppTheme.textSecondary(); }
    public static int getHintColor() { return AppTheme.textMuted(); }
    public static int getDisabledColor() { return AppTheme.textMuted(); }
    public static int getIconColor() { return AppTheme.textPrimary(); }
    public static int getPrimaryColor() { return AppTheme.accent(); }
    public static int getPrimaryColorNoAlpha() { return AppTheme.accentRgb(); }
    public static int getAccentColor() { return AppTheme.accentText(); }
    public static int getLinkColor() { return AppTheme.familyMap(); }
    public static int getBlueColor() { return AppTheme.familyMap(); }
    public static int getSelectedColor() { return AppTheme.ok(); }
    public static int getCheckedColor() { return AppTheme.selectedSurface(); }
    public static int getSelectedBackgroundColor() { return AppTheme.selectedSurface(); }
    public static int getSelectionBackgroundColor() { return AppTheme.selectedSurface(); }
    public static int getSelectedRowColor() { return AppTheme.selectedSurface(); }
    public static int getSelectedFillColor() { return AppTheme.selected(); }
    public static int getButtonColor() { return AppTheme.selectedSurface(); }
    public static int getScrimColor() { return AppTheme.selected(); }
    public static int getHighlightColor() { return AppTheme.background(); }
    public static int getSurfaceVariantColor() { return AppTheme.background(); }
    public static int getCardColor() { return AppTheme.background(); }
    public static int getShadowColor() { return AppTheme.cardScrim(); }
    public static int getOverlayColor() { return AppTheme.border(); }
    public static int getDividerColor() { return AppTheme.divider(); }
    public static int getRedColor() { return AppTheme.familySafety(); }
    public static int getOrangeColor() { return AppTheme.familyNavigation(); }
    public static int getYellowColor() { return AppTheme.familyNavigation(); }
    public static int getAccentYellow() { return AppTheme.warn(); }
    public static int getPinkColor() { return AppTheme.familySave(); }
    public static int getGreenColor() { return AppTheme.familyDevices(); }
    public static int getTertiaryColor() { return AppTheme.familyDevices(); }
    public static int getProgressColor() { return AppTheme.familyMedia(); }
    public static int getTealColor() { return AppTheme.familyTrip(); }
}
