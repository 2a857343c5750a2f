/*
 * Lets a FrameLayout that has an AbsorbGate answer requestLayout() by re-measuring and re-laying
 * out only itself on the next animation frame, instead of passing the request up the hierarchy.
 * onMeasure and onLayout record the measure specs, layout params and visibility that canLayoutNow
 * later compares against. requestLayout marks the view with forceLayout and posts
 * performDeferredLayout at most once until it runs. The deferred pass checks the gate again and
 * falls back to a normal requestLayout whenever conditions changed or the new measured size
 * differs from the current size.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Coalesces layout requests into one pending animation frame while the view is
 * attached, measured, visible and unchanged since its last layout; otherwise
 * falls back to the normal requestLayout().
 */
public abstract class GatedLayoutFrameLayout extends FrameLayout {
    /**
     * Supplies one extra condition that must hold before a request is handled locally; with no
     * gate set, every request takes the normal path.
     */
    public interface AbsorbGate {
        boolean allowsAbsorb();
    }

    public AbsorbGate absorbGate;
    public int widthSpec;
    public int heightSpec;
    public boolean measured;
    public boolean visibleAtLayout;
    /**
     * The nine values from extractLayoutValues taken after the last layout; null until the first
     * layout, which keeps canLayoutNow false until then.
     */
    public int[] lastLayoutParams;
    /**
     * Makes sure only one deferred task is queued; cleared when the task runs or on detach.
     */
    public boolean relayoutPending;
    public Runnable relayoutTask;

    public GatedLayoutFrameLayout(Context context) {
        super(context);
    }

    public void setAbsorbGate(AbsorbGate gate) {
        absorbGate = gate;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Saved so performDeferredLayout can measure again with the last specs, since a local pass
        // receives no new specs from the parent.
        widthSpec = widthMeasureSpec;
        heightSpec = heightMeasureSpec;
        measured = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        lastLayoutParams = extractLayoutValues(getLayoutParams());
        visibleAtLayout = getVisibility() == VISIBLE;
    }

    @Override
    public void requestLayout() {
        if (!canLayoutNow()) {
            super.requestLayout();
            return;
        }

        // Do not pay for full-hierarchy requestLayout() traversal. We only
        // re-run the configured onMeasure/onLayout for this container.
        forceLayout();
        // Several requests before the next frame share the one posted task.
        if (!relayoutPending) {
            if (relayoutTask == null) {
                relayoutTask = this::performDeferredLayout;
            }
            relayoutPending = true;
            postOnAnimation(relayoutTask);
        }
    }

    public final void performDeferredLayout() {
        relayoutPending = false;
        // If a full layout pass already ran after the request, the force-layout flag is cleared
        // and there is nothing left to do.
        if (!isLayoutRequested()) return;
        // Conditions may change between posting and running, so the gate is checked again here.
        if (!canLayoutNow()) {
            super.requestLayout();
            return;
        }

        int oldWidth = getWidth();
        int oldHeight = getHeight();
        measure(widthSpec, heightSpec);
        if (!LayoutChecks.sameSize(
                oldWidth,
                oldHeight,
                getMeasuredWidth(),
                getMeasuredHeight()
        )) {
            // Keep Android's native logic for size changes. This very narrow
            // path avoids re-running the whole hierarchy for simple invalidations.
            super.requestLayout();
            return;
        }

        // The size is unchanged, so the view is laid out again at its existing bounds and redrawn
        // without asking the parent to re-layout.
        layout(getLeft(), getTop(), getRight(), getBottom());
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        // Removes the queued task so it cannot run after detach, and resets the flag so the next
        // request can post again.
        if (relayoutTask != null) removeCallbacks(relayoutTask);
        relayoutPending = false;
        super.onDetachedFromWindow();
    }

    public final boolean canLayoutNow() {
        ViewParent parent = getParent();
        // All ten conditions in LayoutChecks must hold; for example, an unchanged view still takes
        // the normal path while it is inside a layout pass or while its parent already has a
        // layout pending, since that pass will cover it.
        boolean active = LayoutChecks.canShowLayout(
                isAttachedToWindow(),
                absorbGate != null && absorbGate.allowsAbsorb(),
                measured,
                getWidth(),
                getHeight(),
                getVisibility() == VISIBLE,
                visibleAtLayout,
                LayoutChecks.sameValues(
                        lastLayoutParams,
                        extractLayoutValues(getLayoutParams())
                ),
                isInLayout(),
                parent == null || parent.isLayoutRequested()
        );
        return active;
    }

    public static int[] extractLayoutValues(
            ViewGroup.LayoutParams params
    ) {
        // A null result makes sameValues false, so a view without params always takes the normal
        // path.
        if (params == null) return null;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int start = 0;
        int end = 0;
        int gravity = 0;
        // Params without margins or gravity leave those slots at 0, so two such params compare
        // equal when their width and height match.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) params;
            left = margins.leftMargin;
            top = margins.topMargin;
            right = margins.rightMargin;
            bottom = margins.bottomMargin;
            start = margins.getMarginStart();
            end = margins.getMarginEnd();
        }
        if (params instanceof FrameLayout.LayoutParams) {
            gravity = ((FrameLayout.LayoutParams) params).gravity;
        }
        return LayoutChecks.toIntArray(
                params.width,
                params.height,
                left,
                top,
                right,
                bottom,
                start,
                end,
                gravity
        );
    }
}
