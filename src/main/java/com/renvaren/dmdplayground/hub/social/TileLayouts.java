package com.renvaren.dmdplayground.hub.social;

/** Where a post's photos sit in its collage, and stepping through them in the photo viewer. */
public final class TileLayouts {

    private TileLayouts() {}

    /**
     * One rect per photo as {left, top, right, bottom} fractions of the collage: one photo fills
     * it, two sit side by side, three are a large left photo with two stacked on the right, four
     * a 2 x 2 grid.
     */
    public static float[][] tileRects(int count) {
        switch (count) {
            case 0: return new float[0][];
            case 1: return new float[][] {{0f, 0f, 1f, 1f}};
            case 2: return new float[][] {{0f, 0f, .5f, 1f}, {.5f, 0f, 1f, 1f}};
            case 3: return new float[][] {{0f, 0f, .5f, 1f}, {.5f, 0f, 1f, .5f}, {.5f, .5f, 1f, 1f}};
            default: return new float[][] {{0f, 0f, .5f, .5f}, {.5f, 0f, 1f, .5f}, {0f, .5f, .5f, 1f}, {.5f, .5f, 1f, 1f}};
        }
    }

    /** index moved by step, kept within 0..size-1 (0 when there is nothing). */
    public static int clampIndex(int index, int step, int size) {
        if (size <= 0) return 0;
        return Math.max(0, Math.min(size - 1, index + step));
    }
}
