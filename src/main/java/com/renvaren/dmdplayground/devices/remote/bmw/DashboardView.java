/*
 * Draws one custom dashboard panel with engine speed, gear, coolant and ambient temperature,
 * throttle and optional tire pressures, plus a fuel row when an ObdDataHub supplies fuel data.
 * While the view is attached, sensor snapshots arrive from a BmwSensorReceiver through
 * applySnapshot. A main-thread task that reposts itself every 500 ms marks the data stale and
 * zeroes it once snapshots stop arriving. onDraw stacks a status line, a segmented rev bar, a row
 * of weighted panels and the fuel bar from top to bottom, using two shared Paint objects that each
 * helper reconfigures before use. The fuel row is switched on by refreshState and changes the
 * measured height, so toggling it requests a new layout.
 */
package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;
import java.util.Set;

/**
 * Implements Resettable so that reset() can reload the cached theme colors and repaint.
 */
public class DashboardView extends View implements Resettable {
    /**
     * Panel labels by position. drawPanels indexes this array with the same i as its weights, so
     * the order must match the panel order. Compact layout uses only the first four entries, which
     * leaves out TPMS.
     */
    private static final String[] SENSOR_LABELS = {"GEAR", "COOLANT", "AMBIENT", "THROTTLE", "TPMS"};

    /**
     * applySnapshot sets this true and refreshTask recomputes it from lastUpdateTime. The draw
     * helpers use it to choose between live values and placeholders such as "--".
     */
    private boolean hasData = false;
    /**
     * Holds the timestamp of the latest snapshot and is compared directly with
     * System.currentTimeMillis(), so snapshot timestamps must use that clock. The initial 0 keeps
     * the view stale until the first snapshot arrives.
     */
    private long lastUpdateTime = 0;
    private int rpm = 0;
    private int gear = 0;
    private int coolant = 0;
    private int ambientTemp = 0;
    private int throttle = 0;
    /**
     * Tire pressures are passed unchanged to tireColor and formatTirePressure. -1 is the
     * no-reading marker those methods check for.
     */
    private float tpmsFront = -1f;
    private float tpmsRear  = -1f;
    /**
     * Optional source of fuel data. obdListener is registered on it only while the view is
     * attached to a window.
     */
    private ObdDataHub obdExtras;
    /**
     * onMeasure and onDraw read this flag. Only refreshState turns it on, and only setObdExtras
     * with a null hub turns it off.
     */
    private boolean extraRowVisible;
    /**
     * drawPanels writes this shared label size on every frame, and drawLabel and drawFuelBar read
     * it. It stays 0 until the first draw, and those readers treat 0 as 14 scaled px.
     */
    private float textSize;
    /**
     * Refreshes on clears and name changes but ignores every reading except fuel_level, so other
     * OBD traffic does not trigger redraws.
     */
    private final ObdDataHub.ObdDataListener obdListener = new ObdDataHub.ObdDataListener() {
        @Override public void onCleared() { refreshState(); }
        @Override public void onNamesChanged(Set<String> changedKeys) { refreshState(); }
        @Override public void onReading(ObdReading reading) {
            if (reading != null && reading.protocol != null && "fuel_level".equals(reading.protocol.key)) {
                refreshState();
            }
        }
    };

    private int panelColor;
    private int borderColor;
    private int cardColor;
    private int highlightColor;
    private int labelColor;
    private int dimColor;
    private int shadowColor;

    /**
     * Every draw helper reuses these paints, so each helper sets the style, color, shader,
     * alignment and letter spacing it needs instead of relying on what the previous helper left.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds  = new RectF();
    private final Path path        = new Path();

    /**
     * True when the tire pressure panel is hidden, giving four panels instead of five.
     */
    private boolean compactLayout;

    private final BmwSensorReceiver dataLoader = new BmwSensorReceiver();
    /**
     * Uses the main looper, so refreshTask and the invalidate calls it makes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Data counts as live only if the last snapshot is younger than 3 s
            boolean hadData = hasData;
            hasData = (System.currentTimeMillis() - lastUpdateTime) < 3000;
            // Values are zeroed only on the live-to-stale transition, so the gauges stop showing
            // the last snapshot once the feed ends. The else branch redraws on the stale-to-live
            // transition, and nothing is redrawn when the state is unchanged.
            if (hadData && !hasData) {
                rpm = gear = coolant = ambientTemp = throttle = 0;
                tpmsFront = tpmsRear = -1f;
                invalidate();
            } else if (hadData != hasData) {
                invalidate();
            }
            // Reposts itself indefinitely. It stops only when removeCallbacks runs on visibility
            // loss or on detach.
            handler.postDelayed(this, 500);
        }
    };

    public DashboardView(Context context) {
        super(context);
        initColors();
        textPaint.setTypeface(FontLoader.getDefaultTypeface(context));
        // Read here for the first layout and read again on every attach.
        compactLayout = BmwSyncBoxPrefs.isTpmsHidden(context);
    }

    /**
     * Each color passes a fixed fallback and the current theme color to ThemeManager.resolveColor.
     * The results are cached in fields until reset() calls this method again.
     */
    private void initColors() {
        panelColor = ThemeManager.resolveColor(-15789536, ThemeManager.getCardColor());
        borderColor = ThemeManager.resolveColor(-14012603, ThemeManager.getOverlayColor());
        cardColor = ThemeManager.resolveColor(-15394768, ThemeManager.getDividerColor());
        highlightColor = ThemeManager.resolveColor(-1, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(-7694923, ThemeManager.getSecondaryTextColor());
        dimColor = ThemeManager.resolveColor(-10853248, ThemeManager.getHintColor());
        // Keeps the RGB bits of the surface variant color and forces the alpha byte to 0xb0.
        shadowColor = ThemeManager.resolveColor(-1341189600,
                (ThemeManager.getSurfaceVariantColor() & 0xffffff) | 0xb0000000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is whatever the parent offers. Height is fixed at 250 scaled px and grows by 50
        // when the fuel row is shown, which is why the code that toggles extraRowVisible also
        // calls requestLayout.
        int height = DisplayUtils.getScaledPx(250);
        if (extraRowVisible) {
            height += DisplayUtils.getScaledPx(50);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Pauses the receiver while the view is hidden. The task is removed before it is posted,
        // so repeated visibility callbacks re-queue it rather than adding another copy.
        dataLoader.setPaused(!isVisible);
        handler.removeCallbacks(refreshTask);
        if (isVisible) handler.post(refreshTask);
    }

    public void setObdExtras(ObdDataHub obdDataHub) {
        // Passing the same hub again returns early, so the listener is not added a second time.
        if (obdExtras == obdDataHub) return;
        // The listener is moved only while attached. When the view is detached, onAttachedToWindow
        // registers it with whichever hub is set at that time.
        if (obdExtras != null && isAttachedToWindow()) {
            obdExtras.removeListener(obdListener);
        }
        obdExtras = obdDataHub;
        if (obdExtras != null && isAttachedToWindow()) {
            obdExtras.addListener(obdListener);
        }
        // Setting a null hub is the only path that hides the fuel row again; refreshState can only
        // show it.
        if (obdExtras == null && extraRowVisible) {
            extraRowVisible = false;
            requestLayout();
        }
        refreshState();
    }

    /**
     * Re-resolves the theme colors and redraws, so a theme change takes effect at the next frame.
     */
    @Override public void reset() { initColors(); invalidate(); }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The TPMS setting is read again on each attach, so a change made while detached shows.
        compactLayout = BmwSyncBoxPrefs.isTpmsHidden(getContext());
        // Snapshots reach applySnapshot only while attached. onDetachedFromWindow clears this
        // listener again before stopping the receiver.
        dataLoader.setListener(this::applySnapshot);
        dataLoader.start(getContext());
        handler.post(refreshTask);
        if (obdExtras != null) {
            obdExtras.addListener(obdListener);
            // Readings may have changed while no listener was registered, so the row visibility
            // and fuel value are recomputed here.
            refreshState();
        }
    }
    @Override protected void onDetachedFromWindow() {
        dataLoader.setListener(null);
        dataLoader.stop(getContext());
        handler.removeCallbacks(refreshTask);
        if (obdExtras != null) obdExtras.removeListener(obdListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int margin   = DisplayUtils.getScaledPx(8);
        int statusH  = DisplayUtils.getScaledPx(26);
        int revH     = DisplayUtils.getScaledPx(74);
        int panelGap = DisplayUtils.getScaledPx(6);
        // When the fuel row is hidden, both its height and its gap are 0, so the panels extend
        // down to the bottom margin.
        int rowH     = extraRowVisible ? DisplayUtils.getScaledPx(44) : 0;
        int rowGap   = extraRowVisible ? DisplayUtils.getScaledPx(6) : 0;

        // Worked layout at a scale where getScaledPx(n) is n, with h = 300 and the fuel row shown.
        // The status line spans 8–34, the rev bar 34–108 with no gap, the panels 114–242
        // (300−8−44−6) and the fuel row 248–292.
        int statusTop   = margin;
        int statusBot   = statusTop + statusH;
        int revTop      = statusBot;
        int revBot      = revTop + revH;
        int panelTop    = revBot + panelGap;
        int baseBot     = h - margin - rowH - rowGap;
        int panelBot    = panelTop + (baseBot - panelTop);
        int rowTop      = panelBot + rowGap;

        // Order matters: drawPanels recomputes textSize before drawFuelBar reads it.
        drawBackground(canvas, 0, 0, w, h, DisplayUtils.getScaledPx(16));
        drawStatus(canvas, margin, statusTop, w - margin, statusBot);
        drawRevBar(canvas, margin, revTop, w - margin, revBot);
        drawPanels(canvas, margin, panelTop, w - margin, panelBot);
        if (extraRowVisible) drawFuelBar(canvas, margin, rowTop, w - margin, h - margin);
    }

    private void drawBackground(Canvas canvas, int left, int top, int right, int bottom, float radius) {
        // Fills the rounded rect with a vertical gradient from a resolved top color down to
        // panelColor. The shader is cleared before the border is stroked, because a shader on the
        // paint overrides its color.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(new LinearGradient(
                0, top, 0, bottom,
                ThemeManager.resolveColor(-15460304, panelColor),
                panelColor,
                Shader.TileMode.CLAMP
        ));
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, fillPaint);
        fillPaint.setShader(null);

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
        fillPaint.setColor(borderColor);
        // A stroke is centered on its path, so insetting by half a pixel keeps the 1 px border
        // inside the view bounds.
        canvas.drawRoundRect(left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f, radius, radius, fillPaint);
    }

    private void drawCard(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(cardColor);
        // Clears any gradient a previous helper left on the shared paint, so the flat card color
        // shows.
        fillPaint.setShader(null);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(DisplayUtils.scaleDp(0.5f));
        fillPaint.setColor(borderColor);
        canvas.drawRoundRect(left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f, radius, radius, fillPaint);
    }

    private void drawLabel(Canvas canvas, String text, float left, float right, float baseline) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(dimColor);
        // Spaced lettering for panel captions. It is reset to 0 after drawing, because textPaint
        // is shared with value text.
        textPaint.setLetterSpacing(0.15f);
        textPaint.setTextSize(textSize > 0 ? textSize : DisplayUtils.getScaledPx(14));
        canvas.drawText(text, (left + right) / 2f, baseline, textPaint);
        textPaint.setLetterSpacing(0f);
    }

    private void drawStatus(Canvas canvas, int left, int top, int right, int bottom) {
        float cy = (top + bottom) / 2f;
        float r = DisplayUtils.getScaledPx(4);
        float dotX = left + r + DisplayUtils.getScaledPx(2);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        // When live, the dot uses a fixed color and gets a larger translucent halo drawn around
        // it. When stale, it uses dimColor and has no halo.
        fillPaint.setColor(hasData ? -11751600 : dimColor);
        canvas.drawCircle(dotX, cy, r, fillPaint);
        if (hasData) {
            fillPaint.setColor(1615638352);
            canvas.drawCircle(dotX, cy, r + DisplayUtils.getScaledPx(3), fillPaint);
        }

        String rightText = hasData ? "LIVE" : "— NO DATA —";
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(hasData ? -11751600 : dimColor);
        textPaint.setTextSize(DisplayUtils.getScaledPx(14));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The right-hand text is measured first, so the title gets only the width left of it minus
        // a 10 px gap.
        float rightWidth = textPaint.measureText(rightText);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Vertical centering: ascent is negative, so with ascent −11 and descent 3 the baseline
        // sits 4 px below cy and the glyphs straddle the center line.
        canvas.drawText(rightText, right, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);

        textPaint.setColor(highlightColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float textLeft = dotX + r + DisplayUtils.getScaledPx(8);
        String text = getContext().getString(ResourceIds2.status_title);
        float maxWidth = right - rightWidth - DisplayUtils.getScaledPx(10) - textLeft;
        // fitTextSize sizes the title between 15 and 10 scaled px to fit maxWidth. The metrics are
        // read again afterwards because the size has changed.
        DisplayUtils.fitTextSize(
                textPaint,
                text,
                maxWidth,
                DisplayUtils.getScaledPx(15),
                DisplayUtils.getScaledPx(10)
        );
        metrics = textPaint.getFontMetrics();
        canvas.drawText(text, textLeft, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    private void drawRevBar(Canvas canvas, int left, int top, int right, int bottom) {
        drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
        float inset = DisplayUtils.getScaledPx(12);
        float valueW = DisplayUtils.getScaledPx(96);
        float barLeft = left + inset;
        float barRight = right - inset;
        float barTop = top + DisplayUtils.getScaledPx(12);
        float barBottom = barTop + DisplayUtils.getScaledPx(30);
        float tickY = barBottom + DisplayUtils.getScaledPx(16);
        int segments = 36;
        // The bar spans 0..14000 rpm; amber from 9000, red from 11000
        int displayLit = Math.round(clampInt(rpm, 0, 14000) * segments / (float) 14000);
        // blueLimit = round(23.14) = 23 and redLimit = round(28.29) = 28. Segments 23–27 therefore
        // take the 9000-rpm color and segments 28–35 the 11000-rpm color.
        int blueLimit = Math.round(segments * (9000 / (float) 14000));
        int redLimit = Math.round(segments * (11000 / (float) 14000));
        float gap = DisplayUtils.scaleDp(1.5f);
        // The area of width valueW on the right is reserved for the number. The 36 segments and
        // their 35 gaps of 1.5 dp share the remaining width.
        float totalWidth = barRight - valueW - barLeft;
        float segmentWidth = (totalWidth - gap * (segments - 1)) / segments;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        for (int i = 0; i < segments; i++) {
            int onColor = getNeutralColor();
            if (i >= blueLimit) onColor = -16121;
            if (i >= redLimit) onColor = -50384;
            // Lit segments first get a translucent glow rectangle at alpha 48, 2 px larger
            // overall, and are then painted in full color. Unlit segments are painted in their
            // zone color at alpha 36, so the color zones stay visible at idle.
            int color = i < displayLit ? withAlpha(onColor, 48) : withAlpha(onColor, 36);
            if (i < displayLit) {
                fillPaint.setColor(withAlpha(onColor, 48));
                float glowInset = DisplayUtils.getScaledPx(2);
                float segLeft = barLeft + i * (segmentWidth + gap);
                canvas.drawRoundRect(
                        segLeft - glowInset / 2f,
                        barTop - glowInset / 2f,
                        segLeft + segmentWidth + glowInset / 2f,
                        barBottom + glowInset / 2f,
                        DisplayUtils.getScaledPx(2),
                        DisplayUtils.getScaledPx(2),
                        fillPaint
                );
                color = onColor;
            }
            fillPaint.setColor(color);
            float segLeft = barLeft + i * (segmentWidth + gap);
            canvas.drawRoundRect(
                    segLeft,
                    barTop,
                    segLeft + segmentWidth,
                    barBottom,
                    DisplayUtils.getScaledPx(2),
                    DisplayUtils.getScaledPx(2),
                    fillPaint
            );
        }

        // The shift line and the tick labels use the same linear 0..14000 mapping over totalWidth,
        // so the 11000 line lands at 11/14 of the segment area.
        float shiftX = barLeft + 11000f * totalWidth / 14000f;
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
        fillPaint.setColor(withAlpha(-50384, 176));
        canvas.drawLine(
                shiftX,
                barTop - DisplayUtils.getScaledPx(2),
                shiftX,
                barBottom + DisplayUtils.getScaledPx(2),
                fillPaint
        );

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DisplayUtils.getScaledPx(14));
        textPaint.setColor(dimColor);
        for (int tick : new int[]{0, 3000, 6000, 9000, 12000}) {
            float x = barLeft + tick * totalWidth / 14000f;
            // Ticks print as 0, 3k, 6k, 9k and 12k; 14000 gets no label.
            canvas.drawText(tick == 0 ? "0" : ((tick / 1000) + "k"), x, tickY, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.RIGHT);
        int valueColor = highlightColor;
        // The number's color follows the same 9000 and 11000 thresholds as the segments. Below
        // 9000 it uses highlightColor.
        if (rpm >= 11000) {
            valueColor = -50384;
        } else if (rpm >= 9000) {
            valueColor = -16121;
        }
        textPaint.setColor(valueColor);
        DisplayUtils.fitTextSize(
                textPaint,
                String.valueOf(rpm),
                valueW - DisplayUtils.getScaledPx(6),
                DisplayUtils.getScaledPx(32),
                DisplayUtils.getScaledPx(16)
        );
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The value is vertically centered on the bar, not on the card.
        float centerY = (barTop + barBottom) / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(String.valueOf(rpm), right - inset, centerY, textPaint);
    }

    private void drawGearCircle(Canvas canvas, float left, float top, float right, float bottom) {
        drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
        float cx = (left + right) / 2f;
        // Moves the circle center up to keep 18 px at the bottom of the card for the GEAR label.
        float cy = (top + bottom - DisplayUtils.getScaledPx(18)) / 2f;
        // The radius is half the smaller of the card width and its usable height, minus 2 px, and
        // is capped at 34 px.
        float r = Math.min(DisplayUtils.getScaledPx(34), Math.min(right - left, bottom - top - DisplayUtils.getScaledPx(18)) / 2f - DisplayUtils.getScaledPx(2));
        // Gear 0 shows as N in the neutral color. Any positive gear is drawn in highlightColor.
        String value = gear == 0 ? "N" : String.valueOf(gear);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        fillPaint.setColor(getDimOverlayColor());
        canvas.drawCircle(cx, cy, r, fillPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(gear > 0 ? highlightColor : getNeutralColor());
        textPaint.setLetterSpacing(0f);
        DisplayUtils.fitTextSize(
                textPaint,
                value,
                r * 1.8f,
                DisplayUtils.getScaledPx(50),
                DisplayUtils.getScaledPx(24)
        );
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(value, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
        drawLabel(canvas, SENSOR_LABELS[0], left, right, bottom - DisplayUtils.getScaledPx(10));
    }

    private void drawArcGauge(
            Canvas canvas,
            float left,
            float top,
            float right,
            float bottom,
            String label,
            String value,
            String unit,
            float progress,
            int accent
    ) {
        drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
        float labelReserve = DisplayUtils.getScaledPx(16);
        float cx = (left + right) / 2f;
        float cy = (top + bottom - labelReserve) / 2f;
        // The arc is sized from the card minus the 16 px label reserve, with 10 px of margin so
        // the 6 px stroke stays inside the card.
        float radius = Math.min(right - left, bottom - top - labelReserve) / 2f - DisplayUtils.getScaledPx(10);
        float stroke = DisplayUtils.getScaledPx(6);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(stroke);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setShader(null);
        fillPaint.setColor(borderColor);
        // The track sweeps 270° clockwise from 135°, where 0° points to 3 o'clock, leaving a 90°
        // opening at the bottom. For example, progress 0.5 gives a 135° value sweep that ends at
        // the top.
        canvas.drawArc(arcBounds, 135f, 270f, false, fillPaint);
        float sweep = clampFloat(progress, 0f, 1f) * 270f;
        // Progress at or below 0 draws only the track.
        if (sweep > 0f) {
            fillPaint.setColor(accent);
            canvas.drawArc(arcBounds, 135f, sweep, false, fillPaint);
        }
        // The cap is restored to BUTT because other helpers stroke with this same paint.
        fillPaint.setStrokeCap(Paint.Cap.BUTT);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(hasData ? accent : dimColor);
        // Without live data the text shows "--" in dimColor, while the arc still reflects the
        // stored field value.
        String displayValue = hasData ? value : "--";
        DisplayUtils.fitTextSize(
                textPaint,
                displayValue,
                radius * 1.25f,
                DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(14)
        );
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The value baseline is raised 4 px above center, and the unit is drawn 18 px below it.
        float valueBaseline = cy - (metrics.ascent + metrics.descent) / 2f - DisplayUtils.getScaledPx(4);
        canvas.drawText(displayValue, cx, valueBaseline, textPaint);

        textPaint.setColor(labelColor);
        DisplayUtils.fitTextSize(
                textPaint,
                unit,
                radius * 1.6f,
                DisplayUtils.getScaledPx(14),
                DisplayUtils.getScaledPx(9)
        );
        canvas.drawText(unit, cx, valueBaseline + DisplayUtils.getScaledPx(18), textPaint);
        drawLabel(canvas, label, left, right, bottom - DisplayUtils.getScaledPx(10));
    }

    private void drawTpms(Canvas canvas, float left, float top, float right, float bottom) {
        drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
        // The content area between a 4 px top margin and the 20 px label reserve is split in half.
        // Front sits above rear, each row centered in its half.
        float inset = DisplayUtils.getScaledPx(10);
        float labelReserve = DisplayUtils.getScaledPx(20);
        float contentTop = top + DisplayUtils.getScaledPx(4);
        float contentBottom = bottom - labelReserve;
        float contentHeight = contentBottom - contentTop;
        float contentLeft = left + inset;
        float contentRight = right - inset;
        float frontTop = contentTop;
        float frontBottom = contentTop + contentHeight * 0.5f;
        float rearTop = frontBottom;
        float rearBottom = contentBottom;

        drawTireRow(canvas, "FRONT", tpmsFront, contentLeft, contentRight, frontTop + (frontBottom - frontTop) * 0.5f, frontBottom - frontTop);
        drawTireRow(canvas, "REAR", tpmsRear, contentLeft, contentRight, rearTop + (rearBottom - rearTop) * 0.5f, rearBottom - rearTop);
        drawLabel(canvas, SENSOR_LABELS[4], left, right, bottom - DisplayUtils.getScaledPx(10));
    }

    private void drawTireRow(Canvas canvas, String label, float pressureBar, float left, float right, float centerY, float availableHeight) {
        int color = tireColor(pressureBar);
        String unit = UnitUtils.getInstance().getPressureUnitLabel();
        String value = formatTirePressure(pressureBar);
        float width = right - left;
        float padding = DisplayUtils.getScaledPx(5);

        textPaint.setLetterSpacing(0f);
        textPaint.setTextSize(DisplayUtils.getScaledPx(14));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The label and unit baseline is computed from 14 px metrics before any fitting, so both
        // rows keep a fixed vertical position.
        float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
        // Label and unit share one size. Each is fitted between 11 and 9 px (label to 30% of the
        // width, unit to 22%), and the smaller result is applied to both.
        float fittedTextSize = Math.min(
                DisplayUtils.fitTextSize(
                        textPaint,
                        label,
                        width * 0.30f,
                        DisplayUtils.getScaledPx(11),
                        DisplayUtils.getScaledPx(9)
                ),
                DisplayUtils.fitTextSize(
                        textPaint,
                        unit,
                        width * 0.22f,
                        DisplayUtils.getScaledPx(11),
                        DisplayUtils.getScaledPx(9)
                )
        );
        textPaint.setTextSize(fittedTextSize);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(labelColor);
        float labelWidth = textPaint.measureText(label);
        canvas.drawText(label, left, baseline, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(labelColor);
        float unitWidth = textPaint.measureText(unit);
        canvas.drawText(unit, right, baseline, textPaint);
        // The value is right-aligned to end 5 px before the unit and fitted into the space after
        // the label. Its size is capped at 40 px or 92% of the row height, whichever is smaller.
        float reservedRight = right - unitWidth - padding;

        textPaint.setColor(color);
        DisplayUtils.fitTextSize(
                textPaint,
                value,
                reservedRight - (left + labelWidth + padding),
                Math.min(DisplayUtils.getScaledPx(40), availableHeight * 0.92f),
                DisplayUtils.getScaledPx(16)
        );
        metrics = textPaint.getFontMetrics();
        canvas.drawText(value, reservedRight, centerY - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    private void drawThrottle(Canvas canvas, float left, float top, float right, float bottom) {
        drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
        float labelReserve = DisplayUtils.getScaledPx(20);
        float barHeight = DisplayUtils.getScaledPx(18);
        float gap = DisplayUtils.getScaledPx(14);
        float inset = DisplayUtils.getScaledPx(10);
        // The bar sits above the caption, with the 20 px label reserve and a 14 px gap below it.
        // The percentage text uses the space above the bar.
        float barTop = bottom - labelReserve - gap - barHeight;
        float barBottom = barTop + barHeight;
        float barLeft = left + inset;
        float barRight = right - inset;
        float radius = barHeight / 2f;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        fillPaint.setColor(borderColor);
        canvas.drawRoundRect(barLeft, barTop, barRight, barBottom, radius, radius, fillPaint);

        // Example: throttle 65 fills 65% of the bar in the middle color, because 50 ≤ 65 < 80.
        // Values above 100 are clamped to a full bar.
        float fill = clampInt(throttle, 0, 100) / 100f;
        if (fill > 0f) {
            float fillRight = barLeft + (barRight - barLeft) * fill;
            int color = throttle >= 80
                    ? -50384
                    : throttle >= 50 ? -16121 : -11751600;
            // Horizontal gradient from alpha 224 to the full color, spanning only the filled part.
            fillPaint.setShader(new LinearGradient(
                    barLeft, barTop, fillRight, barTop,
                    withAlpha(color, 224), color,
                    Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(barLeft, barTop, fillRight, barBottom, radius, radius, fillPaint);
            fillPaint.setShader(null);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(hasData ? highlightColor : dimColor);
        float centerX = (barLeft + barRight) / 2f;
        // Shows 0% in dimColor when there is no live data.
        String valueText = (hasData ? throttle : 0) + "%";
        DisplayUtils.fitTextSize(
                textPaint,
                valueText,
                barRight - barLeft,
                DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(14)
        );
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centers the text between the card top and the bar top.
        float centerY = (top + barTop) / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(valueText, centerX, centerY, textPaint);
        drawLabel(canvas, SENSOR_LABELS[3], left, right, bottom - DisplayUtils.getScaledPx(10));
    }

    private void drawFuelBar(Canvas canvas, float left, float top, float right, float bottom) {
        drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
        float inset = DisplayUtils.getScaledPx(12);
        float gap = DisplayUtils.getScaledPx(12);
        float centerY = (top + bottom) / 2f;
        // NaN means no usable fuel value; it selects dimColor, the "--" text and no fill.
        float fuel = getFuelLevel();
        boolean hasFuel = !Float.isNaN(fuel);
        // Below 15% the rail uses the color from the 80% throttle threshold, below 25% the 50%
        // throttle color, and otherwise the low-throttle color.
        int base = !hasFuel ? dimColor
                : fuel < 15f ? -50384 : fuel < 25f ? -16121 : -11751600;

        String label = getContext().getString(ResourceIds2.fuel_label).toUpperCase(Locale.getDefault());
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(dimColor);
        textPaint.setLetterSpacing(0.15f);
        textPaint.setTextSize(textSize > 0 ? textSize : DisplayUtils.getScaledPx(14));
        // Starts from the shared panel label size and shrinks the label, down to 9 px, until it
        // fits a quarter of the row width.
        DisplayUtils.fitTextSize(
                textPaint,
                label,
                (right - left) * 0.25f,
                textPaint.getTextSize(),
                DisplayUtils.getScaledPx(9)
        );
        float labelWidth = textPaint.measureText(label);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float labelBaseline = centerY - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(label, left + inset, labelBaseline, textPaint);
        textPaint.setLetterSpacing(0f);

        String percentText = hasFuel ? Math.round(fuel) + "%" : "--";
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(hasFuel ? base : dimColor);
        // Sized against "100%" rather than the live text, so the number column and the rail width
        // do not shift as the value changes.
        DisplayUtils.fitTextSize(
                textPaint,
                "100%",
                (right - left) * 0.22f,
                DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(14)
        );
        float percentWidth = textPaint.measureText("100%");
        metrics = textPaint.getFontMetrics();
        float percentBaseline = centerY - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(percentText, right - inset, percentBaseline, textPaint);

        float railLeft = left + inset + labelWidth + gap;
        float railRight = right - inset - percentWidth - gap;
        float railWidth = railRight - railLeft;
        // When the rail would be narrower than 24 px, it is not drawn and only the label and
        // number remain.
        if (railWidth < DisplayUtils.getScaledPx(24)) return;
        float railHeight = DisplayUtils.getScaledPx(14);
        float railTop = centerY - railHeight / 2f;
        float railBottom = railTop + railHeight;
        float radius = railHeight / 2f;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        fillPaint.setColor(borderColor);
        canvas.drawRoundRect(railLeft, railTop, railRight, railBottom, radius, radius, fillPaint);

        if (hasFuel && fuel > 0f) {
            float fillRight = railLeft + railWidth * (fuel / 100f);
            fillPaint.setShader(new LinearGradient(
                    railLeft, railTop, fillRight, railTop,
                    withAlpha(base, 224), base,
                    Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(
                    railLeft,
                    railTop,
                    Math.max(fillRight, railLeft + railHeight),
                    railBottom,
                    radius,
                    radius,
                    fillPaint
            );
            fillPaint.setShader(null);
        }
    }

    private void drawPanels(Canvas canvas, int left, int top, int right, int bottom) {
        // The weights sum to 6.1 with the TPMS panel and 4.35 without it. TPMS gets the widest
        // share.
        float[] weights = compactLayout ? new float[]{1.15f, 1.0f, 1.0f, 1.20f} : new float[]{1.15f, 1.0f, 1.0f, 1.20f, 1.75f};
        float sum = 0f;
        for (float weight : weights) sum += weight;
        float gap = DisplayUtils.getScaledPx(6);
        float totalWidth = right - left - (weights.length - 1) * gap;
        float[] lefts = new float[weights.length];
        float[] rights = new float[weights.length];
        float cursor = left;
        for (int i = 0; i < weights.length; i++) {
            lefts[i] = cursor;
            // The last panel ends exactly at right, absorbing any rounding. Example: 400 px with
            // five panels leaves 376 px after the four 6 px gaps, so the gear panel is
            // 376·1.15/6.1 ≈ 70.9 px wide.
            rights[i] = i == weights.length - 1 ? right : cursor + totalWidth * (weights[i] / sum);
            cursor = rights[i] + gap;
        }

        // All panel labels share the smallest size that fits every panel
        textSize = DisplayUtils.getScaledPx(14);
        textPaint.setLetterSpacing(0.15f);
        for (int i = 0; i < weights.length; i++) {
            float fittedTextSize = DisplayUtils.fitTextSize(
                    textPaint,
                    SENSOR_LABELS[i],
                    rights[i] - lefts[i] - DisplayUtils.getScaledPx(6),
                    DisplayUtils.getScaledPx(14),
                    DisplayUtils.getScaledPx(9)
            );
            textSize = Math.min(textSize, fittedTextSize);
        }
        textPaint.setLetterSpacing(0f);

        drawGearCircle(canvas, lefts[0], top, rights[0], bottom);
        UnitUtils unitUtils = UnitUtils.getInstance();
        String unitLabel = unitUtils.getTemperatureSymbol();
        // The coolant gauge maps 30..130 onto the arc, so 80 gives progress 0.5. The accent
        // changes at 100 and again at 110.
        drawArcGauge(
                canvas,
                lefts[1],
                top,
                rights[1],
                bottom,
                SENSOR_LABELS[1],
                unitUtils.formatTemperatureValue(coolant),
                unitLabel,
                fraction(coolant, 30, 130),
                coolant >= 110
                        ? -50384
                        : coolant >= 100 ? -16121 : getNeutralColor()
        );
        // The ambient gauge maps −20..50, so 15 gives progress 0.5. It always uses the neutral
        // accent.
        drawArcGauge(
                canvas,
                lefts[2],
                top,
                rights[2],
                bottom,
                SENSOR_LABELS[2],
                unitUtils.formatTemperatureValue(ambientTemp),
                unitLabel,
                fraction(ambientTemp, -20, 50),
                getNeutralColor()
        );
        drawThrottle(canvas, lefts[3], top, rights[3], bottom);
        if (!compactLayout) {
            drawTpms(canvas, lefts[4], top, rights[4], bottom);
        }
    }

    private float getFuelLevel() {
        ObdDataHub hub = obdExtras;
        // Returns NaN when there is no hub, or when the reading is invalid or fails
        // isFresh(60_000L). Otherwise the value is clamped to 0..100.
        if (hub == null) return Float.NaN;
        ObdReading reading = hub.getReading("fuel_level");
        return reading.isValid() && reading.isFresh(60_000L)
                ? clampFloat(reading.value, 0f, 100f)
                : Float.NaN;
    }

    private void refreshState() {
        // The row appears once the hub knows a fuel_level name or holds a valid reading. Nothing
        // here hides it, so once shown it stays until the hub is set to null.
        boolean shouldShow = obdExtras != null
                && (obdExtras.hasName("fuel_level") || obdExtras.getReading("fuel_level").isValid());
        if (shouldShow && !extraRowVisible) {
            extraRowVisible = true;
            requestLayout();
        }
        // Always redraws, because a new fuel reading changes the bar even when the row is already
        // visible.
        invalidate();
    }

    private void applySnapshot(BmwSensorReceiver.SensorData data) {
        rpm = data.rpm;
        gear = data.gear;
        coolant = data.engineTemp;
        ambientTemp = data.ambTemp;
        throttle = data.tbPosition;
        tpmsFront = data.tpmsFront;
        tpmsRear = data.tpmsRear;
        // Staleness is judged from the snapshot's own timestamp, not from when it was received.
        lastUpdateTime = data.timestamp;
        // hasData goes true at once, but the next refreshTask run recomputes it. A snapshot older
        // than 3000 ms therefore shows as live for at most one 500 ms tick before the values are
        // zeroed.
        hasData = true;
        invalidate();
    }

    private int tireColor(float bar) {
        // The markers are compared exactly, as floats. Below 1.5 gets the alert color, 1.5 up to
        // 1.8 and anything above 2.9 get the warning color, and for example 2.2 gets the normal
        // color.
        if (bar == -1f || bar == 5.1f) return dimColor;
        if (bar < 1.5f) return -50384;
        if (bar < 1.8f) return -16121;
        if (bar > 2.9f) return -16121;
        return -11751600;
    }

    // -1 means no reading, 5.1 marks a sensor error
    private String formatTirePressure(float bar) {
        if (bar == -1f) return "--";
        if (bar == 5.1f) return "ERR";
        return UnitUtils.getInstance().formatPressureScaled(bar);
    }

    private static float fraction(int value, int min, int max) {
        // An empty or inverted range returns 0 instead of dividing by zero or by a negative span.
        if (max <= min) return 0f;
        // Example: value 110 in 30..130 gives 80/100 = 0.8. Values outside the range are clamped
        // to 0 or 1.
        return clampFloat((value - min) / (float) (max - min), 0f, 1f);
    }

    private static int getNeutralColor() {
        return ThemeManager.getPrimaryColor();
    }

    private static int getDimOverlayColor() {
        // ORs alpha 0x33 onto the primary color; this depends on getPrimaryColorNoAlpha leaving
        // the top byte clear.
        return 0x33000000 | ThemeManager.getPrimaryColorNoAlpha();
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int withAlpha(int color, int alpha) {
        // Any existing alpha in color is discarded. For example, alpha 48 sets the top byte to
        // 0x30 and keeps the RGB bits.
        return (alpha << 24) | (color & 0xffffff);
    }
}
