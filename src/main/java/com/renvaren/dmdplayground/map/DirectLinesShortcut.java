/*
 * Builds a round shortcut button for the map, draws its icon into a reusable bitmap, and wraps the
 * button in a MapOverlay that handles touch, highlighting and position editing. The constructor
 * runs in a fixed order: theme colors are loaded first because createButton paints the circular
 * background with them, and the background is stored there before it is handed to the overlay. The
 * icon is drawn last. setBadge and reset redraw the icon. Most placement callbacks delegate to the
 * overlay, passing applyLayout so the button's default position can be restored.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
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

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.views.Placement;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.Collections;
import java.util.List;

/**
 * Main-map shortcut button for Direct Lines.
 *
 * <p>A round button whose icon shows a dashed line leading to a pin with a numeric badge.
 * Position editing is handled by {@link MapOverlay}; taps and long taps are forwarded to
 * the {@link Listener}.</p>
 */
public class DirectLinesShortcut implements Placement, Lifecycle {

    /**
     * Receives taps and long taps from the button; with no listener set, a long tap returns false
     * and is left unhandled.
     */
    public interface Listener {
        void onClick();
        void onLongClick();
    }

    public final Context context;
    public final ImageButton button;
    public final MapOverlay placement;

    /**
     * Resolved from the theme by loadColors, which reset calls again to refresh them.
     */
    public int fillColor;
    public int strokeColor;
    public int iconColor;
    public int badgeCount = 0;
    /**
     * shownCount starts at -1, which a normalized count (never below zero) cannot equal, so the
     * first setBadge call always redraws.
     */
    public int badgeColor = 0xFF9E9E9E;
    public int shownCount = -1;
    public int shownColor = 0;

    /**
     * One Paint is shared by every drawing step and reset before each use, so each step must set
     * every property it relies on.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Bitmap iconBitmap;
    public Canvas iconCanvas;
    public GradientDrawable background;
    public Listener listener;

    public DirectLinesShortcut(Context context) {
        this.context = context;
        // Must run before createButton, which reads fillColor and strokeColor for the background
        // circle.
        loadColors();
        button = createButton();
        placement = new MapOverlay(button, getPlacementId());
        placement.attachTouchListener();
        placement.setBorderDrawable(background);
        placement.setListener(this);
        placement.setDimOnTouch(true);
        refreshIcon();
    }

    /**
     * Reuses the cached bitmap when its width still matches, and erases it to transparent so the
     * old icon does not show through. Only the width is compared because the bitmap is always
     * square.
     */
    private Canvas ensureCanvas(int size) {
        if (iconBitmap == null || iconBitmap.getWidth() != size) {
            iconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else iconBitmap.eraseColor(Color.TRANSPARENT);
        return iconCanvas;
    }

    private ImageButton createButton() {
        ImageButton view = new ImageButton(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(buttonSize()), dp(buttonSize()));
        params.gravity = Gravity.TOP | Gravity.START;
        params.setMargins(dp(marginLeft()), dp(marginTop()), 0, 0);
        view.setLayoutParams(params);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(fillColor);
        circle.setStroke(dp(1), strokeColor);
        view.setBackground(circle);
        background = circle;
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dp(3);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
        view.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongClick();
                return true;
            }
            return false;
        });
        return view;
    }

    /**
     * All geometry scales with size. For a size of 100 px, the dashed line runs from (16, 52) to
     * the pin head at (70, 22), and the pin head radius is 11.5.
     */
    private Bitmap drawIcon() {
        int size = dp(42);
        Canvas canvas = ensureCanvas(size);
        float start = size * 0.16f;
        float startBottom = size * 0.52f;
        float pinCenter = size * 0.70f;
        float pinTop = size * 0.22f;
        float handleSize = size * 0.055f;

        Paint line = resetPaint();
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.BUTT);
        line.setStrokeWidth(size * 0.075f);
        line.setColor(iconColor);
        // Dashes are 7.5 % of size long with 6.5 % gaps, scaled with the stroke width.
        line.setPathEffect(new DashPathEffect(new float[]{size * 0.075f, size * 0.065f}, 0f));
        canvas.drawLine(start, startBottom, pinCenter, pinTop, line);

        Paint handle = resetPaint();
        handle.setStyle(Paint.Style.FILL);
        handle.setColor(iconColor);
        canvas.drawCircle(start, startBottom, handleSize, handle);

        float headRadius = size * 0.115f;
        Path pin = new Path();
        // The arc starts at 140.4 degrees and sweeps 259.2, ending at 399.6 (39.6) degrees. This
        // leaves a 100.8-degree opening centered straight down, since canvas y grows downward.
        // lineTo then draws the point of the pin from that opening.
        pin.arcTo(new RectF(pinCenter - headRadius, pinTop - headRadius,
                        pinCenter + headRadius, pinTop + headRadius),
                140.4f, 259.2f);
        // The tip sits 2.35 head radii below the head center, and close joins it back to the start
        // of the arc.
        pin.lineTo(pinCenter, pinTop + headRadius * 2.35f);
        pin.close();
        Paint pinFill = resetPaint();
        pinFill.setStyle(Paint.Style.FILL);
        pinFill.setColor(badgeColor);
        // The fill is drawn before the edge so the outline stays visible on top of the badge
        // color.
        canvas.drawPath(pin, pinFill);
        Paint pinEdge = resetPaint();
        pinEdge.setStyle(Paint.Style.STROKE);
        pinEdge.setStrokeWidth(size * 0.035f);
        pinEdge.setStrokeJoin(Paint.Join.ROUND);
        pinEdge.setColor(iconColor);
        canvas.drawPath(pin, pinEdge);

        String value = String.valueOf(badgeCount);
        Paint text = resetPaint();
        text.setColor(iconColor);
        text.setTypeface(FontLoader.getBoldSans());
        text.setTextAlign(Paint.Align.CENTER);
        // Counts with two or more digits use a smaller text size so they fit inside the pin.
        text.setTextSize(size * (value.length() > 1 ? 0.30f : 0.34f));
        // ascent is negative, so subtracting half of (descent + ascent) centers the glyphs
        // vertically on 80 % of size instead of sitting them on the baseline.
        canvas.drawText(value, size / 2f, size * 0.80f - (text.descent() + text.ascent()) / 2f, text);
        return iconBitmap;
    }

    /**
     * Values are in dp and depend on orientation; in landscape the left margin totals 276.
     */
    private int marginLeft() { return isPortrait() ? 28 : 228 + 28 + 20; }
    private int marginTop() { return isPortrait() ? 304 : 28; }
    private int buttonSize() { return 48; }
    private int dp(int value) { return DisplayUtils.getScaledPx(value); }

    private Paint resetPaint() {
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    private boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void loadColors() {
        fillColor = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        iconColor = ThemeManager.resolveColorAlt(0xFFFFFFFF, 0xFF15202B);
    }

    private void refreshIcon() { button.setImageBitmap(drawIcon()); }

    public void setListener(Listener value) { listener = value; }

    /**
     * A color of 0 falls back to the default gray, and negative counts become 0. For example,
     * setBadge(-3, 0) shows "0" in gray. An unchanged count and color skips the redraw.
     */
    public void setBadge(int count, int color) {
        if (color == 0) color = 0xFF9E9E9E;
        int normalized = Math.max(0, count);
        if (normalized == shownCount && color == shownColor) return;
        badgeCount = normalized;
        badgeColor = color;
        shownCount = badgeCount;
        shownColor = badgeColor;
        refreshIcon();
    }

    @Override public String getPlacementId() { return "direct_lines_shortcut"; }
    @Override public String getPlacementTitle() { return context.getString(ResourceIds2.direct_lines_shortcut_title); }
    @Override public boolean isVisibleOnMap() { return false; }
    @Override public List getPlacementOptions() { return Collections.emptyList(); }
    /**
     * The overlay resets the position, and applyLayout is passed as the callback to reapply the
     * orientation-based margins.
     */
    @Override public void onDismissed() { placement.resetPosition(this::applyLayout); }
    @Override public void setPlacementSelected(boolean selected) { placement.setHighlighted(selected); }
    @Override public boolean isPlacementSelected() { return placement.isEditing(); }
    @Override public boolean isPinned() { return true; }
    public View getView() { return button; }

    public void show() { placement.restoreAfterLayout(this::applyLayout); }
    public void hide() { placement.exitEditMode(); }
    public void detach() { placement.resetCurrentScale(this::applyLayout); }
    public void dismiss() { placement.restoreLater(); }
    /**
     * Toggles edit mode: leaves it when already editing, otherwise enters it.
     */
    @Override
    public void showPlacement() {
        if (placement.isEditing()) placement.exitEditMode();
        else placement.enterEditMode();
    }

    /**
     * Recomputes size and margins from the current orientation, and clears translation so no
     * leftover offset is added on top of the margins. Does nothing when the button has no layout
     * params.
     */
    public void applyLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (params == null) return;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = params.height = dp(buttonSize());
        params.leftMargin = dp(marginLeft());
        params.topMargin = dp(marginTop());
        params.rightMargin = 0;
        params.bottomMargin = 0;
        button.setLayoutParams(params);
        button.setTranslationX(0);
        button.setTranslationY(0);
    }

    /**
     * Reloads theme colors and updates the existing background drawable in place rather than
     * replacing it, so the overlay keeps referring to the same drawable. The icon is then redrawn
     * with the new icon color.
     */
    @Override public void reset() {
        loadColors();
        if (background != null) {
            background.setColor(fillColor);
            background.setStroke(dp(1), strokeColor);
        }
        refreshIcon();
    }
}
