/*
 * Reads analytics data through the driver's ptzGetAnalyticsData and returns the driver's result as
 * it is.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetFmgAnalyticsDataCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetAnalyticsData();
		}
		// A null driver skips the query and returns null.
		return null;
	}

}
