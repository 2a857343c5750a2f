/*
 * Shows a yes/no/skip choice row for each fuel-related key and records the user's answers in a
 * map. The constructor builds every row. Each tap goes through select, which updates selections
 * and then rebuilds the whole view through reset, so the highlighted chip comes from a fresh build
 * rather than from restyling existing views. initialValues only supplies an "existing value" hint
 * line and is never modified. getSelections returns the answers in survey-key order.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.osm.FuelTypes;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FlowLayout;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FuelSurveyView implements Resettable {

    public final Context context;
    /**
     * Raw maps: values from initialValues are cast to String when rows are built, and selections
     * holds only "yes" or "no", with a skipped key having no entry at all.
     */
    public final Map initialValues;
    public final Map selections = new HashMap();
    public final LinearLayout container;

    /**
     * Rows are built immediately, so getView returns a filled container right after construction.
     */
    public FuelSurveyView(Context ctx, Map initialValues) {
        this.context = ctx;
        this.initialValues = initialValues;
        this.container = new LinearLayout(ctx);
        this.container.setOrientation(LinearLayout.VERTICAL);
        buildRows();
    }

    /**
     * The top margin arrives already in pixels; the bottom margin is always 4 scaled units.
     */
    private LinearLayout.LayoutParams paramsWithMargin(int topMarginPx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, topMarginPx, 0, toPixels(4));
        return lp;
    }

    private void buildRows() {
        container.addView(makeLabel(context.getString(ResourceIds2.fuelSurveyIntro), ThemeUtils.getTextSecondaryColor()),
                paramsWithMargin(0));

        // Rows appear in the order of FuelTypes.SURVEY_KEYS.
        for (String key : FuelTypes.SURVEY_KEYS) {
            container.addView(ThemeUtils.createLabel(context, labelFor(key)),
                    paramsWithMargin(toPixels(12)));

            String currentCode = initialValues != null ? (String) initialValues.get(key) : null;
            // A null, blank or whitespace-only existing value shows no hint line; otherwise the
            // trimmed value is formatted into the resource string.
            if (currentCode != null && !currentCode.trim().isEmpty()) {
                container.addView(makeLabel(context.getString(ResourceIds2.fuelSurveyCurrentValue, currentCode.trim()),
                        ThemeUtils.getTextSecondaryColor()), paramsWithMargin(toPixels(2)));
            }

            FlowLayout group = makeGroup(context);
            // Read at build time, so every rebuild highlights exactly one chip per key: yes, no,
            // or skip when the key has no entry.
            String selected = (String) selections.get(key);
            group.addView(makeOption(context, context.getString(ResourceIds2.fuelSurveyYes), "yes".equals(selected), v -> select(key, "yes")));
            group.addView(makeOption(context, context.getString(ResourceIds2.fuelSurveyNo), "no".equals(selected), v -> select(key, "no")));
            // Skip is highlighted when there is no answer, and tapping it removes the key from
            // selections.
            group.addView(makeOption(context, context.getString(ResourceIds2.fuelSurveySkip), selected == null, v -> select(key, null)));
            container.addView(group);
        }

        container.addView(makeLabel(context.getString(ResourceIds2.fuelSurveyFooter),
                ThemeUtils.getTextSecondaryColor()), paramsWithMargin(toPixels(12)));
    }

    /**
     * Builds a pill chip whose look depends only on the selected flag; the caller supplies the
     * click behaviour.
     */
    public static TextView makeOption(Context context, String text, boolean selected, View.OnClickListener listener) {
        TextView option = new TextView(context);
        option.setText(text);
        option.setMaxLines(1);
        option.setGravity(Gravity.CENTER);
        option.setMinHeight(DisplayUtils.getScaledPx(44));
        option.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(4));
        option.setClickable(true);
        option.setFocusable(true);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(100));
        if (selected) {
            // Keeps the accent's RGB and replaces its alpha with 0x29; an accent of 0xFF3366CC
            // gives a fill of 0x293366CC.
            bg.setColor((ThemeUtils.getAccentColor() & 0x00FFFFFF) | 0x29000000);
            bg.setStroke(DisplayUtils.getScaledPx(2), ThemeUtils.getAccentColor());
        } else {
            bg.setColor(ThemeUtils.getBackgroundColor());
            // Math.max keeps the stroke at least 1 px even if scaling rounds to zero.
            bg.setStroke(Math.max(1, DisplayUtils.getScaledPx(1)), ThemeUtils.getStrokeColor());
        }
        option.setBackground(bg);

        option.setTextColor(selected ? ThemeUtils.getTextPrimaryColor() : ThemeUtils.getTextSecondaryColor());
        option.setTypeface(selected ? FontLoader.getDefaultTypeface(context) : FontLoader.getDefaultRegular(context));
        // The selected chip uses the default typeface at 14 and unselected chips use regular at
        // 15, so the style difference does not rely on colour alone.
        option.setTextSize(DisplayUtils.applyScale(selected ? 14f : 15f));
        FontLoader.applyTextFlags(option);

        option.setOnClickListener(listener);
        DisplayUtils.attachPressFeedback(option);
        return option;
    }

    private int toPixels(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    /**
     * Maps known keys to localized labels; any other key is shown as its raw text.
     */
    private String labelFor(String key) {
        switch (key) {
            case "fuel:diesel":
                return context.getString(ResourceIds2.fuelDiesel);
            case "fuel:octane_95":
                return context.getString(ResourceIds2.fuelOctane95);
            case "fuel:octane_98":
                return context.getString(ResourceIds2.fuelOctane98);
            case "fuel:e10":
                return context.getString(ResourceIds2.fuelE10);
            case "fuel:adblue":
                return context.getString(ResourceIds2.fuelAdblue);
            case "fuel:lpg":
                return context.getString(ResourceIds2.fuelLpg);
            case "self_service":
                return context.getString(ResourceIds2.fuelSelfService);
            case "automated":
                return context.getString(ResourceIds2.fuelAutomated);
            default:
                return key;
        }
    }

    public static FlowLayout makeGroup(Context context) {
        FlowLayout flow = new FlowLayout(context);
        flow.setSpacing(DisplayUtils.getScaledPx(6), DisplayUtils.getScaledPx(5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DisplayUtils.getScaledPx(6);
        flow.setLayoutParams(lp);
        return flow;
    }

    /**
     * Builds a new LinkedHashMap in SURVEY_KEYS order. Skipped keys are left out rather than
     * mapped to null, and keys not in SURVEY_KEYS are never returned.
     */
    public Map getSelections() {
        Map result = new LinkedHashMap();
        for (String key : FuelTypes.SURVEY_KEYS) {
            if (selections.containsKey(key)) result.put(key, selections.get(key));
        }
        return result;
    }

    /**
     * Rebuilds every view but keeps selections, so answers survive a reset; select relies on this
     * to refresh the highlight.
     */
    @Override
    public void reset() {
        container.removeAllViews();
        buildRows();
    }

    public View getView() {
        return container;
    }

    /**
     * A null value means skip and removes the key; any other value is stored. Both cases rebuild
     * every row, including rows for other keys.
     */
    public final void select(String key, String value) {
        if (value == null) {
            selections.remove(key);
        } else {
            selections.put(key, value);
        }
        reset();
    }

    public final TextView makeLabel(String text, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(DisplayUtils.applyScale(15f));
        label.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(label);
        // Adds 2 scaled pixels of extra space between lines, with a multiplier of 1.
        label.setLineSpacing(toPixels(2), 1f);
        return label;
    }
}
