package com.renvaren.dmdplayground;

/**
 * The field is not final, so it is not a compile-time constant. Readers get whatever value is
 * currently stored.
 */
public abstract class LayoutIds {
    public static int layoutId = 2130903040;
}
