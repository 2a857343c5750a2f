/*
 * Abstract class with no members; only subclasses can be instantiated.
 */
package com.renvaren.dmdplayground.map.gpx;

public abstract class EmptyBaseA5 {
}
