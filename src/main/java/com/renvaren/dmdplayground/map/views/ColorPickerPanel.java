package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * The route toolbar over the map for the selected GPX file: its actions (settings, details,
 * export, delete, edit, save, mode, repeat, warnings, help, back) and the line colours to pick,
 * told to the listener.
 */
public class ColorPickerPanel extends LinearLayout {

    public interface ActionListener {
        void onSettingsClicked();
        void onDetailsClicked();
        void onExportClicked();
        void onDeleteClicked();
        void onCancelClicked();
        void onApplyClicked();
        void onColorChanged(String color);
        void onBackClicked();
        void onModeClicked();
        void onRepeatClicked();
        void onWarnClicked();
        void onHelpClicked();
    }

    /** The line colours offered: red, blue, green, orange, purple. */
    public static final String[] COLORS = {"#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA"};

    public ColorPickerPanel(Context context, ActionListener listener) {
        super(context);
        int pad = dress(this);
        LinearLayout actions = actionRow(this);
        add(actions, R.string.route_toolbar_back, listener::onBackClicked);
        add(actions, R.string.route_toolbar_details, listener::onDetailsClicked);
        add(actions, R.string.route_toolbar_export, listener::onExportClicked);
        add(actions, R.string.route_toolbar_edit, listener::onCancelClicked);
        add(actions, R.string.route_toolbar_save, listener::onApplyClicked);
        add(actions, R.string.route_toolbar_mode, listener::onModeClicked);
        add(actions, R.string.route_toolbar_repeat, listener::onRepeatClicked);
        add(actions, R.string.route_toolbar_warnings, listener::onWarnClicked);
        add(actions, R.string.route_toolbar_settings, listener::onSettingsClicked);
        add(actions, R.string.route_toolbar_help, listener::onHelpClicked);
        add(actions, R.string.route_toolbar_delete, listener::onDeleteClicked);

        LinearLayout colors = new LinearLayout(context);
        for (String color : COLORS) {
            Button swatch = new Button(context);
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(Color.parseColor(color));
            fill.setStroke(DisplayUtils.getScaledPx(2), Color.WHITE);
            swatch.setBackground(fill);
            swatch.setContentDescription(color);
            swatch.setOnClickListener(v -> listener.onColorChanged(color));
            LayoutParams lp = new LayoutParams(0, DisplayUtils.getScaledPx(36), 1f);
            lp.setMargins(pad / 2, pad / 2, pad / 2, 0);
            colors.addView(swatch, lp);
        }
        addView(colors, new LayoutParams(-1, -2));
    }

    /** The route panels' look over the map: dark, padded, taking the taps; its padding. */
    static int dress(LinearLayout panel) {
        panel.setOrientation(VERTICAL);
        int pad = DisplayUtils.getScaledPx(8);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(0xEE1A1A2E);
        panel.setClickable(true);
        return pad;
    }

    /** A row of action buttons on the panel, scrolled sideways. */
    static LinearLayout actionRow(LinearLayout panel) {
        LinearLayout row = new LinearLayout(panel.getContext());
        HorizontalScrollView scroll = new HorizontalScrollView(panel.getContext());
        scroll.addView(row);
        // The row ends short of the map's full-screen button, which floats over the panel's top right corner.
        LayoutParams params = new LayoutParams(-1, -2);
        params.setMarginEnd(DisplayUtils.getScaledPx(48));
        panel.addView(scroll, params);
        return row;
    }

    static void add(LinearLayout row, int label, Runnable action) {
        Button b = new Button(row.getContext());
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        row.addView(b);
    }
}
