package com.renvaren.dmdplayground.hub.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.HubUi;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Styling + formatting for the Live panes.
 *
 * <p>Chrome colours come from {@link HubUi}; the "on air" accent is one fixed orange-red on every base
 * tone.
 *
 * <p>The glyphs: a folded map, an eye, and an open book.
 */
final class LiveUi {

    private LiveUi() {}

    static int dp(int v) {
        return DisplayUtils.getScaledPx(v);
    }

    /** The "on air" colour — fixed, see class doc. */
    static final int LIVE = 0xFFFF4136;

    /** The "paused" amber. */
    static final int PAUSED = 0xFFF59E0B;

    /** A round-joined, round-capped stroke pen for the glyphs. */
    private static Paint stroke(int colour, int size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(colour);
        p.setStyle(Paint.Style.STROKE);
        // Stroke width is 8.5% of the size with a 1.5 px floor: 48 px gives about 4.1 px, and 12
        // px gives 1.5 px.
        p.setStrokeWidth(Math.max(1.5f, size * 0.085f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /** A folded-map glyph: three panels with two fold lines. */
    static Drawable mapGlyph(Context ctx, int size, int colour) {
        // size is in pixels and must be above zero, because createBitmap throws on a zero
        // dimension.
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = stroke(colour, size);
        float s = size;
        Path pin = new Path();
        // Coordinates are fractions of the size. The outline zigzags between 0.16 and 0.26 along
        // the top and between 0.74 and 0.84 along the bottom, and the two fold lines join those
        // corners.
        pin.moveTo(s * 0.12f, s * 0.26f);
        pin.lineTo(s * 0.37f, s * 0.16f);
        pin.lineTo(s * 0.63f, s * 0.26f);
        pin.lineTo(s * 0.88f, s * 0.16f);
        pin.lineTo(s * 0.88f, s * 0.74f);
        pin.lineTo(s * 0.63f, s * 0.84f);
        pin.lineTo(s * 0.37f, s * 0.74f);
        pin.lineTo(s * 0.12f, s * 0.84f);
        pin.close();
        c.drawPath(pin, p);
        c.drawLine(s * 0.37f, s * 0.16f, s * 0.37f, s * 0.74f, p);
        c.drawLine(s * 0.63f, s * 0.26f, s * 0.63f, s * 0.84f, p);
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    /** An eye glyph: outline with a pupil. */
    static Drawable eyeGlyph(Context ctx, int size, int colour) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = stroke(colour, size);
        float s = size;
        Path eye = new Path();
        eye.moveTo(s * 0.08f, s * 0.5f);
        // Two quadratic curves meeting at 0.08 and 0.92 of the width form the lens outline.
        eye.quadTo(s * 0.5f, s * 0.12f, s * 0.92f, s * 0.5f);
        eye.quadTo(s * 0.5f, s * 0.88f, s * 0.08f, s * 0.5f);
        eye.close();
        c.drawPath(eye, p);
        c.drawCircle(s * 0.5f, s * 0.5f, s * 0.12f, p);
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    /** An open-book glyph. */
    static Drawable bookGlyph(Context ctx, int size, int colour) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = stroke(colour, size);
        float s = size;
        Path left = new Path();
        // The outline starts at the spine top, runs around the left page, passes through the spine
        // bottom, and returns around the right page. The spine line is drawn separately.
        left.moveTo(s * 0.5f, s * 0.28f);
        left.quadTo(s * 0.32f, s * 0.18f, s * 0.12f, s * 0.24f);
        left.lineTo(s * 0.12f, s * 0.78f);
        left.quadTo(s * 0.32f, s * 0.72f, s * 0.5f, s * 0.82f);
        left.quadTo(s * 0.68f, s * 0.72f, s * 0.88f, s * 0.78f);
        left.lineTo(s * 0.88f, s * 0.24f);
        left.quadTo(s * 0.68f, s * 0.18f, s * 0.5f, s * 0.28f);
        c.drawPath(left, p);
        c.drawLine(s * 0.5f, s * 0.28f, s * 0.5f, s * 0.82f, p);
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    /**
     * Rider avatar — photo inside a status ring, with initials shown until the photo loads or when there's
     * no photo. The ring colour is the status.
     *
     * @param ringColour {@link #LIVE} or {@link #PAUSED}
     */
    static FrameLayout ringedAvatar(Context ctx, String imageUrl, String name, int sizeDp, int ringColour) {
        FrameLayout wrap = new FrameLayout(ctx);
        int size = dp(sizeDp);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        ring.setStroke(Math.max(2, dp(3)), ringColour);
        wrap.setBackground(ring);
        // The padding is 1 dp wider than the ring stroke, leaving a thin gap between ring and
        // photo. The pixel floors keep both visible at low density.
        int gap = Math.max(3, dp(4));
        wrap.setPadding(gap, gap, gap, gap);
        ImageView img = new ImageView(ctx);
        // The photo fits inside the padding. At 48 dp and density 2, gap is 8 px, so inner is 96 −
        // 2×8 = 80 px.
        int inner = size - gap * 2;
        // Initials go in first so the loader's circular photo replaces them once it arrives;
        // without a URL they stay.
        img.setImageDrawable(initials(ctx, name, inner));
        if (imageUrl != null) ImageLoader.getInstance().loadCircular(imageUrl, img);
        wrap.addView(img, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
        return wrap;
    }

    private static Drawable initials(Context ctx, String name, int size) {
        // createBitmap rejects a zero width or height, so the bitmap is at least 1×1; a size of
        // zero or less then draws nothing visible.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(HubUi.control());
        c.drawCircle(size / 2f, size / 2f, size / 2f, bg);
        // Only the first character of the trimmed name is shown, upper-cased in the default
        // locale; a null or blank name shows "?".
        String ch = name != null && !name.trim().isEmpty() ? name.trim().substring(0, 1).toUpperCase(Locale.getDefault()) : "?";
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setColor(HubUi.text());
        t.setTypeface(FontCache.getBold(ctx));
        t.setTextSize(size * 0.44f);
        t.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = t.getFontMetrics();
        // Text is drawn from its baseline, with a negative ascent and a positive descent, so
        // subtracting their mean centres the glyph box. For example, ascent -30 and descent 8 put
        // the baseline 11 px below the centre.
        c.drawText(ch, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, t);
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    /** Body text, themed. */
    static TextView body(Context ctx, CharSequence s, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(DisplayUtils.applyScale(15));
        t.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(t);
        return t;
    }

    /** Line heading. */
    static TextView title(Context ctx, CharSequence s, int maxLines) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(HubUi.text());
        t.setTextSize(DisplayUtils.applyScale(16));
        t.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(t);
        t.setMaxLines(maxLines);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** Small all-caps label. */
    static TextView caps(Context ctx, CharSequence s, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setAllCaps(true);
        t.setLetterSpacing(0.04f);
        t.setTextColor(color);
        t.setTextSize(DisplayUtils.applyScale(13));
        t.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(t);
        return t;
    }

    /** A horizontal, vertically centred pill row. */
    static LinearLayout pillRow(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** Appends a pill to a {@link #pillRow}, spaced from the previous one. */
    static void addPill(LinearLayout row, TextView pill) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only pills after the first get a left margin, so the row starts flush.
        if (row.getChildCount() > 0) lp.leftMargin = dp(6);
        pill.setLayoutParams(lp);
        row.addView(pill);
    }

    /* ------------------------------ formatting ------------------------------ */

    /** How long this live ride has been on, in minutes or hours and minutes. */
    static String ridingFor(Context ctx, long startMillis, long nowMillis) {
        // Elapsed time truncates to whole minutes and clamps to zero if the start lies after now.
        // 125 minutes takes the hours-and-minutes form as 2 and 5.
        long min = Math.max(0, (nowMillis - startMillis) / 60000L);
        if (min < 60) return ctx.getString(R.string.hub_live_riding_for_min, (int) min);
        return ctx.getString(R.string.hub_live_riding_for_hm, (int) (min / 60), (int) (min % 60));
    }

    /** How long ago, as a relative time span; empty when the time is unknown. */
    static String ago(long whenMillis, long nowMillis) {
        // Zero or negative means the time is unknown.
        if (whenMillis <= 0) return "";
        // Spans under a minute, and times ahead of now, are formatted as now against now. They
        // read as the present instead of a seconds count or a future span.
        if (nowMillis - whenMillis < 60_000) return DateUtils.getRelativeTimeSpanString(nowMillis, nowMillis, DateUtils.MINUTE_IN_MILLIS).toString();
        return DateUtils.getRelativeTimeSpanString(whenMillis, nowMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /** A medium-style date. */
    static String date(long whenMillis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(whenMillis));
    }

    /** Clock time in the user's 12/24-hour setting. */
    static String time(Context ctx, long whenMillis) {
        return android.text.format.DateFormat.getTimeFormat(ctx).format(new Date(whenMillis));
    }

    /** A duration as hours and minutes: {@code 2:05}. */
    static String duration(long millis) {
        // Truncates to whole minutes and clamps negatives to zero. Hours don't wrap, so 125 min
        // gives "2:05" and 1500 min gives "25:00".
        long min = Math.max(0, millis / 60000L);
        return String.format(Locale.getDefault(), "%d:%02d", min / 60, min % 60);
    }

    /** Metres in the user's unit. */
    static String distance(double metres) {
        // UnitUtils.formatDistance is given kilometres, hence the division.
        return UnitUtils.formatDistance(metres / 1000.0);
    }

    /** A small vertical gap. */
    static View space(Context ctx, int heightDp) {
        Space s = new Space(ctx);
        // A 1 px width keeps the Space from taking horizontal room.
        s.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp)));
        return s;
    }
}
