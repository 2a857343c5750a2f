/*
 * Builds a small orange oval badge view and overlays it on the top-right corner of another view.
 * createDot makes the badge hidden and non-interactive, and setVisible toggles it.
 * overlayCornerBadge puts a FrameLayout wrapper into the content's slot in its parent, at the same
 * index and with the same layout params. The content fills the wrapper and the badge sits on top.
 * Because the swap uses the parent the content has at call time, it only takes the content's place
 * if the content is already attached.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Small badge-dot helpers for the offline-maps UI.
 */
public abstract class BadgeViews {

    /**
     * Create a small orange dot badge. Starts gone — use {@link #setVisible} to show/hide.
     */
    public static View createDot(Context context) {
        View dot = new View(context);
        // Ten scaled pixels, the same size overlayCornerBadge gives the badge, so the dot keeps
        // its size once wrapped.
        int size = DisplayUtils.getScaledPx(10);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        dot.setLayoutParams(params);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(0xFFFF9800);
        shape.setStroke(DisplayUtils.getScaledPx(1), 0x33000000);
        dot.setBackground(shape);

        // Excluded from clicks, focus and accessibility, so touches and screen readers deal with
        // the content underneath.
        dot.setClickable(false);
        dot.setFocusable(false);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        dot.setVisibility(View.GONE);
        return dot;
    }

    /** Show or hide the badge dot. */
    public static void setVisible(View dot, boolean visible) {
        // A null badge is ignored.
        if (dot != null) {
            dot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Wrap {@code content} in a FrameLayout with {@code badge} overlaid in the top-right
     * corner. The returned FrameLayout replaces content inside its original parent.
     */
    public static FrameLayout overlayCornerBadge(View content, View badge, int margin) {
        FrameLayout wrapper = new FrameLayout(content.getContext());

        // Params, parent and index are read before removeView detaches the content; the index is
        // -1 when there is no parent.
        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        ViewGroup parent = content.getParent() instanceof ViewGroup
                ? (ViewGroup) content.getParent()
                : null;
        int index = parent != null ? parent.indexOfChild(content) : -1;

        if (parent != null) {
            parent.removeView(content);
        }

        // The wrapper takes over the content's original params, so it fills the same space in the
        // parent.
        if (contentParams != null) {
            wrapper.setLayoutParams(contentParams);
        }

        // Any width or height other than WRAP_CONTENT becomes MATCH_PARENT inside the wrapper: a
        // fixed 200 px width sizes the wrapper to 200 px and the content fills it.
        FrameLayout.LayoutParams contentChildParams = new FrameLayout.LayoutParams(
                layoutSizeFor(contentParams != null ? contentParams.width : ViewGroup.LayoutParams.WRAP_CONTENT),
                layoutSizeFor(contentParams != null ? contentParams.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(content, contentChildParams);

        int size = DisplayUtils.getScaledPx(10);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(size, size);
        badgeParams.gravity = Gravity.TOP | Gravity.END;
        badgeParams.topMargin = margin;
        badgeParams.setMarginEnd(margin);
        // addView throws if the badge already has a parent, so it is detached first.
        if (badge.getParent() instanceof ViewGroup) {
            ((ViewGroup) badge.getParent()).removeView(badge);
        }
        wrapper.addView(badge, badgeParams);

        if (parent != null) {
            parent.addView(wrapper, index);
        }
        return wrapper;
    }

    /**
     * Example: WRAP_CONTENT stays WRAP_CONTENT, while MATCH_PARENT or 48 both give MATCH_PARENT.
     */
    public static int layoutSizeFor(int size) {
        return size == ViewGroup.LayoutParams.WRAP_CONTENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
