/*
 * Declares an abstract class in the can package with no declared members.
 */
package com.renvaren.dmdplayground.devices.remote.can;

public abstract class CanPlaceholder {
}
