/*
 * Declares an empty abstract class with no fields, constructors declared or methods.
 */
package com.renvaren.dmdplayground.profile;

public abstract class CtorMarker {
}
