package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable/pannable ImageView: a Matrix drives the view, with pinch and
 * double-tap zoom and drag pan on top of a fit-centered base matrix.
 */
public final class ZoomableImageView extends ImageView {

    /** Receives confirmed single taps and fit-level swipes. */
    public interface ZoomListener {
        void onTap();

        /** Fit-level fling swipe: direction -1 = previous, 1 = next.
         *  Fires only while the image is at fit scale. */
        void onSwipe(int direction);
    }
    public ZoomListener listener;

    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final Matrix fitMatrix = new Matrix();     // bitmap -> view (fit-centered)
    public final Matrix userMatrix = new Matrix();    // user zoom/pan on top of fit
    public final Matrix displayMatrix = new Matrix();
    /**
     * Scratch buffer shared by currentScale, so use it only on the UI thread.
     */
    public final float[] matrixValues = new float[9];

    /**
     * Bitmap size in pixels. 0 means no bitmap, which turns off fitting and pan clamping.
     */
    public int imageWidth, imageHeight;

    public ZoomableImageView(Context context) {
        super(context);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is kept within 1 to 5 times the fit scale. At 4 with a gesture factor of
                // 1.5 the result is capped at 5, so the applied factor is 1.25.
                float scale = currentScale();
                float newScale = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Single-tap must be a *confirmed* tap: plain onSingleTapUp also
            // fires after the first tap of a double-tap.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above 1.05 a double tap returns to fit; otherwise it zooms 2.5 times around the
                // tap point. The slack absorbs float drift from repeated pinches.
                if (currentScale() > 1.05f) {
                    userMatrix.reset();
                } else {
                    userMatrix.postScale(2.5f, 2.5f, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming to this view, and
                // fling and scroll depend on that.
                return true;
            }

            // A horizontal-dominant fling at fit scale is reported to the listener as a swipe.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || currentScale() > 1.01f || listener == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Horizontal travel must exceed 1.5 times the vertical and 12% of the width; on a
                // 1000 px view that is 120 px. A leftward swipe (dx < 0) means next.
                if (Math.abs(dx) > Math.abs(dy) * 1.5f && Math.abs(dx) > getWidth() * 0.12f) {
                    listener.onSwipe(dx < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No panning at fit scale or while a pinch is in progress.
                if (currentScale() <= 1.01f || scaleDetector.isInProgress()) return false;
                // Scroll distances are previous minus current, hence the negation.
                userMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /** Bind a new bitmap and reset fit + zoom (new picture). */
    public void setBitmapAndReset(Bitmap bitmap) {
        setImageBitmap(bitmap);
        imageWidth = bitmap != null ? bitmap.getWidth() : 0;
        imageHeight = bitmap != null ? bitmap.getHeight() : 0;
        userMatrix.reset();
        resetFitMatrix();
    }

    /** Rebind a bitmap without touching zoom/pan; falls back to a full reset when no image is bound yet. */
    public void setBitmapFit(Bitmap bitmap) {
        if (bitmap == null) return;
        // With no bitmap bound yet there is no zoom to keep.
        if (imageWidth <= 0 || imageHeight <= 0) {
            setBitmapAndReset(bitmap);
            return;
        }
        setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // Zoom and pan are kept, and applyMatrix re-clamps them against the new fit.
        resetFitMatrix();
    }

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

    /**
     * Only uniform scales and translations ever reach userMatrix, so MSCALE_X is the zoom relative
     * to fit: 1 at fit, 2.5 after a double tap.
     */
    public final float currentScale() {
        userMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public final void resetFitMatrix() {
        fitMatrix.reset();
        int viewW = getWidth(), viewH = getHeight();
        // While the view or bitmap has no size, fit stays identity. onSizeChanged recomputes it
        // once the view is laid out.
        if (imageWidth > 0 && imageHeight > 0 && viewW > 0 && viewH > 0) {
            fitMatrix.setRectToRect(
                    new RectF(0, 0, imageWidth, imageHeight),
                    new RectF(0, 0, viewW, viewH),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change invalidates the fit, so the user zoom is dropped too.
        userMatrix.reset();
        resetFitMatrix();
    }

    public final void applyMatrix() {
        displayMatrix.set(fitMatrix);
        displayMatrix.postConcat(userMatrix);

        // Clamp pan: center the mapped image on an axis where it fits,
        // otherwise keep its edges from leaving the view.
        if (imageWidth > 0 && imageHeight > 0) {
            RectF mapped = new RectF(0, 0, imageWidth, imageHeight);
            displayMatrix.mapRect(mapped);
            float viewW = getWidth(), viewH = getHeight();
            float dx = 0, dy = 0;
            if (mapped.width() <= viewW) {
                // A 600 px wide image at left 100 in a 1000 px view gets dx = 200 - 100 = 100,
                // which centers it.
                dx = (viewW - mapped.width()) / 2 - mapped.left;
            } else if (mapped.left > 0) {
                dx = -mapped.left;
            } else if (mapped.right < viewW) {
                dx = viewW - mapped.right;
            }
            if (mapped.height() <= viewH) {
                dy = (viewH - mapped.height()) / 2 - mapped.top;
            } else if (mapped.top > 0) {
                dy = -mapped.top;
            } else if (mapped.bottom < viewH) {
                dy = viewH - mapped.bottom;
            }
            if (dx != 0 || dy != 0) {
                // The correction also goes into userMatrix, so the next gesture starts from the
                // clamped position.
                userMatrix.postTranslate(dx, dy);
                displayMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(displayMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. The scale detector runs first so onScroll can check
        // isInProgress.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        // While zoomed in, keep the parent from stealing the drag.
        if (currentScale() > 1.01f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }
}
