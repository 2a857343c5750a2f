/*
 * Builds a full-screen map settings panel in code: a header with a back button, then a scrolling
 * column of cards with toggle rows, a 0–100 slider, a colour legend and explanatory texts. Each
 * setting lives in a public field. Building the panel reads those fields to set the initial widget
 * states, and each user change writes the field first and then notifies the optional
 * SettingsListener. applyState and applyProgress push outside values into both the fields and the
 * current widgets. reset throws away every view and rebuilds from loadColors onward, so theme
 * colours are read again while the field values carry over.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.fire.FireRiskForecast;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

public class MapSettingsView implements Resettable {

    public final Context context;
    public final FrameLayout rootLayout;

    // Colors
    public int themeColor;
    public int primaryTextColor;
    public int secondaryTextColor;
    public int surfaceVariantColor;
    public int shadowColor;

    /**
     * Receives the panel's changes. Each toggle callback runs after the matching field already
     * holds the new value. onProgressChanged2 gets a fraction from 0 to 1 in steps of 0.01, and
     * only for changes made by the user.
     */
    public interface SettingsListener {
        void onMasterChanged(boolean enabled);
        void onGridChanged(boolean enabled);
        void onTrafficChanged(boolean enabled);
        void onWeatherChanged(boolean enabled);
        void onSpeedChanged(boolean enabled);
        void onCameraChanged(boolean enabled);
        void onFuelChanged(boolean enabled);
        void onAlarmChanged(boolean enabled);
        void onSoundChanged(boolean enabled);
        void onTipsChanged(boolean enabled);
        void onProgressChanged2(float progress);
        void onBackClicked();
    }

    /**
     * May be null; every call site checks it before notifying.
     */
    public SettingsListener listener;
    /**
     * The row handles are replaced on every build, so applyState always reaches the rows currently
     * on screen rather than ones removed by reset.
     */
    public ToggleRow gridToggle;
    public ToggleRow masterToggle;
    /**
     * Defaults used until applyState is called. The toggle callbacks below store the new state
     * in these fields and then notify the listener.
     */
    public boolean masterEnabled = true;
    public boolean gridEnabled = true;
    public ToggleRow trafficToggle;

    public boolean trafficEnabled = true;
    public ToggleRow weatherToggle;
    public boolean weatherEnabled = true;
    public ToggleRow speedToggle;

    public boolean speedEnabled = true;
    public ToggleRow cameraToggle;
    public boolean cameraEnabled = false;
    public ToggleRow fuelToggle;

    public boolean fuelEnabled = false;
    public ToggleRow alarmToggle;
    public boolean alarmEnabled = false;
    public ToggleRow tipsToggle;

    public boolean tipsEnabled = true;
    public ToggleRow soundToggle;
    public boolean soundEnabled = false;
    /**
     * Recreated by addVolumeSlider on every build.
     */
    public SeekBar seekBar;
    /**
     * Slider position as a fraction; the SeekBar shows it multiplied by 100, so the default 0.5
     * appears as 50.
     */
    public float progress = 0.5f;

    public MapSettingsView(Context context) {
        this.context = context;
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Builds in the constructor, so the row and slider fields are set before any caller can
        // use applyState or applyProgress.
        buildContent();
    }

    /**
     * Must run before any view is created, because the text helpers and ToggleRow read these
     * colour fields while they build.
     */
    private void loadColors() {
        themeColor = ThemeManager.resolveColor(Color.argb(255, 0, 180, 255), ThemeManager.getSelectedColor());
        primaryTextColor = ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor());
        secondaryTextColor = ThemeManager.resolveColor(Color.argb(179, 255, 255, 255), ThemeManager.getSecondaryTextColor());
        surfaceVariantColor = ThemeManager.resolveColor(Color.argb(255, 26, 26, 42), ThemeManager.getSurfaceVariantColor());
        shadowColor = ThemeManager.resolveColor(Color.argb(64, 0, 0, 0), ThemeManager.getShadowColor());
    }

    private Typeface getTitleTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private Typeface getBodyTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    public View getView() {
        return rootLayout;
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the fraction even without a slider, so the next build starts from it. For example,
     * 0.257 becomes Math.round(25.7) = 26. The slider listener does not call back here, because
     * the change is not fromUser.
     */
    public void applyProgress(float progress) {
        this.progress = progress;
        if (seekBar != null) {
            seekBar.setProgress(Math.round(progress * 100));
        }
    }

    /**
     * Fields are written before the widgets, so a later reset rebuilds with these values even if
     * no rows exist yet.
     */
    public void applyState(boolean masterEnabled, boolean gridEnabled, boolean trafficEnabled,
                           boolean weatherEnabled, boolean speedEnabled, boolean cameraEnabled,
                           boolean fuelEnabled, boolean alarmEnabled, boolean soundEnabled,
                           boolean tipsEnabled) {
        this.masterEnabled = masterEnabled;
        this.gridEnabled = gridEnabled;
        this.trafficEnabled = trafficEnabled;
        this.weatherEnabled = weatherEnabled;
        this.speedEnabled = speedEnabled;
        this.cameraEnabled = cameraEnabled;
        this.fuelEnabled = fuelEnabled;
        this.alarmEnabled = alarmEnabled;
        this.tipsEnabled = tipsEnabled;
        this.soundEnabled = soundEnabled;

        if (tipsToggle != null) {
            tipsToggle.setChecked(tipsEnabled);
        }
        if (soundToggle != null) {
            soundToggle.setChecked(soundEnabled);
        }
        if (masterToggle != null) {
            masterToggle.setChecked(masterEnabled);
        }
        if (gridToggle != null) {
            gridToggle.setChecked(gridEnabled);
        }
        if (trafficToggle != null) {
            trafficToggle.setChecked(trafficEnabled);
        }
        if (weatherToggle != null) {
            weatherToggle.setChecked(weatherEnabled);
        }
        if (speedToggle != null) {
            speedToggle.setChecked(speedEnabled);
        }
        if (cameraToggle != null) {
            cameraToggle.setChecked(cameraEnabled);
        }
        if (fuelToggle != null) {
            fuelToggle.setChecked(fuelEnabled);
        }
        if (alarmToggle != null) {
            alarmToggle.setChecked(alarmEnabled);
        }
    }

    @Override
    public void reset() {
        // Rebuilding also calls loadColors, so a theme change shows up. The setting fields and the
        // listener are left alone, so the user's choices survive.
        buildContent();
    }

    private void buildContent() {
        // Colours are loaded first, because every helper below reads them.
        loadColors();

        // Clears the previous build so that reset replaces the content instead of stacking a
        // second copy under it.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(surfaceVariantColor);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        layout.addView(createHeader());

        FadingScrollView scrollView = new FadingScrollView(context);

        DisplayUtils.styleScrollbar(scrollView);

        // Zero height with weight 1 makes the scroll area take exactly the space left below the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f));
        // Stretches the content to the viewport height when it is shorter than the screen.
        scrollView.setFillViewport(true);

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(16));

        scrollContent.addView(createBodyText(context.getString(ResourceIds2.settingsIntro)));

        LinearLayout masterCard = createCard();
        masterCard.addView(createTitleText(context.getString(ResourceIds2.masterSectionTitle)));
        // Built by hand instead of through addToggleRow, but with the same steps: create with the
        // field value, attach the callback, add the row.
        masterToggle = new ToggleRow(context.getString(ResourceIds2.masterToggleLabel), null, masterEnabled);
        // The field is stored before notifying, so a listener that reads masterEnabled or calls
        // reset sees the new value.
        masterToggle.setOnToggleListener(on -> {
            masterEnabled = on;
            if (listener != null) listener.onMasterChanged(on);
        });
        masterCard.addView(masterToggle.getRowLayout());
        masterCard.addView(createBodyText(context.getString(ResourceIds2.masterDescription)));
        scrollContent.addView(wrapWithMargins(masterCard));

        LinearLayout displayCard = createCard();
        displayCard.addView(createTitleText(context.getString(ResourceIds2.displaySectionTitle)));

        // The remaining rows follow the same pattern: the initial state comes from the field, and
        // the callback updates that field and forwards to its own listener method.
        gridToggle = addToggleRow(displayCard, ResourceIds2.gridToggleLabel, gridEnabled, on -> {
            gridEnabled = on;
            if (listener != null) listener.onGridChanged(on);
        });
        trafficToggle = addToggleRow(displayCard, ResourceIds2.trafficToggleLabel, trafficEnabled, on -> {
            trafficEnabled = on;
            if (listener != null) listener.onTrafficChanged(on);
        });
        weatherToggle = addToggleRow(displayCard, ResourceIds2.weatherToggleLabel, weatherEnabled, on -> {
            weatherEnabled = on;
            if (listener != null) listener.onWeatherChanged(on);
        });
        speedToggle = addToggleRow(displayCard, ResourceIds2.speedToggleLabel, speedEnabled, on -> {
            speedEnabled = on;
            if (listener != null) listener.onSpeedChanged(on);
        });
        scrollContent.addView(wrapWithMargins(displayCard));

        LinearLayout infoCard = createCard();
        infoCard.addView(createTitleText(context.getString(ResourceIds2.infoSectionTitle)));
        cameraToggle = addToggleRow(infoCard, ResourceIds2.cameraToggleLabel, cameraEnabled, on -> {
            cameraEnabled = on;
            if (listener != null) listener.onCameraChanged(on);
        });
        fuelToggle = addToggleRow(infoCard, ResourceIds2.fuelToggleLabel, fuelEnabled, on -> {
            fuelEnabled = on;
            if (listener != null) listener.onFuelChanged(on);
        });

        // The order of addView calls is the on-screen order, so the slider and its description sit
        // between the fuel and alarm rows.
        addVolumeSlider(infoCard);

        infoCard.addView(createBodyText(context.getString(ResourceIds2.volumeDescription)));

        alarmToggle = addToggleRow(infoCard, ResourceIds2.alarmToggleLabel, alarmEnabled, on -> {
            alarmEnabled = on;
            if (listener != null) listener.onAlarmChanged(on);
        });
        soundToggle = addToggleRow(infoCard, ResourceIds2.soundToggleLabel, soundEnabled, on -> {
            soundEnabled = on;
            if (listener != null) listener.onSoundChanged(on);
        });

        // The legend rows and their text go between the sound and tips rows.
        addLegend(infoCard);

        tipsToggle = addToggleRow(infoCard, ResourceIds2.tipsToggleLabel, tipsEnabled, on -> {
            tipsEnabled = on;
            if (listener != null) listener.onTipsChanged(on);
        });
        infoCard.addView(createBodyText(context.getString(ResourceIds2.tipsDescription)));

        scrollContent.addView(wrapWithMargins(infoCard));

        // Nesting goes root FrameLayout, then vertical column, then header plus scroll view, then
        // scrollContent holding the cards.
        scrollView.addView(scrollContent);
        layout.addView(scrollView);
        rootLayout.addView(layout);
    }

    /**
     * Each card gets 6 scaled px above and below. LinearLayout adds neighbouring margins together,
     * so two cards end up 12 scaled px apart.
     */
    private LinearLayout wrapWithMargins(LinearLayout card) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayUtils.getScaledPx(6), 0, DisplayUtils.getScaledPx(6));
        wrapper.setLayoutParams(params);
        wrapper.addView(card);
        return wrapper;
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton btnBack = new ImageButton(context);
        btnBack.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(btnBack);
        // Only forwards the click; this view neither closes nor hides itself.
        btnBack.setOnClickListener(v -> {
            if (listener != null) listener.onBackClicked();
        });
        header.addView(btnBack);

        TextView title = new TextView(context);
        // Uses the resource-id overload of setText, which resolves the string itself.
        title.setText(ResourceIds2.settingsTitle);
        title.setTextColor(primaryTextColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(getTitleTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // Zero width with weight 1 lets the title fill the width left after the back button.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);

        return header;
    }

    /**
     * Section heading in the theme colour, with 8 scaled px below it before the first row.
     */
    private TextView createTitleText(String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(themeColor);
        title.setTextSize(DisplayUtils.applyScale(15));
        title.setTypeface(getTitleTypeface());
        FontLoader.applyTextFlags(title);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, DisplayUtils.getScaledPx(8));
        title.setLayoutParams(params);
        SettingsRowFactory.applyHorizontalPadding(title);
        return title;
    }

    /**
     * Secondary-coloured paragraph with 6 scaled px above, used for every description under a row
     * or section.
     */
    private TextView createBodyText(String text) {
        TextView body = new TextView(context);
        body.setText(text);
        body.setTextColor(secondaryTextColor);
        body.setTextSize(DisplayUtils.applyScale(15));
        body.setTypeface(getBodyTypeface());
        FontLoader.applyTextFlags(body);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayUtils.getScaledPx(6), 0, 0);
        body.setLayoutParams(params);
        SettingsRowFactory.applyHorizontalPadding(body);
        return body;
    }

    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(12));
        card.setBackground(createCardBackground());
        return card;
    }

    /**
     * The card fill is shadowColor, not surfaceVariantColor, which paints the root. This keeps the
     * cards set apart from the background.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(shadowColor);
        gd.setCornerRadius(DisplayUtils.getScaledPx(12));
        return gd;
    }

    /**
     * Replaces the seekBar field each time it runs. The start position comes from progress, so a
     * rebuild keeps the last value.
     */
    public final void addVolumeSlider(LinearLayout card) {
        TextView text = new TextView(context);
        text.setText(context.getString(ResourceIds2.volumeSliderLabel));
        text.setTextColor(secondaryTextColor);
        text.setTextSize(DisplayUtils.applyScale(15));
        text.setTypeface(getBodyTypeface());
        FontLoader.applyTextFlags(text);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(6), 0, 0);
        text.setLayoutParams(textParams);
        card.addView(text);

        seekBar = new SeekBar(context);
        // With a maximum of 100, each step is 0.01 of the fraction.
        seekBar.setMax(100);
        seekBar.setProgress(Math.round(progress * 100));
        LinearLayout.LayoutParams epar = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        epar.setMargins(DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(4));
        seekBar.setLayoutParams(epar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int newProgr, boolean fromUser) {
                // Always stored, so the field follows both user drags and programmatic
                // setProgress. For example, 73 becomes 0.73.
                progress = newProgr / 100.0f;
                // Only user drags are reported, so applyProgress and the initial setProgress do
                // not echo back to the listener.
                if (fromUser) {
                    if (listener != null) listener.onProgressChanged2(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        card.addView(seekBar);
    }

    /**
     * levels and labels are parallel arrays. The loop bound comes from levels, so labels must be
     * at least as long and in the same order.
     */
    private void addLegend(LinearLayout card) {
        int[] levels = {5, 4, 3};
        int[] labels = {ResourceIds2.legendLevel5Label, ResourceIds2.legendLevel4Label, ResourceIds2.legendLevel3Label};

        for (int row = 0; row < levels.length; row++) {
            LinearLayout legendRow = new LinearLayout(context);
            legendRow.setOrientation(LinearLayout.HORIZONTAL);
            legendRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first row gets 8 scaled px of top spacing to separate it from the row above;
            // later rows get 4.
            rowParams.setMargins(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(row == 0 ? 8 : 4), DisplayUtils.getScaledPx(4), 0);
            legendRow.setLayoutParams(rowParams);

            View swatch = new View(context);
            GradientDrawable swatchDraw = new GradientDrawable();
            swatchDraw.setShape(GradientDrawable.RECTANGLE);
            swatchDraw.setCornerRadius(DisplayUtils.getScaledPx(3));
            // Each swatch takes its fill from FireRiskForecast for its level, so the legend shows
            // the same colours that class gives for levels 5, 4 and 3.
            swatchDraw.setColor(FireRiskForecast.levelColor(levels[row]));
            swatch.setBackground(swatchDraw);
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(22),
                    DisplayUtils.getScaledPx(14));
            swatchParams.setMargins(0, 0, DisplayUtils.getScaledPx(10), 0);
            swatch.setLayoutParams(swatchParams);
            legendRow.addView(swatch);

            TextView label = new TextView(context);
            label.setText(context.getString(labels[row]));
            label.setTextColor(primaryTextColor);
            label.setTextSize(DisplayUtils.applyScale(15));
            label.setTypeface(getBodyTypeface());
            FontLoader.applyTextFlags(label);
            legendRow.addView(label);

            card.addView(legendRow);
        }

        card.addView(createBodyText(context.getString(ResourceIds2.legendDescription)));
    }

    /**
     * Returns the row so the caller can keep it in a field for applyState.
     */
    public final ToggleRow addToggleRow(LinearLayout card, int labelRes, boolean initialState, ToggleCallback callback) {
        ToggleRow toggle = new ToggleRow(context.getString(labelRes), null, initialState);
        toggle.setOnToggleListener(callback);
        card.addView(toggle.getRowLayout());
        return toggle;
    }

    public interface ToggleCallback {
        void onValueChanged(boolean isOn);
    }

    /**
     * An inner class because it reads the outer context, primaryTextColor and typeface, so it may
     * only be built after loadColors has run.
     */
    public class ToggleRow {
        public final ThemeToggle switchWidget;
        public final LinearLayout rowLayout;

        public ToggleRow(String text, Drawable icon, boolean initialState) {
            // Starts in the given state; every caller in this file passes the matching field.
            switchWidget = new ThemeToggle(context, initialState);

            rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2));
            rowLayout.setLayoutParams(rowParams);
            // A minimum height of 52 scaled px keeps the row tall enough to tap even with a
            // one-line label.
            rowLayout.setMinimumHeight(DisplayUtils.getScaledPx(52));
            rowLayout.setPadding(DisplayUtils.getScaledPx(12), 0, DisplayUtils.getScaledPx(12), 0);

            // Callers in this file pass null, so the row is only label and switch.
            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        DisplayUtils.getScaledPx(28),
                        DisplayUtils.getScaledPx(28));
                iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(12), 0);
                iconView.setLayoutParams(iconParams);
                rowLayout.addView(iconView);
            }

            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(primaryTextColor);
            textView.setTextSize(DisplayUtils.applyScale(16));
            textView.setTypeface(getTitleTypeface());
            FontLoader.applyTextFlags(textView);
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rowLayout.addView(textView);

            // The switch's container is fixed at 52 by 32 scaled px at the right end, after the
            // weighted label.
            View toggleContainer = switchWidget.getContainer();
            toggleContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(52),
                    DisplayUtils.getScaledPx(32)));
            rowLayout.addView(toggleContainer);

            rowLayout.setClickable(true);
            // A tap anywhere on the row toggles the switch, not only a tap on the switch itself.
            rowLayout.setOnClickListener(v -> switchWidget.toggle());
            DisplayUtils.attachPressFeedback(rowLayout);
        }

        public LinearLayout getRowLayout() {
            return rowLayout;
        }

        public void setChecked(boolean checked) {
            switchWidget.setOn(checked);
        }

        public void setOnToggleListener(ToggleCallback callback) {
            switchWidget.setListener(callback::onValueChanged);
        }
    }
}
