/*
 * Pure helper checks for GatedLayoutFrameLayout: a gate deciding whether a layout request may be
 * handled locally, a packing of layout params in a fixed order, and comparisons of arrays and
 * sizes.
 */
package com.renvaren.dmdplayground.utils;

public abstract class LayoutChecks {
    public static boolean canShowLayout(
            boolean attached,
            boolean pictureInPictureAccess,
            boolean measured,
            int width,
            int height,
            boolean visible,
            boolean renderedLayoutVisible,
            boolean layoutParamsStable,
            boolean inLayout,
            boolean parentRequiresLayout
    ) {
        // True only when every argument allows a local pass; any false flag, a zero width or
        // height, being in layout, or a parent that needs layout returns false.
        return attached
                && pictureInPictureAccess
                && measured
                && width > 0
                && height > 0
                && visible
                && renderedLayoutVisible
                && layoutParamsStable
                && !inLayout
                && !parentRequiresLayout;
    }

    public static int[] toIntArray(
            int width,
            int height,
            int leftMargin,
            int topMargin,
            int rightMargin,
            int bottomMargin,
            int marginStart,
            int marginEnd,
            int gravity
    ) {
        // The order fixes what each slot means for sameValues, so both arrays being compared must
        // come from this method.
        return new int[]{
                width,
                height,
                leftMargin,
                topMargin,
                rightMargin,
                bottomMargin,
                marginStart,
                marginEnd,
                gravity
        };
    }

    public static boolean sameValues(int[] first, int[] second) {
        // Two null arrays count as different, so a missing snapshot never passes as unchanged.
        return first != null
                && second != null
                && java.util.Arrays.equals(first, second);
    }

    public static boolean sameSize(
            int previousWidth,
            int previousHeight,
            int measuredWidth,
            int measuredHeight
    ) {
        return previousWidth == measuredWidth
                && previousHeight == measuredHeight;
    }
}
