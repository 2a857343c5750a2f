package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The rows of the settings pages: an icon, a title over a description, and a switch
 * ({@link ThemeToggle}) or a chevron; tapping the row works the switch.
 */
public final class SettingsRowFactory {

    /** Tag of a row's description text, for {@link #setRowDescription}. */
    static final String DESCRIPTION_TAG = "settings_row_description";

    private SettingsRowFactory() {}

    static int dp(float v) { return UiStyles.dp(v); }

    public static void applyHorizontalPadding(View view) {
        view.setPadding(dp(16), view.getPaddingTop(), dp(16), view.getPaddingBottom());
    }

    public static LinearLayout createActionRow(Context context, String title, String description, Drawable icon, ThemeToggle toggle) {
        return createActionRowWithSpacing(context, title, description, icon, toggle, 0);
    }

    /** A row with a switch; the given spacing goes above and below it. */
    public static LinearLayout createActionRowWithSpacing(Context context, String title, String description,
                                                          Drawable icon, ThemeToggle toggle, int spacing) {
        LinearLayout row = baseRow(context, title, description, icon, spacing);
        if (toggle != null) {
            View box = toggle.getContainer();
            if (box.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) box.getParent()).removeView(box);
            row.addView(box);
            row.setOnClickListener(v -> toggle.toggle());
        }
        return row;
    }

    /** A row that opens a page: a chevron instead of a switch. */
    public static LinearLayout createNavRow(Context context, String title, String description, Drawable icon,
                                            View.OnClickListener listener) {
        LinearLayout row = baseRow(context, title, description, icon, 0);
        TextView chevron = new TextView(context);
        chevron.setText("\u203A");
        chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        chevron.setTextColor(AppTheme.textSecondary());
        row.addView(chevron);
        row.setOnClickListener(listener);
        return row;
    }

    private static LinearLayout baseRow(Context context, String title, String description, Drawable icon, int spacing) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12) + spacing, dp(16), dp(12) + spacing);
        row.setMinimumHeight(dp(56));
        row.setClickable(true);
        row.setFocusable(true);
        if (icon != null) {
            ImageView iv = new ImageView(context);
            iv.setImageDrawable(icon);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), dp(28));
            lp.rightMargin = dp(14);
            row.addView(iv, lp);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(context);
        t.setText(title);
        t.setTextColor(AppTheme.textPrimary());
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(t);
        texts.addView(t);
        TextView d = new TextView(context);
        d.setTag(DESCRIPTION_TAG);
        d.setTextColor(AppTheme.textSecondary());
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        d.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(d);
        d.setText(description);
        d.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        texts.addView(d);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    public static void setRowDescription(View row, String description) {
        if (row == null) return;
        View d = row.findViewWithTag(DESCRIPTION_TAG);
        if (d instanceof TextView) {
            ((TextView) d).setText(description);
            d.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** Marks a row as the active one with the selected-surface colour. */
    public static void setRowHighlight(View row, boolean highlighted) {
        if (row == null) return;
        if (highlighted) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(8));
            bg.setColor(AppTheme.selectedSurface());
            row.setBackground(bg);
        } else {
            row.setBackground(null);
        }
        row.setSelected(highlighted);
    }

    /** Small secondary text, with the given space above it. */
    public static TextView createHintText(Context context, String text, int topPadding) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(AppTheme.textSecondary());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTypeface(FontLoader.getDefaultRegular(context));
        tv.setPadding(dp(16), topPadding, dp(16), dp(4));
        FontLoader.applyTextFlags(tv);
        return tv;
    }

    public static TextView createTitleText(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(AppTheme.textPrimary());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTypeface(FontLoader.getDefaultTypeface(context));
        tv.setPadding(dp(16), dp(8), dp(16), dp(8));
        FontLoader.applyTextFlags(tv);
        return tv;
    }
}
