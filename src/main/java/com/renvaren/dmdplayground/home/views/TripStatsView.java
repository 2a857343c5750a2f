/*
 * Builds a trip-statistics panel in code: a rounded gradient frame holding a horizontal row of
 * stat cells for distance, total time, travel time, stopped time and ascent. Each cell stacks an
 * icon drawn onto a bitmap, a value line and a label. setValues stores the raw numbers and posts
 * updateValues to the main thread; updateValues formats each number and then calls fitTextSizes,
 * which picks one pixel size shared by all value lines. The expanded, stopHidden and portrait
 * flags decide which cells show, and reset rebuilds the whole view tree from the current fields.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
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
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

/**
 * Trip stats panel with themed gradient,
 * procedurally drawn icons, and auto-fitted text.
 */
public class TripStatsView implements Resettable {

    /**
     * handler is bound to the main looper, so work posted by setValues and postUpdate always runs
     * on the UI thread.
     */
    public final Context context;
    public final FrameLayout rootLayout;
    public final Handler handler;

    /**
     * These view references are replaced each time buildLayout runs, so callers should not cache
     * them across reset.
     */
    public LinearLayout statsLayout;
    public View firstDivider;
    public View secondDivider;
    public View thirdDivider;
    public TextView distanceView;
    public TextView totalTimeView;
    public TextView travelTimeView;
    public TextView stopTimeView;
    public TextView ascentView;
    public LinearLayout stopTimeItem;
    public LinearLayout ascentItem;

    /**
     * The raw stats are kept here so a rebuild can show them again: distance and ascent are in
     * meters and the times are in milliseconds, as formatDistance and formatTime read them.
     */
    public float distance = 0f;
    public long totalTime = 0;
    public long travelTime = 0;
    public long stopTime = 0;
    public float ascent = 0f;
    public boolean stopHidden = false;
    /**
     * portrait is read once in the constructor and then only read, so paddings, icon sizes and
     * ascent visibility follow the orientation at construction time.
     */
    public boolean portrait = false;

    public ClickListener listener;
    public boolean expanded = false;

    public int textColor;
    public int labelColor;
    public int accentColor;
    public int backgroundColor;
    public int dividerColor;
    public int[] gradientColors;

    /**
     * textPaint is scratch space for measuring only. appliedTextSize starts at -1 so that the
     * first fit is always applied. fitTextSize is a running minimum that only shrinks until
     * layoutHash sees the value views change size.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float appliedTextSize = -1f;
    public float fitTextSize = Float.MAX_VALUE;
    public int layoutHash = 0;

    public interface ClickListener {
        void onClick();
    }

    public TripStatsView(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        // portrait must be set before buildLayout, because createDivider and createStatItem size
        // themselves from it.
        this.portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        loadColors();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        buildLayout();
    }

    private void loadColors() {
        // Each color passes a fixed ARGB default together with the matching theme color to
        // ThemeManager.resolveColor.
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        int card = ThemeManager.getCardColor();
        // In a dark theme the gradient is the card color repeated five times, which gives a flat
        // fill. Otherwise it uses five fixed dark blue-grey stops running from top-left to
        // bottom-right.
        gradientColors = ThemeManager.isDark()
                ? new int[]{card, card, card, card, card}
                : new int[]{0xFF1A2538, 0xFF2C3E50, 0xFF252A3A, 0xFF34495E, 0xFF2E3A4F};
        dividerColor = ThemeManager.resolveColor(0x30FFFFFF, ThemeManager.getDisabledColor());
    }

    private void buildLayout() {
        // Colors are reloaded here as well as in the constructor, so a reset picks up a changed
        // theme before the gradient, dividers and icons are created.
        loadColors();
        // Existing children are removed first so that a rebuild never stacks a second row on top
        // of the old one.
        rootLayout.removeAllViews();

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, gradientColors);
        gradient.setCornerRadius(DisplayUtils.getScaledPx(12));
        rootLayout.setBackground(gradient);

        statsLayout = new LinearLayout(context);
        statsLayout.setOrientation(LinearLayout.HORIZONTAL);
        statsLayout.setGravity(Gravity.CENTER);
        statsLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int hPad = portrait ? DisplayUtils.getScaledPx(4) : DisplayUtils.getScaledPx(8);
        int vPad = DisplayUtils.getScaledPx(portrait ? 10 : 16);
        statsLayout.setPadding(hPad, vPad, hPad, vPad);

        // The new TextViews start at their default size. Clearing appliedTextSize makes
        // fitTextSizes apply the size again even when the fitted value is unchanged, since the
        // 0.5px check would otherwise skip it.
        appliedTextSize = -1f;
        // Fitting runs only when the row's width or height actually changes. It is posted so that
        // it runs after the current layout pass, when getWidth and getHeight return the new sizes.
        statsLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if ((r - l) != (or - ol) || (b - t) != (ob - ot)) {
                v.post(this::fitTextSizes);
            }
        });

        LinearLayout distItem = createStatItem("DISTANCE", StatType.DISTANCE);
        // The value TextView is found through the "value" tag that createStatItem sets, so the two
        // strings must stay the same.
        distanceView = distItem.findViewWithTag("value");
        statsLayout.addView(distItem);

        firstDivider = createDivider();
        statsLayout.addView(firstDivider);

        LinearLayout totalItem = createStatItem("TOTAL", StatType.TOTAL_TIME);
        totalTimeView = totalItem.findViewWithTag("value");
        statsLayout.addView(totalItem);

        secondDivider = createDivider();
        statsLayout.addView(secondDivider);

        LinearLayout travelItem = createStatItem("TRAVEL", StatType.TRAVEL_TIME);
        travelTimeView = travelItem.findViewWithTag("value");
        statsLayout.addView(travelItem);

        thirdDivider = createDivider();
        statsLayout.addView(thirdDivider);

        // The stopped and ascent cells are kept as fields because setStopHidden, setExpanded and
        // updateAscentVisibility toggle their visibility.
        stopTimeItem = createStatItem("STOPPED", StatType.STOP_TIME);
        stopTimeView = stopTimeItem.findViewWithTag("value");
        statsLayout.addView(stopTimeItem);

        ascentItem = createStatItem(context.getString(ResourceIds2.ascent_label), StatType.ASCENT);
        ascentView = ascentItem.findViewWithTag("value");
        statsLayout.addView(ascentItem);

        rootLayout.addView(statsLayout);

        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        DisplayUtils.attachPressFeedback(rootLayout);
        // The listener field is read at click time, so a listener set with setListener after
        // construction is still called.
        rootLayout.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick();
            }
        });

        // This sets every child that is not a LinearLayout to GONE. That hides the three dividers
        // and leaves only the stat cells in the row.
        hideStatViews();

        // When expanded, the stopped cell is shown whatever stopHidden says. When collapsed, it is
        // hidden only if stopHidden is set.
        if (expanded) {
            DisplayUtils.configureLinearLayout(statsLayout, true);
            if (stopTimeItem != null) {
                stopTimeItem.setVisibility(View.VISIBLE);
            }
        } else if (stopHidden && stopTimeItem != null) {
            stopTimeItem.setVisibility(View.GONE);
        }
        updateAscentVisibility();
        updateValues();
    }

    private View createDivider() {
        View divider = new View(context);
        // Each divider is 1px wide, and its height and margins shrink in portrait: 35 and 6 scaled
        // px instead of 50 and 12.
        int dividerHeight = DisplayUtils.getScaledPx(portrait ? 35 : 50);
        int dividerMargin = DisplayUtils.getScaledPx(portrait ? 6 : 12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                1, dividerHeight);
        params.setMargins(0, dividerMargin, 0, dividerMargin);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(dividerColor);
        return divider;
    }

    /**
     * Each cell has width 0 with weight 1, so the visible cells split the row width equally; a
     * GONE cell takes no share. The value line has height 0 with weight 1 and fills the height
     * left over after the icon and label. That height is the one fitTextSizes fits against.
     */
    public final LinearLayout createStatItem(String label, StatType type) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        int hPad = portrait ? DisplayUtils.getScaledPx(2) : DisplayUtils.getScaledPx(4);
        int vPad = portrait ? DisplayUtils.getScaledPx(2) : DisplayUtils.getScaledPx(4);
        item.setPadding(hPad, vPad, hPad, vPad);

        FrameLayout iconFrame = new FrameLayout(context);
        iconFrame.setTag("icon_container");
        int iconSize = portrait ? DisplayUtils.getScaledPx(24) : DisplayUtils.getScaledPx(32);
        iconFrame.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(createIcon(type));
        icon.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        iconFrame.addView(icon);
        item.addView(iconFrame);

        TextView value = new TextView(context);
        value.setTag("value");
        // Until updateValues runs, each value shows "--".
        value.setText("--");
        value.setTextColor(textColor);
        Typeface tf = getTypeface();
        value.setTypeface(tf);
        FontLoader.applyTextFlags(value);
        value.setGravity(Gravity.CENTER);
        value.setMaxLines(1);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        valueParams.setMargins(0, DisplayUtils.getScaledPx(portrait ? 2 : 4), 0, 0);
        value.setLayoutParams(valueParams);
        item.addView(value);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(labelColor);
        // The single-argument setTextSize reads its value as sp, so the label scales with the
        // scaled 14 and with the user's font setting, unlike the value lines, which are sized in
        // raw px.
        labelView.setTextSize(DisplayUtils.applyScale(14f));
        labelView.setTypeface(getTypeface());
        FontLoader.applyTextFlags(labelView);
        labelView.setGravity(Gravity.CENTER);
        item.addView(labelView);

        return item;
    }

    /**
     * Draws the icon in accentColor on a square bitmap 32 scaled px wide, with every coordinate a
     * fraction of size so the shape scales. For example, at size 64 the DISTANCE polyline runs
     * (12.8,51.2) → (25.6,25.6) → (38.4,38.4) → (51.2,12.8). The color is baked into the bitmap,
     * so only a rebuild can recolor it.
     */
    public final Drawable createIcon(StatType type) {
        int size = DisplayUtils.getScaledPx(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        switch (type) {
            case DISTANCE:
                Path path = new Path();
                path.moveTo(size * 0.2f, size * 0.8f);
                path.lineTo(size * 0.4f, size * 0.4f);
                path.lineTo(size * 0.6f, size * 0.6f);
                path.lineTo(size * 0.8f, size * 0.2f);
                canvas.drawPath(path, paint);
                // The polyline is stroked first, then the style switches to fill so the two end
                // points become solid dots.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(size * 0.2f, size * 0.8f, DisplayUtils.getScaledPx(3), paint);
                canvas.drawCircle(size * 0.8f, size * 0.2f, DisplayUtils.getScaledPx(3), paint);
                break;
            case TOTAL_TIME:
                float center = size / 2f;
                float radius = size * 0.35f;
                canvas.drawCircle(center, center, radius, paint);
                // The clock hands both start at the center: one points up at 0.6 of the radius and
                // one points down-right.
                canvas.drawLine(center, center, center, center - radius * 0.6f, paint);
                canvas.drawLine(center, center, center + radius * 0.4f, center + radius * 0.2f, paint);
                break;
            case TRAVEL_TIME:
                float mx = size / 2f;
                float my = size / 2f;
                float r = size * 0.3f;
                // The clock face is shifted 5% to the right to leave room for three short motion
                // lines on its left.
                canvas.drawCircle(mx + size * 0.05f, my, r, paint);
                canvas.drawLine(mx + size * 0.05f, my, mx + size * 0.05f, my - r * 0.6f, paint);
                canvas.drawLine(size * 0.15f, size * 0.3f, size * 0.25f, size * 0.3f, paint);
                canvas.drawLine(size * 0.1f, size * 0.5f, size * 0.22f, size * 0.5f, paint);
                canvas.drawLine(size * 0.15f, size * 0.7f, size * 0.25f, size * 0.7f, paint);
                break;
            case STOP_TIME:
                paint.setStyle(Paint.Style.FILL);
                float barW = size * 0.15f;
                float barH = size * 0.5f;
                // barY centers the bars vertically. At size 64, barH is 32, so the bars span y 16
                // to 48, with left edges at x 16 and 38.4.
                float barY = (size - barH) / 2f;
                canvas.drawRoundRect(size * 0.25f, barY, size * 0.25f + barW, barY + barH,
                        DisplayUtils.getScaledPx(2), DisplayUtils.getScaledPx(2), paint);
                canvas.drawRoundRect(size * 0.6f, barY, size * 0.6f + barW, barY + barH,
                        DisplayUtils.getScaledPx(2), DisplayUtils.getScaledPx(2), paint);
                break;
            case ASCENT:
                Path mountain = new Path();
                mountain.moveTo(size * 0.12f, size * 0.82f);
                mountain.lineTo(size * 0.42f, size * 0.38f);
                mountain.lineTo(size * 0.58f, size * 0.60f);
                mountain.lineTo(size * 0.68f, size * 0.48f);
                mountain.lineTo(size * 0.88f, size * 0.82f);
                canvas.drawPath(mountain, paint);
                // The vertical line at x = 0.78 size, with two short strokes meeting at its top,
                // forms an upward arrow beside the peaks.
                canvas.drawLine(size * 0.78f, size * 0.36f, size * 0.78f, size * 0.12f, paint);
                canvas.drawLine(size * 0.78f, size * 0.12f, size * 0.70f, size * 0.20f, paint);
                canvas.drawLine(size * 0.78f, size * 0.12f, size * 0.86f, size * 0.20f, paint);
                break;
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private void hideStatViews() {
        if (statsLayout == null) {
            return;
        }
        for (int i = 0; i < statsLayout.getChildCount(); i++) {
            View child = statsLayout.getChildAt(i);
            if (child != null && !(child instanceof LinearLayout)) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The meters are turned into thousands before formatting, so 2500 becomes 2.5 for
     * UnitUtils.formatDistance.
     */
    private String formatDistance(float meters) {
        return UnitUtils.formatDistance(meters / 1000f);
    }

    /**
     * Zero or negative input shows "--:--". For example, 3,725,000 ms is 3725 s, which gives 1 h,
     * 2 min and 5 s and shows as "1:02:05", while 125,000 ms shows as "2:05". Locale.US keeps the
     * digits ASCII whatever the device locale is.
     */
    private String formatTime(long millis) {
        if (millis <= 0) {
            return "--:--";
        }
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Each view is null-checked before use, then the size is refitted because the new strings may
     * be wider or narrower than the old ones.
     */
    private void updateValues() {
        if (distanceView != null) {
            distanceView.setText(formatDistance(distance));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatTime(totalTime));
        }
        if (travelTimeView != null) {
            travelTimeView.setText(formatTime(travelTime));
        }
        if (stopTimeView != null) {
            stopTimeView.setText(formatTime(stopTime));
        }
        if (ascentView != null) {
            ascentView.setText(UnitUtils.formatAltitude(ascent));
        }
        fitTextSizes();
    }

    /**
     * For each visible, measured, non-empty value line, DisplayUtils.fitTextSize sizes textPaint
     * to 94% of the width and to a height of min(44 scaled px, 92% of the height), with a floor of
     * 13 scaled px. The smallest of these becomes the common size. For example, a 40px-tall view
     * caps at 36.8px unless the 44px cap is smaller.
     */
    public final void fitTextSizes() {
        TextView[] tvs = {distanceView, totalTimeView, travelTimeView, stopTimeView, ascentView};
        Typeface tf = getTypeface();
        textPaint.setTypeface(tf);
        float maxSizeCap = DisplayUtils.getScaledPx(44);
        float minSize = DisplayUtils.getScaledPx(13);
        float minCommon = Float.MAX_VALUE;
        String sample = buildInfoText();

        int hash = 1;
        for (TextView tv : tvs) {
            if (tv == null) {
                continue;
            }
            View cell = (View) tv.getParent();
            // A cell hidden with GONE has no sensible size, so it must not drag the shared size
            // down.
            if (cell != null && cell.getVisibility() != View.VISIBLE) {
                continue;
            }
            int w = tv.getWidth();
            int h = tv.getHeight();
            CharSequence txt = tv.getText();
            if (w <= 0 || h <= 0 || txt == null || txt.length() == 0) {
                continue;
            }
            // The hash folds in the width and height of every view that was measured, so any
            // resize or change in cell visibility gives a new value.
            hash = 31 * hash + w;
            hash = 31 * hash + h;
            float maxH = Math.min(maxSizeCap, h * 0.92f);
            DisplayUtils.fitTextSize(textPaint, txt.toString(), w * 0.94f, maxH, minSize);
            minCommon = Math.min(minCommon, textPaint.getTextSize());
            if (tv == distanceView) {
                // Also fit a wide sample so the distance value has room for four digits plus unit
                DisplayUtils.fitTextSize(textPaint, sample, w * 0.94f, maxH, minSize);
                minCommon = Math.min(minCommon, textPaint.getTextSize());
            }
        }

        // If no view has been measured yet, nothing is applied and the current sizes stay.
        if (minCommon == Float.MAX_VALUE) {
            return;
        }

        // After a layout change, the running minimum is cleared so the text can grow back.
        // Otherwise it only ever shrinks, which stops the size from jumping as digit counts change
        // from update to update.
        if (hash != layoutHash) {
            layoutHash = hash;
            fitTextSize = Float.MAX_VALUE;
        }

        fitTextSize = Math.min(fitTextSize, minCommon);

        // A change smaller than half a pixel is skipped, which avoids a needless setTextSize and
        // relayout.
        if (Math.abs(fitTextSize - appliedTextSize) < 0.5f) {
            return;
        }
        appliedTextSize = fitTextSize;
        // Hidden views are sized too, so a cell that is shown later already matches the rest.
        for (TextView tv : tvs) {
            if (tv != null) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, appliedTextSize);
            }
        }
    }

    /**
     * Returns four eights, a space and the current distance unit from UnitUtils, as a wide sample
     * distance reading.
     */
    public final String buildInfoText() {
        StringBuilder sb = new StringBuilder();
        sb.append("8888");
        sb.append(" ").append(UnitUtils.getInstance().getDistanceUnit());
        return sb.toString();
    }

    private Typeface getTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    public final void updateAscentVisibility() {
        if (ascentItem == null) {
            return;
        }
        // Ascent shows whenever the row is expanded. Otherwise it shows only when the stopped cell
        // is shown and the layout is landscape.
        boolean showAscent = expanded || (!stopHidden && !portrait);
        ascentItem.setVisibility(showAscent ? View.VISIBLE : View.GONE);
    }

    public View getView() {
        return rootLayout;
    }

    public void postUpdate() {
        // This refreshes the text from the stored fields without changing them. The work runs
        // later on the main looper, so it can be requested from any thread.
        handler.post(this::updateValues);
    }

    @Override
    public void reset() {
        // This rebuilds the whole tree with fresh colors, typeface and click handler, and keeps
        // the stat fields and flags.
        buildLayout();
        updateValues();
    }

    public void setStopHidden(boolean hidden) {
        if (stopHidden == hidden) {
            return;
        }
        stopHidden = hidden;
        // While expanded, only the flag is recorded; setExpanded(false) later reads stopHidden to
        // decide whether the stopped cell shows.
        if (expanded) {
            return;
        }
        int visibility = hidden ? View.GONE : View.VISIBLE;
        if (stopTimeItem != null) {
            stopTimeItem.setVisibility(visibility);
        }
        updateAscentVisibility();
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        // DisplayUtils.configureLinearLayout receives the new state, then the cell visibilities
        // are recomputed from expanded and stopHidden, and the dividers are hidden again.
        DisplayUtils.configureLinearLayout(statsLayout, expanded);
        if (stopTimeItem != null) {
            stopTimeItem.setVisibility(expanded || !stopHidden ? View.VISIBLE : View.GONE);
        }
        updateAscentVisibility();
        hideStatViews();
    }

    /**
     * The stat type chooses which shape createIcon draws; getAll returns a new array in
     * declaration order on each call.
     */
    public enum StatType {
        DISTANCE, TOTAL_TIME, TRAVEL_TIME, STOP_TIME, ASCENT;

        public static StatType[] getAll() {
            return new StatType[]{DISTANCE, TOTAL_TIME, TRAVEL_TIME, STOP_TIME, ASCENT};
        }
    }

    /**
     * The fields are written on the caller's thread and the formatting is posted, so each call
     * queues one update, and that update reads whatever fields are current when it runs.
     */
    public void setValues(float distanceMeters, long totalMillis, long travelMillis,
                          long stopMillis, float ascentMeters) {
        this.distance = distanceMeters;
        this.totalTime = totalMillis;
        this.travelTime = travelMillis;
        this.stopTime = stopMillis;
        this.ascent = ascentMeters;
        handler.post(this::updateValues);
    }
}
