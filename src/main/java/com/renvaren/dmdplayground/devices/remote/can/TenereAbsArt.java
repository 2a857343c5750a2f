package com.renvaren.dmdplayground.devices.remote.can;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

/**
 * Drawing pieces for the Tenere ABS screen: the state colours, the wordmark, the state
 * label and the ABS lamp.
 */
public final class TenereAbsArt {

    /** State colours: on, off, and busy (starting or switching). */
    public static final int COLOR_ON = 0xFF4CAF50;
    public static final int COLOR_OFF = 0xFFFFB300;
    public static final int COLOR_BUSY = 0xFF00B4FF;

    /** Colour of the model number in the wordmark and of its rule. */
    public static final int COLOR_WORDMARK_ACCENT = 0xFF2F7BFF;

    private TenereAbsArt() {}

    /** Lamp colour for an ABS state, or the muted text colour when the bike isn't present. */
    public static int stateColor(@Nullable TenereAbs.State s) {
        if (s == null || !s.present) return AppTheme.textMuted();
        switch (s.abs) {
            case TenereAbs.ABS_ON:        return COLOR_ON;
            case TenereAbs.ABS_OFF:       return COLOR_OFF;
            case TenereAbs.ABS_STARTING:
            case TenereAbs.ABS_SWITCHING: return COLOR_BUSY;
            default:                      return AppTheme.textMuted();
        }
    }

    /**
     * The model name with the model number in the accent colour, on one row, over a short
     * rule that fades out to the right.
     */
    @NonNull
    public static LinearLayout wordmark(@NonNull Context ctx, float titleSp) {
        final LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);

        final String name = ctx.getString(R.string.tenere_wordmark_name);
        final String model = ctx.getString(R.string.tenere_wordmark_model);
        final SpannableString text = new SpannableString(name + " " + model);
        text.setSpan(new ForegroundColorSpan(COLOR_WORDMARK_ACCENT), name.length() + 1,
                text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final TextView wordmark = new TextView(ctx);
        wordmark.setText(text);
        wordmark.setTextColor(AppTheme.textPrimary());
        wordmark.setTextSize(DisplayUtils.applyScale(titleSp));
        wordmark.setTypeface(FontCache.getBold(ctx));
        wordmark.setLetterSpacing(0.16f);
        wordmark.setMaxLines(1);
        FontCache.applySharpRendering(wordmark);
        box.addView(wordmark);

        final View rule = new View(ctx);
        final GradientDrawable rg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{COLOR_WORDMARK_ACCENT, 0x002F7BFF});
        rg.setCornerRadius(DisplayUtils.getScaledPx(2));
        rule.setBackground(rg);
        final LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx((int) (titleSp * 4)), DisplayUtils.getScaledPx(3));
        rlp.topMargin = DisplayUtils.getScaledPx(2);
        rule.setLayoutParams(rlp);
        box.addView(rule);

        return box;
    }

    /** Bold single-line label for the ABS state text. */
    @NonNull
    public static TextView stateLabel(@NonNull Context ctx, float textSp) {
        final TextView tv = new TextView(ctx);
        tv.setTextSize(DisplayUtils.applyScale(textSp));
        tv.setTypeface(FontCache.getBold(ctx));
        tv.setLetterSpacing(0.06f);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setMaxLines(1);
        FontCache.applySharpRendering(tv);
        return tv;
    }

    /** ABS warning lamp: a ring with "ABS" inside and arcs on its left and right. */
    public static final class Lamp extends View {

        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private int color = 0xFF808080;
        /** Glows while the bike is present with ABS off. */
        private boolean lit = false;

        public Lamp(@NonNull Context ctx) {
            super(ctx);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            text.setTypeface(FontCache.getBold(ctx));
            text.setTextAlign(Paint.Align.CENTER);
        }

        public void setState(@Nullable TenereAbs.State s) {
            final int c = stateColor(s);
            final boolean l = s != null && s.present && TenereAbs.ABS_OFF.equals(s.abs);
            if (c == color && l == lit) return;
            color = c;
            lit = l;
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            final float w = getWidth();
            final float h = getHeight();
            final float r = Math.min(w, h * 1.45f);
            final float cx = w / 2f;
            final float cy = h / 2f;
            final float ring = r * 0.27f;
            final float stroke = Math.max(2f, r * 0.055f);

            // Radial glow behind the lamp while lit.
            if (lit) {
                final float spread = Math.min(w, h) / 2f;
                glow.setShader(new RadialGradient(cx, cy, spread, (color & 0x00FFFFFF) | 0x66000000,
                        color & 0x00FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, spread, glow);
            }

            this.stroke.setColor(color);
            this.stroke.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, ring, this.stroke);

            // Arcs on the left and right of the ring.
            final float arm = ring + stroke * 2.4f;
            arc.set(cx - arm, cy - arm, cx + arm, cy + arm);
            canvas.drawArc(arc, 135f, 90f, false, this.stroke);
            canvas.drawArc(arc, -45f, 90f, false, this.stroke);

            text.setColor(color);
            text.setTextSize(ring * 0.78f);
            text.setLetterSpacing(0.02f);
            final Paint.FontMetrics fm = text.getFontMetrics();
            canvas.drawText("ABS", cx, cy - (fm.ascent + fm.descent) / 2f, text);
        }
    }
}
