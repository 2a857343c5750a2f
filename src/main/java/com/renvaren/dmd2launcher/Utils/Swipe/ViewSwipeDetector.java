package com.renvaren.dmd2launcher.Utils.Swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells the swipe direction (or a plain tap) on a view. A move counts as a swipe once it passes
 * twice the touch slop along its main axis.
 */
public class ViewSwipeDetector implements View.OnTouchListener {

    public enum SwipeTypeEnum { LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP, CLICK }

    public interface OnSwipeListener {
        void onSwipeEvent(View view, SwipeTypeEnum type);
    }

    private final View view;
    private final int minDistance;
    private OnSwipeListener listener;
    private float downX, downY;

    public ViewSwipeDetector(View view) {
        this.view = view;
        this.minDistance = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * 2;
        view.setOnTouchListener(this);
    }

    public ViewSwipeDetector setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (listener == null) return false;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                SwipeTypeEnum type;
                if (Math.abs(dx) < minDistance && Math.abs(dy) < minDistance) {
                    type = SwipeTypeEnum.CLICK;
                } else if (Math.abs(dx) >= Math.abs(dy)) {
                    type = dx > 0 ? SwipeTypeEnum.LEFT_TO_RIGHT : SwipeTypeEnum.RIGHT_TO_LEFT;
                } else {
                    type = dy > 0 ? SwipeTypeEnum.TOP_TO_BOTTOM : SwipeTypeEnum.BOTTOM_TO_TOP;
                }
                listener.onSwipeEvent(view, type);
                return true;
            default:
                return true;
        }
    }
}
