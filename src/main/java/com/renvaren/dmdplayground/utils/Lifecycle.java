package com.renvaren.dmdplayground.utils;

/** A screen part that the host resets when it is torn down or rebuilt, and repaints on a theme change. */
public interface Lifecycle {
    default void reset() {}

    default void onThemeChanged() {}
}
