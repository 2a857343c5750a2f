/*
 * Builds a full-screen list of PoiResult items: a header bar with a back chevron and a count
 * title, above a scrolling column of rounded cards that show icon, name, distance, category and
 * optional address and phone. rebuild() reloads theme colors, clears the root and recreates every
 * view; the constructor and reset() both run it. Rows are added in batches of 12, each batch
 * posted to the list's queue. The generation counter lets a rebuild stop batches still pending
 * from the previous build. Back and card clicks go to the CameraListener, which is read at click
 * time, so setListener may be called after construction.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.PoiManager;
import com.renvaren.dmdplayground.map.PoiManager.PoiResult;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.util.List;

import androidx.appcompat.content.res.AppCompatResources;

public class CameraListView implements Resettable {

    /**
     * Callbacks for the two user actions: tapping the header or its back button, and tapping one
     * result card.
     */
    public interface CameraListener {
        void onBackClick();
        void onItemClick(PoiResult item);
    }

    public final Context context;
    public final FrameLayout root;
    /**
     * Kept as passed in and read again on every rebuild; null is treated like an empty list.
     */
    public final List<PoiResult> items;
    public CameraListener listener;
    /**
     * Bumped by each rebuild; pending batch runnables compare it with the value they captured to
     * tell if their list is still the live one.
     */
    public int generation = 0;

    /**
     * Theme colors, refreshed by loadColors() at the start of every rebuild so a reset picks up a
     * theme change.
     */
    public int accentColor;
    public int textColor;
    public int subtextColor;
    public int backgroundColor;
    public int cardColor;

    public CameraListView(Context context, List<PoiResult> items) {
        this.context = context;
        this.items = items;

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        rebuild();
    }

    /**
     * Colors must load before any view is created, since the header, cards and chevron read these
     * fields while being built. Incrementing generation before the old views are removed makes any
     * batch still posted for the old list return without adding rows.
     */
    private void rebuild() {
        loadColors();
        generation++;
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // A null list gives a count of 0, so the title still formats, and the empty-state branch
        // below is taken.
        int count = items != null ? items.size() : 0;
        content.addView(createHeader(count));

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 lets the scroll area take all space below the header instead of
        // sizing to its content.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        scrollView.setFillViewport(true);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));

        if (items == null || items.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText(ResourceIds2.no_results);
            empty.setTextColor(subtextColor);
            empty.setTextSize(DisplayUtils.applyScale(16));
            empty.setTypeface(createRegularTypeface());
            FontLoader.applyTextFlags(empty);
            empty.setGravity(android.view.Gravity.CENTER);
            empty.setPadding(0, DisplayUtils.getScaledPx(32), 0, 0);
            list.addView(empty);
        } else {
            // Only the first batch is added now; the rest arrive on later passes of the list's
            // message queue.
            addItemsLazily(list);
        }

        scrollView.addView(list);
        content.addView(scrollView);

        root.addView(content);
    }

    /**
     * Both the back button and the whole bar call onBackClick, so a tap anywhere on the header
     * goes back; the title's weight of 1 pushes nothing else and ellipsizes long counts.
     */
    public final LinearLayout createHeader(int count) {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton back = new ImageButton(context);
        back.setImageDrawable(createChevronIcon());
        UiStyles.styleIconButton(back);
        back.setOnClickListener(v -> { if (listener != null) listener.onBackClick(); });
        header.addView(back);

        TextView title = new TextView(context);
        title.setText(context.getString(ResourceIds2.results_count_title, count));
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(createBoldTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        // Make the entire header bar clickable to go back
        header.setClickable(true);
        header.setOnClickListener(v -> { if (listener != null) listener.onBackClick(); });
        DisplayUtils.attachPressFeedback(header);

        return header;
    }

    /**
     * Each row is an outer container, whose 3px scaled top and bottom margins space the cards,
     * wrapping the clickable card that holds the text lines and carries the click listener.
     */
    public final LinearLayout createCameraRow(PoiResult item) {
        // Outer container with vertical margin for spacing
        LinearLayout outerContainer = new LinearLayout(context);
        outerContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        outerParams.setMargins(0, DisplayUtils.getScaledPx(3), 0, DisplayUtils.getScaledPx(3));
        outerContainer.setLayoutParams(outerParams);

        // Card container
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(10),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(10));
        card.setBackground(createCardBackground());

        card.setClickable(true);

        // Top line: icon + name (left) + distance (right)
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        // Category icon
        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24));
        iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(10), 0);
        iconView.setLayoutParams(iconParams);
        // If looking up the slot icon or loading its drawable throws, the icon view stays empty
        // but keeps its 24px slot, so the row layout is unchanged.
        try {
            int iconRes = PoiManager.getSlotIcon(item.slot);
            iconView.setImageDrawable(AppCompatResources.getDrawable(context, iconRes));
        } catch (Exception ignored) {}
        topRow.addView(iconView);

        // Name
        TextView name = new TextView(context);
        name.setText(item.name);
        name.setTextColor(textColor);
        name.setTextSize(DisplayUtils.applyScale(16));
        name.setTypeface(createBoldTypeface());
        FontLoader.applyTextFlags(name);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the name all space left of the distance, so a long name
        // ellipsizes rather than pushing the distance off the row.
        name.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        topRow.addView(name);

        // Distance
        TextView distance = new TextView(context);
        // The raw distance is divided by 1000 before formatting, so a value of 2500 is passed as
        // 2.5.
        distance.setText(UnitUtils.formatDistance(item.distance / 1000.0));
        distance.setTextColor(accentColor);
        distance.setTextSize(DisplayUtils.applyScale(18));
        distance.setTypeface(createBoldTypeface());
        FontLoader.applyTextFlags(distance);
        topRow.addView(distance);

        card.addView(topRow);

        // Second line: category
        TextView category = new TextView(context);
        category.setText(item.slot);
        category.setTextColor(subtextColor);
        category.setTextSize(DisplayUtils.applyScale(15));
        category.setTypeface(createRegularTypeface());
        FontLoader.applyTextFlags(category);
        card.addView(category);

        // Address (optional)
        if (item.address != null && !item.address.isEmpty()) {
            TextView address = new TextView(context);
            address.setText(item.address);
            address.setTextColor(subtextColor);
            address.setTextSize(DisplayUtils.applyScale(15));
            address.setTypeface(createRegularTypeface());
            FontLoader.applyTextFlags(address);
            card.addView(address);
        }

        // Phone (optional)
        if (item.phone != null && !item.phone.isEmpty()) {
            TextView phone = new TextView(context);
            phone.setText(item.phone);
            phone.setTextColor(subtextColor);
            phone.setTextSize(DisplayUtils.applyScale(15));
            phone.setTypeface(createRegularTypeface());
            FontLoader.applyTextFlags(phone);
            card.addView(phone);
        }

        // Click on card notifies the listener
        card.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        DisplayUtils.attachPressFeedback(card);

        outerContainer.addView(card);
        return outerContainer;
    }

    /**
     * Draws a left-pointing chevron into a square bitmap in the text color. With a size of 28: cx
     * = cy = 14 and d = 8.4, so the path runs from (18.2, 5.6) to (9.8, 14) to (18.2, 22.4).
     */
    private Drawable createChevronIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f, cy = size / 2f, d = size * 0.3f;
        Path path = new Path();
        path.moveTo(cx + d * 0.5f, cy - d);
        path.lineTo(cx - d * 0.5f, cy);
        path.lineTo(cx + d * 0.5f, cy + d);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A new drawable per call, so every card gets its own background instance.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cardColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        return bg;
    }

    private Typeface createBoldTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private Typeface createRegularTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    /**
     * Each color is resolved by ThemeManager.resolveColor from a literal ARGB value and the
     * matching theme getter.
     */
    private void loadColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        subtextColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
    }

    @Override
    public void reset() {
        rebuild();
    }

    public View getView() {
        return root;
    }

    // Adds rows in batches of 12, posting the next batch to the view's queue
    public final void addItemsLazily(LinearLayout list) {
        // total is read once, when the batches start.
        final int total = items.size();
        final int gen = generation;
        final int[] idx = {0};
        final Runnable[] nextRef = new Runnable[1];
        nextRef[0] = () -> {
            // Guard: if a reset occurred, this is stale — stop immediately
            if (gen != generation) {
                return;
            }
            int batchEnd = Math.min(idx[0] + 12, total);
            for (int i = idx[0]; i < batchEnd; i++) {
                list.addView(createCameraRow(items.get(i)));
            }
            idx[0] = batchEnd;
            if (idx[0] < total) {
                list.post(nextRef[0]);
            }
        };
        nextRef[0].run();
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }
}
