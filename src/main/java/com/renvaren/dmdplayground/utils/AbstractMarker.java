/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.renvaren.dmdplayground.utils;

public abstract class AbstractMarker {
    
}
