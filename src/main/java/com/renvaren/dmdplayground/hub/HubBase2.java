/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.renvaren.dmdplayground.hub;

public abstract class HubBase2 {
}
