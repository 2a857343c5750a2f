package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and styles the app's action buttons.
 *
 * <ul>
 *   <li>a button's COLOR marks its action (one of the {@code COLOR_*}
 *       palette constants, or any other 0xAARRGGBB color),
 *   <li>every button has the same chrome — a transparent rounded pad
 *       with a 2dp stroke in its action color and the color also as
 *       the label text,
 *   <li>{@link #setColor} restyles a live button in place.
 * </ul>
 *
 * All tracked live buttons re-tint themselves when the palette changes
 * ({@link #applyTheme()}).
 */
public final class StandardButton implements Themeable {

    /**
     * The single instance for callers that need a Themeable; all button state is held in static
     * fields, so this object carries none.
     */
    public static final StandardButton INSTANCE = new StandardButton();

    private StandardButton() {
    }

    /** Action palette — pass one of these as a button's color. */
    public static final int COLOR_DANGER = 0xFFE53935;
    public static final int COLOR_PRIMARY = 0xFF00B4FF;
    public static final int COLOR_SUCCESS = 0xFF4CAF50;
    public static final int COLOR_WARNING = 0xFFFFD700;
    public static final int COLOR_INFO = 0xFFFF8C00;
    public static final int COLOR_NEUTRAL = 0xB3FFFFFF;

    /** Minimum touch height for a full-width button, in dp. */
    public static final int MIN_HEIGHT_DP = 52;

    /**
     * Converts 52dp with the unscaled conversion, unlike the dp() helper that the padding, stroke
     * and corners use.
     */
    public static int minHeightPx() { return DisplayUtils.getInstance().dpToPxRaw(MIN_HEIGHT_DP); }

    /**
     * Maps a palette color to the CURRENT theme:
     * {@link #COLOR_PRIMARY} becomes the theme's accent text,
     * {@link #COLOR_SUCCESS} its ok color, {@link #COLOR_DANGER} and
     * {@link #COLOR_WARNING} its danger and warn colors,
     * {@link #COLOR_NEUTRAL} its secondary text and white its primary
     * text. Any other color is returned unchanged. The palette
     * constants remain the key stored by {@link #setColor} and reused
     * in {@link #applyTheme()}.
     */
    private static int themed(final int color) {
        // Matches the exact ARGB value, alpha included, so a near-palette color such as 0x80FFFFFF
        // is returned unchanged. Case labels must stay distinct, so a new palette constant may not
        // equal another constant or 0xFFFFFFFF.
        switch (color) {
            case COLOR_PRIMARY: return AppTheme.dyn(COLOR_PRIMARY, AppTheme.accentText());
            case COLOR_DANGER: return AppTheme.dyn(COLOR_DANGER, AppTheme.danger());
            case COLOR_WARNING: return AppTheme.dyn(COLOR_WARNING, AppTheme.warn());
            case COLOR_SUCCESS: return AppTheme.dyn(COLOR_SUCCESS, AppTheme.ok());
            case COLOR_NEUTRAL: return AppTheme.dyn(COLOR_NEUTRAL, AppTheme.textSecondary());
            case 0xFFFFFFFF: return AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
            default: return color;
        }
    }

    /**
     * A live button: the view plus the palette color it was built
     * from (needed to re-tint when the theme changes — the palette is
     * referenced through themed() AT APPLY TIME).
     */
    private static final class Tracked {
        /**
         * Weak, so tracking never keeps a discarded view alive; dead entries are purged lazily by
         * track, setColor and applyTheme.
         */
        final WeakReference<TextView> ref;
        final int sourceColor;

        Tracked(final TextView view, final int sourceColor) {
            this.ref = new WeakReference<>(view);
            this.sourceColor = sourceColor;
        }
    }

    /**
     * Every access locks this list itself. applyTheme takes this lock and then FILLED_BUTTONS's
     * lock, and no code takes them in the reverse order.
     */
    private static final List<Tracked> LIVE_BUTTONS = new ArrayList<>();

    /**
     * Buttons styled SOLID (via {@link #setFilled}). A theme change
     * re-fills these instead of resetting them to the outline chrome.
     */
    private static final List<WeakReference<TextView>> FILLED_BUTTONS = new ArrayList<>();

    /**
     * Creates an action button: a full-width block with the action
     * color as a 2dp outline, the color as the label, a rounded
     * corner and 16sp bold single-line text.
     *
     * @param context      themed context
     * @param text         button label
     * @param color        action color (COLOR_* or any 0xAARRGGBB)
     * @param clickAction  click handler, or {@code null} to set later
     * @return the styled, clickable button
     */
    public static TextView create(final Context context,
                                  final CharSequence text,
                                  final int color,
                                  final View.OnClickListener clickAction) {
        final TextView button = new TextView(context);
        button.setText(text);
        button.setAllCaps(true);
        button.setTextSize(DisplayUtils.applyScale(16.0F));
        button.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(1);
        button.setPadding(dp(16), dp(14), dp(16), dp(14));
        // The palette color, not the resolved one, is what track stores, so a later theme change
        // resolves it again.
        applyChrome(button, color);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Same minimum height for every button
        button.setMinHeight(minHeightPx());
        button.setClickable(true);
        button.setFocusable(true);
        DisplayUtils.attachPressFeedback(button);
        if (clickAction != null) button.setOnClickListener(clickAction);
        // Every created button is tracked, even one with no listener yet; only dead entries are
        // purged here, not other entries for the same view.
        track(button, color);
        return button;
    }

    /**
     * The chrome contract in one place, applied at creation and on
     * every color change: 2dp stroke + label in the action color,
     * transparent pad, 12dp corner radius.
     */
    private static void applyChrome(final TextView button, final int color) {
        // Resolved once so the stroke and the label get the identical color.
        final int resolved = themed(color);
        button.setTextColor(resolved);
        final GradientDrawable chrome = new GradientDrawable();
        chrome.setColor(Color.TRANSPARENT);
        chrome.setStroke(dp(2), resolved);
        chrome.setCornerRadius(dp(12));
        button.setBackground(chrome);
    }

    /**
     * Styles a button as a solid block — a filled rectangle in the
     * action color with white text. Registers the button as FILLED so
     * {@link #applyTheme()} keeps the fill instead of resetting it to
     * a chrome outline.
     */
    public static void setFilled(final TextView button,
                                 final int color) {
        // On a theme change applyTheme re-fills with the color recorded by create or setColor, not
        // this argument. A button never passed to create or setColor is not tracked, so it is not
        // re-filled.
        final int resolved = themed(color);
        final GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setCornerRadius(dp(12));
        fill.setColor(resolved);
        button.setBackground(fill);
        // Plain white, not passed through themed(), so the label stays white under every theme.
        button.setTextColor(Color.WHITE);
        // Entries are not removed here when the style changes. A later setColor restores the
        // outline, but the next applyTheme fills the button again.
        synchronized (FILLED_BUTTONS) {
            FILLED_BUTTONS.add(new WeakReference<>(button));
        }
    }

    /**
     * Gives a button full-width layout parameters with the given
     * margins (in dp).
     *
     * @return the button, for inline chaining
     */
    public static View wrapInRow(final View button,
                                 final int marginLeftDp,
                                 final int marginTopDp,
                                 final int marginRightDp,
                                 final int marginBottomDp) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(marginLeftDp), dp(marginTopDp),
                dp(marginRightDp), dp(marginBottomDp));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Swaps a button's background between the outline chrome and a
     * highlighted look: a translucent fill in the color with a 3dp
     * stroke. Not tracked, so a theme change does not restore it.
     */
    public static void setHighlighted(final View button,
                                      final int color,
                                      final boolean highlighted) {
        final int resolved = themed(color);
        final GradientDrawable chrome = new GradientDrawable();
        chrome.setShape(GradientDrawable.RECTANGLE);
        chrome.setCornerRadius(dp(12));
        if (highlighted) {
            // Color at about 20% alpha
            chrome.setColor((resolved & 0x00FFFFFF) | 0x33000000);
            chrome.setStroke(dp(3), resolved);
        } else {
            chrome.setColor(Color.TRANSPARENT);
            chrome.setStroke(dp(2), resolved);
        }
        button.setBackground(chrome);
    }

    /**
     * Recolors a button in place, preserving its listener and text,
     * and tracks it with the new color (replacing any earlier entry
     * for it), since theme re-application reuses that color as the
     * lookup key.
     */
    public static void setColor(final TextView button, final int color) {
        applyChrome(button, color);
        synchronized (LIVE_BUTTONS) {
            // Drops dead entries and any earlier entry for this exact view (identity comparison),
            // leaving one entry per view after the add.
            for (final Iterator<Tracked> iterator = LIVE_BUTTONS.iterator(); iterator.hasNext(); ) {
                final TextView live = iterator.next().ref.get();
                if (live == null || live == button) iterator.remove();
            }
            LIVE_BUTTONS.add(new Tracked(button, color));
        }
    }

    /**
     * Purges only collected views; it does not look for an existing entry for this button.
     */
    private static void track(final TextView button, final int color) {
        synchronized (LIVE_BUTTONS) {
            for (final Iterator<Tracked> iterator = LIVE_BUTTONS.iterator(); iterator.hasNext(); ) {
                if (iterator.next().ref.get() == null) iterator.remove();
            }
            LIVE_BUTTONS.add(new Tracked(button, color));
        }
    }

    @Override
    public void applyTheme() {
        synchronized (LIVE_BUTTONS) {
            for (final Iterator<Tracked> iterator = LIVE_BUTTONS.iterator(); iterator.hasNext(); ) {
                final Tracked tracked = iterator.next();
                final TextView button = tracked.ref.get();
                if (button == null) {
                    iterator.remove();
                    continue;
                }
                // Scans the whole filled list for each tracked button, also purging dead
                // references there.
                if (isFilled(button)) {
                    // Keep the solid block — re-tint only
                    setFilled(button, tracked.sourceColor);
                } else {
                    applyChrome(button, tracked.sourceColor);
                }
            }
        }
    }

    /** Whether this view is a tracked FILLED button (purges dead refs). */
    private static boolean isFilled(final TextView button) {
        synchronized (FILLED_BUTTONS) {
            boolean filled = false;
            for (final Iterator<WeakReference<TextView>> iterator = FILLED_BUTTONS.iterator(); iterator.hasNext(); ) {
                final TextView live = iterator.next().get();
                if (live == null) iterator.remove();
                else if (live == button) filled = true;
            }
            return filled;
        }
    }

    private static int dp(final int dp) { return DisplayUtils.getScaledPx(dp); }

}
