/*
 * Reads the UUID through the driver's ptzGetUUID and returns the driver's result unchanged.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class GetFmgUUIDCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzGetUUID();
		}
		// A null driver skips the query and returns null.
		return null;
	}

}
