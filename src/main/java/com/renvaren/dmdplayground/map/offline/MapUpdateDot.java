package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The small dot on a map button that tells a downloaded map has an update waiting. */
public final class MapUpdateDot {

    private static final int DOT_COLOR = 0xFFFF6D00;
    private static final int DOT_SIZE_DP = 10;

    private MapUpdateDot() {}

    /** A round dot, hidden until {@link #setVisible} shows it. */
    public static View create(Context context) {
        View dot = new View(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(DOT_COLOR);
        dot.setBackground(shape);
        dot.setVisibility(View.GONE);
        return dot;
    }

    /** Puts the button in a frame that takes over its layout params, with the dot pinned to its top end
     *  corner, inset by the given pixels. */
    public static FrameLayout wrap(View button, View dot, int insetPx) {
        FrameLayout host = new FrameLayout(button.getContext());
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params != null) host.setLayoutParams(params);
        host.addView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int size = Math.round(DOT_SIZE_DP * button.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        dotParams.topMargin = insetPx;
        dotParams.setMarginEnd(insetPx);
        host.addView(dot, dotParams);
        return host;
    }

    /** Shows or hides the dot; a dot not built (null) is left alone. */
    public static void setVisible(View dot, boolean visible) {
        if (dot != null) dot.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
