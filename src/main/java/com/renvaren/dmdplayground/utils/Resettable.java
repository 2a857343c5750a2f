/*
 * Declares a single no-argument reset operation for implementing types.
 */
package com.renvaren.dmdplayground.utils;

public interface Resettable { void reset(); }
