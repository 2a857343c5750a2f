/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.renvaren.dmdplayground.utils;

public abstract class UtilsBase2 {
}
