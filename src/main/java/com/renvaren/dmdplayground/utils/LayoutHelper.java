package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shared layout primitives for two-pane screens.
 *
 * <p>On wide windows (840dp and up) two panes render side by side inside
 * a container capped to 1400dp and centered horizontally; on narrower
 * windows a single pane fills the frame.
 * <p>
 * The width can change without the activity being recreated, so the
 * containers observe their own size ({@link #runOnTabletChange}) and
 * swap the pane mode live.
 */
public abstract class LayoutHelper {

    private static final int TABLET_MIN_WIDTH_DP = 840;

    public static boolean isTabletView(View view) {
        if (view == null) {
            return false;
        }
        int w = view.getWidth();
        if (w <= 0) {
            // Before the first layout getWidth() is 0, so the measured width is used instead. If
            // both are 0 the view counts as not tablet.
            w = view.getMeasuredWidth();
        }
        return isTabletWidth(view.getContext(), w);
    }

    public static boolean isTabletWidth(Context context, int widthPx) {
        if (widthPx <= 0) {
            return false;
        }
        // For example, 1680px at density 2.0 is 840dp, which counts as tablet; 1679px gives
        // 839.5dp, which does not.
        float dp = widthPx / context.getResources().getDisplayMetrics().density;
        return dp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * Arms a one-shot listener that fires {@code onChange} when {@code
     * view} is laid out with a different tablet-ness than {@code
     * wasTablet}. The callback is posted so it runs outside the layout
     * pass, and is skipped if the view is detached by then.
     */
    public static void runOnTabletChange(View view, final boolean wasTablet, final Runnable onChange) {
        if (view == null || onChange == null) {
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or, int ob) {
                int width = r - l;
                // Layouts that only change height or position are ignored. A width change that
                // keeps the same tablet-ness leaves the listener armed.
                if (width <= 0 || width == (or - ol)) {
                    return; //no width change (height-only layout)
                }
                if (isTabletWidth(v.getContext(), width) == wasTablet) {
                    return;
                }
                // The listener is removed before posting, so it fires at most once per call.
                // Callers must call again to keep watching.
                v.removeOnLayoutChangeListener(this);
                v.post(() -> {
                    //Never touch a detached view.
                    if (v.isAttachedToWindow()) {
                        onChange.run();
                    }
                });
            }
        });
    }

    /**
     * Measures itself at a fixed width:height ratio, optionally capped
     * at {@code maxHeight}.
     */
    public static final class AspectRatioFrameLayout extends FrameLayout {
        public final float aspectRatio;
        public int maxHeight;

        public AspectRatioFrameLayout(Context context, float widthToHeight) {
            super(context);
            aspectRatio = widthToHeight;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is width divided by aspectRatio. For example, 1000px at 16:9 (1.778) gives
            // 562.5, rounded to 563. The spec size is used whatever its mode.
            int height = Math.round(width / aspectRatio);
            // A maxHeight of 0 or less means no cap.
            if (maxHeight > 0) {
                height = Math.min(height, maxHeight);
            }
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        }
    }

    /**
     * The views of a side-by-side two-pane layout: the centered root and
     * each pane's ScrollView with its vertical content column.
     */
    public static final class TwoPaneViews {
        public final View root;
        public final LinearLayout singlePaneContent;
        public final LinearLayout sidePaneContent;
        public final ScrollView singlePaneScroll;
        public final ScrollView sidePaneScroll;

        public TwoPaneViews(View root, LinearLayout single, LinearLayout side,
                            ScrollView singleScroll, ScrollView sideScroll) {
            this.root = root;
            singlePaneContent = single;
            sidePaneContent = side;
            this.singlePaneScroll = singleScroll;
            this.sidePaneScroll = sideScroll;
        }

        /**
         * Horizontal split of the supplied {@code singlePane}
         * ScrollView and {@code sidePane} ScrollView. The single pane
         * takes {@code singleWeight} (fraction in [0,1]) of the row; the
         * side pane takes the rest. The outer container is a
         * {@code CenteredContainer} capped at 1400dp.
         */
        public static TwoPaneViews createTwoPane(Context context,
                                                 ScrollView singlePane,
                                                 ScrollView sidePane,
                                                 float singleWeight) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout singleContent = new LinearLayout(context);
            singleContent.setOrientation(LinearLayout.VERTICAL);
            // fillViewport stretches the column to at least the pane height when its content is
            // shorter.
            singlePane.setFillViewport(true);
            // A ScrollView takes only one child, so the supplied pane must be empty.
            singlePane.addView(singleContent, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Zero width with a weight shares the row by weight: singleWeight 0.4 gives 40% to
            // this pane and 60% to the side pane.
            row.addView(singlePane, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    singleWeight
            ));

            LinearLayout sideContent = new LinearLayout(context);
            sideContent.setOrientation(LinearLayout.VERTICAL);
            sidePane.setFillViewport(true);
            sidePane.addView(sideContent, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            row.addView(sidePane, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f - singleWeight
            ));

            // 1400 is in dp; CenteredContainer converts it to px.
            CenteredContainer wrapper = new CenteredContainer(context, 1400);
            wrapper.addView(row, new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            return new TwoPaneViews(wrapper, singleContent, sideContent, singlePane, sidePane);
        }
    }

    /**
     * Frame that switches between a single pane and a side-by-side
     * two-pane layout.
     * <p>
     * The decision is made from the actual size in {@code onSizeChanged}
     * rather than at construction. In single-pane mode
     * {@code singlePaneView} fills the frame directly; in two-pane mode
     * {@code sidePaneView} (holding {@code scrollContent}) and
     * {@code singlePaneView} become the weighted columns of a centered row.
     */
    public static final class TwoPaneSwitchLayout extends FrameLayout {

        public final ScrollView singlePaneView;
        public final ScrollView sidePaneView;
        public final float weight;
        public LinearLayout scrollContent;
        public View twoPaneGroup;
        public Runnable switchListener;

        public TwoPaneSwitchLayout(Context context,
                                   ScrollView singlePaneView,
                                   ScrollView sidePaneView,
                                   float weight) {
            super(context);

            this.singlePaneView = singlePaneView;
            this.sidePaneView = sidePaneView;
            this.weight = weight;
            // The frame starts in single-pane mode, which matches scrollContent and twoPaneGroup
            // both being null.
            addView(singlePaneView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        /**
         * Builds the side-by-side rig (scrollContent → sidePaneView,
         * that ScrollView plus {@code singlePaneView} as the weighted
         * columns of a centered row) or tears it down back to a bare
         * {@code singlePaneView} filling the frame.
         */
        public final void applyPaneMode(boolean twoPane) {
            //Reparent the single-pane view out of any stale container
            //(a previous rig may still own it).
            if (singlePaneView.getParent() instanceof ViewGroup) {
                ((ViewGroup) singlePaneView.getParent()).removeView(singlePaneView);
            }
            if (twoPaneGroup != null) {
                removeView(twoPaneGroup);
            }
            if (!twoPane) {
                addView(singlePaneView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                // Teardown empties and drops the column, so anything placed in it is lost. Callers
                // refill it after the next switch to two-pane mode, via switchListener.
                if (scrollContent != null) {
                    scrollContent.removeAllViews();
                }
                // isTwoPane() reads this field, so it must be null exactly when the frame is in
                // single-pane mode.
                scrollContent = null;
                twoPaneGroup = null;
                return;
            }
            if (scrollContent == null) {
                scrollContent = new LinearLayout(getContext());
                scrollContent.setOrientation(LinearLayout.VERTICAL);
                sidePaneView.setFillViewport(true);
                // A ScrollView takes only one child. This clears the emptied column left behind by
                // a previous teardown before the new one goes in.
                sidePaneView.removeAllViews();
                sidePaneView.addView(scrollContent, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
            // After a teardown the side pane still sits in the discarded row. Detach it here,
            // because addView throws for a view that already has a parent.
            if (sidePaneView.getParent() instanceof ViewGroup) {
                ((ViewGroup) sidePaneView.getParent()).removeView(sidePaneView);
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Here the side pane takes weight and the single pane takes 1 - weight, so weight 0.4
            // gives a 40/60 split with the side pane first.
            row.addView(sidePaneView, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
            row.addView(singlePaneView, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - weight));
            CenteredContainer wrapper = new CenteredContainer(getContext(), 1400);
            wrapper.addView(row, new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addView(wrapper, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            twoPaneGroup = wrapper;
        }

        public boolean isTwoPane() {
            return scrollContent != null;
        }

        public LinearLayout getScrollContent() {
            return scrollContent;
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            boolean tablet = isTabletWidth(getContext(), w);
            // Widths of 0 or less never switch modes, and nothing happens when the current mode
            // already matches the width.
            if (w <= 0 || tablet == isTwoPane()) {
                return;
            }
            //applyPaneMode re-parents children, which must not run
            //inside the layout pass it is still updating.
            post(() -> {
                // The check is repeated against the current width and mode: by the time this runs,
                // the size or mode may have changed again.
                if (isTabletWidth(getContext(), getWidth()) != tablet
                        || tablet == isTwoPane()) {
                    return; //size moved on again while the post was queued
                }
                applyPaneMode(tablet);
                if (switchListener != null) {
                    switchListener.run();
                }
            });
        }

        /**
         * Sets a callback run after the pane mode has been switched.
         */
        public void setOnSwitch(Runnable listener) {
            switchListener = listener;
        }
    }

    /**
     * Caps its children's width at a maximum (given in dp) and centers
     * them horizontally.
     */
    public static final class CenteredContainer extends ViewGroup {
        public final int maxWidth;

        public CenteredContainer(Context context, int maxWidthDp) {
            super(context);
            // The cap is converted to px once, at construction, so maxWidth is in px.
            this.maxWidth = DisplayUtils.getScaledPx(maxWidthDp);
        }

        /**
         * Wraps a single child view inside a new CenteredContainer,
         * keeping the child's height.
         */
        public static CenteredContainer wrap(Context context, View child, int maxWidthDp) {
            CenteredContainer container = new CenteredContainer(context, maxWidthDp);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Without LayoutParams the child wraps its content height. The child must not already
            // have a parent.
            int h = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            container.addView(child, new MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h));
            return container;
        }

        @Override
        public LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        public boolean checkLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }

        @Override
        public LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public LayoutParams generateLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams
                    ? new MarginLayoutParams((MarginLayoutParams) p)
                    : new MarginLayoutParams(p);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // When the width is unconstrained the cap alone sets the width. Otherwise the width is
            // the smaller of the offered size and the cap.
            int availableWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    ? Math.min(measuredWidth, maxWidth)
                    : maxWidth;
            int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight()),
                    MeasureSpec.EXACTLY
            );
            int maxChildHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LayoutParams lp = child.getLayoutParams();
                child.measure(childWidthSpec, ViewGroup.getChildMeasureSpec(
                        heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(),
                        lp.height
                ));
                maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
            }
            // The container keeps the full offered width and the child gets the capped width, so
            // onLayout can center it. For example, with 3000px offered and a 1400px cap: left =
            // (3000 - 1400) / 2 = 800.
            int finalWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? availableWidth
                    : measuredWidth;
            int finalHeight = maxChildHeight + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(
                    finalWidth,
                    View.resolveSize(finalHeight, heightMeasureSpec)
            );
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            int measuredWidth = r - l;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                // Padding is the floor for left. A child wider than the space is pinned to the
                // left padding, not shifted off-screen.
                int left = Math.max(getPaddingLeft(), (measuredWidth - childWidth) / 2);
                // Every child is placed at the top padding, so several children overlap. The
                // height comes from the tallest one.
                child.layout(
                        left,
                        getPaddingTop(),
                        left + childWidth,
                        getPaddingTop() + child.getMeasuredHeight()
                );
            }
        }
    }

    /**
     * Grid that fits as many columns of at least {@code minColumnWidth}
     * as the width allows (capped at {@code maxColumns}). Children fill
     * the columns row by row; row y-offsets are cumulative max-heights
     * of each row, and on multi-column grids the children of a row are
     * stretched to the row height.
     * <p>
     * When only one column fits, every child is full-width. Children
     * added through {@link #addFullWidthChild} always start a new row
     * and span every column.
     */
    public static final class GridFlowLayout extends ViewGroup {

        /**
         * Hard cap on column count even on extra-large screens.
         */
        private static final int MAX_COLUMNS = 3;

        /**
         * Minimum column width; narrower space means fewer columns.
         */
        public int minColumnWidth = DisplayUtils.getScaledPx(320);
        public int maxColumns = MAX_COLUMNS;

        /**
         * Horizontal gap between columns.
         */
        public int gap = DisplayUtils.getScaledPx(12);

        /**
         * Overrides the column limits; {@code minColumnWidthDp} is in dp.
         */
        public GridFlowLayout setColumnLimits(int minColumnWidthDp, int maxColumns) {
            this.minColumnWidth = DisplayUtils.getScaledPx(minColumnWidthDp);
            // At least one column is kept, so the column-count math never yields 0.
            this.maxColumns = Math.max(1, maxColumns);
            requestLayout();
            return this;
        }

        /**
         * Current column count, updated each onMeasure. Always &gt;= 1.
         */
        public int columnCount = 1;
        public int columnWidth;

        //Children that start a fresh row and span every column.
        public final Set<View> fullWidthChildren = Collections.newSetFromMap(new WeakHashMap<>());

        public GridFlowLayout(Context context) {
            super(context);
        }

        /**
         * Adds a child that must occupy a full-width row.
         */
        public void addFullWidthChild(View child) {
            fullWidthChildren.add(child);
            addView(child);
        }

        public void addFullWidthChild(View child, ViewGroup.LayoutParams params) {
            fullWidthChildren.add(child);
            addView(child, params);
        }

        /**
         * Current column count, valid after the first onMeasure.
         */
        public int getColumnCount() {
            return columnCount;
        }

        @Override
        public LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        public boolean checkLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }

        @Override
        public LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        @Override
        public LayoutParams generateLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams
                    ? new MarginLayoutParams((MarginLayoutParams) p)
                    : new MarginLayoutParams(p);
        }

        //Packing is recomputed at measure time: each child is assigned a
        //row index (childRows) and a column (childColumns), and row tops
        //are cumulative max-heights, so rows stay aligned.
        public int[] rowTops = new int[0];
        public int[] rowHeights = new int[0];
        public int[] childRows = new int[0];
        public int[] childColumns = new int[0];

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int content = Math.max(0, totalWidth - getPaddingLeft() - getPaddingRight());
            // Column count fits n columns plus n-1 gaps into the content width, clamped to [1,
            // maxColumns]. With 1000px of content, a gap of 12 and a minimum of 320: (1000 + 12) /
            // 332 = 3 columns, each (1000 - 24) / 3 = 325px wide.
            columnCount = Math.max(1, Math.min(maxColumns, (content + gap) / Math.max(1, minColumnWidth + gap)));
            columnWidth = columnCount == 1 ? content : (content - gap * (columnCount - 1)) / columnCount;

            int childCount = getChildCount();
            childRows = new int[childCount];
            childColumns = new int[childCount];
            // Starting col at columnCount makes the first visible child open row 0.
            int col = columnCount; //makes the first visible child open a row
            int maxRow = -1;
            // Each visible child opens at most one row, so childCount slots always cover every
            // index up to maxRow.
            int[] heights = new int[childCount + 1];
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // -1 marks the child as unplaced so the stretch pass and onLayout skip it.
                childRows[i] = -1;
                if (child.getVisibility() == GONE) continue;
                boolean fullWidth = fullWidthChildren.contains(child) || columnCount == 1;
                if (fullWidth || col >= columnCount) {
                    maxRow++;
                    col = 0;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childWidth = Math.max(0, (fullWidth ? content : columnWidth)
                        - lp.leftMargin - lp.rightMargin);
                //Ignore the grid's own heightMeasureSpec: children are
                //first measured free, rows are packed by actual height,
                //and children are re-measured afterwards if the shared
                //row height forces a stretch.
                child.measure(
                        MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        ViewGroup.getChildMeasureSpec(
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                0, lp.height)
                );
                childRows[i] = maxRow;
                childColumns[i] = fullWidth ? 0 : col;
                heights[maxRow] = Math.max(heights[maxRow], child.getMeasuredHeight()
                        + lp.topMargin + lp.bottomMargin);
                // A full-width child pushes col to columnCount, so the next child always opens a
                // fresh row and no other child shares a full-width row.
                col = fullWidth ? columnCount : col + 1;
            }

            if (columnCount > 1) {
                //Stretch children to their row height (paired cards visually align)
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    int row = childRows[i];
                    // Full-width children are skipped because they are alone in their row, so
                    // their height already is the row height.
                    if (row < 0 || fullWidthChildren.contains(child)) continue;
                    MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    int target = heights[row] - lp.topMargin - lp.bottomMargin;
                    if (child.getMeasuredHeight() != target) {
                        // The re-measure forces an EXACTLY height that overrides lp.height. This
                        // only happens on multi-column grids, and only when the height differs
                        // from the row height.
                        child.measure(
                                MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(Math.max(0, target), MeasureSpec.EXACTLY)
                        );
                    }
                }
            }

            // With no visible children maxRow stays -1, the arrays are empty, and the height is
            // just the padding.
            rowTops = new int[maxRow + 1];
            rowHeights = new int[maxRow + 1];
            int contentHeight = getPaddingTop();
            for (int row = 0; row <= maxRow; row++) {
                rowTops[row] = contentHeight;
                rowHeights[row] = heights[row];
                contentHeight += heights[row];
            }
            setMeasuredDimension(totalWidth,
                    View.resolveSize(contentHeight + getPaddingBottom(), heightMeasureSpec));
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            // childRows comes from the last measure. Children added since then are skipped until
            // the next measure rebuilds the arrays.
            for (int i = 0; i < getChildCount() && i < childRows.length; i++) {
                View child = getChildAt(i);
                int row = childRows[i];
                // Rows of -1 mark GONE children from the measure pass. The bounds check guards
                // against arrays from a measure that ran with a different child set.
                if (row < 0 || row >= rowTops.length || child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childLeft = getPaddingLeft()
                        + childColumns[i] * (columnWidth + gap)
                        + lp.leftMargin;
                int childTop = rowTops[row] + lp.topMargin;
                child.layout(
                        childLeft,
                        childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight()
                );
            }
        }
    }
}
