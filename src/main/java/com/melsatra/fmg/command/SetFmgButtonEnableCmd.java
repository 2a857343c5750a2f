/*
 * Keeps a button parameter object given at construction and, when executed, passes it to the
 * driver's ptzSetButtonEnable, returning the driver's result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.fmg.response.model.FmgButtonAbleParams;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetFmgButtonEnableCmd implements InstaCmdExe {

	private final FmgButtonAbleParams fmgButtonAbleParams;

	public SetFmgButtonEnableCmd(FmgButtonAbleParams fmgButtonAbleParams) {
		// getClass throws NullPointerException for null parameters, so construction fails at once
		// instead of at send time.
		fmgButtonAbleParams.getClass();
		this.fmgButtonAbleParams = fmgButtonAbleParams;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzSetButtonEnable(fmgButtonAbleParams);
		}
		// With no driver, nothing is sent and null comes back.
		return null;
	}

}
