/*
 * Abstract class with no members, adding no state or behavior.
 */
package com.renvaren.dmdplayground.utils;

public abstract class EmptyMarker {
}
