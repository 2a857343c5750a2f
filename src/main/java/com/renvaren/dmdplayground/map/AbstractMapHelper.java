/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.renvaren.dmdplayground.map;

public abstract class AbstractMapHelper {
}
