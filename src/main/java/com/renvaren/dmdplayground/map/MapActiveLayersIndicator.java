package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compact map button showing the number of active online layers. The icon is backed by one Canvas
 * and reused across active-layer count changes.
 */
public class MapActiveLayersIndicator implements PlacementSelectable, Themeable {

    /** Stable placement id used by draggable-button persistence and the placement list. */
    public static final String PLACEMENT_ID = "online_layers_button";

    /**
     * Fraction of the canvas left empty on each side of the glyph. At 40 dp that is 5.6 dp per
     * side, leaving a 28.8 dp drawing span.
     */
    private static final float GLYPH_INSET = 0.14f;
    private static final int BUTTON_SIZE_DP = 40;
    private static final int ICON_CANVAS_DP = 40;
    private static final int MARGIN_DP = 10;
    private static final int COLOR_BADGE = 0xFF00B4FF;
    private static final int COLOR_BADGE_TEXT = Color.WHITE;

    private int colorBg;
    private int colorBorder;
    private int colorOnSurface;
    private void loadThemeColors() {
        colorBg = AppTheme.dynMap(
                0xCC1A1A2E, 0xCCFFFFFF);
        colorBorder = AppTheme.dynMap(
                0x33FFFFFF, 0x33000000);
        colorOnSurface = AppTheme.dynMap(
                0xFFFFFFFF, 0xFF15202B);
    }

    public interface Listener {
        void onTap();
        default void onLongPress() {}
    }

    private final Context context;
    private final ImageButton button;
    private final MapButtonDragHelper dragHelper;
    private Listener listener;
    private final List<ActiveLayerBadge> lastBadges = new ArrayList<>();
    /**
     * -1 matches no real count, so the first renderNow always draws.
     */
    private int lastRenderedCount = -1;
    /**
     * Starts false, so the button stays hidden until setHostVisible(true) while overlayEnabled is
     * still true.
     */
    private boolean hostVisible = false;
    private boolean overlayEnabled = true;
    private boolean placementDemo = false;

    // Single-buffer pair reused across all icon redraws. Drawing directly onto a
    // shared Canvas avoids the per-rebuild Bitmap + Canvas allocations.
    private Bitmap iconBitmap;
    private Canvas iconCanvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapActiveLayersIndicator(Context context) {
        this.context = context;
        loadThemeColors();
        this.button = createButton();
        // Joins the shared draggable/resizable/recolorable button contract. This
        // button anchors bottom|end by default.
        this.dragHelper = new MapButtonDragHelper(button, PLACEMENT_ID);
        this.dragHelper.install();
        // createButton must run before this line because it assigns buttonBgDrawable, which is
        // passed here.
        this.dragHelper.setBorderDrawable(buttonBgDrawable);
        this.dragHelper.setPlacementRequester(this);
        this.dragHelper.setTapFeedbackEnabled(true);
        // Draws the initial icon with count 0, so there is no badge, while the button is still
        // GONE.
        renderNow();
    }

    private GradientDrawable buttonBgDrawable;

    private ImageButton createButton() {
        ImageButton b = new ImageButton(context);
        int px = DisplayUtils.getScaledPx(BUTTON_SIZE_DP);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        int margin = DisplayUtils.getScaledPx(MARGIN_DP);
        lp.setMargins(0, 0, margin, bottomMarginPx());
        b.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(colorBg);
        bg.setStroke(DisplayUtils.getScaledPx(1), colorBorder);
        b.setBackground(bg);
        buttonBgDrawable = bg;

        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(0, 0, 0, 0);
        // Stays hidden until applyVisibility sees both the host visible and the overlay enabled.
        b.setVisibility(View.GONE);
        b.setOnClickListener(v -> {
            // The field is read once, so the listener that was null-checked is the one called.
            Listener l = listener;
            if (l != null) l.onTap();
        });
        b.setOnLongClickListener(v -> {
            Listener l = listener;
            if (l != null) { l.onLongPress(); return true; }
            // Without a listener the long press is not consumed.
            return false;
        });
        return b;
    }

    // Portrait sits higher above the bottom edge than landscape.
    private int bottomMarginPx() {
        boolean portrait = context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        // Portrait gives 10 + 54 = 64 dp above the bottom edge; landscape gives 10 dp.
        return DisplayUtils.getScaledPx(MARGIN_DP) + (portrait ? DisplayUtils.getScaledPx(54) : 0);
    }

    /** Re-anchors on rotation while visibility and drag state are preserved. */
    public void onOrientationChanged() {
        applyAnchorForOrientation();
    }

    private void applyAnchorForOrientation() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        // Any other gravity means the button was moved off its default anchor, and its margins are
        // then left untouched.
        if (lp == null || lp.gravity != (Gravity.END | Gravity.BOTTOM)) return; // user repositioned
        int target = bottomMarginPx();
        // Layout params are set only on a real change, which avoids a needless relayout.
        if (lp.bottomMargin != target) {
            lp.bottomMargin = target;
            button.setLayoutParams(lp);
        }
    }

    public View getView() { return button; }

    public void setListener(Listener l) { this.listener = l; }

    /** Host map visibility; the button shows only when the host is visible and the overlay is enabled. */
    public void setHostVisible(boolean visible) {
        this.hostVisible = visible;
        applyVisibility();
    }

    /** User preference for this compact overlay. */
    public void setOverlayEnabled(boolean enabled) {
        this.overlayEnabled = enabled;
        applyVisibility();
    }

    /**
     * In placement mode, shows a demo count on the badge while no layer is active.
     */
    public void setPlacementDemo(boolean enabled) {
        // An unchanged flag leaves nothing to redraw or re-show.
        if (placementDemo == enabled) return;
        placementDemo = enabled;
        renderNow();
        applyVisibility();
    }

    /** Accepts a complete active layer/overlay snapshot. */
    public void refresh(List<ActiveLayerBadge> badges) {
        // The snapshot is copied, so later changes to the caller's list don't reach the icon. Null
        // counts as no layers.
        lastBadges.clear();
        if (badges != null) {
            lastBadges.addAll(badges);
        }
        renderNow();
        applyVisibility();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        if (buttonBgDrawable != null) {
            buttonBgDrawable.setColor(colorBg);
            buttonBgDrawable.setStroke(DisplayUtils.getScaledPx(1), colorBorder);
        }
        // The count may be unchanged, so the cache is cleared to force a redraw in the new
        // colours.
        lastRenderedCount = -1;
        renderNow();
    }

    private void applyVisibility() {
        // Every visibility change also re-applies the orientation margin; a repositioned button is
        // left as is.
        applyAnchorForOrientation();
        button.setVisibility(overlayEnabled && hostVisible ? View.VISIBLE : View.GONE);
    }

    private int displayCount() {
        int active = ActiveLayerBadge.countActive(lastBadges);
        // With demo on and no active layer the badge shows 3; any real active count takes
        // precedence.
        return placementDemo && active == 0 ? 3 : active;
    }

    private void renderNow() {
        int count = displayCount();
        // Same count as on screen means the shared bitmap already holds this icon.
        if (count == lastRenderedCount) return;
        lastRenderedCount = count;
        button.setImageBitmap(createIcon(count));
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

    /** Draws the layered diamond glyph and optional count badge into the shared icon buffer. */
    private Bitmap createIcon(int count) {
        int px = DisplayUtils.getScaledPx(ICON_CANVAS_DP);
        Canvas c = beginIcon(px);
        float size = px;
        float inset = size * GLYPH_INSET;
        float span = size - 2f * inset;

        c.save();
        // Glyph coordinates are relative to the inset square. restore() must come before the
        // badge, which uses full-canvas coordinates.
        c.translate(inset, inset);

        // At 40 dp: span 28.8 dp, halfW ≈ 10.9 dp, halfH ≈ 5.3 dp, and the diamond centre sits ≈
        // 9.8 dp down from the inset origin.
        float cx = span / 2f;
        float halfW = span * 0.38f;
        float halfH = span * 0.185f;
        float pinCY = span * 0.34f;

        Paint pin = freshPaint();
        pin.setStyle(Paint.Style.FILL);
        pin.setColor(colorOnSurface);
        Path diamond = new Path();
        diamond.moveTo(cx, pinCY - halfH);
        diamond.lineTo(cx + halfW, pinCY);
        diamond.lineTo(cx, pinCY + halfH);
        diamond.lineTo(cx - halfW, pinCY);
        diamond.close();
        c.drawPath(diamond, pin);

        Paint layer = freshPaint();
        layer.setStyle(Paint.Style.STROKE);
        layer.setStrokeWidth(span * 0.075f);
        layer.setStrokeCap(Paint.Cap.ROUND);
        layer.setStrokeJoin(Paint.Join.ROUND);
        layer.setColor(colorOnSurface);
        // Two chevrons below the diamond at 0.19·span steps (≈ 5.5 dp and ≈ 10.9 dp lower at 40
        // dp), each 0.8 as wide as the diamond.
        for (int i = 1; i <= 2; i++) {
            float y = pinCY + span * (0.19f * i);
            Path p = new Path();
            p.moveTo(cx - halfW * 0.8f, y);
            p.lineTo(cx, y + halfH * 0.8f);
            p.lineTo(cx + halfW * 0.8f, y);
            c.drawPath(p, layer);
        }
        c.restore();

        // A count of 0 draws only the glyph, with no badge.
        if (count > 0) drawCountBubble(c, px, String.valueOf(count));
        // The returned bitmap is the shared buffer; the next render erases and redraws it in
        // place.
        return iconBitmap;
    }

    private void drawCountBubble(Canvas c, int px, String text) {
        float size = px;
        // Badge in the top-right corner of the canvas, partially overlapping
        // the glyph the way a notification dot does.
        float bubbleR = size * 0.20f;
        // At 40 dp: radius 8 dp, centre (28.8, 8) dp, so the circle reaches the top edge and
        // overlaps the glyph's upper right.
        float cx = size * 0.72f;
        float cy = size * 0.20f;

        Paint fill = freshPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(COLOR_BADGE);
        c.drawCircle(cx, cy, bubbleR, fill);

        // Thin ring in the button's surface colour so the badge reads as floating
        // above the glyph.
        Paint ring = freshPaint();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(size * 0.035f);
        // Forces full alpha, e.g. 0xCC1A1A2E becomes 0xFF1A1A2E, so the ring covers what lies
        // beneath it.
        ring.setColor(0xFF000000 | colorBg);
        c.drawCircle(cx, cy, bubbleR, ring);

        Paint numPaint = freshPaint();
        numPaint.setColor(COLOR_BADGE_TEXT);
        numPaint.setTypeface(FontCache.systemBold());
        numPaint.setTextAlign(Paint.Align.CENTER);
        // One digit is drawn at 1.3× the radius; two or more digits drop to 1.0× to stay inside
        // the circle.
        numPaint.setTextSize(bubbleR * (text.length() <= 1 ? 1.30f : 1.0f));
        // ascent is negative, so this puts the midpoint of the glyph box on cy.
        float baseline = cy - (numPaint.descent() + numPaint.ascent()) / 2f;
        c.drawText(text, cx, baseline, numPaint);
    }

    /**
     * Restores the compact end|bottom location with its default margin and clears any translation.
     */
    public void resetToDefaultLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (lp == null) return;
        int size = DisplayUtils.getScaledPx(BUTTON_SIZE_DP);
        // Undoes any resize back to 40 dp.
        lp.height = lp.width = size;
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        // Clears margins that a move to another anchor may have set.
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = DisplayUtils.getScaledPx(MARGIN_DP);
        lp.bottomMargin = bottomMarginPx();
        button.setLayoutParams(lp);
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public void restoreSavedPosition() {
        dragHelper.restoreSavedPosition();
    }

    public void exitResizeMode() { dragHelper.exitResizeMode(); }

    // ── Shared button contract ──────────────────────────────────────────

    /** Reloads the saved placement for the active profile. */
    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_title_online_layers_button);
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

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isResettable() {
        return true;
    }
}
