/*
 * Writes through setEnabled become visible to isEnabled calls on every other thread.
 */
package com.renvaren.dmdplayground;

/**
 * Shared volatile on/off flag.
 */
public abstract class EnabledFlag {
    public static volatile boolean enabled;

    public static boolean isEnabled() { return enabled; }

    public static void setEnabled(boolean value) { enabled = value; }
}
