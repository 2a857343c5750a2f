/*
 * Static helpers shared by the control panel and the status row. They map an ABS status to a
 * colour, build the value text and the two-tone header with its fading rail, and draw the ABS
 * indicator as a custom view. AbsIndicatorView takes its colour from stateColor, so the indicator
 * and the state text get the same colour for a given state in both screens.
 */
package com.renvaren.dmdplayground.devices.remote.can;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * Shared drawing helpers for the CAN screens: the ABS state colour
 * mapping, the headline value text, the two-tone section header rail and the
 * ABS indicator view.
 */
public abstract class CanWidgets {

    /** State colour for the ABS line; hint colour when absent or unknown. */
    public static int stateColor(TenereCommands.TenereStatus status) {
        // A missing status or an absent link gives the hint colour before abs is examined.
        if (status == null || !status.present) {
            return ThemeManager.getHintColor();
        }
        // A string switch requires abs to be non-null; any value not listed falls through to the
        // hint colour.
        switch (status.abs) {
            case "on":
                return 0xFF4CAF50;
            case "off":
                return 0xFFFFB300;
            // Both transitional states share one colour.
            case "starting":
            case "switching":
                return 0xFF00B4FF;
            default:
                return ThemeManager.getHintColor();
        }
    }

    /** Single-line value text, styled like the screen's value readouts. */
    public static TextView createValueText(Context ctx, float sp) {
        TextView tv = new TextView(ctx);
        tv.setTextSize(DisplayUtils.applyScale(sp));
        tv.setTypeface(FontLoader.getDefaultTypeface(ctx));
        tv.setLetterSpacing(0.06f);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // A single line keeps large values from wrapping.
        tv.setMaxLines(1);
        FontLoader.applyTextFlags(tv);
        return tv;
    }

    /**
     * Section header: title text in the theme on-surface colour with its
     * second part in the accent colour, then a short gradient rail that fades
     * from the accent colour to transparent.
     */
    public static LinearLayout createHeaderRow(Context ctx, float textSp) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        String white = ctx.getString(ResourceIds2.can_header_lead);
        String blue = ctx.getString(ResourceIds2.can_header_accent);
        // The lead and accent strings are joined by one space, and the accent span runs from just
        // after that space to the end. Example: a 5-character lead and a 3-character accent give a
        // 9-character title with the span over indices 6 to 9.
        SpannableString title = new SpannableString(white + " " + blue);
        title.setSpan(new ForegroundColorSpan(0xFF2F7BFF),
                white.length() + 1, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(ThemeManager.getOnSurfaceColor());
        tv.setTextSize(DisplayUtils.applyScale(textSp));
        tv.setTypeface(FontLoader.getDefaultTypeface(ctx));
        tv.setLetterSpacing(0.16f);
        tv.setMaxLines(1);
        FontLoader.applyTextFlags(tv);
        col.addView(tv);

        View rail = new View(ctx);
        GradientDrawable railBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF2F7BFF, 0x002F7BFF});
        railBg.setCornerRadius(DisplayUtils.getScaledPx(2));
        rail.setBackground(railBg);
        LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx((int) (textSp * 4)), DisplayUtils.getScaledPx(3));
        railParams.topMargin = DisplayUtils.getScaledPx(2);
        rail.setLayoutParams(railParams);
        col.addView(rail);

        return col;
    }

    /**
     * ABS indicator: a circle plus two side arcs, with the "ABS" letters
     * inside. Glows when ABS is off; drawn in the hint colour when the status
     * is absent.
     */
    public static final class AbsIndicatorView extends View {

        public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();
        /**
         * The initial colour holds until the first setState.
         */
        public int color = 0xFF808080;
        public boolean highlighted = false;

        public AbsIndicatorView(Context context) {
            super(context);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setTypeface(FontLoader.getDefaultTypeface(context));
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // size is the smaller of the width and 1.45 times the height. Example: a 120x88 view
            // gives min(120, 127.6) = 120, so radius 32.4 and stroke max(2, 6.6) = 6.6.
            float size = Math.min(w, h * 1.45f);
            float cx = w / 2f;
            float cy = h / 2f;
            float radius = size * 0.27f;
            float stroke = Math.max(2f, size * 0.055f);

            // The glow is a radial gradient from the state colour at alpha 0x66 in the centre to
            // fully transparent at the edge, with a radius of half the smaller dimension.
            if (highlighted) {
                float glowRadius = Math.min(w, h) / 2f;
                glowPaint.setShader(new RadialGradient(cx, cy, glowRadius,
                        (0x66000000 | (color & 0x00FFFFFF)), (color & 0x00FFFFFF),
                        Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, glowRadius, glowPaint);
            }

            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, radius, strokePaint);

            // two 90-degree arcs, one on each side of the circle
            float tickRadius = radius + stroke * 2.4f;
            arcBounds.set(cx - tickRadius, cy - tickRadius, cx + tickRadius, cy + tickRadius);
            // Angles run clockwise from the 3 o'clock position, so 135 to 225 covers the left side
            // and -45 to 45 covers the right.
            canvas.drawArc(arcBounds, 135f, 90f, false, strokePaint);
            canvas.drawArc(arcBounds, -45f, 90f, false, strokePaint);

            textPaint.setColor(color);
            textPaint.setTextSize(radius * 0.78f);
            textPaint.setLetterSpacing(0.02f);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Offsetting the baseline by half of ascent plus descent centres the glyphs vertically
            // on cy.
            float textY = cy - (fm.ascent + fm.descent) / 2f;
            canvas.drawText("ABS", cx, textY, textPaint);
        }

        public void setState(TenereCommands.TenereStatus status) {
            int newColor = stateColor(status);
            // The indicator glows only when the status is present and abs is "off". A call that
            // changes neither colour nor glow skips the redraw.
            boolean newHighlighted = status != null && status.present && "off".equals(status.abs);
            if (newColor == color && newHighlighted == highlighted) {
                return;
            }
            color = newColor;
            highlighted = newHighlighted;
            invalidate();
        }
    }
}
