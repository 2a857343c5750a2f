package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/** Theme colours and the small themed widgets (labels, chips, buttons, backgrounds) of the panels. */
public final class ThemeUtils {

    private ThemeUtils() {}

    static int dp(float v) { return UiStyles.dp(v); }

    // region colours
    public static int getAccentColor() { return AppTheme.accent(); }
    public static int accentColor() { return AppTheme.accentText(); }
    public static int getAltAccentColor() { return AppTheme.dyn(0xFF0B0F1A, 0xFFF4F6FA); }
    public static int getOnAccentColor() { return AppTheme.contrastOn(AppTheme.accent()); }
    public static int getBackgroundColor() { return AppTheme.background(); }
    public static int pageBackground() { return AppTheme.background(); }
    public static int getPrimaryDarkColor() { return AppTheme.appBackdrop(); }
    public static int getSurfaceColor() { return AppTheme.surface(); }
    public static int getCardColor() { return AppTheme.surfaceVariant(); }
    public static int barBackground() { return AppTheme.bar(); }
    public static int inputBackground() { return AppTheme.surfaceVariant(); }
    public static int getStrokeColor() { return AppTheme.border(); }
    public static int getTrackColor() { return AppTheme.divider(); }
    public static int getTextPrimaryColor() { return AppTheme.textPrimary(); }
    public static int textPrimary() { return AppTheme.textPrimary(); }
    public static int iconColor() { return AppTheme.textPrimary(); }
    public static int getTextSecondaryColor() { return AppTheme.textSecondary(); }
    public static int textSecondary() { return AppTheme.textSecondary(); }
    // endregion

    /** Chip, badge and tag colours by kind: 0 neutral, 1 accent, 2 trip, 3 ok, 4 warning, 5 media. */
    static int kindColor(int kind) {
        switch (kind) {
            case 1: return AppTheme.familyMap();
            case 2: return AppTheme.familyTrip();
            case 3: return AppTheme.ok();
            case 4: return AppTheme.warn();
            case 5: return AppTheme.familyMedia();
            default: return AppTheme.textSecondary();
        }
    }

    // region backgrounds
    public static GradientDrawable createRoundedBackground(int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(radiusDp));
        d.setColor(AppTheme.surfaceVariant());
        return d;
    }

    public static GradientDrawable createOutlinedBackground(int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(radiusDp));
        d.setColor(AppTheme.surface());
        d.setStroke(Math.max(1, dp(1)), AppTheme.border());
        return d;
    }

    public static GradientDrawable cardBackground(int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(radiusDp));
        d.setColor(AppTheme.surface());
        return d;
    }
    // endregion

    // region widgets
    public static TextView createLabel(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(AppTheme.textSecondary());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTypeface(FontLoader.getDefaultTypeface(context));
        tv.setPadding(0, dp(10), 0, dp(4));
        FontLoader.applyTextFlags(tv);
        return tv;
    }

    /** A pill; selected (1) fills it with the accent, otherwise it is outlined. */
    public static TextView createChip(Context context, String text, int selected) {
        TextView tv = pillText(context, text);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(16));
        if (selected != 0) {
            bg.setColor(AppTheme.accent());
            tv.setTextColor(getOnAccentColor());
        } else {
            bg.setColor(0);
            bg.setStroke(Math.max(1, dp(1)), AppTheme.border());
            tv.setTextColor(AppTheme.textPrimary());
        }
        tv.setBackground(bg);
        tv.setSelected(selected != 0);
        return tv;
    }

    /** A small tag tinted by kind (see {@link #kindColor}). */
    public static TextView createStatusChip(Context context, String text, int kind) {
        TextView tv = pillText(context, text);
        int color = kindColor(kind);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor((color & 0x00FFFFFF) | 0x33000000);
        tv.setBackground(bg);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return tv;
    }

    /** A dark rounded badge over an image. */
    public static TextView createBadge(Context context, String text) {
        TextView tv = pillText(context, text);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(0xB3000000);
        tv.setBackground(bg);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return tv;
    }

    static TextView pillText(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTypeface(FontLoader.getDefaultRegular(context));
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        FontLoader.applyTextFlags(tv);
        return tv;
    }

    public static TextView createTextButton(Context context, String text, View.OnClickListener listener) {
        TextView tv = pillText(context, text);
        tv.setTextColor(AppTheme.accentText());
        tv.setTypeface(FontLoader.getDefaultTypeface(context));
        tv.setOnClickListener(listener);
        tv.setClickable(true);
        tv.setFocusable(true);
        return tv;
    }

    public static TextView createOutlinedButton(Context context, String text, View.OnClickListener listener) {
        TextView tv = createTextButton(context, text, listener);
        tv.setTextColor(AppTheme.textPrimary());
        tv.setBackground(createOutlinedBackground(10));
        tv.setMinHeight(dp(44));
        return tv;
    }

    /** A round icon button with a content description. */
    public static ImageView createIconButton(Context context, Drawable icon, String description) {
        ImageView iv = new ImageView(context);
        iv.setImageDrawable(icon);
        iv.setContentDescription(description);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        int size = dp(44);
        iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        iv.setClickable(true);
        iv.setFocusable(true);
        styleCircleIcon(iv, false);
        return iv;
    }

    /** A circle behind an icon; filled with the accent when active. */
    public static void styleCircleIcon(View view, boolean active) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(active ? AppTheme.accent() : AppTheme.surfaceVariant());
        view.setBackground(bg);
    }

    /** A row whose children share its width equally. */
    public static LinearLayout createEqualRow(Context context, View[] children) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < children.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = dp(8);
            row.addView(children[i], lp);
        }
        return row;
    }

    public static void tintSeekBar(SeekBar seekBar) {
        ColorStateList accent = ColorStateList.valueOf(AppTheme.accent());
        seekBar.setThumbTintList(accent);
        seekBar.setProgressTintList(accent);
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(AppTheme.divider()));
    }
    // endregion

    // region colour text
    /** "#RRGGBB" (or "#AARRGGBB" when not opaque), or null for null / not a colour. */
    public static Integer parseColour(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6 && s.length() != 8) return null;
        try {
            long v = Long.parseLong(s, 16);
            return s.length() == 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String formatHexColour(int colour) {
        return (colour >>> 24) == 0xFF
                ? String.format(Locale.ROOT, "#%06X", colour & 0xFFFFFF)
                : String.format(Locale.ROOT, "#%08X", colour);
    }
    // endregion
}
