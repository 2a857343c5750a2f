/*
 * Shows a full-screen, swipeable viewer over the photo attachments of a list, with a top bar
 * (close, name, counter), a bottom caption and prev/next buttons that a tap on the image hides or
 * shows. Each move to a photo goes through refresh. It asks the attachment cache for a cached
 * preview and for the full file, decodes both off the main thread on one shared executor, and
 * posts the bitmaps back. A generation counter, bumped by every refresh and by dismissal, lets
 * late decode results for a photo no longer on screen be dropped. show must run first, since it
 * builds every view the other methods write to.
 */
package com.renvaren.dmdplayground.hub;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvoidPhotoDialog {

    /**
     * Static, so every open viewer shares one thread: decodes run one at a time in submission
     * order, on a thread set one step below normal priority.
     */
    public static final ExecutorService decodeExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "hub-attach-decode");
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    public final Context context;
    public final List<Attachment> items;
    public final GpxAttachmentCache store;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public Dialog dialog;
    public ZoomableImageView zoomView;
    public TextView statusView;
    public TextView nameView;
    public TextView counterView;
    public TextView captionView;
    public View panel;
    public View prevButton;
    public View nextButton;

    /**
     * Position in items of the photo on screen; setIndex keeps it within 0 to items.size() - 1.
     */
    public int index;
    /**
     * Bumped by each refresh and by dismissal; async callbacks compare it with the value they
     * captured and return on a mismatch.
     */
    public int generation;
    /**
     * Whether the top bar, caption and arrows should be visible; togglePanel flips it and the
     * update methods read it.
     */
    public boolean panelVisible = true;

    /** Shows the photos among `items`, starting at the photo that was at `startIndex` if there is one. */
    public static void showViewer(Context context, List<Attachment> items, int startIndex) {
        // Clamps startIndex into the photo list first. Then, if startIndex is a valid index into
        // items and that item is a photo, the item's position among the photos is used instead.
        // Example: items [document, A, B] with startIndex 2 gives photos [A, B], clamped start 1,
        // and indexOf(B) = 1. With startIndex 0 the document is not found, so the clamped 0 stays.
        List<Attachment> photos = Attachment.filterPhotos(items);
        if (photos.isEmpty()) return;
        int start = Math.max(0, Math.min(photos.size() - 1, startIndex));
        if (items != null && startIndex >= 0 && startIndex < items.size()) {
            int mapped = photos.indexOf(items.get(startIndex));
            if (mapped >= 0) start = mapped;
        }
        new AvoidPhotoDialog(context, new ArrayList<>(photos), start).show();
    }

    /** Opens the dialog onto a specific photo by id. */
    public static void showAt(Context context, List<Attachment> photos, String photoId) {
        // Falls back to the first photo when no id matches.
        photos = Attachment.filterPhotos(photos);
        int start = 0;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).getId().equals(photoId)) { start = i; break; }
        }
        // The loop does nothing on an empty list, so the empty check can follow it.
        if (photos.isEmpty()) return;
        new AvoidPhotoDialog(context, new ArrayList<>(photos), start).show();
    }

    /**
     * Takes the list as given; both factory methods pass a fresh photo-only copy and a start index
     * inside it.
     */
    public AvoidPhotoDialog(Context context, List<Attachment> items, int startIndex) {
        this.context = context;
        this.items = items;
        this.index = startIndex;
        this.store = GpxAttachmentCache.getInstance(context);
    }

    public final void show() {
        dialog = DialogHelper.createFullscreenDialog(context, Color.BLACK);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        zoomView = new ZoomableImageView(context);
        zoomView.setListener(new ZoomableImageView.ZoomListener() {
            @Override
            public void onSwipe(int direction) {
                setIndex(index + direction);
            }

            @Override
            public void onTap() {
                togglePanel();
            }
        });
        root.addView(zoomView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Centered over the image; refresh shows it as the loading label, hides it once a bitmap
        // arrives, or switches it to the failure text.
        statusView = createLabel(15, false);
        statusView.setTextColor(0xCCFFFFFF);
        statusView.setGravity(Gravity.CENTER);
        root.addView(statusView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(DisplayUtils.getScaledPx(14),
                DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(14),
                DisplayUtils.getScaledPx(10));
        // A gradient from translucent black at the top edge to transparent keeps the white labels
        // readable over bright photos.
        topBar.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xB3000000, 0x00000000}));

        // Added to the bar without new layout params, so it keeps the 44 dp LinearLayout params
        // set in createIconButton.
        View closeButton = createIconButton(createCloseIcon(DisplayUtils.getScaledPx(18)),
                context.getString(ResourceIds2.hub_photo_close));
        closeButton.setOnClickListener(v -> dialog.dismiss());
        topBar.addView(closeButton);

        nameView = createLabel(16, true);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the name take the space left between the close button and the
        // counter, ellipsizing at the end.
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameLp.setMargins(DisplayUtils.getScaledPx(12), 0,
                DisplayUtils.getScaledPx(12), 0);
        topBar.addView(nameView, nameLp);

        counterView = createLabel(16, true);
        topBar.addView(counterView);

        panel = topBar;
        root.addView(topBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        captionView = createLabel(16, false);
        captionView.setPadding(DisplayUtils.getScaledPx(18), DisplayUtils.getScaledPx(28),
                DisplayUtils.getScaledPx(18), DisplayUtils.getScaledPx(16));
        captionView.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xB3000000, 0x00000000}));
        captionView.setMaxLines(4);
        captionView.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(captionView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        // With a single photo no arrows are built, leaving prevButton and nextButton null;
        // updateArrows checks for that.
        if (items.size() > 1) {
            prevButton = createIconButton(createArrowIcon(DisplayUtils.getScaledPx(20), false),
                    context.getString(ResourceIds2.hub_photo_previous));
            prevButton.setOnClickListener(v -> setIndex(index - 1));
            // These FrameLayout params replace the 44 dp LinearLayout params from
            // createIconButton, giving the arrows a 48 dp square.
            FrameLayout.LayoutParams prevLp = new FrameLayout.LayoutParams(
                    DisplayUtils.getScaledPx(48), DisplayUtils.getScaledPx(48),
                    Gravity.START | Gravity.CENTER_VERTICAL);
            prevLp.setMarginStart(DisplayUtils.getScaledPx(10));
            root.addView(prevButton, prevLp);

            nextButton = createIconButton(createArrowIcon(DisplayUtils.getScaledPx(20), true),
                    context.getString(ResourceIds2.hub_photo_next));
            nextButton.setOnClickListener(v -> setIndex(index + 1));
            FrameLayout.LayoutParams nextLp = new FrameLayout.LayoutParams(
                    DisplayUtils.getScaledPx(48), DisplayUtils.getScaledPx(48),
                    Gravity.END | Gravity.CENTER_VERTICAL);
            nextLp.setMarginEnd(DisplayUtils.getScaledPx(10));
            root.addView(nextButton, nextLp);
        }

        // Bumping the generation on dismiss makes any decode still queued or running discard its
        // bitmap instead of writing to the closed dialog.
        dialog.setOnDismissListener(d -> {
            generation++;
            zoomView.setImageDrawable(null);
        });
        DialogHelper.showDialog(dialog, root);
        // Runs only after every view exists, since refresh writes to nameView, counterView,
        // captionView, statusView and zoomView.
        refresh();
    }

    // Drawn chevron pointing right or left.
    public final Drawable createArrowIcon(int sizePx, boolean pointRight) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.13f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        // The tip sits on the vertical middle and the two ends at 18% and 82% of the height.
        // Example at 20 px pointing right: the ends are at (7.2, 3.6) and (7.2, 16.4), the tip is
        // at (13.6, 10), and the stroke is 2.6 px. Pointing left mirrors these about the center:
        // the tip is at x 6.4 and the ends at x 12.8.
        float tipX = pointRight ? sizePx * 0.68f : sizePx * 0.32f;
        float edgeX = pointRight ? sizePx * 0.36f : sizePx * 0.64f;
        path.moveTo(edgeX, sizePx * 0.18f);
        path.lineTo(tipX, sizePx * 0.5f);
        path.lineTo(edgeX, sizePx * 0.82f);
        canvas.drawPath(path, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createCloseIcon(int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.13f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Two diagonals inset by 18% on every side form the cross; at 18 px the inset is 3.24 px.
        float pad = sizePx * 0.18f;
        canvas.drawLine(pad, pad, sizePx - pad, sizePx - pad, paint);
        canvas.drawLine(sizePx - pad, pad, pad, sizePx - pad, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns a round translucent button with the icon unscaled at its center, sized by 44 dp
     * square LinearLayout params that a caller's own layout params replace.
     */
    public final ImageView createIconButton(Drawable icon, CharSequence description) {
        ImageView button = new ImageView(context);
        button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0x80000000);
        // The max keeps the outline at least one pixel wide when the scaled value comes out as
        // zero.
        background.setStroke(Math.max(1, DisplayUtils.getScaledPx(1)), 0x66FFFFFF);
        button.setBackground(background);
        button.setContentDescription(description);
        button.setClickable(true);
        button.setFocusable(true);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(44),
                DisplayUtils.getScaledPx(44)));
        DisplayUtils.attachPressFeedback(button);
        return button;
    }

    public final void setIndex(int newIndex) {
        // Out-of-range and unchanged indices are ignored, so swiping past either end starts no
        // reload. Example: three photos at index 2, a swipe of +1 asks for 3, which is rejected.
        if (newIndex < 0 || newIndex >= items.size() || newIndex == index) return;
        index = newIndex;
        refresh();
    }

    /** Captions are hidden together with the rest of the chrome. */
    public final void updateCaption() {
        // The text is set even when hidden, so a later togglePanel only has to change visibility.
        // A null or empty caption keeps the view gone.
        String note = items.get(index).getCaption();
        captionView.setText(note);
        captionView.setVisibility(panelVisible && note != null && !note.isEmpty()
                ? View.VISIBLE : View.GONE);
    }

    public final void refresh() {
        // Captures this refresh's generation. Every callback below checks it, so results for a
        // photo left by a swipe, an arrow or dismissal are dropped.
        final int gen = ++generation;
        Attachment attachment = items.get(index);
        nameView.setText(attachment.getName());
        counterView.setText(items.size() > 1
                ? context.getString(ResourceIds2.hub_photo_counter, index + 1, items.size()) : "");
        updateCaption();
        updateArrows();
        // Clears the previous photo from the zoom view before the loading label appears.
        zoomView.setBitmapAndReset(null);
        statusView.setText(ResourceIds2.hub_photo_loading);
        statusView.setVisibility(View.VISIBLE);

        // Decode to about the size the screen can show rather than the source pixels.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The decode limit is 1.5 times the longer screen side, kept between 1024 and 2560.
        // Example: 1080 x 2400 gives 3600, capped to 2560; 720 x 1280 gives 1920; a 600 px longer
        // side gives 900, raised to 1024.
        int fullSize = Math.max(dm.widthPixels, dm.heightPixels);
        final int maxSize = Math.max(1024, Math.min(2560, fullSize * 3 / 2));

        // One-element arrays let the callbacks below set these per-refresh flags, since captured
        // locals must be effectively final.
        final boolean[] fullLoaded = { false };
        final boolean[] previewShown = { false };

        // A cached copy, when there is one, is decoded at 1024 px as a quick preview while the
        // full load runs.
        File cached = store.getCachedFile(attachment, true);
        if (cached != null) {
            decodeBitmapAsync(cached, 1024, bitmap -> {
                // The fullLoaded check keeps a preview that arrives after the full image from
                // replacing it.
                if (gen != generation || bitmap == null || fullLoaded[0]) return;
                zoomView.setBitmapAndReset(bitmap);
                previewShown[0] = true;
                statusView.setVisibility(View.GONE);
            });
        }

        store.loadAttachment(attachment, false, new GpxAttachmentCache.FileCallback() {
            @Override
            public void onLoaded(File file) {
                if (gen != generation) return;
                decodeBitmapAsync(file, maxSize, bitmap -> {
                    if (gen != generation) return;
                    // A null bitmap means the bounds were not positive or decoding threw. The
                    // failure label is then shown even over a preview.
                    if (bitmap == null) {
                        statusView.setText(ResourceIds2.hub_photo_load_failed);
                        statusView.setVisibility(View.VISIBLE);
                        return;
                    }
                    fullLoaded[0] = true;
                    previewShown[0] = true;
                    zoomView.setBitmapFit(bitmap);
                    statusView.setVisibility(View.GONE);
                });
            }

            @Override
            public void onError(String message) {
                // A load error is reported only when no preview is on screen, so a cached preview
                // stays visible without a failure label over it.
                if (gen != generation || previewShown[0]) return;
                statusView.setText(ResourceIds2.hub_photo_load_failed);
                statusView.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void updateArrows() {
        // prevButton is null only when the dialog was built for a single photo, in which case
        // nextButton is null too.
        if (prevButton == null) return;
        prevButton.setVisibility(panelVisible && index > 0 ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(panelVisible && index < items.size() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles only the top bar directly. Caption and arrows follow through their update methods,
     * which combine panelVisible with their own conditions; the status label is left as it is.
     */
    public final void togglePanel() {
        panelVisible = !panelVisible;
        int visibility = panelVisible ? View.VISIBLE : View.GONE;
        panel.setVisibility(visibility);
        updateCaption();
        updateArrows();
    }

    public final TextView createLabel(int textSizeSp, boolean bold) {
        TextView view = new TextView(context);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(DisplayUtils.applyScale(textSizeSp));
        view.setTypeface(bold ? FontLoader.getDefaultTypeface(context) : FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(view);
        // A soft dark shadow behind the white text keeps it legible on light areas of a photo.
        view.setShadowLayer(DisplayUtils.getScaledPx(3), 0, 0, 0xCC000000);
        return view;
    }

    /**
     * Decodes in two passes on decodeExecutor. The first pass reads only the image bounds; the
     * second decodes with a sample size from ImageLoader.calculateSampleSize for maxDim. The
     * result is posted to the main thread, and it is null when the bounds are not positive or
     * decoding throws.
     */
    public static void decodeBitmapAsync(File file, int maxDim, BitmapCallback callback) {
        // Bound to the main looper, so the method can be called from any thread and the callback
        // still runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        decodeExecutor.execute(() -> {
            Bitmap bitmap = null;
            // Catching Throwable rather than Exception also turns an OutOfMemoryError on a large
            // image into a null result.
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = ImageLoader.calculateSampleSize(
                            bounds.outWidth, bounds.outHeight, maxDim, false);
                    bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
                }
            } catch (Throwable t) {
                // a failed decode is reported as a null bitmap
            }
            final Bitmap result = bitmap;
            handler.post(() -> callback.onBitmap(result));
        });
    }

    /**
     * Receives the decoded bitmap on the main thread, or null when decoding failed.
     */
    public interface BitmapCallback { void onBitmap(Bitmap bitmap); }
}
