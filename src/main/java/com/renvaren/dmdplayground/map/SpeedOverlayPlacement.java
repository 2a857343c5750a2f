/*
 * Presents a FrameLayout holding the speed overlay as a Placement by wrapping it in a MapOverlay
 * with id "speed_overlay". Selection is the overlay's edit mode. show, showDelayed and onDismissed
 * hand work to the overlay and finish in onActionComplete, which runs onShow and syncs the
 * background again. If the container's background is a GradientDrawable, it also becomes the
 * overlay's border, and its corners are rounded only while the container sits at top-start
 * gravity. A layout listener clamps the overlay again and rechecks the corners after every layout
 * of the container.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.Placement;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.Collections;
import java.util.List;

public class SpeedOverlayPlacement implements Placement {

    public final Context context;
    public final FrameLayout container;
    public final MapOverlay overlay;
    public final Runnable onDeselect;
    public final Runnable onShow;
    public boolean cornerRounded;
    /** The background's own corner radii, saved before rounding and put back after. */
    public float[] unroundedRadii;

    public SpeedOverlayPlacement(FrameLayout container, Runnable onShow, Runnable onDeselect) {
        this.context = container.getContext();
        this.container = container;
        this.onShow = onShow;
        this.onDeselect = onDeselect;

        this.overlay = new MapOverlay(container, "speed_overlay");
        this.overlay.setClampToParent(true);
        this.overlay.setStroke(0, 0);
        // This object is registered as the overlay's listener before touch handling is attached.
        this.overlay.setListener(this);
        this.overlay.attachTouchListener();
        // Runs at construction, so the border and corners match the current background and gravity
        // before the first layout.
        applyBackground();
        // Runs after every layout of the container, so a gravity change made by moving the overlay
        // updates the corners on the next pass.
        container.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            overlay.reclampLayout();
            updateCornerRadius();
        });
    }

    public void hide() {
        overlay.exitEditMode();
    }

    /**
     * Corners get 16 scaled px only at TOP|START gravity; at any other gravity the background's own
     * radii are put back. cornerRounded caches the last result so repeated layouts do nothing.
     */
    public final void updateCornerRadius() {
        boolean topLeft = false;
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            topLeft = ((FrameLayout.LayoutParams) lp).gravity == (Gravity.TOP | Gravity.START);
        }
        if (topLeft == cornerRounded) {
            return;
        }
        Drawable bg = container.getBackground();
        if (!(bg instanceof GradientDrawable)) {
            return;
        }
        // The cache is updated before the drawable is changed, so a second call with the same
        // gravity returns at the check above.
        cornerRounded = topLeft;
        if (topLeft) {
            // A background already rounded here has no radii array (null, or an exception on some
            // versions); the radii saved before are kept then.
            try {
                float[] radii = ((GradientDrawable) bg).getCornerRadii();
                if (radii != null) unroundedRadii = radii;
            } catch (NullPointerException ignored) {
            }
            ((GradientDrawable) bg).setCornerRadius(DisplayUtils.getScaledPx(16));
        } else if (unroundedRadii != null) {
            ((GradientDrawable) bg).setCornerRadii(unroundedRadii);
        } else {
            ((GradientDrawable) bg).setCornerRadius(0);
        }
    }

    public void show() {
        overlay.restoreAfterLayout(this::onActionComplete);
    }

    public void showDelayed() {
        overlay.resetCurrentScale(this::onActionComplete);
    }

    public void refresh() {
        overlay.restoreLater();
    }

    private void onActionComplete() {
        // Clearing the cache lets applyBackground below recompute the corners for wherever the
        // action left the container.
        this.cornerRounded = false;
        if (onShow != null) onShow.run();
        applyBackground();
    }

    public void applyBackground() {
        Drawable bg = container.getBackground();
        if (bg instanceof GradientDrawable) {
            // The same background drawable object is given to the overlay as its border.
            overlay.setBorderDrawable((GradientDrawable) bg);
        }
        // Resetting the cache makes updateCornerRadius round the corners again at top-start, for
        // example on a new background. At any other gravity it returns early and leaves the radii
        // alone.
        cornerRounded = false;
        updateCornerRadius();
    }

    public boolean isAttachedTo(FrameLayout parent) { return this.container == parent; }


    @Override
    public String getPlacementId() {
        return "speed_overlay";
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(ResourceIds2.speed_overlay_title);
    }

    @Override
    public List getPlacementOptions() {
        return Collections.emptyList();
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public boolean isVisibleOnMap() {
        return false;
    }

    @Override
    public boolean isPlacementSelected() {
        return overlay.isEditing();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        // The highlight follows selection. Only a deselection runs onDeselect and then applies the
        // background again.
        overlay.setHighlighted(selected);
        if (!selected && onDeselect != null) {
            onDeselect.run();
            applyBackground();
        }
    }

    @Override
    public void showPlacement() {
        if (overlay.isEditing()) {
            overlay.exitEditMode();
        } else {
            overlay.enterEditMode();
        }
    }

    @Override
    public void onDismissed() {
        // Dismissing resets the overlay's position and then finishes like show.
        overlay.resetPosition(this::onActionComplete);
    }


    /**
     * While placement mode is on, it intercepts every touch event. Its children then get a cancel,
     * and the gesture goes to this layout's own onTouchEvent.
     */
    public static class InterceptFrameLayout extends FrameLayout {

        public InterceptFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (MapOverlayCard.isPlacementMode()) {
                return true;
            }
            return super.onInterceptTouchEvent(ev);
        }
    }
}
