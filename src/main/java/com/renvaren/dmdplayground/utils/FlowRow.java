/*
 * Places child views left to right in rows, starting a new row when the next child would pass the
 * inner width, with gapX between neighbours and gapY between rows. onMeasure and onLayout apply
 * the same wrap rule, so the measured height matches where children end up; GONE children are
 * skipped in both.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FlowRow extends ViewGroup {

    private int gapX = DisplayUtils.getScaledPx(7);
    private int gapY = DisplayUtils.getScaledPx(7);

    public FlowRow(Context context) {
        super(context);
    }

    /**
     * Takes pixel values; requestLayout re-runs measure and layout with the new gaps.
     */
    public void setGaps(int gapXPx, int gapYPx) {
        this.gapX = gapXPx;
        this.gapY = gapYPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // A child may be at most the inner width wide, with its height left unconstrained.
        int childSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.AT_MOST);
        int lineW = 0, lineH = 0, usedW = 0, totalH = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            c.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int cw = c.getMeasuredWidth();
            int ch = c.getMeasuredHeight();
            // The first child in a row never wraps, so a child wider than the row sits alone.
            // Example: w=100, gapX=7, row at 60, next child 40: 60+7+40=107>100, so it wraps.
            if (lineW > 0 && lineW + gapX + cw > w) {      // wrap to a new line
                totalH += lineH + gapY;
                lineW = 0;
                lineH = 0;
            }
            lineW += (lineW > 0 ? gapX : 0) + cw;
            usedW = Math.max(usedW, lineW);
            lineH = Math.max(lineH, ch);
        }
        totalH += lineH;
        // Unless the width is exact, the view is as wide as its widest row plus padding.
        int desiredW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec) : usedW + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(desiredW, totalH + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            int cw = c.getMeasuredWidth();
            int chh = c.getMeasuredHeight();
            // x already includes the gap after the previous child, so this matches the test in
            // onMeasure.
            if (x > getPaddingLeft() && x + cw > getPaddingLeft() + w) {   // wrap
                y += lineH + gapY;
                x = getPaddingLeft();
                lineH = 0;
            }
            c.layout(x, y, x + cw, y + chh);
            x += cw + gapX;
            lineH = Math.max(lineH, chh);
        }
    }
}
