/*
 * Builds a horizontal row of map control buttons and keeps their look in step with state that
 * callers push in. The constructor calls rebuildButtons, which empties rootLayout and recreates
 * the primary button (with a bottom bar, alert badge and status dot), the compass, layers and main
 * buttons, and, in landscape only, a divider and a chevron with an offline dot. Most icons are
 * drawn at runtime into 32dp bitmaps using the cached theme colors. Each setter first stores its
 * value in a public field and then updates whichever views exist, so reset() can rebuild every
 * view and replay that stored state. Clicks go to an optional ToolbarListener, and a pulse
 * animation on the primary button is started and stopped as that button is attached to and
 * detached from the window.
 */
package com.renvaren.dmdplayground.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.map.offline.BadgeViews;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.ArrayList;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Implements Resettable so that reset() can recreate every child view from the cached flags and
 * colors held in the fields below.
 */
public class MapToolbar implements Resettable {
    /**
     * Used for every view, dimension conversion and resource lookup, and for reading the current
     * orientation on each rebuild.
     */
    public final Context context;
    /**
     * The single container handed out by getView; rebuilds only remove and re-add its children, so
     * this instance stays valid for the lifetime of the object.
     */
    public final LinearLayout rootLayout;

    // Buttons
    public ImageButton locateButton;
    public ImageButton compassButton;
    public ImageButton modeButton;
    public ImageButton layersButton;
    public ImageButton chevronButton;

    /**
     * After each rebuild this refers to the same button as locateButton; the pulse animation and
     * attachListener are tied to it.
     */
    public ImageButton primaryButton;

    /**
     * Non-null only while a pulse is running; stopPulseAnimation cancels it and sets it back to
     * null.
     */
    public AnimatorSet pulseAnimator;

    public ImageButton trafficButton;
    public View modeIndicator;
    public View layersIndicator;
    public View trafficIndicator;
    /**
     * Bar under modeButton; its color comes from badgeColor through updateBadgeBackground, and its
     * visibility from badgeVisible.
     */
    public View colorBar;
    public View zoomIndicator;
    public View poiIndicator;
    /**
     * "!" badge in the primary button's top-right corner; hidden with GONE until
     * setAlertVisible(true) is called.
     */
    public View alertBadge;
    /**
     * Dot in the primary button's top-left corner; it has no background until setStatusLevel gives
     * it a red or orange oval.
     */
    public View statusDot;
    /**
     * Read by updateStatusIcon: 1 draws a highlight-colored dot, 2 draws an orange dot or count
     * pill, and any other value draws the plain outline.
     */
    public int status = 0;
    public int statusCount = 0;
    public boolean trafficEnabled = false;
    public boolean tiltEnabled = false;
    public boolean locateActive = false;
    public boolean layersActive = false;
    public boolean poiActive = false;
    public boolean zoomActive = false;
    public boolean alertVisible = false;
    /**
     * Only 1 (red) and 2 (orange) show statusDot; every other value hides it.
     */
    public int statusLevel = 0;
    public View offlineIndicator;
    public boolean offlineActive = false;

    /**
     * The wanted pulse state, which is kept even while the button is detached, so the pulse can
     * resume when the button is attached to the window again.
     */
    public boolean pulsePending = false;

    /**
     * startPulseAnimation does nothing for a button that is not attached, so the attach callback
     * is what actually starts a pending pulse; detaching cancels the animators, which also drops
     * their hold on the button.
     */
    public final View.OnAttachStateChangeListener attachListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (pulsePending) startPulseAnimation();
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopPulseAnimation();
                }
            };


    /**
     * createMainIcon checks customIcon first, so this name is only drawn while customIcon is
     * false.
     */
    public String iconName = null; // null = default star

    /**
     * Each callback runs from a click lambda in rebuildButtons, and only when listener is
     * non-null: onModeClick from locateButton, onCompassClick, onLayersClick, onToggleClick and
     * onLongClick from modeButton, and onExpandClick from the landscape-only chevron.
     */
    public interface ToolbarListener {
        void onModeClick();
        void onToggleClick();
        void onLongClick();
        void onLayersClick();
        void onCompassClick();
        void onExpandClick();
    }

    /**
     * The lambdas read this field at click time, so setting it after the buttons are built works
     * without a rebuild; while it is null, clicks are ignored.
     */
    public ToolbarListener listener;

    // Cached colors
    public int iconColor;
    public int dividerColor;
    public int highlightColor;

    // --- Dimension helpers ---

    private float dpToPxFloat(float dp) {
        // Float variant for stroke widths and corner radii, where rounding to whole pixels would
        // make thin strokes uneven.
        return DisplayUtils.scaleDimen(context, dp);
    }

    private int dpToPx(int dp) {
        return DisplayUtils.scaleDimenInt(context, dp);
    }

    /**
     * The root gets FrameLayout params that fill the parent, and it is built at once so getView
     * returns a populated row straight after construction.
     */
    public MapToolbar(Context context) {
        this.context = context;
        this.rootLayout = new LinearLayout(context);

        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rebuildButtons();
    }

    // --- Color loading ---

    private void loadColors() {
        // Each color pairs a fixed ARGB fallback with the matching theme color; which of the two
        // is used is decided inside ThemeManager.resolveColor.
        iconColor = ThemeManager.resolveColor(
                0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        dividerColor = ThemeManager.resolveColor(
                0x40FFFFFF, ThemeManager.getDisabledColor());
        highlightColor = ThemeManager.resolveColor(
                0xFF00B4FF, ThemeManager.getPrimaryColor());
    }

    // --- Build ---

    private void rebuildButtons() {
        // Colors must be loaded before any create* call below, because every icon and indicator
        // reads iconColor, dividerColor or highlightColor.
        loadColors();

        LinearLayout root = rootLayout;
        // The old primary button is about to be discarded, so its pulse is stopped and
        // attachListener is removed first; otherwise the listener would stay registered on a
        // button no longer in use.
        if (primaryButton != null) {
            stopPulseAnimation();
            primaryButton.removeOnAttachStateChangeListener(attachListener);
        }
        root.removeAllViews();
        // Chevron and offline dot are only recreated in landscape; clearing them here leaves them
        // null in portrait, so setPoiActive and the other setters skip them.
        locateButton = null;
        zoomIndicator = null;
        chevronButton = null;
        offlineIndicator = null;
        alertBadge = null;
        statusDot = null;

        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        root.setPadding(dpToPx(8), 0, dpToPx(8), 0);

        // Orientation is read again on every rebuild, so calling reset() after a configuration
        // change switches between the portrait and landscape layouts.
        boolean isPortrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        // ===== Primary button with badges =====
        locateButton = primaryButton = createButton(createArrowIcon());
        locateButton.setOnClickListener(v -> {
            if (listener != null) listener.onModeClick();
        });
        DisplayUtils.attachPressFeedback(locateButton);

        zoomIndicator = createIndicator();
        alertBadge = createAlertBadge();
        statusDot = createDot();

        // Argument order matters: zoomIndicator becomes the bottom bar, alertBadge goes in the
        // top-right corner and statusDot in the top-left corner.
        root.addView(wrapWithBadges(locateButton, zoomIndicator, alertBadge, statusDot));

        // Registered after the button has been added, so any later attach or detach of the button
        // starts or stops the pulse according to pulsePending.
        primaryButton.addOnAttachStateChangeListener(attachListener);
        if (pulsePending) startPulseAnimation();

        // ===== Compass =====
        compassButton = createButton(createLocateIcon());
        compassButton.setOnClickListener(v -> {
            if (listener != null) listener.onCompassClick();
        });
        DisplayUtils.attachPressFeedback(compassButton);
        modeIndicator = createIndicator();
        root.addView(wrapWithIndicator(compassButton, modeIndicator));

        // ===== Layers =====
        layersButton = createButton(createTintedIcon());
        layersButton.setOnClickListener(v -> {
            if (listener != null) listener.onLayersClick();
        });
        DisplayUtils.attachPressFeedback(layersButton);
        layersIndicator = createIndicator();
        root.addView(wrapWithIndicator(layersButton, layersIndicator));

        // ===== Main button =====
        modeButton = createButton(createMainIcon());
        modeButton.setOnClickListener(v -> {
            if (listener != null) listener.onToggleClick();
        });
        // Returns true only when a listener handled the long press; with no listener it returns
        // false and leaves the long press unconsumed.
        modeButton.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongClick();
                return true;
            }
            return false;
        });
        DisplayUtils.attachPressFeedback(modeButton);
        // The background is set before the bar is added, and badgeVisible is replayed here,
        // because reset() never calls setBadge and would otherwise lose both.
        colorBar = createIndicator();
        updateBadgeBackground();
        root.addView(wrapWithIndicator(modeButton, colorBar));
        if (badgeVisible) animateVisibility(colorBar, true);

        // Landscape only: the divider and chevron are added, and the chevron keeps its 48dp size
        // but gets 8dp side margins in place of a wrapper cell.
        if (!isPortrait) {
            // ===== Divider =====
            root.addView(createDivider());

            // ===== Expand chevron (landscape only) =====
            chevronButton = createButton(createChevronIcon());
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    dpToPx(48), dpToPx(48));
            chevronParams.setMargins(dpToPx(8), 0, dpToPx(8), 0);
            chevronButton.setLayoutParams(chevronParams);
            chevronButton.setOnClickListener(v -> {
                if (listener != null) listener.onExpandClick();
            });
            DisplayUtils.attachPressFeedback(chevronButton);
            // The offline dot is laid over a corner of the chevron, and its visibility is restored
            // from offlineActive so a rebuild keeps it.
            offlineIndicator = BadgeViews.createDot(context);
            root.addView(BadgeViews.overlayCornerBadge(chevronButton, offlineIndicator, dpToPx(3)));
            BadgeViews.setVisible(offlineIndicator, offlineActive);
        }
    }

    /**
     * Draws an upward-pointing open chevron with rounded ends. For size 100 the points are
     * (18,55), (50,35) and (82,55): halfW = 32 either side of the center, rising 20 px to the
     * apex.
     */
    private Drawable createChevronIcon() {
        int size = dpToPx(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPxFloat(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float halfW = size * 0.32f;
        float yTop = size * 0.35f;
        float yBot = size * 0.55f;

        Path chevron = new Path();
        chevron.moveTo(cx - halfW, yBot);
        chevron.lineTo(cx, yTop);
        chevron.lineTo(cx + halfW, yBot);
        canvas.drawPath(chevron, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    // --- Wrapping ---

    private View wrapWithIndicator(ImageButton button, View indicator) {
        return wrapWithBadges(button, indicator, null, null);
    }

    // --- Button icon factories ---

    private Drawable createCircleIcon() {
        int size = dpToPx(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float c = size / 2f;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(highlightColor);
        fill.setStyle(Paint.Style.FILL);
        canvas.drawCircle(c, c, size * 0.42f, fill);

        Paint x = new Paint(Paint.ANTI_ALIAS_FLAG);
        x.setColor(iconColor);
        x.setStyle(Paint.Style.STROKE);
        x.setStrokeWidth(dpToPxFloat(2.5f));
        x.setStrokeCap(Paint.Cap.ROUND);
        float d = size * 0.2f;
        canvas.drawLine(c - d, c - d, c + d, c + d, x);
        canvas.drawLine(c + d, c - d, c - d, c + d, x);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Each button is 48dp square with no background and 6dp padding, so FIT_CENTER scales the 32dp
     * bitmap into the remaining 36dp area.
     */
    private ImageButton createButton(Drawable icon) {
        ImageButton btn = new ImageButton(context);
        int size = dpToPx(48);
        btn.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        btn.setImageDrawable(icon);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btn.setBackground(null);
        btn.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        return btn;
    }

    /**
     * A 1dp by 32dp vertical line with 6dp margins, only used in landscape between the main button
     * and the chevron.
     */
    private View createDivider() {
        View div = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(1), dpToPx(32));
        params.setMargins(dpToPx(6), 0, dpToPx(6), 0);
        div.setLayoutParams(params);
        div.setBackgroundColor(dividerColor);
        return div;
    }

    /**
     * The 32dp by 3dp bar gets a corner radius of half its height, so its ends are fully round; it
     * starts INVISIBLE, the same state animateVisibility leaves after hiding.
     */
    private View createIndicator() {
        View bar = new View(context);
        bar.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), dpToPx(3)));
        GradientDrawable indicatorShape = new GradientDrawable();
        indicatorShape.setColor(highlightColor);
        indicatorShape.setCornerRadius(dpToPx(3) / 2f);
        bar.setBackground(indicatorShape);
        bar.setVisibility(View.INVISIBLE);
        return bar;
    }

    /**
     * Draws a seven-point closed outline shaped like a lightning bolt. Coordinates are fractions
     * of size, so for size 100 it runs (58,12) → (22,56) → (46,56) → (40,88) → (78,42) → (54,42) →
     * (62,12) and closes back to the start.
     */
    public final Drawable createArrowIcon() {
        int size = dpToPx(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPxFloat(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        Path arrow = new Path();
        arrow.moveTo(0.58f * size, 0.12f * size);
        arrow.lineTo(0.22f * size, 0.56f * size);
        arrow.lineTo(0.46f * size, 0.56f * size);
        arrow.lineTo(0.4f * size, 0.88f * size);
        arrow.lineTo(0.78f * size, 0.42f * size);
        arrow.lineTo(0.54f * size, 0.42f * size);
        arrow.lineTo(0.62f * size, 0.12f * size);
        arrow.close();
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * The FrameLayout params only carry the 14dp size: addIndicator copies their width and height
     * into new corner-pinned params. The text size goes through DisplayUtils.applyScale and font
     * padding is turned off so the "!" sits centered in the small oval.
     */
    public final View createAlertBadge() {
        TextView badge = new TextView(context);
        int size = dpToPx(14);
        badge.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        badge.setText("!");
        badge.setTextColor(0xFF1A1A1A);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(10f));
        badge.setTypeface(FontLoader.getBoldSans());
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setPadding(0, 0, 0, 0);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(ThemeManager.getAccentYellow());
        bg.setStroke(dpToPx(1), 0xFF000000);
        badge.setBackground(bg);
        badge.setVisibility(View.GONE);
        return badge;
    }

    /**
     * A bare 10dp view, GONE by default; setStatusLevel supplies its colored oval background.
     */
    public final View createDot() {
        View dot = new View(context);
        int size = dpToPx(10);
        dot.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        dot.setVisibility(View.GONE);
        return dot;
    }

    /**
     * Draws a map pin: lines from the bottom tip meet the circle where they touch it, then an arc
     * goes round the top. Trace for size 100: cy = 38, r = 26, bottom = 88, dy = 50, f =
     * acos(26/50) ≈ 58.7°, so the arc starts at 148.7° at about (27.8, 51.5) and sweeps 242.7°,
     * ending at the mirrored point (72.2, 51.5).
     */
    public final Drawable createLocateIcon() {
        int size = dpToPx(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size * 0.5f;
        float cy = size * 0.38f;
        float r = size * 0.26f;

        float bottom = size * 0.88f;
        float dy = bottom - cy;
        // acos needs r/dy ≤ 1, meaning the tip must lie outside the circle; with these fractions
        // dy = 0.5·size and r = 0.26·size, so this always holds.
        float f = (float) Math.toDegrees(Math.acos(r / dy));
        float startDeg = 90f + f;
        float sweepDeg = 360f - f * 2f;
        float leftX = cx + r * (float) Math.cos(Math.toRadians(startDeg));
        float leftY = cy + r * (float) Math.sin(Math.toRadians(startDeg));

        Path teardrop = new Path();
        teardrop.moveTo(cx, bottom);
        teardrop.lineTo(leftX, leftY);
        teardrop.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), startDeg, sweepDeg);
        teardrop.close();
        canvas.drawPath(teardrop, paint);
        // Drawn with the same stroke paint, so the inner circle is an outlined ring rather than a
        // filled dot.
        canvas.drawCircle(cx, cy, size * 0.10f, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Draws a five-pointed star outline from ten vertices, alternating outer (0.38·size) and inner
     * (0.16·size) radii every 36°. The first vertex is at −90°, which is straight up in canvas
     * coordinates; CornerPathEffect then rounds the sharp corners.
     */
    public final Drawable createStarIcon() {
        int size = dpToPx(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPxFloat(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setPathEffect(new CornerPathEffect(dpToPxFloat(1.5f)));

        float cx = size / 2f, cy = size / 2f;
        float outer = size * 0.38f, inner = size * 0.16f;
        Path star = new Path();

        for (int i = 0; i < 10; i++) {
            double angle = Math.toRadians(i * 36 - 90);
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + r * (float) Math.cos(angle);
            float y = cy + r * (float) Math.sin(angle);
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        canvas.drawPath(star, paint);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Priority order: customIcon gives the circle icon, then a non-null iconName gives a named
     * icon, otherwise the star is drawn.
     */
    public final Drawable createMainIcon() {
        if (customIcon) return createCircleIcon();
        if (iconName != null) return createNamedIcon(iconName);
        return createStarIcon();
    }

    /**
     * Draws a six-tooth outline plus a centered ring. Each spoke puts a tooth 30° wide on outerR
     * and then drops to innerR for the 30° gap. For i = 0 the spoke is at −90°: the path goes
     * outer −105° → outer −75° → inner −75° → inner −45°, and i = 1 continues from outer −45°.
     */
    public final void drawHexagon(Canvas canvas, int size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPxFloat(2f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setPathEffect(new CornerPathEffect(dpToPxFloat(2.5f)));

        float cx = size / 2f;
        float cy = size / 2f;
        float outerR = size * 0.38f;
        float innerR = size * 0.2533f;
        float holeR  = size * 0.1176f;

        Path hex = new Path();
        for (int i = 0; i < 6; i++) {
            double angle = (Math.PI / 3.0) * i - Math.PI / 2.0;
            double a0 = angle - Math.PI / 12.0;
            float x0 = cx + outerR * (float) Math.cos(a0);
            float y0 = cy + outerR * (float) Math.sin(a0);
            double a1 = angle + Math.PI / 12.0;
            float x1 = cx + outerR * (float) Math.cos(a1);
            float y1 = cy + outerR * (float) Math.sin(a1);
            float x2 = cx + innerR * (float) Math.cos(a1);
            float y2 = cy + innerR * (float) Math.sin(a1);
            double a2 = (Math.PI / 3.0) * (i + 1) - Math.PI / 2.0 - Math.PI / 12.0;
            float x3 = cx + innerR * (float) Math.cos(a2);
            float y3 = cy + innerR * (float) Math.sin(a2);

            if (i == 0) hex.moveTo(x0, y0);
            else hex.lineTo(x0, y0);
            hex.lineTo(x1, y1);
            hex.lineTo(x2, y2);
            hex.lineTo(x3, y3);
        }
        hex.close();
        canvas.drawPath(hex, paint);

        // Copies the stroke paint and drops the corner effect, so the center is a stroked circle
        // of radius 0.1176·size, not a filled disc.
        Paint dotFill = new Paint(paint);
        dotFill.setPathEffect(null);
        canvas.drawCircle(cx, cy, holeR, dotFill);
    }

    /**
     * Subtracts a second circle offset up and to the right (center +0.45r, −0.3r, radius 0.85r)
     * from the full circle with Path.op, leaving a crescent toward the lower left; the paint
     * passed in decides whether it is filled or outlined.
     */
    public final void drawCrescent(Canvas canvas, Paint paint, float cx, float cy, float r) {
        Path p = new Path();
        p.addCircle(cx, cy, r, Path.Direction.CW);
        Path notch = new Path();
        notch.addCircle(cx + r * 0.45f, cy - r * 0.3f, r * 0.85f, Path.Direction.CW);
        p.op(notch, Path.Op.DIFFERENCE);
        canvas.drawPath(p, paint);
    }

    /**
     * Draws an oval above a rounded rectangle: the oval spans 0.68r wide from cy−r to cy−0.32r,
     * and the body spans 1.1r wide from cy−0.22r to cy+0.72r. The paint decides fill, stroke or
     * cut-out.
     */
    public final void drawCloud(Canvas canvas, Paint paint, float cx, float cy, float r) {
        canvas.drawOval(new RectF(cx - r * 0.34f, cy - r * 1.0f, cx + r * 0.34f, cy - r * 0.32f), paint);
        canvas.drawRoundRect(new RectF(cx - r * 0.55f, cy - r * 0.22f, cx + r * 0.55f, cy + r * 0.72f),
                r * 0.3f, r * 0.3f, paint);
    }

    /**
     * A disc of radius 0.52r plus eight rays every 45°, each running from 0.72r to r, so the rays
     * stand clear of the disc.
     */
    public final void drawSun(Canvas canvas, Paint paint, float cx, float cy, float r) {
        canvas.drawCircle(cx, cy, r * 0.52f, paint);
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 45);
            float ca = (float) Math.cos(a);
            float sa = (float) Math.sin(a);
            canvas.drawLine(cx + ca * 0.72f * r, cy + 0.72f * sa * r,
                    cx + ca * r, cy + sa * r, paint);
        }
    }

    /**
     * Always returns the same rootLayout, so the host adds it once and rebuilds show up inside it.
     */
    public View getView() {
        return rootLayout;
    }

    /**
     * Maps a name to a hand-drawn 32dp icon, using p for outlines and pf for solid parts. The
     * switch on a String throws NullPointerException for null, so callers must pass a non-null
     * name, as createMainIcon does. Any name not listed falls back to the star.
     */
    public Drawable createNamedIcon(String iconName) {
        int size = dpToPx(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(iconColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dpToPxFloat(1.8f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        pf.setColor(iconColor);
        pf.setStyle(Paint.Style.FILL);

        // All coordinates below are fractions of size, so each icon scales with the
        // density-adjusted bitmap size.
        switch (iconName) {
            case "view_discover": {
                float cx = size / 2f, cy = size / 2f, r = size * 0.36f;
                c.drawCircle(cx, cy, r, p);
                // compass needle fill
                Path d = new Path();
                d.moveTo(size * 0.64f, size * 0.36f);
                d.lineTo(size * 0.55f, size * 0.55f);
                d.lineTo(size * 0.36f, size * 0.64f);
                d.lineTo(size * 0.45f, size * 0.45f);
                d.close();
                c.drawPath(d, pf);
                break;
            }
            case "view_rider_report": {
                Path warn = new Path();
                float cx = size * 0.5f, top = size * 0.14f, bot = size * 0.84f;
                warn.moveTo(cx, top);
                warn.lineTo(size * 0.9f, bot);
                warn.lineTo(size * 0.1f, bot);
                warn.close();
                c.drawPath(warn, p);
                c.drawLine(cx, size * 0.4f, cx, size * 0.6f, p);
                c.drawPoint(cx, size * 0.72f, p);
                break;
            }
            case "view_groups": {
                // Three overlapping filled figures; the center one is larger and sits slightly
                // higher, and because all three use the fill paint their overlaps merge into one
                // shape.
                drawCloud(c, pf, size * 0.26f, size * 0.6f, size * 0.24f);
                drawCloud(c, pf, size * 0.74f, size * 0.6f, size * 0.24f);
                drawCloud(c, pf, size * 0.5f, size * 0.56f, size * 0.30f);
                break;
            }
            case "view_map_settings": {
                drawHexagon(c, size, iconColor);
                break;
            }
            case "view_trip_share": {
                float cx = size * 0.5f, cy = size * 0.62f;
                c.drawCircle(cx, cy, size * 0.07f, pf);
                float[] radii = {size * 0.20f, size * 0.33f};
                for (float rr : radii) {
                    // Arcs start at 210° and sweep 120°, ending at 330°, so both curves sit above
                    // the dot, centered on straight up.
                    c.drawArc(new RectF(cx - rr, cy - rr, cx + rr, cy + rr), 210, 120, false, p);
                }
                break;
            }
            case "tg_quick_save": {
                float cx = size * 0.5f, cy = size * 0.40f;
                c.drawCircle(cx, cy, size * 0.22f, p);
                c.drawLine(cx, size * 0.62f, cx, size * 0.88f, p);
                c.drawLine(size * 0.42f, cy, size * 0.58f, cy, p);
                c.drawLine(cx, size * 0.32f, cx, size * 0.48f, p);
                break;
            }
            case "view_hub_root": {
                RectF fh = new RectF(size * 0.1f, size * 0.14f, size * 0.46f, size * 0.34f);
                c.drawRoundRect(fh, size * 0.06f, size * 0.06f, pf);
                RectF fb = new RectF(size * 0.1f, size * 0.26f, size * 0.9f, size * 0.86f);
                c.drawRoundRect(fb, size * 0.08f, size * 0.08f, pf);

                // CLEAR sets the pixels it covers to fully transparent in the ARGB_8888 bitmap, so
                // the figures become see-through holes in the filled folder.
                Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
                clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                clear.setStyle(Paint.Style.FILL);
                // three cut-out figures: left, right and center
                drawCloud(c, clear, size * 0.32f, size * 0.68f, size * 0.17f);
                drawCloud(c, clear, size * 0.68f, size * 0.68f, size * 0.17f);
                drawCloud(c, clear, size * 0.5f, size * 0.66f, size * 0.21f);
                break;
            }
            case "view_hub_gpx": {
                RectF fh = new RectF(size * 0.1f, size * 0.14f, size * 0.46f, size * 0.34f);
                c.drawRoundRect(fh, size * 0.06f, size * 0.06f, pf);
                RectF fb = new RectF(size * 0.1f, size * 0.26f, size * 0.9f, size * 0.86f);
                c.drawRoundRect(fb, size * 0.08f, size * 0.08f, pf);
                // punch out shapes from the folder body
                Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
                clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                clear.setStyle(Paint.Style.FILL);
                c.drawRoundRect(new RectF(size * 0.26f, size * 0.56f, size * 0.76f, size * 0.7f),
                        size * 0.08f, size * 0.08f, clear);
                c.drawCircle(size * 0.44f, size * 0.52f, size * 0.1f, clear);
                c.drawCircle(size * 0.6f, size * 0.5f, size * 0.12f, clear);
                break;
            }
            case "view_planner": {
                Path route = new Path();
                route.moveTo(size * 0.18f, size * 0.78f);
                route.cubicTo(size * 0.42f, size * 0.78f, size * 0.34f, size * 0.4f, size * 0.58f, size * 0.34f);
                route.quadTo(size * 0.74f, size * 0.3f, size * 0.8f, size * 0.22f);
                c.drawPath(route, p);
                c.drawCircle(size * 0.18f, size * 0.78f, size * 0.09f, pf);
                c.drawCircle(size * 0.82f, size * 0.2f, size * 0.09f, pf);
                break;
            }
            case "tg_map_theme": {
                // The theme is checked when the icon is drawn, so the icon only follows a theme
                // change after updateMainIcon or reset() runs again; dark shows a filled crescent,
                // light an outlined sun.
                if (ThemeManager.isDark()) {
                    drawCrescent(c, pf, size * 0.5f, size * 0.5f, size * 0.34f);
                } else {
                    drawSun(c, p, size * 0.5f, size * 0.5f, size * 0.36f);
                }
                break;
            }
            case "tg_satellite": {
                float cx = size * 0.5f, cy = size * 0.5f, r = size * 0.34f;
                c.drawCircle(cx, cy, r, p);
                c.drawOval(new RectF(size * 0.34f, size * 0.16f, size * 0.66f, size * 0.84f), p);
                c.drawLine(size * 0.16f, cy, size * 0.84f, cy, p);
                break;
            }
            case "tg_cameras": {
                RectF body = new RectF(size * 0.12f, size * 0.30f, size * 0.74f, size * 0.72f);
                c.drawRoundRect(body, size * 0.06f, size * 0.06f, p);
                Path vf = new Path();
                vf.moveTo(size * 0.74f, size * 0.42f);
                vf.lineTo(size * 0.9f, size * 0.32f);
                vf.lineTo(size * 0.9f, size * 0.7f);
                vf.lineTo(size * 0.74f, size * 0.6f);
                c.drawPath(vf, p);
                c.drawCircle(size * 0.42f, size * 0.51f, size * 0.10f, p);
                break;
            }
            case "tg_overlays": {
                RectF a = new RectF(size * 0.14f, size * 0.14f, size * 0.66f, size * 0.66f);
                c.drawRoundRect(a, size * 0.05f, size * 0.05f, p);
                RectF b = new RectF(size * 0.34f, size * 0.34f, size * 0.86f, size * 0.86f);
                c.drawRoundRect(b, size * 0.05f, size * 0.05f, p);
                break;
            }
            case "tg_auto_zoom": {
                float cx = size * 0.42f, cy = size * 0.42f, r = size * 0.24f;
                c.drawCircle(cx, cy, r, p);
                c.drawLine(size * 0.6f, size * 0.6f, size * 0.84f, size * 0.84f, p);
                c.drawLine(size * 0.32f, cy, size * 0.52f, cy, p);
                c.drawLine(cx, size * 0.32f, cx, size * 0.52f, p);
                break;
            }
            case "tg_auto_poi": {
                float cx = size * 0.42f;
                c.drawCircle(cx, size * 0.40f, size * 0.2f, p);
                c.drawLine(cx, size * 0.60f, cx, size * 0.88f, p);
                // The arc runs from −60° to 30° in canvas angles, curving round the upper right of
                // the pin.
                c.drawArc(new RectF(size * 0.56f, size * 0.1f, size * 0.92f, size * 0.46f),
                        -60, 90, false, p);
                break;
            }
            case "tg_precipitation": {
                Path drop = new Path();
                float topX = size * 0.5f, topY = size * 0.12f;
                drop.moveTo(topX, topY);
                drop.cubicTo(size * 0.24f, size * 0.46f, size * 0.26f, size * 0.66f, size * 0.36f, size * 0.76f);
                drop.cubicTo(size * 0.44f, size * 0.84f, size * 0.56f, size * 0.84f, size * 0.64f, size * 0.76f);
                drop.cubicTo(size * 0.74f, size * 0.66f, size * 0.76f, size * 0.46f, topX, topY);
                drop.close();
                c.drawPath(drop, p);
                break;
            }
            // Both names fall through to one icon: an outlined ring with a filled inner disc.
            case "tg_recorder":
            case "view_recorder": {
                // filled circle on ring
                float cx = size * 0.5f, cy = size * 0.5f;
                c.drawCircle(cx, cy, size * 0.34f, p);
                c.drawCircle(cx, cy, size * 0.15f, pf);
                break;
            }
            case "view_second_map": {
                RectF frame = new RectF(size * 0.12f, size * 0.2f, size * 0.88f, size * 0.8f);
                c.drawRoundRect(frame, size * 0.07f, size * 0.07f, p);
                c.drawLine(size * 0.52f, size * 0.2f, size * 0.52f, size * 0.8f, p);
                Path arrow = new Path();
                arrow.moveTo(size * 0.7f, size * 0.34f);
                arrow.lineTo(size * 0.8f, size * 0.64f);
                arrow.lineTo(size * 0.7f, size * 0.57f);
                arrow.lineTo(size * 0.6f, size * 0.64f);
                arrow.close();
                c.drawPath(arrow, pf);
                break;
            }
            case "tg_ui_theme": {
                RectF frame = new RectF(size * 0.12f, size * 0.14f, size * 0.88f, size * 0.86f);
                c.drawRoundRect(frame, size * 0.08f, size * 0.08f, p);
                c.drawLine(size * 0.2f, size * 0.7f, size * 0.8f, size * 0.7f, p);
                // The opposite pairing to tg_map_theme: a dark theme shows the outlined sun and a
                // light theme the filled crescent.
                if (ThemeManager.isDark()) {
                    drawSun(c, p, size * 0.5f, size * 0.42f, size * 0.17f);
                } else {
                    drawCrescent(c, pf, size * 0.5f, size * 0.42f, size * 0.16f);
                }
                break;
            }
            case "view_improve_map": {
                c.drawLine(size * 0.16f, size * 0.88f, size * 0.34f, size * 0.14f, p);
                c.drawLine(size * 0.6f, size * 0.88f, size * 0.48f, size * 0.14f, p);
                c.drawLine(size * 0.4f, size * 0.78f, size * 0.4f, size * 0.66f, p);
                c.drawLine(size * 0.4f, size * 0.5f, size * 0.4f, size * 0.42f, p);
                c.drawLine(size * 0.62f, size * 0.64f, size * 0.88f, size * 0.38f, p);
                c.drawLine(size * 0.62f, size * 0.64f, size * 0.58f, size * 0.72f, p);
                break;
            }
            // Returns straight away with the star, so the bitmap allocated at the top of this
            // method is not used.
            default: {
                // Fallback
                return createStarIcon();
            }
        }
        return new BitmapDrawable(context.getResources(), bmp);
    }

    public boolean isLayersActive() { return layersActive; }

    public boolean isZoomActive() { return zoomActive; }

    public boolean isLocateActive() { return locateActive; }

    public boolean isPoiActive() { return poiActive; }

    public final boolean isTrafficEnabled() { return trafficEnabled; }

    /**
     * Delegates to reset(), so this is a full rebuild rather than a lighter refresh.
     */
    public void reapply() {
        reset();
    }

    /**
     * Redraws only modeButton's icon, for changes to customIcon or iconName that need no rebuild.
     */
    public void updateMainIcon() {
        if (modeButton != null) {
            modeButton.setImageDrawable(createMainIcon());
        }
    }

    /**
     * Swaps the layers icon between the circle icon and the tinted resource, and shows or hides
     * the bar under the button; createTintedIcon may return null, which leaves the button without
     * an image.
     */
    public void setLayersActive(boolean active) {
        layersActive = active;
        animateVisibility(layersIndicator, active);
        if (layersButton != null) {
            layersButton.setImageDrawable(active
                    ? createCircleIcon() : createTintedIcon());
        }
    }

    /**
     * Only stores the flag; nothing in this class reads it apart from reset() replaying it.
     */
    public void setTiltEnabled(boolean enabled) {
        this.tiltEnabled = enabled;
    }

    /**
     * Returns early when the state is unchanged, and otherwise always stops before starting. If
     * the button is not attached yet, startPulseAnimation returns without animating, but
     * pulsePending stays true so attachListener starts the pulse later.
     */
    public void setPulseEnabled(boolean enabled) {
        if (primaryButton == null || enabled == pulsePending) return;
        pulsePending = enabled;
        stopPulseAnimation();
        if (enabled) startPulseAnimation();
    }

    /**
     * Switches the badge between VISIBLE and GONE at once, without the fade that the bars get.
     */
    public void setAlertVisible(boolean visible) {
        this.alertVisible = visible;
        if (alertBadge != null) {
            alertBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When traffic is turned off, the traffic button returns to the icon for the cached status, so
     * any status updates made while traffic was on show up at that point.
     */
    public void setTrafficEnabled(boolean enabled) {
        animateVisibility(trafficIndicator, enabled);
        this.trafficEnabled = enabled;
        if (trafficButton != null) {
            if (enabled) {
                trafficButton.setImageDrawable(createCircleIcon());
            } else {
                updateStatusIcon();
            }
        }
    }

    /**
     * Count 0 means status 2 is drawn as a plain orange dot rather than a numbered pill (see
     * createCountIcon).
     */
    public void setStatus(int level) {
        setStatusWithCount(level, 0);
    }

    public void setStatusWithCount(int level, int count) {
        // Redraws only when the level or count changes; while traffic is enabled the values are
        // still stored, to be shown once setTrafficEnabled(false) runs.
        if (this.status != level || this.statusCount != count) {
            this.status = level;
            this.statusCount = count;
            if (!trafficEnabled) {
                updateStatusIcon();
            }
        }
    }

    public void setListener(ToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is stored even in portrait, where offlineIndicator is null, so a later rebuild in
     * landscape still applies it.
     */
    public void setOfflineActive(boolean active) {
        this.offlineActive = active;
        BadgeViews.setVisible(offlineIndicator, active);
    }

    @Override
    public void reset() {
        // Rebuilding replaces every view. Keep the pulse flag aside so it can be
        // restarted on the new primary button, then re-apply the cached state.
        boolean pulse = pulsePending;
        // Clearing the flag keeps rebuildButtons from restarting a pulse early, and it also lets
        // setPulseEnabled(true) at the end get past its "unchanged" check.
        pulsePending = false;
        rebuildButtons();

        // Each setter is called with its own stored value, which pushes that value into the new
        // views; badge and offline state are already restored inside rebuildButtons.
        setTiltEnabled(tiltEnabled);
        setLocateActive(locateActive);
        setLayersActive(layersActive);
        setTrafficEnabled(isTrafficEnabled());
        setPoiActive(poiActive);
        setZoomActive(zoomActive);
        if (!trafficEnabled) updateStatusIcon();
        setAlertVisible(alertVisible);
        setStatusLevel(statusLevel);

        // Restarted last, so the pulse runs on the final primaryButton and after every icon has
        // been replaced.
        if (pulse) setPulseEnabled(true);
    }

    /**
     * The locate button shows the circle icon while zoom is active and the arrow otherwise;
     * zoomIndicator is the bar under that button.
     */
    public void setZoomActive(boolean active) {
        zoomActive = active;
        if (locateButton != null) {
            locateButton.setImageDrawable(active
                    ? createCircleIcon() : createArrowIcon());
        }
        if (zoomIndicator == null) return;
        animateVisibility(zoomIndicator, active);
    }

    /**
     * Creates a new oval drawable on each call: level 1 is red, level 2 is orange, and any other
     * level hides the dot without clearing its old background.
     */
    public void setStatusLevel(int level) {
        statusLevel = level;
        if (statusDot == null) return;
        if (level == 1 || level == 2) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(level == 1 ? 0xFFF44336 : 0xFFFF9800);
            statusDot.setBackground(d);
            statusDot.setVisibility(View.VISIBLE);
        } else {
            statusDot.setVisibility(View.GONE);
        }
    }

    /**
     * modeIndicator is the bar under compassButton, so this toggles that bar and switches the
     * compass icon between the circle and the pin.
     */
    public void setLocateActive(boolean active) {
        locateActive = active;
        animateVisibility(modeIndicator, active);
        if (compassButton != null) {
            compassButton.setImageDrawable(active
                    ? createCircleIcon() : createLocateIcon());
        }
    }

    /**
     * Only the chevron's icon can change, and only in landscape; animateVisibility ignores a null
     * poiIndicator.
     */
    public void setPoiActive(boolean active) {
        poiActive = active;
        animateVisibility(poiIndicator, active);
        if (chevronButton != null) {
            chevronButton.setImageDrawable(active
                    ? createCircleIcon() : createChevronIcon());
        }
    }

    /**
     * 0 means no custom color: updateBadgeBackground then uses highlightColor, so a fully
     * transparent color cannot be chosen through this field.
     */
    public int badgeColor = 0;
    public boolean badgeVisible = false;

    /**
     * A color change is applied even when visibility stays the same, while the bar's fade runs
     * only when visibility actually changes.
     */
    public void setBadge(boolean visible, int color) {
        boolean colorChanged = color != badgeColor;
        if (colorChanged) {
            badgeColor = color;
            updateBadgeBackground();
        }
        if (visible == badgeVisible) return;
        badgeVisible = visible;
        animateVisibility(colorBar, visible);
    }
    // --- Animation helpers ---

    private void animateVisibility(View target, boolean show) {
        if (target == null) return;
        if (show) {
            target.setVisibility(View.VISIBLE);
            target.setAlpha(0f);
            target.setScaleX(0f);
            target.animate().alpha(1f).scaleX(1f).setDuration(200).start();
        } else {
            target.animate()
                    .alpha(0f)
                    .scaleX(0f)
                    .setDuration(150)
                    .withEndAction(() -> target.setVisibility(View.INVISIBLE))
                    .start();
        }
    }

    /**
     * Takes priority over iconName in createMainIcon.
     */
    public boolean customIcon = false;

    /**
     * Redraws only when the value actually changes.
     */
    public void setCustomIcon(boolean custom) {
        if (this.customIcon == custom) return;
        this.customIcon = custom;
        updateMainIcon();
    }

    // --- Wrapping ---

    public final void addIndicator(FrameLayout parent, View bar, boolean leftSide) {
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        int w = lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
        p.gravity = (leftSide ? Gravity.START : Gravity.END) | Gravity.TOP;
        p.topMargin = dpToPx(3);
        int inset = dpToPx(3);
        if (leftSide) {
            p.setMarginStart(inset);
        } else {
            p.setMarginEnd(inset);
        }
        bar.setLayoutParams(p);
        parent.addView(bar);
    }

    /**
     * Unlike setCustomIcon, this has no equality check, so every call redraws the main icon.
     */
    public void setIconName(String name) {
        iconName = name;
        updateMainIcon();
    }

    /**
     * Six evenly spaced keyframes over 1200ms give 240ms per step: a bump to 1.18, back to 1, a
     * smaller bump to 1.12, back to 1, then a 240ms hold at 1 before the loop repeats. The button
     * is captured in btn so the color listener keeps working on the button the pulse started on.
     */
    public final void startPulseAnimation() {
        stopPulseAnimation();
        if (primaryButton == null || !primaryButton.isAttachedToWindow()) return;
        ImageButton btn = primaryButton;

        ObjectAnimator pulseX = ObjectAnimator.ofFloat(btn, "scaleX",
                1f, 1.18f, 1f, 1.12f, 1f, 1f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(btn, "scaleY",
                1f, 1.18f, 1f, 1.12f, 1f, 1f);
        pulseX.setDuration(1200);
        pulseY.setDuration(1200);
        pulseX.setRepeatCount(ObjectAnimator.INFINITE);
        pulseY.setRepeatCount(ObjectAnimator.INFINITE);

        // Red whose alpha goes 0 → full → 0 → 0xCC → 0 → 0, in step with the scale bumps; SRC_ATOP
        // applies the tint only to the icon's own pixels, leaving transparent areas clear.
        ValueAnimator flash = ValueAnimator.ofObject(new ArgbEvaluator(),
                0x00E53935, 0xFFE53935, 0x00E53935,
                0xCCE53935, 0x00E53935, 0x00E53935);
        flash.setDuration(1200);
        flash.setRepeatCount(ValueAnimator.INFINITE);
        flash.addUpdateListener(animation -> btn.setColorFilter(
                (Integer) animation.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP));

        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(pulseX, pulseY, flash);
        pulseAnimator.start();
    }

    /**
     * Does nothing until trafficButton is set. Status 1 draws a highlight dot and ignores the
     * count, status 2 draws an orange dot or count pill, and any other status draws the plain
     * outline in iconColor.
     */
    public final void updateStatusIcon() {
        if (trafficButton == null) return;
        switch (status) {
            case 1:
                trafficButton.setImageDrawable(createCountIcon(highlightColor, 0));
                break;
            case 2:
                trafficButton.setImageDrawable(createCountIcon(0xFFFF9800, statusCount));
                break;
            default:
                trafficButton.setImageDrawable(createStatusIcon(iconColor));
                break;
        }
    }

    /**
     * The button's scale and color filter are reset even when no animator exists, so the button
     * always ends this call at rest, even after a cancel that stopped mid-bump.
     */
    public final void stopPulseAnimation() {
        if (pulseAnimator != null) {
            ArrayList<Animator> children = pulseAnimator.getChildAnimations();
            // Remove every listener before cancel() so no callback fires.
            for (Animator child : children) {
                if (child instanceof ValueAnimator) {
                    ((ValueAnimator) child).removeAllUpdateListeners();
                }
                child.removeAllListeners();
            }
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();

            // Release the animators' references to the button.
            for (Animator child : children) {
                if (child instanceof ObjectAnimator) {
                    ((ObjectAnimator) child).setTarget(null);
                }
            }
            pulseAnimator = null;
        }
        if (primaryButton != null) {
            primaryButton.setScaleX(1f);
            primaryButton.setScaleY(1f);
            primaryButton.clearColorFilter();
        }
    }

    /**
     * Builds a new rounded drawable each time, and falls back to highlightColor when badgeColor is
     * 0; it does nothing before colorBar has been created.
     */
    public final void updateBadgeBackground() {
        if (colorBar == null) return;
        GradientDrawable d = new GradientDrawable();
        d.setColor(badgeColor != 0 ? badgeColor : highlightColor);
        d.setCornerRadius(dpToPx(3) / 2f);
        colorBar.setBackground(d);
    }

    /**
     * Each button sits in an outer cell: in portrait the cells share the row width equally through
     * weight 1, and in landscape each has a fixed width from DisplayUtils.getMenuWidth. Badges go
     * in an inner FrameLayout around the button, so the corners they attach to are the button's
     * own rather than the cell's.
     */
    public final View wrapWithBadges(ImageButton btn, View bar,
                                View topRight, View topLeft) {
        // Plain container for the button
        View content = btn;

        // Button wrapped with badges if any
        if (topRight != null || topLeft != null) {
            FrameLayout badged = new FrameLayout(context);
            badged.addView(btn);
            if (topRight != null) addIndicator(badged, topRight, false);
            if (topLeft != null) addIndicator(badged, topLeft, true);
            content = badged;
        }

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        content.setLayoutParams(contentParams);

        // Outer wrapper
        FrameLayout outer = new FrameLayout(context);
        boolean isPortrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            outer.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        } else {
            outer.setLayoutParams(new LinearLayout.LayoutParams(
                    DisplayUtils.getMenuWidth(context),
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        outer.addView(content);

        // These params replace the LinearLayout params from createIndicator: the bar is 32dp by
        // 3dp, centered horizontally and 4dp above the bottom of the cell.
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                dpToPx(32), dpToPx(3));
        barParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        barParams.bottomMargin = dpToPx(4);
        bar.setLayoutParams(barParams);
        outer.addView(bar);

        return outer;
    }

    public final Drawable createTintedIcon() {
        Drawable d = AppCompatResources.getDrawable(context, ResourceIds.layersIcon);
        if (d == null) return null;
        // mutate() gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource.
        d = d.mutate();
        d.setTint(iconColor);
        return d;
    }

    /**
     * Draws the six-tooth outline from drawHexagon in the given color on a plain 32dp bitmap.
     */
    public final Drawable createStatusIcon(int color) {
        int size = dpToPx(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawHexagon(canvas, size, color);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    public final Drawable createCountIcon(int dotColor, int count) {
        int size = dpToPx(32);
        int badgeOffset = dpToPx(6);
        // The bitmap is 6dp larger in both directions and the outline is shifted down by 6dp,
        // which leaves space in the top-right corner for the badge.
        int canvasSize = size + badgeOffset;
        Bitmap bmp = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Draw hexagon below the badge offset
        canvas.save();
        canvas.translate(0, badgeOffset);
        drawHexagon(canvas, size, iconColor);
        canvas.restore();

        // Draw the indicator badge
        Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(dotColor);
        badgePaint.setStyle(Paint.Style.FILL);

        if (count > 0) {
            String text = String.valueOf(count);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(dpToPx(10));
            textPaint.setTypeface(FontLoader.getBoldSans());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float textWidth = textPaint.measureText(text);
            float badgeH = dpToPx(14);
            // The pill is at least as wide as it is tall (14dp) and widens for longer numbers;
            // text 12dp wide, for example, gives max(14, 20) = 20dp. It is placed 1dp in from the
            // top-right edges.
            float badgeW = Math.max(badgeH, textWidth + dpToPx(8));
            float cx = canvasSize - badgeW / 2f - dpToPx(1);
            float cy = badgeH / 2f + dpToPx(1);

            RectF oval = new RectF(cx - badgeW / 2f, cy - badgeH / 2f,
                    cx + badgeW / 2f, cy + badgeH / 2f);
            canvas.drawRoundRect(oval, badgeH / 2f, badgeH / 2f, badgePaint);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative, so subtracting the average of ascent and descent moves the
            // baseline down until the glyphs are centered on cy.
            float textY = cy - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, cx, textY, textPaint);
        } else {
            // With no count, a small dot of radius 0.1·size (3.2dp at size 32dp) is drawn 2dp in
            // from the top-right corner.
            float r = size * 0.1f;
            float cx = canvasSize - r - dpToPx(2);
            float cy = r + dpToPx(2);
            canvas.drawCircle(cx, cy, r, badgePaint);
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }
}
