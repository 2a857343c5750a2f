/*
 * Shows a horizontal row of live vehicle gauges (gear, RPM, coolant, throttle, ambient, front and
 * rear tire pressure) built in code from the sensor snapshot passed to setBmwState. Every data
 * path ends in refresh, which decides which cells are visible, fills and colors each one, and sets
 * the status dot. Refresh is driven by a one-second poll while the view is attached, by throttled
 * sensor updates, and by the setters and lifecycle calls. A layout listener re-derives one shared
 * value text size whenever cell geometry changes. All work runs on the main-thread handler, so the
 * mutable fields are only touched from that thread.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.remote.bmw.BmwSensorReceiver;
import com.renvaren.dmdplayground.devices.remote.bmw.BmwSyncPrefs;
import com.renvaren.dmdplayground.devices.tpms.TpmsManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

public class GaugeCluster implements Lifecycle {

    /**
     * Minimum spacing between refreshes triggered by setBmwState, enforced by scheduleUpdate.
     */
    private static final long HEADLESS_UPDATE_INTERVAL_MS = 500;
    /**
     * Timer refresh period; it lets staleness be detected even when no new sensor data arrives.
     */
    private static final long POLL_INTERVAL_MS = 1000;
    /**
     * A snapshot whose timestamp is older than this, against the wall clock, counts as
     * disconnected and every cell shows "--".
     */
    private static final long TELEMETRY_STALE_MS = 10_000;

    /**
     * Tire thresholds share the units of tpmsFront/tpmsRear: below SUSPICIOUS_MIN gets the alarm
     * color, below WARNING_MIN or above SUSPICIOUS_MAX gets the warning color.
     */
    private static final float TPMS_SUSPICIOUS_MIN = 1.5f;
    private static final float TPMS_SUSPICIOUS_MAX = 2.9f;
    private static final float TPMS_WARNING_MIN = 1.8f;
    /**
     * A tire reading exactly equal to this value is rejected by isValidReading.
     */
    private static final float SENSOR_NO_DATA = 5.1f;
    private static final int ENGINE_TEMP_WARN = 100;
    private static final int ENGINE_TEMP_ALARM = 110;
    private static final int RPM_WARN = 9000;
    private static final int RPM_ALARM = 11000;

    private static final float MAX_TEXT_SP = 40f;
    private static final float MIN_TEXT_SP = 14f;
    private static final int DEFAULT_GRADIENT_START_COLOR = 0xFF0F1D24;
    private static final int DEFAULT_GRADIENT_MID_COLOR = 0xFF0B161C;
    private static final int DEFAULT_GRADIENT_END_COLOR = 0xFF081014;
    private static final int STATUS_DOT_SIZE_DP = 8;
    private static final int STATUS_DOT_MARGIN_TOP_DP = 5;
    private static final int STATUS_DOT_MARGIN_RIGHT_DP = 6;

    /**
     * Weight sets each cell's share of the row width, and sample is the widest expected value
     * text, used to fit the shared text size.
     */
    public enum Gauge {
        GEAR(ResourceIds2.labelGear, 0.85f, "8"),
        RPM(ResourceIds2.labelRpm, 1.25f, "8888"),
        COOLANT(ResourceIds2.labelCoolant, 1.1f, "888"),
        THROTTLE(ResourceIds2.labelThrottle, 1.15f, "100"),
        AMBIENT(ResourceIds2.labelAmbient, 1.1f, "-88"),
        FRONT(ResourceIds2.labelFront, 1.0f, "88.8"),
        REAR(ResourceIds2.labelRear, 1.0f, "88.8");

        public final @StringRes int labelRes;
        public final float weight;
        public final String sample;

        Gauge(@StringRes int labelRes, float weight, String sample) {
            this.labelRes = labelRes;
            this.weight = weight;
            this.sample = sample;
        }

        /**
         * Returns a fresh array on each call, listing all seven gauges in declaration order.
         */
        public static Gauge[] getAll() {
            return new Gauge[]{GEAR, RPM, COOLANT, THROTTLE, AMBIENT, FRONT, REAR};
        }
    }

    /**
     * View handles for one gauge column: title on top, value in the middle, unit underneath.
     */
    private static final class Cell {
        LinearLayout container;
        TextView titleView;
        TextView valueView;
        TextView unitView;
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private final LinearLayout cellRow;
    /**
     * Indexed by Gauge.ordinal(), so the array order always matches the enum.
     */
    private final Cell[] cells = new Cell[Gauge.values().length];
    private final View dotView;
    private final GradientDrawable dotDrawable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextPaint textPaint = new TextPaint();

    private TapListener listener;
    @Nullable
    private BmwSensorReceiver.SensorData bmwState;
    @Nullable
    private TpmsManager tpmsManager;
    @ColorInt
    private int okColor;
    @ColorInt
    private int textColor;
    @ColorInt
    private int labelColor;
    @ColorInt
    private int inactiveColor;
    /**
     * Set only by the attach listener; it gates polling and setBmwState scheduling.
     */
    private boolean attached = false;
    private boolean active = false;
    private boolean alternateMode = false;
    /**
     * True while updateRunnable is posted, so repeated sensor updates never queue more than one.
     */
    private boolean updatePending = false;
    private long lastUpdateMillis = 0;
    /**
     * Shared value size in px; zero until the first successful computeTextSize, and fitCellText
     * does nothing until then.
     */
    private float textSize = 0f;
    private int[] gradientColors;
    /**
     * Last geometry fingerprint seen by the layout listener; starts empty so the first layout
     * always recomputes.
     */
    private String layoutSignature = "";

    public interface TapListener {
        void onTap();
    }

    public GaugeCluster(Context context) {
        this.context = context;

        // Must run before buildBackground, which reads gradientColors.
        loadColors();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackground(buildBackground());

        cellRow = new LinearLayout(context);
        cellRow.setOrientation(LinearLayout.HORIZONTAL);
        cellRow.setGravity(Gravity.CENTER);
        cellRow.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int pad = DisplayUtils.getScaledPx(6);
        cellRow.setPadding(pad, pad, pad, pad);

        rootLayout.addView(cellRow);

        // Cells are added in enum order, so the row shows them left to right in that order.
        for (Gauge gauge : Gauge.values()) {
            Cell cell = createCell(gauge);
            cells[gauge.ordinal()] = cell;
            cellRow.addView(cell.container);
        }

        dotView = new View(context);
        dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(inactiveColor);
        dotView.setBackground(dotDrawable);
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(STATUS_DOT_SIZE_DP), DisplayUtils.getScaledPx(STATUS_DOT_SIZE_DP));
        // The status dot sits over the cell row in the top-right corner of the frame.
        dotParams.gravity = Gravity.TOP | Gravity.END;
        dotParams.setMargins(0, DisplayUtils.getScaledPx(STATUS_DOT_MARGIN_TOP_DP), DisplayUtils.getScaledPx(STATUS_DOT_MARGIN_RIGHT_DP), 0);
        dotView.setLayoutParams(dotParams);
        rootLayout.addView(dotView);

        rootLayout.setClickable(true);
        DisplayUtils.attachPressFeedback(rootLayout);
        rootLayout.setOnClickListener(v -> {
            if (listener != null) listener.onTap();
        });

        // Text size is recomputed only when the fingerprint changes, and is posted rather than run
        // inline, so changing text sizes from inside a layout pass does not start a relayout loop
        // of its own.
        cellRow.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            String sig = buildLayoutSignature();
            if (!sig.equals(layoutSignature)) {
                layoutSignature = sig;
                handler.post(layoutRunnable);
            }
        });

        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Refreshing immediately on attach shows any state stored by setBmwState while
                // detached.
                attached = true;
                refresh();
                handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Clearing updatePending matters: otherwise a pending flag left over from a
                // removed callback would make scheduleUpdate return early forever after re-attach.
                attached = false;
                handler.removeCallbacks(pollRunnable);
                handler.removeCallbacks(updateRunnable);
                handler.removeCallbacks(layoutRunnable);
                updatePending = false;
            }
        });

        refresh();
    }

    /**
     * Positive readings pass unless they equal SENSOR_NO_DATA; zero, negatives (including -1) and
     * that sentinel all count as no data.
     */
    private static boolean isValidReading(float val) {
        return val > 0 && val != SENSOR_NO_DATA && val != -1;
    }

    private GradientDrawable buildBackground() {
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, gradientColors);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        return bg;
    }

    @Override
    public void reset() {
        // Title, value and dot colors are not reset here; the refresh call repaints them with the
        // new theme colors.
        loadColors();
        rootLayout.setBackground(buildBackground());
        refresh();
    }

    private void loadColors() {
        okColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
        textColor = ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        inactiveColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
        int cardColor = ThemeManager.getCardColor();
        // Dark themes get a flat gradient of the card color; other themes get the fixed three-stop
        // dark gradient.
        gradientColors = ThemeManager.isDark()
                ? new int[]{cardColor, cardColor, cardColor}
                : new int[]{DEFAULT_GRADIENT_START_COLOR, DEFAULT_GRADIENT_MID_COLOR, DEFAULT_GRADIENT_END_COLOR};
    }

    public View getView() {
        return rootLayout;
    }

    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    private Cell createCell(Gauge gauge) {
        Cell cell = new Cell();

        cell.container = new LinearLayout(context);
        cell.container.setOrientation(LinearLayout.VERTICAL);
        cell.container.setGravity(Gravity.CENTER);
        cell.container.setPadding(DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2), 0);
        // Zero width with a weight lets the row divide its width by Gauge.weight; hidden (GONE)
        // cells release their share to the others.
        cell.container.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, gauge.weight));

        cell.titleView = new TextView(context);
        // Titles are upper-cased using the first locale in the current configuration.
        cell.titleView.setText(context.getString(gauge.labelRes).toUpperCase(
                context.getResources().getConfiguration().getLocales().get(0)));
        cell.titleView.setLetterSpacing(0.06f);
        cell.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(13));
        cell.titleView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(cell.titleView);
        cell.titleView.setSingleLine(true);
        cell.titleView.setEllipsize(TextUtils.TruncateAt.END);
        cell.titleView.setGravity(Gravity.CENTER);
        cell.container.addView(cell.titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cell.valueView = new TextView(context);
        cell.valueView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(cell.valueView);
        cell.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(24));
        cell.valueView.setIncludeFontPadding(false);
        cell.valueView.setSingleLine(true);
        cell.valueView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = DisplayUtils.getScaledPx(2);
        cell.container.addView(cell.valueView, valueParams);

        cell.unitView = new TextView(context);
        cell.unitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        cell.unitView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(cell.unitView);
        cell.unitView.setSingleLine(true);
        cell.unitView.setGravity(Gravity.CENTER);
        // A single space keeps the unit line at its normal height before any value is set.
        cell.unitView.setText(" ");
        cell.container.addView(cell.unitView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return cell;
    }

    private final Runnable layoutRunnable = this::computeTextSize;

    /**
     * Finds the largest value size that fits every visible, measured cell, limited by height and
     * by the width of the gauge's sample text, so all values share one size. Example: a 100px cell
     * with a 20px title, 18px unit and 4px spacing allows (100-20-18-4)/1.15 ≈ 50.4px by height.
     * If no cell is measured yet, textSize is left unchanged.
     */
    private void computeTextSize() {
        float maxPx = spToPx(MAX_TEXT_SP);
        float minPx = spToPx(MIN_TEXT_SP);
        float best = maxPx;
        boolean found = false;

        for (Gauge g : Gauge.values()) {
            Cell cell = cells[g.ordinal()];
            if (cell.container.getVisibility() != View.VISIBLE) continue;

            int w = cell.container.getWidth()
                    - cell.container.getPaddingLeft()
                    - cell.container.getPaddingRight();
            int h = cell.container.getHeight();
            if (w <= 0 || h <= 0) continue;

            // The 1.15 divisor leaves room for the value line to be taller than its font size.
            int spacing = DisplayUtils.getScaledPx(4);
            float byHeight = (h - cell.titleView.getHeight() - cell.unitView.getHeight() - spacing) / 1.15f;

            // Copies the value view's paint so fitTextSize measures with the real typeface without
            // altering the view.
            textPaint.set(cell.valueView.getPaint());
            float byWidth = DisplayUtils.fitTextSize(textPaint, g.sample, w, maxPx, minPx);

            best = Math.min(best, Math.min(byHeight, byWidth));
            found = true;
        }

        if (found) {
            // Never goes below the minimum, even when the height limit alone would.
            textSize = Math.max(minPx, best);
            for (Cell cell : cells) fitCellText(cell);
        }
    }

    private float spToPx(float sp) {
        // The sp value is passed through DisplayUtils.applyScale before conversion, matching the
        // scaled sizes used in createCell.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(sp),
                context.getResources().getDisplayMetrics());
    }

    /**
     * Fingerprint of row size, mode and each cell's visibility and size, for example
     * "600x80W1:80,80...", compared by the layout listener.
     */
    private String buildLayoutSignature() {
        StringBuilder sb = new StringBuilder();
        sb.append(cellRow.getWidth()).append('x').append(cellRow.getHeight());
        sb.append(alternateMode ? 'T' : 'W');
        for (Cell cell : cells) {
            sb.append(cell.container.getVisibility() == View.VISIBLE ? '1' : '0');
            sb.append(':').append(cell.container.getWidth());
            sb.append(',').append(cell.container.getHeight());
        }
        return sb.toString();
    }

    /**
     * Starts from the shared size and lets the actual value text shrink it further for this cell,
     * down to the minimum.
     */
    private void fitCellText(Cell cell) {
        if (textSize <= 0) return;
        float size = textSize;
        int w = cell.container.getWidth()
                - cell.container.getPaddingLeft()
                - cell.container.getPaddingRight();
        if (w > 0) {
            textPaint.set(cell.valueView.getPaint());
            size = DisplayUtils.fitTextSize(
                    textPaint, cell.valueView.getText().toString(),
                    w, textSize, spToPx(MIN_TEXT_SP));
        }

        // Skips sub-half-pixel changes, since each setTextSize call requests another layout.
        if (Math.abs(cell.valueView.getTextSize() - size) > 0.5f) {
            cell.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private void setCellValue(Cell cell, String value, @Nullable String unit, @ColorInt int color) {
        cell.valueView.setText(value);
        cell.valueView.setTextColor(color);
        cell.unitView.setTextColor(inactiveColor);
        if (unit != null) {
            cell.unitView.setText(unit);
            cell.unitView.setVisibility(View.VISIBLE);
        } else {
            cell.unitView.setText(" ");
            cell.unitView.setVisibility(View.INVISIBLE);
        }
        fitCellText(cell);
    }

    private void setCellVisible(Gauge gauge, boolean visible) {
        LinearLayout cont = cells[gauge.ordinal()].container;
        int vis = visible ? View.VISIBLE : View.GONE;
        // Visibility is only written on an actual change, avoiding needless layout requests.
        if (cont.getVisibility() != vis) cont.setVisibility(vis);
    }

    public void setBmwState(@Nullable BmwSensorReceiver.SensorData state) {
        this.bmwState = state;
        // While detached the state is only stored; the attach listener's refresh picks it up.
        if (attached) {
            scheduleUpdate();
        }
    }

    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        refresh();
    }

    public void setAlternateMode(boolean alternateMode) {
        if (this.alternateMode == alternateMode) return;
        this.alternateMode = alternateMode;
        // Layout of the row is reconfigured for the mode before refreshing, and the mode is also
        // part of the layout fingerprint.
        DisplayUtils.configureLinearLayout(cellRow, alternateMode);
        refresh();
    }

    public void setTpmsManager(@Nullable TpmsManager manager) {
        this.tpmsManager = manager;
        refresh();
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (attached) {
                // Rescheduling stops once detached, which also ends the loop.
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePending = false;
            // Recording the time here is what scheduleUpdate measures its throttle against.
            lastUpdateMillis = SystemClock.uptimeMillis();
            refresh();
        }
    };

    // Coalesces incoming sensor updates so the cells refresh at most once per interval.
    private void scheduleUpdate() {
        if (updatePending) return;
        updatePending = true;
        // Example: a refresh 200ms ago gives a 300ms delay; 600ms ago gives an immediate post.
        long elapsed = SystemClock.uptimeMillis() - lastUpdateMillis;
        long delay = elapsed >= HEADLESS_UPDATE_INTERVAL_MS
                ? 0 : HEADLESS_UPDATE_INTERVAL_MS - elapsed;
        handler.postDelayed(updateRunnable, delay);
    }

    /**
     * Recomputes everything from current state on each call, so it is safe to call repeatedly from
     * any trigger.
     */
    private void refresh() {
        boolean showTpms = !BmwSyncPrefs.isTpmsHidden(context);
        // When active and not in alternate mode, throttle and ambient are hidden to give the other
        // cells more room.
        boolean showHeadline = active && !alternateMode;
        setCellVisible(Gauge.THROTTLE, !showHeadline);
        setCellVisible(Gauge.AMBIENT, !showHeadline);
        setCellVisible(Gauge.FRONT, showTpms);
        setCellVisible(Gauge.REAR, showTpms);

        // Reads the field once so the whole pass uses one consistent snapshot.
        BmwSensorReceiver.SensorData state = bmwState;
        // Example: a timestamp 12 seconds old exceeds the 10-second limit, so every cell shows
        // "--" and the dot turns the inactive color.
        boolean connected = state != null && state.timestamp > 0
                && System.currentTimeMillis() - state.timestamp <= TELEMETRY_STALE_MS;
        boolean alarmed = false;

        UnitUtils unit = UnitUtils.getInstance();
        String tempSymbol = unit.getTemperatureSymbol();
        String pressSymbol = unit.getPressureUnitLabel();

        for (Gauge g : Gauge.values()) {
            Cell cell = cells[g.ordinal()];
            cell.titleView.setTextColor(connected ? labelColor : inactiveColor);

            if (!connected) {
                setCellValue(cell, "--", null, inactiveColor);
                continue;
            }

            switch (g) {
                case GEAR: {
                    int gear = state.gear;
                    // A gear of zero or below is shown as "N" in the accent color.
                    setCellValue(cell, gear <= 0 ? "N" : String.valueOf(gear), null,
                            gear <= 0 ? okColor : textColor);
                    break;
                }
                case RPM: {
                    int rpm = state.rpm;
                    // Example: 9500 gets the warning color, 11000 and above the alarm color; RPM
                    // never raises the dot alarm.
                    int color = rpm >= RPM_ALARM ? 0xFFFF4D4F
                            : rpm >= RPM_WARN ? 0xFFFFB300 : textColor;
                    setCellValue(cell, String.valueOf(rpm), null, color);
                    break;
                }
                case COOLANT: {
                    int temp = state.engineTemp;
                    int color = temp >= ENGINE_TEMP_ALARM ? 0xFFFF4D4F
                            : temp >= ENGINE_TEMP_WARN ? 0xFFFFB300 : textColor;
                    // Only coolant and tire alarms turn the status dot to the alarm color.
                    if (color == 0xFFFF4D4F) alarmed = true;
                    setCellValue(cell, unit.formatTemperatureValue(temp), tempSymbol, color);
                    break;
                }
                case THROTTLE: {
                    setCellValue(cell, String.valueOf(state.tbPosition), "%", textColor);
                    break;
                }
                case AMBIENT: {
                    setCellValue(cell, unit.formatTemperatureValue(state.ambTemp), tempSymbol, textColor);
                    break;
                }
                case FRONT:
                case REAR: {
                    boolean isFront = g == Gauge.FRONT;
                    float psi = isFront ? state.tpmsFront : state.tpmsRear;
                    // Hidden tire cells are left untouched, so their last content remains until
                    // shown again.
                    if (!showTpms) break;
                    if (!isValidReading(psi)) {
                        setCellValue(cell, "--", null, inactiveColor);
                    } else {
                        String key = isFront ? "bmw_front" : "bmw_rear";
                        // An active TPMS manager entry for this wheel forces the alarm color
                        // regardless of the reading.
                        boolean flatline = tpmsManager != null && tpmsManager.isActive(key);
                        int color;
                        // Example: 1.4 is alarm, 1.6 and 3.0 are warning, 2.2 is normal.
                        if (flatline || psi < TPMS_SUSPICIOUS_MIN) {
                            color = 0xFFFF4D4F;
                        } else if (psi < TPMS_WARNING_MIN || psi > TPMS_SUSPICIOUS_MAX) {
                            color = 0xFFFFB300;
                        } else {
                            color = textColor;
                        }
                        if (color == 0xFFFF4D4F) alarmed = true;
                        setCellValue(cell, unit.formatPressureScaled(psi), pressSymbol, color);
                    }
                    break;
                }
            }
        }

        // Dot is the inactive color when disconnected, the alarm color if any cell alarmed,
        // otherwise a fixed OK color.
        dotDrawable.setColor(!connected ? inactiveColor
                : alarmed ? 0xFFFF4D4F : 0xFF4CAF50);
        dotView.invalidate();
    }

    public void onResume() {
        refresh();
    }

    public void onPause() {
        refresh();
    }
}
