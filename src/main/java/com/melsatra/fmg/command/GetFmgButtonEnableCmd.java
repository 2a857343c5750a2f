/*
 * Reads the button enable states through the driver's ptzGetButtonEnableStates and returns the
 * driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetFmgButtonEnableCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetButtonEnableStates();
		}
		// A null driver skips the query and returns null.
		return null;
	}

}
