/*
 * Draws a fixed-height dashboard card with three bands: a connection status row, a segmented RPM
 * strip with a numeric readout, and four slot cards with arc gauges. Readings arrive through an
 * ObdDataHub listener registered on attach. The RPM value is cached together with a timestamp,
 * while slot values are read from the hub again on every draw. Connection state comes from a bound
 * CanCableReceiver if one is set, otherwise from ObdClient state callbacks. bindDevice must run
 * before the view is attached, because onAttachedToWindow decides which listeners to register.
 * Slot rectangles recorded during onDraw are what onTouchEvent hit-tests to report taps.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.remote.can.CanCableReceiver;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSlotConfig;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

/**
 * Dashboard canvas with a large RPM strip and four compact slot cards.
 */
public class ObdDashboardView extends View implements Resettable {

    /**
     * Receives the 1-based position of a tapped slot, matching the positions passed to
     * ObdSlotConfig.getPid.
     */
    public interface SlotTapListener {
        void onSlotTapped(int position);
    }

    /**
     * Built-in colors that loadColors passes to ThemeManager.resolveColor, each paired with a
     * theme color.
     */
    private static final int DEFAULT_GRADIENT_COLOR = 0xFF0F1220;
    private static final int DEFAULT_STROKE_COLOR = 0xFF2A2F45;
    private static final int DEFAULT_PANEL_COLOR = 0xFF151830;
    private static final int DEFAULT_ACCENT_COLOR = 0xFF00B4FF;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_UNIT_COLOR = 0xFF8A95B5;
    private static final int DEFAULT_DIM_COLOR = 0xFF5A6480;
    private static final int DEFAULT_READY_COLOR = 0xFF4CAF50;
    private static final int DEFAULT_WARN_COLOR = 0xFFFFC107;
    private static final int DEFAULT_ALERT_COLOR = 0xFFFF3B30;

    public final ObdClient obdController;
    public final ObdSlotConfig slotProvider;
    /**
     * Both paints are shared by every draw helper, so each helper sets style, shader, color,
     * alignment and spacing itself instead of relying on what the previous helper left behind.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by drawSlot for each arc gauge, so no RectF is allocated per slot per frame.
     */
    public final RectF arcBounds = new RectF();

    public SlotTapListener tapListener;
    public ConnectionStateListener stateListener;
    /**
     * Resolved colors, filled by loadColors in the constructor and again on reset.
     */
    public int gradientColor;
    public int strokeColor;
    public int panelColor;
    public int accentColor;
    public int textColor;
    public int unitColor;
    public int dimColor;
    public int readyColor;
    public int warnColor;
    public int alertColor;
    /**
     * Shared label size for all four slot labels, recomputed in drawSlots on every frame before
     * drawSlot reads it.
     */
    public float labelTextSize;
    /**
     * Updated only by the ObdClient state listener; it matters only while no CAN device is bound.
     */
    public ConnectionStateListener.ConnectionState connectionState =
            ConnectionStateListener.ConnectionState.IDLE;

    /**
     * Last valid values per key. A value survives an invalid or cleared reading, so the matching
     * timestamp decides whether it is shown.
     */
    public int rpm = 0;
    public int coolantTemp = 0;
    public int throttlePos = 0;
    public int relativeThrottle = 0;
    public float batteryVoltage = 0f;

    /**
     * Zero means there is no current valid reading for that key; applyReading stores a wall-clock
     * time only for valid readings.
     */
    public long rpmTimestamp = 0L;
    public long coolantTimestamp = 0L;
    public long throttleTimestamp = 0L;
    public long relativeThrottleTimestamp = 0L;
    public long voltageTimestamp = 0L;

    /**
     * Bridges hub callbacks into this view; it is the same instance added on attach and removed on
     * detach.
     */
    public final ObdDataHub.ObdDataListener dataListener = new ObdDataHub.ObdDataListener() {
        @Override
        public void onReading(ObdReading reading) {
            applyReading(reading);
        }

        @Override
        public void onCleared() {
            clearReadings();
        }
    };
    /**
     * Index i holds the on-screen bounds of slot position i + 1, written by drawSlots. Until the
     * first draw they are empty, so no tap can match.
     */
    public final RectF[] slotBounds = new RectF[]{
            new RectF(), new RectF(), new RectF(), new RectF()
    };
    /**
     * When non-null, this bound receiver replaces the ObdClient connection state in the status row
     * and suppresses reconnects on attach.
     */
    public CanCableReceiver canDevice;
    public String deviceName;
    public CanCableReceiver.CanListener canListener;

    /**
     * Colors are resolved here so the first onDraw already has them; either collaborator may be
     * null, and the later methods check for that.
     */
    public ObdDashboardView(Context context, ObdClient obdController,
                            ObdSlotConfig slotProvider) {
        super(context);
        this.obdController = obdController;
        this.slotProvider = slotProvider;
        loadColors();
        textPaint.setTypeface(FontLoader.getDefaultTypeface(context));
    }

    /**
     * Replaces the alpha byte and keeps the RGB. For example, 0xFF00B4FF with alpha 48 gives
     * 0x3000B4FF. Alpha is expected to be 0–255.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Bounds value to [min, max]; min is assumed not to exceed max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps value linearly onto 0–1 and clamps it: 90 in 0–180 gives 0.5, and 200 gives 1. A
     * degenerate range (max <= min) yields 0 instead of dividing by zero or by a negative span.
     */
    private static float normalize(float value, float min, float max) {
        if (max <= min) return 0f;
        return Math.max(0f, Math.min(1f, (value - min) / (max - min)));
    }

    /**
     * Width is whatever the parent offers, whatever the spec mode; height is always 200 scaled px,
     * which the vertical layout in onDraw relies on.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, DisplayUtils.getScaledPx(200));
    }

    /**
     * Lays out the bands top to bottom, each offset from the previous one. The slot row takes
     * whatever height is left above the bottom margin after 8 + 26 + 2 + 68 + 4 scaled px.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int margin = DisplayUtils.getScaledPx(8);
        drawBackground(canvas, 0, 0, width, height, DisplayUtils.getScaledPx(16));

        int statusTop = margin;
        int statusBottom = statusTop + DisplayUtils.getScaledPx(26);
        int rpmTop = statusBottom + DisplayUtils.getScaledPx(2);
        int rpmBottom = rpmTop + DisplayUtils.getScaledPx(68);
        int slotsTop = rpmBottom + DisplayUtils.getScaledPx(4);

        drawStatusRow(canvas, margin, statusTop, width - margin, statusBottom);
        drawRpmGauge(canvas, margin, rpmTop, width - margin, rpmBottom);
        drawSlots(canvas, margin, slotsTop, width - margin, height - margin);
    }

    /**
     * Paints the rounded card fill, then a 1px outline inset by half a pixel so the stroke stays
     * inside the card bounds.
     */
    private void drawBackground(Canvas canvas, int left, int top, int right, int bottom,
                                float radius) {
        fillPaint.setStyle(Paint.Style.FILL);
        // In the dark theme both gradient stops are gradientColor, which gives a flat fill.
        // Otherwise the gradient runs from a fixed color at the top to gradientColor at the
        // bottom.
        if (ThemeManager.isDark()) {
            fillPaint.setShader(new LinearGradient(0, top, 0, bottom,
                    gradientColor, gradientColor, Shader.TileMode.CLAMP));
        } else {
            fillPaint.setShader(new LinearGradient(0, top, 0, bottom,
                    0xFF141830, gradientColor, Shader.TileMode.CLAMP));
        }
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, fillPaint);
        // The shader must be cleared before stroking, or the outline would be painted with the
        // gradient instead of strokeColor.
        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
        fillPaint.setColor(strokeColor);
        canvas.drawRoundRect(left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f, radius, radius, fillPaint);
    }

    /**
     * Draws a readiness dot at the left, the status text right-aligned at the right edge, and the
     * device name fitted into the space between them.
     */
    private void drawStatusRow(Canvas canvas, int left, int top, int right, int bottom) {
        float cy = (top + bottom) / 2f;
        boolean isReady;

        // A bound CAN receiver's own connection flag takes precedence over the ObdClient state.
        if (canDevice != null) {
            isReady = canDevice.isConnected();
        } else {
            isReady = connectionState == ConnectionStateListener.ConnectionState.READY;
        }

        float radius = DisplayUtils.getScaledPx(4);
        float dotX = left + radius + DisplayUtils.getScaledPx(2);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        fillPaint.setColor(isReady ? readyColor : dimColor);
        canvas.drawCircle(dotX, cy, radius, fillPaint);
        if (isReady) {
            // Adds a translucent halo of the ready color around the dot, 3 scaled px larger than
            // it.
            fillPaint.setColor((readyColor & 0x00FFFFFF) | 0x60000000);
            canvas.drawCircle(dotX, cy, radius + DisplayUtils.getScaledPx(3), fillPaint);
        }

        // A custom display name is used only when a CAN device is bound and a name was given;
        // otherwise the name falls back to the default string resource.
        String name = canDevice != null && deviceName != null
                ? deviceName : getContext().getString(ResourceIds2.obd_default_device_name);
        String status = canDevice != null ? deviceStatusText() : statusText();

        textPaint.setLetterSpacing(0f);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(DisplayUtils.getScaledPx(14));
        textPaint.setColor(canDevice != null ? deviceColor() : statusColor());
        float badgeRight = right;
        float badgeWidth = textPaint.measureText(status);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of (ascent + descent) places the glyph box
        // vertically centered on cy.
        float textY = cy - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(status, badgeRight, textY, textPaint);

        // The name may use the width from just right of the dot to 10 scaled px left of the status
        // text. fitTextSize shrinks it from 15 toward a floor of 10 scaled px.
        float transportLeft = dotX + radius + DisplayUtils.getScaledPx(8);
        float transportRight = right - badgeWidth - DisplayUtils.getScaledPx(10);
        textPaint.setColor(this.textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        DisplayUtils.fitTextSize(textPaint, name, transportRight - transportLeft,
                DisplayUtils.getScaledPx(15), DisplayUtils.getScaledPx(10));
        canvas.drawText(name, transportLeft, textY, textPaint);
    }

    /**
     * Draws 36 bar segments for 0–14000 rpm on a panel, with tick labels below. The strip stops 96
     * scaled px short of the right padding, and the large numeric readout is right-aligned in that
     * reserved area.
     */
    public final void drawRpmGauge(Canvas canvas, int left, int top, int right, int bottom) {
        drawPanel(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));

        float rpmPadding = DisplayUtils.getScaledPx(12);
        float meterWidth = DisplayUtils.getScaledPx(96);
        float meterLeft = left + rpmPadding;
        float meterRight = right - rpmPadding;
        float stripLeft = meterLeft;
        float stripRight = meterRight - meterWidth;
        float stripTop = top + DisplayUtils.getScaledPx(12);
        float stripBottom = stripTop + DisplayUtils.getScaledPx(28);
        float labelY = stripBottom + DisplayUtils.getScaledPx(16);

        // With no valid timestamp, the gauge and readout show 0 instead of a stale rpm.
        int maxRpm = 14000;
        boolean hasRpm = hasTimestamp(rpmTimestamp);
        int currentRpm = hasRpm ? rpm : 0;
        int segments = 36;
        // Lit count is proportional to rpm. For example, 7000 rpm gives round(7000 × 36 / 14000) =
        // 18 segments. Clamping keeps negative values at 0 lit and anything over 14000 at all 36.
        int litSegments = Math.round(clamp(currentRpm, 0, maxRpm) * segments / (float) maxRpm);
        // Thresholds round to 23 and 28: segments 0–22 use the accent color, 23–27 the warn color,
        // and 28–35 the alert color.
        int warnAt = Math.round(segments * 0.64f);
        int alertAt = Math.round(segments * 0.78f);
        float gap = DisplayUtils.scaleDp(1.5f);
        float meterSegmentWidth = (stripRight - stripLeft - gap * (segments - 1)) / (float) segments;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        // Each segment's x is i times (segment width + gap), so the 35 gaps and 36 segments
        // exactly fill the strip width.
        for (int i = 0; i < segments; i++) {
            int color = i >= alertAt ? alertColor : i >= warnAt ? warnColor : accentColor;
            boolean active = i < litSegments;
            float segmentLeft = stripLeft + i * (meterSegmentWidth + gap);
            if (active) {
                // A lit segment first gets a faint glow rect padded 1 scaled px on each side, then
                // its full-color body is drawn on top.
                fillPaint.setColor(withAlpha(color, 48));
                float glowPad = DisplayUtils.getScaledPx(2) / 2f;
                canvas.drawRoundRect(segmentLeft - glowPad, stripTop - glowPad,
                        segmentLeft + meterSegmentWidth + glowPad,
                        stripBottom + glowPad,
                        DisplayUtils.getScaledPx(2), DisplayUtils.getScaledPx(2), fillPaint);
                fillPaint.setColor(color);
            } else {
                // Unlit segments keep their zone color at low alpha, so the color bands stay
                // visible at idle.
                fillPaint.setColor(withAlpha(color, 36));
            }
            canvas.drawRoundRect(segmentLeft, stripTop,
                    segmentLeft + meterSegmentWidth, stripBottom,
                    DisplayUtils.getScaledPx(2), DisplayUtils.getScaledPx(2), fillPaint);
        }

        // Redline marker at 11000 rpm.
        float markerX = stripLeft + (stripRight - stripLeft) * 11000f / maxRpm;
        // The redline uses the same proportional x mapping as the ticks, so it sits just inside
        // the first alert-colored segment.
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
        fillPaint.setColor(withAlpha(alertColor, 176));
        canvas.drawLine(markerX, stripTop - DisplayUtils.getScaledPx(2),
                markerX, stripBottom + DisplayUtils.getScaledPx(2), fillPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DisplayUtils.getScaledPx(14));
        textPaint.setColor(dimColor);
        // Labels are placed by value fraction of the strip; 12000 / 1000 gives "12k".
        int[] rpmTicks = new int[]{0, 3000, 6000, 9000, 12000};
        for (int tickRpm : rpmTicks) {
            float x = stripLeft + (stripRight - stripLeft) * tickRpm / maxRpm;
            canvas.drawText(tickRpm == 0 ? "0" : tickRpm / 1000 + "k", x, labelY, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The readout color uses fixed rpm thresholds: alert from 11000, warn from 9000, normal
        // text below that, and dim when no reading exists.
        textPaint.setColor(hasRpm
                ? (currentRpm >= 11000 ? alertColor : currentRpm >= 9000 ? warnColor : textColor)
                : dimColor);
        textPaint.setTextSize(DisplayUtils.getScaledPx(32));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float centerY = (stripTop + stripBottom) / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(String.valueOf(currentRpm), meterRight, centerY, textPaint);
    }

    /**
     * Splits the row into four equal cards separated by three gaps, then draws each one.
     */
    public final void drawSlots(Canvas canvas, int left, int top, int right, int bottom) {
        float gap = DisplayUtils.getScaledPx(6);
        float width = (right - left - gap * 3f) / 4f;
        // The first pass finds the smallest fitted label size across all four slots. Every label
        // then shares one size, even if only one label is long.
        labelTextSize = DisplayUtils.getScaledPx(14);
        textPaint.setLetterSpacing(0.15f);
        // Measurement uses the same 0.15 letter spacing that drawLabel applies, so the fitted size
        // matches the text actually drawn.
        for (int i = 1; i <= 4; i++) {
            PidDefinition slot = getSlot(i);
            String label = slot != null ? slot.label : "";
            float fitted = DisplayUtils.fitTextSize(textPaint, label, width - DisplayUtils.getScaledPx(6),
                    DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(9));
            labelTextSize = Math.min(labelTextSize, fitted);
        }
        textPaint.setLetterSpacing(0f);
        // Bounds are stored before drawing so onTouchEvent hit-tests exactly what is on screen.
        for (int i = 0; i < 4; i++) {
            float slotLeft = left + i * (width + gap);
            slotBounds[i].set(slotLeft, top, slotLeft + width, bottom);
            drawSlot(canvas, slotLeft, top, slotLeft + width, bottom, getSlot(i + 1));
        }
    }

    /**
     * Draws one slot card: a 270° track arc, an accent arc proportional to the value, a centered
     * value with its unit, and a label along the bottom. A null pid produces an empty card showing
     * "--".
     */
    public final void drawSlot(Canvas canvas, float left, float top, float right, float bottom,
                               PidDefinition pid) {
        drawPanel(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));

        // The bottom 16 scaled px are kept for the label, so the gauge is centered and sized in
        // the area above it.
        float labelReserve = DisplayUtils.getScaledPx(16);
        float cx = (left + right) / 2f;
        float cy = (top + (bottom - labelReserve)) / 2f;
        // The radius fits the smaller of width and gauge height, minus 6 scaled px so the 5px
        // stroke is not clipped.
        float radius = (Math.min(right - left, bottom - top - labelReserve) / 2f) - DisplayUtils.getScaledPx(6);
        float stroke = DisplayUtils.getScaledPx(5);

        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(stroke);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setShader(null);
        fillPaint.setColor(strokeColor);
        // Android angles run clockwise from 3 o'clock, so starting at 135° and sweeping 270°
        // leaves the gap at the bottom, between the lower-left and lower-right.
        canvas.drawArc(arcBounds, 135f, 270f, false, fillPaint);

        // Slot values come straight from the hub on each draw rather than from the cached fields.
        ObdReading reading = readingFor(pid);
        boolean hasValue = reading != null && reading.isValid();
        float value = hasValue ? reading.value : 0f;
        if (hasValue && pid != null) {
            // The sweep is 270° times progress. For example, 50 on a 0–100 PID sweeps 135°. The
            // arc is skipped when progress is 0, so a ROUND-capped zero-length arc does not leave
            // a dot.
            float progress = normalize(value, pid.minValue, pid.maxValue);
            if (progress > 0f) {
                fillPaint.setColor(accentColor);
                canvas.drawArc(arcBounds, 135f, 270f * progress, false, fillPaint);
            }
        }
        // The cap is restored because fillPaint is shared and later rectangle strokes expect BUTT.
        fillPaint.setStrokeCap(Paint.Cap.BUTT);

        // A "--" placeholder is shown whenever there is no valid reading or no PID.
        String valueText = hasValue && pid != null ? formatValue(pid, value) : "--";
        String unit = pid != null ? unitLabel(pid) : "";

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(hasValue ? accentColor : dimColor);
        // The value text may fill 1.5 radii and shrinks from 26 toward a floor of 13 scaled px.
        // The unit below it may use 1.6 radii.
        float valueMaxWidth = radius * 1.5f;
        DisplayUtils.fitTextSize(textPaint, valueText, valueMaxWidth,
                DisplayUtils.getScaledPx(26), DisplayUtils.getScaledPx(13));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float valueY = cy - DisplayUtils.getScaledPx(2) - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(valueText, cx, valueY, textPaint);

        if (!unit.isEmpty()) {
            textPaint.setColor(unitColor);
            DisplayUtils.fitTextSize(textPaint, unit, radius * 1.6f,
                    DisplayUtils.getScaledPx(13), DisplayUtils.getScaledPx(9));
            canvas.drawText(unit, cx, valueY + DisplayUtils.getScaledPx(15), textPaint);
        }

        // The label size comes from drawSlots' shared labelTextSize, not from this slot alone.
        String label = pid != null ? pid.label : "";
        drawLabel(canvas, label, left, right, bottom - DisplayUtils.getScaledPx(6));
    }

    /**
     * Letter spacing is reset after drawing because textPaint is shared with every other text
     * draw.
     */
    private void drawLabel(Canvas canvas, String label, float left, float right, float y) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(dimColor);
        textPaint.setLetterSpacing(0.15f);
        textPaint.setTextSize(labelTextSize > 0f ? labelTextSize : DisplayUtils.getScaledPx(14));
        canvas.drawText(label, (left + right) / 2f, y, textPaint);
        textPaint.setLetterSpacing(0f);
    }

    /**
     * Fills a rounded panel, then outlines it with a 0.5dp stroke inset by half a pixel.
     */
    private void drawPanel(Canvas canvas, float left, float top, float right, float bottom,
                           float radius) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        fillPaint.setColor(panelColor);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(DisplayUtils.scaleDp(0.5f));
        fillPaint.setColor(strokeColor);
        canvas.drawRoundRect(left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f,
                radius, radius, fillPaint);
    }

    /**
     * Only ACTION_UP triggers a tap, and only when both a tap listener and a slot config exist.
     * Every other event goes to the default View handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && tapListener != null
                && slotProvider != null) {
            float x = event.getX();
            float y = event.getY();
            // The first slot whose stored bounds contain the point is reported, unless the config
            // marks that ROW position as fixed; fixed slots fall through to the default handling.
            for (int i = 0; i < slotBounds.length; i++) {
                if (slotBounds[i].contains(x, y)
                        && !slotProvider.isFixedSlot(
                                ObdSlotConfig.SlotSize.ROW, i + 1)) {
                    // Clears the pressed state before handing control to the listener, which may
                    // open other UI.
                    setPressed(false);
                    tapListener.onSlotTapped(i + 1);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Subscribes to hub readings, then either to ObdClient state or to the bound CAN receiver, and
     * finally seeds cached readings from the hub so the first frame shows current values.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (obdController != null) {
            obdController.getCapabilityStore().addListener(dataListener);
            // ObdClient state tracking and the immediate reconnect happen only when no CAN device
            // was bound before attach.
            if (canDevice == null) {
                // The lambda is created once and reused, so the instance removed in
                // onDetachedFromWindow is the same one that was added.
                if (stateListener == null) {
                    stateListener = (state, detail) -> {
                        connectionState = state;
                        invalidate();
                    };
                }
                obdController.addListener(stateListener);
                // Each attach without a bound CAN device asks the client to reconnect right away.
                obdController.reconnectNow();
            }
        }
        // A CAN device that is bound only drives status-row redraws here. Presence changes call
        // postInvalidate, which is safe from any thread.
        if (canDevice != null) {
            if (canListener == null) {
                canListener = new CanCableReceiver.CanListener() {
                    @Override
                    public void onPresence(boolean present, boolean connected) {
                        postInvalidate();
                    }

                    // Values pushed by the receiver are not used by this view.
                    @Override
                    public void onReading(int slot, double value) {
                    }
                };
            }
            canDevice.addListener(canListener);
        }
        // Runs after listener registration, so a reading that arrives in between is at worst
        // applied twice and is never lost.
        loadLatestReadings();
    }

    /**
     * Removes exactly the listener instances added in onAttachedToWindow, before the superclass
     * detaches.
     */
    @Override
    public void onDetachedFromWindow() {
        if (obdController != null) {
            obdController.getCapabilityStore().removeListener(dataListener);
            if (stateListener != null) {
                obdController.removeListener(stateListener);
            }
        }
        if (canDevice != null && canListener != null) {
            canDevice.removeListener(canListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Re-resolves all colors after a theme change and redraws.
     */
    @Override
    public void reset() {
        loadColors();
        invalidate();
    }

    /**
     * Only one listener is held; a later call replaces it, and null disables tap reporting.
     */
    public void setSlotTapListener(SlotTapListener listener) {
        tapListener = listener;
    }

    /**
     * Must be called before attach to take effect on listener registration; a null device returns
     * the view to ObdClient-driven status.
     */
    public void bindDevice(CanCableReceiver device, String displayName) {
        this.canDevice = device;
        this.deviceName = displayName;
    }

    /**
     * Connected shows the ready color, present but not connected shows warn, and anything else
     * shows dim. This requires canDevice to be non-null, which drawStatusRow checks first.
     */
    public final int deviceColor() {
        if (canDevice.isConnected()) return readyColor;
        if (canDevice.isPresent()) return warnColor;
        return dimColor;
    }

    /**
     * Uses the same three-way connected / present / neither order as deviceColor, so text and
     * color always agree.
     */
    public final String deviceStatusText() {
        if (canDevice.isConnected()) return getContext().getString(ResourceIds2.obd_status_ready);
        if (canDevice.isPresent()) return getContext().getString(ResourceIds2.obd_status_connecting);
        return getContext().getString(ResourceIds2.obd_status_idle);
    }

    /**
     * Each color pairs a built-in default with a theme color, and ThemeManager.resolveColor picks
     * the final value.
     */
    private void loadColors() {
        gradientColor = ThemeManager.resolveColor(DEFAULT_GRADIENT_COLOR, ThemeManager.getCardColor());
        strokeColor = ThemeManager.resolveColor(DEFAULT_STROKE_COLOR, ThemeManager.getOverlayColor());
        panelColor = ThemeManager.resolveColor(DEFAULT_PANEL_COLOR, ThemeManager.getDividerColor());
        accentColor = ThemeManager.resolveColor(DEFAULT_ACCENT_COLOR, ThemeManager.getPrimaryColor());
        textColor = ThemeManager.resolveColor(DEFAULT_TEXT_COLOR, ThemeManager.getOnSurfaceColor());
        unitColor = ThemeManager.resolveColor(DEFAULT_UNIT_COLOR, ThemeManager.getSecondaryTextColor());
        dimColor = ThemeManager.resolveColor(DEFAULT_DIM_COLOR, ThemeManager.getHintColor());
        readyColor = ThemeManager.resolveColor(DEFAULT_READY_COLOR, ThemeManager.getBlueColor());
        warnColor = ThemeManager.resolveColor(DEFAULT_WARN_COLOR, ThemeManager.getAccentYellow());
        alertColor = ThemeManager.resolveColor(DEFAULT_ALERT_COLOR, ThemeManager.getRedColor());
    }

    /**
     * Routes a reading by its protocol key into the matching cached value and timestamp. Null
     * readings and readings without a protocol are ignored, and unknown keys still trigger a
     * redraw.
     */
    private void applyReading(ObdReading reading) {
        if (reading == null || reading.protocol == null) {
            return;
        }
        // An invalid reading keeps the old value but zeroes the timestamp, so the gauge falls back
        // to its no-data display.
        boolean hasValue = reading.isValid();
        // Only whether the time is non-zero is read back, through hasTimestamp.
        long timestamp = hasValue ? System.currentTimeMillis() : 0L;
        switch (reading.protocol.key) {
            case "rpm":
                // The reading value is truncated toward zero, so 2999.9 rpm is stored as 2999.
                if (hasValue) {
                    this.rpm = (int) reading.value;
                }
                rpmTimestamp = timestamp;
                break;
            case "coolant_temp":
                if (hasValue) {
                    this.coolantTemp = (int) reading.value;
                }
                coolantTimestamp = timestamp;
                break;
            case "throttle_pos":
                if (hasValue) {
                    this.throttlePos = (int) reading.value;
                }
                throttleTimestamp = timestamp;
                break;
            case "relative_throttle":
                if (hasValue) {
                    this.relativeThrottle = (int) reading.value;
                }
                relativeThrottleTimestamp = timestamp;
                break;
            case "battery_voltage":
                if (hasValue) {
                    this.batteryVoltage = reading.value;
                }
                voltageTimestamp = timestamp;
                break;
            default:
                break;
        }
        // postInvalidate queues a redraw even when this runs off the UI thread.
        postInvalidate();
    }

    /**
     * Zeroes every timestamp but leaves the values in place; that is enough to blank the displays
     * because drawing checks timestamps.
     */
    private void clearReadings() {
        rpmTimestamp = coolantTimestamp = throttleTimestamp = 0L;
        relativeThrottleTimestamp = voltageTimestamp = 0L;
        postInvalidate();
    }

    /**
     * Pulls the hub's current reading for each of the five cached keys through applyReading, as if
     * they had just arrived. It does nothing without a client.
     */
    public final void loadLatestReadings() {
        if (obdController == null) {
            return;
        }
        ObdDataHub hub = obdController.getCapabilityStore();
        applyReading(hub.getReading(
                PidTable.findDefinitionByName("rpm").key));
        applyReading(hub.getReading(
                PidTable.findDefinitionByName("coolant_temp").key));
        applyReading(hub.getReading(
                PidTable.findDefinitionByName("throttle_pos").key));
        applyReading(hub.getReading(
                PidTable.findDefinitionByName("relative_throttle").key));
        applyReading(hub.getReading(
                PidTable.findDefinitionByName("battery_voltage").key));
    }

    /**
     * The single check that separates "has data" from "no data" for the cached readings.
     */
    private boolean hasTimestamp(long timestampMs) {
        return timestampMs > 0L;
    }

    /**
     * Positions are 1-based ROW slots; a missing config yields null, which drawSlot renders as an
     * empty card.
     */
    private PidDefinition getSlot(int position) {
        return slotProvider == null ? null
                : slotProvider.getPid(
                        ObdSlotConfig.SlotSize.ROW, position);
    }

    /**
     * Metric units are swapped for the user's chosen unit labels through UnitUtils; any other unit
     * string is shown as stored.
     */
    private String unitLabel(PidDefinition pid) {
        UnitUtils units = UnitUtils.getInstance();
        switch (pid.unit) {
            case "\u00b0C":
                return units.getTemperatureSymbol();
            case "km/h":
                return units.getSpeedUnitLabel();
            case "kPa":
                return units.getPressureUnit();
            default:
                return pid.unit;
        }
    }

    /**
     * Converted units go through UnitUtils so the number matches unitLabel. The other units use
     * Locale.US so the decimal separator is always a dot.
     */
    public final String formatValue(PidDefinition pid, float value) {
        UnitUtils units = UnitUtils.getInstance();
        switch (pid.unit) {
            case "\u00b0C":
                return units.formatTemperatureValue(value);
            case "km/h":
                return units.formatSpeedValue(value);
            case "kPa":
                return units.formatPressureValue(value);
            // Whole-number units print with no decimals, so 42.6 % becomes "43".
            case "rpm":
            case "%":
            case "s":
            case "min":
            case "":
            case "\u00b0":
                return String.format(Locale.US, "%.0f", value);
            // Keys starting with "o2_" get two decimals and other voltages get one. For example,
            // 0.456 on an o2_ key gives "0.46", and 12.46 on battery_voltage gives "12.5".
            case "V":
                return String.format(Locale.US,
                        pid.key.startsWith("o2_") ? "%.2f" : "%.1f", value);
            case "\u03bb":
                return String.format(Locale.US, "%.2f", value);
            default:
                return String.format(Locale.US, "%.1f", value);
        }
    }

    /**
     * Returns null when either the PID or the client is missing, which drawSlot treats as no
     * value.
     */
    public final ObdReading readingFor(PidDefinition pid) {
        return pid == null || obdController == null ? null
                : obdController.getCapabilityStore().getReading(pid.key);
    }

    /**
     * READY maps to the ready color, connecting or initializing to the accent color, ERROR to the
     * alert color, and every other state, including IDLE, to dim.
     */
    public final int statusColor() {
        switch (connectionState) {
            case READY:
                return readyColor;
            case INITIALIZING:
            case CONNECTING:
                return accentColor;
            case ERROR:
                return alertColor;
            default:
                return dimColor;
        }
    }

    /**
     * Uses the same grouping as statusColor, so the status text and its color stay consistent for
     * every state.
     */
    public final String statusText() {
        switch (connectionState) {
            case READY:
                return getContext().getString(ResourceIds2.obd_status_ready);
            case CONNECTING:
            case INITIALIZING:
                return getContext().getString(ResourceIds2.obd_status_connecting);
            case ERROR:
                return getContext().getString(ResourceIds2.obd_status_error);
            default:
                return getContext().getString(ResourceIds2.obd_status_idle);
        }
    }
}
