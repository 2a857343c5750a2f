/*
 * Forwards a request to clear the BLE analytics data to the driver's ptzClearBleAnalyticsData and
 * returns the driver's answer.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class ClearBleFmgAnalyticsDataCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzClearBleAnalyticsData();
		}
		// A null driver skips the call and returns null.
		return null;
	}

}
