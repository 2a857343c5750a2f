/*
 * Styles TextViews as outlined or filled rounded buttons in theme-resolved colours, and remembers
 * styled views so reset can apply their styles again. Two shared static lists hold weak
 * references: tintedViews records each tracked view with its colour key, and weakViews marks the
 * views currently filled. applyFilled adds a view to weakViews and applyTint removes it, so reset
 * can reapply each tracked view's current style with freshly resolved colours. Each list is
 * guarded by synchronizing on the list itself, and cleared references are pruned whenever a list
 * is walked.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TintHelper implements Resettable {

    /**
     * reset reads only the static lists, so this shared instance behaves the same as any other.
     */
    public static final TintHelper INSTANCE = new TintHelper();

    public static final List tintedViews = new ArrayList();

    public static final List weakViews = new ArrayList();

    /**
     * Minimum height for makeTintButton; it uses dpToPxRaw, while the other sizes here go through
     * getScaledPx.
     */
    public static int getButtonHeight() {
        return DisplayUtils.getInstance().dpToPxRaw(52);
    }

    /**
     * The argument is a colour value used as a key. The six listed constants are resolved against
     * their theme counterpart, with the constant as fallback. Any other int comes back unchanged,
     * so resolveColor(0xFF123456) returns 0xFF123456.
     */
    public static int resolveColor(int resKey) {
        switch (resKey) {
            case 0xFF4CAF50: // green
                return ThemeManager.resolveColor(0xFF4CAF50, ThemeManager.getSelectedColor());
            case 0xFFE53935: // red
                return ThemeManager.resolveColor(0xFFE53935, ThemeManager.getRedColor());
            case 0xFF00B4FF: // blue
                return ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getBlueColor());
            case 0xFFFFD700: // gold
                return ThemeManager.resolveColor(0xFFFFD700, ThemeManager.getAccentYellow());
            case 0xFFFFFFFF: // white / surface primary
                return ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
            case 0xB3FFFFFF: // translucent white / secondary label
                return ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
            default:
                return resKey;
        }
    }

    /** A tappable underlined text in a theme colour. */
    public static TextView createLink(Context context, String label, int colorRes, View.OnClickListener listener) {
        TextView link = new TextView(context);
        link.setText(label);
        link.setTextColor(resolveColor(colorRes));
        // ORs the underline flag into the existing paint flags instead of replacing them.
        link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        link.setPadding(0, toPixels(6), 0, toPixels(6));
        link.setOnClickListener(listener);
        return link;
    }

    /**
     * Outlined style: the text and a 2-unit stroke take the colour, and the fill is transparent.
     */
    public static void applyTint(TextView view, int colorRes) {
        int color = resolveColor(colorRes);
        view.setTextColor(color);

        GradientDrawable d = new GradientDrawable();
        d.setColor(0x00000000); // transparent fill
        d.setStroke(toPixels(2), color);
        d.setCornerRadius(toPixels(12));
        view.setBackground(d);

        // Removes every entry for this view, plus any cleared ones, so isTracked then reports it
        // as not filled.
        synchronized (weakViews) {
            Iterator it = weakViews.iterator();
            while (it.hasNext()) {
                Object tv = ((WeakReference) it.next()).get();
                if (tv == null || tv == view) it.remove();
            }
        }
    }

    /**
     * Filled style with white text. Each call appends a new weak reference; applyTint removes
     * every entry for the view, so repeated calls do not change isTracked's answer.
     */
    public static void applyFilled(TextView view, int colorRes) {
        int color = resolveColor(colorRes);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(toPixels(12));
        bg.setColor(color);
        view.setBackground(bg);

        view.setTextColor(0xFFFFFFFF);

        synchronized (weakViews) {
            weakViews.add(new WeakReference(view));
        }
    }

    /**
     * Untracked styling: it touches neither list, so reset does not reapply it. With fill set,
     * alpha becomes 0x33 and the stroke is 3 units, so 0xFF00B4FF gives a fill of 0x3300B4FF;
     * otherwise the fill is transparent and the stroke is 2 units.
     */
    public static void applyOutline(View view, int colorRes, boolean fill) {
        int color = resolveColor(colorRes);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(toPixels(12));

        if (fill) {
            bg.setColor((color & 0x00FFFFFF) | 0x33000000);
            bg.setStroke(toPixels(3), color);
        } else {
            bg.setColor(0x00000000); // transparent
            bg.setStroke(toPixels(2), color);
        }

        view.setBackground(bg);
    }

    /**
     * Entry in tintedViews. The weak reference lets the view be collected, and color keeps the key
     * passed in rather than the resolved colour, so reset resolves it again against the current
     * theme.
     */
    public static final class TintedView {
        public final WeakReference viewRef;
        public final int color;

        public TintedView(TextView view, int color) {
            this.viewRef = new WeakReference(view);
            this.color = color;
        }
    }

    /**
     * Replaces any earlier entry for the same view in tintedViews, so this path keeps at most one
     * entry per view.
     */
    public static void trackTint(TextView view, int colorRes) {
        applyTint(view, colorRes);

        synchronized (tintedViews) {
            Iterator it = tintedViews.iterator();
            while (it.hasNext()) {
                TextView tv = (TextView) ((TintedView) it.next()).viewRef.get();
                if (tv == null || tv == view) it.remove();
            }
            tintedViews.add(new TintedView(view, colorRes));
        }
    }

    /**
     * Only prunes cleared references and does not look for an existing entry for the same view; a
     * view registered here and also through trackTint ends up with two entries, and reset styles
     * it once per entry.
     */
    public static void trackTintOnce(TextView view, int colorRes) {
        synchronized (tintedViews) {
            Iterator it = tintedViews.iterator();
            while (it.hasNext()) {
                if (((TintedView) it.next()).viewRef.get() == null) {
                    it.remove();
                }
            }
            tintedViews.add(new TintedView(view, colorRes));
        }
    }

    /**
     * Reapplies the filled style to tracked views found in weakViews and the outlined style to the
     * rest. applyFilled adds the view to weakViews again. The tintedViews lock is taken before the
     * weakViews lock, and no path here takes them in the reverse order.
     */
    @Override
    public void reset() {
        synchronized (tintedViews) {
            Iterator it = tintedViews.iterator();
            while (it.hasNext()) {
                TintedView entry = (TintedView) it.next();
                TextView tv = (TextView) entry.viewRef.get();
                if (tv == null) {
                    it.remove();
                } else {
                    boolean selected = isTracked(tv);
                    int c = entry.color;
                    if (selected) {
                        applyFilled(tv, c);
                    } else {
                        applyTint(tv, c);
                    }
                }
            }
        }
    }

    /**
     * Full-width, all-caps outlined button. It starts in the outlined state and is registered
     * through trackTintOnce so reset restyles it.
     */
    public static TextView makeTintButton(Context context, CharSequence text, int textColorRes, View.OnClickListener clickListener) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setAllCaps(true);
        button.setTextSize(DisplayUtils.applyScale(16f));
        button.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(button);
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(1);
        button.setPadding(toPixels(16), toPixels(14), toPixels(16), toPixels(14));
        applyTint(button, textColorRes);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(lp);
        button.setMinHeight(getButtonHeight());
        button.setClickable(true);
        button.setFocusable(true);
        DisplayUtils.attachPressFeedback(button);

        if (clickListener != null) {
            button.setOnClickListener(clickListener);
        }

        trackTintOnce(button, textColorRes);
        return button;
    }

    /**
     * Walks the whole list even after a match, so cleared references are pruned on every call.
     */
    public static boolean isTracked(TextView view) {
        synchronized (weakViews) {
            boolean found = false;
            Iterator it = weakViews.iterator();
            while (it.hasNext()) {
                TextView tv = (TextView) ((WeakReference) it.next()).get();
                if (tv == null) {
                    it.remove();
                } else if (tv == view) {
                    found = true;
                }
            }
            return found;
        }
    }

    /**
     * Always installs new LinearLayout parameters with MATCH_PARENT width, replacing any existing
     * ones. Margins are given in scaled units and converted by toPixels. The same view is returned
     * so calls can be chained.
     */
    public static View withMargins(View view, int l, int t, int r, int b) {
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(toPixels(l), toPixels(t), toPixels(r), toPixels(b));
        view.setLayoutParams(lp);
        return view;
    }

    private static int toPixels(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }
}
