package com.renvaren.dmdplayground.utils;

/**
 * Abstract class with no members, adding no state or behavior.
 */
public abstract class UtilsPlaceholder {
}
