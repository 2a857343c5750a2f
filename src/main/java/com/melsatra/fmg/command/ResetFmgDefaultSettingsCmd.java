/*
 * Sends a reset to default settings through the driver's ptzResetDefaultSettings and returns the
 * driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class ResetFmgDefaultSettingsCmd implements InstaCmdExe {

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzResetDefaultSettings();
		}
		// A null driver skips the reset and returns null.
		return null;
	}

}
