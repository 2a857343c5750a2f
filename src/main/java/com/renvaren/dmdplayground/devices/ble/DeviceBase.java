/*
 * Declares an empty abstract base class with no members.
 */
package com.renvaren.dmdplayground.devices.ble;

public abstract class DeviceBase {
}
