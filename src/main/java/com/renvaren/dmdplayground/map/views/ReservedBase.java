/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.renvaren.dmdplayground.map.views;

public abstract class ReservedBase {}
