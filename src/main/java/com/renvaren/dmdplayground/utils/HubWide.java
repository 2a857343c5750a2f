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
 * Layout helpers for wide panes.
 *
 * <p>Everything here keys off the measured view width: {@link Column}
 * caps a section's width, {@link Columns} flows children into columns,
 * {@link Split} and {@link SplitBody} build two-panel bodies, and the
 * {@code isWide*} helpers test against {@link #WIDE_DP}.</p>
 */
public final class HubWide {


    /**
     * Default width cap (dp) of a {@link Column}.
     */
    public static final int COLUMN_DP = 760;

    /**
     * Minimum pane width (dp) that counts as wide.
     */
    public static final int WIDE_DP = 840;

    /**
     * Width cap (dp) of the two-panel body; wider panes centre it.
     */
    public static final int SPLIT_MAX_DP = 1400;

    private HubWide() {
    }

    /**
     * Whether an actual pane width (px) measures {@value #WIDE_DP}dp or more
     * (shared by {@link #isWide(View)} and {@link SplitBody}).
     */
    public static boolean isWidePx(Context context, int widthPx) {
        // Converts px to dp by dividing by density, e.g. 1680px at density 2.0 is 840dp and counts
        // as wide. A width of 0 or less (not yet laid out) is never wide.
        return widthPx > 0 && widthPx / context.getResources().getDisplayMetrics().density >= WIDE_DP;
    }

    /**
     * Whether a view currently lives in a wide pane (falls back to the
     * measured width when the view has not been laid out yet, e.g. when its
     * content is built during the first measure pass).
     */
    public static boolean isWide(View anchor) {
        if (anchor == null) return false;
        // getWidth() is 0 until the first layout, so the measured width is used when content is
        // built during the first measure pass.
        int width = anchor.getWidth() > 0 ? anchor.getWidth() : anchor.getMeasuredWidth();
        return isWidePx(anchor.getContext(), width);
    }

    /**
     * Runs {@code rebuild} once, posted to the view, when its width crosses
     * {@link #WIDE_DP} relative to the layout it was built for.
     */
    public static void rebuildOnCross(View root, boolean builtWide, Runnable rebuild) {
        if (root == null || rebuild == null) return;
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int orr, int ob) {
                int width = r - l;
                // Only width changes count; a height-only relayout repeats the old width and
                // returns here.
                if (width <= 0 || width == orr - ol) return;
                // Nothing happens while the pane stays on the same side of WIDE_DP as the layout
                // that was built.
                if (isWidePx(v.getContext(), width) == builtWide) return;
                // The listener removes itself so the rebuild runs at most once per call; a rebuilt
                // tree must register again.
                v.removeOnLayoutChangeListener(this);
                // Posting keeps the rebuild out of the current layout pass, and the attach check
                // skips it if the view left the window in the meantime.
                v.post(() -> {
                    if (v.isAttachedToWindow()) rebuild.run();
                });
            }
        });
    }

    /**
     * Frame whose height is its width times a fixed ratio, optionally capped.
     */
    public static final class Ratio extends FrameLayout {

        private final float ratio;
        private int maxHeightPx;

        public Ratio(Context context, float ratio) {
            super(context);
            this.ratio = ratio;
        }

        /**
         * Caps the height (px); 0 or less means no cap.
         */
        public Ratio setMaxHeight(int heightPx) {
            this.maxHeightPx = heightPx;
            requestLayout();
            return this;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The width is taken from the spec size whatever its mode, e.g. 1000px at ratio 0.5625
            // gives Math.round(562.5) = 563px.
            int height = Math.round(width * ratio);
            // The cap applies after rounding and only lowers the height; the width stays the full
            // spec width.
            if (maxHeightPx > 0) height = Math.min(height, maxHeightPx);
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /** Horizontal measure cap: full width up to COLUMN_DP, centred beyond it. */
    public static final class Column extends ViewGroup {

        private final int maxPx;

        public Column(Context context) {
            this(context, COLUMN_DP);
        }

        /** Column with a custom measure cap (e.g. the 2-panel split runs on
         *  {@link HubWide#SPLIT_MAX_DP}). */
        public Column(Context context, int maxDp) {
            super(context);
            this.maxPx = DisplayUtils.getScaledPx(maxDp);
        }

        /** Centres one child inside a fresh column. */
        public static Column around(Context context, View child, int maxDp) {
            Column column = new Column(context, maxDp);
            // Only the child's height is kept from its existing params; the width is always forced
            // to MATCH_PARENT so the cap decides it.
            ViewGroup.LayoutParams params = child.getLayoutParams();
            column.addView(child, new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                    params != null ? params.height : LayoutParams.WRAP_CONTENT));
            return column;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
            // With no parent bound the column takes exactly maxPx; otherwise children get the
            // smaller of the two.
            int width = bounded ? Math.min(parentWidth, maxPx) : maxPx;
            int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
            int maxChild = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LayoutParams lp = child.getLayoutParams();
                child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(), lp.height));
                maxChild = Math.max(maxChild, child.getMeasuredHeight());
            }
            // When bounded the column reports the full parent width and centres narrower children
            // in onLayout, e.g. a 2000px parent with a 1520px cap leaves 240px on each side.
            setMeasuredDimension(
                    bounded ? parentWidth : width,
                    resolveSize(maxChild + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                // Centring never starts left of the left padding, even when the child fills the
                // column.
                int left = Math.max(getPaddingLeft(), (width - childWidth) / 2);
                child.layout(left, getPaddingTop(), left + childWidth,
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }

        @Override
        public LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected LayoutParams generateLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams
                    ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
        }

        @Override
        protected boolean checkLayoutParams(LayoutParams p) {
            // Only MarginLayoutParams are accepted, so other params are converted through
            // generateLayoutParams.
            return p instanceof MarginLayoutParams;
        }
    }

    /**
     * Builds the two-panel body out of two existing scroll panels instead of
     * a parallel widget tree.
     *
     * <p>On panes of at least {@link #WIDE_DP} the {@code left} ScrollView is
     * placed beside the main one in a side-by-side row inside a
     * {@link Column} capped at {@link #SPLIT_MAX_DP}; otherwise only the main
     * panel is shown. {@link #onSizeChanged} switches between the two
     * whenever the width crosses the threshold.</p>
     */
    public static final class SplitBody extends FrameLayout {

        private final ScrollView main;
        private final ScrollView leftScroll;
        private final float leftWeight;
        private LinearLayout left;
        private View splitRoot;
        private Runnable onSwitch;

        /**
         * @param main   panel kept in place (shared: its scroll state survives
         *               every reflow)
         * @param left   panel shown beside it on wide panes; its content is
         *               replaced by {@link #left()}
         * @param weight left panel width weight in the split
         */
        public SplitBody(Context context, ScrollView main, ScrollView left, float weight) {
            super(context);
            this.main = main;
            this.leftScroll = left;
            this.leftWeight = weight;
            // The main panel starts out alone in single-pane form until the first size change
            // shows a wide pane.
            addView(main, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Called after each split/single switch; {@link #isSplit()} tells
         * which layout is now active.
         */
        public void setOnSwitch(Runnable listener) {
            this.onSwitch = listener;
        }

        /**
         * The vertical container inside the left scroll panel while split, or
         * {@code null} on a single pane.
         */
        public LinearLayout left() {
            return left;
        }

        /** Whether the two panes are currently folded into the side-by-side split. */
        public boolean isSplit() {
            return left != null;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            boolean wide = isWidePx(getContext(), w);
            // Nothing happens on a zero width or when the current form already matches the width.
            if (w <= 0 || wide == isSplit()) return;
            // Switch after layout so views are not reparented mid-measure;
            // re-check the width in case it changed again meanwhile.
            post(() -> {
                // The width may have crossed back before this ran; in that case, or if the switch
                // already happened, nothing changes.
                if (isWidePx(getContext(), getWidth()) != wide || wide == isSplit()) return;
                apply(wide);
                // The listener runs only after an actual switch, when left() already returns the
                // new container or null.
                if (onSwitch != null) onSwitch.run();
            });
        }

        private void apply(boolean wide) {
            // Detach first: a view cannot be added while it still has a parent.
            if (main.getParent() instanceof ViewGroup) {
                ((ViewGroup) main.getParent()).removeView(main);
            }
            // The old split row is dropped whole; a new row and Column are built on every switch
            // to wide.
            if (splitRoot != null) removeView(splitRoot);

            if (!wide) {
                addView(main, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The left container's children are cleared on the way back to single pane, so
                // content must be filled again after the next switch to wide.
                if (left != null) left.removeAllViews();
                left = null;
                splitRoot = null;
                return;
            }
            // The left container is created once per wide period and replaces whatever leftScroll
            // held before.
            if (left == null) {
                left = new LinearLayout(getContext());
                left.setOrientation(LinearLayout.VERTICAL);
                leftScroll.setFillViewport(true);
                leftScroll.removeAllViews();
                leftScroll.addView(left, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // leftScroll is still a child of the old row when the width crosses back to wide, so
            // it is detached before being added to the new one.
            if (leftScroll.getParent() instanceof ViewGroup) {
                ((ViewGroup) leftScroll.getParent()).removeView(leftScroll);
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Widths come only from the weights: left gets leftWeight and main the rest, e.g. 0.4
            // and 0.6.
            row.addView(leftScroll, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, leftWeight));
            row.addView(main, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f - leftWeight));
            Column split = new Column(getContext(), SPLIT_MAX_DP);
            split.addView(row, new MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(split, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            splitRoot = split;
        }
    }

    /**
     * The media + text two-panel row: the two scroll panes sit side by side
     * inside ONE {@link Column} capped at {@link #SPLIT_MAX_DP}, which is
     * exposed as {@link #root}.
     */
    public static final class Split {

        /** The capped, centred side-by-side body. */
        public final View root;
        /** Left pane content container. */
        public final LinearLayout media;
        /** Right pane content container. */
        public final LinearLayout text;
        public final ScrollView mediaScroll;
        public final ScrollView textScroll;

        private Split(View root, LinearLayout media, LinearLayout text,
                      ScrollView mediaScroll, ScrollView textScroll) {
            this.root = root;
            this.media = media;
            this.text = text;
            this.mediaScroll = mediaScroll;
            this.textScroll = textScroll;
        }

        public static Split create(Context context, ScrollView mediaScroll,
                                   ScrollView textScroll, float mediaWeight) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout media = new LinearLayout(context);
            media.setOrientation(LinearLayout.VERTICAL);
            mediaScroll.setFillViewport(true);
            // Each scroll panel gets a fresh vertical container, so the passed ScrollViews must
            // not hold a child yet.
            mediaScroll.addView(media, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(mediaScroll, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, mediaWeight));

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            textScroll.setFillViewport(true);
            textScroll.addView(text, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The text pane gets the remaining weight, 1 - mediaWeight.
            row.addView(textScroll, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f - mediaWeight));

            Column column = new Column(context, SPLIT_MAX_DP);
            column.addView(row, new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new Split(column, media, text, mediaScroll, textScroll);
        }
    }

    /**
     * Flows children into as many columns of at least the minimum cell width
     * as fit, up to the column ceiling (defaults: 320dp cells, 3 columns),
     * with {@link #addFullSpan full-span} children taking a row of their own.
     */
    public static final class Columns extends ViewGroup {

        private int minCellPx = DisplayUtils.getScaledPx(320);
        private int maxCols = 3;
        private int gapPx = DisplayUtils.getScaledPx(12);
        private int cols = 1;
        private int cellWidth;

        /**
         * Weak keys keep removed children from being held here after they leave the group.
         */
        private final Set<View> fullSpan =
                Collections.newSetFromMap(new WeakHashMap<>());
        private int[] rowTops = new int[0];
        private int[] rowHeights = new int[0];
        private int[] childRow = new int[0];
        private int[] childCol = new int[0];

        public Columns(Context context) {
            super(context);
        }

        /** Minimum cell width and column ceiling (1 = single-column client). */
        public Columns setCells(int minCellDp, int maxCols) {
            this.minCellPx = DisplayUtils.getScaledPx(minCellDp);
            this.maxCols = Math.max(1, maxCols);
            requestLayout();
            return this;
        }

        /**
         * Unlike setCells, the gap is taken in px, not dp.
         */
        public Columns setGap(int gapPx) {
            this.gapPx = gapPx;
            requestLayout();
            return this;
        }

        /** Columns chosen by the last measure pass. */
        public int getColumnCount() {
            return cols;
        }

        public void addFullSpan(View child) {
            fullSpan.add(child);
            addView(child);
        }

        public void addFullSpan(View child, LayoutParams params) {
            fullSpan.add(child);
            addView(child, params);
        }

        /** Toggles full-span for children added via {@code addView}. */
        public void setFullSpan(View child, boolean span) {
            if (span) {
                fullSpan.add(child);
            } else {
                fullSpan.remove(child);
            }
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentWidth = Math.max(0, parentWidth - getPaddingLeft() - getPaddingRight());
            // Counts how many cells of minCellPx fit with a gap between each pair, e.g. content
            // 2000px, cells 640px, gap 24px gives 2024 / 664 = 3 columns, capped at maxCols and
            // never below 1.
            cols = Math.max(1, Math.min(maxCols, (contentWidth + gapPx) / Math.max(1, minCellPx + gapPx)));
            // The cells share what the gaps leave, e.g. (2000 - 2 * 24) / 3 = 650px each.
            cellWidth = cols == 1 ? contentWidth
                    : (contentWidth - gapPx * (cols - 1)) / cols;

            int count = getChildCount();
            childRow = new int[count];
            childCol = new int[count];
            int row = 0;
            // Starting at cols makes the first visible flow child open row 0.
            int col = cols; // forces a new row on the first flow child
            int[] rowMax = new int[count + 1];
            int rows = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Hidden children keep row -1 so the stretch and layout passes skip them.
                childRow[i] = -1;
                if (child.getVisibility() == GONE) continue;
                // With a single column every child is treated as full span and gets its own row.
                boolean span = fullSpan.contains(child) || cols == 1;
                if (span || col >= cols) {
                    // The first row opened is 0; each later one is the previous row plus one.
                    row = (rows == 0 ? -1 : row) + 1;
                    rows = row + 1;
                    col = 0;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int width = span ? contentWidth : cellWidth;
                child.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(0, width - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
                childRow[i] = row;
                childCol[i] = span ? 0 : col;
                // Row heights include vertical margins, and rows stack without a vertical gap;
                // gapPx only separates columns.
                rowMax[row] = Math.max(rowMax[row], child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                // A full-span child closes its row so the next child starts a fresh one.
                col = span ? cols : col + 1;
            }

            // In column mode, cells stretch to their row's tallest sibling
            // (single-column keeps natural heights).
            if (cols > 1) {
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    int r = childRow[i];
                    // Full-span children keep their natural height; only flow cells are stretched.
                    if (r < 0 || fullSpan.contains(child)) continue;
                    MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    int target = rowMax[r] - lp.topMargin - lp.bottomMargin;
                    if (child.getMeasuredHeight() != target) {
                        // Stretched cells are measured again at their current width and an exact
                        // height.
                        child.measure(
                                MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(Math.max(0, target), MeasureSpec.EXACTLY));
                    }
                }
            }

            rowTops = new int[rows];
            rowHeights = new int[rows];
            int top = getPaddingTop();
            for (int r = 0; r < rows; r++) {
                rowTops[r] = top;
                rowHeights[r] = rowMax[r];
                top += rowMax[r];
            }
            setMeasuredDimension(parentWidth,
                    resolveSize(top + getPaddingBottom(), heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // childRow is sized at the last measure, so children added since then are skipped
            // until the next measure.
            for (int i = 0; i < getChildCount() && i < childRow.length; i++) {
                View child = getChildAt(i);
                int row = childRow[i];
                if (row < 0 || row >= rowTops.length || child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // A full-span child is placed at column 0 and starts at the left padding.
                int left = getPaddingLeft() + childCol[i] * (cellWidth + gapPx) + lp.leftMargin;
                int top = rowTops[row] + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(),
                        top + child.getMeasuredHeight());
            }
        }

        @Override
        public LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected LayoutParams generateLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams
                    ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
        }

        @Override
        protected boolean checkLayoutParams(LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }
    }
}
