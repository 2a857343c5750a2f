/*
 * Builds and maintains a horizontal row of icon buttons whose icons are drawn in code onto bitmaps
 * in theme colors. rebuildButtons clears the container and re-creates the row from the current
 * fields (status and layout modes, toggle and highlight flags, colors, orientation). Setters that
 * change which buttons exist store the value and then rebuild, while setToggled and setHighlighted
 * update the existing toggle icon and badge in place. Clicks go to an optional Listener. In
 * landscape each button sits in a menu-width cell, and a divider and a badged toggle button are
 * added after the others.
 */
package com.renvaren.dmdplayground.devices;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.offline.BadgeViews;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

public class ActionBarView implements Resettable {

    public final Context context;
    public final LinearLayout container;

    public ImageButton toggleButton;
    /**
     * Badge dot drawn on the toggle button's corner; set to null on every rebuild and created
     * again only in landscape.
     */
    public View mapOverlay;

    /**
     * Set to null on every rebuild and not assigned anywhere in this class, so setContentVisible
     * only records the flag while it stays null.
     */
    public View contentView;
    /**
     * Last requested content visibility, kept so a rebuild can apply it again.
     */
    public boolean visible;
    /**
     * Requested toggle state; a rebuild picks the up or cancel icon from it.
     */
    public boolean toggled = false;
    /**
     * State the toggle button's icon currently shows, so setToggled redraws only on a real change.
     */
    public boolean toggledState = false;

    public boolean highlighted = false;

    /**
     * all() builds a new array on each call, so callers may change it without touching the enum.
     */
    public enum LayoutMode { HIDDEN, TWO_COLUMNS, COLUMN_AND_MAP; public static LayoutMode[] all(){ return new LayoutMode[]{HIDDEN, TWO_COLUMNS, COLUMN_AND_MAP}; } }

    public enum StatusMode {
        HIDDEN, OK, ERROR;
        public static StatusMode[] all() { return new StatusMode[]{HIDDEN, OK, ERROR}; }
        /**
         * Example: connecting with errorCount 2 gives ERROR, connecting with 0 errors gives OK,
         * not connecting but connected gives OK, and neither gives HIDDEN. A positive error count
         * matters only while connecting.
         */
        public static StatusMode statusFor(boolean connecting, boolean connected, int errorCount) {
            if (connecting) return errorCount > 0 ? ERROR : OK;
            return connected ? OK : HIDDEN;
        }
        /**
         * True only when the connection is established and no connect attempt is in progress.
         */
        public static boolean isConnected(boolean connecting, boolean connected) {
            return !connecting && connected;
        }
    }

    public interface Listener {
        void onToggleClicked();
        void onLocateClicked();
        void onArrowsClicked();
        void onLayoutClicked();
        void onStatusClicked();
    }

    public Listener listener;
    public void setListener(Listener listener) { this.listener = listener; }
    /**
     * The flag is stored as well as applied, because each rebuild creates a new badge and sets its
     * visibility from this field.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        BadgeViews.setVisible(mapOverlay, highlighted);
    }

    /**
     * Both modes start as HIDDEN, so a new bar has no status or layout button until a setter
     * changes them.
     */
    public LayoutMode layoutMode = LayoutMode.HIDDEN;
    public StatusMode statusMode = StatusMode.HIDDEN;

    public int primaryColor;
    public int accentColor;
    public int dividerColor;

    public ActionBarView(Context context) {
        this.context = context;
        container = new LinearLayout(context);
        // Fills its parent in both directions; the row's content is then pushed to the end edge by
        // the gravity set in rebuildButtons.
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rebuildButtons();
    }

    /**
     * Every size in this class passes through here, so icons and buttons scale together with the
     * display.
     */
    private int dp(int value) {
        return DisplayUtils.scaleDimenInt(context, value);
    }

    private void loadColors() {
        // Each color is resolved by ThemeManager from a fixed default and a theme color. Icons are
        // drawn with these values when created, so a theme change shows only after a rebuild.
        primaryColor = ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor());
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
        dividerColor = ThemeManager.resolveColor(0x30FFFFFF, ThemeManager.getDisabledColor());
    }

    @Override
    public void reset() {
        rebuildButtons();
        setContentVisible(this.visible);
    }

    /**
     * Views are added in this order: status, layout, arrows and locate, then in landscape the
     * divider and the toggle. Colors load first so the new icons use the current theme.
     */
    private void rebuildButtons() {
        loadColors();
        container.removeAllViews();
        contentView = null;
        mapOverlay = null;
        LinearLayout c = container;
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        c.setPadding(dp(8), 0, dp(8), 0);

        if (statusMode != StatusMode.HIDDEN) {
            ImageButton statusButton = createIconButton(createStatusIcon(statusMode == StatusMode.ERROR));
            statusButton.setOnClickListener(v -> {
                if (listener != null) listener.onStatusClicked();
            });
            DisplayUtils.attachPressFeedback(statusButton);
            c.addView(wrapInLayout(statusButton));
        }

        if (layoutMode != LayoutMode.HIDDEN) {
            ImageButton layoutButton = createIconButton(createLayoutIcon(layoutMode == LayoutMode.TWO_COLUMNS));
            layoutButton.setContentDescription(context.getString(layoutMode == LayoutMode.TWO_COLUMNS ? ResourceIds2.descLayoutTwoColumns : ResourceIds2.descLayoutColumnAndMap));
            layoutButton.setOnClickListener(v -> {
                if (listener != null) listener.onLayoutClicked();
            });
            DisplayUtils.attachPressFeedback(layoutButton);
            c.addView(wrapInLayout(layoutButton));
        }

        ImageButton arrowsButton = createIconButton(createArrowsIcon());
        arrowsButton.setOnClickListener(v -> {
            if (listener != null) listener.onArrowsClicked();
        });
        DisplayUtils.attachPressFeedback(arrowsButton);
        c.addView(wrapInLayout(arrowsButton));

        ImageButton locateButton = createIconButton(createLocateIcon());
        locateButton.setOnClickListener(v -> {
            if (listener != null) listener.onLocateClicked();
        });
        DisplayUtils.attachPressFeedback(locateButton);
        c.addView(wrapInLayout(locateButton));

        // Portrait stops here, leaving no divider or toggle; toggleButton keeps whatever it last
        // held.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return;

        // Landscape only: divider followed by the toggle button with its badge
        c.addView(createDivider());

        // The initial icon follows the requested state, and toggledState records it so setToggled
        // can compare against what is shown.
        toggleButton = createIconButton(toggled ? createCancelIcon() : createUpIcon());
        toggledState = toggled;
        toggleButton.setOnClickListener(v -> {
            if (listener != null) listener.onToggleClicked();
        });
        DisplayUtils.attachPressFeedback(toggleButton);
        mapOverlay = BadgeViews.createDot(context);
        // The badge is placed on the toggle's corner, offset by dp(3), and that combined view is
        // what goes into the row.
        c.addView(BadgeViews.overlayCornerBadge(toggleButton, mapOverlay, dp(3)));
        BadgeViews.setVisible(mapOverlay, highlighted);
    }

    public final Drawable createLocateIcon() {
        int size = dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(primaryColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));

        // Example with size 64 px: a ring of radius 22.4 centred at (32, 32) and a cross whose
        // arms reach 11.52 px either side of the centre.
        float cx = size / 2f;
        float cy = size / 2f;
        float radius = size * 0.35f;
        canvas.drawCircle(cx, cy, radius, paint);

        float tick = size * 0.18f;
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(cx - tick, cy, cx + tick, cy, paint);
        canvas.drawLine(cx, cy - tick, cx, cy + tick, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createArrowsIcon() {
        int size = dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(primaryColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(size * 0.09f);

        // The left shaft runs from bottom to top and gets its arrowhead at the top; the right
        // shaft gets its head at the bottom, giving one up arrow and one down arrow.
        float head = size * 0.13f;
        float top = size * 0.18f;
        float bottom = size * 0.82f;
        float leftX = size * 0.34f;
        float rightX = size * 0.66f;

        canvas.drawLine(leftX, bottom, leftX, top, paint);
        Path leftArrow = new Path();
        leftArrow.moveTo(leftX - head, top + head);
        leftArrow.lineTo(leftX, top);
        leftArrow.lineTo(leftX + head, top + head);
        canvas.drawPath(leftArrow, paint);

        canvas.drawLine(rightX, top, rightX, bottom, paint);
        Path rightArrow = new Path();
        rightArrow.moveTo(rightX - head, bottom - head);
        rightArrow.lineTo(rightX, bottom);
        rightArrow.lineTo(rightX + head, bottom - head);
        canvas.drawPath(rightArrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createUpIcon() {
        int size = dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(primaryColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float arrowSize = size * 0.30f;
        // The chevron's tip sits at 35% of the height and its wings at 55%, spanning 30% of the
        // size either side of the centre; with size 64 that is tip y 22.4, wings y 35.2 at x 12.8
        // and 51.2.
        float yMin = size * 0.35f;
        float wingY = size * 0.20f + yMin;

        Path path = new Path();
        path.moveTo(cx - arrowSize, wingY);
        path.lineTo(cx, yMin);
        path.lineTo(cx + arrowSize, wingY);

        canvas.drawPath(path, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createCancelIcon() {
        int size = dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // A filled accent disc of radius 0.42 × size sits behind a primary-colored X whose arms
        // reach 0.20 × size from the centre on both diagonals.
        float cx = size / 2f;
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(accentColor);
        bgPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cx, size * 0.42f, bgPaint);

        Paint xPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xPaint.setColor(primaryColor);
        xPaint.setStyle(Paint.Style.STROKE);
        xPaint.setStrokeWidth(DisplayUtils.scaleDimen(context, 2.5f));
        xPaint.setStrokeCap(Paint.Cap.ROUND);

        float offset = size * 0.20f;
        canvas.drawLine(cx - offset, cx - offset, cx + offset, cx + offset, xPaint);
        canvas.drawLine(cx + offset, cx - offset, cx - offset, cx + offset, xPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createLayoutIcon(boolean twoColumns) {
        int size = dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(primaryColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(size * 0.07f);

        float top = size * 0.18f;
        float bottom = size * 0.82f;
        float corner = size * 0.06f;

        // Left panel with three rows at 28%, 50% and 72% of the panel height; with size 64 the
        // rows are at about y 23.0, 32.0 and 41.0.
        RectF leftRect = new RectF(size * 0.10f, top, size * 0.46f, bottom);
        canvas.drawRoundRect(leftRect, corner, corner, paint);
        for (int i = 0; i < 3; i++) {
            float y = top + (bottom - top) * (0.28f + i * 0.22f);
            canvas.drawLine(top, y, size * 0.38f, y, paint);
        }

        RectF rightRect = new RectF(size * 0.54f, top, size * 0.90f, bottom);
        canvas.drawRoundRect(rightRect, corner, corner, paint);
        // The right panel repeats the rows for two columns; otherwise two vertical lines at 66%
        // and 78% of the width split it.
        if (twoColumns) {
            for (int i = 0; i < 3; i++) {
                float y = top + (bottom - top) * (0.28f + i * 0.22f);
                canvas.drawLine(size * 0.62f, y, bottom, y, paint);
            }
        } else {
            Path divider = new Path();
            float div1 = size * 0.66f;
            float div2 = size * 0.78f;
            divider.moveTo(div1, top);
            divider.lineTo(div1, bottom);
            divider.moveTo(div2, top);
            divider.lineTo(div2, bottom);
            canvas.drawPath(divider, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final ImageButton createIconButton(Drawable icon) {
        ImageButton button = new ImageButton(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(48), dp(48));
        // Every button takes a 48 dp square with 8 dp side margins and 6 dp padding, and
        // FIT_CENTER scales the 32 dp icon bitmap into the remaining space.
        params.setMargins(dp(8), 0, dp(8), 0);
        button.setLayoutParams(params);
        button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        // Android's setOnClickListener makes a view clickable again, so buttons given a listener
        // in rebuildButtons still respond.
        button.setClickable(false);
        button.setFocusable(false);
        return button;
    }

    public final Drawable createStatusIcon(boolean error) {
        int size = dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // In error mode the icon is drawn in the theme's red; otherwise it uses the primary color
        // like the other icons.
        paint.setColor(error ? ThemeManager.getRedColor() : primaryColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // A thick diagonal bar from 42% to 76% of the size, then a ring at (32%, 32%) with radius
        // 15%, drawn with a thinner stroke.
        paint.setStrokeWidth(size * 0.14f);
        canvas.drawLine(size * 0.42f, size * 0.42f, size * 0.76f, size * 0.76f, paint);

        paint.setStrokeWidth(size * 0.09f);
        float headCx = size * 0.32f;
        float headCy = size * 0.32f;
        float headR = size * 0.15f;
        canvas.drawCircle(headCx, headCy, headR, paint);

        // Cut a rotated gap out of the drawn shape
        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode sets covered pixels to fully transparent, so the rectangle removes part of
        // the ring instead of painting over it.
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.save();
        // The rotation applies only between save and restore; it turns the cut-out rectangle 45
        // degrees about a point near the ring's top-left.
        canvas.rotate(45f, size * 0.21f, size * 0.17f);
        canvas.drawRect(size * 0.08f, size * 0.08f, size * 0.34f, size * 0.26f, clear);
        canvas.restore();

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final View createDivider() {
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(1), dp(32));
        // A 1 dp wide, 32 dp tall line with 6 dp on each side.
        params.setMargins(dp(6), 0, dp(6), 0);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(dividerColor);
        return divider;
    }

    public View getContainer() {
        return container;
    }

    // In landscape each button is centred in a cell of menu width
    public final View wrapInLayout(View button) {
        // In portrait the button is returned unwrapped and keeps its own params, including the 8
        // dp margins.
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) return button;
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.getMenuWidth(context), ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams p = button.getLayoutParams();
        // Only width and height are copied, so the button's margins are dropped and centring in
        // the cell sets its spacing instead. 48 dp is used when the button has no params.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                p != null ? p.width : dp(48),
                p != null ? p.height : dp(48));
        fl.gravity = Gravity.CENTER;
        button.setLayoutParams(fl);
        layout.addView(button);
        return layout;
    }

    /**
     * Rebuilds without reapplying content visibility; reset does both.
     */
    public void reload() {
        rebuildButtons();
    }

    public void setLayoutMode(LayoutMode mode) {
        // Null or an unchanged mode is ignored, which avoids rebuilding every view for nothing.
        if (mode != null && mode != layoutMode) {
            layoutMode = mode;
            rebuildButtons();
            setContentVisible(visible);
        }
    }

    public void setContentVisible(boolean visible) {
        this.visible = visible;
        // With contentView null only the flag changes, and it is applied again on the next reset
        // or mode change.
        if (contentView != null)
            contentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setStatusMode(StatusMode mode) {
        // Same rule as setLayoutMode: null or an unchanged mode leaves the views as they are.
        if (mode != null && mode != statusMode) {
            statusMode = mode;
            rebuildButtons();
            setContentVisible(visible);
        }
    }

    public void setToggled(boolean toggled) {
        // The flag is stored even when no toggle button exists, so the next landscape rebuild
        // draws the matching icon.
        this.toggled = toggled;
        // The icon is redrawn only when it differs from what is shown, so repeated calls with the
        // same value create no new bitmaps.
        if (toggleButton != null && toggledState != toggled) {
            toggledState = toggled;
            toggleButton.setImageDrawable(toggled ? createCancelIcon() : createUpIcon());
        }
    }
}
