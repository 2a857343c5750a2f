/*
 * Finds a settings row by its label and briefly highlights it. highlight normalizes the target
 * text and starts attempt, which reposts itself with a delay until find locates a shown TextView.
 * rowOf then widens the hit to a row-sized ancestor, scrollIntoView brings it on screen, and flash
 * fades an overlay box in and out over it. No state is kept between calls.
 */
package com.renvaren.dmdplayground.settingssearch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.HubUi;

/**
 * Animates a one-shot highlight on the settings row whose text matches a search result.
 *
 * <p>The screen is polled briefly until the row shows up; if it never appears the
 * animation is simply skipped.</p>
 */
public final class SettingsRowHighlighter {

    /**
     * Total attempts, including the first; after the first look at 250 ms, 11 retries at 120 ms
     * give up about 1570 ms after the call.
     */
    private static final int TRIES = 12;
    private static final long FIRST_LOOK_MS = 250L;
    private static final long RETRY_MS = 120L;

    private SettingsRowHighlighter() {
    }

    /**
     * @param root    the settings root view to search
     * @param exclude subtree to ignore
     * @param path    the row label text to look for; empty/null does nothing
     */
    public static void highlight(final View root, final View exclude, final String path) {
        if (root == null || path == null || path.trim().isEmpty()) {
            return;
        }
        attempt(root, exclude, SettingsSearchMatcher.normalize(path), 0);
    }

    private static void attempt(final View root, final View exclude,
                                final String target, final int tryIndex) {
        // Runs on the view's message queue, so each search sees the layout after pending updates.
        root.postDelayed(() -> {
            TextView hit = find(root, exclude, target);
            if (hit == null) {
                // With TRIES at 12, the attempt with tryIndex 11 is the last one; it returns
                // without scheduling another.
                if (tryIndex + 1 < TRIES) {
                    attempt(root, exclude, target, tryIndex + 1);
                }
                return;
            }
            View row = rowOf(hit);
            scrollIntoView(row);
            flash(row, row == hit);
        }, tryIndex == 0 ? FIRST_LOOK_MS : RETRY_MS);
    }

    private static TextView find(View node, View exclude, String target) {
        // isShown is false when this view or any ancestor is not visible, so hidden rows and the
        // excluded subtree are skipped.
        if (node == null || node == exclude || !node.isShown()) {
            return null;
        }
        TextView match = null;
        if (node instanceof TextView) {
            CharSequence text = ((TextView) node).getText();
            // Both sides are normalized, so "Wi-Fi" on screen matches a target of "wi fi".
            if (text != null && SettingsSearchMatcher.normalize(text.toString()).equals(target)) {
                match = (TextView) node;
            }
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView child = find(group.getChildAt(i), exclude, target);
                if (child != null) {
                    match = child; // the last matching descendant wins
                }
            }
        }
        return match;
    }

    /** Nearest clickable ancestor within a few levels, else the highest row-sized one. */
    private static View rowOf(TextView label) {
        View row = label;
        // For example, a 40 px label allows parents up to max(200, scaled 160) px tall.
        int maxHeight = Math.max(label.getHeight() * 5, DisplayUtils.getScaledPx(160));
        // Climbs at most four parents.
        for (int hops = 0; hops < 4; hops++) {
            ViewParent parent = row.getParent();
            // Stops below a ScrollView so the scrolling content itself is never chosen as the row.
            if (!(parent instanceof View) || parent instanceof ScrollView) {
                break;
            }
            View candidate = (View) parent;
            if (candidate.getHeight() > maxHeight) {
                break; // would highlight a whole section/panel, not a row
            }
            row = candidate;
            if (candidate.isClickable()) {
                break;
            }
        }
        return row;
    }

    private static void scrollIntoView(View row) {
        int offset = 0;
        View current = row;
        ScrollView scroller = null;
        while (current != null) {
            ViewParent parent = current.getParent();
            if (parent instanceof ScrollView) {
                scroller = (ScrollView) parent;
                break;
            }
            // getTop is relative to each parent, so summing up to the ScrollView gives the row's
            // offset within the scroll content.
            offset += current.getTop();
            current = parent instanceof View ? (View) parent : null;
        }
        if (scroller == null) {
            return;
        }
        // Places the row a quarter of the viewport below the top, clamped at 0; for example,
        // offset 900 with height 800 scrolls to 700.
        scroller.smoothScrollTo(0, Math.max(0, offset - scroller.getHeight() / 4));
    }

    private static void flash(View row, boolean widenRow) {
        // The box goes on the parent's overlay, so the row's own left, top, right and bottom serve
        // directly as bounds.
        ViewParent parent = row.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup host = (ViewGroup) parent;
        int accent = HubUi.accent();
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(DisplayUtils.getScaledPx(12));
        // Keeps the accent's RGB and sets alpha 0x33, about a 20% fill, under a full-strength
        // stroke.
        box.setColor(accent & 0x00FFFFFF | 0x33000000);
        box.setStroke(DisplayUtils.getScaledPx(2), accent);
        box.setAlpha(0);
        // When the row is the bare label, the box is padded 8 by 4 scaled px so it does not hug
        // the text.
        int padX = widenRow ? DisplayUtils.getScaledPx(8) : 0;
        int padY = widenRow ? DisplayUtils.getScaledPx(4) : 0;
        box.setBounds(row.getLeft() - padX, row.getTop() - padY,
                row.getRight() + padX, row.getBottom() + padY);
        host.getOverlay().add(box);

        ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(2200L);
        pulse.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // fade in over the first 7%, hold until 55%, fade out over the last 45%
            float alpha = t < 0.07f ? t / 0.07f : t < 0.55f ? 1f : 1f - (t - 0.55f) / 0.45f;
            // The alpha is clamped to 0..1 before scaling to 0..255.
            box.setAlpha(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
        });
        pulse.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the box at the end leaves no overlay behind.
                host.getOverlay().remove(box);
            }
        });
        pulse.start();
    }
}
