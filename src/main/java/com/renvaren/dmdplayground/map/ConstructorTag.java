/*
 * Declares an empty abstract class with no members, so it can only be subclassed.
 */
package com.renvaren.dmdplayground.map;

public abstract class ConstructorTag {}
