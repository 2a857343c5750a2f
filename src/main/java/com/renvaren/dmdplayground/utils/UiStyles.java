package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** The shared look of title bars, their icon buttons and dividers, in the current theme. */
public final class UiStyles {

    private UiStyles() {}

    static int dp(float v) {
        return Math.round(v * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A title bar: horizontal, vertically centred, padded, on the bar colour. */
    public static void styleBar(LinearLayout bar) {
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        bar.setBackground(createBarBackground());
    }

    /** A 48dp round icon button with a pressed state. */
    public static void styleIconButton(View button) {
        button.setBackground(createRoundDrawable());
        int pad = dp(10);
        button.setPadding(pad, pad, pad, pad);
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        if (button instanceof ImageButton) {
            ((ImageButton) button).setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ImageButton) button).setColorFilter(ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getIconColor()));
        }
    }

    /** Tighter padding for a bar that holds many controls. */
    public static void applyCompactPadding(View bar) {
        bar.setPadding(dp(4), dp(2), dp(4), dp(2));
    }

    public static Drawable createBarBackground() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(AppTheme.bar());
        return d;
    }

    /** A round surface for icon buttons, translucent over the bar. */
    public static Drawable createRoundDrawable() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(AppTheme.cardScrim());
        return d;
    }

    /** A 1px full-width divider in the theme's divider colour. */
    public static View createDivider(Context context) {
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        v.setBackgroundColor(AppTheme.divider());
        return v;
    }
}
