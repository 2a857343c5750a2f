/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package com.renvaren.dmdplayground.devices.ble;

public abstract class BleScannerBase {
}
