/*
 * Builds a full-screen map settings view in code and keeps the current settings in its public
 * fields. The view has a back header, three slider cards for zoom, opacity and size, four toggle
 * rows, a three-tab selector and a reset button, all in a scroll view under one FrameLayout root.
 * Each control writes its field first and then forwards the value to the optional Listener.
 * buildLayout can run again through reset(), which reloads theme colors and recreates every
 * control from the field values. Switches B and C are kept mutually exclusive by their listeners.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.gpx.SpeedColors;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;
import com.renvaren.dmdplayground.views.TintHelper;

/**
 * Settings panel: header bar + scrollable content.
 */
public class MapSettingsPanel implements Resettable {

    /**
     * Callbacks fired after the panel has already updated its own field. Every call site checks
     * for a null listener, so changes made before setListener are not reported anywhere.
     * onZoomChanged always receives a whole number from the slider, even though it takes a float.
     */
    public interface Listener {
        void onZoomChanged(float zoom);

        void onOpacityChanged(int opacity);

        void onSizeChanged(int sizePercent);

        void onEnabledA(boolean enabled);

        void onEnabledB(boolean enabled);

        void onEnabledC(boolean enabled);

        void onEnabledD(boolean enabled);

        void onTabChanged(int tabIndex);

        void onBackClicked();

        /**
         * No-op unless overridden. In this class only resetDefaults calls it, after the three
         * value callbacks.
         */
        default void onUpdated() {
        }
    }

    /**
     * Used to create every view and to load strings, fonts and bitmap resources.
     */
    public final Context context;
    /**
     * Created once in the constructor and kept for the panel's lifetime. buildLayout only clears
     * and refills its children, so a reference from getRootView stays valid after reset().
     */
    public final FrameLayout root;
    /**
     * May be null. It is read at event time, so setting it after construction still takes effect.
     */
    public Listener listener;
    /**
     * Held as a float, but the slider only writes whole values from 1 to 20. resetDefaults sets it
     * to 5.
     */
    public float zoom;
    /**
     * Percent from 10 to 100 when set by the slider.
     */
    public int opacity;
    /**
     * Percent from 50 to 200 when set by the slider. The constructor stores its argument
     * unclamped; clampSize is applied only when positioning the slider and its label.
     */
    public int size;
    public boolean enabledA;
    public boolean enabledB;
    public boolean enabledC;
    /**
     * enabledC is not a constructor argument, so it starts false until setEnabledC or switch C
     * sets it.
     */
    public boolean enabledD;
    /**
     * Index into tabViews. A value outside 0 to 2 leaves every tab unhighlighted, because
     * updateTabStyles matches by equality.
     */
    public int selectedTab;

    // Theme colors
    public int accentColor, textColor, secondaryTextColor, backgroundColor, cardColor, progressTrackColor;

    /**
     * The label and bar fields are assigned by the binder lambdas during buildLayout and replaced
     * on every rebuild. resetDefaults moves the sliders through them.
     */
    public TextView zoomLabel;
    public SeekBar zoomBar;
    public TextView opacityLabel;
    public SeekBar opacityBar;
    public TextView sizeLabel;
    public SeekBar sizeBar;
    /**
     * The switches are recreated on each rebuild. The B and C listeners read these fields to turn
     * the other switch off.
     */
    public ThemeToggle switchA;
    public ThemeToggle switchB;
    public ThemeToggle switchC;
    public ThemeToggle switchD;
    /**
     * Filled by createTabSelector in the order of tabTitles, so an array position equals the tab
     * index.
     */
    public TextView[] tabViews;

    /**
     * Builds the entire view tree immediately. No listener can exist yet, so nothing is reported
     * during construction.
     */
    public MapSettingsPanel(Context context, float zoom, int opacity, int size,
                            boolean enabledA, boolean enabledB, boolean enabledD, int selectedTab) {
        this.context = context;
        this.zoom = zoom;
        this.opacity = opacity;
        this.size = size;
        this.enabledA = enabledA;
        this.enabledB = enabledB;
        this.enabledD = enabledD;
        this.selectedTab = selectedTab;

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        buildLayout();
    }

    private Typeface getDefaultTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }


    private Typeface getRobotoFont() {
        return FontLoader.getDefaultRegular(context);
    }

    /**
     * Reads the theme colors again on every build, so reset() after a theme change picks up the
     * new palette. In dark theme the track color ORs alpha 0x40 (64 of 255) onto the on-surface
     * RGB. In light theme it is white at the same alpha.
     */
    private void loadColors() {
        accentColor = ThemeUtils.getAccentColor();
        textColor = ThemeUtils.getTextPrimaryColor();
        secondaryTextColor = ThemeUtils.getTextSecondaryColor();
        backgroundColor = ThemeUtils.getAltAccentColor();
        cardColor = ThemeUtils.getSurfaceColor();
        // Use ThemeManager onSurface color for track so it follows theme/theme color
        progressTrackColor = ThemeManager.isDark() ? (0x40000000 | ThemeManager.getOnSurfaceColorNoAlpha()) : 0x40FFFFFF;
    }

    /**
     * Colors must load first because every builder below reads the color fields. removeAllViews
     * drops the previous tree so a rebuild does not stack a second copy under root.
     */
    private void buildLayout() {
        loadColors();

        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        // Snapshot current values for the initial slider positions
        final float currentZoom = zoom;
        final int currentOpacity = opacity;
        final int currentSize = size;

        LinearLayout mainColumn = new LinearLayout(context);
        mainColumn.setOrientation(LinearLayout.VERTICAL);
        mainColumn.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Header
        mainColumn.addView(createHeader());

        // Scrollable
        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of zero with weight 1 makes the scroll view take all the height left below the
        // header. fillViewport stretches short content to that height.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));

        // == ZOOM SLIDER (integers 1-20) ==
        content.addView(createSliderRow(context.getString(ResourceIds2.mf), String::valueOf, 1, Math.round(20f),
                Math.round(currentZoom), value -> {
                    // Runs only for user drags, because createSliderRow filters on fromUser. The
                    // value is progress + 1, so a progress of 4 gives zoom 5.
                    zoom = value;
                    if (zoomLabel != null) {
                        zoomLabel.setText(String.valueOf(value));
                    }
                    if (listener != null) {
                        listener.onZoomChanged(zoom);
                    }
                }, label -> zoomLabel = label, bar -> zoomBar = bar, Math.round(currentZoom)));

        // == OPACITY SLIDER (10-100) ==
        content.addView(createSliderRow(context.getString(ResourceIds2.lf), value -> value + "%", 10, 100,
                currentOpacity, value -> {
                    // The value is progress + 10, so a full bar at progress 90 reports 100.
                    opacity = value;
                    if (opacityLabel != null) {
                        opacityLabel.setText(value + "%");
                    }
                    if (listener != null) {
                        listener.onOpacityChanged(opacity);
                    }
                }, label -> opacityLabel = label, bar -> opacityBar = bar, currentOpacity));

        // == SIZE SLIDER (50-200) ==
        content.addView(createSliderRow(context.getString(ResourceIds2.gf), value -> value + "%", 50, 200,
                clampSize(currentSize), value -> {
                    // The value is progress + 50. A constructor size of 250 is shown as 200 via
                    // clampSize, but this field keeps 250 until the user drags.
                    size = value;
                    if (sizeLabel != null) {
                        sizeLabel.setText(value + "%");
                    }
                    if (listener != null) {
                        listener.onSizeChanged(size);
                    }
                }, label -> sizeLabel = label, bar -> sizeBar = bar, clampSize(currentSize)));

        // Hint text placed below the three slider cards, with 16 scaled px passed to the factory.
        content.addView(SettingsRowFactory.createHintText(context, context.getString(ResourceIds2.ff),
                DisplayUtils.getScaledPx(16)));

        // Built with the constructor value. The listener updates the field before notifying the
        // listener, so the listener sees the new enabledA.
        switchA = new ThemeToggle(context, enabledA);
        switchA.setListener(on -> {
            enabledA = on;
            if (listener != null) {
                listener.onEnabledA(on);
            }
        });
        content.addView(createToggleRow(context.getString(ResourceIds2.Pk), context.getString(ResourceIds2.Qk),
                createDashedIcon(), switchA));

        switchB = new ThemeToggle(context, enabledB);
        switchB.setListener(on -> {
            enabledB = on;
            // Turning B on clears C in both the field and the switch. Turning B off leaves C
            // alone. The C listener below mirrors this rule.
            if (on && enabledC) {
                // Mutually exclusive: turn off switch C
                enabledC = false;
                // Null only if this runs before switchC is assigned further down in buildLayout.
                if (switchC != null) {
                    switchC.setOn(false);
                }
            }
            if (listener != null) {
                listener.onEnabledB(on);
            }
        });
        content.addView(createToggleRow(context.getString(ResourceIds2.lm), context.getString(ResourceIds2.mm),
                createTrendIcon(), switchB));

        // Starts from enabledC, which is false unless setEnabledC ran earlier or the switch was
        // flipped before a rebuild.
        switchC = new ThemeToggle(context, enabledC);
        switchC.setListener(on -> {
            enabledC = on;
            // Same rule in the other direction: turning C on clears B.
            if (on && enabledB) {
                // Mutually exclusive: turn off switch B
                enabledB = false;
                if (switchB != null) {
                    switchB.setOn(false);
                }
            }
            if (listener != null) {
                listener.onEnabledC(on);
            }
        });
        content.addView(createToggleRow(context.getString(ResourceIds2.nm), context.getString(ResourceIds2.om),
                createPaletteIcon(), switchC));

        // Independent of the other switches. It only updates its field and reports.
        switchD = new ThemeToggle(context, enabledD);
        switchD.setListener(on -> {
            enabledD = on;
            if (listener != null) {
                listener.onEnabledD(on);
            }
        });
        content.addView(createToggleRow(context.getString(ResourceIds2.th), context.getString(ResourceIds2.uh),
                createArrowsIcon(), switchD));

        // == TAB SELECTOR ==
        content.addView(createTabSelector());

        // == RESET DEFAULTS BUTTON ==
        content.addView(createResetButton());

        scrollView.addView(content);
        mainColumn.addView(scrollView);

        root.addView(mainColumn);
        ScopedDotUtil.hideDot(root);
    }

    /**
     * Bounds a size percent to the slider range 50 to 200. For example, 30 becomes 50, 250 becomes
     * 200, and 120 is unchanged.
     */
    public static int clampSize(int value) {
        return Math.max(50, Math.min(200, value));
    }

    /**
     * Each call returns a new drawable, so each card owns its own background with 12 scaled px
     * corners in cardColor.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        bg.setColor(cardColor);
        return bg;
    }

    // ========== HEADER ==========

    private LinearLayout createHeader() {
        // Both the back button and the whole bar call onBackClicked, so a tap on the title or any
        // empty part of the header also goes back.
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        // Back button
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClicked();
            }
        });
        header.addView(backButton);

        // Title
        TextView title = new TextView(context);
        title.setText(ResourceIds2.Bf);
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(getDefaultTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        header.addView(title);

        // Whole header tappable
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClicked();
            }
        });

        // Press feedback for visual click indication
        DisplayUtils.attachPressFeedback(header);

        return header;
    }

    /**
     * Outline-only text button in the accent color. A click runs resetDefaults, which updates the
     * existing controls in place instead of rebuilding them as reset() does.
     */
    public final LinearLayout createResetButton() {
        final MapSettingsPanel self = this;

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayUtils.getScaledPx(24), 0, DisplayUtils.getScaledPx(16));
        container.setLayoutParams(params);

        // Text-only button with outline
        TextView button = new TextView(context);
        button.setText(ResourceIds2.nf);
        button.setTextColor(accentColor);
        button.setTextSize(DisplayUtils.applyScale(14f));
        button.setTypeface(getDefaultTypeface());
        FontLoader.applyTextFlags(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(12));
        // Minimum height shared with the tabs through TintHelper.getButtonHeight.
        button.setMinHeight(TintHelper.getButtonHeight());

        GradientDrawable outlineBg = new GradientDrawable();
        outlineBg.setCornerRadius(DisplayUtils.getScaledPx(8));
        outlineBg.setStroke(DisplayUtils.getScaledPx(1), accentColor);
        outlineBg.setColor(Color.TRANSPARENT);
        button.setBackground(outlineBg);

        button.setClickable(true);
        button.setOnClickListener(v -> self.resetDefaults());

        // Press feedback for visual click indication
        DisplayUtils.attachPressFeedback(button);

        container.addView(button);
        return container;
    }

    /**
     * Restores only zoom 5, opacity 100 and size 100; the toggles and the selected tab are
     * unchanged. Progress is set by hand as value minus the slider minimum: 5-1=4, 100-10=90 and
     * 100-50=50. The slider listener ignores changes that are not from the user, so this method
     * updates the labels itself and notifies the listener itself.
     */
    private void resetDefaults() {
        zoom = 5f;
        opacity = 100;
        size = 100;

        if (zoomBar != null) {
            // Math.round(5f) is 5, giving progress 4, which the zoom slider maps back to 5.
            zoomBar.setProgress(Math.round(5f) - 1);
            if (zoomLabel != null) {
                zoomLabel.setText(String.valueOf(Math.round(5f)));
            }
        }
        if (opacityBar != null) {
            opacityBar.setProgress(90);
            if (opacityLabel != null) {
                opacityLabel.setText("100%");
            }
        }
        if (sizeBar != null) {
            sizeBar.setProgress(50);
            if (sizeLabel != null) {
                sizeLabel.setText("100%");
            }
        }

        // Notify listener of all changes
        if (listener != null) {
            // Fires in the order zoom, opacity, size, then onUpdated. Skipped entirely when no
            // listener is set.
            listener.onZoomChanged(5f);
            listener.onOpacityChanged(100);
            listener.onSizeChanged(100);
            listener.onUpdated();
        }
    }

    // ========== TAB SELECTOR ==========

    public interface ValueFormatter {
        /**
         * Used only for the value text shown when a row is built. After that, each callback
         * formats its own label.
         */
        String format(int value);
    }

    public interface IntValueCallback {
        /**
         * Receives progress + min, already in the caller's value range.
         */
        void onValueChanged(int value);
    }

    public interface LabelBinder {
        /**
         * Hands the value TextView back to the caller so a callback can update it later.
         */
        void bindLabel(TextView label);
    }

    public interface SeekBarBinder {
        /**
         * Hands the SeekBar back so resetDefaults can move it later.
         */
        void bindSeekBar(SeekBar seekBar);
    }

    /**
     * Builds a card with a title, a description and equal-width tabs, one per entry in tabTitles.
     * It assigns tabViews and styles the tabs from selectedTab before returning.
     */
    public final LinearLayout createTabSelector() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        container.setLayoutParams(containerParams);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
        card.setBackground(createCardBackground());

        // Title
        TextView title = new TextView(context);
        title.setText(ResourceIds2.Qj);
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(16f));
        title.setTypeface(getDefaultTypeface());
        FontLoader.applyTextFlags(title);
        card.addView(title);

        // Description
        TextView desc = new TextView(context);
        desc.setText(ResourceIds2.Rj);
        desc.setTextColor(secondaryTextColor);
        desc.setTextSize(DisplayUtils.applyScale(15f));
        desc.setTypeface(getRobotoFont());
        FontLoader.applyTextFlags(desc);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(12));
        desc.setLayoutParams(descParams);
        card.addView(desc);

        // Tab container
        LinearLayout tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setBackground(ThemeUtils.createRoundedBackground(8));
        tabContainer.setPadding(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4));

        // The length of this array sets the number of tabs and the size of tabViews.
        int[] tabTitles = {ResourceIds2.Uj, ResourceIds2.Sj,
                ResourceIds2.Tj};

        tabViews = new TextView[tabTitles.length];
        for (int i = 0; i < tabTitles.length; i++) {
            TextView tab = new TextView(context);
            tab.setText(tabTitles[i]);
            tab.setTextSize(DisplayUtils.applyScale(15f));
            tab.setTypeface(getRobotoFont());
            FontLoader.applyTextFlags(tab);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(TintHelper.getButtonHeight());
            tab.setPadding(
                    DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(8),
                    DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(8));
            // A width of zero with weight 1 splits the row equally among the three tabs.
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tab.setLayoutParams(tabParams);

            // Copies the loop variable, because the lambda can only capture an effectively final
            // value.
            final int index = i;
            tab.setOnClickListener(v -> {
                // Tapping the tab that is already selected does nothing and fires no callback.
                if (selectedTab != index) {
                    selectedTab = index;
                    updateTabStyles();
                    if (listener != null) {
                        listener.onTabChanged(selectedTab);
                    }
                }
            });

            tabViews[i] = tab;
            tabContainer.addView(tab);
        }

        // Applies the initial highlight once every tab exists.
        updateTabStyles();
        card.addView(tabContainer);
        container.addView(card);
        return container;
    }

    // ========== SLIDER ROW ==========

    public final LinearLayout createSliderRow(String label, ValueFormatter formatter, int min, int max,
                                              int initialValue, IntValueCallback callback,
                                              LabelBinder labelBinder, SeekBarBinder seekBinder,
                                              int displayInitial) {
        // SeekBar counts from zero, so the range min..max maps to progress 0..(max-min). For
        // opacity, 10..100 gives a max of 90; an initial 75 sets progress 65, and a drag to
        // progress 65 reports 75. initialValue positions the bar while displayInitial sets the
        // text; every caller here passes the same number for both.
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        container.setLayoutParams(containerParams);

        // Card background
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
        card.setBackground(createCardBackground());

        // Header row: label + value
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(textColor);
        labelView.setTextSize(DisplayUtils.applyScale(16f));
        labelView.setTypeface(getDefaultTypeface());
        FontLoader.applyTextFlags(labelView);
        // A width of zero with weight 1 lets the label fill the row and pushes the value text to
        // the right end.
        labelView.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        headerRow.addView(labelView);

        TextView valueView = new TextView(context);
        String formattedValue = formatter.format(displayInitial);
        valueView.setText(formattedValue);
        valueView.setTextColor(accentColor);
        valueView.setTextSize(DisplayUtils.applyScale(16f));
        valueView.setTypeface(getDefaultTypeface());
        FontLoader.applyTextFlags(valueView);
        headerRow.addView(valueView);

        // Binding happens during construction, so the value view is already stored when the first
        // user drag calls the callback.
        labelBinder.bindLabel(valueView);

        card.addView(headerRow);

        // SeekBar
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max - min);
        // SeekBar keeps progress within 0 to max, so the bar position stays in range.
        seekBar.setProgress(initialValue - min);
        seekBar.setMinimumHeight(DisplayUtils.getScaledPx(64));
        seekBar.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));

        seekBar.setThumbTintList(ColorStateList.valueOf(accentColor));
        seekBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        // The track uses the translucent color from loadColors, while the thumb and filled part
        // use the accent.
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(progressTrackColor));

        seekBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(64)));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes such as resetDefaults calling setProgress, so those
                // do not echo back into the fields or the listener.
                if (fromUser) {
                    callback.onValueChanged(progress + min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBinder.bindSeekBar(seekBar);

        card.addView(seekBar);
        container.addView(card);
        return container;
    }

    // ========== TOGGLE ROW ==========

    public final LinearLayout createToggleRow(String title, String description, Drawable icon,
                                              ThemeToggle toggle) {
        // Delegates the row layout to the shared factory, with 8 scaled px of spacing.
        return SettingsRowFactory.createActionRowWithSpacing(
                context, title, description, icon, toggle, DisplayUtils.getScaledPx(8));
    }

    // ========== PUBLIC API ==========

    public View getRootView() {
        // Returns the same FrameLayout for the panel's lifetime, including after reset().
        return root;
    }

    public void setListener(Listener listener) {
        // Replaces any earlier listener. null stops all callbacks.
        this.listener = listener;
    }

    public void setEnabledC(boolean enabled) {
        // Sets the field and moves the switch. This method itself neither clears B nor calls the
        // listener.
        enabledC = enabled;
        if (switchC != null) {
            switchC.setOn(enabled);
        }
    }

    /**
     * Returns early until createTabSelector has filled tabViews. The selected tab gets a new
     * accent drawable with 6 scaled px corners and on-accent text; the others lose their
     * background and use the secondary text color.
     */
    public final void updateTabStyles() {
        if (tabViews == null) return;
        for (int i = 0; i < tabViews.length; i++) {
            TextView tab = tabViews[i];
            if (i == selectedTab) {
                GradientDrawable tabBg = new GradientDrawable();
                tabBg.setColor(accentColor);
                tabBg.setCornerRadius(DisplayUtils.getScaledPx(6));
                tab.setBackground(tabBg);
                tab.setTextColor(ThemeUtils.getOnAccentColor());
            } else {
                tab.setBackground(null);
                tab.setTextColor(secondaryTextColor);
            }
        }
    }

    // ========== ICON CREATORS ==========

    /**
     * Creates a rising trend line icon drawn as four colored segments.
     */
    public final Drawable createTrendIcon() {
        // Draws four joined segments that climb from the lower left to the upper right. For a
        // 40-pixel bitmap, left is 4, right is 36, yLow is 30, yHigh is 10 and midX is 20.
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(3));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float left = 0.1f * size;
        float right = size * 0.9f;
        float yLow = 0.75f * size;
        float yHigh = size * 0.25f;
        float midX = (left + right) / 2f;

        // Segment 1: green
        paint.setColor(0xFF22C55E);
        // For 40 px: x2 = 0.7 × 20 = 14 and y2 = 30 - 4 = 26. The horizontal inset is reused as
        // the rise.
        float x2 = 0.7f * midX;
        float y2 = yLow - left;
        canvas.drawLine(left, yLow, x2, y2, paint);

        // Segment 2: yellow
        paint.setColor(0xFFFFD600);
        // For 40 px, y3 = 30 - 8 = 22 at x = 20.
        float y3 = yLow - size * 0.2f;
        canvas.drawLine(x2, y2, midX, y3, paint);

        // Segment 3: orange
        paint.setColor(0xFFFF9800);
        // For 40 px: x4 = 26 and y4 = 10 + 4 = 14, and the last segment ends at (36, 10).
        float x4 = midX * 1.3f;
        float y4 = yHigh + left;
        canvas.drawLine(midX, y3, x4, y4, paint);

        // Segment 4: red
        paint.setColor(0xFFEF4444);
        canvas.drawLine(x4, y4, right, yHigh, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Creates a palette icon from four of the surface colors.
     */
    public final Drawable createPaletteIcon() {
        // Requires SpeedColors.surfaceColors to hold at least four entries, since indexes 0, 2 and
        // 3 are read directly.
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(3));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Color segments using centralized speed colors
        int[] colors = {
                SpeedColors.surfaceColors[0],                                     // First
                SpeedColors.surfaceColors[2],                                     // Third
                SpeedColors.surfaceColors[3],                                     // Fourth
                SpeedColors.surfaceColors[SpeedColors.surfaceColors.length - 1]  // Last
        };

        float startX = size * 0.10f;
        float centerY = size * 0.50f;
        // Four equal segments span 10% to 90% of the width. For 40 px each is 8 wide: 4-12, 12-20,
        // 20-28 and 28-36.
        float segmentWidth = 0.8f * size / 4.0f;

        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            float segStartX = startX + (i * segmentWidth);
            float segEndX = ((i + 1) * segmentWidth) + startX;
            canvas.drawLine(segStartX, centerY, segEndX, centerY, paint);
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Creates a left/right arrows icon.
     */
    public final Drawable createArrowsIcon() {
        // For a 40-pixel bitmap: topY is 12, bottomY is 28, the shafts run from x 6 to 34, and the
        // heads reach 4.8 up and down.
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        float topY = size * 0.30f;
        float rightX = 0.85f * size;
        float leftX = 0.15f * size;
        float arrowSize = size * 0.12f;
        float bottomY = 0.7f * size;

        // Left arrow (red) on top
        paint.setColor(0xFFFF1744);
        canvas.drawLine(rightX, topY, leftX, topY, paint);
        // Arrow head pointing left
        float leftHeadX = size * 0.30f;
        canvas.drawLine(leftX, topY, leftHeadX, topY - arrowSize, paint);
        canvas.drawLine(leftX, topY, leftHeadX, topY + arrowSize, paint);

        // Right arrow (blue) below
        paint.setColor(0xFF2979FF);
        canvas.drawLine(leftX, bottomY, rightX, bottomY, paint);
        // Arrow head pointing right
        float rightHeadX = 0.7f * size;
        canvas.drawLine(rightX, bottomY, rightHeadX, bottomY - arrowSize, paint);
        canvas.drawLine(rightX, bottomY, rightHeadX, bottomY + arrowSize, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Creates an icon with a solid line above a dashed line in the accent color.
     */
    public final Drawable createDashedIcon() {
        // For a 40-pixel bitmap the solid line sits at y 15.2 and the dashed line at y 24.8, both
        // from x 4 to 36.
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        float centerY = size / 2f;
        float dashLength = size * 0.08f;
        float gapLength = size * 0.06f;
        float startX = size * 0.10f;
        float endX = size * 0.90f;

        // Solid line above the middle
        float y = centerY - size * 0.12f;
        canvas.drawLine(startX, y, endX, y, paint);

        // Dashed line below the middle
        y = centerY + size * 0.12f;
        float x = startX;
        // For 40 px each dash is 3.2 long with a 2.4 gap, so dashes start at about 4, 9.6, 15.2,
        // 20.8, 26.4 and 32. The last ends near 35.2. Math.min clips any dash that would pass
        // endX.
        while (x < endX) {
            float dashEnd = Math.min(x + dashLength, endX);
            canvas.drawLine(x, y, dashEnd, y, paint);
            x = dashEnd + gapLength;
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Rebuilds the whole tree from the current field values and theme colors, creating new
     * controls. Unlike resetDefaults, it restores no default values and calls no listener method.
     */
    @Override
    public void reset() {
        buildLayout();
    }
}
