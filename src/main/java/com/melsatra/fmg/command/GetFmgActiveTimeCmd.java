/*
 * Reads the active time through the driver's ptzGetActiveTime and returns whatever the driver
 * gives back.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetFmgActiveTimeCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetActiveTime();
		}
		// A null driver skips the query and returns null.
		return null;
	}

}
