/*
 * Builds a vertical Android form for naming a point of interest, with a brand field added only
 * when the category is "fuel", and reads the typed values back as normalized strings. The
 * constructor builds the views once. Both reset and toMap first copy the input text into the name
 * and brand fields. Because of that, reset can tear the views down and rebuild them without losing
 * what was typed. toMap returns only the values that are non-null, in a fixed order.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.osm.PoiCategories;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class PoiEditForm implements Resettable {

    public final Context context;
    public final String category;
    public final String placeName;
    public final boolean isNew;
    public final LinearLayout root;
    /**
     * Replaced with new views on every buildForm call; brandInput stays null unless the category
     * is fuel, and readInputs relies on that to skip it.
     */
    public StyledEditText nameInput;
    public StyledEditText brandInput;
    /**
     * Last values read from the inputs, used to seed the fields when the form is rebuilt; both are
     * null until the first read.
     */
    public String name;
    public String brand;

    public PoiEditForm(Context context, String category, String placeName, boolean isNew) {
        this.context = context;
        this.category = category;
        this.placeName = placeName;
        this.isNew = isNew;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Must run after root is created, since buildForm adds every row to it.
        buildForm();
    }

    private void buildForm() {
        root.addView(createLabel(context.getString(isNew
                                ? ResourceIds2.poi_edit_title_new : ResourceIds2.poi_edit_title_existing), 15,
                        ThemeUtils.getTextSecondaryColor()),
                createParams(0));
        // A null or all-space place name adds no row; otherwise the trimmed text is passed to the
        // format string.
        if (placeName != null && !placeName.trim().isEmpty()) {
            root.addView(createLabel(context.getString(ResourceIds2.poi_edit_place_name,
                            placeName.trim()), 15, ThemeUtils.getTextPrimaryColor()),
                    createParams(dp(8)));
        }
        root.addView(ThemeUtils.createLabel(context,
                context.getString(ResourceIds2.poi_name_label)), createParams(dp(12)));
        nameInput = createInputField(name);
        root.addView(nameInput, createParams(dp(4)));
        // Cleared before the check so a brand view from an earlier build is never read once the
        // category is not fuel.
        brandInput = null;
        if ("fuel".equals(category)) {
            root.addView(ThemeUtils.createLabel(context,
                    context.getString(ResourceIds2.poi_brand_label)), createParams(dp(12)));
            brandInput = createInputField(brand);
            // Replaces the name hint that createInputField set, so the brand field shows its own
            // label as hint.
            brandInput.setHint(ResourceIds2.poi_brand_label);
            root.addView(brandInput, createParams(dp(4)));
        }
        root.addView(createLabel(context.getString(ResourceIds2.poi_edit_footer), 15,
                ThemeUtils.getTextSecondaryColor()), createParams(dp(10)));
    }

    private LinearLayout.LayoutParams createParams(int topMarginPx) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the full width and has a
        // fixed 4dp bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, topMarginPx, 0, dp(4));
        return params;
    }

    private int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    private StyledEditText createInputField(String value) {
        StyledEditText input = new StyledEditText(context);
        input.setHint(ResourceIds2.poi_edit_name_hint);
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

    public final TextView createLabel(String text, int sp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(DisplayUtils.applyScale(sp));
        label.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(label);
        label.setLineSpacing(dp(2), 1.f);
        return label;
    }

    /**
     * Reads only the inputs that exist, so brand keeps its earlier value when no brand field is
     * shown.
     */
    private void readInputs() {
        if (nameInput != null) {
            name = PoiCategories.normalizeName(String.valueOf(nameInput.getText()));
        }
        if (brandInput != null) {
            brand = PoiCategories.normalizeName(String.valueOf(brandInput.getText()));
        }
    }

    public View getRootView() {
        return root;
    }

    @Override
    public void reset() {
        // Reading must come before removeAllViews, because buildForm creates fresh inputs seeded
        // from name and brand; skipping it would drop unsaved text.
        readInputs();
        root.removeAllViews();
        buildForm();
    }

    public Map<String, String> toMap() {
        readInputs();
        Map<String, String> result = new LinkedHashMap<>();
        // LinkedHashMap keeps "name" before "brand"; a key is left out when its value is null.
        if (name != null) result.put("name", name);
        if (brand != null) result.put("brand", brand);
        return result;
    }
}
