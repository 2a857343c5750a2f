/*
 * Draws and manages a round map button whose icon changes with the follow mode. When not following
 * it shows a compass that turns with the bearing, with an optional tilt needle and corner badges.
 * North-up shows a fixed arrow, and the bearing modes show a rotated arrow, with a "3D" badge for
 * the 3D variant. Setters store state and redraw only when the change would be visible. Every icon
 * is painted into one of two cached bitmaps, using one shared Paint, Path and RectF. Placement and
 * edit callbacks are passed to a MapOverlay that wraps the button, and clicks and long presses go
 * to a FollowButtonListener.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class CompassFollowButton implements Placement, Lifecycle {

    public final Context context;
    public final ImageButton button;
    public final MapOverlay overlay;

    @Override
    public String getPlacementId() {
        return "follow_button";
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(ResourceIds2.followButtonTitle);
    }

    @Override
    public List getPlacementOptions() {
        return Collections.emptyList();
    }

    /**
     * Only toggles the overlay highlight; isPlacementSelected reports the overlay's edit state,
     * not this flag.
     */
    @Override
    public void setPlacementSelected(boolean selected) {
        overlay.setHighlighted(selected);
    }

    public boolean isPlacementMovable() {
        return true;
    }

    public boolean hasPlacementOptions() {
        return false;
    }

    /**
     * Re-reads theme colors and recolors the existing background. Clearing lastMode to null and
     * lastBearing to NaN makes the next setBearing redraw even with an unchanged bearing, because
     * angleDelta with NaN yields NaN and NaN < 0.5f is false.
     */
    @Override
    public void reset() {
        initColors();
        if (borderDrawable != null) {
            borderDrawable.setColor(bgColor);
            borderDrawable.setStroke(scaled(1), strokeColor);
        }
        lastMode = null;
        lastBearing = Float.NaN;
        refreshIcon();
    }

    public interface FollowButtonListener {
        void onClick();

        void onLongPress();
    }

    public FollowButtonListener listener;
    public int accentColor;
    public int bgColor;
    public int strokeColor;
    public int fillColor;
    public GradientDrawable borderDrawable;
    /**
     * Selects which builder refreshIcon and setBearing use; it must not be null, because switching
     * on a null enum throws NullPointerException.
     */
    public MapFollowManager.FollowMode followMode = MapFollowManager.FollowMode.NOT_FOLLOWING;

    public float bearing = 0f;

    /**
     * Mode and bearing at the last redraw done by setBearing, used to skip redraws smaller than
     * half a degree.
     */
    public MapFollowManager.FollowMode lastMode = null;

    public float lastBearing = Float.NaN;

    /**
     * NaN means no tilt value, and the compass is drawn without its needle.
     */
    public float tilt = Float.NaN;
    public boolean badgeVisible = false;

    public boolean altStyle = false;
    /**
     * Shared by every draw method; createPaint hands back this same Paint each time, so named
     * paints in a method are aliases and each must be fully set up before its draw call.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final RectF rect = new RectF();

    /**
     * The small bitmap (48 scaled) holds the north and bearing icons; the large one (72 scaled)
     * holds the compass and 3D icons. Builders return the cached bitmap itself, so the next build
     * of the same size clears and repaints what the button shows.
     */
    public Bitmap bitmapSmall;
    public Canvas canvasSmall;
    public Bitmap bitmapLarge;
    public Canvas canvasLarge;

    /**
     * Order matters: colors must exist before createButton paints the background, the button must
     * exist before refreshIcon sets its image, and borderDrawable is only assigned inside
     * createButton before the overlay receives it.
     */
    public CompassFollowButton(Context context) {
        this.context = context;
        initColors();
        button = createButton();
        refreshIcon();
        overlay = new MapOverlay(button, "follow_button");
        overlay.attachTouchListener();
        overlay.setBorderDrawable(borderDrawable);
        overlay.setListener(this);
        overlay.setDimOnTouch(true);
    }

    /**
     * Paint.reset also clears the anti-alias flag passed to the constructor, so it is set again
     * here.
     */
    private Paint createPaint() {
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Each color is picked from a pair by ThemeManager; the CC alpha on the background leaves it
     * about 80% opaque so the map shows through.
     */
    private void initColors() {
        accentColor = ThemeManager.resolveColorAlt(0xFFFFFFFF, 0xFF15202B);
        bgColor = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        fillColor = ThemeManager.resolveColorAlt(0xFF1A1A2E, 0xFFFFFFFF);
    }

    public static int themeColor() {
        return ThemeManager.getPrimaryColor();
    }

    /**
     * Builds an 80-scaled-pixel square pinned top-start, with an oval background kept in
     * borderDrawable so reset can recolor it. The long-click handler returns true even without a
     * listener, consuming the press so no click follows; haptic feedback fires only when a
     * listener exists.
     */
    private ImageButton createButton() {
        ImageButton btn = new ImageButton(context);
        int size = scaled(80);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(scaled(12), scaled(topMarginPx()), 0, 0);
        btn.setLayoutParams(lp);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(bgColor);
        bg.setStroke(scaled(1), strokeColor);
        btn.setBackground(bg);
        borderDrawable = bg;
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setPadding(scaled(4), scaled(4), scaled(4), scaled(4));
        btn.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
        btn.setOnLongClickListener(v -> {
            if (listener != null) {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                listener.onLongPress();
            }
            return true;
        });
        return btn;
    }

    /**
     * Returns an unscaled value (88 in portrait, 12 otherwise); callers pass it through scaled. It
     * is re-read on each call, so it follows the current orientation.
     */
    private int topMarginPx() {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            return 88;
        }
        return 12;
    }

    private int scaled(int px) {
        return DisplayUtils.getScaledPx(px);
    }

    private float scaledF(float dp) {
        return DisplayUtils.scaleDp(dp);
    }

    public static int getDefaultMargin() {
        return DisplayUtils.getScaledPx(12);
    }

    public View getView() {
        return button;
    }

    public void setListener(FollowButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Always redraws. lastMode is not updated here, so the next setBearing sees a mode change and
     * redraws as well.
     */
    public void setFollowMode(MapFollowManager.FollowMode mode) {
        this.followMode = mode;
        refreshIcon();
    }

    /**
     * Only the not-following icon and its content description depend on altStyle, so other modes
     * skip the redraw.
     */
    public void setAltStyle(boolean alt) {
        if (this.altStyle != alt) {
            this.altStyle = alt;
            if (followMode == MapFollowManager.FollowMode.NOT_FOLLOWING) {
                refreshIcon();
            }
        }
    }

    /**
     * Redraws when tilt appears or disappears, or moves by at least 0.5 degrees. For example, 10
     * to 10.3 is ignored and 10 to 10.6 redraws. An ignored value is not stored, so slow drift is
     * measured against the last drawn tilt. buildCompassIcon is called directly, so the content
     * description is left as it was.
     */
    public void setTilt(float tilt) {
        boolean hadTilt = !Float.isNaN(this.tilt);
        boolean hasTilt = !Float.isNaN(tilt);
        if (hadTilt != hasTilt
                || (hasTilt && !(Math.abs(tilt - this.tilt) < 0.5f))) {
            this.tilt = tilt;
            if (followMode == MapFollowManager.FollowMode.NOT_FOLLOWING) {
                button.setImageBitmap(buildCompassIcon());
            }
        }
    }

    public void setBadgeVisible(boolean visible) {
        if (this.badgeVisible != visible) {
            this.badgeVisible = visible;
            if (followMode == MapFollowManager.FollowMode.NOT_FOLLOWING) {
                button.setImageBitmap(buildCompassIcon());
            }
        }
    }

    public boolean isBadgeVisible() {
        return badgeVisible;
    }

    /**
     * The bearing is stored even when the redraw is skipped, so a later refreshIcon uses the
     * latest value. The wrapped delta makes 359.8 to 0.1 count as 0.3 degrees and be skipped. In
     * NORTH_UP nothing is drawn here, but lastMode and lastBearing still advance.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
        if (followMode == lastMode && Math.abs(angleDelta(lastBearing, bearing)) < 0.5f) {
            return;
        }
        lastMode = followMode;
        lastBearing = bearing;
        if (followMode == MapFollowManager.FollowMode.BEARING_UP) {
            button.setImageBitmap(buildBearingIcon(bearing));
        } else if (followMode == MapFollowManager.FollowMode.BEARING_UP_3D) {
            button.setImageBitmap(buildBearingIcon3d(bearing, true));
        } else if (followMode == MapFollowManager.FollowMode.NOT_FOLLOWING) {
            button.setImageBitmap(buildCompassIcon());
        }
    }

    @Override
    public void onDismissed() {
        overlay.resetPosition(this::resetPosition);
    }

    /**
     * Acts as a toggle: each call flips the overlay between edit and normal mode.
     */
    @Override
    public void showPlacement() {
        if (overlay.isEditing()) {
            overlay.exitEditMode();
        } else {
            overlay.enterEditMode();
        }
    }

    @Override
    public boolean isPlacementSelected() {
        return overlay.isEditing();
    }

    public void exitEdit() {
        overlay.exitEditMode();
    }

    public void attachLayout() {
        overlay.restoreAfterLayout(this::resetPosition);
    }

    public void detachLayout() {
        overlay.resetCurrentScale(this::resetPosition);
    }

    public void restoreLater() {
        overlay.restoreLater();
    }

    /**
     * Restores the same gravity and margins that createButton set and clears any drag translation;
     * if the button has no layout params yet it does nothing.
     */
    public void resetPosition() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = scaled(12);
        lp.topMargin = scaled(topMarginPx());
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        button.setLayoutParams(lp);
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    /**
     * Sets both the bitmap and the accessibility description; a mode not listed here leaves both
     * unchanged.
     */
    public final void refreshIcon() {
        switch (followMode) {
            case NOT_FOLLOWING:
                button.setImageBitmap(buildCompassIcon());
                button.setContentDescription(context.getString(altStyle ? ResourceIds2.followButtonAltDescription : ResourceIds2.followButtonDescription));
                break;
            case NORTH_UP:
                button.setImageBitmap(buildNorthIcon());
                button.setContentDescription(context.getString(ResourceIds2.northUpDescription));
                break;
            case BEARING_UP:
                button.setImageBitmap(buildBearingIcon(bearing));
                button.setContentDescription(context.getString(ResourceIds2.bearingUpDescription));
                break;
            case BEARING_UP_3D:
                button.setImageBitmap(buildBearingIcon3d(bearing, true));
                button.setContentDescription(context.getString(ResourceIds2.bearingUp3dDescription));
                break;
        }
    }

    /**
     * Returns the signed shortest turn in the range (-180, 180]. Java's % keeps the dividend's
     * sign, hence the +360 and the second %. From 350 to 10: -340 % 360 = -340, +360 gives 20.
     * From 10 to 350: 340 is above 180, so the result is -20.
     */
    public static float angleDelta(float from, float to) {
        float delta = ((to - from) % 360f + 360f) % 360f;
        return delta > 180f ? delta - 360f : delta;
    }

    /**
     * Ring and ticks are rotated by the bearing. The ring takes accentColor's RGB with alpha B3
     * (about 70%). The red north tick reaches from ringR-5 to ringR+1.5, past the ring, while the
     * other three run from ringR-3.5 to ringR+0.5. At a scaled size of 72, ringR is 30.24.
     */
    public final Bitmap buildCompassIcon() {
        int size = scaled(72);
        Canvas c = largeCanvas(size);
        float cx = size / 2f;
        float cy = size / 2f;
        float ringR = size * 0.42f;

        c.save();
        c.rotate(bearing, cx, cy);

        Paint ring = createPaint();
        ring.setColor((accentColor & 0x00FFFFFF) | 0xB3000000);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(scaledF(1.2f));
        c.drawCircle(cx, cy, ringR, ring);

        Paint tickP = createPaint();
        tickP.setStyle(Paint.Style.STROKE);
        tickP.setStrokeCap(Paint.Cap.ROUND);
        float tickInner = ringR + scaledF(0.5f);
        float cardinalInner = ringR - scaledF(3.5f);
        float northOuter = ringR + scaledF(1.5f);
        float northInner = ringR - scaledF(5.0f);

        tickP.setColor(0xFFF44336);
        tickP.setStrokeWidth(scaledF(3.0f));
        c.drawLine(cx, cy - northOuter, cx, cy - northInner, tickP);

        tickP.setColor(accentColor);
        tickP.setStrokeWidth(scaledF(2.5f));
        c.drawLine(cx + cardinalInner, cy, cx + tickInner, cy, tickP);
        c.drawLine(cx, cy + cardinalInner, cx, cy + tickInner, tickP);
        c.drawLine(cx - tickInner, cy, cx - cardinalInner, cy, tickP);

        c.restore();

        // Badges are drawn after restore so they stay upright and in the corners whatever the
        // bearing.
        if (Float.isNaN(tilt)) {
            if (badgeVisible) drawBellBadge(c, size);
            drawIcon(c, size);
            return bitmapLarge;
        }

        c.save();
        // The needle turns by minus the tilt around the center, independent of the bearing
        // rotation above. Its red head and accent tail are both 0.7 ringR long and 0.09 size wide
        // on each side.
        c.rotate(-tilt, cx, cy);
        float pointerLen = ringR * 0.7f;
        float pointerW = size * 0.09f;
        float tailLen = pointerLen;

        Paint pRed = createPaint();
        pRed.setColor(0xFFF44336);
        pRed.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(cx, cy - pointerLen);
        path.lineTo(cx + pointerW, cy);
        path.lineTo(cx - pointerW, cy);
        path.close();
        c.drawPath(path, pRed);

        Paint pDark = createPaint();
        pDark.setColor(accentColor);
        pDark.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(cx, cy + tailLen);
        path.lineTo(cx + pointerW, cy);
        path.lineTo(cx - pointerW, cy);
        path.close();
        c.drawPath(path, pDark);
        c.restore();

        if (badgeVisible) drawBellBadge(c, size);
        drawIcon(c, size);
        return bitmapLarge;
    }

    /**
     * Not rotated: the arrow's back edge is notched to the center (y 0.5) between the 0.68
     * corners, and the "N" baseline sits at 96% of the height.
     */
    public final Bitmap buildNorthIcon() {
        int size = scaled(48);
        Canvas c = smallCanvas(size);
        float cx = size / 2f;

        Paint arrow = createPaint();
        arrow.setColor(themeColor());
        arrow.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(cx, size * 0.08f);
        path.lineTo(size * 0.78f, size * 0.68f);
        path.lineTo(cx, size * 0.5f);
        path.lineTo(size * 0.22f, size * 0.68f);
        path.close();
        c.drawPath(path, arrow);

        Paint letter = createPaint();
        letter.setColor(accentColor);
        letter.setTextSize(size * 0.3f);
        letter.setTextAlign(Paint.Align.CENTER);
        letter.setTypeface(FontLoader.getBoldSans());
        c.drawText("N", cx, size * 0.96f, letter);

        return bitmapSmall;
    }

    public final Bitmap buildBearingIcon(float bearing) {
        int size = scaled(48);
        drawBearingArrow(smallCanvas(size), size, size, bearing);
        return bitmapSmall;
    }

    /**
     * When tilted3dAvailable is false it falls back to the small 2D icon. Otherwise a 48-sized
     * arrow is centered in the 72 canvas, leaving the corners free for the badge.
     */
    public final Bitmap buildBearingIcon3d(float bearing, boolean tilted3dAvailable) {
        if (!tilted3dAvailable) return buildBearingIcon(bearing);
        int size = scaled(72);
        Canvas c = largeCanvas(size);
        drawBearingArrow(c, size, scaled(48), bearing);
        draw3dBadge(c, size);
        return bitmapLarge;
    }

    /**
     * Rotates about (cx, cx), which is the center only because the canvas is square. drawSize
     * scales the arrow independently of the canvas: head and tail each extend 0.95 × 0.44 ×
     * drawSize, or 20.06 px at 48, with a half width of 6.72.
     */
    public final void drawBearingArrow(Canvas c, int size, float drawSize, float rotationDeg) {
        float cx = size / 2f;
        c.save();
        c.rotate(rotationDeg, cx, cx);
        float arrowHalfWidth = drawSize * 0.14f;
        float arrowLength = drawSize * 0.44f;

        Paint arrow = createPaint();
        arrow.setColor(themeColor());
        arrow.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(cx, cx - arrowLength * 0.95f);
        path.lineTo(cx + arrowHalfWidth, cx);
        path.lineTo(cx - arrowHalfWidth, cx);
        path.close();
        c.drawPath(path, arrow);

        Paint arrowTail = createPaint();
        arrowTail.setColor(accentColor);
        arrowTail.setStyle(Paint.Style.FILL);
        path.reset();
        path.moveTo(cx, cx + arrowLength * 0.95f);
        path.lineTo(cx + arrowHalfWidth, cx);
        path.lineTo(cx - arrowHalfWidth, cx);
        path.close();
        c.drawPath(path, arrowTail);
        c.restore();
    }

    /**
     * Top-left circle of radius 0.18 size. Text is centered vertically by offsetting the baseline
     * by half of descent+ascent, since ascent is negative.
     */
    public final void draw3dBadge(Canvas c, int size) {
        float badgeR = size * 0.18f;
        float offset = scaledF(1.0f);
        float centerX = badgeR + offset;
        float centerY = badgeR + offset;

        Paint outerFill = createPaint();
        outerFill.setColor(fillColor);
        outerFill.setStyle(Paint.Style.FILL);
        c.drawCircle(centerX, centerY, badgeR, outerFill);

        Paint outerStroke = createPaint();
        outerStroke.setColor(accentColor);
        outerStroke.setStyle(Paint.Style.STROKE);
        outerStroke.setStrokeWidth(scaledF(1.0f));
        c.drawCircle(centerX, centerY, badgeR, outerStroke);

        Paint text = createPaint();
        text.setColor(themeColor());
        text.setStyle(Paint.Style.FILL);
        text.setTypeface(FontLoader.getBoldSans());
        text.setTextSize(badgeR * 1.05f);
        text.setTextAlign(Paint.Align.CENTER);
        float baselineY = centerY - (text.descent() + text.ascent()) / 2f;
        c.drawText("3D", centerX, baselineY, text);
    }

    /**
     * Both choices occupy the top-right corner, so exactly one of them is drawn.
     */
    public final void drawIcon(Canvas c, int size) {
        if (altStyle) drawTopBadge(c, size);
        else drawPauseBadge(c, size);
    }

    /**
     * A filled circle with a small head circle above an oval. The oval is clipped to a band
     * between 0.05 and 0.62 badgeR below the center, and save/restore keeps that clip off later
     * drawing on the shared canvas.
     */
    public final void drawTopBadge(Canvas c, int size) {
        float badgeR = size * 0.18f;
        float offset = scaledF(1.0f);
        float centerX = size - badgeR - offset;
        float centerY = badgeR + offset;

        Paint ring = createPaint();
        ring.setColor(themeColor());
        ring.setStyle(Paint.Style.FILL);
        c.drawCircle(centerX, centerY, badgeR, ring);

        Paint stroke = createPaint();
        stroke.setColor(accentColor);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(scaledF(1.0f));
        c.drawCircle(centerX, centerY, badgeR, stroke);

        Paint figure = createPaint();
        figure.setColor(accentColor);
        figure.setStyle(Paint.Style.FILL);

        float headRadius = 0.26f * badgeR;
        float headCenterY = centerY - 0.28f * badgeR;
        c.drawCircle(centerX, headCenterY, headRadius, figure);

        c.save();
        float bodyTop = centerY + 0.05f * badgeR;
        float bodyBottom = centerY + 0.62f * badgeR;
        c.clipRect(centerX - badgeR, bodyTop, centerX + badgeR, bodyBottom);
        float bodyHalfWidth = 0.5f * badgeR;
        rect.set(
                centerX - bodyHalfWidth,
                centerY + 0.08f * badgeR,
                centerX + bodyHalfWidth,
                centerY + badgeR * 1.1f
        );
        c.drawOval(rect, figure);
        c.restore();
    }

    /**
     * Bottom-right badge: a rounded body, an upper half-arc (start 180, sweep 180) as the top, and
     * a small fill-colored dot in the body's middle.
     */
    public final void drawBellBadge(Canvas c, int size) {
        float badgeR = size * 0.18f;
        float cx = size - badgeR - scaledF(1.0f);
        float cy = size - badgeR - scaledF(1.0f);

        Paint ring = createPaint();
        ring.setColor(fillColor);
        ring.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, badgeR, ring);

        Paint ringStroke = createPaint();
        ringStroke.setColor(accentColor);
        ringStroke.setStyle(Paint.Style.STROKE);
        ringStroke.setStrokeWidth(scaledF(1.0f));
        c.drawCircle(cx, cy, badgeR, ringStroke);

        float bodyW = badgeR * 1.1f;
        float bodyH = badgeR * 0.85f;
        float bodyTop = cy - bodyH * 0.2f;

        Paint körP = createPaint();
        körP.setColor(accentColor);
        körP.setStyle(Paint.Style.FILL);
        rect.set(cx - bodyW / 2, bodyTop, cx + bodyW / 2, bodyTop + bodyH);
        c.drawRoundRect(rect, badgeR * 0.18f, badgeR * 0.18f, körP);

        float arcR = bodyW * 0.32f;
        Paint topP = createPaint();
        topP.setColor(accentColor);
        topP.setStyle(Paint.Style.STROKE);
        topP.setStrokeWidth(scaledF(1.4f));
        topP.setStrokeCap(Paint.Cap.ROUND);
        rect.set(cx - arcR, bodyTop - arcR, cx + arcR, bodyTop + arcR);
        c.drawArc(rect, 180f, 180f, false, topP);

        Paint clapP = createPaint();
        clapP.setColor(fillColor);
        clapP.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, bodyTop + bodyH * 0.5f, bodyW * 0.1f, clapP);
    }

    /**
     * Two rounded bars centered on a top-right circle. At size 72 with badgeR 12.96, each bar is
     * 3.37 wide and 12.31 tall with a 3.89 gap.
     */
    public final void drawPauseBadge(Canvas c, int size) {
        float badgeR = size * 0.18f;
        float cx = size - badgeR - scaledF(1.0f);
        float cy = badgeR + scaledF(1.0f);

        Paint ring = createPaint();
        ring.setColor(fillColor);
        ring.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, badgeR, ring);

        Paint ringStroke = createPaint();
        ringStroke.setColor(accentColor);
        ringStroke.setStyle(Paint.Style.STROKE);
        ringStroke.setStrokeWidth(scaledF(1.0f));
        c.drawCircle(cx, cy, badgeR, ringStroke);

        Paint bar = createPaint();
        bar.setColor(accentColor);
        bar.setStyle(Paint.Style.FILL);

        float bW = badgeR * 0.26f;
        float bH = badgeR * 0.95f;
        float bGap = badgeR * 0.3f;
        float bTop = cy - bH / 2;
        float bBottom = cy + bH / 2;

        rect.set(cx - bGap / 2 - bW, bTop, cx - bGap / 2, bBottom);
        c.drawRoundRect(rect, bW * 0.5f, bW * 0.5f, bar);

        rect.set(cx + bGap / 2, bTop, cx + bGap / 2 + bW, bBottom);
        c.drawRoundRect(rect, bW * 0.5f, bW * 0.5f, bar);
    }

    /**
     * Reallocates only when the requested size changes, for example after a display scale change;
     * otherwise it erases to transparent so the previous icon does not show through. Every
     * rotation on this reused canvas is wrapped in save/restore, so no transform carries over.
     */
    private Canvas smallCanvas(int size) {
        if (bitmapSmall == null || bitmapSmall.getWidth() != size) {
            bitmapSmall = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvasSmall = new Canvas(bitmapSmall);
        } else {
            bitmapSmall.eraseColor(Color.TRANSPARENT);
        }
        return canvasSmall;
    }

    public final Canvas largeCanvas(int size) {
        if (bitmapLarge == null || bitmapLarge.getWidth() != size) {
            bitmapLarge = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvasLarge = new Canvas(bitmapLarge);
        } else {
            bitmapLarge.eraseColor(Color.TRANSPARENT);
        }
        return canvasLarge;
    }

}
