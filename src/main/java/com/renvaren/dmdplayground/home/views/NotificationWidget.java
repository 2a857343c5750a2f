/*
 * Builds a rounded panel that shows up to three notification cards side by side, or one tappable
 * prompt when notification access is off. The notification list, the access flag and the
 * highlighted and hidden flags live in fields, and changing them through the setters usually
 * throws away every child view and rebuilds it in rebuildItems instead of updating views in place.
 * Colors are copied from ThemeManager into fields by loadColors, at construction and again in
 * reset, so a theme change only shows after reset. Taps go to an optional Listener. Icons are
 * sampled at 16x16 to decide whether to invert them for contrast with the current theme.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationWidget implements Lifecycle {
    /**
     * Callbacks for taps, either on a filled card or on the prompt shown when access is disabled;
     * the placeholder slots have no click handler.
     */
    public interface Listener {
        void onItemClick(NotificationItem item);

        void onEnableClick();
    }

    public final Context context;
    public final FrameLayout rootLayout;
    public final LinearLayout itemsLayout;

    /**
     * Filled in by loadColors and read each time views are built, so these values are only
     * refreshed through loadColors.
     */
    public int accentColor;
    public int titleColor;
    public int bodyColor;
    public int emptyTextColor;
    public int cardColor;
    public int cardBackgroundColor;
    /**
     * Top and bottom colors of the card gradient, used only when ThemeManager.isDark() is false.
     */
    public static final int[] gradientColors = new int[]{0xFF1B2334, 0xFF141A27};
    public int cardStrokeColor;
    public int iconPlaceholderColor;

    /**
     * Only the first three entries are ever shown. The list given to setNotifications is stored as
     * is, not copied.
     */
    public List<NotificationItem> notifications = new ArrayList<>();
    public Listener listener;
    /**
     * Defaults to true, so the constructor's first rebuild shows three empty placeholder slots
     * instead of the enable prompt.
     */
    public boolean accessEnabled = true;
    public boolean highlighted = false;
    public boolean hidden = false;

    public NotificationWidget(Context context) {
        this.context = context;
        // Runs before the background is created because the background reads cardBackgroundColor.
        loadColors();
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cardBackgroundColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        rootLayout.setBackground(bg);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemsLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int p = DisplayUtils.getScaledPx(6);
        itemsLayout.setPadding(p, p, p, p);
        rootLayout.addView(itemsLayout);

        // The list is still empty at this point, so every slot is built as a "No notification"
        // placeholder.
        rebuildItems();
    }

    private void loadColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        titleColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        bodyColor = ThemeManager.resolveColor(0xFFB8C2D4, ThemeManager.getSecondaryTextColor());
        emptyTextColor = ThemeManager.resolveColor(0xFF6A7488, ThemeManager.getHintColor());
        cardColor = ThemeManager.getCardColor();
        cardBackgroundColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        cardStrokeColor = ThemeManager.resolveColor(0xFF2A3142, ThemeManager.getOverlayColor());
        iconPlaceholderColor = ThemeManager.resolveColor(0xFF3A4256, ThemeManager.getDividerColor());
    }

    /**
     * Removes all children and recreates them from the current fields. When access is off it shows
     * a single full-size prompt. Otherwise it always builds exactly three slots and uses a
     * placeholder (a null item) for any missing notification: with one notification you get one
     * card and two placeholders.
     */
    private void rebuildItems() {
        itemsLayout.removeAllViews();
        if (!accessEnabled) {
            TextView enable = new TextView(context);
            enable.setText("Tap to enable notification access");
            enable.setTextColor(accentColor);
            enable.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16f));
            enable.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(enable);
            enable.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            enable.setLayoutParams(params);
            enable.setClickable(true);
            DisplayUtils.attachPressFeedback(enable);
            enable.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEnableClick();
                }
            });
            itemsLayout.addView(enable);
        } else {
            // Cards are compact only while the widget is highlighted and not hidden. This is why
            // setHighlighted skips rebuilding while hidden.
            boolean compactCards = highlighted && !hidden;
            for (int i = 0; i < 3; i++) {
                NotificationItem item = i < notifications.size() ? notifications.get(i) : null;
                itemsLayout.addView(createItemView(item, i, compactCards));
            }
        }
        // Applied after the children are added, for both branches, with the current hidden flag.
        DisplayUtils.configureLinearLayout(itemsLayout, hidden);
    }

    /**
     * Returns one weighted slot. A null item gives a centered "No notification" placeholder.
     * Otherwise it builds, top to bottom, the icon, a one-line title, then either the body or a
     * spacer, and finally the relative time. Compact mode shrinks padding, icon and title and
     * leaves the body out.
     */
    public final View createItemView(NotificationItem item, int position, boolean compact) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the three slots share the row width equally, whatever
        // their content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(2),
                DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(2));
        container.setLayoutParams(params);
        int padX = DisplayUtils.getScaledPx(compact ? 10 : 13);
        int padTop = DisplayUtils.getScaledPx(compact ? 8 : 10);
        container.setPadding(padX, padTop, padX, DisplayUtils.getScaledPx(compact ? 7 : 9));

        // The placeholder returns early, without a click listener or press feedback, so empty
        // slots can't be tapped.
        if (item == null) {
            GradientDrawable placeholder = new GradientDrawable();
            // Combines a fixed alpha with the theme's on-surface color; this assumes
            // getOnSurfaceColorNoAlpha returns no alpha bits of its own.
            placeholder.setColor(0x18000000 | ThemeManager.getOnSurfaceColorNoAlpha());
            placeholder.setCornerRadius(DisplayUtils.getScaledPx(12));
            placeholder.setStroke(DisplayUtils.getScaledPx(1), ThemeManager.resolveColor(0x14FFFFFF, ThemeManager.getDisabledColor()));
            container.setBackground(placeholder);
            container.setGravity(Gravity.CENTER);
            TextView text = new TextView(context);
            text.setText("No notification");
            text.setTextColor(emptyTextColor);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
            text.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(text);
            container.addView(text);
            return container;
        }

        GradientDrawable background = ThemeManager.isDark()
                ? new GradientDrawable()
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        // In a dark theme a flat card color replaces the gradient.
        if (ThemeManager.isDark()) {
            background.setColor(cardColor);
        }
        background.setCornerRadius(DisplayUtils.getScaledPx(12));
        background.setStroke(DisplayUtils.getScaledPx(1), cardStrokeColor);
        container.setBackground(background);
        container.setClickable(true);
        DisplayUtils.attachPressFeedback(container);
        container.setOnClickListener(v -> {
            if (listener != null) {
                // The lambda captures the item this view was built for, so a tap reports that item
                // even if the list is replaced later.
                listener.onItemClick(item);
            }
        });

        String body = item.body == null ? "" : item.body;
        // If the body is null or empty, or the card is compact, the weighted spacer takes the
        // body's place, so the time still sits at the bottom of the card.
        boolean showBody = !body.isEmpty() && !compact;

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(item.icon != null ? item.icon : createPlaceholderIcon());
        // Only real icons are checked for contrast; the placeholder oval is never inverted. A dark
        // icon on a light theme, or a light icon on a dark theme, is inverted. Icons that fall in
        // between are left as they are.
        if (item.icon != null) {
            if (!ThemeManager.isDark() && isMostlyDark(item.icon)) {
                icon.setColorFilter(new ColorMatrixColorFilter(createInvertMatrix()));
            } else if (ThemeManager.isDark() && isMostlyLight(item.icon)) {
                icon.setColorFilter(new ColorMatrixColorFilter(createInvertMatrix()));
            }
        }
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconSize = DisplayUtils.getScaledPx(compact ? 24 : 30);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.bottomMargin = DisplayUtils.getScaledPx(compact ? 5 : 7);
        icon.setLayoutParams(iconParams);
        container.addView(icon);

        TextView title = new TextView(context);
        // A null or empty title shows as "Notification".
        title.setText(item.title == null || item.title.isEmpty() ? "Notification" : item.title);
        title.setTextColor(titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(compact ? 16f : 18f));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(DisplayUtils.getScaledPx(1), 1.0f);
        title.setGravity(Gravity.START);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(title);

        if (showBody) {
            TextView bodyView = new TextView(context);
            bodyView.setText(body);
            bodyView.setTextColor(bodyColor);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(17f));
            bodyView.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(bodyView);
            bodyView.setMaxLines(3);
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
            bodyView.setLineSpacing(DisplayUtils.getScaledPx(2), 1.0f);
            bodyView.setGravity(Gravity.TOP | Gravity.START);
            // Zero height with weight 1 lets the body fill whatever height the icon, title and
            // time leave over.
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            bodyParams.topMargin = DisplayUtils.getScaledPx(4);
            bodyView.setLayoutParams(bodyParams);
            // Shrink the body to the number of lines that fit the available height
            ViewTreeObserver.OnPreDrawListener fitLines = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Example: a height of 100 px and a line height of 40 px give 100/40 = 2
                    // lines. The result is clamped to between 1 and 3, so a body shorter than one
                    // line still gets one line.
                    int height = bodyView.getHeight();
                    int lineHeight = bodyView.getLineHeight();
                    if (lineHeight > 0 && height > 0) {
                        int fittingLines = Math.max(1, Math.min(3, height / lineHeight));
                        if (bodyView.getMaxLines() != fittingLines) {
                            bodyView.setMaxLines(fittingLines);
                            // Returning false cancels this frame so the text is laid out again
                            // with the new line limit before it is drawn. The next pass finds the
                            // values equal and falls through.
                            return false;
                        }
                        // The listener removes itself once the line count is stable. Attaching the
                        // view again adds it back, so the body is refitted after each re-attach.
                        bodyView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            };
            // Registered on the window's observer while attached, and taken off it on detach.
            bodyView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnPreDrawListener(fitLines);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnPreDrawListener(fitLines);
                }
            });
            container.addView(bodyView);
        } else {
            View expand = new View(context);
            expand.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            container.addView(expand);
        }

        TextView time = new TextView(context);
        time.setText(formatRelativeTime(item.timestamp));
        time.setTextColor(accentColor);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
        time.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(time);
        time.setSingleLine(true);
        time.setGravity(Gravity.END);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeParams.topMargin = DisplayUtils.getScaledPx(4);
        time.setLayoutParams(timeParams);
        container.addView(time);
        return container;
    }

    /**
     * A plain oval in iconPlaceholderColor, used when a notification has no icon.
     */
    public final Drawable createPlaceholderIcon() {
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        icon.setColor(iconPlaceholderColor);
        return icon;
    }

    /**
     * Example: a timestamp 90 minutes ago gives 90 minutes, then 1 hour, so "1h". One 30 seconds
     * ago gives "now", and so does any future timestamp, because the difference is negative. Zero
     * or negative timestamps give an empty string. From 24 hours on, the month and day are shown
     * in the default locale's format.
     */
    public static String formatRelativeTime(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        long diffMinutes = (System.currentTimeMillis() - timestamp) / 60000L;
        if (diffMinutes < 1) {
            return "now";
        }
        if (diffMinutes < 60) {
            return diffMinutes + "m";
        }
        long diffHours = diffMinutes / 60L;
        if (diffHours < 24) {
            return diffHours + "h";
        }
        return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Each color channel becomes 255 minus itself and alpha is kept. For example, red 200 becomes
     * 55.
     */
    public static ColorMatrix createInvertMatrix() {
        return new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
        });
    }

    /**
     * Draws the drawable into a 16x16 bitmap and skips any pixel with alpha below 40. A pixel
     * counts as dark when the average of its red, green and blue is below 50. Example: with 200
     * visible pixels, 141 dark pixels give true (more than 140). A bitmap with no visible pixels
     * gives false. Any exception also gives false.
     */
    public static boolean isMostlyDark(Drawable drawable) {
        try {
            final int size = 16;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // This changes the drawable's own bounds, which an ImageView displaying the same
            // drawable also uses.
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            int darkPixels = 0;
            int sampled = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int argb = bitmap.getPixel(x, y);
                    if (Color.alpha(argb) < 40) {
                        continue;
                    }
                    sampled++;
                    int luminance = (Color.red(argb) + Color.green(argb) + Color.blue(argb)) / 3;
                    if (luminance < 50) {
                        darkPixels++;
                    }
                }
            }
            // Recycled here, before returning. If an exception is thrown earlier, the bitmap is
            // not recycled.
            bitmap.recycle();
            return sampled > 0 && darkPixels > sampled * 0.7;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mirrors isMostlyDark, but counts pixels whose channel average is above 205, with the same
     * 70% threshold and the same alpha cut-off of 40.
     */
    public static boolean isMostlyLight(Drawable drawable) {
        try {
            final int size = 16;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            int lightPixels = 0;
            int sampled = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int argb = bitmap.getPixel(x, y);
                    if (Color.alpha(argb) < 40) {
                        continue;
                    }
                    sampled++;
                    int luminance = (Color.red(argb) + Color.green(argb) + Color.blue(argb)) / 3;
                    if (luminance > 205) {
                        lightPixels++;
                    }
                }
            }
            bitmap.recycle();
            return sampled > 0 && lightPixels > sampled * 0.7;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public View getRootView() {
        return rootLayout;
    }

    @Override
    public void reset() {
        loadColors();
        GradientDrawable background = new GradientDrawable();
        background.setColor(cardBackgroundColor);
        background.setCornerRadius(DisplayUtils.getScaledPx(12));
        rootLayout.setBackground(background);
        rebuildItems();
    }

    /**
     * Enables compact cards; takes effect while the widget is not hidden.
     */
    public void setHighlighted(boolean highlighted) {
        // Returns early when nothing changed, which avoids recreating all views.
        if (this.highlighted == highlighted) {
            return;
        }
        this.highlighted = highlighted;
        // While hidden the new value is only stored. setHidden(false) rebuilds later and applies
        // it then.
        if (!hidden) {
            rebuildItems();
        }
    }

    /**
     * Not followed by a rebuild, because the click lambdas read the listener field when a tap
     * happens.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNotifications(List<NotificationItem> items) {
        // A null list becomes a new empty list, so the widget shows three placeholders. The view
        // is always rebuilt, even when the same list is passed again.
        notifications = items == null ? new ArrayList<>() : items;
        rebuildItems();
    }

    /**
     * Switches between the single enable prompt and the three card slots.
     */
    public void setAccessEnabled(boolean enabled) {
        if (accessEnabled == enabled) {
            return;
        }
        accessEnabled = enabled;
        rebuildItems();
    }

    /**
     * Rebuilds because hiding affects both the compact-card choice and the configureLinearLayout
     * call.
     */
    public void setHidden(boolean hidden) {
        if (this.hidden == hidden) {
            return;
        }
        this.hidden = hidden;
        rebuildItems();
    }
}
