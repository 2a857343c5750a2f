/*
 * Holds two public static int values that other code can read or reassign.
 */
package com.renvaren.dmdplayground;

public abstract class DrawableIds {
    public static int res7f0f0002   =   2131689474;
    public static int res7f0f0006   =   2131689478;
}
