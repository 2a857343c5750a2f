package com.renvaren.dmd2launcher.Utils.Swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a row of a list left or right (the notifications widget). The row under the finger at
 * the touch is reported once the move passes a quarter of the list's width; while the list
 * scrolls, swipes are ignored.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

    public interface OnSwipeCallback {
        void onSwipeLeft(ListView listView, int[] reverseSortedPositions);
        void onSwipeRight(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final OnSwipeCallback callback;
    private final int slop;
    private boolean paused;
    private float downX, downY;
    private int downPosition = ListView.INVALID_POSITION;

    public SwipeListViewTouchListener(ListView listView, OnSwipeCallback callback, boolean dismissLeft, boolean dismissRight) {
        this.listView = listView;
        this.callback = callback;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop() * 2;
    }

    /** Pauses swiping while the list scrolls. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = paused ? ListView.INVALID_POSITION : listView.pointToPosition((int) downX, (int) downY);
                return false;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int position = downPosition;
                downPosition = ListView.INVALID_POSITION;
                if (position == ListView.INVALID_POSITION || paused
                        || Math.abs(dx) < Math.max(slop, listView.getWidth() / 4f) || Math.abs(dx) < Math.abs(dy)) {
                    return false;
                }
                if (dx < 0) callback.onSwipeLeft(listView, new int[]{position});
                else callback.onSwipeRight(listView, new int[]{position});
                return true;
            default:
                return false;
        }
    }
}
