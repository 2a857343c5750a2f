/*
 * Reads the vertical trim degree through the driver's ptzGetVerticalTrimDegree and returns the
 * driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetFmgVerticalTrimDegreeCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetVerticalTrimDegree();
		}
		// A null driver skips the query and returns null.
		return null;
	}

}
