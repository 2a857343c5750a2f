package com.renvaren.dmd2launcher.Utils.Swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe left or right on one view (a notification pop-up). A horizontal move past a third of the
 * view's width (at least twice the touch slop) is a swipe; anything shorter goes on as a tap.
 * With dismissLeft/dismissRight the view slides out on that side before the callback.
 */
public class SwipeViewTouchListener implements View.OnTouchListener {

    public interface OnSwipeCallback {
        void onSwipeLeft(View view);
        void onSwipeRight(View view);
    }

    private final View view;
    private final OnSwipeCallback callback;
    private final boolean dismissLeft;
    private final boolean dismissRight;
    private final int slop;
    private float downX, downY;

    public SwipeViewTouchListener(View view, OnSwipeCallback callback, boolean dismissLeft, boolean dismissRight) {
        this.view = view;
        this.callback = callback;
        this.dismissLeft = dismissLeft;
        this.dismissRight = dismissRight;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * 2;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                return false;
            case MotionEvent.ACTION_UP:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (Math.abs(dx) < Math.max(slop, view.getWidth() / 3f) || Math.abs(dx) < Math.abs(dy)) return false;
                boolean left = dx < 0;
                if (left ? dismissLeft : dismissRight) {
                    view.animate().translationX(left ? -view.getWidth() : view.getWidth()).alpha(0).setDuration(150)
                            .withEndAction(() -> report(left));
                } else {
                    report(left);
                }
                return true;
            default:
                return false;
        }
    }

    private void report(boolean left) {
        if (left) callback.onSwipeLeft(view);
        else callback.onSwipeRight(view);
    }
}
