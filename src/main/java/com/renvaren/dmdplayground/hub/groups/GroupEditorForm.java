package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit form of a group drawing: title and description, and the marker colour and icon
 * choices from {@link MarkerStyles}.
 */
public final class GroupEditorForm {

    private final Context context;
    private final LinearLayout root;
    private final EditText titleField;
    private final EditText descriptionField;
    private final List<View> colorSwatches = new ArrayList<>();
    private final List<TextView> iconChips = new ArrayList<>();
    private String selectedColor;
    private String selectedIcon;

    /**
     * @param showIcons  offer the marker icons
     * @param showColors offer the colours
     * @param focusTitle put the cursor in the title field
     */
    public GroupEditorForm(Context context, boolean showIcons, boolean showColors, String title,
                           String description, String color, String icon, boolean focusTitle) {
        this.context = context;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleField = field(context.getString(R.string.hub_group_form_title_hint), title, false);
        descriptionField = field(context.getString(R.string.hub_group_form_description_hint), description, true);
        root.addView(titleField);
        root.addView(descriptionField);
        selectedColor = MarkerStyles.isHexColor(color) ? color : MarkerStyles.defaultColor;
        if (showColors) {
            LinearLayout row = new LinearLayout(context);
            for (String c : MarkerStyles.colors) {
                View swatch = new View(context);
                swatch.setTag(c);
                swatch.setOnClickListener(v -> { selectedColor = c; applyTheme(); });
                int size = DisplayUtils.getScaledPx(36);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.setMargins(0, dp(8), dp(8), dp(8));
                row.addView(swatch, lp);
                colorSwatches.add(swatch);
            }
            root.addView(row);
        }
        String preset = MarkerStyles.findIconName(icon);
        selectedIcon = preset != null ? preset : icon;
        if (showIcons) {
            LinearLayout row = new LinearLayout(context);
            for (String name : MarkerStyles.iconNames) {
                TextView chip = new TextView(context);
                chip.setText(name);
                chip.setPadding(dp(10), dp(6), dp(10), dp(6));
                chip.setOnClickListener(v -> { selectedIcon = name; applyTheme(); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, dp(8), dp(6), dp(8));
                row.addView(chip, lp);
                iconChips.add(chip);
            }
            HorizontalScrollView scroll = new HorizontalScrollView(context);
            scroll.addView(row);
            root.addView(scroll);
        }
        applyTheme();
        if (focusTitle) titleField.requestFocus();
    }

    private EditText field(String hint, String text, boolean multiLine) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setText(text != null ? text : "");
        e.setInputType(multiLine ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_CLASS_TEXT);
        if (!multiLine) e.setSingleLine(true);
        return e;
    }

    private int dp(int v) {
        return DisplayUtils.getScaledPx(v);
    }

    public View getRoot() {
        return root;
    }

    /** Colours the fields for the current theme and marks the chosen colour and icon. */
    public void applyTheme() {
        int text = ThemeUtils.getTextPrimaryColor();
        int hint = ThemeUtils.getTextSecondaryColor();
        int accent = ThemeUtils.getAccentColor();
        for (EditText e : new EditText[] {titleField, descriptionField}) {
            e.setTextColor(text);
            e.setHintTextColor(hint);
        }
        for (View s : colorSwatches) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(MarkerStyles.parseColor((String) s.getTag()));
            if (s.getTag().equals(selectedColor)) d.setStroke(dp(3), text);
            s.setBackground(d);
        }
        for (TextView chip : iconChips) {
            boolean on = chip.getText().toString().equals(selectedIcon);
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(12));
            d.setStroke(dp(1), on ? accent : hint);
            if (on) d.setColor(accent);
            chip.setBackground(d);
            chip.setTextColor(on ? ThemeUtils.getOnAccentColor() : text);
        }
    }

    public String getTitle() {
        return titleField.getText().toString().trim();
    }

    public String getDescription() {
        return descriptionField.getText().toString().trim();
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    public String getSelectedIcon() {
        return selectedIcon;
    }
}
