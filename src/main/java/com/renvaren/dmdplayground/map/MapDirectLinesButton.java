package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.Collections;
import java.util.List;

public class MapDirectLinesButton implements PlacementSelectable, Themeable {

    /** Stable placement id used by draggable-button persistence and the placement list. */
    public static final String PLACEMENT_ID = "direct_lines_shortcut";

    // Default metrics: a square button anchored at top-left by default; persisted drag state
    // flows through the common helper.
    private static final int BUTTON_SIZE_DP = 48;
    private static final int BUTTON_MARGIN_DP = 12;
    private static final int ICON_CANVAS_DP = 42;
    /**
     * 48 − 2·3 = 42 dp of content, equal to ICON_CANVAS_DP, so CENTER_INSIDE shows the icon
     * unscaled.
     */
    private static final int ICON_PADDING_DP = 3;
    private static final int DEFAULT_LEFT_DP = 276;

    private static final int COLOR_NEUTRAL = 0xFF9E9E9E;

    private int COLOR_BG_DARK;
    private int COLOR_BORDER;
    private int COLOR_ON_SURFACE;

    private void loadThemeColors() {
        COLOR_BG_DARK    = AppTheme.dynMap(
                0xCC1A1A2E, 0xCCFFFFFF);
        COLOR_BORDER     = AppTheme.dynMap(
                0x33FFFFFF, 0x33000000);
        COLOR_ON_SURFACE = AppTheme.dynMap(
                0xFFFFFFFF, 0xFF15202B);
    }

    public interface Listener {
        /** Called when the button is tapped. */
        void onTap();
        /** Called on long-press. */
        default void onLongPress() {}
    }

    private final Context context;
    private final ImageButton button;
    private final MapButtonDragHelper dragHelper;
    private Listener listener;

    private int lineCount = 0;
    private int nearestColor = COLOR_NEUTRAL;
    /**
     * -1 and 0 match no real state, since counts are clamped to ≥ 0 and colour 0 maps to neutral,
     * so the first updateState always redraws.
     */
    private int lastCount = -1;
    private int lastColor = 0;  // no color has been rendered yet

    // Single-buffer pair reused across all icon redraws. Drawing directly onto a
    // shared Canvas avoids the per-rebuild Bitmap + Canvas allocations.
    private Bitmap iconBitmap;
    private Canvas iconCanvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GradientDrawable buttonBg;

    public MapDirectLinesButton(Context context) {
        this.context = context;
        loadThemeColors();
        this.button = createButton();
        // Wire the shared draggable/resizable/recolorable contract. buttonBg
        // is assigned by createButton() just above, so the border-colour swap is
        // safe to install here.
        this.dragHelper = new MapButtonDragHelper(button, PLACEMENT_ID);
        this.dragHelper.install();
        this.dragHelper.setBorderDrawable(buttonBg);
        this.dragHelper.setPlacementRequester(this);
        this.dragHelper.setTapFeedbackEnabled(true);
        // Draws count 0 with the neutral marker before any updateState.
        renderNow();
    }

    private boolean isPortraitNow() {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    private int defaultLeftDp() {
        // Portrait default is 28 dp left and 304 dp down; landscape is 276 dp left and 28 dp down.
        return isPortraitNow() ? 28 : DEFAULT_LEFT_DP;
    }

    private int defaultTopDp() {
        return isPortraitNow()
                ? 304
                : 28;
    }

    private ImageButton createButton() {
        ImageButton b = new ImageButton(context);
        int px = dpToPx(defaultSizeDp());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.setMargins(dpToPx(defaultLeftDp()), dpToPx(defaultTopDp()), 0, 0);
        b.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(COLOR_BG_DARK);
        bg.setStroke(dpToPx(1), COLOR_BORDER);
        b.setBackground(bg);
        buttonBg = bg; // captured so the shared helper can swap the border colour

        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP),
                     dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP));
        b.setOnClickListener(v -> {
            Listener l = listener;
            // The field is read once, so the listener that was null-checked is the one called.
            if (l != null) l.onTap();
        });
        b.setOnLongClickListener(v -> {
            Listener l = listener;
            // Without a listener the long press is not consumed.
            if (l != null) { l.onLongPress(); return true; }
            return false;
        });
        return b;
    }

    /**
     * Restores the top-left default in the current orientation and clears any translation.
     */
    public void resetToDefaultLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        // No-op without layout params.
        if (lp == null) return;
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.height = lp.width = dpToPx(defaultSizeDp());
        lp.leftMargin = dpToPx(defaultLeftDp());
        lp.topMargin = dpToPx(defaultTopDp());
        // Clears margins left over from another anchor.
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        button.setLayoutParams(lp);
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public void restoreSavedPosition() {
        dragHelper.restoreSavedPosition();
    }

    /**
     * Updates line count and the nearest-line accent. A repeated state exits before rebuilding the
     * bitmap.
     */
    public void updateState(int lineCount, int nearestColor) {
        // A color of 0 means "none" and falls back to the neutral accent.
        int effectiveColor = nearestColor == 0
                ? COLOR_NEUTRAL
                : nearestColor;
        // Negative counts show as 0.
        int count = Math.max(0, lineCount);
        if (count == lastCount && effectiveColor == lastColor) return;
        this.lineCount = count;
        this.nearestColor = effectiveColor;
        lastCount = count;
        lastColor = effectiveColor;
        renderNow();
    }

    /**
     * Always redraws; the repeat check lives in updateState, so applyTheme still repaints in new
     * colours.
     */
    private void renderNow() {
        button.setImageBitmap(createIcon());
    }

    /**
     * (Re)allocate the shared icon buffer if the canvas size changed, then return a Canvas wrapping
     * it. Otherwise the existing buffer is cleared and reused.
     */
    private Canvas beginIcon(int px) {
        // A changed pixel size needs a new buffer. Otherwise the old pixels must be erased,
        // because drawing only paints over them.
        if (iconBitmap == null || iconBitmap.getWidth() != px) {
            iconBitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else {
            iconBitmap.eraseColor(Color.TRANSPARENT);
        }
        return iconCanvas;
    }

    /**
     * Every caller gets this same Paint object, and each call reconfigures the paint taken before.
     * Finish drawing with one before asking for the next.
     */
    private Paint freshPaint() {
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    /** Draws the start dot, dashed connector, marker, and count into the shared buffer. */
    private Bitmap createIcon() {
        int px = dpToPx(ICON_CANVAS_DP);
        Canvas c = beginIcon(px);
        float size = px;
        // At 42 dp: start dot at (6.7, 21.8) dp, radius 2.3 dp; marker head centred at (29.4, 9.2)
        // dp, radius 4.8 dp.
        float startX = size * 0.16f;
        float startY = size * 0.52f;
        float markerX = size * 0.70f;
        float markerY = size * 0.22f;
        float startRadius = size * 0.055f;
        float headRadius = size * 0.115f;

        Paint line = freshPaint();
        line.setStyle(Paint.Style.STROKE);
        // BUTT caps keep each dash at its exact length; round or square caps would add the stroke
        // width and close the gaps.
        line.setStrokeCap(Paint.Cap.BUTT);
        line.setStrokeWidth(size * 0.075f);
        line.setColor(COLOR_ON_SURFACE);
        // Dashes are 0.075·size on and 0.065·size off, which is 3.15 dp and 2.73 dp at 42 dp.
        line.setPathEffect(new DashPathEffect(new float[] { size * 0.075f, size * 0.065f }, 0f));
        // Drawn first, so the start dot and marker cover the line's ends.
        c.drawLine(startX, startY, markerX, markerY, line);

        Paint startPaint = freshPaint();
        startPaint.setStyle(Paint.Style.FILL);
        startPaint.setColor(COLOR_ON_SURFACE);
        c.drawCircle(startX, startY, startRadius, startPaint);

        Path pin = new Path();
        // Map marker: a circular head with its tip pointing down.
        pin.arcTo(new RectF(markerX - headRadius, markerY - headRadius,
                        markerX + headRadius, markerY + headRadius),
                140.4f, 259.2f);
        // The arc starts at 140.4° and sweeps 259.2° to end at 39.6°. The ends mirror each other
        // about the vertical, leaving a 100.8° gap at the bottom. This line and close() fill that
        // gap with a tip 2.35 head radii below the centre, ≈ 11.4 dp at 42 dp.
        pin.lineTo(markerX, markerY + headRadius * 2.35f);
        pin.close();

        Paint pinFill = freshPaint();
        pinFill.setStyle(Paint.Style.FILL);
        pinFill.setColor(nearestColor);
        c.drawPath(pin, pinFill);

        // The outline is drawn after the fill on the same path, so it covers the fill's edge.
        Paint pinOutline = freshPaint();
        pinOutline.setStyle(Paint.Style.STROKE);
        pinOutline.setStrokeWidth(size * 0.035f);
        pinOutline.setStrokeJoin(Paint.Join.ROUND);
        pinOutline.setColor(COLOR_ON_SURFACE);
        c.drawPath(pin, pinOutline);

        String text = String.valueOf(lineCount);
        Paint numPaint = freshPaint();
        numPaint.setColor(COLOR_ON_SURFACE);
        numPaint.setTypeface(FontCache.systemBold());
        numPaint.setTextAlign(Paint.Align.CENTER);
        // One digit uses 0.34·size (≈ 14.3 dp at 42 dp); more digits use 0.30·size.
        numPaint.setTextSize(size * (text.length() <= 1 ? 0.34f : 0.30f));
        // Centres the digits vertically on 0.8·size, 33.6 dp at 42 dp, below the line and marker.
        float baseline = size * 0.8f - (numPaint.descent() + numPaint.ascent()) / 2f;
        c.drawText(text, size / 2f, baseline, numPaint);
        // The returned bitmap is the shared buffer; the next render erases and redraws it in
        // place.
        return iconBitmap;
    }

    public View getView() { return button; }

    @Override
    public void applyTheme() {
        loadThemeColors();
        if (buttonBg != null) {
            buttonBg.setColor(COLOR_BG_DARK);
            buttonBg.setStroke(dpToPx(1), COLOR_BORDER);
        }
        renderNow();
    }

    public void setListener(Listener l) { this.listener = l; }

    public void exitResizeMode() { dragHelper.exitResizeMode(); }

    /** Reloads the saved placement for the active profile. */
    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    // ── Shared button contract ─────────────────────────────────────────

    @Override
    public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_title_direct_lines_shortcut);
    }

    /** No matcher-style options; move, resize, and reset are enough for this button. */
    @Override
    public List<PlacementOption> getPlacementOptions() {
        return Collections.emptyList();
    }

    /** Flips the shared resize handles on this button. */
    @Override
    public void toggleResize() {
        if (dragHelper.isInResizeMode()) dragHelper.exitResizeMode();
        else dragHelper.beginResizeMode();
    }

    @Override
    public boolean isResizing() {
        return dragHelper.isInResizeMode();
    }

    @Override
    public String getPlacementId() {
        return PLACEMENT_ID;
    }

    /**
     * Called by the shared placement list when this button row is (de)selected.
     */
    @Override
    public void setPlacementSelected(boolean selected) {
        dragHelper.setPlacementSelected(selected);
    }

    @Override
    public void resetPlacement() {
        dragHelper.resetPlacement(this::resetToDefaultLayout);
    }

    /**
     * Resets the placement for the current orientation only — see
     * {@link MapButtonDragHelper#resetPlacementForCurrentOrientation}.
     */
    public void resetPlacementForCurrentOrientation() {
        dragHelper.resetPlacementForCurrentOrientation(this::resetToDefaultLayout);
    }

    private int dpToPx(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    private int defaultSizeDp() {
        return BUTTON_SIZE_DP;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isResettable() {
        return true;
    }
}
