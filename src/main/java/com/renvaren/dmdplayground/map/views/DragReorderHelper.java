/*
 * Lets the user reorder the children of a LinearLayout inside a ScrollView by dragging a handle on
 * each row. Touch listeners installed by attachLongPressDrag or attachImmediateDrag drive
 * startDrag, then moveDrag on each move, then endDrag. These share the fields dragging,
 * draggedView, fromIndex and toIndex. During a drag, rows are only translated and never moved in
 * the layout; endDrag resets them and reports the original and final index to ItemMoveListener,
 * which must do the actual reorder. Near the ScrollView's top or bottom edge, a main-looper
 * runnable scrolls repeatedly while the drag lasts.
 */
package com.renvaren.dmdplayground.map.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.utils.DisplayUtils;

public class DragReorderHelper {

    /**
     * Called at most once per finished drag, and only when the final index differs from the start
     * index and both are within the child count.
     */
    public interface ItemMoveListener {
        void onItemMoved(int from, int to);
    }

    public final Context context;
    public final ScrollView scrollView;
    public final LinearLayout container;
    public final ItemMoveListener listener;

    public boolean dragging = false;
    public View draggedView;
    public int fromIndex;
    public int toIndex;
    /**
     * Distance from the dragged row's top to the finger at drag start, so the row keeps the same
     * grip point as it follows the finger.
     */
    public float touchOffsetY;

    public final Handler autoScrollHandler = new Handler(Looper.getMainLooper());
    public final Handler longPressHandler = new Handler(Looper.getMainLooper());
    public static final long longPressTimeout = android.view.ViewConfiguration.getLongPressTimeout();

    public Runnable autoScrollRunnable;
    public Runnable longPressRunnable;
    /**
     * Raw screen coordinates of ACTION_DOWN, used for the touch-slop checks and as the long-press
     * start point.
     */
    public float downX;
    public float downY;

    /**
     * iconSizePx is the edge band that triggers auto-scroll; autoScrollStepPx is the distance
     * scrolled per tick.
     */
    public static final int iconSizePx = DisplayUtils.getScaledPx(60);
    public static final int autoScrollStepPx = DisplayUtils.getScaledPx(8);

    public DragReorderHelper(Context context,
                             ScrollView scrollView,
                             LinearLayout container,
                             ItemMoveListener listener) {
        this.context = context;
        this.scrollView = scrollView;
        this.container = container;
        this.listener = listener;
    }

    /**
     * Maps an index as it was before one item moved from `from` to `to`. For example, with from 1
     * and to 4, pos 1 becomes 4, pos 3 becomes 2 and pos 5 stays 5. With from 4 and to 1, pos 2
     * becomes 3. Negative positions pass through unchanged.
     */
    public static int shiftPosition(int pos, int from, int to) {
        if (pos < 0) return pos;
        if (pos == from) return to;

        if (from < to) {
            if (pos > from && pos <= to) return pos - 1;
        } else {
            if (pos >= to && pos < from) return pos + 1;
        }
        return pos;
    }

    /**
     * Draws six dots in two columns and three rows, with a radius of 0.07 and a spacing of 0.16 of
     * the icon size.
     */
    public static Drawable createDragIcon(Context context, int color) {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        float cx = size / 2f;
        float cy = size / 2f;
        float radius = size * 0.07f;
        float spacing = size * 0.16f;

        for (int row = -1; row <= 1; row++) {
            for (int col = -1; col <= 0; col++) {
                // Columns -1 and 0 are shifted by half a spacing, so the pair sits symmetrically
                // about the centre.
                canvas.drawCircle(cx + (col * spacing) + (spacing * 0.5f),
                        cy + (row * spacing),
                        radius,
                        paint);
            }
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Starts dragging after a long press on the handle.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attachLongPressDrag(View root, View dragHandle) {
        dragHandle.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();

                    // Cancels any pending long press before posting a new one, so only one can
                    // fire.
                    longPressHandler.removeCallbacksAndMessages(null);
                    longPressRunnable = () -> startDrag(root, downY);
                    longPressHandler.postDelayed(longPressRunnable, longPressTimeout);

                    // Keeps the ScrollView from intercepting the gesture while waiting for the
                    // long press.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (dragging && draggedView == root) {
                        moveDrag(event.getRawY());
                        return true;
                    }

                    float dx = Math.abs(event.getRawX() - downX);
                    float dy = Math.abs(event.getRawY() - downY);
                    float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

                    // Movement beyond slop before the long press fires cancels it and hands the
                    // gesture back to the ScrollView.
                    if (dx > touchSlop || dy > touchSlop) {
                        longPressHandler.removeCallbacksAndMessages(null);
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return false;
                    }

                    return true;

                case MotionEvent.ACTION_UP:
                    longPressHandler.removeCallbacksAndMessages(null);

                    if (dragging && draggedView == root) {
                        endDrag();
                        return true;
                    }

                    dx = Math.abs(event.getRawX() - downX);
                    dy = Math.abs(event.getRawY() - downY);
                    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

                    // A release within slop without a drag counts as a tap.
                    if (dx <= touchSlop && dy <= touchSlop) {
                        v.performClick();
                    }

                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    longPressHandler.removeCallbacksAndMessages(null);

                    if (dragging && draggedView == root) {
                        endDrag();
                    }

                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return true;
            }

            return true;
        });
    }

    /**
     * Starts dragging as soon as the handle is touched.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attachImmediateDrag(View root, View dragHandle) {
        dragHandle.setClickable(true);
        dragHandle.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    longPressHandler.removeCallbacksAndMessages(null);
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    // Dragging starts at ACTION_DOWN, so no tap or scroll can come from this
                    // handle.
                    startDrag(root, event.getRawY());
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (dragging && draggedView == root) {
                        moveDrag(event.getRawY());
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging && draggedView == root) {
                        endDrag();
                    }

                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return true;
            }

            return true;
        });
    }

    /**
     * Cancels timers and resets every row's appearance without calling the listener, unlike
     * endDrag.
     */
    public void clearDragState() {
        if (autoScrollRunnable != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
            autoScrollRunnable = null;
        }

        longPressHandler.removeCallbacksAndMessages(null);

        if (dragging) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                child.animate().cancel();
                child.setTranslationY(0f);
                child.setScaleX(1f);
                child.setScaleY(1f);
                child.setAlpha(1f);
                child.setElevation(0f);
            }
        }

        dragging = false;
        draggedView = null;
    }

    public final void startDrag(View root, float rawTouchY) {
        // A second start during a drag is ignored, and so is a start with fewer than two rows,
        // since there would be nothing to reorder.
        if (dragging || container.getChildCount() < 2) return;

        int index = container.indexOfChild(root);
        if (index < 0) return;

        dragging = true;
        draggedView = root;
        fromIndex = index;
        toIndex = index;

        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        touchOffsetY = rawTouchY - loc[1];

        scrollView.requestDisallowInterceptTouchEvent(true);

        // Lifts the row visually; endDrag and clearDragState undo these values on every child.
        root.setAlpha(0.85f);
        root.setScaleX(1.03f);
        root.setScaleY(1.03f);
        root.setElevation(DisplayUtils.getScaledPx(8));

        root.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    public final void moveDrag(float rawTouchY) {
        if (!dragging || draggedView == null) return;

        int[] dragLoc = new int[2];
        draggedView.getLocationOnScreen(dragLoc);

        float targetTop = rawTouchY - touchOffsetY;
        float currentTop = dragLoc[1];

        // The on-screen position already includes the current translation and scroll, so the
        // difference is added to the existing translation. For example, a touch at 500 with an
        // offset of 20 gives a target of 480; a row now at 450 gets 30 more.
        float additionalTrans = targetTop - currentTop;
        draggedView.setTranslationY(draggedView.getTranslationY() + additionalTrans);

        int newPos = findTargetIndex(rawTouchY);
        if (newPos != toIndex) {
            toIndex = newPos;
            animateShift();
        }

        updateAutoScroll(rawTouchY);
    }

    /**
     * Scans the non-dragged rows top to bottom and compares the touch to each row's midpoint.
     * Subtracting translationY uses the unshifted position, so the shift animations do not feed
     * back into the choice. Above a row that lies below the dragged one, the result is i - 1,
     * because removing the dragged row moves it up. For example, with row 1 dragged, a finger
     * above row 3's midpoint gives 2. Below every midpoint, the result is the last index.
     */
    public final int findTargetIndex(float rawTouchY) {
        int draggedIndex = container.indexOfChild(draggedView);

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child == draggedView) continue;

            int[] childLoc = new int[2];
            child.getLocationOnScreen(childLoc);

            float physicalTop = childLoc[1] - child.getTranslationY();
            float midPoint = physicalTop + (child.getHeight() / 2f);

            if (rawTouchY < midPoint) {
                return (draggedIndex < i) ? Math.max(0, i - 1) : i;
            }
        }

        return container.getChildCount() - 1;
    }

    public final void animateShift() {
        int draggedIndex = container.indexOfChild(draggedView);

        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) draggedView.getLayoutParams();

        // The shift distance includes the dragged row's margins, so neighbours move by a whole
        // slot.
        int slotHeight = draggedView.getHeight() + lp.topMargin + lp.bottomMargin;

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child == draggedView) continue;

            float offset = 0f;

            // Rows between the original and target index move one slot toward the gap. With row 1
            // dragged to 3, rows 2 and 3 move up; rows outside the range animate back to 0.
            if (draggedIndex < i && toIndex >= i) {
                offset = -slotHeight;
            } else if (draggedIndex > i && toIndex <= i) {
                offset = slotHeight;
            }

            child.animate()
                    .translationY(offset)
                    .setDuration(150)
                    .start();
        }
    }

    public final void endDrag() {
        if (!dragging || draggedView == null) return;

        if (autoScrollRunnable != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
            autoScrollRunnable = null;
        }

        // Copied before the state is reset below.
        int startPos = fromIndex;
        int endPos = toIndex;

        // Translations are cleared on every row, because the layout order is unchanged until the
        // listener moves the item.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.animate().cancel();
            child.setTranslationY(0f);
            child.setScaleX(1f);
            child.setScaleY(1f);
            child.setAlpha(1f);
            child.setElevation(0f);
        }

        scrollView.requestDisallowInterceptTouchEvent(false);

        dragging = false;
        draggedView = null;

        if (startPos != endPos &&
                startPos >= 0 &&
                endPos >= 0 &&
                startPos < container.getChildCount() &&
                endPos < container.getChildCount()) {
            if (listener != null) {
                listener.onItemMoved(startPos, endPos);
            }
        }
    }

    /**
     * Each call replaces the pending step, so at most one is queued. A touch within iconSizePx of
     * the ScrollView's top scrolls up; one within that distance of the bottom scrolls down. For
     * example, with a height of 1000 and a band of 60, a touch at localY 970 scrolls down.
     */
    public final void updateAutoScroll(float rawTouchY) {
        if (autoScrollRunnable != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
            autoScrollRunnable = null;
        }

        int[] scrollLoc = new int[2];
        scrollView.getLocationOnScreen(scrollLoc);

        float localY = rawTouchY - scrollLoc[1];
        float viewHeight = scrollView.getHeight();

        int scrollSpeed = 0;

        if (localY < iconSizePx) {
            scrollSpeed = -autoScrollStepPx;
        } else if (localY > viewHeight - iconSizePx) {
            scrollSpeed = autoScrollStepPx;
        }

        if (scrollSpeed != 0) {
            int finalScrollSpeed = scrollSpeed;
            autoScrollRunnable = () -> {
                if (dragging) {
                    scrollView.scrollBy(0, finalScrollSpeed);
                    // Keeps the dragged view under the finger and refreshes the target slot.
                    // moveDrag schedules the next step through updateAutoScroll.
                    moveDrag(rawTouchY);
                }
            };
            // A delay of 16 ms is about one frame at 60 Hz. Each step posts the next one through
            // moveDrag, so scrolling continues without new touch events until the drag ends or the
            // touch leaves the band.
            autoScrollHandler.postDelayed(autoScrollRunnable, 16);
        }
    }
}
