package com.renvaren.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.renvaren.pdfviewer.listener.OnErrorListener;
import com.renvaren.pdfviewer.listener.OnPageChangeListener;
import com.renvaren.pdfviewer.listener.OnPageScrollListener;
import com.renvaren.pdfviewer.listener.OnRenderListener;
import com.renvaren.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a PDF as one vertical strip of pages, rendered with Android's PdfRenderer. Offsets are
 * negative pixel positions of the strip, as a scrolled content: 0 is the top of the document.
 */
public class PDFView extends RelativeLayout {

    private PdfRenderer renderer;
    private float[] pageHeights = new float[0];
    private final Map<Integer, Bitmap> pageCache = new HashMap<>();
    private float zoom = 1f;
    private float currentXOffset = 0f;
    private float currentYOffset = 0f;
    private boolean nightMode = false;
    private boolean swipeEnabled = true;
    private OnPageScrollListener onPageScrollListener;
    private OnPageChangeListener onPageChangeListener;
    private int lastReportedPage = -1;
    private int spacingPx = 0;
    private boolean doubleTapEnabled = true;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestureDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!swipeEnabled) return false;
                moveTo(currentXOffset - dx, currentYOffset - dy);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapEnabled || renderer == null) return false;
                // Toggles between the page width and a closer look, keeping the tapped point still.
                float target = zoom > 1f ? 1f : 2.5f;
                float ratio = target / zoom;
                zoomTo(target);
                loadPages();
                moveTo(e.getX() - (e.getX() - currentXOffset) * ratio, e.getY() - (e.getY() - currentYOffset) * ratio);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private String password = "";
        private boolean swipe = true;
        private OnErrorListener onError;
        private OnPageScrollListener onPageScroll;
        private OnRenderListener onRender;
        private OnPageChangeListener onPageChange;
        private int defaultPage = 0;
        private int spacing = 0;
        private boolean doubleTap = true;
        private boolean night = false;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) { swipe = enable; return this; }
        public Configurator enableAntialiasing(boolean enable) { paint.setAntiAlias(enable); return this; }
        public Configurator swipeHorizontal(boolean horizontal) { return this; }
        public Configurator enableAnnotationRendering(boolean enable) { return this; }
        public Configurator onError(OnErrorListener listener) { onError = listener; return this; }
        public Configurator password(String pass) { password = pass; return this; }
        public Configurator onPageScroll(OnPageScrollListener listener) { onPageScroll = listener; return this; }
        public Configurator pageFitPolicy(FitPolicy fit) { return this; }
        public Configurator onRender(OnRenderListener listener) { onRender = listener; return this; }
        public Configurator onPageChange(OnPageChangeListener listener) { onPageChange = listener; return this; }
        public Configurator defaultPage(int page) { defaultPage = page; return this; }
        /** Gap between pages, in dp. */
        public Configurator spacing(int dp) { spacing = dp; return this; }
        public Configurator enableDoubletap(boolean enable) { doubleTap = enable; return this; }
        public Configurator nightMode(boolean nightMode) { night = nightMode; return this; }

        public void load() {
            recycle();
            swipeEnabled = swipe;
            onPageScrollListener = onPageScroll;
            onPageChangeListener = onPageChange;
            spacingPx = Math.round(spacing * getResources().getDisplayMetrics().density);
            doubleTapEnabled = doubleTap;
            setNightMode(night);
            ParcelFileDescriptor descriptor = null;
            try {
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // The renderer owns the descriptor from here on and closes it in close().
                if (password != null && !password.isEmpty() && Build.VERSION.SDK_INT >= 35) {
                    renderer = new PdfRenderer(descriptor, new LoadParams.Builder().setPassword(password).build());
                } else {
                    renderer = new PdfRenderer(descriptor);
                }
            } catch (SecurityException e) {
                closeQuietly(descriptor);
                if (onError != null) onError.onError(new IOException("Password required", e));
                return;
            } catch (IOException | RuntimeException e) {
                closeQuietly(descriptor);
                if (onError != null) onError.onError(e);
                return;
            }
            Runnable layout = () -> {
                measurePages();
                if (defaultPage > 0) jumpTo(defaultPage); else notifyPageChange();
                invalidate();
                if (onRender != null) onRender.onInitiallyRendered(getPageCount());
            };
            if (getWidth() > 0) layout.run(); else post(layout);
        }
    }

    private void measurePages() {
        int count = getPageCount();
        pageHeights = new float[count];
        for (int i = 0; i < count; i++) {
            try (PdfRenderer.Page page = renderer.openPage(i)) {
                pageHeights[i] = page.getWidth() > 0 ? (float) getWidth() * page.getHeight() / page.getWidth() : 0;
            }
        }
    }

    public int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    /** Length of the whole document at the current zoom, in pixels. */
    public float getTotalHeight() {
        float total = 0;
        for (float h : pageHeights) total += h;
        return total * zoom + spacingPx * Math.max(0, pageHeights.length - 1);
    }

    /** Whether no document is open (never loaded, or recycled). */
    public boolean isRecycled() {
        return renderer == null;
    }

    /** Top of a page in the strip, in pixels at the current zoom. */
    private float pageTop(int page) {
        float top = 0;
        for (int i = 0; i < page && i < pageHeights.length; i++) top += pageHeights[i] * zoom + spacingPx;
        return top;
    }

    /** Shows the page at the top of the view. */
    public void jumpTo(int page) {
        moveTo(currentXOffset, -pageTop(Math.max(0, Math.min(page, pageHeights.length - 1))));
    }

    public void moveTo(float offsetX, float offsetY, boolean moveHandle) {
        moveTo(offsetX, offsetY);
    }

    private void notifyPageChange() {
        int page = getCurrentPage();
        if (page == lastReportedPage) return;
        lastReportedPage = page;
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(page, getPageCount());
    }

    public float getZoom() {
        return zoom;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    public void zoomTo(float zoom) {
        this.zoom = zoom > 0 ? zoom : 1f;
    }

    public void moveTo(float offsetX, float offsetY) {
        float minY = Math.min(0, getHeight() - getTotalHeight());
        float minX = Math.min(0, getWidth() - getWidth() * zoom);
        currentYOffset = Math.max(minY, Math.min(0, offsetY));
        currentXOffset = Math.max(minX, Math.min(0, offsetX));
        if (onPageScrollListener != null) onPageScrollListener.onPageScrolled(getCurrentPage(), getPositionOffset());
        notifyPageChange();
        invalidate();
    }

    /** Where the view stands in the document, from 0 (top) to 1 (bottom). */
    public float getPositionOffset() {
        float range = getTotalHeight() - getHeight();
        if (range <= 0) return 0f;
        return Math.max(0f, Math.min(1f, -currentYOffset / range));
    }

    public void setPositionOffset(float progress, boolean moveHandle) {
        float range = Math.max(0, getTotalHeight() - getHeight());
        moveTo(currentXOffset, -range * Math.max(0f, Math.min(1f, progress)));
    }

    public int getCurrentPage() {
        float y = -currentYOffset;
        for (int i = 0; i < pageHeights.length; i++) {
            y -= pageHeights[i] * zoom + spacingPx;
            if (y < 0) return i;
        }
        return Math.max(0, pageHeights.length - 1);
    }

    /** The page under a view point, or -1 off the pages. */
    public int pageAt(float x, float y) {
        if (x < currentXOffset || x > currentXOffset + getWidth() * zoom) return -1;
        float top = currentYOffset;
        for (int i = 0; i < pageHeights.length; i++) {
            float h = pageHeights[i] * zoom;
            if (y >= top && y < top + h) return i;
            top += h + spacingPx;
        }
        return -1;
    }

    /** A page's frame in view pixels: out[0] left, out[1] top, out[2] width (the scale), out[3] height. */
    public boolean getPageRect(int page, float[] out) {
        if (page < 0 || page >= pageHeights.length || getWidth() <= 0) return false;
        out[0] = currentXOffset;
        out[1] = currentYOffset + pageTop(page);
        out[2] = getWidth() * zoom;
        out[3] = pageHeights[page] * zoom;
        return true;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        if (nightMode) {
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0})));
        } else {
            paint.setColorFilter(null);
        }
        invalidate();
    }

    /** Drops the rendered bitmaps so the visible pages are drawn again. */
    public void loadPages() {
        for (Bitmap b : pageCache.values()) b.recycle();
        pageCache.clear();
        invalidate();
    }

    public void recycle() {
        for (Bitmap b : pageCache.values()) b.recycle();
        pageCache.clear();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        pageHeights = new float[0];
        lastReportedPage = -1;
        zoom = 1f;
        currentXOffset = 0f;
        currentYOffset = 0f;
    }

    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        if (descriptor == null) return;
        try { descriptor.close(); } catch (IOException ignored) {}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
        if (renderer == null) return;
        float top = currentYOffset;
        for (int i = 0; i < pageHeights.length; i++) {
            float h = pageHeights[i] * zoom;
            if (top + h > 0 && top < getHeight()) {
                Bitmap bitmap = pageBitmap(i);
                if (bitmap != null) {
                    RectF dst = new RectF(currentXOffset, top, currentXOffset + getWidth() * zoom, top + h);
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
                }
            } else {
                Bitmap stale = pageCache.remove(i);
                if (stale != null) stale.recycle();
            }
            top += h + spacingPx;
        }
    }

    private Bitmap pageBitmap(int index) {
        Bitmap bitmap = pageCache.get(index);
        if (bitmap != null) return bitmap;
        int w = Math.max(1, (int) (getWidth() * zoom));
        int h = Math.max(1, (int) (pageHeights[index] * zoom));
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } catch (RuntimeException e) {
            return null;
        }
        pageCache.put(index, bitmap);
        return bitmap;
    }
}
