/*
 * Builds a map scale settings screen with three sliders: map zoom, label scale and symbol scale.
 * Each slider maps its float range linearly onto SeekBar progress 0 to 1000. Moving a slider
 * updates the matching field and its value text, then a 300 ms debounced task saves all three
 * through MapScales.saveScales and reports them to the ScaleCallback. run2 reloads the stored
 * values into the existing sliders with the updating flag set, so the sync does not save again.
 * reset rebuilds every view from the current fields and theme colors.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.MapScales;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsAction;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.util.Locale;

/**
 * Owns one FrameLayout root that the host obtains through getRootLayout. It must be used on the
 * main thread, because the handler posts to the main looper and every slider and text view is
 * touched directly.
 */
public class MapScaleSettingsView implements SettingsAction, Resettable {

    /**
     * Listener set through setListener; it may stay null, and both call sites skip it in that
     * case.
     */
    public interface ScaleCallback {
        /**
         * Called after the debounce, once the values have been saved, with the three current field
         * values.
         */
        void onScaleApplied(float zoom, float textScale, float iconScale);

        void onBackPressed();
    }

    /**
     * Zoom range shown on the slider; with 1000 progress steps, one step is (4 - 1) / 1000 =
     * 0.003.
     */
    private static final float ZOOM_MIN = 1.0f;
    private static final float ZOOM_MAX = 4f;
    private static final float ZOOM_RECOMMENDED = 1.3f;

    /**
     * Label scale range; one step is (1.3 - 0.5) / 1000 = 0.0008.
     */
    private static final float TEXT_MIN = 0.5f;
    private static final float TEXT_MAX = 1.3f;
    private static final float TEXT_RECOMMENDED = 0.78f;

    /**
     * Symbol scale range; one step is (2.3 - 1) / 1000 = 0.0013.
     */
    private static final float ICON_MIN = 1f;
    private static final float ICON_MAX = 2.3f;
    private static final float ICON_RECOMMENDED = 1.6f;

    private final Context context;
    private final FrameLayout rootLayout;

    private ScaleCallback callback;
    /**
     * Bound to the main looper, so the delayed save runs on the UI thread next to the slider
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so removeCallbacks in scheduleApply can find and cancel
     * the pending post. A fresh lambda on each call would never match, and every change would
     * save.
     */
    private final Runnable applyChanges = this::applyScale;

    /**
     * Assigned through RowCreatedListener callbacks in createScaleRow, and replaced each time
     * buildLayout runs.
     */
    private SeekBar zoomSeekBar;
    private SeekBar textSeekBar;
    private SeekBar iconSeekBar;

    private TextView zoomValueView;
    private TextView textValueView;
    private TextView iconValueView;

    // Set while syncing the sliders from stored values, so no save is scheduled
    private boolean updating;

    /**
     * Current values: written by the row listeners, the recommended-values button and run2, and
     * read by applyScale when it saves.
     */
    private float zoomValue;
    private float textScaleValue;
    private float iconScaleValue;

    /**
     * Filled by initColors before any view is built. Each call to buildLayout refreshes them, so
     * reset picks up theme changes.
     */
    private int backgroundColor;
    private int cardColor;
    private int titleColor;
    private int subtitleColor;
    private int valueColor;
    private int buttonColor;
    private int trackColor;

    /*
     |--------------------------------------------------------------------------
     | Init
     |--------------------------------------------------------------------------
     */

    public MapScaleSettingsView(Context context) {

        this.context = context;

        // The stored scales must be read before buildLayout, because createScaleRow uses these
        // fields for the initial slider positions and value texts.
        zoomValue = MapScales.getMapScale(context);
        textScaleValue = MapScales.getLabelsScale(context);
        iconScaleValue = MapScales.getSymbolsScale(context);

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        buildLayout();
    }

    /*
     |--------------------------------------------------------------------------
     | Root
     |--------------------------------------------------------------------------
     */

    private void buildLayout() {
        initColors();
        // Clears earlier children so that reset builds a fresh tree instead of stacking a second
        // copy under the old one.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(backgroundColor);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        mainLayout.addView(buildHeader());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 lets the scroll area take all the height left below the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        scrollView.setFillViewport(true);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(
                DisplayUtils.getPadding(),
                dp(8),
                DisplayUtils.getPadding(),
                dp(16)
        );

        // Each row gets a setter for its value field and two callbacks that capture its SeekBar
        // and value TextView in the fields, so the button and run2 can reach them later.
        container.addView(createScaleRow(
                context.getString(ResourceIds2.map_scale_title),
                context.getString(ResourceIds2.map_scale_description),
                zoomValue,
                ZOOM_MIN,
                ZOOM_MAX,
                value -> zoomValue = value,
                row -> zoomSeekBar = row.seekBar,
                row -> zoomValueView = row.valueText
        ));

        container.addView(createScaleRow(
                context.getString(ResourceIds2.labels_scale_title),
                context.getString(ResourceIds2.labels_scale_description),
                textScaleValue,
                TEXT_MIN,
                TEXT_MAX,
                value -> textScaleValue = value,
                row -> textSeekBar = row.seekBar,
                row -> textValueView = row.valueText
        ));

        container.addView(createScaleRow(
                context.getString(ResourceIds2.symbols_scale_title),
                context.getString(ResourceIds2.symbols_scale_description),
                iconScaleValue,
                ICON_MIN,
                ICON_MAX,
                value -> iconScaleValue = value,
                row -> iconSeekBar = row.seekBar,
                row -> iconValueView = row.valueText
        ));

        LinearLayout actionsLayout = new LinearLayout(context);
        actionsLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        actionsParams.setMargins(0, dp(12), 0, 0);
        actionsLayout.setLayoutParams(actionsParams);

        actionsLayout.addView(createButton(
                context.getString(ResourceIds2.apply_recommended_scales),
                () -> {
                    zoomValue = ZOOM_RECOMMENDED;
                    textScaleValue = TEXT_RECOMMENDED;
                    iconScaleValue = ICON_RECOMMENDED;

                    zoomSeekBar.setProgress(valueToProgress(
                            zoomValue,
                            ZOOM_MIN,
                            ZOOM_MAX
                    ));

                    textSeekBar.setProgress(valueToProgress(
                            textScaleValue,
                            TEXT_MIN,
                            TEXT_MAX
                    ));

                    iconSeekBar.setProgress(valueToProgress(
                            iconScaleValue,
                            ICON_MIN,
                            ICON_MAX
                    ));

                    // The texts are rewritten here from the fields. The slider callbacks have
                    // already done this for any slider whose progress changed.
                    zoomValueView.setText(formatScale(zoomValue));
                    textValueView.setText(formatScale(textScaleValue));
                    iconValueView.setText(formatScale(iconScaleValue));

                    // Each slider callback has already scheduled an apply. Calling it again
                    // restarts the same 300 ms timer, so one save still runs.
                    scheduleApply();
                }
        ));

        container.addView(actionsLayout);

        scrollView.addView(container);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
        ScopedDotUtil.hideDot(rootLayout);
    }

    /*
     |--------------------------------------------------------------------------
     | Header
     |--------------------------------------------------------------------------
     */

    private LinearLayout buildHeader() {

        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        // A click with no callback set does nothing.
        backButton.setOnClickListener(v -> {
            if (callback != null) {
                callback.onBackPressed();
            }
        });

        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.map_scale_title);
        title.setTextColor(titleColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // Zero width with weight 1 lets the title fill the header space after the back button.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));

        header.addView(title);

        return header;
    }

    /*
     |--------------------------------------------------------------------------
     | Scale Row
     |--------------------------------------------------------------------------
     */

    private LinearLayout createScaleRow(
            String title,
            String subtitle,
            float value,
            float min,
            float max,
            ScaleValueListener listener,
            RowCreatedListener rowCreatedListener,
            RowCreatedListener valueRowListener
    ) {

        // One card per scale: a title row with the live value, a subtitle, the slider, then min
        // and max labels.
        LinearLayout cardLayout = new LinearLayout(context);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setPadding(
                dp(14),
                dp(14),
                dp(14),
                dp(14)
        );

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        cardParams.setMargins(0, 0, 0, dp(12));
        cardLayout.setLayoutParams(cardParams);

        GradientDrawable cardDrawable = new GradientDrawable();
        cardDrawable.setColor(cardColor);
        cardDrawable.setCornerRadius(dp(10));
        cardLayout.setBackground(cardDrawable);

        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        cardLayout.addView(
                headerLayout,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(DisplayUtils.applyScale(16));
        titleView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleView);
        headerLayout.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                )
        );

        TextView valueText = new TextView(context);
        valueText.setText(formatScale(value));
        valueText.setTextColor(valueColor);
        valueText.setTextSize(DisplayUtils.applyScale(16));
        valueText.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(valueText);
        headerLayout.addView(valueText);

        TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(subtitleColor);
        subtitleView.setTextSize(DisplayUtils.applyScale(15));
        subtitleView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(subtitleView);

        LinearLayout.LayoutParams subtitleParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        subtitleParams.setMargins(0, dp(4), 0, dp(8));
        subtitleView.setLayoutParams(subtitleParams);

        cardLayout.addView(subtitleView);

        SeekBar seekBar = new SeekBar(context);
        // Sets the resolution to 1000 steps. progressToValue and valueToProgress both hard-code
        // the same 1000, so all three must change together.
        seekBar.setMax(1000);
        // Positioned before the change listener is attached, so this first placement never
        // schedules a save.
        seekBar.setProgress(valueToProgress(
                value,
                min,
                max
        ));
        seekBar.setMinimumHeight(dp(48));
        seekBar.setPadding(
                dp(4),
                dp(8),
                dp(4),
                dp(8)
        );

        // Colors the slider's thumb and filled part with a theme color resolved against a fixed
        // literal. The unfilled track uses trackColor.
        int accent =
                ThemeManager.resolveColor(
                        0xFF00B4FF,
                        ThemeManager.getPrimaryColor()
                );

        seekBar.setThumbTintList(ColorStateList.valueOf(accent));
        seekBar.setProgressTintList(ColorStateList.valueOf(accent));
        seekBar.setProgressBackgroundTintList(
                ColorStateList.valueOf(trackColor)
        );

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {
                        // Converts progress to a value for this row's own min and max, which the
                        // anonymous listener captures. Example: zoom progress 500 gives 1 + 0.5 ×
                        // 3 = 2.5.
                        float newValue =
                                progressToValue(
                                        progress,
                                        min,
                                        max
                                );

                        // The field and the text update even while run2 is syncing. Only the save
                        // is held back by the updating flag.
                        listener.onValueChanged(newValue);
                        valueText.setText(formatScale(newValue));

                        if (!updating) {
                            scheduleApply();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(
                            SeekBar seekBar
                    ) {
                    }

                    @Override
                    public void onStopTrackingTouch(
                            SeekBar seekBar
                    ) {
                    }
                }
        );

        cardLayout.addView(seekBar);

        LinearLayout labelsLayout = new LinearLayout(context);
        labelsLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardLayout.addView(
                labelsLayout,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        labelsLayout.addView(
                createLabel(
                        formatScale(min),
                        Gravity.START
                )
        );

        // An empty label with weight 1 takes the middle space, which pushes the min label to the
        // start and the max label to the end.
        labelsLayout.addView(
                createWeightedLabel(
                        "",
                        Gravity.CENTER,
                        1f
                )
        );

        labelsLayout.addView(
                createLabel(
                        formatScale(max),
                        Gravity.END
                )
        );

        ScaleRow scaleRow = new ScaleRow();
        scaleRow.seekBar = seekBar;
        scaleRow.valueText = valueText;

        // Both callbacks receive the same ScaleRow. One keeps the SeekBar and the other keeps the
        // value text.
        rowCreatedListener.onRowCreated(scaleRow);
        valueRowListener.onRowCreated(scaleRow);

        return cardLayout;
    }

    /**
     * Weight 0 makes the label wrap its content width.
     */
    private TextView createLabel(
            String text,
            int gravity
    ) {
        return createWeightedLabel(
                text,
                gravity,
                0f
        );
    }

    private TextView createWeightedLabel(
            String text,
            int gravity,
            float weight
    ) {

        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(subtitleColor);
        label.setTextSize(DisplayUtils.applyScale(15));
        label.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(label);
        label.setGravity(gravity);

        // A positive weight needs width 0 so LinearLayout shares the spare width by weight;
        // otherwise the label wraps its text.
        label.setLayoutParams(
                new LinearLayout.LayoutParams(
                        weight > 0
                                ? 0
                                : LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        weight
                )
        );

        return label;
    }

    /*
     |--------------------------------------------------------------------------
     | Button
     |--------------------------------------------------------------------------
     */

    private TextView createButton(
            String text,
            ClickAction action
    ) {

        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(buttonColor);
        button.setTextSize(DisplayUtils.applyScale(16));
        button.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(
                dp(16),
                dp(14),
                dp(16),
                dp(14)
        );

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(
                dp(1),
                buttonColor
        );
        drawable.setCornerRadius(dp(12));
        button.setBackground(drawable);

        button.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                )
        );

        button.setClickable(true);
        // Runs the action on every click with no debounce. Any debouncing is left to the action,
        // as in the recommended-values button.
        button.setOnClickListener(v -> action.run());

        DisplayUtils.attachPressFeedback(button);

        return button;
    }

    /*
     |--------------------------------------------------------------------------
     | Helpers
     |--------------------------------------------------------------------------
     */

    private int dp(int value) {
        // Sizes come from DisplayUtils.getScaledPx, so padding, margins and radii follow its
        // scaling rather than plain density.
        return DisplayUtils.getScaledPx(value);
    }

    /**
     * Two decimals plus "x" in the device locale. For example, 1.3 shows as "1.30x", or "1,30x"
     * where a comma is the decimal mark.
     */
    private static String formatScale(float value) {
        return String.format(
                Locale.getDefault(),
                "%.2fx",
                value
        );
    }

    /**
     * Linear map from 0..1000 onto min..max. It does not clamp, since a SeekBar with max 1000 only
     * reports progress in that range.
     */
    private static float progressToValue(
            int progress,
            float min,
            float max
    ) {
        return min +
                (progress / 1000f) * (max - min);
    }

    /**
     * Inverse of progressToValue, rounded to the nearest step and clamped. Example: a stored zoom
     * of 4.5 gives (4.5 - 1) / 3 ≈ 1.17, which clamps to 1 and so to progress 1000.
     */
    private static int valueToProgress(
            float value,
            float min,
            float max
    ) {

        // An empty or inverted range would divide by zero or by a negative span, so it goes to
        // progress 0.
        if (max <= min) {
            return 0;
        }

        float percentage =
                (value - min) / (max - min);

        // Values outside the range pin the slider to its nearest end instead of producing progress
        // outside 0..1000.
        if (percentage < 0) {
            percentage = 0;
        }

        if (percentage > 1) {
            percentage = 1;
        }

        return Math.round(percentage * 1000f);
    }

    /**
     * Each color resolves a fixed ARGB literal together with a ThemeManager color. These must be
     * set before any view reads them in buildLayout.
     */
    private void initColors() {
        valueColor =
                ThemeManager.resolveColor(
                        0xFF00B4FF,
                        ThemeManager.getSelectedColor()
                );

        buttonColor =
                ThemeManager.resolveColor(
                        0xFFEF4444,
                        ThemeManager.getRedColor()
                );

        titleColor =
                ThemeManager.resolveColor(
                        Color.WHITE,
                        ThemeManager.getOnSurfaceColor()
                );

        subtitleColor =
                ThemeManager.resolveColor(
                        0xB3FFFFFF,
                        ThemeManager.getSecondaryTextColor()
                );

        backgroundColor =
                ThemeManager.resolveColor(
                        0xFF1A1A2A,
                        ThemeManager.getSurfaceVariantColor()
                );

        cardColor =
                ThemeManager.resolveColor(
                        0x40000000,
                        ThemeManager.getShadowColor()
                );

        trackColor =
                ThemeManager.resolveColor(
                        0x40FFFFFF,
                        ThemeManager.getDisabledColor()
                );
    }

    /**
     * Runs on the main looper 300 ms after the last change. It saves first, so the callback sees
     * values that are already stored. It still saves when no callback is set.
     */
    private void applyScale() {
        MapScales.saveScales(
                context,
                zoomValue,
                textScaleValue,
                iconScaleValue
        );

        if (callback != null) {
            callback.onScaleApplied(
                    zoomValue,
                    textScaleValue,
                    iconScaleValue
            );
        }
    }

    /**
     * Debounce: each change cancels any pending apply and starts a new 300 ms wait. A fast drag
     * therefore saves once, after it settles.
     */
    private void scheduleApply() {
        handler.removeCallbacks(applyChanges);
        handler.postDelayed(
                applyChanges,
                300
        );
    }

    /**
     * The same FrameLayout instance stays valid across reset, because only its children are
     * replaced.
     */
    public View getRootLayout() {
        return rootLayout;
    }

    public void setListener(ScaleCallback callback) {
        this.callback = callback;
    }

    /**
     * Brings the open screen in line with storage and does not trigger a save.
     */
    @Override
    public void run2() {

        // Loaded into the fields first so the value texts below show the stored numbers. Where a
        // setProgress call fires the slider listener, the field is replaced with the
        // slider-derived value.
        zoomValue = MapScales.getMapScale(context);
        textScaleValue = MapScales.getLabelsScale(context);
        iconScaleValue = MapScales.getSymbolsScale(context);

        // Suppresses scheduleApply in onProgressChanged for the duration of the sync.
        updating = true;

        try {

            // Each update is guarded, so a missing slider or text view is skipped instead of
            // throwing.
            if (zoomSeekBar != null) {
                zoomSeekBar.setProgress(valueToProgress(
                        zoomValue,
                        ZOOM_MIN,
                        ZOOM_MAX
                ));
            }

            if (textSeekBar != null) {
                textSeekBar.setProgress(valueToProgress(
                        textScaleValue,
                        TEXT_MIN,
                        TEXT_MAX
                ));
            }

            if (iconSeekBar != null) {
                iconSeekBar.setProgress(valueToProgress(
                        iconScaleValue,
                        ICON_MIN,
                        ICON_MAX
                ));
            }

            if (zoomValueView != null) {
                zoomValueView.setText(formatScale(zoomValue));
            }

            if (textValueView != null) {
                textValueView.setText(formatScale(textScaleValue));
            }

            if (iconValueView != null) {
                iconValueView.setText(formatScale(iconScaleValue));
            }

        } finally {
            // Cleared in finally so a failure during the sync cannot leave later user changes
            // unsaved.
            updating = false;
        }
    }

    @Override
    public String getTitle() {
        // Returns a fixed key string rather than a localized title.
        return "settings_map_scale";
    }

    /**
     * Action run by the button from createButton on each click.
     */
    private interface ClickAction {
        void run();
    }

    /**
     * Receives each new slider value so a row can write the field it belongs to.
     */
    private interface ScaleValueListener {
        void onValueChanged(float value);
    }

    /**
     * Lets buildLayout capture a row's views into fields after createScaleRow builds them.
     */
    private interface RowCreatedListener {
        void onRowCreated(ScaleRow row);
    }

    /**
     * Holder for one row's slider and value text, passed to both RowCreatedListeners.
     */
    private static class ScaleRow {
        SeekBar seekBar;
        TextView valueText;
    }

    /**
     * Rebuilds the whole screen from the current field values and theme, not from storage. The
     * slider and text fields then point to the new views, and any pending apply stays scheduled.
     */
    @Override
    public void reset() {
        buildLayout();
    }
}
