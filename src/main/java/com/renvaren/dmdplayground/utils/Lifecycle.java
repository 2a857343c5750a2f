package com.renvaren.dmdplayground.utils;

/** A screen part that the host resets when it is torn down or rebuilt. */
public interface Lifecycle {
    void reset();
}
