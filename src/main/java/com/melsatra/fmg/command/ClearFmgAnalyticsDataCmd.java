/*
 * Forwards a request to clear analytics data to the driver's ptzClearAnalyticsData and returns the
 * driver's answer.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class ClearFmgAnalyticsDataCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzClearAnalyticsData();
		}
		// A null driver skips the call and returns null.
		return null;
	}

}
