/*
 * Builds the Hub home screen as a view tree: a toolbar, then a scroll view holding a grid of eight
 * tappable tiles, each with an icon drawn in code and a label. The constructor and reset() both
 * load the theme colours and then rebuild the whole tree. A layout listener on the grid picks 2 or
 * 4 columns from its width and calls setColumnCount, which rebuilds the rows and the tiles list.
 * updateTileSizes then reads the scroll view's height, the rows and that list to fit row height,
 * padding, icon size and text size, and skips the work when its inputs match the last run. Tile
 * taps and the back button report to the HubActionListener when one is set.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.app.AppIcons;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.DrawableFactory;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.UiFactory;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

/**
 * Home page of the Hub: a toolbar plus a responsive grid of tiles (2 or 4 columns).
 * Tapping a tile reports its action key to the {@link HubActionListener}. Colours come from
 * {@link UiFactory} so they follow the rest of the app.
 */
public class HubMenuView implements Resettable {

    /**
     * Callbacks for user input. onTileClick receives the action key passed to createTile, such as
     * "gpx" or "videos"; onToggle comes from the toolbar's back button. Neither is called while no
     * listener is set.
     */
    public interface HubActionListener {
        void onTileClick(String action);
        void onToggle();
    }


    public final Context context;
    public final LinearLayout rootLayout;
    /**
     * Set by buildLayout. updateTileSizes reads its height as the space the grid must fill.
     */
    public ScrollView scrollView;
    /**
     * Assigned in createGridLayout. setColumnCount does nothing while it is still null.
     */
    public LinearLayout gridLayout;
    public View toggleButton;
    public View modeIcon;
    public TextView toggleLabel;
    /**
     * Read by buildToolbar, so a rebuild through reset keeps the toolbar state last set by
     * setModeSelected.
     */
    public boolean selected = false;
    public HubActionListener listener;

    // Responsive grid + per-tile sizing state.
    public int columnCount = 0;
    /**
     * Sizing inputs that updateTileSizes last applied, joined into one string. Null forces the
     * next call to restyle every tile and row.
     */
    public String lastLayoutKey = null;
    /**
     * Gets one entry per createTile call. setColumnCount clears it before making new tiles, so it
     * holds only the tiles of the current grid.
     */
    public final java.util.List<Tile> tiles = new java.util.ArrayList<>();

    /**
     * Keeps direct references so updateTileSizes can restyle tiles without walking the view tree.
     * container is the inner LinearLayout, not the FrameLayout that createTile returns, and its
     * parent's width is used as the tile width.
     */
    public static final class Tile {
        public LinearLayout container;
        public FrameLayout iconContainer;
        public TextView label;
        /** Upper-case label text, used for width measurement. */
        public String upperText;
    }

    /**
     * Copied from UiFactory by loadColors and read while views and icons are built, so new values
     * show only after a rebuild. The location icon's inner dot uses iconColor, and the award
     * icon's star uses bgColor.
     */
    public int bgColor;
    public int tileColor;
    public int textColor;
    public int secondaryColor;
    public int iconColor;

    /**
     * loadColors must run before buildLayout, because the toolbar, tiles and icons read the colour
     * fields while they are created.
     */
    public HubMenuView(Context context) {
        this.context = context;
        loadColors();

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        buildLayout();
    }

    private void loadColors() {
        bgColor = UiFactory.getAltAccentColor();
        tileColor = UiFactory.getHighlightColor();
        textColor = UiFactory.getTextPrimaryColor();
        secondaryColor = UiFactory.getTextSecondaryColor();
        iconColor = UiFactory.getSurfaceColor();
    }

    /**
     * Clears rootLayout first, so reset can call this again on the same root without stacking a
     * second toolbar and grid.
     */
    private void buildLayout() {
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(bgColor);

        rootLayout.addView(buildToolbar());

        FadingScrollView sv = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(sv);
        // Height 0 with weight 1 gives the scroll view whatever height the toolbar leaves.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        sv.setLayoutParams(svParams);
        // Stretches the content to at least the viewport height, so the grid's weighted height has
        // space to fill before any rows get fixed heights.
        sv.setFillViewport(true);
        scrollView = sv;

        // When the viewport height changes, re-measure the tiles so the rows fill it.
        sv.addOnLayoutChangeListener((v, l, t, r, b, oL, oT, oR, oB) -> {
            // Only a change in height triggers this; width changes reach the grid's own listener.
            // Posting runs the resize after the current layout pass instead of inside it.
            if ((b - t) != (oB - oT)) v.post(this::updateTileSizes);
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(contentParams);
        // updateTileSizes subtracts this top and bottom padding from the scroll view height when
        // it works out the room for rows.
        content.setPadding(DisplayUtils.getPadding(), dp(20), DisplayUtils.getPadding(), dp(20));

        content.addView(createGridLayout());

        sv.addView(content);
        rootLayout.addView(sv);
    }

    /**
     * Visibility and title follow the current selected flag and use the same choices as
     * setModeSelected, so a rebuilt toolbar matches the last call to it.
     */
    private LinearLayout buildToolbar() {
        LinearLayout bar = new LinearLayout(context);
        UiStyles.styleBar(bar);
        UiStyles.applyCompactPadding(bar);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backBtn);
        // The listener is read at click time, so a listener set after construction still receives
        // the toggle.
        backBtn.setOnClickListener(v -> { if (listener != null) listener.onToggle(); });
        backBtn.setVisibility(selected ? View.GONE : View.VISIBLE);
        bar.addView(backBtn);
        toggleButton = backBtn;

        modeIcon = AppIcons.createIconView(context);
        modeIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        bar.addView(modeIcon);

        TextView title = new TextView(context);
        // Stored in toggleLabel so setModeSelected can swap the text later without rebuilding.
        title.setText(selected ? ResourceIds2.hub_mode_slave : ResourceIds2.hub_mode_master);
        toggleLabel = title;
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        titleParams.setMarginStart(dp(12));
        title.setLayoutParams(titleParams);
        bar.addView(title);

        return bar;
    }

    /**
     * Converts a design size through DisplayUtils.getScaledPx. Every padding, margin and icon size
     * in this class goes through it.
     */
    private int dp(int v) {
        return DisplayUtils.getScaledPx(v);
    }


    /**
     * Instance wrapper that passes this view's context to the static createBadgeIcon. The events
     * tile uses it.
     */
    public final Drawable createSignIcon(int sizePx, int color) {
        return createBadgeIcon(context, sizePx, color);
    }

    /**
     * Every coordinate is a fraction of sizePx, so the drawing scales with the bitmap. At 48 px
     * the stroke is 2.88 px wide.
     */
    public static Drawable createBadgeIcon(Context ctx, int sizePx, int color) {
        // Calendar-style badge: outlined card with a filled header bar, two tabs on top
        // and a dot in the centre.
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.06f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // At sizePx 48 the card runs from 7.68 to 40.32 across and from 10.56 to 40.32 down, with
        // a corner radius of 3.36.
        float l = sizePx * 0.16f, t = sizePx * 0.22f, rt = sizePx * 0.84f, b = sizePx * 0.84f;
        float rr = sizePx * 0.07f;
        canvas.drawRoundRect(l, t, rt, b, rr, rr, paint);

        paint.setStyle(Paint.Style.FILL);
        // Fills a bar from the card's top edge down by 13% of the size, over the outline stroke.
        canvas.drawRect(l, t, rt, t + sizePx * 0.13f, paint);
        // Each tab spans 0.12 to 0.26 vertically, so it sticks out above the card top at 0.22.
        canvas.drawRect(sizePx * 0.30f, sizePx * 0.12f, sizePx * 0.36f, sizePx * 0.26f, paint);
        canvas.drawRect(sizePx * 0.64f, sizePx * 0.12f, sizePx * 0.70f, sizePx * 0.26f, paint);

        float cx = sizePx * 0.50f, cy = sizePx * 0.62f, r = sizePx * 0.10f;
        canvas.drawCircle(cx, cy, r, paint);

        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    /** Badge icon in the default events accent colour. */
    public static Drawable createDefaultBadgeIcon(Context ctx, int sizePx) {
        // Uses the same colour constant that setColumnCount gives the events tile.
        return createBadgeIcon(ctx, sizePx, 0xFFE91E63);
    }

    /**
     * Draws one cubic curve from (0.18, 0.78) to (0.82, 0.22) of the size, then marks both ends
     * with filled circles.
     */
    public final Drawable createRouteIcon(int sizePx, int color) {
        // Winding route trace with filled endpoints.
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);

        // Winding "GPS trace" path from bottom-left to top-right.
        Path path = new Path();
        // The start point and the end of the curve must stay equal to the circle centres below, or
        // the end dots drift off the line.
        path.moveTo(sizePx * 0.18f, sizePx * 0.78f);
        path.cubicTo(sizePx * 0.30f, sizePx * 0.40f,
                     sizePx * 0.55f, sizePx * 0.65f,
                     sizePx * 0.82f, sizePx * 0.22f);
        canvas.drawPath(path, paint);

        // Filled nodes at both endpoints.
        paint.setStyle(Paint.Style.FILL);
        float r = sizePx * 0.07f;
        canvas.drawCircle(sizePx * 0.18f, sizePx * 0.78f, r, paint);
        canvas.drawCircle(sizePx * 0.82f, sizePx * 0.22f, r, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a filled centre dot, then two pairs of arcs that open to the left and right.
     */
    public final Drawable createRingsIcon(int sizePx, int color) {
        // Centre dot with concentric arcs on either side.
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;

        // Center dot
        canvas.drawCircle(cx, cy, sizePx * 0.1f, paint);

        // Two concentric partial-arcs to either side
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);

        for (int i = 1; i <= 2; i++) {
            // i = 1 and 2 give radii of 0.27 and 0.42 of the size, which is 12.96 and 20.16 px at
            // 48 px. The outer arc plus half its stroke reaches 0.455, so it stays inside the
            // bitmap.
            float radius = sizePx * (0.12f + 0.15f * i);
            RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // The first sweep runs from -45° to 45°, centred on the right side; the second runs
            // from 135° to 225°, centred on the left.
            canvas.drawArc(rect, -45, 90, false, paint);
            canvas.drawArc(rect, 135, 90, false, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws the pin head and tail in the given colour, then punches a dot into the head in
     * iconColor instead of the color argument.
     */
    public final Drawable createLocationIcon(int sizePx, int color) {
        // Location pin: circle head + pointed pin tail + dot center.
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        float cx = sizePx / 2f;
        float headR = sizePx * 0.26f;
        float headY = sizePx * 0.40f;

        // Circle head.
        canvas.drawCircle(cx, headY, headR, paint);

        // Pin tail (triangle pointing down).
        Path tail = new Path();
        // The tail's top edge sits 0.55 head radii below the head centre, inside the circle, so
        // the triangle joins the head without a gap. At 48 px the head radius is 12.48 and its
        // centre is at 19.2.
        tail.moveTo(cx - headR * 0.65f, headY + headR * 0.55f);
        tail.lineTo(cx + headR * 0.65f, headY + headR * 0.55f);
        tail.lineTo(cx, sizePx * 0.92f);
        tail.close();
        canvas.drawPath(tail, paint);

        // Inner dot in the theme surface colour.
        paint.setColor(iconColor);
        canvas.drawCircle(cx, headY, headR * 0.42f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws two page outlines that mirror each other about the vertical centre (x becomes 1 − x).
     * Both start at (0.5, 0.32) and end at (0.5, 0.80), where the spine line joins them.
     */
    public final Drawable createRoadbookIcon(int sizePx, int color) {
        // Open book — "Roadbooks".
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = sizePx * 0.5f;
        float topY = sizePx * 0.26f;
        float bottomY = sizePx * 0.80f;

        // Left page (curved spine)
        Path left = new Path();
        // Top edge curves out from the spine to the left margin at 0.12; the bottom edge curves
        // back in to the spine.
        left.moveTo(cx, sizePx * 0.32f);
        left.cubicTo(sizePx * 0.40f, topY - sizePx * 0.04f,
                     sizePx * 0.22f, topY,
                     sizePx * 0.12f, topY + sizePx * 0.02f);
        left.lineTo(sizePx * 0.12f, bottomY - sizePx * 0.06f);
        left.cubicTo(sizePx * 0.22f, bottomY - sizePx * 0.08f,
                     sizePx * 0.40f, bottomY - sizePx * 0.10f,
                     cx, bottomY);
        canvas.drawPath(left, paint);

        // Right page (mirror)
        Path right = new Path();
        // The same control points as the left page with every x mirrored, such as 0.40 to 0.60 and
        // 0.12 to 0.88.
        right.moveTo(cx, sizePx * 0.32f);
        right.cubicTo(sizePx * 0.60f, topY - sizePx * 0.04f,
                      sizePx * 0.78f, topY,
                      sizePx * 0.88f, topY + sizePx * 0.02f);
        right.lineTo(sizePx * 0.88f, bottomY - sizePx * 0.06f);
        right.cubicTo(sizePx * 0.78f, bottomY - sizePx * 0.08f,
                      sizePx * 0.60f, bottomY - sizePx * 0.10f,
                      cx, bottomY);
        canvas.drawPath(right, paint);

        // Spine
        canvas.drawLine(cx, sizePx * 0.32f, cx, bottomY, paint);

        // Text lines on the pages.
        paint.setStrokeWidth(sizePx * 0.05f);
        float quillY = sizePx * 0.46f;
        canvas.drawLine(sizePx * 0.22f, quillY, sizePx * 0.40f, sizePx * 0.44f, paint);
        canvas.drawLine(sizePx * 0.60f, sizePx * 0.44f, sizePx * 0.78f, sizePx * 0.46f, paint);
        canvas.drawLine(sizePx * 0.60f, sizePx * 0.58f, sizePx * 0.78f, sizePx * 0.60f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A thick handle runs from (0.30, 0.70) to (0.70, 0.30) with round caps. A filled four-point
     * head sits at each end.
     */
    public final Drawable createServicesIcon(int sizePx, int color) {
        // Diagonal tool with a head at each end — "Services".
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.10f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Handle from bottom-left to top-right.
        canvas.drawLine(sizePx * 0.30f, sizePx * 0.70f, sizePx * 0.70f, sizePx * 0.30f, paint);

        // Head at the bottom-left end.
        paint.setStyle(Paint.Style.FILL);
        Path wrenchHead = new Path();
        // The four corners here are the top-right head's corners mirrored through the centre (x
        // becomes 1 − x and y becomes 1 − y). Keep both shapes in step when editing.
        wrenchHead.moveTo(sizePx * 0.17f, sizePx * 0.83f);
        wrenchHead.lineTo(sizePx * 0.30f, sizePx * 0.92f);
        wrenchHead.lineTo(sizePx * 0.40f, sizePx * 0.78f);
        wrenchHead.lineTo(sizePx * 0.32f, sizePx * 0.70f);
        wrenchHead.close();
        canvas.drawPath(wrenchHead, paint);

        // Head at the top-right end.
        Path driver = new Path();
        // For example (0.83, 0.17) mirrors (0.17, 0.83) from the bottom-left head.
        driver.moveTo(sizePx * 0.83f, sizePx * 0.17f);
        driver.lineTo(sizePx * 0.70f, sizePx * 0.08f);
        driver.lineTo(sizePx * 0.60f, sizePx * 0.22f);
        driver.lineTo(sizePx * 0.68f, sizePx * 0.30f);
        driver.close();
        canvas.drawPath(driver, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws two ribbon triangles and a disc in the given colour. A star is then painted over the
     * disc in bgColor, not cleared to transparent.
     */
    public final Drawable createAwardIcon(int sizePx, int color) {
        // Medal ribbon with a star disc.
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        float cx = sizePx / 2f;

        // Two ribbon tails hanging from the disc top.
        Path leftTail = new Path();
        // The tails start at y = 0.10 and end at 0.42 to 0.52, inside the disc, which spans 0.40
        // to 0.92. The disc covers their lower tips.
        leftTail.moveTo(sizePx * 0.40f, sizePx * 0.10f);
        leftTail.lineTo(sizePx * 0.30f, sizePx * 0.52f);
        leftTail.lineTo(sizePx * 0.48f, sizePx * 0.42f);
        leftTail.close();
        canvas.drawPath(leftTail, paint);

        Path rightTail = new Path();
        rightTail.moveTo(sizePx * 0.60f, sizePx * 0.10f);
        rightTail.lineTo(sizePx * 0.70f, sizePx * 0.52f);
        rightTail.lineTo(sizePx * 0.52f, sizePx * 0.42f);
        rightTail.close();
        canvas.drawPath(rightTail, paint);

        // Medal disc.
        float discCy = sizePx * 0.66f;
        float discR = sizePx * 0.26f;
        canvas.drawCircle(cx, discCy, discR, paint);

        // Five-point star in disc — cut via theme background color.
        paint.setColor(bgColor);
        // Outer star radius is 0.62 of the disc radius and inner radius is 0.42 of that. At 48 px
        // the disc radius is 12.48, the outer radius about 7.74 and the inner about 3.25.
        Path star = new Path();
        float sR = discR * 0.62f;
        float sr = sR * 0.42f;
        // Ten vertices 36° apart, starting at -90° (straight up). Even indices use the outer
        // radius and odd ones the inner, which gives five points.
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(i * 36 - 90);
            float rr = (i % 2 == 0) ? sR : sr;
            float px = cx + (float) (Math.cos(a) * rr);
            float py = discCy + (float) (Math.sin(a) * rr);
            if (i == 0) star.moveTo(px, py);
            else star.lineTo(px, py);
        }
        star.close();
        canvas.drawPath(star, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }


    /**
     * Returns a FrameLayout with width 0 and weight 1, so the tiles and Space fillers share a
     * row's width equally. The inner LinearLayout carries the background, padding and click
     * handling. As a side effect it adds an entry to tiles, so every created tile is later sized
     * by updateTileSizes.
     */
    public final FrameLayout createTile(String label, int accentColor, Drawable icon, String action) {
        FrameLayout tile = new FrameLayout(context);
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        tile.setLayoutParams(tileParams);

        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER);
        inner.setPadding(dp(16), dp(20), dp(16), dp(16));
        // The padding above and the icon size and margin below are the same defaults that
        // updateTileSizes applies when rows are not tight.
        inner.setBackground(DrawableFactory.createRoundRectGlow(tileColor, accentColor, dp(14)));
        inner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // updateTileSizes sets this minimum back to 0 in tight rows, so it cannot push a tile past
        // the fixed row height.
        inner.setMinimumHeight(dp(120));

        FrameLayout iconContainer = new FrameLayout(context);
        // 56 is the largest icon size; updateTileSizes never sets an iconSize above dp(56).
        LinearLayout.LayoutParams iconContainerParams = new LinearLayout.LayoutParams(dp(56), dp(56));
        iconContainerParams.setMargins(0, 0, 0, dp(10));
        iconContainer.setLayoutParams(iconContainerParams);
        iconContainer.setBackground(DrawableFactory.createOvalDrawable(accentColor));

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        iconView.setPadding(dp(4), dp(4), dp(4), dp(4));
        iconView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        iconContainer.addView(iconView);

        inner.addView(iconContainer);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setAllCaps(true);
        labelView.setLetterSpacing(0.03f);
        labelView.setTextColor(textColor);
        labelView.setTextSize(DisplayUtils.applyScale(16));
        labelView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(labelView);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        inner.addView(labelView);

        Tile t = new Tile();
        t.container = inner;
        t.iconContainer = iconContainer;
        t.label = labelView;
        // Upper-cased to match setAllCaps, so fitTextSize and measureTilesHeight measure the text
        // as it is shown.
        t.upperText = label.toUpperCase(java.util.Locale.getDefault());
        tiles.add(t);

        inner.setClickable(true);
        inner.setFocusable(true);
        DisplayUtils.attachPressFeedback(inner);
        // The action key is captured per tile. The listener is looked up only when the tile is
        // clicked.
        inner.setOnClickListener(v -> {
            if (listener != null) listener.onTileClick(action);
        });

        tile.addView(inner);
        return tile;
    }

    /**
     * Draws a rounded screen outline from 0.12 to 0.88 across and 0.22 to 0.78 down, with a filled
     * play triangle pointing right at mid-height.
     */
    public final Drawable createVideoIcon(int sizePx, int color) {
        // Screen outline with play button.
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.07f);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Screen
        float l = sizePx * 0.12f, t = sizePx * 0.22f, rt = sizePx * 0.88f, b = sizePx * 0.78f;
        float rr = sizePx * 0.12f;
        canvas.drawRoundRect(l, t, rt, b, rr, rr, paint);

        // Play triangle
        paint.setStyle(Paint.Style.FILL);
        Path play = new Path();
        play.moveTo(sizePx * 0.42f, sizePx * 0.36f);
        play.lineTo(sizePx * 0.64f, sizePx * 0.50f);
        play.lineTo(sizePx * 0.42f, sizePx * 0.64f);
        play.close();
        canvas.drawPath(play, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Hides the back button and shows the mode icon when selected (and vice versa), updating the title. */
    public void setModeSelected(boolean sel) {
        // Stores the flag so a later rebuild through reset draws the toolbar the same way. The
        // null checks cover calls made before buildToolbar has run.
        this.selected = sel;
        if (toggleButton != null)
            toggleButton.setVisibility(sel ? View.GONE : View.VISIBLE);
        if (modeIcon != null)
            modeIcon.setVisibility(sel ? View.VISIBLE : View.GONE);
        if (toggleLabel != null)
            toggleLabel.setText(sel ? ResourceIds2.hub_mode_slave : ResourceIds2.hub_mode_master);
    }

    /**
     * May be called before or after the views are built, because taps read the field when they
     * happen.
     */
    public void setListener(HubActionListener l) {
        this.listener = l;
    }

    /**
     * A fixed-width gap between tiles in a row. Its 1 px height does not limit the row.
     */
    public final View createHorizontalSpacer(int widthPx) {
        View v = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPx, 1);
        v.setLayoutParams(params);
        return v;
    }

    /**
     * A full-width gap between rows. updateTileSizes counts grid children that are not
     * LinearLayouts as these spacers when it subtracts their height.
     */
    public final View createVerticalSpacer(int heightPx) {
        View v = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
        v.setLayoutParams(params);
        return v;
    }

    /**
     * Reloads colours and rebuilds the whole tree. The new grid starts at the existing
     * columnCount, and lastLayoutKey is cleared, so the next sizing pass applies fresh values.
     */
    @Override public void reset() {
        loadColors();
        buildLayout();
    }


    public View getView() {
        return rootLayout;
    }

    /** Grid container that holds the tile rows. */
    public final LinearLayout createGridLayout() {
        // Height 0 with weight 1 fills the stretched content. Centre-vertical gravity centres the
        // rows once updateTileSizes gives them fixed heights.
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_VERTICAL);
        grid.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        gridLayout = grid;

        // Adapt the column count to the actual grid width: 4 columns when wide enough, else 2.
        grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Width 0 happens before the first measure; returning early avoids picking a column
            // count from it.
            int w = grid.getWidth();
            if (w <= 0) return;
            // Four columns need room for at least four dp(150) widths. For example, a width of 700
            // scaled units gives 4 and so 4 columns, while 500 gives 3 and so 2.
            int cols = (w / dp(150)) >= 4 ? 4 : 2;
            // setColumnCount rebuilds every view, so it is posted to run after this layout pass.
            // With an unchanged count, only the sizes are refreshed.
            if (cols != columnCount) grid.post(() -> setColumnCount(cols));
            else grid.post(this::updateTileSizes);
        });

        // Builds rows at once so the grid is not empty before its first layout. A rebuild reuses
        // the earlier count; a first build uses 2.
        setColumnCount(columnCount > 0 ? columnCount : 2);
        return grid;
    }

    /** (Re)builds the tile rows for the given column count. */
    public final void setColumnCount(int cols) {
        // Assumes cols is positive, because the row loop below steps by cols.
        if (gridLayout == null) return;
        columnCount = cols;
        lastLayoutKey = null; // force a per-tile re-measure for the new column count

        // Clearing first is required: each createTile call below adds to tiles, and old entries
        // would point at views no longer in the grid.
        tiles.clear();
        gridLayout.removeAllViews();

        java.util.List<FrameLayout> tileList = new java.util.ArrayList<>();
        tileList.add(createTile(context.getString(ResourceIds2.hub_tile_gpx), 0xFF00B4FF, createRouteIcon(dp(48), 0xFF00B4FF), "gpx"));
        tileList.add(createTile(context.getString(ResourceIds2.hub_tile_signature), 0xFFFFB300, createAwardIcon(dp(48), 0xFFFFB300), "signature"));
        tileList.add(createTile(context.getString(ResourceIds2.hub_tile_roadbooks), 0xFF818CF8, createRoadbookIcon(dp(48), 0xFF818CF8), "roadbooks"));
        tileList.add(createTile(context.getString(ResourceIds2.hub_tile_locations), 0xFF4CAF50, createLocationIcon(dp(48), 0xFF4CAF50), "locations"));
        tileList.add(createTile(context.getString(ResourceIds2.hub_tile_services), 0xFFFFC107, createServicesIcon(dp(48), 0xFFFFC107), "services"));
        tileList.add(createTile(context.getString(ResourceIds2.hub_tile_events), 0xFFE91E63, createSignIcon(dp(48), 0xFFE91E63), "events"));
        tileList.add(createTile(context.getString(ResourceIds2.title_leds_page_live), 0xFFFF4136, createRingsIcon(dp(48), 0xFFFF4136), "live"));
        tileList.add(createTile(context.getString(ResourceIds2.leds_events_panel_videos), 0xFFFF7A1A, createVideoIcon(dp(48), 0xFFFF7A1A), "videos"));

        int gap = dp(10);
        // With the eight tiles, 2 columns give 4 rows and 3 vertical spacers, and 4 columns give 2
        // rows and 1 spacer.
        for (int i = 0; i < tileList.size(); i += cols) {
            if (i > 0) gridLayout.addView(createVerticalSpacer(gap));

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Rows start with equal weighted heights. updateTileSizes later swaps these for fixed
            // heights.
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            for (int col = 0; col < cols; col++) {
                if (col > 0) row.addView(createHorizontalSpacer(gap));
                int idx = i + col;
                // Slots past the last tile get a weighted Space so partial rows keep the same tile
                // widths. With 3 columns, the third row holds tiles 6 and 7 plus one Space.
                if (idx < tileList.size()) {
                    row.addView(tileList.get(idx));
                } else {
                    View spacer = new Space(context);
                    spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1.0f));
                    row.addView(spacer);
                }
            }
            gridLayout.addView(row);
        }
    }

    /**
     * Spreads the row heights, padding, icon size and text size so the grid fills the space
     * left under the toolbar. When the rows are too short, padding shrinks first, then the
     * icon is shrunk or hidden so the label keeps its measured height.
     */
    public final void updateTileSizes() {
        LinearLayout grid = gridLayout;
        ScrollView sv = scrollView;
        // Does nothing until the views exist and at least one tile has been created.
        if (grid == null || sv == null || tiles.isEmpty()) return;

        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof LinearLayout) rows.add(child);
        }
        if (rows.isEmpty()) return;

        // Tile width is the outer FrameLayout's width. All tiles in a row share it, since every
        // slot has weight 1 and there are equal gaps.
        int tileWidth = ((View) tiles.get(0).container.getParent()).getWidth();
        if (tileWidth <= 0) return;

        int spacerH = dp(10);
        // Every grid child that is not a row is a vertical spacer of dp(10). For 4 rows this
        // subtracts 3 gaps.
        int spacerTotal = spacerH * (grid.getChildCount() - rows.size());
        View content = (View) grid.getParent();
        // Example with dp(n) = n px: a scroll view 1000 high, content padding 20 + 20 and 3 gaps
        // of 10 leave 930, so each of 4 rows gets 232.
        int available = sv.getHeight() - content.getPaddingTop() - content.getPaddingBottom() - spacerTotal;
        if (available <= 0) return;

        int rowHeight = available / rows.size();
        // Rows are capped at dp(240). Any leftover grid height is shared above and below the rows
        // because of the grid's centre gravity.
        rowHeight = Math.min(rowHeight, dp(240)); // upper bound on row height
        int minTileH = dp(66);
        int minIconH = dp(36);

        // Text block sized from the upper-case labels.
        float sp = fitTextSize(tileWidth - dp(32));
        // The text width is the tile width minus the default side padding of 16 on each side.
        // lineH is the tallest label block at the chosen size.
        int lineH = measureTilesHeight(sp, tileWidth - dp(32));
        // Rows are tight when a small icon, a minimum tile body and the text don't fit. With lineH
        // 40 that needs 142, so a 232 row is roomy and a 132 row is tight.
        boolean tight = (minIconH + minTileH + lineH) > rowHeight;

        // Defaults (used when there's plenty of room).
        int sidePadding = dp(16);
        int topPadding = dp(20);
        int bottomPadding = dp(16);
        int iconGap = dp(10);
        int iconSize = dp(56);

        // Tight mode first narrows the padding, then refits the text to the wider inner width
        // before working out how much height is left.
        if (tight) {
            int pad = dp(10);
            int innerWidth = tileWidth - (pad * 2);
            sp = fitTextSize(innerWidth);
            lineH = measureTilesHeight(sp, innerWidth);

            topPadding = dp(8);
            bottomPadding = dp(8);
            iconGap = dp(6);
            // Example: a row of 132 with lineH 40 leaves 132 − 8 − 8 − 6 − 40 = 70 for the icon.
            int remaining = rowHeight - topPadding - bottomPadding - iconGap - lineH;
            // 70 is at least 28, so the icon becomes min(70, 56) = 56. A row of 80 leaves only 18,
            // so the icon is hidden.
            if (remaining >= dp(28)) {
                iconSize = Math.min(remaining, dp(56));
            } else {
                // With the icon hidden, the row still grows to at least padding plus text, even
                // past the space available; the scroll view then scrolls.
                rowHeight = Math.max(rowHeight, topPadding + bottomPadding + lineH);
                iconSize = 0;
            }
            sidePadding = pad;
        }

        // Includes every input the values below depend on. Skipping equal keys stops posted calls
        // from reapplying params and requesting layout again when nothing changed.
        String key = rowHeight + "/" + tight + "/" + iconSize + "/" + sp + "/" + tileWidth;
        if (!key.equals(lastLayoutKey)) {
            lastLayoutKey = key;
            for (Tile tile : tiles) {
                tile.container.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
                // The 120 minimum stays only in roomy mode; tight rows drop it so tiles fit their
                // fixed row height.
                tile.container.setMinimumHeight(tight ? 0 : dp(120));
                // sp already holds pixels from fitTextSize, so it is applied in pixel units.
                tile.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);

                LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) tile.iconContainer.getLayoutParams();
                if (iconSize > 0) {
                    tile.iconContainer.setVisibility(View.VISIBLE);
                    iconParams.width = iconSize;
                    iconParams.height = iconSize;
                    iconParams.setMargins(0, 0, 0, iconGap);
                    tile.iconContainer.setLayoutParams(iconParams);
                } else {
                    tile.iconContainer.setVisibility(View.GONE);
                }
            }
            for (View row : rows) {
                LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) row.getLayoutParams();
                rowParams.height = rowHeight;
                // Weight 0 makes the fixed height take effect instead of an equal share of the
                // grid.
                rowParams.weight = 0;
                row.setLayoutParams(rowParams);
            }
        }
    }

    /**
     * Largest text size (px), stepping down from the scaled 16sp towards 14sp, at which every
     * label's longest word fits on one line; falls back to the 14sp size.
     */
    public final float fitTextSize(int availableWidth) {
        // Both limits are scaled sp values converted to pixels. With a density of 2 and a scale of
        // 1, they are 28 and 32 px.
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float minSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(14), metrics);
        float maxSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16), metrics);

        // Works on a copy of the label paint, so measuring does not change the TextView's own
        // paint. Needs at least one tile.
        android.text.TextPaint paint = new android.text.TextPaint(tiles.get(0).label.getPaint());
        float size = maxSp;
        // Example: (32 − 28) / 8 = 0.5, raised to 1. The loop tries 32, 31, 30 and 29, then steps
        // to 28 and returns it without checking it.
        float step = Math.max(1f, (maxSp - minSp) / 8f);
        while (size > minSp) {
            paint.setTextSize(size);
            boolean fits = true;
            for (Tile t : tiles) {
                // Checks each whitespace-separated word, not the whole label, so no word has to
                // break mid-word. Line wrapping between words is measured by measureTilesHeight.
                for (String word : t.upperText.split("\\s+")) {
                    if (paint.measureText(word) > availableWidth) {
                        fits = false;
                        break;
                    }
                }
                if (!fits) break;
            }
            if (fits) return size;
            // Clamping to minSp ends the loop, because the while condition then fails.
            size = Math.max(minSp, size - step);
        }
        return size;
    }

    /**
     * Height needed to render every tile's label (1–2 lines, centred) at the given size,
     * using the exact StaticLayout the TextView will use (including its font padding).
     */
    public final int measureTilesHeight(float sp, int availableWidth) {
        // A width of 0 or less gives 0 instead of building a layout.
        if (availableWidth <= 0) return 0;

        // The sp argument is used as a pixel size, which matches the value fitTextSize returns.
        android.text.TextPaint paint = new android.text.TextPaint(tiles.get(0).label.getPaint());
        paint.setTextSize(sp);

        int maxHeight = 0;
        for (Tile tile : tiles) {
            String text = tile.upperText;
            // Uses the same two-line limit, centring and font padding as the label TextView, so
            // the measured height matches what the label draws.
            android.text.StaticLayout layout =
                    android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint, availableWidth)
                            .setAlignment(android.text.Layout.Alignment.ALIGN_CENTER)
                            .setIncludePad(tile.label.getIncludeFontPadding())
                            .setMaxLines(2)
                            .build();
            // Keeps the tallest label, so every tile is sized for the longest text.
            maxHeight = Math.max(maxHeight, layout.getHeight());
        }
        return maxHeight;
    }
}
