package com.renvaren.dmdplayground.utils;

/** A view part that repaints itself in the current theme's colours. */
public interface Themeable {
    void applyTheme();
}
