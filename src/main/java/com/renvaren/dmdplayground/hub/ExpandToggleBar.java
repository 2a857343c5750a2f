/*
 * Builds a horizontal, end-aligned overlay row that, in landscape only, holds a hand-drawn chevron
 * button with a corner dot. The constructor, reset and onResume all call rebuild, which clears the
 * row and recreates both views with the current theme colour. In portrait, rebuild returns early
 * and leaves the row empty. A tap is only forwarded to the listener, and the caller reports the
 * new state back through setExpanded.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.map.offline.BadgeViews;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * A single chevron button styled to match the other overlay buttons.
 * Visible in landscape only, with a corner dot whose visibility follows
 * {@link #setExpanded(boolean)}. The icon is redrawn on every rebuild.
 */
public class ExpandToggleBar implements Resettable {

    public interface ToggleListener {
        void onToggle();
    }

    public final Context context;
    public final LinearLayout root;
    /** The chevron button; null in portrait. Recreated on every rebuild. */
    public ImageButton chevronButton;
    public ToggleListener toggleListener;
    /**
     * Kept across rebuilds, so each recreated dot starts with the last value passed to
     * setExpanded.
     */
    public boolean expanded = false;
    /** Small dot overlaid on the chevron's top-right corner via
     *  {@link BadgeViews#overlayCornerBadge}. Visible only while
     *  {@link #setExpanded(boolean)} has set it to true. */
    public View contentView;
    /**
     * Re-resolved at the start of each rebuild, so a theme change shows up after reset or
     * onResume.
     */
    public int iconColor;

    public ExpandToggleBar(Context context) {
        this.context = context;
        this.root = new LinearLayout(context);
        FrameLayout.LayoutParams rootLp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootLp);
        rebuild();
    }

    /**
     * updateIconColor must run before createChevronIcon, because the paint reads iconColor when
     * the bitmap is drawn.
     */
    private void rebuild() {
        updateIconColor();
        root.removeAllViews();
        // Both views are recreated below.
        chevronButton = null;
        contentView = null;

        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        root.setPadding(dp(8), 0, dp(8), 0);

        // Orientation is only checked here, so the chevron appears or disappears after a rotation
        // only once reset or onResume triggers a rebuild.
        boolean isPortrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            // Portrait: no chevron; root stays empty.
            return;
        }

        Drawable chev = createChevronIcon();
        chevronButton = createChevronButton(chev);
        // Clicking does not change expanded or the dot; the listener is expected to call
        // setExpanded.
        chevronButton.setOnClickListener(v -> {
            if (toggleListener != null) toggleListener.onToggle();
        });
        DisplayUtils.attachPressFeedback(chevronButton);

        // Dot anchored to the chevron's corner, inset 3dp.
        contentView = BadgeViews.createDot(context);
        // The button is not added directly; the wrapper returned by overlayCornerBadge, holding
        // the button and the dot, is what joins the row.
        root.addView(BadgeViews.overlayCornerBadge(
                chevronButton, contentView, dp(3)));
        BadgeViews.setVisible(contentView, expanded);
    }

    private ImageButton createChevronButton(Drawable chev) {
        ImageButton btn = new ImageButton(context);
        // A 48dp button with 8dp padding on every side leaves a 32dp content area, the same size
        // as the chevron bitmap, so CENTER_INSIDE has nothing to shrink.
        int size = dp(48);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(dp(8), 0, dp(8), 0);
        btn.setLayoutParams(lp);
        btn.setImageDrawable(chev);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setBackground(null);
        btn.setPadding(dp(8), dp(8), dp(8), dp(8));
        return btn;
    }

    private Drawable createChevronIcon() {
        int size = dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleFloat(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // If dp(32) gives 32px, then cx=16, w≈10.24, base=17.6 and top=11.2. The path runs
        // (5.76,17.6)→(16,11.2)→(26.24,17.6), an upward-pointing chevron because y grows downward.
        float cx = size / 2f;
        float w = size * 0.32f;
        float base = size * 0.55f;
        float top = size * 0.35f;

        Path path = new Path();
        path.moveTo(cx - w, base);
        path.lineTo(cx, top);
        path.lineTo(cx + w, base);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    private int dp(int v) {
        return DisplayUtils.toScaledPx(v);
    }

    private void updateIconColor() {
        iconColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
    }

    public final float scaleFloat(float dp) { return DisplayUtils.scaleDpWithMenu(dp); }

    public View getView() { return root; }

    @Override
    public void reset() { rebuild(); }

    public void onResume() {
        rebuild();
    }

    public void setToggleListener(ToggleListener l) {
        this.toggleListener = l;
    }

    /**
     * Changes only the dot's visibility and does not rebuild; the stored flag is reapplied to the
     * new dot on the next rebuild.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Dot visibility tracks the expanded flag.
        BadgeViews.setVisible(contentView, expanded);
    }
}
