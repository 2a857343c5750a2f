/*
 * Empty abstract base type for gauges; it declares no members.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

public abstract class GaugeBase {
}
