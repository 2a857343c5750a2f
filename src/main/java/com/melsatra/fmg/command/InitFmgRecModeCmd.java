/*
 * Keeps a recording mode given at construction and, when executed, passes it to the driver's
 * ptzRecModeInit, returning its result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class InitFmgRecModeCmd implements InstaCmdExe {

	private final FmgModel.PtzRecMode mode;

	public InitFmgRecModeCmd(FmgModel.PtzRecMode mode) {
		// getClass throws NullPointerException for a null mode, so the command cannot be built
		// without one.
		mode.getClass();
		this.mode = mode;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzRecModeInit(mode);
		}
		// With no driver, nothing is sent and null comes back.
		return null;
	}

}
