package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Helper for the "this preference belongs to a profile" dot on settings
 * rows. Rows are wrapped in a {@link FrameLayout}; the dot is the child
 * tagged {@code "profile_scoped_dot"}.
 */
public abstract class ScopedDotUtil {

    /** Tag identifying the dot View. */
    private static final Object DOT_TAG = "profile_scoped_dot";

    /** Convenience: hide the dot by removing it. Equivalent to {@code removeDot(wrapper)}. */
    public static void hideDot(FrameLayout wrapper) {
        if (wrapper == null) return;
        removeDot(wrapper);
    }

    /**
     * Remove the dot child (if present) from the wrapper.
     */
    public static void removeDot(FrameLayout wrapper) {
        if (wrapper == null) return;
        View dot = wrapper.findViewWithTag(DOT_TAG);
        if (dot != null) wrapper.removeView(dot);
    }

    /**
     * Wrap {@code inner} in a new {@link FrameLayout} that takes over its
     * LayoutParams. {@code inner} is detached from its old parent, added
     * with full width and its original height, and any dot is removed.
     * Returns the wrapper.
     */
    public static FrameLayout wrapWithDotLayer(View inner) {
        Context ctx = inner.getContext();
        FrameLayout wrapper = new FrameLayout(ctx);
        ViewGroup.LayoutParams origLp = inner.getLayoutParams();
        // The wrapper takes inner's params so it can fill the same spot, but it is not added to
        // the old parent here; the caller must insert it.
        if (origLp != null) wrapper.setLayoutParams(origLp);
        // Height is read before detaching; without params the inner view wraps its content.
        int h = origLp != null ? origLp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams innerLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h);
        // addView throws if the view still has a parent, so inner must be detached first.
        if (inner.getParent() instanceof ViewGroup) {
            ((ViewGroup) inner.getParent()).removeView(inner);
        }
        wrapper.addView(inner, innerLp);
        hideDot(wrapper);
        return wrapper;
    }
}
