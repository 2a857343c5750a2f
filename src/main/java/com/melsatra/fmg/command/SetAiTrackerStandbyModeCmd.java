/*
 * Keeps a standby mode given at construction and, when executed, passes it to the driver's
 * ptzAiTrackerStandbyMode, returning the driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetAiTrackerStandbyModeCmd implements InstaCmdExe {

	private final FmgModel.PtzAiTrackerStandbyMode standbyMode;

	public SetAiTrackerStandbyModeCmd(FmgModel.PtzAiTrackerStandbyMode standbyMode) {
		// getClass throws NullPointerException for a null mode, so construction fails at once
		// instead of at send time.
		standbyMode.getClass();
		this.standbyMode = standbyMode;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzAiTrackerStandbyMode(standbyMode);
		}
		// With no driver, nothing is sent and null comes back.
		return null;
	}

}
