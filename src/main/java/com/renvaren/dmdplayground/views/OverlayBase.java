/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package com.renvaren.dmdplayground.views;

public abstract class OverlayBase {
}
