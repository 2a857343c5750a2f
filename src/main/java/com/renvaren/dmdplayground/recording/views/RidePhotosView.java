/*
 * Shows a full-screen list of ride photos in three parts: refusal messages from the outbox, photos
 * still queued on the device, and photos already stored on the hub. The constructor builds the
 * view tree, registers for outbox changes, starts loading both photo lists and asks the outbox to
 * send the next photo. Queue reads and thumbnail decoding run on one background thread, and each
 * result is posted back to the main looper. There the fields are updated and populateList rebuilds
 * the whole list from localPhotos, hubPhotos, the hub status fields and bitmapCache. The destroyed
 * flag, set by destroy, stops every posted callback and hub callback from touching the UI
 * afterwards.
 */
package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.Attachment;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhoto;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ImageCompressor;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;
import com.renvaren.dmdplayground.views.TintHelper;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens to the outbox so that queue changes reload the list, and implements reset so the layout
 * can be rebuilt from the current state.
 */
public class RidePhotosView implements Lifecycle, RidePhotoOutbox.ChangeListener {

    /**
     * Size limit handed to ImageCompressor.decodeSampledBitmap for every thumbnail, local or hub.
     */
    private static final int MAX_THUMB_EDGE = 360;
    /**
     * Tiles per grid row; for example, 7 items become 3 rows, and the last row holds 1 tile and 2
     * blank spacers.
     */
    private static final int GRID_COLUMNS = 3;

    /**
     * Data for one grid tile. The bitmap is null until its thumbnail has loaded, a timestamp of 0
     * or less hides the date label, and onClick runs on tap and must not be null.
     */
    public static final class PhotoItem {
        public final Bitmap bitmap;
        public final long timestamp;
        public final Runnable onClick;

        public PhotoItem(Bitmap bitmap, long timestamp, Runnable onClick) {
            this.bitmap = bitmap;
            this.timestamp = timestamp;
            this.onClick = onClick;
        }
    }

    public final Context context;
    public final RidePhotoOutbox photoManager;
    public final Runnable onClose;
    public final FrameLayout rootLayout;
    /**
     * Carries results from thumbExecutor back to the main thread; destroy clears any posts still
     * waiting.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queue reads and decodes run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RidePhotoThumbs");
        return thread;
    });
    /**
     * Keys are the local photo id, or "hub:" plus the attachment id, so the two kinds cannot
     * collide. Entries are removed only when a photo is deleted from this screen.
     */
    public final Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Recreated by each buildLayout; populateList returns early while it is null.
     */
    public android.widget.LinearLayout photoList;
    /**
     * The popup that is showing now, or null when there is none.
     */
    public View overlayView;
    /**
     * Replaced as a whole list by loadLocalPhotos, never changed in place; onChanged reads its
     * size as the previously shown count.
     */
    public List<RidePhoto> localPhotos = new ArrayList<>();
    public List<Attachment> hubPhotos = new ArrayList<>();
    /**
     * The hub section shows the loading text only while hubPhotos is empty.
     */
    public boolean hubLoading;
    /**
     * Error text for the hub section; it is shown only when hubPhotos is empty.
     */
    public String hubError;
    public boolean destroyed;

    /**
     * Order matters: buildLayout creates photoList before any populateList call. The listener is
     * registered before sendNext, so a change notification from that send reaches onChanged.
     * loadHubPhotos redraws at once, so the screen appears with either the loading text or the
     * hub-missing message.
     */
    public RidePhotosView(Context context, Runnable onClose) {
        this.context = context;
        this.photoManager = RidePhotoOutbox.getInstance(context);
        this.onClose = onClose;

        rootLayout = new FrameLayout(context);
        // A clickable root takes the touches itself, so they don't fall through to views
        // underneath.
        rootLayout.setClickable(true);

        buildLayout();
        photoManager.addListener(this);
        loadLocalPhotos();
        loadHubPhotos();
        photoManager.sendNext();
    }

    /**
     * removeAllViews also drops any popup, so overlayView is cleared to keep dismissPopup from
     * removing a stale view. The new photoList starts empty; callers must run populateList to fill
     * it, as reset does.
     */
    private void buildLayout() {
        rootLayout.removeAllViews();
        overlayView = null;

        rootLayout.setBackgroundColor(ThemeUtils.getAltAccentColor());

        android.widget.LinearLayout column = new android.widget.LinearLayout(context);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        rootLayout.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        android.widget.LinearLayout bar = new android.widget.LinearLayout(context);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        UiStyles.styleBar(bar);

        android.widget.ImageButton back = new android.widget.ImageButton(context);
        back.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(back);
        back.setContentDescription(context.getString(ResourceIds2.tc_close));
        back.setOnClickListener(v -> {
            if (onClose != null) onClose.run();
        });
        bar.addView(back);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.tc_ride_photos_title);
        title.setTextColor(ThemeUtils.getTextPrimaryColor());
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // Zero width with weight 1 lets the title take all the bar width the back button leaves.
        bar.addView(title, new android.widget.LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f));
        UiStyles.applyCompactPadding(bar);
        column.addView(bar);

        ScrollView scroll = new FadingScrollView(context);
        scroll.setFillViewport(true);
        photoList = new android.widget.LinearLayout(context);
        photoList.setOrientation(android.widget.LinearLayout.VERTICAL);
        int padding = DisplayUtils.getScaledPx(16);
        photoList.setPadding(padding, DisplayUtils.getScaledPx(8), padding, padding);
        scroll.addView(photoList);
        // Zero height with weight 1 lets the scroll area fill the height below the bar.
        column.addView(scroll, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));
    }

    /**
     * Throws away and recreates every row on each call, including every tile. Each thumbnail that
     * arrives causes one full rebuild. Sections appear in a fixed order: refusals (only if any),
     * pending (only if any), the hub section (always, with its header), then the hints.
     */
    private void populateList() {
        if (photoList == null || destroyed) return;

        photoList.removeAllViews();

        List<String> refusals = photoManager.getRefusals();
        if (!refusals.isEmpty()) {
            photoList.addView(createSectionHeader(ResourceIds2.tc_ride_photos_rejected_section));
            for (String reason : refusals) {
                TextView reasonText = createBodyText(reason);
                // A fixed colour rather than a theme colour, so refusal lines look the same in
                // every theme.
                reasonText.setTextColor(0xFFF59E0B);
                photoList.addView(reasonText);
            }
            TextView clear = TintHelper.makeTintButton(
                    context,
                    context.getString(ResourceIds2.tc_ride_photos_clear_rejected),
                    0xB3FFFFFF,
                    v -> photoManager.clearRefusals());
            photoList.addView(TintHelper.withMargins(clear, 0, 8, 0, 8));
        }

        if (!localPhotos.isEmpty()) {
            photoList.addView(createSectionHeader(ResourceIds2.tc_ride_photos_pending_section));
            List<PhotoItem> pendingItems = new ArrayList<>();
            for (RidePhoto photo : localPhotos) {
                pendingItems.add(new PhotoItem(
                        bitmapCache.get(photo.id),
                        photo.takenAt,
                        () -> showPhotoPopup(photo, null)));
            }
            photoList.addView(createGrid(pendingItems));

            // The first matching case wins. For example, an outbox that is both unable to send and
            // disabled shows the hub-missing text, not the paused text.
            String status;
            if (photoManager.isBusy()) {
                status = context.getString(ResourceIds2.tc_ride_photos_status_uploading);
            } else if (!photoManager.canSend()) {
                status = context.getString(ResourceIds2.tc_ride_photos_status_hub_missing);
            } else if (!photoManager.isEnabled()) {
                status = context.getString(ResourceIds2.tc_ride_photos_status_paused);
            } else {
                status = context.getString(ResourceIds2.tc_ride_photos_status_waiting);
            }
            photoList.addView(createHintText(status));
        }

        photoList.addView(createSectionHeader(ResourceIds2.tc_ride_photos_hub_section));
        // Because loading and error text appear only when the list is empty, a reload or a failed
        // reload keeps the old grid on screen.
        if (hubLoading && hubPhotos.isEmpty()) {
            photoList.addView(createBodyText(context.getString(ResourceIds2.tc_ride_photos_hub_loading)));
        } else if (hubError != null && hubPhotos.isEmpty()) {
            photoList.addView(createBodyText(hubError));
        } else if (hubPhotos.isEmpty()) {
            photoList.addView(createBodyText(context.getString(ResourceIds2.tc_ride_photos_hub_empty)));
        } else {
            List<PhotoItem> hubItems = new ArrayList<>();
            for (Attachment photo : hubPhotos) {
                hubItems.add(new PhotoItem(
                        bitmapCache.get("hub:" + photo.getId()),
                        photo.getTimestamp(),
                        () -> showPhotoPopup(null, photo)));
            }
            photoList.addView(createGrid(hubItems));
        }

        // The tap hint appears only when at least one tile exists to tap.
        if (!localPhotos.isEmpty() || !hubPhotos.isEmpty()) {
            photoList.addView(createHintText(context.getString(ResourceIds2.tc_ride_photos_tap_hint)));
        }
        photoList.addView(createHintText(context.getString(ResourceIds2.tc_ride_photos_general_hint)));
    }

    /**
     * Each cell has zero width and weight 1, so all columns get equal width at a fixed scaled
     * height of 104. Blank views fill the last row so its tiles keep the same width as the rows
     * above. An empty list gives an empty layout.
     */
    public final View createGrid(List<PhotoItem> items) {
        android.widget.LinearLayout grid = new android.widget.LinearLayout(context);
        grid.setOrientation(android.widget.LinearLayout.VERTICAL);
        int gap = DisplayUtils.getScaledPx(8);
        for (int rowStart = 0; rowStart < items.size(); rowStart += GRID_COLUMNS) {
            android.widget.LinearLayout row = new android.widget.LinearLayout(context);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            for (int column = 0; column < GRID_COLUMNS; column++) {
                android.widget.LinearLayout.LayoutParams params =
                        new android.widget.LinearLayout.LayoutParams(
                                0,
                                DisplayUtils.getScaledPx(104),
                                1f);
                if (column > 0) {
                    // The gap goes only between cells, so the first column sits flush with the
                    // edge.
                    params.leftMargin = gap;
                }
                int index = rowStart + column;
                View child = index < items.size()
                        ? createPhotoTile(items.get(index))
                        : new View(context);
                row.addView(child, params);
            }
            android.widget.LinearLayout.LayoutParams rowParams =
                    new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = gap;
            grid.addView(row, rowParams);
        }
        return grid;
    }

    /**
     * The image fills a rounded card, and clipToOutline crops its corners to the card's rounded
     * background. When a timestamp exists, a dimmed strip along the bottom shows it as a short
     * date and time in the default locale.
     */
    public final View createPhotoTile(PhotoItem item) {
        FrameLayout frame = new FrameLayout(context);
        GradientDrawable card = new GradientDrawable();
        card.setColor(ThemeUtils.getCardColor());
        card.setCornerRadius(DisplayUtils.getScaledPx(8));
        frame.setBackground(card);
        frame.setClipToOutline(true);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (item.bitmap != null) {
            image.setImageBitmap(item.bitmap);
        }
        frame.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The timestamp is read as epoch milliseconds, as Date(long) expects.
        if (item.timestamp > 0) {
            TextView stamp = new TextView(context);
            stamp.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(item.timestamp)));
            stamp.setTextColor(0xFFFFFFFF);
            stamp.setTextSize(DisplayUtils.applyScale(15f));
            stamp.setTypeface(FontLoader.getDefaultRegular(context));
            stamp.setSingleLine(true);
            stamp.setPadding(
                    DisplayUtils.getScaledPx(6),
                    DisplayUtils.getScaledPx(2),
                    DisplayUtils.getScaledPx(6),
                    DisplayUtils.getScaledPx(2));
            stamp.setBackgroundColor(0x8C000000);
            frame.addView(stamp, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }

        frame.setClickable(true);
        frame.setOnClickListener(v -> item.onClick.run());
        DisplayUtils.attachPressFeedback(frame);
        return frame;
    }

    private TextView createSectionHeader(int textRes) {
        TextView header = new TextView(context);
        // The default locale decides the uppercase conversion.
        header.setText(context.getString(textRes).toUpperCase(Locale.getDefault()));
        header.setTextColor(ThemeUtils.getTextSecondaryColor());
        header.setTextSize(DisplayUtils.applyScale(13f));
        header.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(header);
        header.setPadding(0, DisplayUtils.getScaledPx(16), 0, DisplayUtils.getScaledPx(8));
        return header;
    }

    public final TextView createBodyText(CharSequence text) {
        TextView body = new TextView(context);
        body.setText(text);
        body.setTextColor(ThemeUtils.getTextPrimaryColor());
        body.setTextSize(DisplayUtils.applyScale(15f));
        body.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(body);
        body.setPadding(0, DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(4));
        return body;
    }

    /**
     * Same as body text except for the secondary colour and extra line spacing.
     */
    public final TextView createHintText(CharSequence text) {
        TextView hint = createBodyText(text);
        hint.setTextColor(ThemeUtils.getTextSecondaryColor());
        hint.setLineSpacing(DisplayUtils.getScaledPx(2), 1f);
        return hint;
    }

    /**
     * Reads the queue off the main thread, then swaps in the list, redraws, and requests a
     * thumbnail for each photo. Photos already in the cache are skipped.
     */
    public final void loadLocalPhotos() {
        thumbExecutor.execute(() -> {
            List<RidePhoto> photos = photoManager.queuedPhotos();
            mainHandler.post(() -> {
                if (destroyed) return;
                // Assigned only on the main thread, after the destroyed check, so a destroyed view
                // is never redrawn.
                localPhotos = photos;
                populateList();
                for (RidePhoto photo : photos) {
                    loadLocalThumb(photo);
                }
            });
        });
    }

    /**
     * The cache check and fileFor run on the calling thread. Only the decode runs on
     * thumbExecutor.
     */
    public final void loadLocalThumb(RidePhoto photo) {
        if (bitmapCache.containsKey(photo.id)) return;
        File file = photoManager.fileFor(photo);
        thumbExecutor.execute(() -> {
            Bitmap thumb = decodeThumb(file);
            mainHandler.post(() -> {
                // A null result (missing file, decode failure or out of memory) is not cached, so
                // the next loadLocalPhotos tries that photo again.
                if (destroyed || thumb == null) return;
                bitmapCache.put(photo.id, thumb);
                populateList();
            });
        });
    }

    /**
     * With no sender, or with sending not possible, it shows the hub-missing message over an empty
     * list and makes no request. Otherwise it marks loading, redraws, and asks the hub for the
     * list.
     */
    public final void loadHubPhotos() {
        HubApiService sender = photoManager.getSender();
        if (sender == null || !photoManager.canSend()) {
            hubLoading = false;
            hubError = context.getString(ResourceIds2.tc_ride_photos_hub_missing);
            hubPhotos = new ArrayList<>();
            populateList();
            return;
        }

        hubLoading = true;
        populateList();

        sender.listRidePhotos(new HubApiService.FlaggedListCallback() {
            @Override
            public void onSuccess(List attachments, boolean truncated) {
                if (destroyed) return;
                List<Attachment> images = new ArrayList<>();
                // The callback hands over a raw List, so the elements are cast to Attachment here.
                for (Attachment attachment : (List<Attachment>) attachments) {
                    if (attachment.isPhoto()) {
                        images.add(attachment);
                    }
                }
                // Oldest first; for example, timestamps 300, 100, 200 end up as 100, 200, 300.
                images.sort((first, second) ->
                        Long.compare(first.getTimestamp(), second.getTimestamp()));

                hubPhotos = images;
                hubLoading = false;
                hubError = null;
                populateList();

                for (Attachment photo : images) {
                    // Thumbnails are requested only after the grid has been drawn with blank
                    // tiles.
                    fetchHubThumb(photo);
                }
            }

            @Override
            public void onError(String error) {
                if (destroyed) return;
                hubLoading = false;
                // A null error becomes an empty string, so the message doesn't show the word
                // "null".
                hubError = context.getString(
                        ResourceIds2.tc_ride_photos_hub_error,
                        error == null ? "" : error);
                populateList();
            }
        });
    }

    /**
     * Hub thumbnails are cached on disk as the attachment id with every non-alphanumeric character
     * removed, plus ".jpg". For example, "ab-12/x" becomes "ab12x.jpg". If that file exists, it is
     * decoded with no network call; otherwise it is downloaded into that path first.
     */
    public final void fetchHubThumb(Attachment photo) {
        String key = "hub:" + photo.getId();
        if (bitmapCache.containsKey(key)) return;

        HubApiService sender = photoManager.getSender();
        if (sender == null) return;

        File cacheFile = new File(
                new File(context.getCacheDir(), "ride_photo_thumbs"),
                photo.getId().replaceAll("[^A-Za-z0-9]", "") + ".jpg");
        // One decode routine serves both the cached-file path and the after-download path.
        Runnable loadThumb = () -> thumbExecutor.execute(() -> {
            Bitmap thumb = decodeThumb(cacheFile);
            mainHandler.post(() -> {
                if (destroyed || thumb == null) return;
                bitmapCache.put(key, thumb);
                populateList();
            });
        });
        if (cacheFile.isFile()) {
            loadThumb.run();
            return;
        }

        sender.downloadGpxAttachment(
                photo.getId(),
                true,
                false,
                0,
                cacheFile,
                new HubApiService.FileCallback() {
                    @Override
                    public void onSuccess(File file) {
                        if (!destroyed) {
                            loadThumb.run();
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
    }

    /**
     * Callers pass exactly one non-null photo: hubPhoto picks the message text, and localPhoto
     * picks which delete path runs. Any existing popup is dismissed first, so at most one overlay
     * exists. The overlay is added last to rootLayout, so it draws above the list.
     */
    public final void showPhotoPopup(RidePhoto localPhoto, Attachment hubPhoto) {
        dismissPopup();

        android.widget.LinearLayout card = new android.widget.LinearLayout(context);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setBackground(ThemeUtils.createOutlinedBackground(12));
        int pad = DisplayUtils.getScaledPx(16);
        card.setPadding(pad, pad, pad, pad);
        // A clickable card absorbs its own taps, so they don't reach the overlay's dismiss
        // listener.
        card.setClickable(true);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.tc_ride_photos_delete_title);
        title.setTextColor(ThemeUtils.getTextPrimaryColor());
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        card.addView(title);

        String message = hubPhoto != null
                ? context.getString(ResourceIds2.tc_ride_photos_delete_hub_message)
                : context.getString(ResourceIds2.tc_ride_photos_delete_local_message);
        card.addView(createHintText(message));

        android.widget.LinearLayout actions = new android.widget.LinearLayout(context);
        actions.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        TextView cancel = TintHelper.makeTintButton(
                context,
                context.getString(ResourceIds2.tc_close),
                0xB3FFFFFF,
                v -> dismissPopup());
        TextView delete = TintHelper.makeTintButton(
                context,
                context.getString(ResourceIds2.tc_delete),
                0xFFE53935,
                v -> {
                    // The popup closes before the delete starts, so it is gone whether or not the
                    // delete succeeds.
                    dismissPopup();
                    if (localPhoto != null) {
                        bitmapCache.remove(localPhoto.id);
                        // Nothing is redrawn here; the pending grid changes only when
                        // loadLocalPhotos runs again, for example from onChanged.
                        photoManager.discardPhoto(localPhoto, null);
                    } else {
                        deleteHubPhoto(hubPhoto);
                    }
                });
        actions.addView(cancel, new android.widget.LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f));
        android.widget.LinearLayout.LayoutParams deleteParams =
                new android.widget.LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
        deleteParams.leftMargin = DisplayUtils.getScaledPx(12);
        actions.addView(delete, deleteParams);
        android.widget.LinearLayout.LayoutParams actionParams =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = DisplayUtils.getScaledPx(12);
        card.addView(actions, actionParams);

        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(0x99000000);
        overlay.setClickable(true);
        // Tapping the dimmed area outside the card cancels, the same as the close button.
        overlay.setOnClickListener(v -> dismissPopup());
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        cardParams.setMargins(pad, pad, pad, pad);
        overlay.addView(card, cardParams);
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView = overlay;
    }

    /**
     * Does nothing when no popup is showing, so it is safe to call before opening a new one.
     */
    public final void dismissPopup() {
        if (overlayView != null) {
            rootLayout.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * With no sender it returns and does nothing. On success it builds a new list instead of
     * changing the one populateList reads, and it drops the cached thumbnail. On failure it shows
     * an error and leaves the list as it was.
     */
    public final void deleteHubPhoto(final Attachment photo) {
        HubApiService sender = photoManager.getSender();
        if (sender == null) return;

        sender.deleteGpxAttachment(photo.getId(), new HubApiService.StringCallback() {
            @Override
            public void onSuccess(String body) {
                if (destroyed) return;
                List<Attachment> updated = new ArrayList<>(hubPhotos);
                // List.remove matches by equals; the attachment passed in is the same element
                // taken from hubPhotos.
                updated.remove(photo);
                hubPhotos = updated;
                bitmapCache.remove("hub:" + photo.getId());
                populateList();
            }

            @Override
            public void onError(String error) {
                if (destroyed) return;
                DMDApplication.showError(context.getString(
                        ResourceIds2.tc_ride_photos_delete_failed,
                        error == null ? "" : error));
            }
        });
    }

    /**
     * Reads the whole file into memory and hands the bytes to the sampled decoder. It returns null
     * instead of throwing for a missing file, any exception, or an out-of-memory error. Callers
     * run it on thumbExecutor.
     */
    public static Bitmap decodeThumb(File file) {
        try {
            if (!file.isFile()) return null;
            return ImageCompressor.decodeSampledBitmap(
                    Files.readAllBytes(file.toPath()),
                    MAX_THUMB_EDGE);
        } catch (Exception | OutOfMemoryError error) {
            return null;
        }
    }

    /**
     * The screen's root view; the caller attaches it to the window.
     */
    public View getView() {
        return rootLayout;
    }

    @Override
    public void onChanged() {
        if (destroyed) return;
        // Read before the reload. The reload is asynchronous anyway, so this is the count that was
        // on screen.
        int before = localPhotos.size();
        loadLocalPhotos();
        // Refresh hub photos when the pending queue shrank.
        if (photoManager.getPendingCount() < before) {
            loadHubPhotos();
        }
    }

    /**
     * Setting the flag first makes any callback already running or posted return early.
     * shutdownNow stops queued decodes, and clearing the handler drops results still waiting. The
     * view can't be restarted after this.
     */
    public void destroy() {
        destroyed = true;
        photoManager.removeListener(this);
        thumbExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds the view tree from scratch, which also closes any popup, then refills it from the
     * data already held, with no new loads.
     */
    @Override
    public void reset() {
        buildLayout();
        populateList();
    }
}
