/*
 * Declares an empty abstract class with no members, so nothing can instantiate it directly.
 */
package com.renvaren.dmdplayground.map.gpx;

public abstract class GpxConstants {}
