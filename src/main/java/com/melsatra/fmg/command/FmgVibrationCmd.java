/*
 * Triggers the driver's ptzVibration call as a command and returns the driver's result unchanged.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class FmgVibrationCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzVibration();
		}
		// Without a driver, nothing is sent and null is returned.
		return null;
	}

}
