package com.renvaren.dmdplayground.devices.dashboard;

import com.renvaren.dmdplayground.utils.Resettable;

/**
 * ==========================================================
 *
 * A simple dashboard device
 *
 * ==========================================================
 */

abstract public class DashboardDevice implements Resettable {

}
