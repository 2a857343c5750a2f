/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.renvaren.dmdplayground.home.views;

public abstract class BaseCard {
}
