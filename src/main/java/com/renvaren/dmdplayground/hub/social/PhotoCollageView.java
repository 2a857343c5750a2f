/*
 * Shows up to four photos as tiles inside a ViewGroup with rounded corners. The constructor
 * creates four hidden ImageViews once. setUrls shows as many as there are URLs, sets their
 * accessibility text, starts ImageLoader loads and requests a layout. onMeasure and onLayout both
 * convert the fractional rectangles from TileLayouts.tileRects with computeBounds, so tile sizes
 * and positions agree. A tap on a tile reports its index to the listener.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.Collections;
import java.util.List;

/**
 * Photo collage for a feed post: packs 1-4 photos into fixed tile layouts with small gaps
 * and rounded outer corners. Tapping a tile reports its index.
 */
public class PhotoCollageView extends ViewGroup {

    public interface OnPhotoTapListener {
        void onPhotoTap(int index);
    }

    /**
     * A fixed pool of four views, reused across setUrls calls. URLs beyond the fourth are never
     * shown.
     */
    public final ImageView[] imageViews;
    /**
     * Gap between neighbouring tiles in pixels: 3, scaled through DisplayUtils.
     */
    public final int spacing;
    /**
     * onMeasure and onLayout size the tiles from this list, so it must be set through setUrls for
     * any tile to appear.
     */
    public List urls = Collections.emptyList();
    public OnPhotoTapListener photoTapListener;

    public PhotoCollageView(Context context, int cornerRadiusDp) {
        super(context);

        final int radiusPx = DisplayUtils.getScaledPx(cornerRadiusDp);
        spacing = DisplayUtils.getScaledPx(3);

        imageViews = new ImageView[4];

        // Clipping to the outline cuts the children's corners to the rounded rectangle as well.
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is rebuilt from the current width and height each time it is
                // requested, so it follows size changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
            }
        });

        for (int i = 0; i < imageViews.length; i++) {
            // A per-iteration copy, so each click listener reports its own slot.
            final int index = i;
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(ThemeUtils.getCardColor());
            imageView.setOnClickListener(v -> {
                // The listener is read at tap time, so setOnPhotoTap can be called after
                // construction. Taps are ignored while it is null.
                if (photoTapListener != null) photoTapListener.onPhotoTap(index);
            });
            imageView.setVisibility(View.GONE);
            imageViews[i] = imageView;
            addView(imageView);
        }
    }

    public void setOnPhotoTap(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    public void setUrls(List<String> urls) {
        // A null list is treated as empty, and an empty list hides the whole collage.
        this.urls = urls != null ? urls : Collections.emptyList();
        final int count = Math.min(this.urls.size(), imageViews.length);
        setVisibility(count == 0 ? GONE : VISIBLE);

        for (int i = 0; i < imageViews.length; i++) {
            ImageView imageView = imageViews[i];
            // The drawable is cleared and the background reset before reuse, so an earlier photo
            // does not stay visible while the new one loads.
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(ThemeUtils.getCardColor());

            if (i < count) {
                imageView.setVisibility(VISIBLE);
                final int position = i + 1;
                imageView.setContentDescription(count == 1
                        ? getContext().getString(R.string.s_social_post_photo_single)
                        : getContext().getString(R.string.s_social_post_photo_n_of_total, position, count));

                // Load width is the full screen width for a single photo and half of it otherwise.
                // For example, a 1080 px screen with three photos requests 540.
                int targetWidthPx = getResources().getDisplayMetrics().widthPixels;
                targetWidthPx = count == 1 ? targetWidthPx : targetWidthPx / 2;
                ImageLoader.getInstance().load(
                        (String) this.urls.get(i),
                        imageView,
                        targetWidthPx
                );
            } else {
                imageView.setVisibility(GONE);
                imageView.setTag(null);
            }
        }
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the spec mode. The tiles fill exactly the size the
        // parent offers.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int count = Math.min(urls.size(), imageViews.length);
        // Each entry is read by computeBounds as {left, top, right, bottom} fractions of the view.
        final float[][] fractions = TileLayouts.tileRects(count);

        for (int i = 0; i < count; i++) {
            final int[] rect = computeBounds(fractions[i], width, height);
            imageViews[i].measure(
                    MeasureSpec.makeMeasureSpec(rect[2] - rect[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect[3] - rect[1], MeasureSpec.EXACTLY)
            );
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = Math.min(urls.size(), imageViews.length);
        final float[][] fractions = TileLayouts.tileRects(count);

        for (int i = 0; i < count; i++) {
            // Bounds are relative to this view, so only the width and height are passed, not left
            // and top.
            final int[] rect = computeBounds(fractions[i], right - left, bottom - top);
            imageViews[i].layout(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    /**
     * Map a tile's fractional rect to pixel bounds, insetting only interior edges (ones not on
     * the view's own boundary on that axis/side) by {@link #spacing} pixels so neighbouring tiles
     * get a small gap without shrinking the view's outer edges.
     */
    public final int[] computeBounds(float[] fraction, int totalWidth, int totalHeight) {
        // Leading edges get half the gap and trailing edges get the rest, so an odd spacing still
        // sums to the full gap. With spacing 5, left edges move +2 and right edges move -3.
        final int spacingHalf = spacing / 2;

        // For example, fraction {0.5, 0, 1, 1} with width 1000 and spacing 6 gives x1 = 500 + 3 =
        // 503 and x2 = 1000, because the right edge is the view's own edge.
        int x1 = Math.round(fraction[0] * totalWidth);
        if (fraction[0] > 0f) x1 += spacingHalf;

        int y1 = Math.round(fraction[1] * totalHeight);
        if (fraction[1] > 0f) y1 += spacingHalf;

        int x2 = Math.round(fraction[2] * totalWidth);
        if (fraction[2] < 1f) x2 -= (spacing - spacingHalf);

        int y2 = Math.round(fraction[3] * totalHeight);
        if (fraction[3] < 1f) y2 -= (spacing - spacingHalf);

        // max keeps right and bottom from falling below left and top, so a very small view never
        // gets a negative tile size.
        return new int[]{x1, y1, Math.max(x1, x2), Math.max(y1, y2)};
    }
}
