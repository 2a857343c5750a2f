/*
 * Carries a long active-time value given at construction and passes it to the driver's
 * ptzSetActiveTime on execution, returning the result.
 */
package com.melsatra.fmg.command;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.Continuation;

public final class SetFmgActiveTimeCmd implements InstaCmdExe {

	private final long activeTime;

	public SetFmgActiveTimeCmd(long activeTime) {
		this.activeTime = activeTime;
	}

	@Override
	public Object exeCmd(OneDriver driver, Continuation continuation) {
		if (driver != null) {
			// The value goes through as given; this class checks no range or sign.
			return driver.ptzSetActiveTime(activeTime);
		}
		return null;
	}

}
