/*
 * Draws a themed card for one sensor: its name, scaled pressure with the unit label, temperature,
 * and a four-step bar glyph coloured from the status value. The constructor builds the views and
 * binds any reading already in the hub's store. While the view is attached, a
 * SensorListenerAdapter keeps it current through the static accessors. reset() reloads theme
 * colours and rebinds, so a theme change applies without rebuilding the view.
 */
package com.renvaren.dmdplayground.devices.tpms.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.tpms.SensorReading;
import com.renvaren.dmdplayground.devices.tpms.TpmsHub;
import com.renvaren.dmdplayground.devices.tpms.TpmsManager;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;
import com.renvaren.dmdplayground.devices.tpms.TpmsStore;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

public class TpmsSensorView extends LinearLayout implements Resettable {

    private final String sensorId;
    private final TpmsHub manager;
    private final Context context;
    /**
     * By content, temperatureView holds the pressure unit label next to pressureView, barView
     * holds the formatted temperature, and statusView holds the bar glyphs built from status.
     */
    private TextView nameView, pressureView, temperatureView, barView, statusView;

    private int titleColor, valueColor, mutedColor, warningColor;
    private int backgroundColor, strokeColor;

    /**
     * One listener instance lets attach and detach add and remove the same object.
     */
    private final TpmsStore.StoreListener listener = new SensorListenerAdapter(this);

    public TpmsSensorView(Context context, TpmsHub manager,
                          String sensorId, String sensorName) {
        super(context);
        this.context = context; this.manager = manager; this.sensorId = sensorId;
        initColors(); setOrientation(LinearLayout.VERTICAL); setGravity(Gravity.CENTER);
        setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(14));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        bg.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        setBackground(bg);

        nameView = new TextView(context);
        // A null or empty name falls back to "Sensor", the same fallback used in bindSensor and
        // loadNameFromList.
        nameView.setText(sensorName == null || sensorName.isEmpty() ? "Sensor" : sensorName);
        nameView.setTextColor(titleColor);
        nameView.setTextSize(DisplayUtils.applyScale(16f));
        nameView.setTypeface(FontLoader.getDefaultTypeface(context));
        nameView.setLetterSpacing(0.12f); nameView.setMaxLines(1); nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER);
        nameView.setIncludeFontPadding(false);
        FontLoader.applyTextFlags(nameView);
        addView(nameView);

        LinearLayout pressureRow = new LinearLayout(context);
        pressureRow.setOrientation(LinearLayout.HORIZONTAL); pressureRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(-2, -2); prLp.topMargin = DisplayUtils.getScaledPx(8); pressureRow.setLayoutParams(prLp);

        // Placeholder text stays until a reading is bound.
        pressureView = new TextView(context); pressureView.setText("—");
        pressureView.setTextColor(valueColor); pressureView.setTextSize(DisplayUtils.applyScale(28f));
        pressureView.setTypeface(FontLoader.getDefaultTypeface(context));
        pressureView.setIncludeFontPadding(false);
        FontLoader.applyTextFlags(pressureView);
        pressureRow.addView(pressureView);

        temperatureView = new TextView(context); temperatureView.setText(" " + UnitUtils.getInstance().getPressureUnitLabel());
        temperatureView.setTextColor(warningColor); temperatureView.setTextSize(DisplayUtils.applyScale(15f));
        temperatureView.setTypeface(FontLoader.getDefaultRegular(context));
        temperatureView.setIncludeFontPadding(false);
        FontLoader.applyTextFlags(temperatureView);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(-2, -2); tLp.bottomMargin = DisplayUtils.getScaledPx(4); temperatureView.setLayoutParams(tLp);
        pressureRow.addView(temperatureView);
        addView(pressureRow);

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL); bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bRLp = new LinearLayout.LayoutParams(-2, -2); bRLp.topMargin = DisplayUtils.getScaledPx(10); bottomRow.setLayoutParams(bRLp);

        barView = new TextView(context); barView.setText("—"); barView.setTextColor(mutedColor);
        barView.setTextSize(DisplayUtils.applyScale(16f)); barView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(barView);
        bottomRow.addView(barView);

        View spacer = new View(context); spacer.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.getScaledPx(14), 1));
        bottomRow.addView(spacer);

        statusView = new TextView(context); statusView.setText("—"); statusView.setTextColor(mutedColor);
        statusView.setTextSize(DisplayUtils.applyScale(16f)); statusView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(statusView);
        bottomRow.addView(statusView);
        addView(bottomRow);

        // A reading already held by the store is shown at once. With a null hub, the placeholders
        // remain and the view never subscribes.
        SensorReading existing = manager != null ? manager.getStore().get(sensorId) : null;
        if (existing != null) bindSensor(existing);
    }

    /**
     * These package-level accessors let SensorListenerAdapter reach this view's private state and
     * methods.
     */
    static TpmsHub getManager(TpmsSensorView view) { return view.manager; }

    static String getSensorId(TpmsSensorView view) { return view.sensorId; }

    static void applySensor(TpmsSensorView view, SensorReading rd) { view.bindSensor(rd); }

    static void refreshName(TpmsSensorView view) { view.loadNameFromList(); }

    /**
     * Each colour comes from ThemeManager.resolveColor, given a fixed value and the theme's
     * matching colour. reset() calls this again to pick up theme changes.
     */
    private void initColors() {
        backgroundColor = ThemeManager.resolveColor(0xFF2A2A4E, ThemeManager.getCardColor());
        strokeColor = ThemeManager.resolveColor(0xFF3A3A5E, ThemeManager.getOverlayColor());
        titleColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        valueColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        warningColor = ThemeManager.resolveColor(0xFFB0B0C0, ThemeManager.getSecondaryTextColor());
        mutedColor = ThemeManager.resolveColor(0xFF7A7A90, ThemeManager.getHintColor());
    }

    /**
     * Fills every view from the reading. The pressure turns red when the hub's TpmsManager reports
     * this sensor as active; temperature and status take their colours from the threshold helpers.
     */
    private void bindSensor(SensorReading rd) {
        nameView.setText(rd.name == null || rd.name.isEmpty() ? "Sensor" : rd.name);
        pressureView.setText(UnitUtils.getInstance().formatPressureScaled(rd.pressure));
        temperatureView.setText(" " + UnitUtils.getInstance().getPressureUnitLabel());

        // A null hub or a null TpmsManager means the reading is never marked critical.
        TpmsManager tpmsManager = manager != null ? manager.getManager() : null;
        boolean critical = tpmsManager != null && tpmsManager.isActive(sensorId);
        pressureView.setTextColor(critical ? 0xFFFF3B30 : valueColor);
        barView.setText(UnitUtils.formatTemperature(rd.temperature));
        barView.setTextColor(temperatureColor(rd.temperature));

        statusView.setText(pressureBars(rd.status));
        statusView.setTextColor(pressureColor(rd.status));
    }

    /**
     * Red below 1400, amber below 1900, green otherwise; for example, 1500 gives amber. These
     * bands match the bar counts in pressureBars at 1400 and 1900.
     */
    private static int pressureColor(int mV) {
        if (mV < 1400) return 0xFFFF3B30; if (mV < 1900) return 0xFFFFC107; return 0xFF4CAF50;
    }
    /**
     * Four filled at 2400 or more, three at 1900, two at 1400, one at 800, none below that. For
     * example, 2100 gives three filled and 700 gives none.
     */
    private static String pressureBars(int mV) {
        if (mV >= 2400) return "▮▮▮▮"; if (mV >= 1900) return "▮▮▮▯";
        if (mV >= 1400) return "▮▮▯▯"; if (mV >= 800) return "▮▯▯▯"; return "▯▯▯▯";
    }
    /**
     * Red at 90 or above, amber at 70 or above, otherwise warningColor; for example, 75 gives
     * amber.
     */
    private int temperatureColor(int t) {
        if (t >= 90) return 0xFFFF3B30; if (t >= 70) return 0xFFFFC107; return warningColor;
    }

    /**
     * Reloads colours and builds a new background drawable, because the old one keeps the colours
     * it was created with. With no stored reading, the three value views return to their default
     * colours; otherwise bindSensor recolours them.
     */
    @Override public void reset() {
        initColors();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        bg.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        setBackground(bg);
        nameView.setTextColor(titleColor);
        temperatureView.setTextColor(warningColor);
        SensorReading rd = manager != null ? manager.getStore().get(sensorId) : null;
        if (rd != null) bindSensor(rd);
        else {
            pressureView.setTextColor(valueColor);
            barView.setTextColor(mutedColor);
            statusView.setTextColor(mutedColor);
        }
    }

    /**
     * Reached only on a clear event with no stored reading. If the id is not among the paired
     * devices, the name is left unchanged.
     */
    private void loadNameFromList() {
        if (manager == null) return;
        for (TpmsSensorStore.PairedSensor p : manager.getPairedDevices()) {
            if (sensorId.equals(p.id)) {
                nameView.setText(p.label == null || p.label.isEmpty() ? "Sensor" : p.label);
                return;
            }
        }
    }

    /**
     * The view subscribes only while attached, so detached cards get no callbacks. On detach, the
     * listener is removed before the superclass call.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (manager != null) manager.getStore().addListener(listener); }
    @Override protected void onDetachedFromWindow() { if (manager != null) manager.getStore().removeListener(listener); super.onDetachedFromWindow(); }

}
