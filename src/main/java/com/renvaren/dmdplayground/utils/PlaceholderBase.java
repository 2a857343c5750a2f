/*
 * Declares an abstract class with no members, fields or behavior.
 */
package com.renvaren.dmdplayground.utils;

public abstract class PlaceholderBase {

}
