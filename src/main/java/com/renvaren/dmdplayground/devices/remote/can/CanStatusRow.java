/*
 * Shows a one-row ABS summary card: the indicator on the left, the header rail and mode line in a
 * middle column, and the state text on the right. buildLayout rebuilds the whole row and paints
 * the receiver's current status. Attaching to a window registers stateListener and repaints;
 * detaching unregisters it, so updates arrive only while the row is attached. A null status leaves
 * whatever was painted last.
 */
package com.renvaren.dmdplayground.devices.remote.can;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.Locale;

/**
 * Compact ABS readout: indicator, header, current ABS mode and state text,
 * repainted from the receiver's status updates while attached.
 */
public class CanStatusRow extends LinearLayout implements Lifecycle {

    public final Context context;
    /**
     * May be null; with no receiver the row is built but never bound.
     */
    public final CanCableReceiver controller;

    /**
     * These are replaced by each buildLayout; bindState writes the gauge, titleText and valueText.
     */
    public LinearLayout titleRow;
    public CanWidgets.AbsIndicatorView gauge;
    public TextView titleText;
    public TextView valueText;

    /** Paints whatever the receiver last broadcast. */
    public final CanCableReceiver.CanListener stateListener = new CanCableReceiver.CanListener() {
        @Override public void onStatus(TenereCommands.TenereStatus status) {
            bindState(status);
        }

        @Override public void onReading(int channel, double value) {
        }

        @Override public void onPresence(boolean connected, boolean active) {
        }
    };

    public CanStatusRow(Context context, CanCableReceiver controller) {
        super(context);
        this.context = context;
        this.controller = controller;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(12), dp(16), dp(12));

        buildLayout();
    }

    /** Rebuilds the skin and repaints state. */
    @Override
    public void reset() {
        buildLayout();
    }

    private static int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    private void buildLayout() {
        // Clearing first lets reset rebuild the row without stacking duplicate children.
        removeAllViews();

        // In the dark theme the fill is the flat card colour; otherwise it is a fixed vertical
        // gradient. Both get the same 1dp stroke and 16dp corners.
        GradientDrawable background = ThemeManager.isDark()
                ? new GradientDrawable()
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFF141830, 0xFF0F1220});
        if (ThemeManager.isDark()) {
            background.setColor(ThemeManager.getCardColor());
        }
        background.setStroke(dp(1), ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor()));
        background.setCornerRadius(dp(16));
        setBackground(background);

        gauge = new CanWidgets.AbsIndicatorView(context);
        LinearLayout.LayoutParams gaugeParams = new LinearLayout.LayoutParams(dp(64), dp(48));
        gaugeParams.rightMargin = dp(12);
        addView(gauge, gaugeParams);

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the column all the width left by the gauge and the value
        // text.
        addView(col, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        titleRow = CanWidgets.createHeaderRow(context, 18);
        col.addView(titleRow);

        titleText = new TextView(context);
        titleText.setTextColor(ThemeManager.getSecondaryTextColor());
        titleText.setTextSize(DisplayUtils.applyScale(14));
        titleText.setTypeface(FontLoader.getDefaultTypeface(context));
        titleText.setLetterSpacing(0.1f);
        // Lets a long mode line wrap to a second line.
        titleText.setMaxLines(2);
        FontLoader.applyTextFlags(titleText);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(4);
        col.addView(titleText, titleParams);

        valueText = CanWidgets.createValueText(context, 22);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueParams.leftMargin = dp(10);
        // The value text is added to the row itself, so it sits to the right of the column rather
        // than inside it.
        addView(valueText, valueParams);

        // Paints the current status during the build, so a rebuild shows it at once.
        bindState(controller != null ? controller.getStatus() : null);
    }

    private void bindState(TenereCommands.TenereStatus status) {
        // A null status returns before any view is touched, so the previous paint stays.
        if (status == null) {
            return;
        }
        gauge.setState(status);
        // Inserts the mode label into a format resource, then upper-cases the result in the
        // default locale.
        titleText.setText(context.getString(ResourceIds2.can_mode_format,
                TenereCommands.modeLabel(context, status.mode)).toUpperCase(Locale.getDefault()));
        valueText.setText(TenereCommands.stateText(context, status));
        valueText.setTextColor(status.present ? CanWidgets.stateColor(status) : ThemeManager.getHintColor());
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (controller != null) {
            // The row repaints right after registering, so it shows the receiver's current status
            // on attach.
            controller.addListener(stateListener);
            bindState(controller.getStatus());
        }
    }

    @Override public void onDetachedFromWindow() {
        // Unregisters before the superclass detach so no status callbacks reach a detached view.
        if (controller != null) {
            controller.removeListener(stateListener);
        }
        super.onDetachedFromWindow();
    }
}
