/*
 * Declares an empty abstract type with no members or behaviour.
 */
package com.renvaren.dmdplayground.map.legend;

public abstract class LegendBase {}
