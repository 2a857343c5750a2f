/*
 * Declares an empty abstract type with no members or behavior.
 */
package com.renvaren.dmdplayground.hub.trips;

public abstract class TripStatus {
}
