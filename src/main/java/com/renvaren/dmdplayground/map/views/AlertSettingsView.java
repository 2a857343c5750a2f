/*
 * Builds a full-screen settings panel for group alerts in code and keeps it bound to one
 * MapWarningSettings instance. The constructor creates the root FrameLayout and calls buildUi.
 * buildUi reads theme colors, the unit system and the current setting values, then lays out a
 * header, toggle rows and index-based slider rows inside a FadingScrollView. Each toggle and
 * slider writes its new value straight into alertSettings and then calls notifyChanged, so the
 * host learns of every edit through Callback2.onChanged. Slider indices map to meters or minutes
 * through option arrays from distanceOptions and radiusOptions, and reset rebuilds everything
 * inside the same root view.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.FadingScrollView;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;

/**
 * Settings screen for group alerts: toggles with distance and time sliders,
 * trail options and warning output options.
 */
public class AlertSettingsView implements Resettable {

    /**
     * Host hooks: onBack fires from the back button or from any tap on the header bar. onChanged
     * fires after a toggle flip or slider release has already been written to alertSettings.
     */
    public interface Callback2 {
        void onBack();
        void onChanged();
    }

    public final Context context;
    public final FrameLayout rootLayout;
    /**
     * May stay null; every use is null-checked, so the view works without a host listener. It is
     * kept across reset because buildUi never touches it.
     */
    public Callback2 callback;

    // Stored alert settings
    public final MapWarningSettings alertSettings;

    // UI state
    public int accentColor, textColor, backgroundColor, cardColor, trackColor;
    /**
     * Read once in the constructor and never re-read by reset. It only picks which title and
     * summary strings the flash-output row shows.
     */
    public final boolean isLicensed;

    /**
     * Receives the final SeekBar index when the user lifts off the slider, not each intermediate
     * step. The index refers to the option array or range the row was built with.
     */
    public interface ProgressListener {
        void onValueSelected(int index);
    }

    /**
     * Turns a SeekBar index into the value text shown while dragging. It must accept every index
     * from 0 to the row's maxIndex.
     */
    public interface ValueFormatter {
        String format(int index);
    }

    // Metric distance options in meters
    public static final int[] intervalOptionsMs = {
            500, 1000, 1500, 2000, 3000, 4000, 5000, 7500, 10000, 15000, 20000, 30000, 50000, 100000
    };

    /**
     * Imperial counterpart of the metric group-distance list. It has 13 entries against the metric
     * list's 14, so the group-distance slider's maxIndex is 12 in imperial and 13 in metric.
     * distanceOptions converts the values to whole meters before use.
     */
    public static final double[] distanceOptionsMiles = {
            0.5, 1.0, 1.5, 2.0, 3.0, 4.0, 5.0, 7.0, 10.0, 15.0, 20.0, 30.0, 50.0
    };

    /**
     * Trail-distance choices in meters, 10 entries, returned unchanged by radiusOptions for metric
     * users.
     */
    public static final int[] radiusOptionsMeters = {1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 40000, 50000};
    /**
     * Trail-distance choices in miles, 9 entries. radiusOptions rounds each to whole meters, so 25
     * miles becomes 40234.
     */
    public static final double[] radiusOptionsMiles = {1, 2, 3, 5, 10, 15, 20, 25, 30};

    /**
     * Slider values are all held in meters, but UnitUtils.formatDistance is given kilometers, so
     * 1500 is passed as 1.5.
     */
    private static String formatMeters(int meters) {
        return UnitUtils.formatDistance(meters / 1000.0);
    }

    /**
     * Fields are set in this order because buildUi reads alertSettings, isLicensed and rootLayout.
     * The UI is fully built before the constructor returns, so getView can be used at once.
     */
    public AlertSettingsView(Context context) {
        this.context = context;
        this.alertSettings = new MapWarningSettings(context);
        this.isLicensed = LicenseChecker.isMdt781Device();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        buildUi();
    }

    /**
     * Looked up on each call rather than cached, so every text view in one build asks FontLoader
     * again.
     */
    private Typeface getTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    /**
     * Each color comes from the current theme, with a built-in fallback passed first to
     * ThemeManager.resolveColor. This must run before any view or icon is built, because the
     * header, slider rows and icons all read these fields.
     */
    private void initColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        trackColor = ThemeManager.resolveColor(0x33FFFFFF, ThemeManager.getDisabledColor());
    }

    /**
     * Rebuilds the whole screen from scratch and is called by both the constructor and reset. It
     * reads setting values, the unit system and the theme at call time, so a change to any of them
     * shows only after the next rebuild.
     */
    private void buildUi() {
        initColors();
        // Clears the previous tree so a rebuild through reset replaces the content instead of
        // stacking a second copy under it.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(backgroundColor);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Header bar
        mainLayout.addView(createHeader());

        // Scrollable content
        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 gives the scroll view all vertical space left below the header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Stretches the content to at least the viewport height when the rows are shorter than the
        // screen.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(16));

        // The first section header gets 8 scaled px of top spacing. Later headers use 20 to
        // separate the sections.
        contentLayout.addView(SettingsRowFactory.createHintText(
                context, context.getString(ResourceIds2.groupAlertsHeader),
                DisplayUtils.getScaledPx(8)));

        // Each toggle starts from the stored value. On change it writes through to alertSettings
        // before notifying the host, so onChanged always sees the new value already saved.
        ThemeToggle groupFarToggle = new ThemeToggle(context, alertSettings.isGroupFarWarn());
        groupFarToggle.setListener(enabled -> {
            alertSettings.setGroupFarWarn(enabled);
            notifyChanged();
        });
        contentLayout.addView(SettingsRowFactory.createActionRow(context,
                context.getString(ResourceIds2.groupFarWarnTitle),
                context.getString(ResourceIds2.groupFarWarnSummary),
                createRadiusIcon(),
                groupFarToggle));

        // The unit choice is read once per build and shared by the group-distance and trail
        // sliders. Switching units needs a reset to rebuild both option lists.
        boolean useMetricGroupDistance = UnitUtils.getInstance().isMetricDistance();
        // Declared final so the formatter and listener lambdas can capture it to turn a slider
        // index back into meters.
        final int[] distanceOptions = distanceOptions(useMetricGroupDistance);
        int currentGroupDistance = alertSettings.getGroupFarM();
        // The thumb starts at the option nearest the stored distance, but the value text shows the
        // stored distance itself. For example, a metric stored value of 1200 puts the thumb at
        // index 1 (1000 m) while the label formats 1200, until the user moves the slider.
        contentLayout.addView(createSliderRow(
                ResourceIds2.groupFarDistanceLabel,
                distanceOptions.length - 1,
                nearestIndex(distanceOptions, currentGroupDistance),
                formatMeters(currentGroupDistance),
                index -> formatMeters(distanceOptions[index]),
                index -> {
                    // The stored value is always meters, whatever unit the slider showed; imperial
                    // index 0 stores 805.
                    alertSettings.setGroupFarM(distanceOptions[index]);
                    notifyChanged();
                }));

        ThemeToggle groupOfflineToggle = new ThemeToggle(context, alertSettings.isGroupOfflineWarn());
        groupOfflineToggle.setListener(enabled -> {
            alertSettings.setGroupOfflineWarn(enabled);
            notifyChanged();
        });
        contentLayout.addView(SettingsRowFactory.createActionRow(context,
                context.getString(ResourceIds2.groupOfflineWarnTitle),
                context.getString(ResourceIds2.groupOfflineWarnSummary),
                createGaugeIcon(),
                groupOfflineToggle));

        // Offline time is a plain range instead of an option array: index = minutes - 1, so index
        // 0 is 1 minute and max 59 is 60 minutes. A stored value outside 1..60 is clamped by
        // SeekBar.setProgress for the thumb, while the label still shows the stored number.
        contentLayout.addView(createSliderRow(
                ResourceIds2.groupOfflineTimeLabel,
                59,
                alertSettings.getGroupOfflineMin() - 1,
                context.getString(ResourceIds2.groupOfflineMinutesFormat, alertSettings.getGroupOfflineMin()),
                index -> context.getString(ResourceIds2.groupOfflineMinutesFormat, index + 1),
                index -> {
                    // Adds one back to turn the zero-based index into minutes.
                    alertSettings.setGroupOfflineMin(index + 1);
                    notifyChanged();
                }));

        ThemeToggle groupHeadOnToggle = new ThemeToggle(context, alertSettings.isGroupHeadOnWarn());
        groupHeadOnToggle.setListener(enabled -> {
            alertSettings.setGroupHeadOnWarn(enabled);
            notifyChanged();
        });
        contentLayout.addView(SettingsRowFactory.createActionRow(context,
                context.getString(ResourceIds2.groupHeadOnWarnTitle),
                context.getString(ResourceIds2.groupHeadOnWarnSummary),
                createSkipIcon(),
                groupHeadOnToggle));

        contentLayout.addView(SettingsRowFactory.createHintText(
                context, context.getString(ResourceIds2.groupTrailsHeader),
                DisplayUtils.getScaledPx(20)));

        ThemeToggle groupTrailToggle = new ThemeToggle(context, alertSettings.isGroupTrails());
        groupTrailToggle.setListener(enabled -> {
            alertSettings.setGroupTrails(enabled);
            notifyChanged();
        });
        contentLayout.addView(SettingsRowFactory.createActionRow(context,
                context.getString(ResourceIds2.groupTrailsTitle),
                context.getString(ResourceIds2.groupTrailsSummary),
                createRouteIcon(),
                groupTrailToggle));

        // Trail distances use the radius option list, converted the same way as group distances.
        // trailOptions is effectively final, so the lambdas below can capture it.
        int[] trailOptions = radiusOptions(useMetricGroupDistance);
        int currentTrailDistance = alertSettings.getGroupTrailM();
        // Uses the same nearest-option thumb and stored-value label as the group-distance slider.
        contentLayout.addView(createSliderRow(
                ResourceIds2.groupTrailDistanceLabel,
                trailOptions.length - 1,
                nearestIndex(trailOptions, currentTrailDistance),
                formatMeters(currentTrailDistance),
                index -> formatMeters(trailOptions[index]),
                index -> {
                    alertSettings.setGroupTrailM(trailOptions[index]);
                    notifyChanged();
                }));

        contentLayout.addView(SettingsRowFactory.createHintText(
                context, context.getString(ResourceIds2.groupWarningOutputHeader),
                DisplayUtils.getScaledPx(20)));

        ThemeToggle warnFlashToggle = new ThemeToggle(context, alertSettings.isGroupWarnFlash());
        warnFlashToggle.setListener(enabled -> {
            alertSettings.setGroupWarnFlash(enabled);
            notifyChanged();
        });
        // isLicensed only swaps the strings on this row; the toggle and the setting it writes are
        // the same either way.
        contentLayout.addView(SettingsRowFactory.createActionRow(context,
                context.getString(isLicensed ? ResourceIds2.warnFlashTitleLicensed : ResourceIds2.warnFlashTitle),
                context.getString(isLicensed ? ResourceIds2.warnFlashSummaryLicensed : ResourceIds2.warnFlashSummary),
                createArrowIcon(),
                warnFlashToggle));

        ThemeToggle warnVoiceToggle = new ThemeToggle(context, alertSettings.isGroupWarnVoice());
        warnVoiceToggle.setListener(enabled -> {
            alertSettings.setGroupWarnVoice(enabled);
            notifyChanged();
        });
        contentLayout.addView(SettingsRowFactory.createActionRow(context,
                context.getString(ResourceIds2.warnVoiceTitle),
                context.getString(ResourceIds2.warnVoiceSummary),
                createSpeakerIcon(),
                warnVoiceToggle));

        contentLayout.addView(SettingsRowFactory.createTitleText(
                context, context.getString(ResourceIds2.groupAlertsFooter)));

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        // rootLayout is the object handed out by getView, so attaching the new tree here updates
        // what the host shows without giving it a new view.
        rootLayout.addView(mainLayout);

        // Applied to the freshly attached tree on every build, including rebuilds from reset.
        ScopedDotUtil.hideDot(rootLayout);
    }

    /**
     * Builds a bar with a chevron button and a weighted title. Both the button and the whole
     * header call onBack, so a tap anywhere on the bar leaves the screen.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        backButton.setOnClickListener(v -> {
            if (callback != null) callback.onBack();
        });
        header.addView(backButton);

        TextView titleView = new TextView(context);
        titleView.setText(ResourceIds2.alertSettingsTitle);
        titleView.setTextColor(textColor);
        titleView.setTextSize(DisplayUtils.applyScale(18));
        titleView.setTypeface(getTypeface());
        FontLoader.applyTextFlags(titleView);
        titleView.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // Zero width with weight 1 lets the title fill the space to the right of the button.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(titleView);

        // Make entire header tappable
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (callback != null) callback.onBack();
        });
        DisplayUtils.attachPressFeedback(header);

        return header;
    }

    // Metric options are returned as-is; imperial options are converted from miles to meters
    public static int[] distanceOptions(boolean useMetricDistance) {
        // The metric branch returns the shared static array itself, so callers must treat the
        // result as read-only. The imperial branch builds a new array on each call.
        if (useMetricDistance) {
            return intervalOptionsMs;
        }
        int[] meters = new int[distanceOptionsMiles.length];
        for (int i = 0; i < meters.length; i++) {
            // Converts miles to meters at 1609.344 m per mile, rounded to the nearest meter. For
            // example, 0.5 gives 804.672, stored as 805, and 1.5 gives 2414.016, stored as 2414.
            meters[i] = (int) Math.round(distanceOptionsMiles[i] * 1609.344);
        }
        return meters;
    }

    /**
     * Same conversion as distanceOptions, but over the trail-radius lists. The metric branch
     * likewise returns the shared array.
     */
    public static int[] radiusOptions(boolean useMetricDistance) {
        if (useMetricDistance) {
            return radiusOptionsMeters;
        }
        int[] meters = new int[radiusOptionsMiles.length];
        for (int i = 0; i < meters.length; i++) {
            // For example, 3 miles gives 4828.032, which rounds to 4828.
            meters[i] = (int) Math.round(radiusOptionsMiles[i] * 1609.344);
        }
        return meters;
    }

    // Index of the option closest to the target value
    public static int nearestIndex(int[] values, int target) {
        // A linear scan that keeps the first closest index, since a later option only wins if it
        // is strictly closer. For example, {500, 1000, 1500} with target 1250 gives 1, because
        // 1500 is also 250 away but not closer. The array need not be sorted, and an empty array
        // returns 0.
        int nearest = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - target) < Math.abs(values[nearest] - target)) {
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Builds a card holding a label, a value text and a SeekBar running from 0 to maxIndex. The
     * value text starts as valueText and is redrawn through formatter while the user drags. The
     * listener gets the index only when the touch ends, so each drag causes one settings write.
     */
    public final LinearLayout createSliderRow(int labelResId, int maxIndex, int currentIndex,
                                              String valueText, ValueFormatter formatter,
                                              ProgressListener listener) {
        LinearLayout outer = new LinearLayout(context);
        outer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        outerParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(8));
        outer.setLayoutParams(outerParams);

        LinearLayout slider = new LinearLayout(context);
        slider.setOrientation(LinearLayout.VERTICAL);
        slider.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
        // The rounded card background takes cardColor at build time, so it changes only on a
        // rebuild.
        GradientDrawable sliderBg = new GradientDrawable();
        sliderBg.setCornerRadius(DisplayUtils.getScaledPx(12));
        sliderBg.setColor(cardColor);
        slider.setBackground(sliderBg);

        LinearLayout labelRow = new LinearLayout(context);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        labelRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(context);
        label.setText(labelResId);
        label.setTextColor(textColor);
        label.setTextSize(DisplayUtils.applyScale(16));
        label.setTypeface(getTypeface());
        FontLoader.applyTextFlags(label);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        labelRow.addView(label);

        TextView value = new TextView(context);
        value.setText(valueText);
        value.setTextColor(accentColor);
        value.setTextSize(DisplayUtils.applyScale(16));
        value.setTypeface(getTypeface());
        FontLoader.applyTextFlags(value);
        labelRow.addView(value);
        slider.addView(labelRow);

        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(maxIndex);
        // Progress is set before the change listener is attached, so the starting position fires
        // no formatter or listener call.
        seekBar.setProgress(currentIndex);
        seekBar.setMinimumHeight(DisplayUtils.getScaledPx(64));
        seekBar.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));
        seekBar.setThumbTintList(ColorStateList.valueOf(accentColor));
        seekBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(64));
        seekBar.setLayoutParams(seekParams);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Only user moves change the label; programmatic progress changes leave the text
                // alone.
                if (fromUser) {
                    value.setText(formatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // Reads the position where the thumb came to rest rather than relying on the last
                // onProgressChanged value.
                listener.onValueSelected(s.getProgress());
            }
        });
        slider.addView(seekBar);

        outer.addView(slider);
        return outer;
    }

    /**
     * Each icon is drawn once into a new square bitmap of 40 scaled px in the current accentColor,
     * with coordinates given as fractions of size. This one draws two filled end dots, a dashed
     * line between them, and two open arrowheads on that line pointing outward toward the dots.
     */
    public final Drawable createRadiusIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);
        p.setStyle(Paint.Style.FILL);

        float cy = size * 0.50f;
        float endpointRadius = size * 0.11f;
        float leftX = size * 0.16f;
        float rightX = size * 0.84f;
        c.drawCircle(leftX, cy, endpointRadius, p);
        c.drawCircle(rightX, cy, endpointRadius, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Dash and gap are each 0.07 of size, so 2.8 px apiece when size is 40.
        p.setPathEffect(new android.graphics.DashPathEffect(
                new float[]{size * 0.07f, size * 0.07f}, 0));
        c.drawLine(size * 0.32f, cy, size * 0.68f, cy, p);
        // Cleared so the arrowheads below draw solid instead of dashed.
        p.setPathEffect(null);

        Path arrows = new Path();
        arrows.moveTo(size * 0.38f, size * 0.38f);
        arrows.lineTo(size * 0.30f, cy);
        arrows.lineTo(size * 0.38f, size * 0.62f);
        arrows.moveTo(size * 0.62f, size * 0.38f);
        arrows.lineTo(size * 0.70f, cy);
        arrows.lineTo(size * 0.62f, size * 0.62f);
        c.drawPath(arrows, p);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), b);
    }

    /**
     * Fills one closed six-point polygon around the center. half and height, 0.25 and 0.4 of size,
     * set its horizontal and vertical reach.
     */
    public final Drawable createArrowIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);
        p.setStyle(Paint.Style.FILL);

        float cx = size / 2f;
        float cy = size / 2f;
        float half = size * 0.25f;
        float height = size * 0.4f;

        Path arrow = new Path();
        arrow.moveTo(cx + half * 0.2f, cy - height);
        arrow.lineTo(cx - half, cy + height * 0.2f);
        arrow.lineTo(cx - half * 0.1f, cy + height * 0.2f);
        arrow.lineTo(cx - half * 0.4f, cy + height);
        arrow.lineTo(cx + half, cy - height * 0.2f);
        arrow.lineTo(cx + half * 0.1f, cy - height * 0.2f);
        arrow.close();
        c.drawPath(arrow, p);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), b);
    }

    /**
     * Draws two mirrored filled arrows, each a shaft plus head, pointing inward from the edges.
     * Their tips stop at 0.44 and 0.56 of size, leaving a gap at the center.
     */
    public final Drawable createSkipIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);
        p.setStyle(Paint.Style.FILL);

        Path left = new Path();
        left.moveTo(size * 0.06f, size * 0.42f);
        left.lineTo(size * 0.26f, size * 0.42f);
        left.lineTo(size * 0.26f, size * 0.30f);
        left.lineTo(size * 0.44f, size * 0.50f);
        left.lineTo(size * 0.26f, size * 0.70f);
        left.lineTo(size * 0.26f, size * 0.58f);
        left.lineTo(size * 0.06f, size * 0.58f);
        left.close();
        c.drawPath(left, p);

        Path right = new Path();
        right.moveTo(size * 0.94f, size * 0.42f);
        right.lineTo(size * 0.74f, size * 0.42f);
        right.lineTo(size * 0.74f, size * 0.30f);
        right.lineTo(size * 0.56f, size * 0.50f);
        right.lineTo(size * 0.74f, size * 0.70f);
        right.lineTo(size * 0.74f, size * 0.58f);
        right.lineTo(size * 0.94f, size * 0.58f);
        right.close();
        c.drawPath(right, p);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), b);
    }

    /**
     * Draws a dot near the bottom center, with three concentric arcs above it at radii 0.16, 0.32
     * and 0.48 of size, then a diagonal stroke across the icon.
     */
    public final Drawable createGaugeIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);

        float cx = size * 0.50f;
        float cy = size * 0.74f;
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, size * 0.06f, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);
        p.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 1; i <= 3; i++) {
            float radius = size * 0.16f * i;
            // A start of -135 with a 90 degree sweep covers the top quarter between the upper-left
            // and upper-right diagonals, since Canvas angles start at three o'clock and run
            // clockwise.
            c.drawArc(new android.graphics.RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                    -135, 90, false, p);
        }
        // Drawn last with the same stroke paint, so it crosses over the arcs.
        c.drawLine(size * 0.18f, size * 0.14f, size * 0.82f, size * 0.86f, p);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), b);
    }

    /**
     * Draws a filled rectangle body, a cone that widens to the right, and three arcs fanning out
     * from the cone's wide edge.
     */
    private Drawable createSpeakerIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);
        p.setStyle(Paint.Style.FILL);

        float cx = size / 2f, cy = size / 2f;
        float bodyLeft = cx - size * 0.30f;
        // The body is 0.18 of size wide and ends at cx - 0.12 size, where the cone begins.
        float bodyRight = cx - size * 0.30f + size * 0.18f;
        c.drawRect(bodyLeft, cy - size * 0.15f, bodyRight, cy + size * 0.15f, p);

        Path cone = new Path();
        cone.moveTo(bodyRight, cy - size * 0.15f);
        cone.lineTo(cx + size * 0.05f, cy - size * 0.30f);
        cone.lineTo(cx + size * 0.05f, cy + size * 0.30f);
        cone.lineTo(bodyRight, cy + size * 0.15f);
        cone.close();
        c.drawPath(cone, p);

        p.setStyle(Paint.Style.STROKE);
        // Unlike the other icons, this stroke width is a fixed 2 scaled px rather than a fraction
        // of size.
        p.setStrokeWidth(DisplayUtils.getScaledPx(2));
        p.setStrokeCap(Paint.Cap.ROUND);
        float originX = cx + size * 0.05f;
        for (int i = 0; i < 3; i++) {
            // Radii grow by 0.07 of size, giving 0.12, 0.19 and 0.26. The -45 to 45 degree sweep
            // faces right.
            float radius = size * (0.12f + i * 0.07f);
            c.drawArc(new android.graphics.RectF(
                    originX - radius, cy - radius, originX + radius, cy + radius),
                    -45, 90, false, p);
        }

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), b);
    }

    /**
     * Strokes a path of two cubic curves from the lower left to the upper right, ending under a
     * filled dot at the top right.
     */
    public final Drawable createRouteIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.07f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        Path route = new Path();
        route.moveTo(size * 0.12f, size * 0.86f);
        route.cubicTo(size * 0.50f, size * 0.86f,
                size * 0.20f, size * 0.48f,
                size * 0.52f, size * 0.46f);
        route.cubicTo(size * 0.80f, size * 0.44f,
                size * 0.60f, size * 0.22f,
                size * 0.76f, size * 0.20f);
        c.drawPath(route, p);

        p.setStyle(Paint.Style.FILL);
        c.drawCircle(size * 0.80f, size * 0.19f, size * 0.11f, p);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), b);
    }

    /**
     * Returns the same FrameLayout for the life of this object; reset rebuilds its children in
     * place.
     */
    public View getView() {
        return rootLayout;
    }

    /**
     * Replaces any earlier callback, and null silences both events. No callback fires during a
     * build, so setting it after construction misses nothing.
     */
    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    /**
     * Reruns buildUi against the current stored settings, theme and units. callback, alertSettings
     * and isLicensed are kept.
     */
    @Override
    public void reset() {
        buildUi();
    }

    /**
     * Called after each settings write; it does nothing when no callback is set.
     */
    public final void notifyChanged() {
        if (callback != null) {
            callback.onChanged();
        }
    }
}
