/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.renvaren.dmdplayground.utils;

public abstract class PlaceholderBaseFour {
}
