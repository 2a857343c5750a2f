/*
 * Builds a horizontal notes toolbar for a RoadbookNotesOverlay: a scrollable group of pan, draw
 * and erase buttons, seven color swatches and three stroke-thickness cells, followed by a Done
 * button that calls the Listener. Each pick is pushed straight into the overlay through setMode,
 * setColor or setWidthDp, and is mirrored by redrawing the highlight backgrounds. build discards
 * and recreates every child from the current theme colors; it runs in the constructor, on
 * applyTheme and on configuration changes. The selected swatch and thickness indices survive a
 * rebuild, while the tool highlight is read back from the overlay's mode.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.LayoutMaster;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

public class RoadbookNotesToolbar extends LinearLayout implements Themeable {

    /**
     * onDone is called when Done is tapped; the toolbar changes none of its own state at that
     * point.
     */
    public interface Listener {
        void onDone();
    }

    /**
     * Swatch colors in toolbar order; an index here matches the same index in swatchViews and
     * selectedSwatch, whose default of 0 picks the first entry.
     */
    private static final int[] SWATCHES = {
            0xFFFF3B30,  // red (default)
            0xFFFF9500,  // orange
            0xFFFFCC00,  // gold
            0xFF34C759,  // green
            0xFF0A84FF,  // blue
            0xFFFFFFFF,  // white
            0xFF000000,  // black
    };

    /**
     * Stroke widths passed to overlay.setWidthDp and drawn as dots; selectedThickness defaults to
     * index 1, so a new toolbar starts at 5.
     */
    private static final float[] THICKNESS = {2.5f, 5f, 9f};

    private final Context ctx;
    private final RoadbookNotesOverlay overlay;
    private Listener listener;

    /**
     * Resolved by loadThemeColors at the start of each build, so a theme change reaches existing
     * views only through a rebuild; each color comes from AppTheme.dyn, given a fixed ARGB value
     * and a theme value.
     */
    private int COLOR_BAR_BG, COLOR_BORDER, COLOR_ICON, COLOR_ACCENT, COLOR_BTN_BG, COLOR_BTN_ACTIVE;
    private void loadThemeColors() {
        // ORs the alpha bits 0xF2 (242 of 255, about 95% opacity) onto the theme's surface RGB, so
        // the bar background is slightly see-through.
        COLOR_BAR_BG    = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xF21A2530, 0xF2000000 | com.renvaren.dmdplayground.utils.AppTheme.surfaceRgb());
        COLOR_BORDER    = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFF26394D, com.renvaren.dmdplayground.utils.AppTheme.border());
        COLOR_ICON      = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFFFFFFFF, com.renvaren.dmdplayground.utils.AppTheme.textPrimary());
        COLOR_ACCENT    = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFF00B4FF, com.renvaren.dmdplayground.utils.AppTheme.accentText());
        COLOR_BTN_BG    = com.renvaren.dmdplayground.utils.AppTheme.dyn(0xFF14202B, com.renvaren.dmdplayground.utils.AppTheme.surfaceVariant());
        COLOR_BTN_ACTIVE= com.renvaren.dmdplayground.utils.AppTheme.dyn(0x3300B4FF, com.renvaren.dmdplayground.utils.AppTheme.selected());
    }

    /**
     * These lists hold the views in the same order as SWATCHES and THICKNESS, so one loop index
     * picks both a view and its value.
     */
    private final java.util.List<View> swatchViews = new java.util.ArrayList<>();
    private final java.util.List<View> thicknessViews = new java.util.ArrayList<>();
    private int selectedSwatch = 0;
    private int selectedThickness = 1;
    private ImageButton panBtn, drawBtn, eraseBtn;

    public RoadbookNotesToolbar(Context ctx, RoadbookNotesOverlay overlay) {
        super(ctx);
        this.ctx = ctx;
        this.overlay = overlay;
        build();
    }

    public void setListener(Listener l) { this.listener = l; }

    @Override public void applyTheme() { build(); }

    @Override protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig); build();
    }

    private void build() {
        loadThemeColors();
        // Clearing the children and both lists first keeps the lists index-aligned with the arrays
        // each time build runs again.
        removeAllViews();
        swatchViews.clear();
        thicknessViews.clear();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_BAR_BG);
        bg.setStroke(DisplayUtils.getScaledPx(1), COLOR_BORDER);
        setBackground(bg);
        int pad = DisplayUtils.getScaledPx(8);
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // In portrait, the left padding reserves LayoutMaster's active-disk footprint in place of
        // the usual 8 scaled px.
        int leftPad = portrait ? DisplayUtils.getScaledPx(LayoutMaster.portraitActiveDiskFootprintDp()) : pad;
        setPadding(leftPad, DisplayUtils.getScaledPx(6), pad, DisplayUtils.getScaledPx(6));

        HorizontalScrollView scroll = new HorizontalScrollView(ctx);
        scroll.setHorizontalScrollBarEnabled(false);
        // Zero width with weight 1 lets the scroll area take whatever space the Done button
        // leaves, so Done stays visible and the tools scroll when they don't fit.
        LayoutParams sp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        scroll.setLayoutParams(sp);
        LinearLayout group = new LinearLayout(ctx);
        group.setOrientation(HORIZONTAL);
        group.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(group, new HorizontalScrollView.LayoutParams(
                HorizontalScrollView.LayoutParams.WRAP_CONTENT,
                HorizontalScrollView.LayoutParams.WRAP_CONTENT));

        // Tool modes: 0 = pan, 1 = draw, 2 = erase.
        panBtn = makeToolButton(createPanIcon());
        panBtn.setOnClickListener(v -> selectTool(0));
        group.addView(panBtn);
        drawBtn = makeToolButton(createPencilIcon());
        drawBtn.setOnClickListener(v -> selectTool(1));
        group.addView(drawBtn);
        eraseBtn = makeToolButton(createEraserIcon());
        eraseBtn.setOnClickListener(v -> selectTool(2));
        group.addView(eraseBtn);

        group.addView(makeSeparator());

        // Each listener captures its own copy fi, because a lambda can only capture an effectively
        // final variable and i changes in the loop.
        for (int i = 0; i < SWATCHES.length; i++) {
            View s = makeSwatch(SWATCHES[i]);
            final int fi = i;
            s.setOnClickListener(v -> selectSwatch(fi));
            swatchViews.add(s);
            group.addView(s);
        }

        group.addView(makeSeparator());

        for (int i = 0; i < THICKNESS.length; i++) {
            View t = makeThickness(THICKNESS[i]);
            final int fi = i;
            t.setOnClickListener(v -> selectThickness(fi));
            thicknessViews.add(t);
            group.addView(t);
        }

        addView(scroll);

        TextView done = new TextView(ctx);
        done.setText(R.string.roadbook_notes_done);
        done.setAllCaps(true);
        done.setLetterSpacing(0.06f);
        done.setTextColor(COLOR_ICON);
        done.setTextSize(DisplayUtils.applyScale(15f));
        done.setTypeface(com.renvaren.dmdplayground.utils.FontCache.getBold(ctx));
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(done);
        done.setGravity(Gravity.CENTER);
        done.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(8));
        GradientDrawable doneBg = new GradientDrawable();
        doneBg.setColor(COLOR_ACCENT);
        doneBg.setCornerRadius(DisplayUtils.getScaledPx(8));
        done.setBackground(doneBg);
        done.setClickable(true);
        done.setOnClickListener(v -> {
            if (listener != null) listener.onDone();
        });
        LayoutParams dp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dp2.leftMargin = DisplayUtils.getScaledPx(8);
        done.setLayoutParams(dp2);
        addView(done);

        // Reapplying the kept selections also sends the color and width to the overlay again, so a
        // rebuilt toolbar and the overlay agree; the tool comes from the overlay's current mode,
        // or draw (1) when there is no overlay.
        selectSwatch(selectedSwatch);
        selectThickness(selectedThickness);
        highlightTool(overlay != null ? overlay.getMode() : 1);
    }

    /**
     * Tool taps come here and change the overlay's mode; syncMode only repaints the highlights,
     * for mode changes made elsewhere.
     */
    private void selectTool(int mode) {
        overlay.setMode(mode);
        highlightTool(mode);
    }

    /**
     * Exactly one button becomes active for modes 0 to 2; any other value leaves all three
     * inactive.
     */
    private void highlightTool(int mode) {
        applyToolHighlight(panBtn, mode == 0);
        applyToolHighlight(drawBtn, mode == 1);
        applyToolHighlight(eraseBtn, mode == 2);
    }

    /** Updates the tool highlight when the mode is changed elsewhere. */
    public void syncMode(int mode) { highlightTool(mode); }

    /**
     * Stores the index, sends the color to the overlay, and repaints every swatch so that only
     * index i gets the active ring.
     */
    private void selectSwatch(int i) {
        selectedSwatch = i;
        overlay.setColor(SWATCHES[i]);
        for (int k = 0; k < swatchViews.size(); k++)
            applySwatchHighlight(swatchViews.get(k), SWATCHES[k], k == i);
    }

    /**
     * Stores the index, sends the width to the overlay, and repaints every cell so that only index
     * i looks active.
     */
    private void selectThickness(int i) {
        selectedThickness = i;
        overlay.setWidthDp(THICKNESS[i]);
        for (int k = 0; k < thicknessViews.size(); k++)
            applyThicknessHighlight(thicknessViews.get(k), k == i);
    }

    private ImageButton makeToolButton(Drawable icon) {
        ImageButton b = new ImageButton(ctx);
        int size = DisplayUtils.getScaledPx(44);
        LayoutParams lp = new LayoutParams(size, size);
        lp.rightMargin = DisplayUtils.getScaledPx(4);
        b.setLayoutParams(lp);
        b.setImageDrawable(icon);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8));
        applyToolHighlight(b, false);
        return b;
    }

    /**
     * Builds a new rounded background on each call: the active state gets the COLOR_BTN_ACTIVE
     * fill with a 2 px accent border, and the inactive state gets a 1 px border. Null buttons are
     * skipped.
     */
    private void applyToolHighlight(ImageButton b, boolean active) {
        if (b == null) return;
        GradientDrawable d = new GradientDrawable();
        d.setColor(active ? COLOR_BTN_ACTIVE : COLOR_BTN_BG);
        d.setCornerRadius(DisplayUtils.getScaledPx(8));
        d.setStroke(DisplayUtils.getScaledPx(active ? 2 : 1),
                active ? COLOR_ACCENT : COLOR_BORDER);
        b.setBackground(d);
    }

    private View makeSwatch(int color) {
        View v = new View(ctx);
        int size = DisplayUtils.getScaledPx(30);
        LayoutParams lp = new LayoutParams(size, size);
        lp.rightMargin = DisplayUtils.getScaledPx(6);
        v.setLayoutParams(lp);
        v.setClickable(true);
        applySwatchHighlight(v, color, false);
        return v;
    }

    /**
     * An inactive white swatch gets a COLOR_BORDER ring and every other inactive color a thin
     * black ring; the active swatch gets a 3 px accent ring whatever its color.
     */
    private void applySwatchHighlight(View v, int color, boolean active) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        int borderColor = active ? COLOR_ACCENT
                : (color == 0xFFFFFFFF ? COLOR_BORDER : 0xFF000000);
        d.setStroke(DisplayUtils.getScaledPx(active ? 3 : 1), borderColor);
        v.setBackground(d);
    }

    private View makeThickness(float mm) {
        // Small dot whose diameter shows the thickness.
        FrameLayoutDot dot = new FrameLayoutDot(ctx, mm, COLOR_ICON);
        // Each cell is 40 by 36 scaled px, and FrameLayoutDot.onDraw centers the dot in it.
        int w = DisplayUtils.getScaledPx(40), h = DisplayUtils.getScaledPx(36);
        LayoutParams lp = new LayoutParams(w, h);
        lp.rightMargin = DisplayUtils.getScaledPx(6);
        dot.setLayoutParams(lp);
        dot.setClickable(true);
        applyThicknessHighlight(dot, false);
        return dot;
    }

    private void applyThicknessHighlight(View v, boolean active) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(active ? COLOR_BTN_ACTIVE : COLOR_BTN_BG);
        d.setCornerRadius(DisplayUtils.getScaledPx(8));
        d.setStroke(DisplayUtils.getScaledPx(active ? 2 : 1),
                active ? COLOR_ACCENT : COLOR_BORDER);
        v.setBackground(d);
    }

    /**
     * A vertical rule 1 scaled px wide and 28 high in the border color, with 4 px of margin on the
     * left and 8 on the right.
     */
    private View makeSeparator() {
        View s = new View(ctx);
        LayoutParams lp = new LayoutParams(DisplayUtils.getScaledPx(1), DisplayUtils.getScaledPx(28));
        lp.leftMargin = DisplayUtils.getScaledPx(4);
        lp.rightMargin = DisplayUtils.getScaledPx(8);
        s.setLayoutParams(lp);
        s.setBackgroundColor(COLOR_BORDER);
        return s;
    }

    private Drawable createPanIcon() {
        // Open-hand palm for "move around the screen".
        int size = DisplayUtils.getScaledPx(28);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint pn = new Paint(Paint.ANTI_ALIAS_FLAG);
        pn.setColor(COLOR_ICON);
        pn.setStyle(Paint.Style.STROKE);
        pn.setStrokeWidth(DisplayUtils.getScaledPx(2f));
        pn.setStrokeCap(Paint.Cap.ROUND);
        pn.setStrokeJoin(Paint.Join.ROUND);
        // All coordinates are fractions of size, so the icon keeps its shape at any scale; the
        // palm is an open path with no top edge, and the fingers rise from palmY.
        float cx = size * 0.5f, top = size * 0.22f, bot = size * 0.80f;
        float l = size * 0.32f, r = size * 0.68f, palmY = size * 0.45f;
        // Palm body.
        Path palm = new Path();
        palm.moveTo(l, palmY);
        palm.lineTo(l, bot);
        palm.lineTo(r, bot);
        palm.lineTo(r, palmY);
        c.drawPath(palm, pn);
        // Three fingers.
        c.drawLine(size * 0.40f, palmY, size * 0.40f, top, pn);
        // The middle finger ends 0.04 of size above the two outer fingers.
        c.drawLine(cx, palmY, cx, top - 0.04f * size, pn);
        c.drawLine(size * 0.60f, palmY, size * 0.60f, top, pn);
        // Thumb.
        c.drawLine(l, size * 0.55f, size * 0.20f, size * 0.62f, pn);
        return new BitmapDrawable(ctx.getResources(), b);
    }

    private Drawable createPencilIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint pn = new Paint(Paint.ANTI_ALIAS_FLAG);
        pn.setColor(COLOR_ICON);
        pn.setStyle(Paint.Style.STROKE);
        pn.setStrokeWidth(DisplayUtils.getScaledPx(2f));
        pn.setStrokeCap(Paint.Cap.ROUND);
        pn.setStrokeJoin(Paint.Join.ROUND);
        // Diagonal pencil rectangle
        float x0 = size * 0.24f, y0 = size * 0.76f, x1 = size * 0.74f, y1 = size * 0.26f;
        float w = size * 0.07f;
        Path p = new Path();
        // rectangle perpendicular to the diagonal
        p.moveTo(x0, y0);
        p.lineTo(x1 - w, y1 - w);
        p.lineTo(x1 + w, y1 + w);
        p.lineTo(x0 + w * 1.0f, y0 + w * 1.0f);
        p.close();
        c.drawPath(p, pn);
        // tip line
        pn.setColor(COLOR_ACCENT);
        c.drawLine(x0, y0, x0 + size * 0.04f, y0 - size * 0.04f, pn);
        return new BitmapDrawable(ctx.getResources(), b);
    }

    private Drawable createEraserIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint pn = new Paint(Paint.ANTI_ALIAS_FLAG);
        pn.setColor(COLOR_ICON);
        pn.setStyle(Paint.Style.STROKE);
        pn.setStrokeWidth(DisplayUtils.getScaledPx(2f));
        // No stroke cap is set here, unlike the pan and pencil icons.
        pn.setStrokeJoin(Paint.Join.ROUND);
        // Simple pen/eraser glyph: angled rounded shape.
        Path p = new Path();
        float s = size;
        // A four-point diamond around the center; the line after it joins the midpoints of two
        // opposite sides, splitting the shape into two halves.
        p.moveTo(s * 0.26f, s * 0.60f);
        p.lineTo(s * 0.52f, s * 0.30f);
        p.lineTo(s * 0.78f, s * 0.50f);
        p.lineTo(s * 0.52f, s * 0.80f);
        p.close();
        c.drawPath(p, pn);
        c.drawLine(s * 0.39f, s * 0.70f, s * 0.65f, s * 0.40f, pn);
        return new BitmapDrawable(ctx.getResources(), b);
    }

    /** Draws a filled circle whose diameter corresponds to the given thickness. */
    private static class FrameLayoutDot extends View {
        /**
         * The paint color is fixed at construction from COLOR_ICON, so the dot takes a new theme
         * color only when build recreates it.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mm;
        FrameLayoutDot(Context c, float mm, int color) {
            super(c);
            this.mm = mm;
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The radius is half of the scaled thickness with a floor of getScaledPx(2f): for 9 it
            // is getScaledPx(9f)/2, and for 2.5 it is the larger of getScaledPx(2f) and
            // getScaledPx(2.5f)/2.
            float r = Math.max(DisplayUtils.getScaledPx(2f), DisplayUtils.getScaledPx(mm) / 2f);
            canvas.drawCircle(cx, cy, r, p);
        }
    }
}
