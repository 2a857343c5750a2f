/*
 * Queries AI tracker device info through the driver's ptzGetAiTrackerDeviceInfo and returns what
 * the driver gives back.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetAiTrackerDeviceInfoCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetAiTrackerDeviceInfo();
		}
		// A null driver skips the query and returns null.
		return null;
	}

}
