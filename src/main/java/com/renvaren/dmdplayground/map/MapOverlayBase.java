/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.renvaren.dmdplayground.map;

public abstract class MapOverlayBase {}
