/*
 * Draws freehand strokes over other content and erases them by touch, with two coordinate schemes.
 * Without a PageMapper, points are stored in scrolled-content coordinates (view y plus the
 * provided scroll offset), and only strokes with a negative page are drawn and erased. With a
 * PageMapper, points are stored in one page's local units and mapped to the screen through the
 * matrix that loadPageMatrix fills: origin x, origin y and scale. The stroke in progress builds up
 * in growable point buffers; finishStroke copies it into a new Stroke in the list. Adding, erasing
 * and clearing strokes call changeListener.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoadbookStrokeView extends View {

    /**
     * In MODE_VIEW onTouchEvent returns false, so touches pass through; the other two modes
     * consume every event.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_DRAW = 1;
    public static final int MODE_ERASER = 2;

    /**
     * loadPageMatrix fills out[0] and out[1] with the page's screen origin and out[2] with its
     * scale, and returns false when the page cannot be mapped. findPage gives the page under a
     * touch, where a negative result means none.
     */
    public interface PageMapper {
        boolean loadPageMatrix(int pageIndex, float[] out);
        int findPage(float touchX, float touchY);
    }

    /**
     * setStrokes copies entries into this list and getStrokes returns a new list, so callers never
     * hold this one.
     */
    public final List<RoadbookNoteStore.Stroke> strokes = new ArrayList<>();
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path strokePath = new Path();

    public int mode = MODE_VIEW;
    public int color = 0xFFFF3B30;
    public float widthDp = 4f;

    /**
     * Buffers for the stroke being drawn. Only the first pointCount entries are valid, and they
     * are doubled in size when full.
     */
    public float[] pointsX = new float[64];
    public float[] pointsY = new float[64];
    public int pointCount = 0;
    public boolean drawing = false;

    public PageMapper pageMapper;
    /**
     * Shared scratch space overwritten by every loadPageMatrix call in drawing, touch handling and
     * erasing; only indices 0 to 2 are read.
     */
    public final float[] pageMatrix = new float[4];
    /**
     * activePage, anchorX, anchorY and scale are copied from pageMatrix at touch-down, so the
     * whole stroke uses one page's transform even after the scratch array is reused.
     */
    public int activePage = -1;
    public float anchorX, anchorY;
    public float scale = 1f;
    /**
     * Supplies the pixel scroll offset used in scroll mode; getScrollOffset returns 0 when none is
     * set.
     */
    public java.util.function.IntSupplier scrollOffsetProvider;

    public Runnable changeListener;

    public RoadbookStrokeView(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    /**
     * The setters do not invalidate. Color and width apply to the stroke in progress on its next
     * redraw and to strokes finished afterwards.
     */
    public void setMode(int mode) { this.mode = mode; }
    public int getMode() { return mode; }

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }

    public void setWidthDp(float widthDp) { this.widthDp = widthDp; }
    public float getWidthDp() { return widthDp; }

    public void setPageMapper(PageMapper pageMapper) {
        this.pageMapper = pageMapper;
        invalidate();
    }

    public void setScrollOffsetProvider(java.util.function.IntSupplier provider) {
        this.scrollOffsetProvider = provider;
    }

    public final int getScrollOffset() {
        return scrollOffsetProvider != null ? scrollOffsetProvider.getAsInt() : 0;
    }

    public void setOnChanged(Runnable listener) { this.changeListener = listener; }

    /**
     * Replaces the strokes without calling notifyChanged; null simply leaves the list empty.
     */
    public void setStrokes(List<RoadbookNoteStore.Stroke> list) {
        strokes.clear();
        if (list != null) strokes.addAll(list);
        invalidate();
    }

    public List<RoadbookNoteStore.Stroke> getStrokes() {
        return new ArrayList<>(strokes);
    }

    /**
     * Clearing an empty list only invalidates, so the listener hears only about real removals.
     */
    public void clearStrokes() {
        if (!strokes.isEmpty()) {
            strokes.clear();
            drawing = false;
            pointCount = 0;
            invalidate();
            notifyChanged();
        } else {
            invalidate();
        }
    }

    public void redraw() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The offset is read once so all strokes in this frame use the same value.
        int scrollOffset = getScrollOffset();
        boolean pageMode = pageMapper != null;

        for (RoadbookNoteStore.Stroke s : strokes) {
            // Using the shorter of the two arrays means mismatched lengths never index past either
            // one.
            int count = Math.min(s.xs.length, s.ys.length);
            if (count == 0) continue;

            int page = s.page;

            if (pageMode) {
                // In page mode, strokes without a page or whose page cannot be mapped right now
                // are skipped.
                if (page < 0) continue;
                if (!pageMapper.loadPageMatrix(page, pageMatrix)) continue;
                float pageScale = pageMatrix[2];
                // A stored page width scales with the page: widthPage 2 at scale 1.5 draws 3
                // pixels wide. Strokes without a page width use their dp width instead.
                float width = s.widthPage > 0f ? s.widthPage * pageScale : DisplayUtils.scaleDp(s.widthDp);
                drawStroke(canvas, s.xs, s.ys, count,
                        pageMatrix[0], pageMatrix[1], pageScale, s.color, width);
            } else {
                // In scroll mode only page-less strokes are drawn; the origin of -scrollOffset
                // turns stored content y into view y, so a stored y of 500 with an offset of 300
                // draws at 200.
                if (page >= 0) continue;
                drawStroke(canvas, s.xs, s.ys, count,
                        0f, -scrollOffset, 1f, s.color, DisplayUtils.scaleDp(s.widthDp));
            }
        }

        // The stroke in progress is drawn last, on top of the finished ones.
        if (drawing && pointCount > 0) {
            if (pageMode) {
                // Uses the anchor and scale captured at touch-down, matching how its points were
                // converted into page units.
                drawStroke(canvas, pointsX, pointsY, pointCount, anchorX, anchorY, scale,
                        color, DisplayUtils.scaleDp(widthDp));
            } else {
                drawStroke(canvas, pointsX, pointsY, pointCount,
                        0f, -scrollOffset, 1f, color, DisplayUtils.scaleDp(widthDp));
            }
        }
    }

    /**
     * Maps each point to x*scale+originX and y*scale+originY, skips the stroke if it lies entirely
     * off screen, and otherwise draws it as one path.
     */
    public final void drawStroke(Canvas canvas, float[] xs, float[] ys, int count,
                             float originX, float originY, float scale, int color, float pxWidth) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            float x = xs[i], y = ys[i];
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        // Skip strokes whose bounds lie entirely outside the view
        float pad = -pxWidth;
        // The bounds are widened by the stroke width on every side, so a stroke whose thick edge
        // reaches into the view is still drawn.
        if (originY + maxY * scale < pad) return;
        if (originY + minY * scale > getHeight() + pxWidth) return;
        if (originX + maxX * scale < pad) return;
        if (originX + minX * scale > getWidth() + pxWidth) return;

        strokePath.reset();
        strokePath.moveTo(xs[0] * scale + originX, ys[0] * scale + originY);
        // A single-point stroke gets a 0.1-pixel segment so the round cap still draws a dot for a
        // tap.
        if (count == 1) {
            strokePath.lineTo(xs[0] * scale + originX + 0.1f, ys[0] * scale + originY);
        } else {
            for (int i = 1; i < count; i++) {
                strokePath.lineTo(xs[i] * scale + originX, ys[i] * scale + originY);
            }
        }
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(pxWidth);
        canvas.drawPath(strokePath, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false in view mode leaves the gesture to the views underneath.
        if (mode == MODE_VIEW) return false;
        if (pageMapper != null) {
            return handlePageTouch(event);
        }

        int scrollOffset = getScrollOffset();
        float x = event.getX();
        // Adding the scroll offset stores y in content coordinates, which onDraw undoes with
        // -scrollOffset.
        float y = event.getY() + scrollOffset;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mode == MODE_DRAW) {
                    drawing = true;
                    pointCount = 0;
                    addPoint(x, y);
                } else {
                    eraseAt(x, y);
                }
                // Stops parent scroll containers from taking over the gesture; this is undone on
                // UP or CANCEL.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAW && drawing) {
                    addPoint(x, y);
                } else if (mode == MODE_ERASER) {
                    eraseAt(x, y);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            // CANCEL is treated like UP, so a stroke that is interrupted is still saved.
            case MotionEvent.ACTION_CANCEL:
                if (mode == MODE_DRAW && drawing) {
                    finishStroke();
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        return true;
    }

    // Points are stored in page coordinates relative to the page's origin and scale
    public final boolean handlePageTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mode == MODE_DRAW) {
                    // With no mappable page under the finger, drawing stays false, so later MOVE
                    // and UP events add and save nothing.
                    int page = pageMapper.findPage(x, y);
                    boolean usable = page >= 0 && pageMapper.loadPageMatrix(page, pageMatrix);
                    drawing = usable;
                    pointCount = 0;
                    if (usable) {
                        activePage = page;
                        anchorX = pageMatrix[0];
                        anchorY = pageMatrix[1];
                        scale = pageMatrix[2];
                        // Converts screen points to page units: touch x 250 with anchor 50 and
                        // scale 2 gives 100. The 1.5dp spacing is divided by scale so point
                        // spacing stays constant on screen.
                        addPointWithSpacing((x - anchorX) / scale, (y - anchorY) / scale,
                                DisplayUtils.scaleDp(1.5f) / scale);
                    }
                } else {
                    eraseOnPage(x, y);
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAW && drawing) {
                    addPointWithSpacing((x - anchorX) / scale, (y - anchorY) / scale,
                            DisplayUtils.scaleDp(1.5f) / scale);
                } else if (mode == MODE_ERASER) {
                    eraseOnPage(x, y);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == MODE_DRAW && drawing) {
                    finishStroke();
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Moves the touch into each page stroke's own page coordinates and removes the stroke if any
     * of its points lies within 18 scaled pixels. The radius is divided by scale so the erase area
     * keeps its screen size, and the loop runs backwards so removing an item does not skip the
     * next one.
     */
    public final void eraseOnPage(float x, float y) {
        boolean removed = false;
        for (int i = strokes.size() - 1; i >= 0; i--) {
            RoadbookNoteStore.Stroke s = strokes.get(i);
            int page = s.page;
            if (page < 0) continue;
            if (!pageMapper.loadPageMatrix(page, pageMatrix)) continue;
            float s2 = pageMatrix[2];
            float tx = (x - pageMatrix[0]) / s2;
            float ty = (y - pageMatrix[1]) / s2;
            float radius = DisplayUtils.getScaledPx(18) / s2;
            float r2 = radius * radius;
            int len = Math.min(s.xs.length, s.ys.length);
            for (int k = 0; k < len; k++) {
                float dx = s.xs[k] - tx;
                float dy = s.ys[k] - ty;
                if (dx * dx + dy * dy <= r2) {
                    strokes.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        if (removed) notifyChanged();
    }

    public final void addPoint(float x, float y) {
        addPointWithSpacing(x, y, DisplayUtils.scaleDp(1.5f));
    }

    /**
     * Grows the buffers before writing. A point closer than threshold to the previous one is
     * dropped, using squared distances: with threshold 3, a point 2,2 away gives 8 < 9 and is
     * skipped.
     */
    public final void addPointWithSpacing(float x, float y, float threshold) {
        if (pointCount == pointsX.length) {
            int newLen = pointsX.length * 2;
            pointsX = Arrays.copyOf(pointsX, newLen);
            pointsY = Arrays.copyOf(pointsY, newLen);
        }
        if (pointCount > 0) {
            float dx = x - pointsX[pointCount - 1];
            float dy = y - pointsY[pointCount - 1];
            if (dx * dx + dy * dy < threshold * threshold) {
                return;
            }
        }
        pointsX[pointCount] = x;
        pointsY[pointCount] = y;
        pointCount++;
    }

    /**
     * drawing is cleared even for an empty stroke, which adds nothing. The copies are trimmed to
     * pointCount so the buffers can be reused. widthPage is the pixel width divided by scale, so a
     * stroke 8 pixels wide drawn at scale 2 is stored as 4 page units.
     */
    public final void finishStroke() {
        drawing = false;
        if (pointCount <= 0) return;
        float[] xs = Arrays.copyOf(pointsX, pointCount);
        float[] ys = Arrays.copyOf(pointsY, pointCount);
        RoadbookNoteStore.Stroke stroke = new RoadbookNoteStore.Stroke(color, widthDp, xs, ys);
        if (pageMapper != null) {
            stroke.page = activePage;
            stroke.widthPage = DisplayUtils.scaleDp(widthDp) / scale;
        }
        strokes.add(stroke);
        pointCount = 0;
        notifyChanged();
    }

    /**
     * Scroll-mode eraser: the touch point is already in content coordinates, page strokes are
     * skipped, and any stroke with a point within 18 scaled pixels is removed, iterating
     * backwards.
     */
    public final void eraseAt(float x, float y) {
        float radius = DisplayUtils.getScaledPx(18);
        float r2 = radius * radius;
        boolean removed = false;
        for (int i = strokes.size() - 1; i >= 0; i--) {
            RoadbookNoteStore.Stroke s = strokes.get(i);
            if (s.page >= 0) continue;
            int len = Math.min(s.xs.length, s.ys.length);
            for (int k = 0; k < len; k++) {
                float dx = s.xs[k] - x;
                float dy = s.ys[k] - y;
                if (dx * dx + dy * dy <= r2) {
                    strokes.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        if (removed) notifyChanged();
    }

    /**
     * The listener runs synchronously on the calling thread after each change.
     */
    public final void notifyChanged() {
        if (changeListener != null) changeListener.run();
    }
}
