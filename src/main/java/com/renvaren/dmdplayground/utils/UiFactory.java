package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The widgets of list rows and dashboards; the shared ones are {@link ThemeUtils}'s. */
public final class UiFactory {

    private UiFactory() {}

    public static int getAccentColor() { return ThemeUtils.getAccentColor(); }
    public static int getAltAccentColor() { return ThemeUtils.getAltAccentColor(); }
    public static int getBackgroundColor() { return ThemeUtils.getBackgroundColor(); }
    public static int getHighlightColor() { return AppTheme.selectedSurface(); }
    public static int getStrokeColor() { return ThemeUtils.getStrokeColor(); }
    public static int getSurfaceColor() { return ThemeUtils.getSurfaceColor(); }
    public static int getTextPrimaryColor() { return ThemeUtils.getTextPrimaryColor(); }
    public static int primaryTextColor() { return ThemeUtils.getTextPrimaryColor(); }
    public static int getTextSecondaryColor() { return ThemeUtils.getTextSecondaryColor(); }
    public static int secondaryTextColor() { return ThemeUtils.getTextSecondaryColor(); }

    public static TextView createLabel(Context context, String text) { return ThemeUtils.createLabel(context, text); }

    public static TextView createTypeLabel(Context context, String text) {
        return ThemeUtils.createStatusChip(context, text, 0);
    }

    public static TextView createStatusChip(Context context, String text, int kind) {
        return ThemeUtils.createStatusChip(context, text, kind);
    }

    public static GradientDrawable createRoundedBackground(int radiusDp) { return ThemeUtils.createRoundedBackground(radiusDp); }

    public static GradientDrawable createOutlinedBackground(int radiusDp) { return ThemeUtils.createOutlinedBackground(radiusDp); }

    public static TextView createActionButton(Context context, String text, View.OnClickListener listener) {
        return ThemeUtils.createOutlinedButton(context, text, listener);
    }

    public static ImageView createIconButton(Context context, Drawable icon, String description) {
        return ThemeUtils.createIconButton(context, icon, description);
    }

    /** The given buttons side by side, sharing the width; null ones are left out. */
    public static LinearLayout createButtonRow(Context context, View... buttons) {
        java.util.List<View> present = new java.util.ArrayList<>();
        for (View b : buttons) if (b != null) present.add(b);
        return ThemeUtils.createEqualRow(context, present.toArray(new View[0]));
    }
}
