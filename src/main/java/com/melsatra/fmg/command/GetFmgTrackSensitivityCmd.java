/*
 * Reads the tracking sensitivity mode through the driver's ptzGetTrackSensitivityMode and returns
 * the driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetFmgTrackSensitivityCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetTrackSensitivityMode();
		}
		// A null driver skips the query and returns null.
		return null;
	}

}
