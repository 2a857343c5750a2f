/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.renvaren.dmdplayground.hub.trips;

public abstract class TripMediaBase {}
