/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.renvaren.dmdplayground.map.gpx;

public abstract class GpxBaseEntity {}
