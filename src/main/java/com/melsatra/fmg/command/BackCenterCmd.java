/*
 * Wraps the driver's ptzBackCenter call as an executable command and returns the driver's result
 * as it is.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class BackCenterCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzBackCenter();
		}
		// With no driver, nothing is sent and the result is null.
		return null;
	}

}
