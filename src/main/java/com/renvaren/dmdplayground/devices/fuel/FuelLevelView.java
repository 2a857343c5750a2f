/*
 * Builds a horizontal fuel-range row: an emoji icon, a title over a fill bar, remaining and total
 * distance text, and a tappable pump tile, all on a gradient ring whose palette follows the
 * remaining fraction. The view listens to a FuelSimulator only while attached to a window. Each
 * change, attach or reset funnels through refresh, which reads the simulator and rewrites the bar,
 * the texts and the ring. Theme colors are cached by loadColors, so reset reloads them before
 * reapplying backgrounds and text colors.
 */
package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.TintHelper;

public class FuelLevelView extends LinearLayout implements FuelSimulator.FuelListener, Lifecycle {

    /**
     * Taps on the pump tile go to onGaugeTap and taps elsewhere on the row go to onRootTap; while
     * no Callbacks is set, both are ignored.
     */
    public interface Callbacks {
        void onGaugeTap();

        void onRootTap();
    }

    public final FuelSimulator fuelSource;
    public final GradientBackground gaugeRing;
    public final FrameLayout iconContainer;
    public final GaugeIconView pumpIcon;
    public final FuelBarView fuelBar;
    public final TextView titleText;
    public final TextView valueText;
    public final TextView rangeText;
    public Callbacks callbacks;

    /**
     * Filled by loadColors from the current theme and read while building children, so they must
     * be loaded before any child view is created.
     */
    public int gaugeColor;
    public int textColor;
    public int subtextColor;
    public int iconBackgroundColor;

    public FuelLevelView(Context context, FuelSimulator fuelSource) {
        super(context);
        this.fuelSource = fuelSource;
        // Runs before any child is built; otherwise gaugeRing and the text views would be created
        // with color 0, which is fully transparent.
        loadColors();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(14);
        int paddingVertical = dp(12);
        setPadding(padding, paddingVertical, padding, paddingVertical);

        // Built before refresh first runs, because refresh animates it; its starting palette comes
        // from gaugeColors, which reads fuelSource assigned above.
        gaugeRing = new GradientBackground(this, dp(16), dp(1), gaugeColor, gaugeColors());

        // Left: Fuel icon
        TextView fuelIcon = new TextView(context);
        fuelIcon.setText("⛽");
        fuelIcon.setTextSize(DisplayUtils.applyScale(28f));
        fuelIcon.setGravity(Gravity.CENTER);
        fuelIcon.setPadding(0, 0, dp(12), 0);
        addView(fuelIcon);

        // Center: Stacked title + fuel bar
        LinearLayout centerLayout = new LinearLayout(context);
        centerLayout.setOrientation(VERTICAL);
        // Zero width with weight 1 gives this column whatever space the icon and right column
        // leave, so a long title ellipsizes instead of pushing the value text out.
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        centerLayout.setLayoutParams(centerParams);
        addView(centerLayout);

        titleText = new TextView(context);
        titleText.setText("Fuel Level Simulator");
        titleText.setTextColor(textColor);
        titleText.setTextSize(DisplayUtils.applyScale(15f));
        titleText.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleText);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        centerLayout.addView(titleText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        fuelBar = new FuelBarView(context);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(14)
        );
        barParams.setMargins(0, dp(8), 0, dp(2));
        centerLayout.addView(fuelBar, barParams);

        // Right: Value + Range stacked vertically
        LinearLayout rightLayout = new LinearLayout(context);
        rightLayout.setOrientation(VERTICAL);
        rightLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rightParams.setMargins(dp(14), 0, dp(10), 0);
        addView(rightLayout, rightParams);

        valueText = new TextView(context);
        valueText.setTextColor(textColor);
        valueText.setTextSize(DisplayUtils.applyScale(22f));
        valueText.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(valueText);
        valueText.setSingleLine(true);
        valueText.setGravity(Gravity.END);
        rightLayout.addView(valueText);

        rangeText = new TextView(context);
        rangeText.setTextColor(subtextColor);
        rangeText.setTextSize(DisplayUtils.applyScale(15f));
        rangeText.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(rangeText);
        rangeText.setSingleLine(true);
        rangeText.setGravity(Gravity.END);
        rightLayout.addView(rangeText);

        // The tile is never smaller than 44dp and grows to match the shared button height when
        // that is larger.
        int iconSize = Math.max(dp(44), TintHelper.getButtonHeight());
        iconContainer = new FrameLayout(context);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(iconBackgroundColor);
        iconBg.setCornerRadius(dp(10));
        iconContainer.setBackground(iconBg);

        pumpIcon = new GaugeIconView(context);
        pumpIcon.setIconColor(Color.WHITE);
        iconContainer.addView(pumpIcon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMargins(dp(10), 0, 0, 0);
        addView(iconContainer, iconParams);

        iconContainer.setClickable(true);
        // Because the tile is itself clickable, a tap on it is consumed here and does not also
        // trigger the row's onRootTap.
        iconContainer.setOnClickListener(v -> {
            if (callbacks != null) {
                callbacks.onGaugeTap();
            }
        });
        DisplayUtils.attachPressFeedback(iconContainer);

        setClickable(true);
        setOnClickListener(v -> {
            if (callbacks != null) {
                callbacks.onRootTap();
            }
        });
        DisplayUtils.attachPressFeedback(this);

        // Called last so every final field is assigned; the texts show a state even before the
        // view is attached.
        refresh();
    }

    private int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    private void loadColors() {
        gaugeColor = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        subtextColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        iconBackgroundColor = ThemeManager.resolveColor(0xFFB83A2E, 0xFFD64A3C);
    }

    /**
     * Returns without changes when there is no simulator. Otherwise it animates the ring to the
     * palette for the current fraction over 500 ms, then fills the bar and texts. For example, a
     * simulator with capacity reporting fraction 0.25 gets a quarter-filled bar, its remaining km
     * formatted as the value, and "/ " plus the formatted capacity as the range.
     */
    private void refresh() {
        if (fuelSource == null) {
            return;
        }

        if (gaugeRing != null) {
            gaugeRing.animateTo(gaugeColors(), 500L);
        }

        boolean hasCapacity = fuelSource.hasCapacity();
        if (!hasCapacity) {
            fuelBar.setFraction(0f);
            // The prompt uses the dimmer subtext color; the capacity branch below must restore
            // textColor or the value would stay dim after capacity is set.
            valueText.setText("Tap to set");
            valueText.setTextColor(subtextColor);
            rangeText.setText("tank range");
            return;
        }

        fuelBar.setFraction(fuelSource.getRemainingFraction());
        valueText.setText(UnitUtils.formatDistanceText(fuelSource.getRemainingKm()));
        valueText.setTextColor(textColor);
        rangeText.setText("/ " + UnitUtils.formatDistanceText(fuelSource.getCapacityKm()));
    }

    @Override
    public void onFuelChanged() {
        refresh();
    }

    /**
     * A missing simulator or one without capacity is treated as fraction 0 with hasCapacity false,
     * so the palette is always computable.
     */
    public final int[] gaugeColors() {
        boolean hasCapacity = fuelSource != null && fuelSource.hasCapacity();
        float fraction = hasCapacity ? fuelSource.getRemainingFraction() : 0f;
        return FuelColors.createPalette(fraction, hasCapacity, ThemeManager.isDark());
    }

    /**
     * Reloads theme colors and rebuilds the tile background with the new color. The ring's colors
     * are set at once, and the trailing refresh then animates toward the same palette.
     */
    @Override
    public void reset() {
        loadColors();
        gaugeRing.setStrokeColor(gaugeColor);
        gaugeRing.setColors(gaugeColors());
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(iconBackgroundColor);
        iconBg.setCornerRadius(dp(10));
        iconContainer.setBackground(iconBg);
        pumpIcon.setIconColor(Color.WHITE);
        fuelBar.reset();
        titleText.setTextColor(textColor);
        rangeText.setTextColor(subtextColor);
        refresh();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering only while attached keeps the simulator from notifying a view that is off
        // screen; the refresh picks up any change made while detached.
        if (fuelSource != null) {
            fuelSource.addListener(this);
            refresh();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (fuelSource != null) {
            fuelSource.removeListener(this);
        }
        // Stops a running palette animation so it does not keep driving a view that has left the
        // window.
        if (gaugeRing != null) {
            gaugeRing.cancelAnimation();
        }
        super.onDetachedFromWindow();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
