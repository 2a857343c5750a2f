/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.renvaren.dmdplayground.alerts;

public abstract class AwayFromTrackChecker {}
