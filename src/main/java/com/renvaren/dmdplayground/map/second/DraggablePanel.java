/*
 * Floats a rounded, bordered panel over a host view inside a container, in one of three modes
 * chosen by updateLayout. In docked mode it sits beside an anchor view, with a collapse bar that
 * sets a dock ratio. It is hidden while a tracked view is covered or hidden. Otherwise it is free:
 * two corner handles move and resize it, and its frame is saved in MapViewPrefs as fractions of
 * the host bounds. setTarget or setTrackedView must be called before attachTo, which adds layout
 * listeners that post updateLayout; detach removes them. The touch handlers, updateLayout and
 * saveFraction all start from getBounds, and they do nothing while it returns null.
 */
package com.renvaren.dmdplayground.map.second;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.BarHandleView;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Lifecycle;

import java.util.ArrayList;
import java.util.List;

public class DraggablePanel extends FrameLayout implements Lifecycle{
    /**
     * Sizes are in dp and are converted to pixels with DisplayUtils.getScaledPx at each use.
     */
    private static final int minWidth = 220; // dp
    private static final int cornerRadius = 14; // dp
    private static final int collapseSize = 22; // dp
    private static final int handleVisualSize = 30; // dp

    public final MapViewPrefs mapHelper;
    public final HandleView endHandle;
    public final HandleView startHandle;
    public ViewGroup container;
    public View hostView;
    public View trackedView;
    public View anchorView;
    public Listener listener;
    public boolean dragging;
    /**
     * These hold the finger position and panel frame captured on ACTION_DOWN. Each move is applied
     * as an offset from these values, not from the previous event, so rounding does not build up
     * over a drag.
     */
    public float downRawX, downRawY, startX, startY;
    public int startWidth, startHeight;
    public BarHandleView collapseButton;
    public boolean collapsePressed;
    /**
     * Only a change of size or top-left position reposts updateLayout. Posting runs the relayout
     * after the current layout pass instead of inside it.
     */
    public final View.OnLayoutChangeListener hostLayoutListener =
            (v, l, t, r, b, ol, ot, or, ob) -> {
                if ((r - l) != (or - ol) || (b - t) != (ob - ot) || l != ol || t != ot) {
                    post(this::updateLayout);
                }
            };
    public final View.OnLayoutChangeListener trackedLayoutListener =
            (v, l, t, r, b, ol, ot, or, ob) -> {
                if ((r - l) != (or - ol) || (b - t) != (ob - ot) || l != ol || t != ot) {
                    post(this::updateLayout);
                }
            };
    /**
     * Holds every view that was given siblingLayoutListener, so detach can remove the listener
     * from each one.
     */
    public final List<View> siblingViews = new ArrayList<>();
    /**
     * Fires on any sibling layout change without comparing bounds, because a sibling showing,
     * hiding or resizing changes the outcome of hasNoOverlap.
     */
    public final View.OnLayoutChangeListener siblingLayoutListener =
            (v, l, t, r, b, ol, ot, or, ob) -> post(this::updateLayout);

    /**
     * The content view fills the panel. The resize handle is placed bottom-left and the move
     * handle (isCross true) top-left, each 48dp square.
     */
    public DraggablePanel(Context context, View content, MapViewPrefs mapHelper) {
        super(context);
        this.mapHelper = mapHelper;
        setClickable(true);
        setElevation(DisplayUtils.getScaledPx(12));
        float r = DisplayUtils.getScaledPx(cornerRadius);
        // Clipping to this rounded outline trims the content and the handles at the panel's
        // corners.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        setClipToOutline(true);
        applyBorder();
        addView(content, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        startHandle = new HandleView(context, false);
        int handlePx = DisplayUtils.getScaledPx(48);
        addView(startHandle,
                new LayoutParams(handlePx, handlePx, Gravity.BOTTOM | Gravity.START));
        startHandle.setOnTouchListener((v, e) -> onStartHandleTouch(e));

        endHandle = new HandleView(context, true);
        addView(endHandle,
                new LayoutParams(handlePx, handlePx, Gravity.TOP | Gravity.START));
        endHandle.setOnTouchListener((v, e) -> onEndHandleTouch(e));
    }

    /**
     * Moves the panel without resizing it. For example, with startX 100, a down rawX of 500 and a
     * move rawX of 540, the new x is 140, which setClampedBounds then keeps between b[0] and b[2]
     * minus the width.
     */
    public final boolean onEndHandleTouch(MotionEvent e) {
        int[] b = getBounds();
        // With no bounds (not attached, or host not laid out yet) the event is not consumed.
        if (b == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                startX = getX();
                startY = getY();
                dragging = true;
                endHandle.setPressed(true);
                bringToFront();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                ViewGroup.LayoutParams lp = getLayoutParams();
                setClampedBounds(b,
                        startX + e.getRawX() - downRawX,
                        startY + e.getRawY() - downRawY,
                        lp.width, lp.height);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                endHandle.setPressed(false);
                // Only the release persists the frame; moves change the view alone.
                saveFraction();
                return true;
            default:
                // Other actions are consumed only while a drag is in progress.
                return dragging;
        }
    }

    /**
     * Resizes from the bottom-left corner while the right edge and top stay fixed: moving the
     * finger left widens the panel and moving it down makes it taller.
     */
    public final boolean onStartHandleTouch(MotionEvent e) {
        int[] b = getBounds();
        if (b == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                startX = getX();
                startY = getY();
                startWidth = getLayoutParams().width;
                startHeight = getLayoutParams().height;
                dragging = true;
                startHandle.setPressed(true);
                bringToFront();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // For example, with startX 300, startWidth 400 and b[0] 10, rightEdge is 700 and
                // maxWidth is 690. Moving the finger 100px left gives newW 500 and x 200.
                float rightEdge = startX + startWidth;
                int min = DisplayUtils.getScaledPx(minWidth);
                int minHt = SecondMapView.hintHeight();
                int maxWidth = Math.round(rightEdge - b[0]);
                int maxHt = Math.round(b[3] - startY);
                // clamp lets the maximum win when it is below the minimum, so a host smaller than
                // minWidth still caps the panel at the space available.
                int newW = clamp(Math.round(startWidth - (e.getRawX() - downRawX)), min, maxWidth);
                int newHt = clamp(Math.round(startHeight + (e.getRawY() - downRawY)), minHt, maxHt);
                setClampedBounds(b, rightEdge - newW, startY, newW, newHt);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                startHandle.setPressed(false);
                saveFraction();
                return true;
            default:
                return dragging;
        }
    }

    /**
     * Dragging the collapse bar sets the docked size. The ratio is the finger's distance from the
     * far edge of the bounds divided by the bounds extent, snapped by MapViewPrefs.snapDockRatio,
     * and the layout is redone on every move.
     */
    public final boolean onCollapseTouch(MotionEvent e) {
        int[] b = getBounds();
        if (b == null || container == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                collapsePressed = true;
                collapseButton.setPressedState(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!collapsePressed) {
                    return false;
                }
                boolean portrait = isPortrait();
                int stroke = DisplayUtils.getStrokeWidth();
                int[] cLoc = new int[2];
                container.getLocationOnScreen(cLoc);
                float ratio;
                if (portrait) {
                    // Converts the raw screen Y into container coordinates with the same stroke
                    // offset getBounds uses. For example, with b[1] 0, b[3] 1000 and barY 600, the
                    // ratio is 0.4.
                    float barY = e.getRawY() - cLoc[1] + stroke;
                    ratio = (b[3] - barY) / (float) (b[3] - b[1]);
                } else {
                    float barX = e.getRawX() - cLoc[0] + stroke;
                    ratio = (b[2] - barX) / (float) (b[2] - b[0]);
                }
                mapHelper.setDockRatio(portrait, MapViewPrefs.snapDockRatio(ratio));
                updateLayout();
                // A move keeps the press going; both UP and CANCEL end it, save the preferences
                // and report onDragEnded.
                if (e.getActionMasked() != MotionEvent.ACTION_MOVE) {
                    collapsePressed = false;
                    collapseButton.setPressedState(false);
                    mapHelper.save(getContext());
                    if (listener != null) {
                        listener.onDragEnded();
                    }
                }
                return true;
            default:
                return collapsePressed;
        }
    }

    /**
     * The border is set as the foreground so it draws over the child content, with the same corner
     * radius as the clipping outline and a transparent fill.
     */
    public final void applyBorder() {
        GradientDrawable stroke = new GradientDrawable();
        stroke.setCornerRadius(DisplayUtils.getScaledPx(cornerRadius));
        stroke.setStroke(
                DisplayUtils.getScaledPx(2), -16052454);
        stroke.setColor(Color.TRANSPARENT);
        setForeground(stroke);
    }

    /**
     * The panel is added invisible at its minimum size so nothing shows until the posted
     * updateLayout positions it. container must be set before createCollapseButton, which adds the
     * bar to it.
     */
    public void attachTo(ViewGroup parent, View map) {
        container = parent;
        hostView = map;
        setVisibility(View.INVISIBLE);
        parent.addView(this, new ViewGroup.LayoutParams(
                DisplayUtils.getScaledPx(minWidth), SecondMapView.hintHeight()));
        bringToFront();
        map.addOnLayoutChangeListener(hostLayoutListener);
        if (trackedView != null) {
            trackSiblings();
        }
        if (anchorView != null) {
            createCollapseButton();
        }
        post(this::updateLayout);
    }

    /**
     * Docked mode swaps both corner handles for a single bar. The bar is added to the container,
     * not the panel, so it can straddle the panel's edge. Its translation Z is one pixel above the
     * panel's elevation, and it stays GONE until placeCollapseButton shows it.
     */
    public final void createCollapseButton() {
        startHandle.setVisibility(View.GONE);
        endHandle.setVisibility(View.GONE);
        collapseButton = new BarHandleView(getContext());
        collapseButton.setContentDescription(getContext().getString(ResourceIds2.map_panel_resize));
        collapseButton.setVisibility(View.GONE);
        collapseButton.setTranslationZ(DisplayUtils.getScaledPx(12) + 1);
        int dim = DisplayUtils.getScaledPx(collapseSize);
        container.addView(collapseButton, new ViewGroup.LayoutParams(dim, dim));
        collapseButton.setOnTouchListener((v, e) -> onCollapseTouch(e));
    }

    /**
     * Listens to the tracked view and to every other child of its parent, recording each child in
     * siblingViews for detach.
     */
    public final void trackSiblings() {
        trackedView.addOnLayoutChangeListener(trackedLayoutListener);
        if (trackedView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) trackedView.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != trackedView) {
                    child.addOnLayoutChangeListener(siblingLayoutListener);
                    siblingViews.add(child);
                }
            }
        }
    }

    /**
     * Reverses attachTo. In docked mode the listener is captured before the fields are cleared and
     * is then told the size is 0, so isAttached() already returns false during that callback.
     */
    public void detach() {
        if (hostView != null) {
            hostView.removeOnLayoutChangeListener(hostLayoutListener);
        }
        if (trackedView != null) {
            trackedView.removeOnLayoutChangeListener(trackedLayoutListener);
            for (View v : siblingViews) {
                v.removeOnLayoutChangeListener(siblingLayoutListener);
            }
            siblingViews.clear();
            trackedView = null;
        }
        if (anchorView != null) {
            if (collapseButton != null && collapseButton.getParent() instanceof ViewGroup) {
                ((ViewGroup) collapseButton.getParent()).removeView(collapseButton);
            }
            collapseButton = null;
            Listener l = listener;
            anchorView = null;
            listener = null;
            if (l != null) {
                l.onStateChanged(0, isPortrait());
            }
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        container = null;
        hostView = null;
    }

    public void setTrackedView(View trackedView) {
        this.trackedView = trackedView;
    }

    /**
     * The anchor also becomes the tracked view, so the sibling listening set up in attachTo
     * applies to docked mode as well.
     */
    public void setTarget(View anchorView, Listener listener) {
        this.trackedView = anchorView;
        this.anchorView = anchorView;
        this.listener = listener;
    }

    /**
     * This is true only between setTarget with a non-null anchor and detach, whether or not
     * attachTo has run.
     */
    public boolean isAttached() {
        return anchorView != null;
    }

    /**
     * Takes a snapshot of each child's visibility and size, then asks isSoleVisible. A tracked
     * view without a ViewGroup parent counts as having no overlap. trackedView must be non-null.
     */
    public final boolean hasNoOverlap() {
        if (!(trackedView.getParent() instanceof ViewGroup)) {
            return true;
        }
        ViewGroup parent = (ViewGroup) trackedView.getParent();
        int count = parent.getChildCount();
        int myIndex = -1;
        int[] visibility = new int[count];
        int[] width = new int[count];
        int[] height = new int[count];
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child == trackedView) {
                myIndex = i;
            }
            visibility[i] = child.getVisibility();
            width[i] = child.getWidth();
            height[i] = child.getHeight();
        }
        return isSoleVisible(myIndex, visibility, width, height);
    }

    public final boolean isTargetHidden() {
        return trackedView.getVisibility() != View.VISIBLE
                || trackedView.getWidth() == 0
                || trackedView.getHeight() == 0;
    }

    public final boolean isPortrait() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns the host's rectangle in container coordinates as {left, top, right, bottom}, inset
     * by the stroke width on every side. For example, with the container at screen y 100, the host
     * at screen (0, 160) and 1080x1500 in size, and a stroke of 3, the result is {3, 63, 1077,
     * 1557}.
     */
    public final int[] getBounds() {
        if (container == null || hostView == null || hostView.getWidth() == 0) {
            return null;
        }
        int[] cLoc = new int[2];
        int[] mLoc = new int[2];
        container.getLocationOnScreen(cLoc);
        hostView.getLocationOnScreen(mLoc);
        int stroke = DisplayUtils.getStrokeWidth();
        int left = mLoc[0] - cLoc[0] + stroke;
        int top = mLoc[1] - cLoc[1] + stroke;
        int right = left + hostView.getWidth();
        int bottom = top + hostView.getHeight();
        return new int[] {left, top, right - stroke * 2, bottom - stroke * 2};
    }

    /**
     * Passing mine as -1 (tracked view not found) makes every child count. A child that is visible
     * but has zero width or height does not block.
     */
    public static boolean isSoleVisible(int mine, int[] vis, int[] widths, int[] heights) {
        for (int i = 0; i < vis.length; i++) {
            if (i == mine) {
                continue;
            }
            if (vis[i] == View.VISIBLE && widths[i] > 0 && heights[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, clamp(100, 220, 800) is 220. When min is greater than max the result is always
     * max: clamp(7, 10, 5) is 5.
     */
    public static int clamp(int val, int min, int max) {
        return Math.max(Math.min(min, max), Math.min(max, val));
    }

    /** Drops the outline shadow and lifts the view just above the panel's elevation. */
    public static void liftAbovePanel(View view) {
        view.setOutlineProvider(null);
        view.setTranslationZ(DisplayUtils.getScaledPx(12) + 1);
    }

    /**
     * The size is the dock ratio times the bounds extent along the docking axis, capped at half
     * that extent. For example, with an extent of 1000 and a ratio of 0.8, the ideal 800 is capped
     * at 500. The lower limit also drops to half the extent when the minimum size exceeds it.
     */
    public final int computeSize(int[] b, boolean portrait) {
        int boundsSize = portrait ? (b[3] - b[1]) : (b[2] - b[0]);
        int minSize = portrait ? SecondMapView.hintHeight()
                : DisplayUtils.getScaledPx(minWidth);
        int ideal = Math.round(mapHelper.getDockRatio(portrait) * boundsSize);
        return clamp(ideal, Math.min(minSize, boundsSize / 2), boundsSize / 2);
    }

    /**
     * Docked placement takes priority. A tracked view that is covered or hidden makes the panel
     * invisible. Otherwise the free frame is rebuilt from the saved fractions {x, y, width,
     * height} for the current orientation.
     */
    public void updateLayout() {
        int[] b = getBounds();
        if (b == null) {
            return;
        }
        if (anchorView != null) {
            placeAgainstTarget(b);
        } else if (trackedView != null && (!hasNoOverlap() || isTargetHidden())) {
            setVisibility(View.INVISIBLE);
        } else {
            int maxWidth = b[2] - b[0];
            int maxHeight = b[3] - b[1];
            float[] f = mapHelper.getFrame(isPortrait());
            // For example, with a maxWidth of 1000 and f[2] 0.5 the width is 500, raised to at
            // least minWidth in pixels.
            int width = clamp(Math.round(f[2] * maxWidth), DisplayUtils.getScaledPx(minWidth), maxWidth);
            int height = clamp(Math.round(f[3] * maxHeight), SecondMapView.hintHeight(), maxHeight);
            setClampedBounds(b, b[0] + f[0] * maxWidth, b[1] + f[1] * maxHeight, width, height);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener is told 0 when another sibling is showing. Otherwise it gets the docked size
     * plus two strokes, even if the panel then stays hidden because the target is hidden or the
     * panel does not fit.
     */
    public final void placeAgainstTarget(int[] positionAndSize) {
        boolean portrait = isPortrait();
        int stroke = DisplayUtils.getStrokeWidth();
        int size = computeSize(positionAndSize, portrait);
        if (!hasNoOverlap()) {
            if (listener != null) {
                listener.onStateChanged(0, portrait);
            }
            setVisibility(View.INVISIBLE);
            if (collapseButton != null) {
                collapseButton.setVisibility(View.GONE);
            }
            return;
        }
        if (listener != null) {
            listener.onStateChanged(size + stroke * 2, portrait);
        }
        if (isTargetHidden()) {
            setVisibility(View.INVISIBLE);
            if (collapseButton != null) {
                collapseButton.setVisibility(View.GONE);
            }
            return;
        }
        int[] containerLocation = new int[2];
        int[] anchorLocation = new int[2];
        container.getLocationOnScreen(containerLocation);
        anchorView.getLocationOnScreen(anchorLocation);
        int x = anchorLocation[0] - containerLocation[0];
        int y = anchorLocation[1] - containerLocation[1];
        int w, h;
        boolean fits;
        if (portrait) {
            // In portrait the panel goes below the anchor, two strokes down, at the anchor's
            // width. In landscape it goes to the anchor's right at the anchor's height.
            y += anchorView.getHeight() + stroke * 2;
            w = anchorView.getWidth();
            h = size;
            // One pixel of slack lets an exact fit pass despite rounding in computeSize.
            fits = y + size <= positionAndSize[3] + 1;
        } else {
            x += anchorView.getWidth() + stroke * 2;
            w = size;
            h = anchorView.getHeight();
            fits = x + size <= positionAndSize[2] + 1;
        }
        if (!fits) {
            setVisibility(View.INVISIBLE);
            if (collapseButton != null) {
                collapseButton.setVisibility(View.GONE);
            }
            return;
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Layout params are reassigned only on a change, because setLayoutParams requests a new
        // layout.
        if (lp != null && (lp.width != w || lp.height != h)) {
            lp.width = w;
            lp.height = h;
            setLayoutParams(lp);
        }
        setX(x);
        setY(y);
        setVisibility(View.VISIBLE);
        placeCollapseButton(portrait, x, y, w, h, stroke);
    }

    /**
     * The bar runs along the panel edge that faces the anchor. For example, in portrait with a
     * stroke of 3 its centre lies at y minus 3, the middle of the two-stroke gap left by
     * placeAgainstTarget.
     */
    public final void placeCollapseButton(boolean portrait, int x, int y, int w, int h, int stroke) {
        if (collapseButton == null) {
            return;
        }
        int dim = DisplayUtils.getScaledPx(collapseSize);
        ViewGroup.LayoutParams lp = collapseButton.getLayoutParams();
        int wantW;
        int wantH;
        if (portrait) {
            wantW = w;
            wantH = dim;
        } else {
            wantW = dim;
            wantH = h;
        }
        if (lp.width != wantW || lp.height != wantH) {
            lp.width = wantW;
            lp.height = wantH;
            collapseButton.setLayoutParams(lp);
        }
        collapseButton.setBarVertical(!portrait);
        if (portrait) {
            collapseButton.setX(x);
            collapseButton.setY(y - stroke - dim / 2.0f);
        } else {
            collapseButton.setX(x - stroke - dim / 2.0f);
            collapseButton.setY(y);
        }
        collapseButton.setVisibility(View.VISIBLE);
        // Brought to front after the panel is placed so the bar stays above it in the container.
        collapseButton.bringToFront();
    }

    /**
     * Stores position and size as fractions of the bounds, so the frame scales when the host
     * resizes; updateLayout reads them back. For example, a panel at b[0] + 250 and 400 wide, in
     * bounds 1000 wide, saves 0.25 and 0.4.
     */
    public final void saveFraction() {
        int[] b = getBounds();
        if (b == null) {
            return;
        }
        float boundsW = b[2] - b[0];
        float boundsH = b[3] - b[1];
        ViewGroup.LayoutParams lp = getLayoutParams();
        mapHelper.setFrame(isPortrait(),
                (getX() - b[0]) / boundsW,
                (getY() - b[1]) / boundsH,
                lp.width / boundsW,
                lp.height / boundsH);
        mapHelper.save(getContext());
    }

    /**
     * The size is applied first, then x is clamped to [b[0], b[2] - w]. If w is wider than the
     * bounds, the outer max pins the left edge at b[0].
     */
    public final void setClampedBounds(int[] b, float x, float y, int w, int h) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && (lp.width != w || lp.height != h)) {
            lp.width = w;
            lp.height = h;
            setLayoutParams(lp);
        }
        setX(Math.max(b[0], Math.min(b[2] - w, x)));
        setY(Math.max(b[1], Math.min(b[3] - h, y)));
    }

    /**
     * Lifecycle callback: rebuilds the border and redraws both handles, raising them above the
     * content view.
     */
    @Override
    public void reset() {
        applyBorder();
        startHandle.invalidate();
        startHandle.bringToFront();
        endHandle.invalidate();
        endHandle.bringToFront();
    }

    /**
     * onStateChanged gets the space a docked panel takes including strokes, or 0 when it is
     * covered or detached. onDragEnded fires after the collapse bar is released.
     */
    public interface Listener {
        void onStateChanged(int size, boolean portrait);
        void onDragEnded();
    }

    /**
     * Draws a handle glyph: four-way arrows for the move handle and three diagonal grip lines for
     * the resize handle, each on a filled rounded rectangle.
     */
    public static final class HandleView extends View {
        public final boolean isCross;
        public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public HandleView(Context c, boolean isCross) {
            super(c);
            this.isCross = isCross;
            setContentDescription(c.getString(
                    isCross ? ResourceIds2.map_panel_move : ResourceIds2.map_panel_resize));
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            invalidate();
        }

        /**
         * The view is 48dp square, but the glyph takes only a 30dp square in its corner. The
         * rectangle starts round pixels outside the view, so only the corner facing the panel's
         * interior shows rounded. Pressing lays a translucent white SRC_ATOP filter over the fill.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = DisplayUtils.getScaledPx(handleVisualSize);
            float padding = DisplayUtils.getScaledPx(6);
            // This uses the width as the height, which holds because the handle's layout params
            // are square.
            float top = w - h;
            fillPaint.setColor(SecondMapView.withAlpha(-16052454));
            if (isPressed()) {
                fillPaint.setColorFilter(new PorterDuffColorFilter(
                        0x40FFFFFF, PorterDuff.Mode.SRC_ATOP));
            } else {
                fillPaint.setColorFilter(null);
            }
            float round = DisplayUtils.getScaledPx(10);
            strokePaint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(Color.WHITE);

            if (isCross) {
                canvas.drawRoundRect(
                        -round, -round, h, h, round, round, fillPaint);
                float c = h / 2.0f;
                // arm is half the glyph side minus the padding, and each arrow tip has two
                // 45-degree strokes head long.
                float arm = c - padding;
                float head = DisplayUtils.scaleDp(3.5f);
                strokePaint.setStyle(Paint.Style.STROKE);
                // horizontal bar: left → right
                canvas.drawLine(c - arm, c, c + arm, c, strokePaint);
                // left-tip arrow
                canvas.drawLine(c - arm, c, c - arm + head, c - head, strokePaint);
                canvas.drawLine(c - arm, c, c - arm + head, c + head, strokePaint);
                // right-tip arrow
                canvas.drawLine(c + arm, c, c + arm - head, c - head, strokePaint);
                canvas.drawLine(c + arm, c, c + arm - head, c + head, strokePaint);
                // vertical bar: top → bottom
                canvas.drawLine(c, c - arm, c, c + arm, strokePaint);
                // top-tip arrow
                canvas.drawLine(c, c - arm, c - head, c - arm + head, strokePaint);
                canvas.drawLine(c, c - arm, c + head, c - arm + head, strokePaint);
                // bottom-tip arrow
                canvas.drawLine(c, c + arm, c - head, c + arm - head, strokePaint);
                canvas.drawLine(c, c + arm, c + head, c + arm - head, strokePaint);
            } else {
                canvas.drawRoundRect(
                        -round, top, h, w + round, round, round, fillPaint);
                // The grip lines run from the left side to the bottom side near the bottom-left
                // corner. In dp, with w 48, h 30 and padding 6, the offsets 6, 12 and 18 give
                // lines from (6,36) to (12,42), from (6,30) to (18,42), and from (6,24) to
                // (24,42).
                float right = w - padding;
                float arm = h - 2 * padding;
                for (int i = 1; i <= 3; i++) {
                    float offset = i * arm / 3.0f;
                    canvas.drawLine(padding, right - offset, padding + offset, right, strokePaint);
                }
            }
        }
    }
}
