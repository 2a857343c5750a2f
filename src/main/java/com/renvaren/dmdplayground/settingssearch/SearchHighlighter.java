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
import com.renvaren.dmdplayground.utils.UiFactory;

/**
 * Finds, scrolls to and briefly flashes a setting after the user opens it from search.
 */
public abstract class SearchHighlighter {
    /**
     * Attempts count from 0, so a title that never appears is given up after 12 lookups, about 250
     * + 11 × 120 = 1570 ms after the first call.
     */
    private static final int MAX_HIGHLIGHT_ATTEMPTS = 12;

    /**
     * Blank or null titles are ignored. The title is normalized once here, so every retry compares
     * against the same form that normalizeText produces for each TextView.
     */
    public static void highlightText(View root, View searchBar, String title) {
        if (root == null || title == null || title.trim().isEmpty()) return;
        highlightWithRetry(root, searchBar, SearchTextMatcher.normalizeText(title), 0);
    }

    public static void highlightWithRetry(View root, View searchBar, String normalizedTitle, int attempt) {
        // The first attempt waits longer; retries follow at a shorter interval.
        long delay = attempt == 0 ? 250 : 120;
        // The lookup is posted to the view's queue so the screen can lay out first. A miss
        // schedules the next attempt instead of looping in place.
        root.postDelayed(() -> {
            TextView title = findMatchingTextView(root, searchBar, normalizedTitle);
            if (title == null) {
                if (attempt + 1 < MAX_HIGHLIGHT_ATTEMPTS) {
                    highlightWithRetry(root, searchBar, normalizedTitle, attempt + 1);
                }
                return;
            }

            View target = findClickableAncestor(title);
            scrollToView(target);
            // roundedPanel is true only when no suitable row was found and the TextView itself is
            // outlined.
            flashOutline(target, target == title);
        }, delay);
    }

    /**
     * Searches the view hierarchy for a visible TextView whose normalized text equals the target title.
     */
    public static TextView findMatchingTextView(View view, View ownSearchBar, String normalizedTitle) {
        // The traversal is depth-first and a later hit replaces an earlier one. The result is
        // therefore the last match in child order, and a matching descendant wins over a matching
        // ancestor. A view that is not shown prunes its whole subtree.
        TextView match = null;

        // Skip the search bar itself and everything inside it.
        if (view == null || view == ownSearchBar || !view.isShown()) return null;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && SearchTextMatcher.normalizeText(text.toString()).equals(normalizedTitle)) {
                match = textView;
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView childMatch = findMatchingTextView(group.getChildAt(i), ownSearchBar, normalizedTitle);
                // Keep scanning deeply nested hierarchies, but prefer the latest descendant.
                if (childMatch != null) {
                    match = childMatch;
                }
            }
        }
        return match;
    }

    /**
     * Walks up at most four parents looking for a clickable row that is not too tall;
     * otherwise returns the highest ancestor reached.
     */
    public static View findClickableAncestor(TextView title) {
        View current = title;

        // The real preference row is small, while section containers and fragment roots are huge.
        int maxPreferenceRowHeight = Math.max(title.getHeight() * 5, DisplayUtils.getScaledPx(160));
        // Example: a 40 px title allows rows up to max(200, scaled 160) px.
        int steps = 0;

        while (steps < 4) {
            ViewParent parent = current.getParent();
            // The walk goes up at most four levels and never picks the ScrollView's own content as
            // the row.
            if (!(parent instanceof View) || parent instanceof ScrollView) break;

            View parentView = (View) parent;
            // A parent over the limit ends the walk and returns the last acceptable view, which
            // may be the title itself.
            if (parentView.getHeight() > maxPreferenceRowHeight) break;
            if (parentView.isClickable()) return parentView;

            current = parentView;
            steps++;
        }
        return current;
    }

    public static void scrollToView(View target) {
        ScrollView scrollView = null;
        int top = 0;
        View current = target;

        // Accumulate the offset through nested parents until the ScrollView is reached.
        while (current != null) {
            ViewParent parent = current.getParent();
            if (parent instanceof ScrollView) {
                scrollView = (ScrollView) parent;
                break;
            }
            // This adds each view's offset within its parent. The ScrollView's direct child is not
            // added, so top ends up in the ScrollView's content coordinates.
            top += current.getTop();
            current = parent instanceof View ? (View) parent : null;
        }

        // A target outside any ScrollView is not scrolled.
        if (scrollView == null) return;

        // This places the target a quarter of the viewport below the top edge. For example, top
        // 1000 in an 800 px ScrollView scrolls to 800. The value is clamped so it is never
        // negative.
        int y = Math.max(0, top - (scrollView.getHeight() / 4));
        scrollView.smoothScrollTo(0, y);
    }

    public static void flashOutline(View target, boolean roundedPanel) {
        ViewParent parent = target.getParent();
        // The outline goes into the parent's overlay because the target's left, top, right and
        // bottom are in the parent's coordinates.
        if (!(parent instanceof ViewGroup)) return;

        ViewGroup overlayHost = (ViewGroup) parent;
        int accent = UiFactory.getAccentColor();
        GradientDrawable outline = new GradientDrawable();

        // Translucent accent fill with a solid accent stroke.
        outline.setCornerRadius(DisplayUtils.getScaledPx(12));
        // This keeps the accent's RGB and replaces its alpha with 0x33, about 20 % opacity.
        outline.setColor((accent & 0x00FFFFFF) | 0x33000000);
        outline.setStroke(DisplayUtils.getScaledPx(2), accent);
        // The outline starts invisible so nothing shows before the first animation frame.
        outline.setAlpha(0);

        // Pad the outline only when the matched text view itself is highlighted.
        int horizontalInset = roundedPanel ? DisplayUtils.getScaledPx(8) : 0;
        int verticalInset = roundedPanel ? DisplayUtils.getScaledPx(4) : 0;
        outline.setBounds(target.getLeft() - horizontalInset,
                target.getTop() - verticalInset,
                target.getRight() + horizontalInset,
                target.getBottom() + verticalInset);
        overlayHost.getOverlay().add(outline);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // Over 2200 ms the outline fades in during the first ~154 ms, stays full until ~1210 ms,
        // then fades out over the last ~990 ms.
        animator.setDuration(2200);
        animator.addUpdateListener(animation -> {
            float value = (Float) animation.getAnimatedValue();
            float opacity;

            // Fade in quickly, stay visible for a moment, then fade out slowly.
            if (value < 0.07f) {
                opacity = value / 0.07f;
            } else if (value < 0.55f) {
                opacity = 1f;
            } else {
                opacity = 1f - ((value - 0.55f) / 0.45f);
            }

            // Clamping keeps the alpha within 0–255.
            outline.setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs when the animation ends or is cancelled, taking the drawable off the
                // overlay.
                overlayHost.getOverlay().remove(outline);
            }
        });
        animator.start();
    }
}
