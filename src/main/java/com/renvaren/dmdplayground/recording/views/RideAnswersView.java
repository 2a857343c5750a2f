/*
 * Builds, entirely in code, a scrollable form where the user types an answer and can pick a
 * vehicle, a difficulty and a percentage from chip grids, then confirms, cancels or skips. The
 * constructor reads the last confirmed vehicle from SharedPreferences to preselect it, then
 * buildLayout fills a single FrameLayout root, and reset calls it again with fresh theme colours.
 * Selections live in plain fields that outlast a rebuild, and each section's chips are kept in a
 * map keyed by option value so that a click can set the field and restyle every chip in that
 * section. Confirm saves the vehicle back under the same preference key and passes all choices to
 * the listener.
 */
package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.VehicleTypes;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Lifecycle, so reset may be called from outside to rebuild the whole view tree in
 * place.
 */
public class RideAnswersView implements Lifecycle {

    /**
     * onConfirm receives the answer text, the vehicle type or "" for none, the difficulty from
     * DIFFICULTIES or "" for none, and a value from PERCENTAGES or -1 for none.
     */
    public interface RideAnswersListener {
        void onConfirm(String answer, String vehicle, String difficulty, int progress);
        void onCancel();
        void onSkip();
    }

    // Labels in the same order as VehicleTypes.TYPES
    public static final int[] vehicleLabelIds = {
            ResourceIds2.firstVehicleTypeLabel,
            ResourceIds2.secondVehicleTypeLabel,
            ResourceIds2.thirdVehicleTypeLabel,
            ResourceIds2.fourthVehicleTypeLabel,
            ResourceIds2.fifthVehicleTypeLabel,
            ResourceIds2.sixthVehicleTypeLabel
    };
    /**
     * These strings are the keys stored in selectedDifficulty and sent to onConfirm.
     * difficultyLabelIds and difficultyColors must stay parallel to them by index.
     */
    public static final String[] DIFFICULTIES = {"Easy", "Medium", "Hard"};
    public static final int[] difficultyLabelIds = {ResourceIds2.easyDifficultyLabel, ResourceIds2.mediumDifficultyLabel, ResourceIds2.hardDifficultyLabel};
    public static final int[] difficultyColors = {0xFF22C55E, 0xFFF59E0B, 0xFFEF4444};
    /**
     * -1 is kept out of this list because it marks the None chip in the percentage section.
     */
    public static final int[] PERCENTAGES = {0, 10, 25, 50, 75, 90, 100};

    public final Context context;
    /**
     * Prefills the field on each build and is also the fallback answer when the typed text is
     * blank after trimming.
     */
    public final String initialText;

    public final FrameLayout root;
    /**
     * Not final, because every buildLayout creates a new StyledEditText and reassigns it.
     */
    public EditText input;

    /**
     * "" and -1 mean no selection, matching the keys of the None chips. buildLayout never clears
     * these fields, so a rebuilt screen shows the same chips selected.
     */
    public String selectedVehicle = "";
    public String selectedDifficulty = "";
    public int selectedPercent = -1;

    /**
     * Insertion order follows creation order, None first. The update*Styles methods loop over
     * every entry, so exactly one chip per section shows as selected.
     */
    public final Map<String, TextView> vehicleButtons = new LinkedHashMap<>();
    public final Map<String, TextView> difficultyButtons = new LinkedHashMap<>();
    public final Map<Integer, TextView> percentButtons = new LinkedHashMap<>();

    public RideAnswersListener listener;

    /**
     * Set by refreshColors and read while building views and by styleOption, so they must be
     * refreshed before any view is created.
     */
    public int backgroundColor;
    public int fieldColor;
    public int textColor;
    public int hintTextColor;

    public RideAnswersView(Context context, String initialText) {
        this.context = context;
        this.initialText = initialText;
        // Same preference file and key that the confirm handler writes, so the last confirmed
        // vehicle is preselected the next time the view opens.
        android.content.SharedPreferences prefs = context.getSharedPreferences("gpx_recorder_answers", Context.MODE_PRIVATE);
        String lastVehicle = prefs.getString("last_vehicle_ridden", "");
        // The stored value is used only if VehicleTypes recognises it; otherwise selectedVehicle
        // stays "" and None starts selected.
        if (VehicleTypes.indexOfType(lastVehicle) >= 0) {
            selectedVehicle = lastVehicle;
        }

        // The root is created once and kept. buildLayout replaces only its children, so a
        // reference from getRoot stays valid across reset.
        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildLayout();
    }

    private int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    private void refreshColors() {
        backgroundColor = ThemeUtils.getAltAccentColor();
        fieldColor = ThemeUtils.getCardColor();
        textColor = ThemeUtils.getTextPrimaryColor();
        hintTextColor = ThemeUtils.getTextSecondaryColor();
    }

    /**
     * buildLayout replaces the field with a new one prefilled from initialText, which would drop
     * the user's typing. The text is captured first and then restored with the cursor at the end.
     */
    @Override
    public void reset() {

        CharSequence inputText = null;
        if(input != null)
            inputText = input.getText();

        buildLayout();

        if(inputText != null && input != null) {
            input.setText(inputText);
            input.setSelection(inputText.length());
        }
    }

    private void buildLayout() {

        // Must run before any view is created, because the views below read the cached colour
        // fields.
        refreshColors();

        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);
        // A clickable root takes touches that land on empty areas of the form.
        root.setClickable(true);

        ScrollView scrollView = new ScrollView(context);
        // Stretches the content to at least the viewport height when it is shorter than the
        // screen.
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(20), dp(20), dp(16));
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setText(ResourceIds2.answersTitle);
        title.setTextColor(textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(18));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        content.addView(title);

        TextView descriptionLabel = new TextView(context);
        descriptionLabel.setText(ResourceIds2.answersDescription);
        descriptionLabel.setTextColor(hintTextColor);
        descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(14));
        descriptionLabel.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(descriptionLabel);
        LinearLayout.LayoutParams descriptionLabelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionLabelLp.setMargins(0, dp(8), 0, dp(10));
        descriptionLabel.setLayoutParams(descriptionLabelLp);
        content.addView(descriptionLabel);

        input = new StyledEditText(context);
        input.setHint(ResourceIds2.answersDescription);
        input.setHintTextColor(hintTextColor);
        input.setTextColor(textColor);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(17));
        input.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(input);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        // setSelection uses the string length so the cursor sits after the prefilled text.
        if(initialText != null) {
            input.setText(initialText);
            input.setSelection(initialText.length());
        }
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(fieldColor);
        fieldBg.setCornerRadius(dp(8));
        fieldBg.setStroke(dp(1), ThemeUtils.getStrokeColor());
        input.setBackground(fieldBg);
        input.setPadding(dp(14), dp(12), dp(14), dp(12));

        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        inputLp.setMargins(0, 0, 0, dp(16));
        input.setLayoutParams(inputLp);
        content.addView(input);

        addSectionTitle(content, ResourceIds2.vehicleSectionTitle);

        // Index -1 is the "no selection" option in each section
        vehicleButtons.clear();
        List<TextView> vehicleTiles = new ArrayList<>();
        // Starts at -1 so the first chip is None with key "". vehicleLabelIds is indexed by i, so
        // it needs at least as many entries as VehicleTypes.TYPES.
        for (int i = -1; i < VehicleTypes.TYPES.size(); i++) {
            String vehicleType = i >= 0 ? VehicleTypes.TYPES.get(i) : "";
            String label = i < 0 ? context.getString(ResourceIds2.vehicleNoneLabel)
                    : context.getString(vehicleLabelIds[i]);
            // Each lambda captures its own vehicleType from this iteration. A click stores it and
            // restyles the whole vehicle section.
            TextView tile = createOptionButton(label, () -> {
                selectedVehicle = vehicleType;
                updateVehicleStyles();
            });
            vehicleTiles.add(tile);
            vehicleButtons.put(vehicleType, tile);
        }
        // Styles the chips right away so a vehicle preselected from preferences shows as selected.
        updateVehicleStyles();
        // Two columns. With six types there are seven chips, giving four rows, and the last row is
        // padded with one Space.
        content.addView(createGrid(vehicleTiles, 2));

        addSectionTitle(content, ResourceIds2.difficultySectionTitle);

        difficultyButtons.clear();
        List<TextView> difficultyTiles = new ArrayList<>();
        for (int i2 = -1; i2 < DIFFICULTIES.length; i2++) {
            String diff = i2 < 0 ? "" : DIFFICULTIES[i2];
            String label2 = i2 < 0 ? context.getString(ResourceIds2.difficultyNoneLabel)
                    : context.getString(difficultyLabelIds[i2]);
            TextView tile2 = createOptionButton(label2, () -> {
                selectedDifficulty = diff;
                updateDifficultyStyles();
            });
            difficultyTiles.add(tile2);
            difficultyButtons.put(diff, tile2);
        }
        updateDifficultyStyles();
        // None plus the three difficulties makes four chips, which fill exactly one row of four.
        content.addView(createGrid(difficultyTiles, 4));

        addSectionTitle(content, ResourceIds2.percentSectionTitle);

        percentButtons.clear();
        List<TextView> percentTiles = new ArrayList<>();
        for (int i3 = -1; i3 < PERCENTAGES.length; i3++) {
            // The None chip gets key -1, equal to the initial selectedPercent, so None starts
            // selected.
            int pct = i3 < 0 ? -1 : PERCENTAGES[i3];
            String label3 = i3 < 0 ? context.getString(ResourceIds2.percentNoneLabel) : pct + "%";
            TextView tile3 = createOptionButton(label3, () -> {
                selectedPercent = pct;
                updatePercentStyles();
            });
            percentTiles.add(tile3);
            percentButtons.put(pct, tile3);
        }
        updatePercentStyles();
        // Eight chips (None plus seven percentages) make two full rows of four, with no padding.
        content.addView(createGrid(percentTiles, 4));

        LinearLayout buttonStack = new LinearLayout(context);
        buttonStack.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams buttonStackLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonStack.setLayoutParams(buttonStackLp);

        // Read once per build and captured by the confirm click handler below.
        final String defaultAnswer = this.initialText != null ? this.initialText : "";
        buttonStack.addView(TintHelper.makeTintButton(context,
                context.getString(ResourceIds2.confirmButtonLabel), 0xFF00B4FF, v -> {
                    String answer = defaultAnswer;
                    // Trimmed, so a field holding only spaces counts as empty and defaultAnswer is
                    // sent, which is "" when initialText is null.
                    String typed = input.getText().toString().trim();
                    if (!typed.isEmpty()) {
                        answer = typed;
                    }
                    // commit writes synchronously before the listener runs. "" is saved too when
                    // None is chosen, and the check in the constructor then decides whether it is
                    // reused.
                    context.getSharedPreferences("gpx_recorder_answers", Context.MODE_PRIVATE)
                            .edit().putString("last_vehicle_ridden", selectedVehicle).commit();
                    // With no listener set, confirm only saves the vehicle.
                    if (listener != null) {
                        listener.onConfirm(answer, selectedVehicle, selectedDifficulty, selectedPercent);
                    }
                }));
        addSpacer(buttonStack);
        buttonStack.addView(TintHelper.makeTintButton(context,
                context.getString(ResourceIds2.cancelButtonLabel), 0xB3FFFFFF, v -> {
                    if (listener != null) listener.onCancel();
                }));
        addSpacer(buttonStack);
        buttonStack.addView(TintHelper.makeTintButton(context,
                context.getString(ResourceIds2.skipButtonLabel), 0xFFE53935, v -> {
                    if (listener != null) listener.onSkip();
                }));
        content.addView(buttonStack);

        scrollView.addView(content);
        root.addView(scrollView);
    }

    /**
     * A fixed 12dp gap between the stacked action buttons.
     */
    public final void addSpacer(LinearLayout parent) {
        View spacer = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(12));
        spacer.setLayoutParams(lp);
        parent.addView(spacer);
    }

    public final void addSectionTitle(LinearLayout parent, int labelResId) {
        TextView label = new TextView(context);
        label.setText(labelResId);
        label.setTextColor(textColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        label.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(label);
        label.setPadding(0, 0, 0, dp(8));
        parent.addView(label);
    }

    /**
     * The returned chip has no background or text colour yet; styleOption sets them through the
     * update*Styles methods.
     */
    public final TextView createOptionButton(String label, Runnable onClick) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        button.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(button);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(6), dp(10), dp(6), dp(10));
        button.setClickable(true);
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    /**
     * Each tile gets width 0 and weight 1, so all cells in a row share the width equally. Columns
     * after the first get an 8dp left gap and rows after the first get an 8dp top gap.
     */
    public final LinearLayout createGrid(List<TextView> tiles, int columns) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        containerLp.setMargins(0, 0, 0, dp(20));
        container.setLayoutParams(containerLp);
        LinearLayout currentRow = null;

        // A new row starts when the index is a multiple of columns. For example, with 2 columns,
        // tiles 0, 2, 4 and 6 each open a row.
        for (int i4 = 0; i4 < tiles.size(); i4++) {
            if (i4 % columns == 0) {
                currentRow = new LinearLayout(context);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i4 > 0) {
                    rowLp.topMargin = dp(8);
                }
                container.addView(currentRow, rowLp);
            }
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            if (i4 % columns > 0) {
                tileLp.leftMargin = dp(8);
            }
            currentRow.addView(tiles.get(i4), tileLp);
        }

        // Pad the last row with empty cells so tiles keep equal widths
        for (int i5 = tiles.size() % columns; i5 > 0 && i5 < columns; i5++) {
            // The loop starts at tiles.size() % columns and stops at columns. For 7 tiles in 2
            // columns it adds one Space, for 3 tiles in 4 columns one Space, and when the size
            // divides evenly the remainder is 0 so nothing is added.
            View spacer = new Space(context);
            LinearLayout.LayoutParams spacerLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            spacerLp.leftMargin = dp(8);
            currentRow.addView(spacer, spacerLp);
        }
        return container;
    }

    public View getRoot() {
        return root;
    }

    public void setListener(RideAnswersListener listener) {
        this.listener = listener;
    }

    /**
     * A large corner radius turns the chip into a pill. A selected chip is filled and outlined
     * with selectedColor. An unselected chip uses the field colour with the theme stroke, and its
     * text uses the hint colour when isNeutral, which marks the None chip.
     */
    public final void styleOption(TextView button, boolean selected, int selectedColor,
                             int selectedTextColor, boolean isNeutral) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(100));
        bg.setColor(selected ? selectedColor : fieldColor);
        // Math.max keeps the outline at least one pixel when dp(1) rounds down to zero.
        bg.setStroke(Math.max(1, dp(1)),
                selected ? selectedColor : ThemeUtils.getStrokeColor());
        button.setBackground(bg);
        button.setTextColor(selected ? selectedTextColor : (isNeutral ? hintTextColor : textColor));
    }

    /**
     * The "" key is not in DIFFICULTIES, so its index is -1 and it falls back to the accent
     * colours. For example, "Hard" has index 2 and uses difficultyColors[2] with a fixed text
     * colour.
     */
    public final void updateDifficultyStyles() {
        for (Map.Entry<String, TextView> entry : difficultyButtons.entrySet()) {
            int index = Arrays.asList(DIFFICULTIES).indexOf(entry.getKey());
            boolean isSelected = entry.getKey().equals(selectedDifficulty);
            int selectedColor = index < 0 ? ThemeUtils.getAccentColor()
                    : difficultyColors[index];
            int selectedTextColor = index < 0 ? ThemeUtils.getOnAccentColor() : 0xFF04121E;
            styleOption(entry.getValue(), isSelected, selectedColor, selectedTextColor, index < 0);
        }
    }

    /**
     * Integer keys unbox when compared with the int selectedPercent, so == compares values. A
     * negative key marks the None chip.
     */
    public final void updatePercentStyles() {
        for (Map.Entry<Integer, TextView> entry : percentButtons.entrySet()) {
            styleOption(entry.getValue(),
                    entry.getKey() == selectedPercent,
                    ThemeUtils.getAccentColor(),
                    ThemeUtils.getOnAccentColor(),
                    entry.getKey() < 0);
        }
    }

    /**
     * The empty key belongs to the None chip, which gets the neutral text colour when it is not
     * selected.
     */
    public final void updateVehicleStyles() {
        for (Map.Entry<String, TextView> entry : vehicleButtons.entrySet()) {
            styleOption(entry.getValue(),
                    entry.getKey().equals(selectedVehicle),
                    ThemeUtils.getAccentColor(),
                    ThemeUtils.getOnAccentColor(),
                    entry.getKey().isEmpty());
        }
    }
}
