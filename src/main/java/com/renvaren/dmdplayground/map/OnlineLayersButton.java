/*
 * Builds a round 40dp ImageButton for the map, wraps it in a MapOverlay for placement editing, and
 * draws its icon into a reused bitmap. The icon depends on an integer state: the count
 * ActiveLayerBadge reports for the items list, or 3 when the placeholder is enabled and that count
 * is zero. updateIcon redraws only when this state differs from currentIcon. setItems and
 * setPlaceholderEnabled update both the icon and the visibility, while reset reloads theme colours
 * and forces a redraw. applyLayoutParams supplies the default layout that the placement helper
 * applies when relayouting, resetting or restoring after layout.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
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

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.views.Placement;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Round map button for the online layers: shows a layers glyph drawn onto a
 * canvas and, when the icon state is positive, a count badge in the corner.
 */
public class OnlineLayersButton implements Placement, Resettable {

    public interface ClickListener {
        /** Called on a single tap. */
        void onClick();

        /** Called on a long press. */
        void onLongClick();
    }

    public final Context context;
    public final ImageButton button;
    public final MapOverlay placement;
    /**
     * This is a raw list whose contents are only handed to ActiveLayerBadge.countActive. setItems
     * replaces its contents rather than the list itself.
     */
    public final List items = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ClickListener listener;
    public GradientDrawable background;

    /**
     * The same bitmap is drawn into on every render and returned by renderIcon, so the button
     * keeps showing this one object.
     */
    public Bitmap iconBitmap;
    public Canvas iconCanvas;
    public int fillColor;
    public int strokeColor;
    public int iconColor;
    /**
     * reset sets this back to -1, so the next updateIcon compares against a value that no
     * non-negative state matches and redraws.
     */
    public int currentIcon = -1;
    public boolean visible = false;
    public boolean placeholderEnabled = false;

    public OnlineLayersButton(Context context) {
        // Order matters here. createButton reads fillColor and strokeColor and sets background,
        // and setBorderDrawable then uses that background. updateIcon can only run once button
        // exists.
        this.context = context;
        loadColors();
        button = createButton();
        placement = new MapOverlay(button, OnlineLayersButton.WIDGET_ID);
        placement.attachTouchListener();
        placement.setBorderDrawable(background);
        placement.setListener(this);
        placement.setDimOnTouch(true);
        updateIcon();
    }

    private Canvas getIconCanvas(int iconSize) {
        // The bitmap is recreated only when the pixel size changes. Otherwise it is erased to
        // transparent so the previous glyph and badge do not show through.
        if (iconBitmap == null || iconBitmap.getWidth() != iconSize) {
            iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else {
            iconBitmap.eraseColor(Color.TRANSPARENT);
        }
        return iconCanvas;
    }

    public static int getBadgeColor() {
        return ThemeManager.getPrimaryColor();
    }

    private ImageButton createButton() {
        ImageButton b = new ImageButton(context);
        int s = DisplayUtils.getScaledPx(40);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(s, s);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        // The end margin is 10dp and the bottom margin depends on orientation, matching what
        // applyLayoutParams restores later.
        lp.setMargins(0, 0, DisplayUtils.getScaledPx(10), getBottomMargin());
        b.setLayoutParams(lp);
        // Round background with a thin stroke.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(fillColor);
        bg.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        b.setBackground(bg);
        background = bg;
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(0, 0, 0, 0);
        b.setVisibility(View.GONE);
        // listener is read at click time, so it can be set after construction. A long press with
        // no listener returns false and is not consumed.
        b.setOnClickListener(v -> { if (listener != null) listener.onClick(); });
        b.setOnLongClickListener(v -> {
            if (listener != null) { listener.onLongClick(); return true; }
            return false;
        });
        return b;
    }

    private Paint resetPaint() {
        // resetPaint always returns the same shared Paint. Each call clears the style, stroke,
        // colour and typeface left by the previous drawing step.
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    private void loadColors() {
        fillColor = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        iconColor = ThemeManager.resolveColorAlt(Color.WHITE, 0xFF15202B);
    }

    private void updateIcon() {
        int state = getIconState();
        // An unchanged state skips the redraw, so repeated setItems calls with the same count cost
        // nothing.
        if (state == currentIcon) return;
        currentIcon = state;
        button.setImageBitmap(renderIcon(state));
    }

    /** Relayouts through the placement helper, with {@link #applyLayoutParams()} as the default layout. */
    public void relayout() {
        placement.resetCurrentScale(this::applyLayoutParams);
    }

    /**
     * Restores the default layout: 40dp square, bottom|end gravity, 10dp end
     * margin, orientation-dependent bottom margin, and zero translation.
     */
    public void applyLayoutParams() {
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (fl == null) return;
        int s = DisplayUtils.getScaledPx(40);
        fl.width = s;
        fl.height = s;
        fl.gravity = Gravity.BOTTOM | Gravity.END;
        fl.leftMargin = 0;
        fl.topMargin = 0;
        fl.rightMargin = DisplayUtils.getScaledPx(10);
        fl.bottomMargin = getBottomMargin();
        button.setLayoutParams(fl);
        // Translation is cleared so that the position comes from gravity and margins alone.
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public void refreshPlacement() {
        placement.restoreLater();
    }

    public void setButtonVisible(boolean show) {
        visible = show;
        refreshVisibility();
    }

    /** Receives single-tap and long-press callbacks. */
    public void setListener(ClickListener l) {
        listener = l;
    }

    /** When enabled and no item is visible, the icon state becomes 3 instead of 0. */
    public void setPlaceholderEnabled(boolean enabled) {
        // Returns early when the flag is unchanged, avoiding a needless icon check and visibility
        // refresh.
        if (placeholderEnabled == enabled) return;
        placeholderEnabled = enabled;
        updateIcon();
        refreshVisibility();
    }

    @Override public boolean isPinned() { return true; }

    @Override
    public void onDismissed() {
        placement.resetPosition(this::applyLayoutParams);
    }

    /** Toggles edit mode: enters when idle, exits when already editing. */
    @Override
    public void showPlacement() {
        if (placement.isEditing()) placement.exitEditMode();
        else placement.enterEditMode();
    }

    @Override
    public boolean isPlacementSelected() {
        return placement.isEditing();
    }

    @Override public boolean isVisibleOnMap() { return false; }

    @Override
    public void reset() {
        // Colours are reloaded first and the background is repainted with them. Clearing
        // currentIcon then forces the glyph to be redrawn in the new iconColor even when the count
        // is the same.
        loadColors();
        if (background != null) {
            background.setColor(fillColor);
            background.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        }
        currentIcon = -1;
        updateIcon();
    }

    @Override public String getPlacementId() { return WIDGET_ID; }
    @Override public List getPlacementOptions() { return Collections.emptyList(); }
    @Override public String getPlacementTitle() { return context.getString(ResourceIds2.onlineLayersTitle); }

    /** Updates the bottom margin for the current orientation while the button keeps its default gravity. */
    public final void updateBottomMargin() {
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (fl == null) return;
        // Any gravity other than the default means another layout is in effect, and changing the
        // bottom margin would move the button.
        if (fl.gravity != (Gravity.BOTTOM | Gravity.END)) return;
        int bottom = getBottomMargin();
        if (fl.bottomMargin != bottom) {
            fl.bottomMargin = bottom;
            button.setLayoutParams(fl);
        }
    }

    public final void refreshVisibility() {
        updateBottomMargin();
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Bottom margin: 10dp, plus 54dp in portrait orientation. */
    public final int getBottomMargin() {
        boolean portrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        // For example, portrait gives 10 + 54 = 64dp and landscape gives 10dp.
        return DisplayUtils.getScaledPx(10) + (portrait ? DisplayUtils.getScaledPx(54) : 0);
    }

    // ── Icon ──────────────────────────────────────────────────────────────────

    /**
     * Draws the layers glyph — a filled diamond above two V-chevrons, all in
     * {@link #iconColor} — and, when {@code state > 0}, the count badge in the
     * top-right corner.
     */
    public final Bitmap renderIcon(int state) {
        int iconPx = DisplayUtils.getScaledPx(40);
        Canvas c = getIconCanvas(iconPx);
        float size = iconPx;

        // For a 100 px icon: inset is 14, icon is 72 and cx is 36. planeW is 27.36, planeH is
        // 13.32 and topY is 24.48, so the diamond spans y 11.16 to 37.8 in the shifted
        // coordinates.
        float inset = size * 0.14f;
        float icon = size - inset * 2f;
        c.save();
        c.translate(inset, inset);

        float cx = icon / 2f;
        float planeW = icon * 0.38f;
        float planeH = icon * 0.185f;
        float topY = icon * 0.34f;

        // Top plane: a filled diamond.
        Paint plane = resetPaint();
        plane.setStyle(Paint.Style.FILL);
        plane.setColor(iconColor);
        Path diamond = new Path();
        diamond.moveTo(cx, topY - planeH);
        diamond.lineTo(cx + planeW, topY);
        diamond.lineTo(cx, topY + planeH);
        diamond.lineTo(cx - planeW, topY);
        diamond.close();
        c.drawPath(diamond, plane);

        // Two V-chevrons below the top plane.
        Paint chevron = resetPaint();
        chevron.setStyle(Paint.Style.STROKE);
        chevron.setStrokeWidth(icon * 0.075f);
        chevron.setStrokeCap(Paint.Cap.ROUND);
        chevron.setStrokeJoin(Paint.Join.ROUND);
        chevron.setColor(iconColor);
        for (int i = 1; i <= 2; i++) {
            // With icon 72, the chevrons start at y 38.16 and 51.84. Their tips sit 10.66 lower
            // and their arms are 5.4 px thick.
            float baseY = i * icon * 0.19f + topY;
            Path chev = new Path();
            chev.moveTo(cx - planeW * 0.8f, baseY);
            chev.lineTo(cx, baseY + planeH * 0.8f);
            chev.lineTo(cx + planeW * 0.8f, baseY);
            c.drawPath(chev, chevron);
        }

        // Restoring before the badge lets drawBadge use the unshifted, full-size bitmap
        // coordinates.
        c.restore();

        // State 0 draws no badge, while the placeholder state draws "3".
        if (state > 0) {
            drawBadge(c, iconPx, String.valueOf(state));
        }
        return iconBitmap;
    }

    public final int getIconState() {
        int count = ActiveLayerBadge.countActive(items);
        // The placeholder replaces only a zero count; any positive count is shown as is.
        if (placeholderEnabled && count == 0) return 3;
        return count;
    }

    // ── Badge ───────────────────────────────────────────────────────────────

    /** Top-right count badge: filled circle, opaque ring in the button's fill
     * colour, centred white number. */
    public final void drawBadge(Canvas c, int iconPx, String text) {
        float size = iconPx;
        // For iconPx 100, the radius is 20 and the centre is (72, 20), so the circle touches the
        // top edge and reaches x 92.
        float badgeR = size * 0.20f;
        float cx = size * 0.72f;
        float cy = badgeR;
        Paint fill = resetPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(getBadgeColor());
        c.drawCircle(cx, cy, badgeR, fill);

        Paint ringPaint = resetPaint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(size * 0.035f);
        // Forcing the alpha byte to 0xFF keeps the fill colour's RGB but makes the ring opaque,
        // for example 0xCCFFFFFF becomes 0xFFFFFFFF.
        ringPaint.setColor(0xFF000000 | fillColor);
        c.drawCircle(cx, cy, badgeR, ringPaint);

        Paint textPaint = resetPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(FontLoader.getBoldSans());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // A single character uses 1.3 times the radius and longer text uses 1.0 times; with radius
        // 20 that is 26 px against 20 px.
        textPaint.setTextSize(badgeR * (text.length() > 1 ? 1.0f : 1.3f));
        // Subtracting the midpoint of ascent and descent centres the text's vertical extent on cy.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        c.drawText(text, cx, baseline, textPaint);
    }

    // ── Placement ───────────────────────────────────────────────────────────

    public void dismiss() {
        placement.exitEditMode();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        placement.setHighlighted(selected);
    }

    public View getView() {
        return button;
    }

    public void onConfigurationChanged() {
        updateBottomMargin();
    }

    public void setItems(List overlays) {
        items.clear();
        // A null list leaves the items empty, which gives a count of zero.
        if (overlays != null) items.addAll(overlays);
        updateIcon();
        refreshVisibility();
    }

    public void onAttachedToWindow() {
        // The helper applies the saved placement after layout, or the default layout from
        // applyLayoutParams.
        placement.restoreAfterLayout(this::applyLayoutParams);
    }

    public static final String WIDGET_ID = "online_layers_button";
}
