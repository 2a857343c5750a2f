/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package com.renvaren.dmdplayground.hub;

public abstract class HubBase3 {}
