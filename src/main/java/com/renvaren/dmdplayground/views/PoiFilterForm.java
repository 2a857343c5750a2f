/*
 * Builds a vertical Android form for choosing point-of-interest search criteria. It shows a
 * category chip row, a subtype chip row when the chosen category has more than one tag option, and
 * a toggle chip for the motorcycle category. It also shows a name field and, for fuel only, a
 * brand field. All choices live in one mutable Criteria object: each chip click saves the typed
 * text into it, changes it, and calls reset, which rebuilds every view from Criteria.
 * buildFilterMap saves the inputs and passes Criteria to PoiCategories.buildPoiTags to produce the
 * tag map.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.osm.PoiCategories;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FlowLayout;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.List;
import java.util.Map;

public class PoiFilterForm implements Resettable {

    public final Context context;
    /**
     * Holds the form's state; buildForm only reads it, while the chip listeners and saveInputs
     * write it.
     */
    public final Criteria criteria = new Criteria();
    public final LinearLayout root;
    public final boolean isNew;

    public StyledEditText primaryInput;
    public StyledEditText secondaryInput;

    public PoiFilterForm(Context context, boolean isNew) {
        this.context = context;
        this.isNew = isNew;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Set before buildForm so the first build marks the fuel chip as selected and shows the
        // brand field.
        criteria.category = "fuel";
        buildForm();
    }

    private void buildForm() {
        root.addView(createLabel(context.getString(isNew
                        ? ResourceIds2.poi_filter_title_new : ResourceIds2.poi_filter_title_edit),
                false, 15, ThemeUtils.getTextSecondaryColor()), createLayoutParams(0));

        root.addView(ThemeUtils.createLabel(context,
                context.getString(ResourceIds2.poi_filter_category_label)), createLayoutParams(dp(12)));
        FlowLayout categories = createChipGroup();
        for (PoiCategories.PoiCategory category : PoiCategories.getCategories()) {
            // Each listener captures its own category from the loop, and a chip is selected when
            // its key equals criteria.category.
            categories.addView(createChip(localizedCategory(category.key),
                    category.key.equals(criteria.category), view -> {
                        // Typed text is saved before the switch because reset rebuilds the inputs
                        // from criteria. Subtype and the motorcycle option are cleared since they
                        // belong to the old category.
                        saveInputs();
                        criteria.category = category.key;
                        criteria.subtype = null;
                        criteria.optionEnabled = false;
                        reset();
                    }));
        }
        root.addView(categories);

        // The result is used without a null check, so criteria.category must be a key that
        // findCategory resolves.
        PoiCategories.PoiCategory category = PoiCategories.findCategory(criteria.category);
        // A category with zero or one tag option gets no subtype row, and its subtype stays null.
        if (category.tagOptions.size() > 1) {
            root.addView(ThemeUtils.createLabel(context,
                    context.getString(ResourceIds2.poi_filter_subtype_label)), createLayoutParams(dp(12)));
            FlowLayout subcategories = createChipGroup();
            List<String> options = category.tagOptions;
            for (int i = 0; i < options.size(); i++) {
                String option = options.get(i);
                // With no subtype chosen yet, the first option shows as selected
                boolean selected = option.equals(criteria.subtype)
                        || criteria.subtype == null && i == 0;
                // With options cafe, fast_food and restaurant and no subtype yet, the cafe chip is
                // drawn selected while criteria.subtype is still null. buildFilterMap therefore
                // passes null for subtype until a chip is tapped.
                subcategories.addView(createChip(osmTagLabel(option), selected, view -> {
                    saveInputs();
                    criteria.subtype = option;
                    reset();
                }));
            }
            root.addView(subcategories);
        }

        // Toggle chip shown only for motorcycle; each tap flips optionEnabled, and a category
        // change sets it back to false.
        if ("motorcycle".equals(criteria.category)) {
            FlowLayout options = createChipGroup();
            options.addView(createChip(context.getString(ResourceIds2.poi_filter_motorcycle_option),
                    criteria.optionEnabled, view -> {
                        saveInputs();
                        criteria.optionEnabled = !criteria.optionEnabled;
                        reset();
                    }));
            root.addView(options);
        }

        root.addView(ThemeUtils.createLabel(context,
                context.getString(ResourceIds2.poi_name_label)), createLayoutParams(dp(12)));
        primaryInput = createInputField(criteria.name);
        root.addView(primaryInput, createLayoutParams(dp(4)));
        // Cleared so that saveInputs leaves criteria.brand alone when the rebuilt form has no
        // brand field.
        secondaryInput = null;
        if ("fuel".equals(criteria.category)) {
            root.addView(ThemeUtils.createLabel(context,
                    context.getString(ResourceIds2.poi_brand_label)), createLayoutParams(dp(12)));
            secondaryInput = createInputField(criteria.brand);
            secondaryInput.setHint(ResourceIds2.poi_brand_label);
            root.addView(secondaryInput, createLayoutParams(dp(4)));
        }
        root.addView(createLabel(context.getString(ResourceIds2.poi_filter_footer), false, 15,
                ThemeUtils.getTextSecondaryColor()), createLayoutParams(dp(10)));
    }

    private int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    public final LinearLayout.LayoutParams createLayoutParams(int topMarginPx) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full-width rows with a 4dp bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, topMarginPx, 0, dp(4));
        return params;
    }

    public final StyledEditText createInputField(String value) {
        StyledEditText input = new StyledEditText(context);
        input.setHint(ResourceIds2.poi_filter_name_hint);
        input.setHintTextColor(ThemeUtils.getTextSecondaryColor());
        input.setTextColor(ThemeUtils.getTextPrimaryColor());
        input.setTextSize(DisplayUtils.applyScale(15));
        input.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(input);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // Input is capped at 255 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        input.setBackground(ThemeUtils.createRoundedBackground(10));
        if (value != null) input.setText(value);
        return input;
    }

    public final FlowLayout createChipGroup() {
        FlowLayout group = new FlowLayout(context);
        group.setSpacing(dp(6), dp(5));
        // Params are set on the group itself, so root.addView(group) without params still gives
        // full width and a 6dp top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        group.setLayoutParams(params);
        return group;
    }

    public final TextView createChip(String text, boolean selected, View.OnClickListener listener) {
        TextView chip = new TextView(context);
        chip.setText(text);
        chip.setMaxLines(1);
        chip.setGravity(Gravity.CENTER);
        chip.setMinHeight(dp(44));
        chip.setPadding(dp(16), dp(4), dp(16), dp(4));
        chip.setClickable(true);
        chip.setFocusable(true);

        GradientDrawable background = new GradientDrawable();
        // A 100dp radius is more than half the 44dp minimum height, so the ends come out fully
        // rounded.
        background.setCornerRadius(dp(100));
        // The mask keeps the accent's RGB and replaces its alpha with 0x29 (41 of 255, about 16%);
        // for example, accent 0xFF3366CC gives fill 0x293366CC.
        if (selected) {
            // Accent color at low alpha as the fill, full accent as the outline
            background.setColor((ThemeUtils.getAccentColor() & 0x00FFFFFF) | 0x29000000);
            background.setStroke(dp(2), ThemeUtils.getAccentColor());
        } else {
            background.setColor(ThemeUtils.getBackgroundColor());
            // Math.max keeps the outline at least 1px when dp(1) rounds down to 0 on low-density
            // scaling.
            background.setStroke(Math.max(1, dp(1)), ThemeUtils.getStrokeColor());
        }
        chip.setBackground(background);
        chip.setTextColor(selected ? ThemeUtils.getTextPrimaryColor() : ThemeUtils.getTextSecondaryColor());
        chip.setTypeface(selected ? FontLoader.getDefaultTypeface(context)
                : FontLoader.getDefaultRegular(context));
        // Selected chips use the default typeface at 14sp, unselected ones the regular typeface at
        // 15sp.
        chip.setTextSize(DisplayUtils.applyScale(selected ? 14 : 15));
        FontLoader.applyTextFlags(chip);
        chip.setOnClickListener(listener);
        DisplayUtils.attachPressFeedback(chip);
        return chip;
    }

    public final TextView createLabel(String text, boolean bold, int sp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(DisplayUtils.applyScale(sp));
        label.setTypeface(bold ? FontLoader.getDefaultTypeface(context)
                : FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(label);
        // Extra line spacing is added only to non-bold labels.
        if (!bold) label.setLineSpacing(dp(2), 1.f);
        return label;
    }

    /**
     * Returns the same Criteria instance, so a caller that keeps it sees every later edit; only
     * inputs that exist are read.
     */
    public Criteria saveInputs() {
        if (primaryInput != null) {
            criteria.name = PoiCategories.normalizeName(String.valueOf(primaryInput.getText()));
        }
        if (secondaryInput != null) {
            criteria.brand = PoiCategories.normalizeName(
                    String.valueOf(secondaryInput.getText()));
        }
        return criteria;
    }

    /**
     * A null category gives an empty string, and an unknown key is returned unchanged so it still
     * shows as its raw key.
     */
    public static String categoryLabel(Context context, String category) {
        if (category == null) return "";
        switch (category) {
            case "drinking_water":
                return context.getString(ResourceIds2.poi_category_drinking_water);
            case "camp_site":
                return context.getString(ResourceIds2.poi_category_camp_site);
            case "fuel":
                return context.getString(ResourceIds2.poi_category_fuel);
            case "food":
                return context.getString(ResourceIds2.poi_category_food);
            case "lodging":
                return context.getString(ResourceIds2.poi_category_lodging);
            case "motorcycle":
                return context.getString(ResourceIds2.poi_category_motorcycle);
            case "tyres":
                return context.getString(ResourceIds2.poi_category_tyres);
            case "viewpoint":
                return context.getString(ResourceIds2.poi_category_viewpoint);
            default:
                return category;
        }
    }

    private String localizedCategory(String category) {
        return categoryLabel(context, category);
    }

    /**
     * tag must be non-null, since a switch on a null String throws NullPointerException; unlisted
     * tags such as "amenity=bar" are shown raw.
     */
    public final String osmTagLabel(String tag) {
        switch (tag) {
            case "amenity=cafe":
                return context.getString(ResourceIds2.poi_tag_cafe);
            case "amenity=fast_food":
                return context.getString(ResourceIds2.poi_tag_fast_food);
            case "amenity=restaurant":
                return context.getString(ResourceIds2.poi_tag_restaurant);
            case "tourism=hotel":
                return context.getString(ResourceIds2.poi_tag_hotel);
            case "tourism=motel":
                return context.getString(ResourceIds2.poi_tag_motel);
            case "tourism=guest_house":
                return context.getString(ResourceIds2.poi_tag_guest_house);
            case "tourism=hostel":
                return context.getString(ResourceIds2.poi_tag_hostel);
            default:
                return tag;
        }
    }

    public Map<String, String> buildFilterMap() {
        // Saves the text fields first, so text typed since the last chip tap is included in the
        // tags.
        Criteria value = saveInputs();
        return PoiCategories.buildPoiTags(value.category, value.subtype,
                value.name, value.brand, value.optionEnabled);
    }

    @Override
    public void reset() {
        // Saves before removeAllViews, because buildForm seeds the new inputs from criteria.name
        // and criteria.brand.
        saveInputs();
        root.removeAllViews();
        buildForm();
    }

    public View getRootView() {
        return root;
    }

    /**
     * Plain mutable holder; the strings are null until set and optionEnabled starts false.
     */
    public static final class Criteria {
        public String category;
        public String subtype;
        public String name;
        public String brand;
        public boolean optionEnabled;
    }
}
