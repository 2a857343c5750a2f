/*
 * Declares an empty abstract class with no members.
 */
package com.renvaren.dmdplayground.utils;

public abstract class ReservedA {
}
