/*
 * Carries one on/off flag given at construction and, when executed, passes it to the driver's
 * ptzSetDwSrcEventState, returning the result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetDwSrcEventStateCmd implements InstaCmdExe {

	private final boolean enable;

	public SetDwSrcEventStateCmd(boolean enable) {
		this.enable = enable;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			return driver.ptzSetDwSrcEventState(enable);
		}
		// With no driver, the flag is not sent and null is returned.
		return null;
	}

}
