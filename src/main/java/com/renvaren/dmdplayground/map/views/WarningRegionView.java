/*
 * Shows a full-screen list of six fixed warning regions, each a card with a globe-like circle
 * icon, a title and subtitle from string resources, and a right chevron. A card tap passes its
 * region key to RegionListener.onSelected, and the header back button calls onClear.
 * requestedRegion moves one region's card to the top, and selectedRegion marks one card with the
 * selection background. rebuild() recreates every view and refills rowsByRegion, then reapplies
 * the current selection. The constructor, reset() and any change of the requested region all run
 * rebuild().
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WarningRegionView implements Resettable {

    /**
     * Receives the key of a tapped region card, or onClear when the back button is pressed.
     */
    public interface RegionListener {
        void onSelected(String regionKey);
        void onClear();
    }

    public final Context context;
    public final FrameLayout root;
    public RegionListener listener;
    /**
     * Key of the highlighted card; it survives rebuilds and is reapplied at the end of each one.
     */
    public String selectedRegion;
    /**
     * Key whose card is moved to the top of the list; changing it through setRequestedRegion
     * triggers a rebuild.
     */
    public String requestedRegion;
    /**
     * Maps each region key to its inner card, not its outer container, because the card carries
     * the background that selection swaps. It is cleared at each rebuild so old cards are never
     * restyled.
     */
    public final Map<String, LinearLayout> rowsByRegion = new HashMap<>();

    public int accentColor;
    public int textColor;
    public int subtextColor;
    public int backgroundColor;
    public int cardColor;
    public int selectedColor;

    public WarningRegionView(Context context) {
        this.context = context;
        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rebuild();
    }

    /**
     * Colors load first because every card, icon and background created below reads them.
     */
    private void rebuild() {
        loadColors();
        rowsByRegion.clear();
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        content.addView(createHeader());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        scrollView.setFillViewport(true);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(12),
                DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));

        // keys and rows are filled in step, so an index into keys is also the index of that
        // region's row.
        ArrayList<LinearLayout> rows = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        keys.add("portugal_avisos");
        rows.add(createRegionRow("portugal_avisos",
                context.getString(ResourceIds2.portugal_avisos_title),
                context.getString(ResourceIds2.portugal_avisos_subtitle)));
        keys.add("catalunya_plaalfa");
        rows.add(createRegionRow("catalunya_plaalfa",
                context.getString(ResourceIds2.catalunya_plaalfa_title),
                context.getString(ResourceIds2.catalunya_plaalfa_subtitle)));
        keys.add("valencia_gva112");
        rows.add(createRegionRow("valencia_gva112",
                context.getString(ResourceIds2.valencia_gva112_title),
                context.getString(ResourceIds2.valencia_gva112_subtitle)));
        keys.add("australia_nsw");
        rows.add(createRegionRow("australia_nsw",
                context.getString(ResourceIds2.australia_nsw_title),
                context.getString(ResourceIds2.australia_nsw_subtitle)));
        keys.add("australia_vic");
        rows.add(createRegionRow("australia_vic",
                context.getString(ResourceIds2.australia_vic_title),
                context.getString(ResourceIds2.australia_vic_subtitle)));
        keys.add("france_vigilance");
        rows.add(createRegionRow("france_vigilance",
                context.getString(ResourceIds2.france_vigilance_title),
                context.getString(ResourceIds2.france_vigilance_subtitle)));

        // Show the requested region first
        int idx = (requestedRegion != null) ? keys.indexOf(requestedRegion) : -1;
        if (idx > 0) {
            LinearLayout selected = rows.remove(idx);
            rows.add(0, selected);
        }

        for (LinearLayout row : rows) {
            list.addView(row);
        }

        scrollView.addView(list);
        content.addView(scrollView);
        root.addView(content);

        // Runs after rowsByRegion has been refilled, so the lookup finds the new card for the
        // saved key.
        if (selectedRegion != null) {
            updateSelection(selectedRegion);
        }
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton back = new ImageButton(context);
        back.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(back);
        back.setOnClickListener(v -> {
            if (listener != null) listener.onClear();
        });
        header.addView(back);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.warning_regions_title);
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(createBoldTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        return header;
    }

    /**
     * Builds one card and records it in rowsByRegion under region before returning the outer
     * container. The outer container's 8px scaled margins space the cards, and the card's minimum
     * height is 72px scaled.
     */
    public final LinearLayout createRegionRow(String region, String title, String subtitle) {
        LinearLayout outerContainer = new LinearLayout(context);
        outerContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        outerParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        outerContainer.setLayoutParams(outerParams);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(DisplayUtils.getScaledPx(72));
        card.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
        card.setBackground(createCardBackground());
        card.setClickable(true);

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(createCircleIcon());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(40), DisplayUtils.getScaledPx(40));
        iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(16), 0);
        icon.setLayoutParams(iconParams);
        card.addView(icon);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the text column fill the space between the icon and the
        // chevron.
        texts.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(textColor);
        titleText.setTextSize(DisplayUtils.applyScale(18));
        titleText.setTypeface(createBoldTypeface());
        FontLoader.applyTextFlags(titleText);
        texts.addView(titleText);

        TextView subtitleText = new TextView(context);
        subtitleText.setText(subtitle);
        subtitleText.setTextColor(subtextColor);
        subtitleText.setTextSize(DisplayUtils.applyScale(15));
        subtitleText.setTypeface(createRegularTypeface());
        FontLoader.applyTextFlags(subtitleText);
        texts.addView(subtitleText);

        card.addView(texts);

        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(createRouteIcon());
        chevron.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24)));
        card.addView(chevron);

        card.setOnClickListener(v -> {
            if (listener != null) listener.onSelected(region);
        });
        DisplayUtils.attachPressFeedback(card);

        rowsByRegion.put(region, card);
        outerContainer.addView(card);
        return outerContainer;
    }

    /**
     * Draws an outlined globe-like mark in the accent color. With a size of 40: cx = 20 and r =
     * 13.6, which gives a circle, an inner oval spanning x 13.2 to 26.8 and y 6.4 to 33.6, and a
     * horizontal line from x 6.4 to 33.6 drawn with a thinner stroke.
     */
    public final Drawable createCircleIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));

        float cx = size / 2f;
        float r = size * 0.34f;
        canvas.drawCircle(cx, cx, r, paint);
        canvas.drawOval(cx - r * 0.5f, cx - r, cx + r * 0.5f, cx + r, paint);
        paint.setStrokeWidth(DisplayUtils.scaleDp(1.5f));
        canvas.drawLine(cx - r, cx, cx + r, cx, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a right-pointing chevron in the subtext color. With a size of 24: left = 10.08, right
     * = 14.4, top = 7.2, middle = 12 and bottom = 16.8, so two strokes meet at (14.4, 12).
     */
    private Drawable createRouteIcon() {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(subtextColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float left = size * 0.42f;
        float right = left + size * 0.18f;
        float top = size * 0.30f;
        float middle = size * 0.50f;
        float bottom = size * 0.70f;

        canvas.drawLine(left, top, right, middle, paint);
        canvas.drawLine(right, middle, left, bottom, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cardColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        return bg;
    }

    /**
     * Same shape and radius as the normal card background, so only the color changes on selection.
     */
    public final GradientDrawable createSelectedBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selectedColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        return bg;
    }

    private Typeface createBoldTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private Typeface createRegularTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    private void loadColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        subtextColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        selectedColor = ThemeManager.resolveColor(0xFF005A80, ThemeManager.getSelectionBackgroundColor());
    }

    public void setListener(RegionListener listener) {
        this.listener = listener;
    }

    /**
     * First restores the plain background on the previously selected card, if it is still in the
     * map, then stores region and highlights its card. If region is null, the selection is
     * cleared. A key with no card is still stored but nothing is highlighted.
     */
    public void updateSelection(String region) {
        if (selectedRegion != null) {
            LinearLayout oldRow = rowsByRegion.get(selectedRegion);
            if (oldRow != null) {
                oldRow.setBackground(createCardBackground());
            }
        }

        selectedRegion = region;

        if (selectedRegion != null) {
            LinearLayout newRow = rowsByRegion.get(selectedRegion);
            if (newRow != null) {
                newRow.setBackground(createSelectedBackground());
            }
        }
    }

    public void setRequestedRegion(String region) {
        // Objects.equals treats two nulls as equal, so repeating the same value, including null,
        // skips the full rebuild.
        if (Objects.equals(region, requestedRegion)) return;
        requestedRegion = region;
        rebuild();
    }

    public void clearSelection() {
        updateSelection(null);
    }

    @Override
    public void reset() {
        rebuild();
    }

    public View getView() {
        return root;
    }
}
