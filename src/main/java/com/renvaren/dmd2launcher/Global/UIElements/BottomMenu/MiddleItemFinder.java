package com.renvaren.dmd2launcher.Global.UIElements.BottomMenu;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener of the legacy bottom menu: when the list reaches the given scroll state (0 = idle), it
 * reports the adapter position of the item whose centre is nearest the list's centre.
 */
public class MiddleItemFinder extends RecyclerView.OnScrollListener {

    public interface MiddleItemCallback {
        void onMiddleItem(int position);
    }

    private final LinearLayoutManager layoutManager;
    private final MiddleItemCallback callback;
    private final int reportState;

    public MiddleItemFinder(Context context, LinearLayoutManager layoutManager, MiddleItemCallback callback, int reportState) {
        this.layoutManager = layoutManager;
        this.callback = callback;
        this.reportState = reportState;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState != reportState) return;
        boolean horizontal = layoutManager.getOrientation() == RecyclerView.HORIZONTAL;
        int centre = (horizontal ? recyclerView.getWidth() : recyclerView.getHeight()) / 2;
        int best = RecyclerView.NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (child == null) continue;
            int childCentre = horizontal ? (child.getLeft() + child.getRight()) / 2 : (child.getTop() + child.getBottom()) / 2;
            int distance = Math.abs(childCentre - centre);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = layoutManager.getPosition(child);
            }
        }
        if (best != RecyclerView.NO_POSITION) callback.onMiddleItem(best);
    }
}
