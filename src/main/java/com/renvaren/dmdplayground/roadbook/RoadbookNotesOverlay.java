/*
 * Records freehand strokes drawn by touch on a View laid over a scrolling roadbook, draws them,
 * and erases them by touch. Strokes use one of two coordinate spaces: with a PageMapper set,
 * points are page units (view position minus the page frame origin, divided by the frame scale)
 * tagged with a page index; without one, they are content pixels (view y plus the scroll offset)
 * with page -1. A touch goes from onTouchEvent (or onPagedTouch) to appendPoint, which fills the
 * curX/curY buffers, and then to finishStroke, which moves the stroke into the strokes list and
 * runs the onChanged callback. onDraw maps each stored stroke back to view pixels through
 * drawStroke, using the shared frame array that pageFrame fills.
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
import java.util.function.IntSupplier;

public class RoadbookNotesOverlay extends View {

    /**
     * Touches are not consumed in this mode, because onTouchEvent returns false.
     */
    public static final int MODE_PAN = 0;

    public static final int MODE_DRAW = 1;

    /**
     * Removes each whole stroke that has any stored point within the DisplayUtils.getScaledPx(18)
     * radius of the finger.
     */
    public static final int MODE_ERASE = 2;

    /**
     * pageAt returns a negative index when no page is under the point; pageFrame fills out[0] and
     * out[1] with the page origin in view pixels and out[2] with the scale from page units to
     * pixels, and returns false when the page has no frame.
     */
    public interface PageMapper {
        int pageAt(float vx, float vy);

        boolean pageFrame(int page, float[] out);
    }

    /**
     * Committed strokes in the order they were added; both erasers walk this list from the end.
     */
    private final List<RoadbookNotesStore.Stroke> strokes = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset and rebuilt for every stroke that drawStroke paints.
     */
    private final Path scratch = new Path();

    /**
     * Supplies the scroll offset in pixels, taken as 0 when null; touch y adds it and unpaged
     * drawing subtracts it.
     */
    private IntSupplier scrollOffset;
    private PageMapper pageMapper;
    /**
     * Runs when the committed list changes through finishStroke, an erase or clear, but not
     * through setStrokes.
     */
    private Runnable onChanged;

    private int mode = MODE_PAN;
    private int currentColor = 0xFFFF3B30;
    private float currentWidthDp = 4f;

    /**
     * Out-parameter for pageFrame, overwritten by onDraw, the paged touch path and erasePagedAt;
     * this is why a paged stroke copies its origin and scale into curL, curT and curPageW at
     * ACTION_DOWN.
     */
    private final float[] frame = new float[4];

    /**
     * Page index and scale captured when a paged stroke starts; finishStroke stores them with the
     * stroke.
     */
    private int curPage = -1;
    private float curPageW = 1f;

    /**
     * Growable buffers holding the stroke in progress, with curN valid entries, in content pixels
     * or in page units depending on the mode.
     */
    private float[] curX = new float[64];
    private float[] curY = new float[64];
    private int curN = 0;
    private boolean drawing = false;

    public RoadbookNotesOverlay(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        setClickable(true);
    }

    public void setScrollOffsetProvider(IntSupplier p) { this.scrollOffset = p; }

    /**
     * While a mapper is set, onDraw shows only strokes with page >= 0, and it shows strokes with
     * page < 0 only when none is set.
     */
    public void setPageMapper(PageMapper m) {
        this.pageMapper = m;
        invalidate();
    }

    public void setOnChanged(Runnable r) { this.onChanged = r; }

    public void setMode(int m) { this.mode = m; }

    public int getMode() { return mode; }

    public void setColor(int color) { this.currentColor = color; }

    public int getColor() { return currentColor; }

    public void setWidthDp(float widthDp) { this.currentWidthDp = widthDp; }

    public float getWidthDp() { return currentWidthDp; }

    /**
     * Copies references to the given strokes into the list without firing onChanged.
     */
    public void setStrokes(List<RoadbookNotesStore.Stroke> src) {
        strokes.clear();
        if (src != null) strokes.addAll(src);
        invalidate();
    }

    /**
     * Only the list is new; its Stroke objects are the ones the overlay holds.
     */
    public List<RoadbookNotesStore.Stroke> getStrokes() {
        return new ArrayList<>(strokes);
    }

    public boolean hasNotes() { return !strokes.isEmpty(); }

    /**
     * On an empty list it only redraws; otherwise it also drops any stroke in progress before
     * notifying.
     */
    public void clear() {
        if (strokes.isEmpty()) { invalidate(); return; }
        strokes.clear();
        drawing = false;
        curN = 0;
        invalidate();
        fireChanged();
    }

    /**
     * Scrolling moves unpaged strokes, which are drawn at y minus the offset, and page frames, so
     * a redraw is needed.
     */
    public void onListScrolled() { invalidate(); }

    private int currentOffset() {
        return scrollOffset != null ? scrollOffset.getAsInt() : 0;
    }

    private void fireChanged() {
        if (onChanged != null) onChanged.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int off = currentOffset();
        boolean paged = pageMapper != null;

        // Each stroke is drawn in one mode only: a stroke with page >= 0 needs a mapper and a
        // frame for its page, and a stroke with page < 0 needs the mapper to be null.
        for (RoadbookNotesStore.Stroke s : strokes) {
            int n = Math.min(s.xs.length, s.ys.length);
            if (n == 0) continue;
            if (paged) {
                if (s.page < 0 || !pageMapper.pageFrame(s.page, frame)) continue;
                float k = frame[2];
                // widthPage makes the line scale with the page: widthPage 0.02 on a page with
                // scale 400 draws 8 px wide; strokes with no widthPage fall back to their dp
                // width.
                float w = (s.widthPage > 0) ? s.widthPage * k : DisplayUtils.getScaledPx(s.widthDp);
                drawStroke(canvas, s.xs, s.ys, n, frame[0], frame[1], k, s.color, w);
            } else {
                if (s.page >= 0) continue;
                // Content y 1200 with offset 1000 lands at view y 200.
                drawStroke(canvas, s.xs, s.ys, n, 0f, -off, 1f, s.color,
                        DisplayUtils.getScaledPx(s.widthDp));
            }
        }

        // The stroke in progress uses the origin and scale captured at ACTION_DOWN, not the page's
        // current frame.
        if (drawing && curN > 0) {
            if (paged) {
                drawStroke(canvas, curX, curY, curN, curL, curT, curPageW, currentColor,
                        DisplayUtils.getScaledPx(currentWidthDp));
            } else {
                drawStroke(canvas, curX, curY, curN, 0f, -off, 1f, currentColor,
                        DisplayUtils.getScaledPx(currentWidthDp));
            }
        }
    }

    /**
     * Maps each point (x, y) to view pixels (ox + x * s, oy + y * s) and paints a single path with
     * the given color and width.
     */
    private void drawStroke(Canvas canvas, float[] xs, float[] ys, int n,
                            float ox, float oy, float s,
                            int color, float widthPx) {

        // The bounding box in stroke units feeds the culling tests, which widen the view by
        // widthPx so thick lines near an edge are still drawn.
        float minPx = Float.MAX_VALUE, maxPx = -Float.MAX_VALUE;
        float minPy = Float.MAX_VALUE, maxPy = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float px = xs[i], py = ys[i];
            if (px < minPx) minPx = px;
            if (px > maxPx) maxPx = px;
            if (py < minPy) minPy = py;
            if (py > maxPy) maxPy = py;
        }
        // Skip strokes whose bounds lie completely outside the view.
        if (oy + maxPy * s < -widthPx || oy + minPy * s > getHeight() + widthPx) return;
        if (ox + maxPx * s < -widthPx || ox + minPx * s > getWidth() + widthPx) return;

        scratch.reset();
        float startX = ox + xs[0] * s;
        float startY = oy + ys[0] * s;
        scratch.moveTo(startX, startY);
        // A single point becomes a 0.1 px segment so the round cap paints a dot of the stroke
        // width.
        if (n == 1) {
            scratch.lineTo(startX + 0.1f, startY);
        } else {
            for (int i = 1; i < n; i++) {
                scratch.lineTo(ox + xs[i] * s, oy + ys[i] * s);
            }
        }
        paint.setColor(color);
        paint.setStrokeWidth(widthPx);
        canvas.drawPath(scratch, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        if (mode == MODE_PAN) return false;
        if (pageMapper != null) return onPagedTouch(e);
        int off = currentOffset();
        // Adding the offset turns view y into content y, the inverse of the -off used in onDraw.
        float sx = e.getX(), sy = e.getY() + off;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mode == MODE_DRAW) {
                    drawing = true;
                    curN = 0;
                    appendPoint(sx, sy);
                } else {
                    eraseAt(sx, sy);
                }
                // Stops the parent from taking over the gesture while drawing or erasing; the flag
                // is cleared again on UP or CANCEL.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAW && drawing) appendPoint(sx, sy);
                else if (mode == MODE_ERASE) eraseAt(sx, sy);
                invalidate();
                return true;
            // CANCEL also commits a stroke in progress instead of dropping it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == MODE_DRAW && drawing) finishStroke();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Origin of the stroke's page in view pixels, captured at ACTION_DOWN.
     */
    private float curL, curT;

    private boolean onPagedTouch(MotionEvent e) {
        float vx = e.getX(), vy = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mode == MODE_DRAW) {
                    int page = pageMapper.pageAt(vx, vy);
                    // With no page under the finger, or no frame for it, the gesture is still
                    // consumed but records nothing.
                    drawing = page >= 0 && pageMapper.pageFrame(page, frame);
                    curN = 0;
                    if (drawing) {
                        curPage = page;
                        curL = frame[0];
                        curT = frame[1];
                        curPageW = frame[2];
                        // With curL 50 and curPageW 400, vx 250 is stored as 0.5; dividing the
                        // minimum spacing by the scale keeps it the same distance in pixels.
                        appendPoint((vx - curL) / curPageW, (vy - curT) / curPageW,
                                DisplayUtils.getScaledPx(1.5f) / curPageW);
                    }
                } else {
                    erasePagedAt(vx, vy);
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAW && drawing) {
                    float minDist = DisplayUtils.getScaledPx(1.5f) / curPageW;
                    appendPoint((vx - curL) / curPageW, (vy - curT) / curPageW, minDist);
                } else if (mode == MODE_ERASE) {
                    erasePagedAt(vx, vy);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == MODE_DRAW && drawing) finishStroke();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Unpaged points are content pixels, so the pixel spacing applies as is.
     */
    private void appendPoint(float sx, float sy) {
        appendPoint(sx, sy, DisplayUtils.getScaledPx(1.5f));
    }

    /**
     * The first point is always kept, and a later one is dropped when it lies closer than minDist
     * to the last kept point: with minDist 3 and last point (10,10), a point at (11,12) has
     * squared distance 5 < 9 and is skipped.
     */
    private void appendPoint(float bx, float by, float minDist) {
        if (curN == curX.length) {
            int n2 = curX.length * 2;
            curX = Arrays.copyOf(curX, n2);
            curY = Arrays.copyOf(curY, n2);
        }
        if (curN > 0) {
            float dx = bx - curX[curN - 1], dy = by - curY[curN - 1];
            if (dx * dx + dy * dy < minDist * minDist) return;
        }
        curX[curN] = bx;
        curY[curN] = by;
        curN++;
    }

    /**
     * Copies the buffers to exact length so they can be reused; a paged stroke also stores its
     * page and widthPage = width px / scale, for example 8 / 400 = 0.02, while an unpaged one
     * keeps page -1 and widthPage 0.
     */
    private void finishStroke() {
        drawing = false;
        if (curN <= 0) return;
        float[] xs = Arrays.copyOf(curX, curN);
        float[] ys = Arrays.copyOf(curY, curN);
        RoadbookNotesStore.Stroke s = new RoadbookNotesStore.Stroke(
                currentColor, currentWidthDp, xs, ys);
        if (pageMapper != null) {
            s.page = curPage;
            s.widthPage = DisplayUtils.getScaledPx(currentWidthDp) / curPageW;
        }
        strokes.add(s);
        curN = 0;
        fireChanged();
    }

    /**
     * Converts the finger position and radius into each stroke's own page units through that
     * page's frame; it tests stored points only, and walking backward keeps remove(si) from
     * shifting strokes not yet visited.
     */
    private void erasePagedAt(float vx, float vy) {
        float radius = DisplayUtils.getScaledPx(18);
        boolean removed = false;
        for (int si = strokes.size() - 1; si >= 0; si--) {
            RoadbookNotesStore.Stroke s = strokes.get(si);
            if (s.page < 0 || !pageMapper.pageFrame(s.page, frame)) continue;
            float k = frame[2];
            float bx = (vx - frame[0]) / k, by = (vy - frame[1]) / k;
            float r = radius / k;
            float r2 = r * r;
            int n = Math.min(s.xs.length, s.ys.length);
            for (int i = 0; i < n; i++) {
                float dx = s.xs[i] - bx, dy = s.ys[i] - by;
                if (dx * dx + dy * dy <= r2) {
                    strokes.remove(si);
                    removed = true;
                    break;
                }
            }
        }
        if (removed) fireChanged();
    }

    /**
     * Works in content pixels and skips paged strokes, so an unpaged erase never removes
     * page-bound notes.
     */
    private void eraseAt(float sx, float sy) {
        float radius = DisplayUtils.getScaledPx(18);
        float r2 = radius * radius;
        boolean removed = false;
        for (int si = strokes.size() - 1; si >= 0; si--) {
            RoadbookNotesStore.Stroke s = strokes.get(si);

            if (s.page >= 0) continue;
            int n = Math.min(s.xs.length, s.ys.length);
            for (int i = 0; i < n; i++) {
                float dx = s.xs[i] - sx, dy = s.ys[i] - sy;
                if (dx * dx + dy * dy <= r2) {
                    strokes.remove(si);
                    removed = true;
                    break;
                }
            }
        }
        if (removed) fireChanged();
    }
}
