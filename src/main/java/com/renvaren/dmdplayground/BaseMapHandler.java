/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.renvaren.dmdplayground;

public abstract class BaseMapHandler {

}
