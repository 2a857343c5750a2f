/*
 * Draws one gauge tile on a canvas, either as a value style chosen by valueType or as a dashed
 * "add" placeholder. setData stores the label, value text, unit, fill fraction and fill colour,
 * then invalidates the view. onDraw draws the optional label and then hands the remaining area to
 * drawVerticalBar, drawCircular or drawValueOnly. All helpers share the five Paint objects and the
 * one RectF, changing size, colour and style on every pass, so each helper sets what it needs
 * before it draws. reset re-reads the theme colours and redraws.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.renvaren.dmdplayground.devices.remote.obd.GaugeConfig;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.FontLoader;

/**
 * Canvas-drawn gauge widget.
 *
 * <p>Value styles, picked by {@link GaugeConfig.GaugeSlot}:
 * <ul>
 *   <li><b>Circular</b> ({@code CIRCULAR}) — label on top, a 270° arc
 *   filled to the current fraction in the fill colour, value text in the
 *   middle.</li>
 *   <li><b>Vertical bar</b> ({@code VERTICAL_BAR}) — framed bar filled
 *   from the bottom to the current fraction, value text below it; in
 *   large, wide mode the bar sits on the left with the value beside it.</li>
 *   <li><b>Value-only</b> (any other style) — label on top, value and
 *   unit centred.</li>
 * </ul>
 * Plus a {@code placeholder} mode for empty slots.</p>
 */
public class GaugeView extends View implements Resettable {

    /**
     * Shared mutable state. Text sizes and colours are rewritten on each draw, so no helper can
     * rely on settings left by an earlier one.
     */
    public final Paint labelPaint;
    public final Paint valuePaint;
    public final Paint unitPaint;
    public final Paint strokePaint;
    public final Paint fillPaint;
    /**
     * One scratch rectangle is reused for every arc and rounded-rect draw, so onDraw allocates no
     * rectangles.
     */
    public final RectF rect = new RectF();

    public GaugeConfig.GaugeSlot valueType = GaugeConfig.GaugeSlot.NUMERIC;
    public String label = "";
    public String value = "--";
    public String unit = "";
    /**
     * NaN means no fill. The bar and arc helpers skip the fill when fraction is NaN or hasValue is
     * false.
     */
    public float fraction = Float.NaN;
    public int fillColor;
    public boolean placeholder = false;
    /**
     * When false, the bar and circular styles show "--", and value and label text are drawn in
     * unitColor instead of their normal colours.
     */
    public boolean hasValue = false;
    /**
     * When true, onDraw skips the label line, so the value area starts right at the padding.
     */
    public boolean compact = false;
    public boolean large = false;

    public int primaryColor, valueColor, labelColor, unitColor;
    public int arcTrackColor, barTrackColor, borderColor;

    /**
     * Used for font sizes and fill fractions. The min bound is checked first; for example,
     * clamp(1.4, 0, 1) returns 1.
     */
    private static float clamp(float val, float min, float max) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }

    public GaugeView(Context context) {
        super(context);

        // Must run before fillColor is copied and before the paints below read labelColor,
        // valueColor and unitColor.
        initColors();
        fillColor = primaryColor;

        Typeface font = FontLoader.getDefaultTypeface(context);
        Typeface regular = FontLoader.getDefaultRegular(context);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(labelColor);
        labelPaint.setTypeface(regular);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(valueColor);
        valuePaint.setTypeface(font);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(unitColor);
        unitPaint.setTypeface(regular);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Re-reading all seven colours here is what lets reset pick up a theme change.
     */
    private void initColors() {
        primaryColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
        valueColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0xFF9FB0C8, ThemeManager.getSecondaryTextColor());
        unitColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
        arcTrackColor = ThemeManager.resolveColor(0xFF243049, ThemeManager.getDividerColor());
        barTrackColor = ThemeManager.resolveColor(0xFF0E1626, ThemeManager.getDividerColor());
        borderColor = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor());
    }

    /**
     * Draws a pill-shaped track, because the corner radius is half the bar width, then a thin
     * border, then a fill rising from the bottom. For example, with top 20, bottom 120 and
     * fraction 0.25, fillH is 25 and the fill spans 95 to 120. A fraction above 1 is clamped to a
     * full bar.
     */
    public final void drawBarRect(Canvas canvas, float barX, float barW, float barTop, float barBottom) {
        float barH = barBottom - barTop;
        float radius = barW / 2f;
        rect.set(barX, barTop, barX + barW, barBottom);
        fillPaint.setColor(barTrackColor);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);

        // The stroke width is set again here because drawCircular leaves its arc thickness in the
        // shared strokePaint.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
        strokePaint.setColor(borderColor);
        canvas.drawRoundRect(rect, radius, radius, strokePaint);

        if (hasValue && !Float.isNaN(fraction)) {
            float f = clamp(fraction, 0f, 1f);
            float fillH = barH * f;
            if (fillH > 0) {
                rect.set(barX, barBottom - fillH, barX + barW, barBottom);
                fillPaint.setColor(fillColor);
                canvas.drawRoundRect(rect, radius, radius, fillPaint);
            }
        }
    }

    /**
     * Wide large mode applies when width exceeds 1.3 times height. The bar is centred at 18% of
     * the width and the readout fills the right 70%. For example, width 400 and height 200 put the
     * readout centre at 120 + 140 = 260 with 280 px available.
     */
    public final void drawVerticalBar(Canvas canvas, int width, int height, float pad, float top) {
        if (large && width > height * 1.3f) {
            float barW = Math.min(DisplayUtils.getScaledPx(28), width * 0.1f);
            float barX = width * 0.18f - barW / 2f;
            float packTop = top + DisplayUtils.getScaledPx(4);
            float barBottom = height - pad;
            drawBarRect(canvas, barX, barW, packTop, barBottom);

            float readoutCenterX = width * 0.3f + (width - width * 0.3f) / 2f;
            drawValueText(canvas, readoutCenterX, width - width * 0.3f, height, top);
            return;
        }

        // Text sizes scale with tile height but are clamped, so very small or very large tiles
        // keep readable, bounded text.
        float valueSp = large
                ? clamp(height * 0.20f, DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(48))
                : clamp(height * 0.16f, DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(22));
        float unitSp = large
                ? clamp(height * 0.09f, DisplayUtils.getScaledPx(9), DisplayUtils.getScaledPx(18))
                : clamp(height * 0.10f, DisplayUtils.getScaledPx(9), DisplayUtils.getScaledPx(12));

        // The value is fitted into 92% of the width, starting at valueSp with a floor no larger
        // than 14 scaled px. The returned number is used below as the value's vertical extent.
        float valueW = DisplayUtils.fitTextSize(valuePaint,
                hasValue ? value : "--",
                width * 0.92f, valueSp, Math.min(valueSp, DisplayUtils.getScaledPx(14)));
        unitPaint.setTextSize(unitSp);
        boolean showUnit = hasValue && unit.length() > 0;

        float readoutGap = DisplayUtils.getScaledPx(6);
        float unitGap = showUnit ? DisplayUtils.getScaledPx(1) : 0f;
        // Layout runs bottom-up: the unit sits on height - pad, the value sits above it, and the
        // bar ends above the value. For example, with height 200, pad 6, unitSp 12, 1 px gap and a
        // value extent of 22, valueBaseline is 181 and barBottom is 181 - 22 - 6 = 153.
        float valueBaseline = (height - pad) - (showUnit ? unitSp + unitGap : 0f);
        float barBottom = valueBaseline - valueW - readoutGap;
        float barTop = top + DisplayUtils.getScaledPx(4);
        float barH = barBottom - barTop;
        // The bar keeps at least 12 scaled px of height. When squeezed, its top moves up rather
        // than its bottom moving down, so it can reach into the label area but never overlaps the
        // readout.
        if (barH < DisplayUtils.getScaledPx(12)) {
            barH = DisplayUtils.getScaledPx(12);
            barTop = barBottom - barH;
        }
        // Bar width is capped at 22% of the tile width so narrow tiles still leave margin around
        // it.
        float barW = Math.min(DisplayUtils.getScaledPx(large ? 28 : 16), width * 0.22f);
        float barX = (width - barW) / 2f;
        drawBarRect(canvas, barX, barW, barTop, barBottom);

        valuePaint.setColor(hasValue ? valueColor : unitColor);
        canvas.drawText(hasValue ? value : "--", width / 2f, valueBaseline, valuePaint);
        if (showUnit) {
            unitPaint.setColor(unitColor);
            canvas.drawText(unit, width / 2f, height - pad, unitPaint);
        }
    }

    /**
     * The ring radius is the smaller of half the usable width and half the usable height, with a
     * floor of 10 scaled px. arcR is the stroke centre line, so the outer edge of the stroke lands
     * on that radius.
     */
    public final void drawCircular(Canvas canvas, int width, int height, float pad, float top) {
        float bottom = height - pad;
        float side = pad;
        float cx = width / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(cx - side, (bottom - top) / 2f);
        if (radius < DisplayUtils.getScaledPx(10)) radius = DisplayUtils.getScaledPx(10);
        float thickness = large
                ? clamp(radius * 0.14f, DisplayUtils.getScaledPx(6), DisplayUtils.getScaledPx(14))
                : clamp(radius * 0.22f, DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(8));
        float arcR = radius - thickness / 2f;

        rect.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR);

        // Canvas angles run clockwise from 3 o'clock. Starting at 135° and sweeping 270° leaves a
        // 90° gap at the bottom. A fraction of 0.5 sweeps 135°, ending straight up at 270°.
        final float START = 135f;
        final float SWEEP = 270f;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(thickness);
        strokePaint.setColor(arcTrackColor);
        canvas.drawArc(rect, START, SWEEP, false, strokePaint);

        if (hasValue && !Float.isNaN(fraction)) {
            float f = clamp(fraction, 0f, 1f);
            strokePaint.setColor(fillColor);
            canvas.drawArc(rect, START, SWEEP * f, false, strokePaint);
        }

        float valueSp = large
                ? clamp(arcR * 0.5f, DisplayUtils.getScaledPx(13), DisplayUtils.getScaledPx(56))
                : clamp(arcR * 0.62f, DisplayUtils.getScaledPx(13), DisplayUtils.getScaledPx(22));
        float unitSp = large
                ? clamp(arcR * 0.22f, DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(20))
                : clamp(arcR * 0.34f, DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(12));

        // Limiting the text width to 1.4 times arcR keeps the value inside the ring.
        float valueW = DisplayUtils.fitTextSize(valuePaint,
                hasValue ? value : "--",
                arcR * 1.4f, valueSp, Math.min(valueSp, DisplayUtils.getScaledPx(13)));
        unitPaint.setTextSize(unitSp);

        valuePaint.setColor(hasValue ? valueColor : unitColor);
        boolean showUnit = hasValue && unit.length() > 0;
        // The value-plus-unit block is centred on cy. Adding -ascent, which is a positive amount
        // because ascent is negative, turns the block top into the value baseline.
        float blockH = valueW + (showUnit ? unitSp : 0f);
        float baseline = cy - blockH / 2f;
        Paint.FontMetrics vMetrics = valuePaint.getFontMetrics();
        baseline += -vMetrics.ascent;
        canvas.drawText(hasValue ? value : "--", cx, baseline, valuePaint);
        if (showUnit) {
            unitPaint.setColor(unitColor);
            // The unit baseline sits below the value's descent by 0.85 of the unit size, so the
            // two lines stay tight inside the ring.
            float unitY = baseline + vMetrics.descent + unitSp * 0.85f;
            canvas.drawText(unit, cx, unitY, unitPaint);
        }
    }

    /**
     * Uses the full width with the readout centred horizontally.
     */
    public final void drawValueOnly(Canvas canvas, int width, int height, float top) {
        drawValueText(canvas, width / 2f, width, height, top);
    }

    /**
     * Unlike the bar and circular styles, this draws value as stored without substituting "--",
     * and shows the unit whenever it is non-empty, whatever hasValue is. It is shared by the
     * value-only style and the wide large bar layout.
     */
    public final void drawValueText(Canvas canvas, float cx, float availW, int height, float top) {
        float valueSp = large
                ? clamp(height * 0.42f, DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(120))
                : clamp(height * 0.30f, DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(40));
        float unitSp = large
                ? clamp(height * 0.10f, DisplayUtils.getScaledPx(9), DisplayUtils.getScaledPx(20))
                : clamp(height * 0.12f, DisplayUtils.getScaledPx(9), DisplayUtils.getScaledPx(13));

        float valueW = DisplayUtils.fitTextSize(valuePaint, value,
                availW * 0.92f, valueSp, Math.min(valueSp, DisplayUtils.getScaledPx(14)));
        unitPaint.setTextSize(unitSp);

        valuePaint.setColor(hasValue ? valueColor : unitColor);
        float blockH = valueW + (unit.length() > 0 ? DisplayUtils.getScaledPx(2) + unitSp : 0);
        // Centres the block between top and the full height, with no bottom pad. For example, top
        // 30, height 130 and a block of 40 give a block top of 30 + 30 = 60, before the ascent
        // shift.
        float startY = top + (height - top - blockH) / 2f;
        Paint.FontMetrics vMetrics = valuePaint.getFontMetrics();
        startY += -vMetrics.ascent;
        canvas.drawText(value, cx, startY, valuePaint);
        if (unit.length() > 0) {
            unitPaint.setColor(unitColor);
            float unitY = startY + vMetrics.descent + unitSp;
            canvas.drawText(unit, cx, unitY, unitPaint);
        }
    }

    /**
     * Works because every draw helper sets its paint colours from the fields on each pass, so new
     * colours appear on the next onDraw.
     */
    @Override
    public void reset() {
        initColors();
        invalidate();
    }

    /**
     * Draws a dashed rounded frame inset by 8 scaled px (4 on, 4 off), a "+" lifted by one caption
     * height, and a caption below the centre line. The path effect is cleared afterwards so the
     * other styles draw solid strokes.
     */
    public final void drawPlaceholder(Canvas canvas, int width, int height, float pad) {
        float m = DisplayUtils.getScaledPx(8);
        rect.set(m, m, width - m, height - m);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.scaleDp(1.2f));
        strokePaint.setColor(unitColor);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4)}, 0));
        canvas.drawRoundRect(rect, DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(10), strokePaint);
        strokePaint.setPathEffect(null);

        float plusSp = clamp(height * 0.28f, DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(34));
        float captionSp = clamp(height * 0.12f, DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(12));
        valuePaint.setTextSize(plusSp);
        valuePaint.setColor(unitColor);
        labelPaint.setTextSize(captionSp);
        labelPaint.setColor(unitColor);
        float cx = width / 2f;
        float cy = height / 2f;
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        // Since ascent is negative, subtracting half of (ascent + descent) centres the glyph box
        // vertically on cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText("+", cx, baseline - captionSp, valuePaint);
        canvas.drawText(getContext().getString(ResourceIds2.obd_gauge_placeholder), cx, cy + plusSp / 2f + captionSp, labelPaint);
    }

    /**
     * Null display type, label, value or unit fall back to NUMERIC, "", "--" and "". fraction and
     * fillColor are stored as given. Every call redraws, even if nothing changed.
     */
    public void setData(GaugeConfig.GaugeSlot displayType, String label, String value, String unit,
                        float fraction, int fillColor, boolean hasValue, boolean placeholder) {
        this.valueType = displayType != null ? displayType : GaugeConfig.GaugeSlot.NUMERIC;
        this.label = label != null ? label : "";
        this.value = value != null ? value : "--";
        this.unit = unit != null ? unit : "";
        this.fraction = fraction;
        this.fillColor = fillColor;
        this.hasValue = hasValue;
        this.placeholder = placeholder;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Skips drawing before layout has given the view a size.
        if (w <= 0 || h <= 0) return;

        float pad = DisplayUtils.getScaledPx(6);

        if (placeholder) {
            drawPlaceholder(canvas, w, h, pad);
            return;
        }

        float labelSp = large
                ? clamp(h * 0.10f, DisplayUtils.getScaledPx(13), DisplayUtils.getScaledPx(20))
                : clamp(h * 0.13f, DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(13));
        labelPaint.setTextSize(labelSp);

        float top = pad;
        // The label appears only when not compact and non-empty, greyed when there is no value.
        // top is advanced to its baseline plus 3 scaled px, so each style starts below the label.
        if (!compact && label.length() > 0) {
            labelPaint.setColor(hasValue ? labelColor : unitColor);
            float labelY = top + labelSp;
            canvas.drawText(label, w / 2f, labelY, labelPaint);
            top = labelY + DisplayUtils.getScaledPx(3);
        }

        // Any slot type other than VERTICAL_BAR or CIRCULAR is drawn as value-only.
        switch (valueType) {
            case VERTICAL_BAR:
                drawVerticalBar(canvas, w, h, pad, top);
                break;
            case CIRCULAR:
                drawCircular(canvas, w, h, pad, top);
                break;
            default:
                drawValueOnly(canvas, w, h, top);
                break;
        }
    }

    /**
     * Skips invalidation when the flag is unchanged, avoiding needless redraws.
     */
    public void setCompact(boolean compact) {
        if (this.compact == compact) return;
        this.compact = compact;
        invalidate();
    }

    /**
     * Same no-op-on-unchanged rule as setCompact.
     */
    public void setLarge(boolean large) {
        if (this.large == large) return;
        this.large = large;
        invalidate();
    }
}
