/*
 * Hosts a PDFView that fills this frame, and keeps the last page, zoom, offsets and view size so a
 * caller can read them back and later reopen the file at the same view. setDocument opens a file
 * fresh at zoom 1. restoreDocument, or a reattach after the PDFView was recycled, opens it with a
 * restore pending, and applyRestore reapplies that view after the first render and after each size
 * change until the view reaches the saved size. While a restore is pending, the restoring flag
 * stops scroll callbacks from overwriting the saved view. A touch down, openPage, releaseRestore
 * or setDocument cancels it.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.renvaren.pdfviewer.PDFView;
import com.renvaren.pdfviewer.listener.OnPageChangeListener;
import com.renvaren.pdfviewer.listener.OnPageScrollListener;
import com.renvaren.pdfviewer.listener.OnRenderListener;

import java.io.File;

/**
 * Wraps a {@link com.renvaren.pdfviewer.PDFView} and exposes the zoom / scroll state
 * so it can be saved and restored.
 */
public class PdfRoadbookView extends FrameLayout {

    /**
     * Receives the page index and page count on each page change reported by the PDFView, after
     * lastPage has been updated.
     */
    public interface PageListener {
        void onPage(int page, int pageCount);
    }

    /** Fires with the render error when a file can't be loaded. */
    public interface LoadErrorListener {
        void onLoadError(Throwable error);
    }

    private final PDFView pdfView;
    /**
     * The last recorded view, which the getters return so it can be passed back to
     * restoreDocument; scroll callbacks refresh it except while a restore is pending.
     */
    private int lastPage;
    private float lastZoom = 1f;
    private float lastXOffset, lastYOffset;
    private int lastViewW, lastViewH;
    private File loadedFile;
    private PageListener pageListener;
    private LoadErrorListener loadErrorListener;
    private Runnable onViewChanged;
    private boolean nightMode;

    /**
     * The r* fields are the restore target, copied from the last* fields at each load;
     * applyRestore reads these rather than the last* fields.
     */
    private boolean restoring;
    private float rZoom = 1f, rXOffset, rYOffset;
    private int rViewW, rViewH;

    public PdfRoadbookView(Context ctx) {
        super(ctx);
        pdfView = new PDFView(ctx, null);
        addView(pdfView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Opens {@code file} at {@code page} with the default zoom and offsets. */
    public void setDocument(File file, int page) {
        // A null file is ignored, and the current document and view stay as they are.
        if (file == null) return;
        loadedFile = file;
        lastPage = page;
        lastZoom = 1f;
        lastXOffset = lastYOffset = 0f;
        lastViewW = lastViewH = 0;
        restoring = false;
        load(false);
    }

    /** Opens {@code file} at the saved view so it repaints as it was left. */
    public void restoreDocument(File file, int page, float zoom, float xOffset, float yOffset,
                                  int viewW, int viewH) {
        if (file == null) return;
        loadedFile = file;
        lastPage = page;
        lastZoom = zoom;
        lastXOffset = xOffset;
        lastYOffset = yOffset;
        lastViewW = viewW;
        lastViewH = viewH;
        load(true);
    }

    public int getLastPage() { return lastPage; }
    public float getLastZoom() { return lastZoom; }
    public float getLastXOffset() { return lastXOffset; }
    public float getLastYOffset() { return lastYOffset; }
    public int getLastViewW() { return lastViewW; }
    public int getLastViewH() { return lastViewH; }

    private void load(boolean restore) {
        if (loadedFile == null) return;
        // setDocument passes false here, so the first scroll after loading records the new view at
        // once.
        restoring = restore;
        rZoom = lastZoom;
        rXOffset = lastXOffset;
        rYOffset = lastYOffset;
        rViewW = lastViewW;
        rViewH = lastViewH;
        pdfView.fromFile(loadedFile)
                .defaultPage(lastPage)
                .swipeHorizontal(false)
                .enableSwipe(true)
                .enableDoubletap(true)
                .spacing(4)
                .nightMode(nightMode)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        lastPage = page;
                        if (pageListener != null) pageListener.onPage(page, pageCount);
                    }
                })
                .onPageScroll(new OnPageScrollListener() {
                    @Override
                    public void onPageScrolled(int page, float positionOffset) {
                        // Records the current view unless a restore is still pending.
                        if (onViewChanged != null) onViewChanged.run();
                        if (restoring) return;
                        lastZoom = pdfView.getZoom();
                        lastXOffset = pdfView.getCurrentXOffset();
                        lastYOffset = pdfView.getCurrentYOffset();
                        lastViewW = pdfView.getWidth();
                        lastViewH = pdfView.getHeight();
                    }
                })
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages) {
                        // Posted so it runs after the current callback; applyRestore returns at
                        // once until pages exist and the view has a nonzero size.
                        if (restoring) post(() -> applyRestore());
                        if (onViewChanged != null) post(onViewChanged);
                    }
                })
                .onError(e -> { if (loadErrorListener != null) loadErrorListener.onLoadError(e); })
                .load();
    }

    private void applyRestore() {
        // Returns without clearing restoring when the view is not ready, so the post from the next
        // onSizeChanged retries.
        if (!restoring || loadedFile == null || pdfView.isRecycled()
                || pdfView.getPageCount() <= 0 || pdfView.getWidth() == 0 || pdfView.getHeight() == 0)
            return;
        pdfView.zoomTo(rZoom);
        pdfView.moveTo(rXOffset, rYOffset, false);
        // Render the pages for the restored view.
        pdfView.loadPages();
        // The restore ends only when no saved size exists or the view now has the saved size. For
        // example, with a saved size of 1080×1920 and a current size of 1080×1700, restoring stays
        // true and the next size change applies the same zoom and offsets again.
        if (rViewW <= 0 || pdfView.getWidth() == rViewW && pdfView.getHeight() == rViewH)
            restoring = false;
    }

    public void openPage(int page) {
        // An explicit jump cancels a pending restore so that a later applyRestore cannot pull the
        // view back to the saved offsets.
        restoring = false;
        lastPage = page;
        pdfView.jumpTo(page);
    }

    public void setNightMode(boolean night) {
        // Stored so that later loads, including the reload on attach, open in the same mode.
        nightMode = night;
        pdfView.setNightMode(night);
        pdfView.invalidate();
    }

    public void setPageListener(PageListener listener) { pageListener = listener; }
    public void setLoadErrorListener(LoadErrorListener listener) { loadErrorListener = listener; }
    public void setOnViewChanged(Runnable callback) { onViewChanged = callback; }

    public PDFView getPdfView() { return pdfView; }

    /** Cancels any pending view restore. */
    public void releaseRestore() { restoring = false; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch down from the user cancels a pending restore, so the gesture's scrolls are
        // recorded from then on.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (restoring) post(this::applyRestore);
        // Report the view once the new layout has settled.
        if (onViewChanged != null) post(onViewChanged);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reload the file and restore the view if the PDFView was recycled while detached.
        if (loadedFile != null && pdfView.isRecycled()) load(true);
    }
}
