package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** The colours and small widgets of the Hub screens, on top of {@link ThemeUtils}. */
public final class HubUi {

    private HubUi() {}

    public static int accent() { return AppTheme.accent(); }
    public static int accentInk() { return AppTheme.contrastOn(AppTheme.accent()); }
    public static int text() { return AppTheme.textPrimary(); }
    public static int textDim() { return AppTheme.textSecondary(); }
    public static int card() { return AppTheme.surface(); }
    public static int well() { return AppTheme.surfaceVariant(); }
    public static int rail() { return AppTheme.bar(); }
    public static int control() { return AppTheme.surfaceVariant(); }
    public static int controlStroke() { return AppTheme.border(); }
    public static int hairline() { return AppTheme.divider(); }

    public static GradientDrawable wellBox(int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(ThemeUtils.dp(radiusDp));
        d.setColor(well());
        return d;
    }

    /** A tag tinted by kind, as {@link ThemeUtils#createStatusChip}. */
    public static TextView pill(Context context, String text, int kind) {
        return ThemeUtils.createStatusChip(context, text, kind);
    }

    public static TextView captionChip(Context context, String text) {
        return ThemeUtils.createBadge(context, text);
    }

    public static TextView secondaryButton(Context context, String text, View.OnClickListener listener) {
        TextView tv = ThemeUtils.createOutlinedButton(context, text, listener);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return tv;
    }

    public static ImageView roundAction(Context context, Drawable icon, String description) {
        ImageView iv = ThemeUtils.createIconButton(context, icon, description);
        ThemeUtils.styleCircleIcon(iv, true);
        return iv;
    }
}
